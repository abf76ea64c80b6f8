/*
 * Dialog click handler that cancels the appointment identified by rowId and uid through
 * fragment.cancelAppointment.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;

final class MyScheduleFragment$16 implements DialogInterface.OnClickListener {
    final MyScheduleFragment fragment;
    final long rowId;
    final String uid;

    MyScheduleFragment$16(MyScheduleFragment myScheduleFragment, long l, String str) {
        this.fragment = myScheduleFragment;
        this.rowId = l;
        this.uid = str;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // This runs for whichever button the listener is attached to, because which is not
        // checked.
        fragment.cancelAppointment(rowId, uid);
    }
}
