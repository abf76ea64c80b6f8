package com.dranovio.attendee.behaviours;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Behaviour for a CoordinatorLayout child. Only NestedScrollView views pass the check in layoutDependsOn, and
 * onDependentViewChanged always returns false.
 */
public class AppBarLayoutBehaviour extends CoordinatorLayout.Behavior<View> {

    public AppBarLayoutBehaviour() {}

    public AppBarLayoutBehaviour(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    public final boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof NestedScrollView;
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        dependency.getLayoutParams();

        return false;
    }
}
