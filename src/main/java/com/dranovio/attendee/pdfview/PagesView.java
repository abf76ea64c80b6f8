/*
 * Lays the pages out top to bottom and draws them from a PagesProvider. Each page is scaled to the
 * view width times the zoom, with GAP pixels between pages. onDraw first tells the provider which
 * tiles are on screen, then asks for each bitmap and fits it into its slot. scrollBy clamps the
 * scroll offsets against the same layout, which is why setZoom rescales the offsets before
 * clamping.
 */
package com.dranovio.attendee.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the pages one below the other, as wide as the view times the zoom; dragging scrolls and a
 * tap is a click.
 */
public class PagesView extends View {

    private static final int GAP = 8;
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    private PagesProvider pagesProvider;
    private int[][] pageSizes = new int[0][];
    private float zoom = 1f;
    private float scrollX;
    private float scrollY;
    private final Rect target = new Rect();
    private final GestureDetector gestures;

    public PagesView(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollBy(dx, dy);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }
        });
    }

    public void setPagesProvider(PagesProvider pagesProvider) {
        this.pagesProvider = pagesProvider;
        pageSizes = pagesProvider.getPageSizes();
        invalidate();
    }

    public void zoomUp() {
        setZoom(zoom * 1.25f);
    }

    public void zoomDown() {
        setZoom(zoom / 1.25f);
    }

    private void setZoom(float newZoom) {
        float z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        // Scales the offsets by the zoom ratio so the same point of the page stays at the top
        // left; going from zoom 1 to 1.25 turns a scrollY of 400 into 500.
        scrollX *= z / zoom;
        scrollY *= z / zoom;
        zoom = z;
        // A zero move only clamps the rescaled offsets to the new page width and total height, and
        // then redraws.
        scrollBy(0, 0);
    }

    private int pageWidth() {
        return Math.max(1, Math.round(getWidth() * zoom));
    }

    private int pageHeight(int page) {
        // Keeps the page's aspect ratio; a 612 by 792 point page in a 1080 pixel wide view at zoom
        // 1 is 1398 pixels high.
        return Math.round((float) pageWidth() * pageSizes[page][1] / pageSizes[page][0]);
    }

    private void scrollBy(float dx, float dy) {
        int total = 0;
        for (int i = 0; i < pageSizes.length; i++) {
            total += pageHeight(i) + GAP;
        }
        scrollX = Math.max(0, Math.min(pageWidth() - getWidth(), scrollX + dx));
        // The inner max keeps the limit at 0 when all pages fit in the view, so scrollY never goes
        // negative.
        scrollY = Math.max(0, Math.min(Math.max(0, total - getHeight()), scrollY + dy));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pagesProvider == null || getWidth() == 0) {
            return;
        }
        List<Tile> visible = new ArrayList<>();
        int top = 0;
        for (int i = 0; i < pageSizes.length; i++) {
            int height = pageHeight(i);
            // A page counts as visible when any part of it lies between scrollY and scrollY plus
            // the view height.
            if (top + height >= scrollY && top <= scrollY + getHeight()) {
                // Bitmaps are drawn at most 2048 pixels wide and scaled up beyond that.
                visible.add(new Tile(i, Math.min(pageWidth(), 2048)));
            }
            top += height + GAP;
        }
        // This call comes before any getPageBitmap call, so the provider has already dropped the
        // bitmaps of pages that scrolled away.
        pagesProvider.setVisibleTiles(visible);
        top = 0;
        int next = 0;
        // The second pass walks the same layout; visible holds its pages in ascending order, so
        // next advances once per match and the loop stops after the last visible page.
        for (int i = 0; i < pageSizes.length && next < visible.size(); i++) {
            int height = pageHeight(i);
            if (visible.get(next).page == i) {
                Bitmap bitmap = pagesProvider.getPageBitmap(visible.get(next));
                if (bitmap != null) {
                    // The target is the page's laid-out slot shifted by the scroll offsets, so
                    // drawBitmap fits the bitmap into it whatever width the bitmap was rendered
                    // at.
                    target.set(Math.round(-scrollX), Math.round(top - scrollY),
                            Math.round(pageWidth() - scrollX), Math.round(top + height - scrollY));
                    canvas.drawBitmap(bitmap, null, target, null);
                }
                next++;
            }
            top += height + GAP;
        }
    }
}
