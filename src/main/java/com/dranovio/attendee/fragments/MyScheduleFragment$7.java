/*
 * Continuation that decides whether to offer adding a session to the device calendar or removing
 * it. After the session row loads, a positive calendarEventId builds a remove dialog with
 * MyScheduleFragment$7$2, and any other value builds an add dialog with MyScheduleFragment$7$1.
 * The dialog is stored in fragment.exportDialog, and each listener keeps the cursor and closes it
 * on confirm. Analytics events record which path was offered.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.csattendee.e685a.R;

final class MyScheduleFragment$7 implements bolts.Continuation {
    final MyScheduleFragment fragment;
    final String uid;

    MyScheduleFragment$7(MyScheduleFragment myScheduleFragment, String str) {
        this.fragment = myScheduleFragment;
        this.uid = str;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCancelled()) {
            return null;
        }

        // A faulted task only clears exportDialog, while a cancelled one has already returned and
        // leaves it unchanged.
        if (task.isFaulted()) {
            task.getError();
            this.fragment.exportDialog = null;
        } else {
            final Cursor cursor = (Cursor) task.getResult();
            // Cleared first, so exportDialog stays null unless a dialog is built below.
            this.fragment.exportDialog = null;
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final long calendarEventId = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
                final String uid = cursor.getString(cursor.getColumnIndex("uid"));
                // For example, a calendarEventId of 42 offers removal, and 0 offers adding.
                if (calendarEventId > 0) {
                    DialogInterface.OnClickListener positiveClickListener;
                    positiveClickListener = new MyScheduleFragment$7$2(this, calendarEventId, uid, cursor);
                    this.fragment.exportDialog = new AlertDialogHelper(this.fragment.getActivity(), 0, null, R.string.remove_event_alert_title, R.string.remove_event_calendar_alert_message, "", 0, R.string.remove_btn_text, R.string.cancel_button_title, positiveClickListener, positiveClickListener);
                    // The removal event uses the uid given to this continuation, while the add
                    // event uses the uid read from the row.
                    AnalyticsEvents.sendRemoveFromCalendarEvent(this.uid);
                } else {
                    AnalyticsEvents.sendAddToCalendarEvent(uid);
                    DialogInterface.OnClickListener positiveClickListener;
                    positiveClickListener = new MyScheduleFragment$7$1(this, cursor, uid, calendarEventId);
                    this.fragment.exportDialog = new AlertDialogHelper(this.fragment.getActivity(), 0, null, R.string.add_calendar_event_alert_title, R.string.add_calendar_event_alert_message, "", 0, R.string.add, R.string.cancel_button_title, positiveClickListener, positiveClickListener);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
