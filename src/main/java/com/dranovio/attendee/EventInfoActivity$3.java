/*
 * Continuation that receives a session cursor and opens either an add or a remove calendar dialog
 * for that session. If the first row's calendarEventId is 0 or less, it sends the add analytics
 * event and builds an add dialog with $3$1. Otherwise it sends the remove event and builds a
 * remove dialog with $3$2. The chosen listener takes over the cursor, and only an empty cursor is
 * closed here.
 */
package com.dranovio.attendee;

import android.database.Cursor;

import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.csattendee.e685a.R;

final class EventInfoActivity$3
        implements bolts.Continuation {
    EventInfoActivity$3(EventInfoActivity activity, String sessionUid) {
        val$activity = activity;
        val$sessionUid = sessionUid;
    }

    @Override
    public final Object then(bolts.Task task) {
        // A cancelled task ends here, and a faulted one only has its error read, so neither
        // touches calendarDialog.
        if (!task.isCancelled()) {
            if (task.isFaulted()) {
                task.getError();
            } else {
                Cursor cursor = (Cursor) task.getResult();
                // calendarDialog is cleared before a new dialog is built, and it stays null when
                // the cursor is null or empty.
                val$activity.calendarDialog = null;
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    long calendarEventId = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    // no calendar entry yet: offer to add one, otherwise offer to remove it
                    if (calendarEventId <= 0L) {
                        // The add event is sent with the row's uid, while the remove event below
                        // uses the captured sessionUid.
                        AnalyticsEvents.sendAddToCalendarEvent(uid);
                        // One listener serves both buttons and adds the entry only on the positive
                        // one. The cursor stays with the listener until a button is pressed.
                        EventInfoActivity$3$1 listener = new EventInfoActivity$3$1(this, cursor, uid, calendarEventId);
                        val$activity.calendarDialog = new AlertDialogHelper(val$activity, 0, null, R.string.add_calendar_event_alert_title, R.string.add_calendar_event_alert_message, "", 0, R.string.add, R.string.cancel_button_title, listener, listener);
                    } else {
                        // Here calendarEventId is above 0, so the stored calendar entry is what
                        // the remove dialog offers to delete.
                        AnalyticsEvents.sendRemoveFromCalendarEvent(val$sessionUid);
                        // As on the add path, one listener handles both buttons and closes the
                        // cursor, so the cursor must not be closed in this method.
                        EventInfoActivity$3$2 listener = new EventInfoActivity$3$2(this, calendarEventId, uid, cursor);
                        val$activity.calendarDialog = new AlertDialogHelper(val$activity, 0, null, R.string.remove_event_alert_title, R.string.remove_event_calendar_alert_message, "", 0, R.string.remove_btn_text, R.string.cancel_button_title, listener, listener);
                    }
                } else if (cursor != null) {
                    // A non-empty cursor was handed to a listener, so only an empty one is closed
                    // here.
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * sessionUid is used only for the remove analytics event; everything else reads the uid from
     * the row.
     */
    final String val$sessionUid;
    final EventInfoActivity val$activity;
}
