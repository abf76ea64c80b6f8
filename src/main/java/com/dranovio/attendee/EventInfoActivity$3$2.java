/*
 * Click listener for the remove-from-calendar dialog that $3 builds. On the positive button it
 * dismisses the dialog and deletes the session's calendar event through a new CalendarManager,
 * with the activity set as the manager's listener. On either button it closes the cursor it holds.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;

final class EventInfoActivity$3$2
        implements DialogInterface.OnClickListener {
    EventInfoActivity$3$2(EventInfoActivity$3 outer, long calendarEventId, String uid, Cursor cursor) {
        this$0 = outer;
        val$calendarEventId = calendarEventId;
        val$uid = uid;
        val$cursor = cursor;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // positive button
        if (-1 == i) {
            CalendarManager calendarmanager = new CalendarManager(this$0.val$activity);
            calendarmanager.listener = this$0.val$activity;
            dialoginterface.dismiss();
            // The id passed here is always above 0, because $3 uses this listener only when the
            // stored calendarEventId is positive.
            calendarmanager.deleteEvent(val$calendarEventId, val$uid);
            val$cursor.close();
        } else {
            // The cursor is used only for ownership here, and it is closed on the other button
            // too.
            val$cursor.close();
        }
    }

    final Cursor val$cursor;
    final long val$calendarEventId;
    final String val$uid;

    final EventInfoActivity$3 this$0;
}
