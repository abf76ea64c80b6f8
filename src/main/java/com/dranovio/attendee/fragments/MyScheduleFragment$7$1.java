/*
 * Positive-button handler of the add-to-calendar dialog built by MyScheduleFragment$7. It reads
 * name, desc, location and the start and end times from the session cursor. It creates a
 * CalendarManager with the notification icon and the fragment as listener. It then adds the event
 * in the app's time zone, passing the export dialog and the session's calendarEventId.
 */
package com.dranovio.attendee.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.csattendee.e685a.R;

import java.util.TimeZone;

final class MyScheduleFragment$7$1 implements DialogInterface.OnClickListener {
    final MyScheduleFragment$7 parent;
    final Cursor cursor;
    final String uid;
    /**
     * In this path the value is 0 or less, because MyScheduleFragment$7 builds this listener only
     * in that case.
     */
    final long calendarEventId;

    MyScheduleFragment$7$1(MyScheduleFragment$7 parent, Cursor cursor2, String str, long j) {
        this.parent = parent;
        this.cursor = cursor2;
        this.uid = str;
        this.calendarEventId = j;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The same listener is also registered as the negative listener, so this check keeps
        // cancel from adding anything.
        if (-1 == which) {
            CalendarManager calendarManager = new CalendarManager(parent.fragment.getActivity());
            calendarManager.icon = parent.fragment.getResources().getDrawable(R.drawable.icon_notification);
            calendarManager.listener = parent.fragment;
            dialog.dismiss();
            String title = this.cursor.getString(this.cursor.getColumnIndex("name"));
            String desc = this.cursor.getString(this.cursor.getColumnIndex("desc"));
            String location = this.cursor.getString(this.cursor.getColumnIndex("location"));
            long dateTime = this.cursor.getLong(this.cursor.getColumnIndex("dateTime"));
            long endDateTime = this.cursor.getLong(this.cursor.getColumnIndex("endDateTime"));
            Log.e("MyScheduleFragment", "Adding session to val-" + uid + "_" + title + "_" + dateTime);
            calendarManager.addToCalendar(uid, title, desc, location, dateTime, endDateTime, TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()), parent.fragment.exportDialog.alertDialog, calendarEventId);
            this.cursor.close();
        }
    }
}
