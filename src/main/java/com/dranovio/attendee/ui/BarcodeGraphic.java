/*
 * Draws one tracked barcode as a colored outline, with its raw value written at the outline's
 * bottom-left, in coordinates mapped by the overlay. Each new instance takes the next of three
 * colors from a static counter. The barcode field is written by the tracker callback and read at
 * draw time, which is why it is volatile and copied to a local before use.
 */
package com.dranovio.attendee.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Graphic that draws a barcode's bounding box and value within an associated graphic
 * overlay view.
 */
public final class BarcodeGraphic extends GraphicOverlay.Graphic {

    private static final int[] COLORS = new int[]{
            Color.BLUE,
            Color.CYAN,
            Color.GREEN
    };

    /**
     * Shared by all instances and advanced once per constructor. The first graphic gets index 1
     * (CYAN), the next GREEN, then BLUE, and the cycle repeats.
     */
    private static int colorIndex = 0;

    private Paint boxPaint;

    private Paint textPaint;

    /**
     * Set by the tracker callback when the item first appears.
     */
    int trackingId;

    public volatile com.google.android.gms.vision.barcode.Barcode barcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        colorIndex = (1 + colorIndex) % COLORS.length;
        int color = COLORS[colorIndex];

        this.boxPaint = new Paint();
        this.boxPaint.setColor(color);
        this.boxPaint.setStyle(Paint.Style.STROKE);
        this.boxPaint.setStrokeWidth(4.0F);
        this.textPaint = new Paint();
        this.textPaint.setColor(color);
        this.textPaint.setTextSize(36.0F);
    }

    @Override
    public final void draw(Canvas canvas) {
        // Reads the volatile field once, so the whole draw uses one barcode even if a newer one is
        // stored meanwhile.
        com.google.android.gms.vision.barcode.Barcode barcode = this.barcode;
        if (barcode != null) {
            RectF box = new RectF(barcode.getBoundingBox());
            // Both x edges go through the base class's mirrorX and both y edges through scaleY.
            box.left = mirrorX(box.left);
            box.top = scaleY(box.top);
            box.right = mirrorX(box.right);
            box.bottom = scaleY(box.bottom);
            canvas.drawRect(box, this.boxPaint);
            // The text baseline sits on the box's bottom edge, starting at its left edge.
            canvas.drawText(barcode.rawValue, box.left, box.bottom, this.textPaint);
        }
    }
}
