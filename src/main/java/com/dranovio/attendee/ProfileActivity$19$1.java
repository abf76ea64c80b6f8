package com.dranovio.attendee;

import android.graphics.Bitmap;
import android.util.Log;

final class ProfileActivity$19$1 extends com.a.a.h.b.g {
    final ProfileActivity$19 continuation;

    ProfileActivity$19$1(ProfileActivity$19 continuation) {
        super();
        this.continuation = continuation;
    }

    @Override
    public final void a(Object resource, com.a.a.h.a.c_2 glideAnimation) {
        Bitmap bitmap = (Bitmap) resource;
        android.support.v4.d.a.i roundedBitmapDrawable = android.support.v4.d.a.k.a(
                continuation.activity.getResources(), bitmap);
        // The value passed is half of the smaller minimum side. For example, 120 by 80 gives 40.0.
        roundedBitmapDrawable.a(Math.min(roundedBitmapDrawable.getMinimumWidth(),
                roundedBitmapDrawable.getMinimumHeight()) / 2.0f);
        continuation.activity.photoView.setImageDrawable(roundedBitmapDrawable);
        // Logs the URL read from the activity at callback time, which may differ from the one that
        // was requested.
        Log.d("ProfileActivity", "Loaded : " + continuation.activity.photoUrl);
    }
}
