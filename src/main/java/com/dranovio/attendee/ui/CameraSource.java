/*
 * Opens the camera facing the chosen way and picks the supported preview size and frame rate range
 * nearest to the requested ones. The preview is shown on a surface, and each frame arrives in one
 * of four reused byte buffers. A FrameProcessor on its own thread feeds the newest frame to the
 * detector and gives older or finished buffers back to the camera. The static preset and init
 * methods must run before start(), because openCamera reads those fields, and start() runs the
 * frame processor. cameraLock keeps start, stop, release, zoom and flash changes from overlapping.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera for a preview surface and hands its frames, one at a time, to a barcode detector
 * on a thread of their own. Settings are made with the static preset and init methods before
 * start().
 */
public class CameraSource {

    /** Builds a camera source for a detector. */
    public static final class CameraSourceBuilder {
        public final CameraSource cameraSource;
        public final Detector<?> detector;

        public CameraSourceBuilder(Context context, Detector<?> detector) {
            this.cameraSource = new CameraSource(context);
            this.detector = detector;
        }
    }

    private static final String TAG = "CameraSource";

    private final Context context;
    private final Object cameraLock = new Object();
    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int rotation;
    /**
     * The defaults are 1024 by 768 at 30 fps; presetPreviewSize and presetFrameRate replace them
     * with 1600 by 1024 and 15 fps.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private boolean autoFocus;
    /**
     * A mode set through initFocusMode wins over autoFocus, and either is applied only if the
     * camera lists it as supported.
     */
    private String focusMode;
    private String flashMode;
    /**
     * Set in openCamera and read by the frame thread to size each Frame; it is null when the
     * camera reports no preview sizes.
     */
    private Camera.Size previewSize;
    private FrameProcessor frameProcessor;
    /**
     * Started in start() and joined in stop(), so no frame reaches the detector after the camera
     * is released.
     */
    private Thread processingThread;

    private CameraSource(Context context) {
        this.context = context;
    }

    public static void presetPreviewSize(CameraSource source) {
        source.requestedWidth = 1600;
        source.requestedHeight = 1024;
    }

