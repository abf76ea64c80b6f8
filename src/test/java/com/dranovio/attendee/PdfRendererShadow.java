package com.dranovio.attendee;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's PDF renderer, which Robolectric lacks (the platform's needs its native one): it
 * reads the file, refuses one that does not start as a PDF, as the device's does, counts the
 * page objects (/Type /Page) and gives every page the size of the file's first /MediaBox; pages
 * render as plain white. robolectric.properties declares both for every test.
 */
@Implements(PdfRenderer.class)
public class PdfRendererShadow {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*\\]");

    @RealObject
    private PdfRenderer renderer;
    private int pageCount;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(input)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                file.write(buffer, 0, n);
            }
        }
        String text = new String(file.toByteArray(), StandardCharsets.ISO_8859_1);
        Matcher box = MEDIA_BOX.matcher(text);
        if (!text.startsWith("%PDF-") || !box.find()) {
            throw new IOException("file not in PDF format or corrupted");
        }
        width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
        height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        for (Matcher page = PAGE.matcher(text); page.find(); ) {
            pageCount++;
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    /** The file was read whole, and its descriptor closed, when the document opened. */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    /** A page of the document. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {

        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            PdfRendererShadow document = Shadow.extract(renderer);
            width = document.width;
            height = document.height;
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
