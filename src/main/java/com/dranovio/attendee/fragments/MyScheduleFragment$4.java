/*
 * Positive-button handler that starts a calendar sync for the fragment and restarts its loader
 * with id -3; all other buttons are ignored.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.util.Log;

final class MyScheduleFragment$4 implements DialogInterface.OnClickListener {
    final MyScheduleFragment fragment;

    MyScheduleFragment$4(MyScheduleFragment myScheduleFragment) {
        this.fragment = myScheduleFragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            dialog.dismiss();
            // The sync is triggered before the loader restart, so the reload comes after the sync
            // request.
            MyScheduleFragment.triggerCalendarSync(fragment);
            Log.e("Myschedule", "Calendar ******************************trigger");
            this.fragment.restartLoader(-3);
        }
    }
}
