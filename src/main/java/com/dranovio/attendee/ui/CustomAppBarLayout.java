/*
 * Turns its own scroll offset into one of three states and calls the listener only when the state
 * changes. A drag through the middle range therefore reports IDLE once, not once per pixel.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * An app bar that tells its listener when it becomes fully expanded or fully collapsed.
 */
public class CustomAppBarLayout extends AppBarLayout implements AppBarLayout.OnOffsetChangedListener {

    public static final class AppBarState {
        public static final int IDLE = 0;
        public static final int EXPANDED = 1;
        public static final int COLLAPSED = 2;

        private AppBarState() {
        }
    }

    public interface OnStateChangeListener {
        void onStateChanged(int state);
    }

    private OnStateChangeListener listener;
    private int state = AppBarState.IDLE;

    public CustomAppBarLayout(Context context) {
        super(context);
        addOnOffsetChangedListener(this);
    }

    public CustomAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnOffsetChangedListener(this);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offset 0 means fully expanded; with a scroll range of 200, an offset of -200 gives
        // COLLAPSED and -120 gives IDLE.
        int newState = verticalOffset == 0 ? AppBarState.EXPANDED
                : Math.abs(verticalOffset) >= getTotalScrollRange() ? AppBarState.COLLAPSED : AppBarState.IDLE;
        // Further offsets within the same state are dropped.
        if (newState != state) {
            state = newState;
            if (listener != null) {
                listener.onStateChanged(state);
            }
        }
    }
}
