/*
 * Receives the result of a session lookup and opens either an add or a remove calendar dialog. A
 * calendarEventId of zero or below means the session has no calendar event yet, so it builds
 * AddCalendarEventClickListener; otherwise it builds RemoveCalendarEventClickListener. The dialog
 * is kept in fragment.activeDialog, and the cursor passes to the listener, which closes it on the
 * positive button.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.util.Log;

import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.csattendee.e685a.R;

final class CalendarEventQueryCallback implements bolts.Continuation {
    final String uid;
    final SessionsFragment fragment;

    CalendarEventQueryCallback(SessionsFragment fragment, String uid) {
        this.fragment = fragment;
        this.uid = uid;
    }

    @Override
    public final Object then(bolts.Task task) {
        // Cancelled or faulted tasks return before activeDialog is touched.
        if (task.isCancelled()) {
            return null;
        }
        if (task.isFaulted()) {
            Log.e("CalendarEventQueryCallback", "Calendar event query failed", task.getError());
            return null;
        } else {
            Cursor calendarEvent = (Cursor) task.getResult();
            // Reset first, so an empty or null result leaves no earlier dialog referenced.
            this.fragment.activeDialog = null;
            if (calendarEvent != null && calendarEvent.getCount() > 0) {
                calendarEvent.moveToFirst();
                long calEventId = calendarEvent.getLong(calendarEvent.getColumnIndex("calendarEventId"));
                // This row uid feeds the add analytics event and both listeners; the remove
                // analytics call below uses the uid given to the constructor instead.
                String uid = calendarEvent.getString(calendarEvent.getColumnIndex("uid"));
                if (calEventId <= 0) {
                    AnalyticsEvents.sendAddToCalendarEvent(uid);
                    AddCalendarEventClickListener onClickListener = new AddCalendarEventClickListener(this, calendarEvent, uid, calEventId);
                    this.fragment.activeDialog = new AlertDialogHelper(this.fragment.getActivity(), 0, null, R.string.add_calendar_event_alert_title, R.string.add_calendar_event_alert_message, "", 0, R.string.add, R.string.cancel_button_title, onClickListener, onClickListener);
                } else {
                    RemoveCalendarEventClickListener removeListener = new RemoveCalendarEventClickListener(this, calEventId, uid, calendarEvent);
                    this.fragment.activeDialog = new AlertDialogHelper(this.fragment.getActivity(), 0, null, R.string.remove_event_alert_title, R.string.remove_event_calendar_alert_message, "", 0, R.string.remove_btn_text, R.string.cancel_button_title, removeListener, removeListener);
                    AnalyticsEvents.sendRemoveFromCalendarEvent(this.uid);
                }
            } else if (calendarEvent != null) {
                // An empty cursor is closed here because no listener takes it.
                calendarEvent.close();
            }
            return null;
        }
    }
}
