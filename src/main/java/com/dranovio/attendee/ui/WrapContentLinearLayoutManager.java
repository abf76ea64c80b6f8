/*
 * LinearLayoutManager that turns off predictive item animations and catches exceptions thrown
 * while laying out children, printing them instead of letting them propagate.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public final boolean supportsPredictiveItemAnimations() {
        // false makes RecyclerView skip the pre-layout pass used for predictive animations.
        return false;
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Layout failures are logged instead of crashing the list
        try {
            // Any exception from the base layout is printed and swallowed, and layout continues
            // without rethrowing.
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
