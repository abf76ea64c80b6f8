/*
 * Handles the positive button of the add-to-calendar dialog. It reads one session row from a
 * cursor passed in by CalendarEventQueryCallback, hands its title, description, location and start
 * and end times to a new CalendarManager, then closes that cursor. The fragment held by the
 * callback supplies the activity, the notification icon, the manager's listener and the dialog
 * passed to addToCalendar.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.csattendee.e685a.R;

import java.util.TimeZone;

final class AddCalendarEventClickListener implements DialogInterface.OnClickListener {
    /**
     * Already moved to the session's row by CalendarEventQueryCallback. This listener owns it and
     * closes it after adding the event, and does so only on the positive button.
     */
    final Cursor cursor;
    final String uid;
    /**
     * Existing calendar event id read from the row. This dialog is only built when the id is zero
     * or below, and it is passed to addToCalendar unchanged.
     */
    final long calendarEventId;
    final CalendarEventQueryCallback callback;

    AddCalendarEventClickListener(CalendarEventQueryCallback callback, Cursor cursor, String uid, long calendarEventId) {
        this.callback = callback;
        this.cursor = cursor;
        this.uid = uid;
        this.calendarEventId = calendarEventId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any button other than BUTTON_POSITIVE does nothing here.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            CalendarManager calendarManager = new CalendarManager(this.callback.fragment.getActivity());
            calendarManager.icon = this.callback.fragment.getResources().getDrawable(R.drawable.icon_notification);
            calendarManager.listener = this.callback.fragment;
            dialog.dismiss();
            // build add calendar event
            String title = this.cursor.getString(this.cursor.getColumnIndex("name"));
            String desc = this.cursor.getString(this.cursor.getColumnIndex("desc"));
            String location = this.cursor.getString(this.cursor.getColumnIndex("location"));
            long dateTime = this.cursor.getLong(this.cursor.getColumnIndex("dateTime"));
            long endDateTime = this.cursor.getLong(this.cursor.getColumnIndex("endDateTime"));
            // The times are paired with the app-wide time zone id, not the device default.
            calendarManager.addToCalendar(this.uid, title, desc, location, dateTime, endDateTime, TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()), this.callback.fragment.activeDialog.dialog, this.calendarEventId);
            this.cursor.close();
        }
    }
}
