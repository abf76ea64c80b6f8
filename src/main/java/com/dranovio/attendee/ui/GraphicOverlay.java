package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Source file for the custom class view "graphic overlay".
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * A value of 1 mirrors x coordinates horizontally.
     */
    private int facing = 0;
    Set<T> graphics = new HashSet<>();
    T firstGraphic;

    /**
     * Guards the graphics, firstGraphic, preview size and facing. The setters may run off the UI
     * thread, which is why they use postInvalidate.
     */
    final Object lock = new Object();
    private float scaleY = 1.0f;
    private float scaleX = 1.0f;
    private int previewWidth;
    private int previewHeight;



    /**
     * A base class for a Graphic object to be rendered within the graphic overlay. Subclass this and implement the {@link
     * Graphic#draw(Canvas)} method to define the graphics element.
     */
    public static abstract class Graphic {
        GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        private float scaleX(float horizontal) {
            return horizontal * overlay.scaleX;
        }

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view scale,
         * mirroring it when the facing is 1.
         */
        public final float mirrorX(float x) {
            if (overlay.facing == 1) {
                // Example: view width 1080, scale 1.5, x 100 gives 150 scaled and 930 mirrored.
                return overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public final float scaleY(float vertical) {
            return vertical * overlay.scaleY;
        }

        /**
         * Draw the graphic on the supplied canvas. Drawing should use the following methods to convert to view coordinates for the graphics that
         * are drawn:
         * <p/>
         * <ol>
         * <li>{@link Graphic#scaleY(float)} adjusts the size of the
         * supplied value from the preview scale to the view scale.</li>
         * <li>{@link Graphic#mirrorX(float)} adjusts the horizontal location of the supplied value in the x-direction, mirroring the location.</li>
         * </ol>
         */
        public abstract void draw(Canvas canvas);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the preview size and the camera facing. */
    public final void setCameraInfo(int width, int height, int which) {
        synchronized (lock) {
            previewWidth = width;
            previewHeight = height;
            facing = which;
        }
        postInvalidate();
    }

    /** Removes a graphic from the overlay. */
    public final void removeGraphic(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
            // firstGraphic is cleared only when it is the graphic being removed.
            if (firstGraphic != null)
                if (firstGraphic.equals(graphic)) {
                    firstGraphic = null;
                }
        }
        postInvalidate();
    }

    /** Returns the first graphic. */
    public T getFirstGraphic() {
        synchronized (lock) {
            return firstGraphic;
        }
    }

    /** Draws each graphic on the screen from the overlay surface view. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            if ((previewWidth != 0) && (previewHeight != 0)) {
                // Recomputed on every draw, for example a 1080-wide canvas over a 720-wide preview
                // gives 1.5. A zero preview size keeps the last scale, which starts at 1.0.
                scaleX = canvas.getWidth() / (float) previewWidth;
                scaleY = canvas.getHeight() / (float) previewHeight;
            }

            // Drawing holds the lock, so a concurrent add or remove waits for the frame to finish.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
