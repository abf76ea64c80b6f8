/*
 * On click, opens OpenWebViewActivity on a Facebook URL built from the second element of parts,
 * titled with the facebook_profile_label string.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.view.View;

import com.dranovio.csattendee.e685a.R;

final class FacebookClickListener implements View.OnClickListener {
    final ProfileActivity activity;
    final String[] parts;

    FacebookClickListener(ProfileActivity activity, String[] parts) {
        this.activity = activity;
        this.parts = parts;
    }

    @Override
    public final void onClick(View view) {
        Intent i = new Intent(activity, OpenWebViewActivity.class);
        i.putExtra("URL", "https://www.facebook.com/" + parts[1]);
        i.putExtra("TITLE", activity.getString(R.string.facebook_profile_label));
        activity.startActivity(i);
    }
}
