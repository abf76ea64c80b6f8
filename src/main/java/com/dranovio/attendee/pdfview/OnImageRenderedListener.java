/*
 * Callback contract for tile rendering: a start signal, the finished bitmaps keyed by tile, or the
 * failure.
 */
package com.dranovio.attendee.pdfview;

import android.graphics.Bitmap;

import java.util.Map;

public interface OnImageRenderedListener {
	
	public void onImagesRenderedStart();
	
	public void onImagesRendered(Map<Tile, Bitmap> pageImages);
	
	public void onRenderingException(RenderingException ex);
}