    public static void presetFacing(CameraSource source) {
        source.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public static void presetFrameRate(CameraSource source) {
        source.requestedFps = 15.0f;
    }

    public static void presetAutoFocus(CameraSource source) {
        source.autoFocus = true;
    }

    public static void initFocusMode(CameraSource source, String mode) {
        source.focusMode = mode;
    }

    public static void initFlashMode(CameraSource source, String mode) {
        source.flashMode = mode;
    }

    public static void initFrameProcessor(CameraSource source, FrameProcessor processor) {
        source.frameProcessor = processor;
    }

    /** The preview size in use while the camera runs. */
    public int getPreviewWidth() {
        return previewSize == null ? 0 : previewSize.width;
    }

    public int getPreviewHeight() {
        return previewSize == null ? 0 : previewSize.height;
    }

    public int getCameraFacing() {
        return facing;
    }

    /** Opens the camera, shows its preview on the holder's surface and starts detecting. */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // A second start while the camera is open does nothing, so the processing thread is
            // never started twice.
            if (camera != null) {
                return;
            }
            camera = openCamera();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            processingThread = new Thread(frameProcessor);
            // Set before the thread runs because run() returns as soon as it sees active false;
            // this also undoes an earlier stop().
            frameProcessor.setActive(true);
            processingThread.start();
        }
    }

    /** Stops the preview and the detection, and closes the camera. */
    public void stop() {
        synchronized (cameraLock) {
            if (frameProcessor != null) {
                // Clearing active wakes the frame thread through notifyAll, and join waits for it
                // to leave run(), so the detector is idle before the camera is released.
                frameProcessor.setActive(false);
            }
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Interrupted while waiting for the frame thread");
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // Removes the frame callback before release, so no frame is delivered to a
                // released camera.
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
    }

    /** Stops, and releases the detector. */
    public void release() {
        synchronized (cameraLock) {
            stop();
            if (frameProcessor != null) {
                frameProcessor.release();
            }
        }
    }

    /** Zooms by the given factor of a pinch; 1 leaves the zoom as it is. */
    public void zoom(float scale) {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            int max = parameters.getMaxZoom();
            // Counts zoom steps from 1 so that multiplying by a pinch scale below 1 can shrink the
            // zoom. With max 60, a current step of 20 (zoom 19 plus 1) and scale 2, the result is
            // 20 + 2 × 6 = 32, minus 1, giving 31. With scale 0.5 the result is 10 minus 1, giving
            // 9. The result is then clamped to the range 0 to max.
            int current = parameters.getZoom() + 1;
            int next = Math.round(scale > 1 ? current + scale * (max / 10f) : current * scale) - 1;
            parameters.setZoom(Math.max(0, Math.min(max, next)));
            camera.setParameters(parameters);
        }
    }

    /** Turns the torch on (FLASH_MODE_TORCH) or off (null). */
    public void setFlashMode(String mode) {
        synchronized (cameraLock) {
            flashMode = mode;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                // flashMode keeps the request for the next openCamera, which applies only a
                // non-null mode. Here null maps to FLASH_MODE_OFF, and a mode the camera does not
                // list is ignored.
                String value = mode != null ? mode : Camera.Parameters.FLASH_MODE_OFF;
                List<String> supported = parameters.getSupportedFlashModes();
                if (supported != null && supported.contains(value)) {
                    parameters.setFlashMode(value);
                    camera.setParameters(parameters);
                }
            }
        }
    }

    private Camera openCamera() throws IOException {
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches; info keeps that camera's data for
        // setRotation after the loop breaks.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        if (id == -1) {
            throw new IOException("No camera facing " + facing);
        }
        Camera opened = Camera.open(id);
        Camera.Parameters parameters = opened.getParameters();
        // Picks the nearest size by summed width and height difference; asked for 1600 by 1024, a
        // 1920 by 1080 preview (difference 376) beats 1280 by 720 (difference 624).
        previewSize = closestSize(parameters.getSupportedPreviewSizes());
        if (previewSize != null) {
            parameters.setPreviewSize(previewSize.width, previewSize.height);
        }
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // NV21 is also the format the frame thread declares when it wraps the buffers for the
        // detector, so the two must match.
        parameters.setPreviewFormat(ImageFormat.NV21);
        String focus = focusMode != null ? focusMode
                : autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : null;
        if (focus != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focus)) {
            parameters.setFocusMode(focus);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        setRotation(opened, parameters, info);
        // setRotation edits the same parameters object, so it must run before this single
        // setParameters call.
        opened.setParameters(parameters);
        // An NV21 frame takes 12 bits per pixel; 1600 by 1024 gives 2,457,600 bytes, plus one.
        int size = previewSize == null ? 0
                : previewSize.width * previewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        if (size > 0) {
            // With setPreviewCallbackWithBuffer the camera fills only buffers it has been given,
            // so these four circulate between the camera, the pending slot and the detector.
            for (int i = 0; i < 4; i++) {
                opened.addCallbackBuffer(new byte[size]);
            }
        }
        opened.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The processor keeps only this newest buffer and gives any older unprocessed one
                // back to the camera.
                frameProcessor.setNextFrame(data, camera);
            }
        });
        return opened;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Supported ranges are scaled by 1000, so 15 fps becomes 15000. Each range scores the
        // distance of both its ends from that value: 15000 to 15000 scores 0, and 7500 to 30000
        // scores 22500.
        int wanted = (int) (requestedFps * 1000);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /** Turns the preview to the display, and keeps the frame rotation for the detector. */
    private void setRotation(Camera camera, Camera.Parameters parameters, Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }
        int angle;
        int displayAngle;
        // For a back camera mounted at 90 degrees, portrait (0) gives angle 90 and ROTATION_90
        // gives 0. For a front camera at 270 in portrait, the angle is 270 and the display angle
        // is 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Converts degrees to quarter turns for the detector, so 90 becomes 1 and 270 becomes 3.
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /**
     * Takes the latest preview frame and runs the detector on it; frames that arrive while the
     * detector is busy are skipped.
     */
    public class FrameProcessor implements Runnable {
        private final Detector<?> detector;
        private final Object lock = new Object();
        private final long startTime = SystemClock.elapsedRealtime();
        /**
         * Once active is false, run() discards the pending frame and returns.
         */
        private boolean active = true;
        private byte[] pendingData;
        private Camera pendingCamera;
        private int frameId;

        public FrameProcessor(Detector<?> detector) {
            this.detector = detector;
        }

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        void release() {
            detector.release();
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // A frame still waiting here was never detected; its buffer goes back to the
                // camera so the pool of four does not drain.
                if (pendingData != null && pendingCamera != null) {
                    pendingCamera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                pendingCamera = camera;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera source;
                synchronized (lock) {
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        pendingData = null;
                        pendingCamera = null;
                        return;
                    }
                    data = pendingData;
                    source = pendingCamera;
                    // Only pendingData is cleared; setNextFrame checks both fields, so a leftover
                    // pendingCamera on its own triggers no buffer return.
                    pendingData = null;
                }
                try {
                    // The buffer is wrapped, not copied, so data must stay untouched until
                    // detection ends; only then does finally hand it back.
                    if (previewSize != null) {
                        Frame frame = new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                                .setId(frameId++)
                                .setTimestampMillis(SystemClock.elapsedRealtime() - startTime)
                                .setRotation(rotation)
                                .build();
                        detector.receiveFrame(frame);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "Frame detection failed", e);
                } finally {
                    // Returns the buffer even when detection throws, so the camera keeps a buffer
                    // to fill.
                    source.addCallbackBuffer(data);
                }
            }
        }
    }
}
