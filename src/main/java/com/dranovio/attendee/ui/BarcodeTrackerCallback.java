/*
 * Ties one detected barcode to one BarcodeGraphic on the overlay. Each update adds the graphic to
 * the overlay's list, stores the latest barcode in it and requests a redraw. onMissing and onDone
 * remove the graphic again. The overlay's graphics list and firstGraphic field are updated here
 * while holding the overlay's lock.
 */
package com.dranovio.attendee.ui;

import android.util.Log;

final class BarcodeTrackerCallback extends com.google.android.gms.vision.Tracker {
    private GraphicOverlay<BarcodeGraphic> graphicOverlay;
    private BarcodeGraphic graphic;

    BarcodeTrackerCallback(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic) {
        this.graphicOverlay = overlay;
        this.graphic = graphic;
    }

    /**
     * Same removal as onDone(); either call takes the graphic off the overlay.
     */
    @Override
    public final void onMissing(com.google.android.gms.vision.Detector.Detections detections) {
        this.graphicOverlay.removeGraphic(this.graphic);
    }

    @Override
    public final void onNewItem(int trackingId, Object item) {
        // Only records the id; the graphic is added to the overlay by onUpdate.
        this.graphic.trackingId = trackingId;
    }

    @Override
    public final void onUpdate(com.google.android.gms.vision.Detector.Detections detections, Object obj) {
        com.google.android.gms.vision.barcode.Barcode barcode = (com.google.android.gms.vision.barcode.Barcode) obj;
        GraphicOverlay<BarcodeGraphic> graphicOverlay = this.graphicOverlay;
        // The overlay's lock guards both its graphics list and firstGraphic. firstGraphic is set
        // only when it is still null.
        synchronized (graphicOverlay.lock) {
            // Runs on every update, not only the first one.
            graphicOverlay.graphics.add(graphic);
            if (graphicOverlay.firstGraphic == null) {
                graphicOverlay.firstGraphic = graphic;
            }
        }
        // postInvalidate rather than invalidate, since it can be called from a non-UI thread.
        graphicOverlay.postInvalidate();
        Log.e("Barcode", barcode.rawValue);
        Log.e("Barcode", barcode.format + "*****");
        Log.e("Barcode", barcode.displayValue + "*****");
        // The barcode is stored after the graphic is added; draw() paints nothing while barcode is
        // null.
        this.graphic.barcode = barcode;
        this.graphic.overlay.postInvalidate();
    }

    @Override
    public final void onDone() {
        this.graphicOverlay.removeGraphic(this.graphic);
    }
}
