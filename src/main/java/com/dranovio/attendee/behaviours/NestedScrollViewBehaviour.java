package com.dranovio.attendee.behaviours;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Behaviour for a CoordinatorLayout child. Only AppBarLayout views pass the check in a_, and b
 * always returns false.
 */
public class NestedScrollViewBehaviour extends CoordinatorLayout.Behavior<View> {

    public NestedScrollViewBehaviour() {}

    public NestedScrollViewBehaviour(Context context, AttributeSet attrs) {}

    @Override
    public final boolean a_(View child) {
        return child instanceof AppBarLayout;
    }

    @Override
    public final boolean b(CoordinatorLayout parent, View child, View dependency) {

        // The cast assumes the dependency sits directly in a CoordinatorLayout; any other layout
        // params throw ClassCastException.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)dependency.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.a;
        // GONE rather than INVISIBLE, so the hidden dependency also gives up its layout space.
        if(behavior instanceof CoordinatorLayout.b_2)
            dependency.setVisibility(View.GONE);

        Log.d("Scrolling","Scrolling..");
        return false;
    }
}
