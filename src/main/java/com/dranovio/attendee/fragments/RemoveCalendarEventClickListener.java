/*
 * Handles the remove-from-calendar dialog built by CalendarEventQueryCallback. On the positive
 * button, it deletes the session's calendar event through a new CalendarManager and closes the
 * session cursor. The fragment is the manager's listener, so it hears about the delete.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import com.dranovio.attendee.calendar.CalendarManager;

final class RemoveCalendarEventClickListener implements DialogInterface.OnClickListener {
    /**
     * A positive id read from the session row; the remove dialog is only built when the id is
     * above zero.
     */
    final long calendarEventId;
    final String uid;
    final CalendarEventQueryCallback callback;
    /**
     * Owned by this listener once the dialog opens, and closed only on the positive button.
     */
    final Cursor cursor;

    RemoveCalendarEventClickListener(CalendarEventQueryCallback callback, long calendarEventId, String uid, Cursor cursor) {
        this.callback = callback;
        this.calendarEventId = calendarEventId;
        this.uid = uid;
        this.cursor = cursor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button deletes. The fragment is registered as the manager's
        // listener before the delete runs.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            Log.e(this.callback.fragment.logTag, "Yeah go ahead and remove from my cal");
            CalendarManager calendarManager = new CalendarManager(this.callback.fragment.getActivity());
            calendarManager.listener = this.callback.fragment;
            dialog.dismiss();
            calendarManager.deleteEvent(this.calendarEventId, this.uid);
            this.cursor.close();
        }
    }
}
