package com.dranovio.attendee;

import com.dranovio.attendee.ui.CustomAppBarLayout;

final class ProfileActivity$13 implements CustomAppBarLayout.OnStateChangeListener {
    final ProfileActivity activity;

    ProfileActivity$13(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(int state) {
        // Only EXPANDED and COLLAPSED are handled. Any other state leaves the flag and the bar
        // unchanged.
        switch (state) {
            case CustomAppBarLayout.AppBarState.EXPANDED: {
                // Set before updateAppBarState so anything it reads sees the new value.
                activity.appBarExpanded = true;
                activity.updateAppBarState(true);
                break;
            }
            case CustomAppBarLayout.AppBarState.COLLAPSED: {
                activity.appBarExpanded = false;
                activity.updateAppBarState(false);
                break;
            }
        }
    }
}
