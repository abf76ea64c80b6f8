package com.dranovio.attendee.ui;

import android.util.Log;

/**
 * Creates a tracker and associated graphic for each new barcode of an accepted format and
 * reports the barcode to the listener.
 */
public final class BarcodeTrackerFactory implements com.google.android.gms.vision.MultiProcessor.Factory {

    private GraphicOverlay<BarcodeGraphic> graphicOverlay;

    ScanListener listener;

    public BarcodeTrackerFactory(ScanListener callback, GraphicOverlay<BarcodeGraphic> overlay) {
        this.listener = callback;
        this.graphicOverlay = overlay;
    }

    /**
     * Only QR_CODE and CODE_128 barcodes are reported and tracked; for any other value, or null, no
     * tracker is returned.
     */
    @Override
    public final com.google.android.gms.vision.Tracker create(Object item) {
        BarcodeTrackerCallback tracker = null;
        com.google.android.gms.vision.barcode.Barcode barcode = (com.google.android.gms.vision.barcode.Barcode) item;
        if (barcode != null) {
            if (barcode.format == com.google.android.gms.vision.barcode.Barcode.QR_CODE || barcode.format == com.google.android.gms.vision.barcode.Barcode.CODE_128) {
                Log.e("Scan", "************" + barcode.displayValue);
                // The listener is told before the graphic and tracker are created.
                listener.onBarcodeScanned(barcode);
                BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
                tracker = new BarcodeTrackerCallback(graphicOverlay, graphic);
            }
        }
        return tracker;
    }

    public interface ScanListener {
        void onBarcodeScanned(com.google.android.gms.vision.barcode.Barcode barcode);
    }
}
