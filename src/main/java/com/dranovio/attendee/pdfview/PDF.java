package com.dranovio.attendee.pdfview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A PDF document opened from a file or a descriptor, drawn by the platform's PdfRenderer. A file
 * that is not a readable PDF gives a document of no pages.
 */
public final class PDF {

    private PdfRenderer renderer;

    public PDF(File file) {
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException | RuntimeException e) {
            renderer = null;
        }
    }

    public PDF(FileDescriptor fd) {
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.dup(fd));
        } catch (IOException | RuntimeException e) {
            renderer = null;
        }
    }

    /** Closes the renderer and its descriptor; the document then has no pages. */
    public synchronized void close() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }

    public synchronized int getPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    /** The page's width and height in points. */
    public synchronized int[] getPageSize(int page) {
        PdfRenderer.Page p = renderer.openPage(page);
        try {
            return new int[]{p.getWidth(), p.getHeight()};
        } finally {
            p.close();
        }
    }

    /** The page drawn on white, width pixels wide. */
    public synchronized Bitmap renderPage(int page, int width) throws RenderingException {
        if (renderer == null || page < 0 || page >= renderer.getPageCount() || width <= 0) {
            throw new RenderingException("no page " + page);
        }
        PdfRenderer.Page p = renderer.openPage(page);
        try {
            int height = Math.max(1, Math.round((float) width * p.getHeight() / p.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            p.close();
        }
    }
}
