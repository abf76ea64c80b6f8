package com.dranovio.attendee;

import android.graphics.Bitmap;
import android.util.Log;

final class ProfileActivity$15 extends com.a.a.h.b.g {
    final ProfileActivity activity;

    ProfileActivity$15(ProfileActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void a(Object resource, com.a.a.h.a.c_2 glideAnimation) {
        Bitmap bitmap = (Bitmap) resource;
        Log.d("ProfileActivity", "Got bitmap");
        // The value passed is half of the smaller minimum side. For example, 200 by 150 gives
        // 75.0.
        android.support.v4.d.a.i roundedBitmapDrawable = android.support.v4.d.a.k.a(activity.getResources(), bitmap);
        roundedBitmapDrawable.a(Math.min(roundedBitmapDrawable.getMinimumWidth(), roundedBitmapDrawable.getMinimumHeight()) / 2.0f);
        activity.photoView.setImageDrawable(roundedBitmapDrawable);
    }
}
