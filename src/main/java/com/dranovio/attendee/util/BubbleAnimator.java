/*
 * Animates a view's layout height over 350 ms with a decelerating curve, capping one end of the
 * range at 800 px in portrait or 400 px in landscape. expandView caps the start height and scrolls
 * the first child to the top first; animateHeight caps the end height instead. Heights are pixels
 * because they are written straight into layout params.
 */
package com.dranovio.attendee.util;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

public final class BubbleAnimator {

    public static void expandView(final View view, final int fromHeight, final int toHeight) {
        int maxHeight = 800;
        if (view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxHeight = 400;
        }
        // Example: expandView(v, 1200, 300) in portrait animates 800 to 300.
        final int newHeight = (fromHeight > maxHeight) ? maxHeight : fromHeight;

        // The view must be a ViewGroup whose first child is a ScrollView, or the casts throw; a
        // missing child skips the scroll.
        final ScrollView sView = (ScrollView) ((ViewGroup) view).getChildAt(0);
        if (sView != null) {
            sView.fullScroll(View.FOCUS_UP);
        }
        final ValueAnimator animator = createHeightAnimator(view, newHeight, toHeight);
        animator.start();
    }

    public static void animateHeight(final View view, final int fromHeight, final int toHeight) {
        int maxHeight = 800;
        if (view.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxHeight = 400;
        }
        int newHeight = toHeight;
        if (toHeight > maxHeight) {
            newHeight = maxHeight;
        }
        final ValueAnimator animator = createHeightAnimator(view, fromHeight, newHeight);
        animator.start();
    }

    private static ValueAnimator createHeightAnimator(final View view, final int startHeight, final int endHeight) {
        final ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.setDuration(350);
        animator.setInterpolator(new DecelerateInterpolator(1));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // Each frame writes the value into the layout params and reassigns them so the
                // view is laid out again at that height.
                final int value = (Integer) valueAnimator.getAnimatedValue();
                final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }
}
