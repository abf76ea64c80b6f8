/*
 * Receives the loaded profile bitmap, rounds its corners and shows it in the activity's
 * profileImage. A square image becomes a circle.
 */
package com.dranovio.attendee;

import android.graphics.Bitmap;
import android.util.Log;

final class RoundPhotoTarget extends com.bumptech.glide.request.target.SimpleTarget {
    final ProfileActivity activity;

    RoundPhotoTarget(ProfileActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
        // The cast only works when the request loads a Bitmap. Any other resource throws
        // ClassCastException.
        Bitmap bitmap = (Bitmap) resource;
        Log.d("ProfileActivity", "Got bitmap");
        // The value passed is half of the smaller minimum side. For example, 200 by 150 gives
        // 75.0.
        android.support.v4.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(activity.getResources(), bitmap);
        roundedBitmapDrawable.setCornerRadius(Math.min(roundedBitmapDrawable.getMinimumWidth(), roundedBitmapDrawable.getMinimumHeight()) / 2.0f);
        activity.profileImage.setImageDrawable(roundedBitmapDrawable);
    }
}
