/*
 * Ties a CoordinatorLayout child to any sibling AppBarLayout, and hides that app bar each time
 * CoordinatorLayout reports a change in it.
 */
package com.dranovio.attendee.behaviours;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Behaviour for a CoordinatorLayout child. Only AppBarLayout views pass the check in layoutDependsOn, and
 * onDependentViewChanged always returns false.
 */
public class NestedScrollViewBehaviour extends CoordinatorLayout.Behavior<View> {

    public NestedScrollViewBehaviour() {}

    public NestedScrollViewBehaviour(Context context, AttributeSet attrs) {}

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        // The cast requires the app bar to sit directly in a CoordinatorLayout, because only then
        // are its params CoordinatorLayout.LayoutParams; any other params type throws
        // ClassCastException.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)dependency.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        // instanceof is false for null, so the app bar is set GONE only when its layout params
        // carry a Behavior.
        if(behavior instanceof CoordinatorLayout.Behavior)
            dependency.setVisibility(View.GONE);

        Log.d("Scrolling","Scrolling..");
        // Returning false tells CoordinatorLayout that this child's own size and position were not
        // changed here.
        return false;
    }
}
