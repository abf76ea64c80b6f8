/*
 * Names one rendered page bitmap by its page index and pixel width; it serves as a map key, and
 * two tiles are equal only when both values match.
 */
package com.dranovio.attendee.pdfview;

/**
 * One page drawn at a given width in pixels.
 */
public final class Tile {

    public final int page;
    public final int width;

    public Tile(int page, int width) {
        this.page = page;
        this.width = width;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tile && ((Tile) o).page == page && ((Tile) o).width == width;
    }

    @Override
    public int hashCode() {
        return page * 31 + width;
    }
}
