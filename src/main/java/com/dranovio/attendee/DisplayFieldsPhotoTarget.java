/*
 * Receives the bitmap that Glide loads for the profile photo and wraps it in a rounded drawable.
 * It puts that drawable into the activity's profileImage, reaching the activity through the
 * DisplayFieldsCallback that created it.
 */
package com.dranovio.attendee;

import android.graphics.Bitmap;
import android.util.Log;

final class DisplayFieldsPhotoTarget extends com.bumptech.glide.request.target.SimpleTarget {
    final DisplayFieldsCallback continuation;

    DisplayFieldsPhotoTarget(DisplayFieldsCallback continuation) {
        super();
        this.continuation = continuation;
    }

    @Override
    public final void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
        // The cast relies on the asBitmap() request made in DisplayFieldsCallback.
        Bitmap bitmap = (Bitmap) resource;
        android.support.v4.graphics.drawable.RoundedBitmapDrawable roundedBitmapDrawable = android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.create(
                continuation.activity.getResources(), bitmap);
        // The radius is half the smaller side. A 200x120 bitmap gets radius 60, so square images
        // become circles and others get fully rounded ends.
        roundedBitmapDrawable.setCornerRadius(Math.min(roundedBitmapDrawable.getMinimumWidth(),
                roundedBitmapDrawable.getMinimumHeight()) / 2.0f);
        continuation.activity.profileImage.setImageDrawable(roundedBitmapDrawable);
        Log.d("ProfileActivity", "Loaded : " + continuation.activity.photoUrl);
    }
}
