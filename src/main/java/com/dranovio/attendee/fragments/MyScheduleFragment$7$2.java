/*
 * Positive-button handler of the remove-from-calendar dialog built by MyScheduleFragment$7. It
 * deletes the calendar event with the stored id, keyed by the session uid, then closes the session
 * cursor.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;

final class MyScheduleFragment$7$2 implements DialogInterface.OnClickListener {
    final MyScheduleFragment$7 parent;
    final long calendarEventId;
    final String uid;
    final Cursor cursor;

    MyScheduleFragment$7$2(MyScheduleFragment$7 parent, long j, String str, Cursor cursor2) {
        this.parent = parent;
        this.calendarEventId = j;
        this.uid = str;
        this.cursor = cursor2;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Also registered as the negative listener, but only -1, the positive button, deletes
        // anything.
        if (-1 == which) {
            CalendarManager calendarManager = new CalendarManager(parent.fragment.getActivity());
            calendarManager.listener = parent.fragment;
            dialog.dismiss();
            calendarManager.deleteEvent(this.calendarEventId, this.uid);
            this.cursor.close();
        }
    }
}
