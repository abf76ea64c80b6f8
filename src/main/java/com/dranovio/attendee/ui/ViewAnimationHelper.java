/*
 * Sets translation and alpha on a view. When the platform is Honeycomb or later it uses View
 * properties directly; otherwise it falls back to old-style Animations. Fallback alpha changes are
 * queued and take effect only when a subclass calls commitAnimations, which plays them at once.
 * The translation fallback is left to the subclass's applyTranslation. The view is held weakly, so
 * every call does nothing once the view has been collected.
 */
package com.dranovio.attendee.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class ViewAnimationHelper {

    protected WeakReference<View> viewRef;
    /**
     * Set once when the class loads; it is public and not final, so other code can change it.
     */
    public static boolean animationsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    protected int offsetY=0;

    public ViewAnimationHelper(View view) {
        viewRef = new WeakReference<>(view);
    }

    /**
     * Queue of fallback animations, guarded by the synchronized methods.
     */
    List<Animation> animations = new ArrayList<>();

    private synchronized void addAnimation(Animation animation) {
        animations.add(animation);
    }

    /**
     * Subclasses call this after queueing changes. If the view is gone, the queue is kept rather
     * than cleared.
     */
    protected final synchronized void commitAnimations() {
        View view = viewRef.get();
        if (view != null) {
            AnimationSet animationSet = new AnimationSet(true);
            for (Animation a : animations) {
                if (a != null) {
                    animationSet.addAnimation(a);
                }
            }
            // Zero duration with fill-after makes each change jump straight to its end state and
            // stay there.
            animationSet.setDuration(0);
            animationSet.setFillAfter(true);
            view.setAnimation(animationSet);
            animationSet.start();
            animations.clear();
        }
    }

    @SuppressLint("NewApi")
    public final void setTranslationY(float offset) {
        View view = viewRef.get();
        if (view != null) {
            if (animationsSupported) {
                view.setTranslationY(offset);
            } else {
                applyTranslation(view, offset);
            }
        }
    }

    protected abstract void applyTranslation(View view, float offset);

    public final void setAlpha(float alpha) {
        View view = viewRef.get();
        if (view != null) {
            if (ViewAnimationHelper.animationsSupported) {
                view.setAlpha(alpha);
            } else {
                // Start and end alpha are equal, so the animation simply holds the view at that
                // alpha.
                AlphaAnimation a = new AlphaAnimation(alpha, alpha);
                addAnimation(a);
            }
        }
    }
}
