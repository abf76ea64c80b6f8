/*
 * Copies the app bar's expanded or collapsed state into the activity's isCollapsed flag and runs
 * the matching header animation.
 */
package com.dranovio.attendee;

import com.dranovio.attendee.ui.CustomAppBarLayout;

final class HeaderCollapseListener implements CustomAppBarLayout.OnStateChangeListener {
    final ProfileActivity activity;

    HeaderCollapseListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(int state) {
        // Any state other than EXPANDED or COLLAPSED leaves both isCollapsed and the header
        // unchanged.
        switch (state) {
            case CustomAppBarLayout.AppBarState.EXPANDED: {
                // Set before animateHeader, which reads it.
                activity.isCollapsed = false;
                activity.animateHeader(false);
                break;
            }
            case CustomAppBarLayout.AppBarState.COLLAPSED: {
                activity.isCollapsed = true;
                activity.animateHeader(true);
                break;
            }
        }
    }
}
