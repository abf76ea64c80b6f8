/*
 * Hosts one SurfaceView child that fills the view, and starts the camera source on that surface
 * only once two things are both true: a caller has set startRequested, and the surface has been
 * created. Either can happen first, so the surface callback and callers both call startIfReady,
 * and a successful start uses up the request. Callers set the camera source and overlay through
 * public fields. stop pauses the camera; release frees it and drops the reference, so later starts
 * do nothing until a new source is set.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera picture of a CameraSource. The camera starts once a start is requested and the
 * surface exists; the overlay then learns the preview size.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView surfaceView;
    /**
     * Set by the surface callbacks; a start attempted before surfaceCreated waits for this to
     * become true.
     */
    private boolean surfaceAvailable;
    public boolean startRequested;
    public CameraSource cameraSource;
    public GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    // Failures are logged instead of thrown, since the callback cannot pass them
                    // on; startRequested stays true, so a later call can try again.
                    startIfReady();
                } catch (IOException | RuntimeException e) {
                    Log.e("CameraSourcePreview", "Could not start the camera", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                overlay.setCameraInfo(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight(),
                        cameraSource.getCameraFacing());
            }
            // Cleared only after a successful start, so calling again while the camera runs does
            // not start it twice.
            startRequested = false;
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child gets the whole area of this view in its own coordinates, width right -
            // left and height bottom - top.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
