/*
 * Runs a horizontal slideshow. Slides go into one LinearLayout, each sized to the screen width,
 * and the view moves by scrolling to a slide's left edge. A java.util.Timer fires every
 * slideIntervalMs milliseconds on a background thread and posts showNextSlide to the UI thread.
 * currentIndex records the slide on screen and wraps to 0 after the last one. Touch events go only
 * to a GestureDetector whose fling callback moves one slide back or forward, and the timer is
 * cancelled when the view leaves its window.
 */
package com.dranovio.attendee.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ClickableViewAccessibility")
public class SlideShowScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener{

    public LinearLayout slideContainer;
    private Timer slideTimer = null;
    private TimerTask slideTask;
    public int currentIndex = 0;
    /**
     * Static, so every instance shares one interval value: 8000 ms between slides.
     */
    public static int slideIntervalMs = 8000;
    /**
     * Not set in this class; fling restarts the timer only while it is false.
     */
    public boolean autoSlide = false;
    GestureDetector gestureDetector;


    public SlideShowScrollView(Context context) {
        super(context);
        initView();
    }

    public SlideShowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SlideShowScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

        setSmoothScrollingEnabled(true);

        // The scroll view's single child. Its width wraps its content so slides line up side by
        // side, and it matches the parent's height.
        slideContainer = new LinearLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        slideContainer.setLayoutParams(params);
        addView(slideContainer);
        gestureDetector = new GestureDetector(this);

        // Returning false lets touches go on to onTouchEvent and the gesture detector.
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

    }

    /**
     * Needs at least two slides and no timer yet. stopSlideShow cancels the timer but keeps the
     * reference, so after a stop only scheduleSlide starts the slides again.
     */
    public final void startSlideShow() {
        if (slideContainer.getChildCount() > 1 && slideTimer == null) {
            scheduleSlide(slideIntervalMs);
        }
    }

    /**
     * Schedules showNextSlide to run first after delay and then every delay milliseconds. Any
     * earlier task is cancelled first, so the old task stops advancing slides.
     */
    public final void scheduleSlide(int delay) {
        if (slideContainer.getChildCount() > 1) {
            slideTimer = new Timer();
            slideTimer = new Timer();
            final Runnable slide = new Runnable() {
                public void run() {
                    showNextSlide();
                }
            };
            if (slideTask != null) {
                slideTask.cancel();
                slideTask = null;
            }
            slideTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, and views may only be changed on
                    // the UI thread, so the slide change is posted there.
                    post(slide);
                }
            };
            slideTimer.schedule(slideTask, delay, delay);
        }
    }

    public final void addSlide(View slide) {

        // Each slide is as wide as the screen in pixels, so scrolling to a slide's left edge shows
        // exactly that slide.
        slide.setLayoutParams(new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.MATCH_PARENT));
        slide.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        slideContainer.addView(slide);

    }


    public final void stopSlideShow() {
        if (slideTimer != null)
            slideTimer.cancel();
    }

    /**
     * Resets the current slide, then advances. Every child must be an ImageView or the cast
     * throws. Example with three slides: index 2 moves to 3, which is out of range, so the index
     * becomes 0 and the view scrolls back to x 0.
     */
    public final void showNextSlide() {
        if (slideContainer.getChildCount() > currentIndex) {

            ImageView iv = (ImageView)slideContainer.getChildAt(currentIndex);
            iv.scrollTo(0,0);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        currentIndex ++ ;

        if(slideContainer.getChildCount() > currentIndex)
        {
            smoothScrollTo(slideContainer.getChildAt(currentIndex).getLeft(),0);
            ViewCompat.postInvalidateOnAnimation(this);
        }
        else
        {
            currentIndex=0;
            smoothScrollTo(0, 0);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }


    /**
     * At index 0 the index stays 0 and the view scrolls to the first slide again; there is no wrap
     * to the last slide.
     */
    public final void showPreviousSlide() {
        if (slideContainer.getChildCount() > currentIndex) {
            ImageView iv = (ImageView)slideContainer.getChildAt(currentIndex);
            iv.scrollTo(0,0);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if(currentIndex > 0)
                currentIndex=currentIndex - 1;

            if(currentIndex >= 0) {
                smoothScrollTo(slideContainer.getChildAt(currentIndex).getLeft(), 0);
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Stops the timer if the view is collected without being detached first.
        stopSlideShow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSlideShow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        startSlideShow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
         // Only the gesture detector sees touches; HorizontalScrollView's own handling is skipped,
         // so drags do not scroll the view directly.
         return gestureDetector.onTouchEvent(ev);
    }


    @Override
    public boolean pageScroll(int direction) {
        return super.pageScroll(direction);
    }

    /**
     * A velocity above 1000 moves forward, any negative velocity moves back, and values from 0 to
     * 1000 do nothing. Both branches stop the timer and schedule a new one, so the next automatic
     * slide comes a full interval later.
     */
    @Override
    public void fling(int velocity) {

        if (velocity > 1000) {
            stopSlideShow();
            showNextSlide();
            if (!autoSlide) { // start auto-slide
                scheduleSlide(slideIntervalMs);
            }
        } else if (velocity < 0) {
            stopSlideShow();
            showPreviousSlide();
            if (!autoSlide) { // start auto-slide
                scheduleSlide(slideIntervalMs);
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
          // Returning true claims the gesture, so the detector receives the later events it needs
          // to report a fling.
          return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * A rightward fling faster than 50 px/s goes to the previous slide and any leftward fling goes
     * to the next one; velocities from 0 to 50 are ignored.
     */
    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {

        if(velocityX > 50) {
            showPreviousSlide();

        } else if (velocityX < 0) {
            showNextSlide();
        }
        return false;
    }

    public int getCurrentPosition() {
        return currentIndex;
    }



}
