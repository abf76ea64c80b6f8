/*
 * Abstract source of tile bitmaps, page sizes and page count; listener registration does nothing
 * unless a subclass overrides it.
 */
package com.dranovio.attendee.pdfview;

import android.graphics.Bitmap;

import java.util.Collection;

public abstract class PagesProvider {
	
	public abstract int setVisibleTiles(Collection<Tile> tiles);
	
	public abstract Bitmap getPageBitmap(Tile tile);
	
	public abstract int[][] getPageSizes();
	
	public abstract int getPageCount();
	
	public void setOnImageRenderedListener(OnImageRenderedListener listener) {
		
	}
}
