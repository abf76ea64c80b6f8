/*
 * Passes the vertical scroll position to a listener on every scroll change. When a touch drag
 * pushes past either end, it also reports how far past that end the drag went. This report is made
 * before the base class handles the move, and the base class still clamps and performs the scroll
 * as usual.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that reports its scroll position and pulls beyond its ends, so the header above
 * the content can grow and shrink with it.
 */
public class ParallaxScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(int y);
    }

    public interface OverScrollListener {
        /** scrollPos is negative when pulled down at the top; top tells which end was pulled. */
        void onOverScrolled(int scrollPos, boolean top);
    }

    private ScrollViewListener scrollViewListener;
    private OverScrollListener overScrollListener;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    public void setOnOverScrolledListener(OverScrollListener listener) {
        overScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener != null) {
            // Only the new vertical offset t is passed on; the horizontal and old positions are
            // dropped.
            scrollViewListener.onScrollChanged(t);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only drags are reported; flings after the finger lifts are not.
        if (overScrollListener != null && isTouchEvent) {
            // Where the drag would land: at scrollY 0, a delta of -30 gives -30, reported as
            // pulled at the top; with a range of 800 at scrollY 790, a delta of 25 gives 815,
            // reported as 15 past the bottom.
            int pos = scrollY + deltaY;
            if (pos < 0) {
                overScrollListener.onOverScrolled(pos, true);
            } else if (pos > scrollRangeY) {
                overScrollListener.onOverScrolled(pos - scrollRangeY, false);
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
