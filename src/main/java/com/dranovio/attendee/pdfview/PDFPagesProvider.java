package com.dranovio.attendee.pdfview;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pages of a PDF for PagesView. Bitmaps of the visible tiles are kept; the others are dropped.
 */
public final class PDFPagesProvider extends PagesProvider {

    private final PDF pdf;
    private final Map<Tile, Bitmap> bitmaps = new HashMap<>();
    private OnImageRenderedListener listener;

    public PDFPagesProvider(PDF pdf) {
        this.pdf = pdf;
    }

    /** The number of pages, 0 when the document could not be read. */
    public int getPageCountExtra() {
        return pdf.getPageCount();
    }

    @Override
    public int getPageCount() {
        return pdf.getPageCount();
    }

    @Override
    public int[][] getPageSizes() {
        int[][] sizes = new int[getPageCount()][];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = pdf.getPageSize(i);
        }
        return sizes;
    }

    /**
     * Keeps the bitmaps of these tiles only, and returns how many of them are not drawn yet.
     */
    @Override
    public int setVisibleTiles(Collection<Tile> tiles) {
        int missing = 0;
        for (Iterator<Tile> it = bitmaps.keySet().iterator(); it.hasNext(); ) {
            if (!tiles.contains(it.next())) {
                it.remove();
            }
        }
        for (Tile tile : tiles) {
            if (!bitmaps.containsKey(tile)) {
                missing++;
            }
        }
        return missing;
    }

    /** The tile's bitmap, drawn now if it is not kept yet; null when the page cannot be drawn. */
    @Override
    public Bitmap getPageBitmap(Tile tile) {
        Bitmap bitmap = bitmaps.get(tile);
        if (bitmap == null) {
            try {
                bitmap = pdf.renderPage(tile.page, tile.width);
                bitmaps.put(tile, bitmap);
            } catch (RenderingException e) {
                if (listener != null) {
                    listener.onRenderingException(e);
                }
            }
        }
        return bitmap;
    }

    @Override
    public void setOnImageRenderedListener(OnImageRenderedListener listener) {
        this.listener = listener;
    }
}
