/*
 * Continuation run after a session query for the calendar action. The row's calendarEventId
 * chooses between an add dialog (0 or less) and a remove dialog (positive), stored in
 * activity.calendarDialog. A matching analytics event is sent. The open cursor goes to the
 * dialog's listener, which closes it on the positive button.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.csattendee.e685a.R;

class SpeakerInfoActivity_7 implements bolts.Continuation {
    final SpeakerInfoActivity activity;
    private final String uid;

    SpeakerInfoActivity_7(SpeakerInfoActivity activity, String uid) {
        this.activity = activity;
        this.uid = uid;
    }

    @Override
    public Object then(bolts.Task task) {
        // A cancelled task leaves calendarDialog as it was; a faulted one clears it and logs the
        // error.
        if (!task.isCancelled()) {
            if (task.isFaulted()) {
                this.activity.calendarDialog = null;
                Log.e("SpeakerInfoActivity", "Calendar event query failed", task.getError());
            } else {
                Cursor cursor = (Cursor) task.getResult();
                // Cleared before the row is checked, so a null or empty result leaves
                // calendarDialog null.
                this.activity.calendarDialog = null;
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        long calendarEventId = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
                        String uid = cursor.getString(cursor.getColumnIndex("uid"));
                        DialogInterface.OnClickListener listener;
                        // For example an id of 0 takes the add path and 42 the remove path.
                        if (calendarEventId <= 0) {
                            AnalyticsEvents.sendAddToCalendarEvent(uid);
                            listener = new SpeakerInfoActivity_7_1(this, cursor, uid, calendarEventId);
                            // The same listener serves both buttons; it acts only on the positive
                            // one.
                            this.activity.calendarDialog = new AlertDialogHelper(this.activity, 0, (String) null, (int) R.string.add_calendar_event_alert_title, (int) R.string.add_calendar_event_alert_message, "", 0, R.string.add, R.string.cancel_button_title, listener, listener);
                        } else {
                            AnalyticsEvents.sendRemoveFromCalendarEvent(this.uid);
                            listener = new SpeakerInfoActivity_7_2(this, calendarEventId, uid, cursor);
                            this.activity.calendarDialog = new AlertDialogHelper(this.activity, 0, (String) null, (int) R.string.remove_event_alert_title, (int) R.string.remove_event_calendar_alert_message, "", 0, R.string.remove_btn_text, R.string.cancel_button_title, listener, listener);
                        }
                    }
                    // Left open when a dialog was built, since its listener still reads the row.
                    if (cursor.getCount() <= 0 && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        }
        return null;
    }

}
