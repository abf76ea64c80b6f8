/*
 * Scroll listener that shows the pinned header once the scroll offset passes the combined height
 * of the actions and name/location blocks plus 16 pixels, and hides it otherwise.
 */
package com.dranovio.attendee;

import android.view.ViewTreeObserver;

import com.dranovio.csattendee.e685a.R;

final class ExhibitorInfoActivity$8 implements android.view.ViewTreeObserver.OnScrollChangedListener {
    final ExhibitorInfoActivity activity;

    ExhibitorInfoActivity$8(ExhibitorInfoActivity ExhibitorInfoActivity)
    {
        activity = ExhibitorInfoActivity;
    }

    // Switches the pinned header once the actions and name/location blocks have scrolled out.
    public final void onScrollChanged()
    {
        // Block heights of 120 and 80 give a threshold of 216. A scrollY of 217 shows the header
        // and 216 hides it. Both heights are measured again on every scroll.
        if(activity.scrollView.getScrollY() > 16 + activity.findViewById(R.id._actions_layout).getHeight() + activity.findViewById(R.id._name_location_layout).getHeight())
            activity.showPinnedHeader(true);
        else
            activity.showPinnedHeader(false);
    }

}
