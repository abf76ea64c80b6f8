/*
 * Opens a tapped Twitter handle's profile page inside the app's web view screen, passing the
 * address and a localized title as the URL and TITLE extras.
 */
package com.dranovio.attendee;

import android.content.Intent;
import android.view.View;

import com.dranovio.csattendee.e685a.R;

final class TwitterClickListener implements View.OnClickListener {
    /**
     * The activity both builds the intent and starts it, so the page opens on top of it.
     */
    final ProfileActivity activity;
    final String handle;

    TwitterClickListener(ProfileActivity activity, String handle) {
        this.activity = activity;
        this.handle = handle;
    }

    @Override
    public final void onClick(View v) {
        Intent i = new Intent(activity, OpenWebViewActivity.class);
        // The handle is appended to the address as given, with no encoding or trimming.
        i.putExtra("URL", "https://www.twitter.com/" + handle);
        i.putExtra("TITLE", activity.getString(R.string.twitter_profile_label));
        activity.startActivity(i);
    }
}
