/*
 * Click listener for the add-to-calendar dialog that $3 builds. On the positive button it reads
 * the session's name, desc, location, dateTime and endDateTime from the held cursor and passes
 * them to CalendarManager.addToCalendar. It uses the app's time zone and the activity's current
 * calendar dialog. Any other button only closes the cursor.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.csattendee.e685a.R;

import java.util.TimeZone;

final class EventInfoActivity$3$1
        implements DialogInterface.OnClickListener {
    /**
     * The cursor is still on the first row, where $3 moved it; the listener owns it and closes it
     * on either button.
     */
    final Cursor val$cursor;
    final String val$uid;
    /**
     * This value is always 0 or less, because $3 creates this listener only in that case.
     */
    final long val$calendarEventId;

    EventInfoActivity$3$1(EventInfoActivity$3 outer, Cursor cursor, String uid, long calendarEventId) {
        this$0 = outer;
        val$cursor = cursor;
        val$uid = uid;
        val$calendarEventId = calendarEventId;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        // positive button
        if (-1 == i) {
            // A new CalendarManager is made for each positive click, with the notification icon
            // set and the activity set as its listener.
            CalendarManager calendarManager = new CalendarManager(this$0.val$activity);
            calendarManager.icon = this$0.val$activity.getResources().getDrawable(R.drawable.icon_notification);
            calendarManager.listener = this$0.val$activity;
            dialoginterface.dismiss();
            // All columns are read before the cursor is closed below; reading them after close
            // would fail.
            String s = val$cursor.getString(val$cursor.getColumnIndex("name"));
            String s1 = val$cursor.getString(val$cursor.getColumnIndex("desc"));
            String s2 = val$cursor.getString(val$cursor.getColumnIndex("location"));
            long l = val$cursor.getLong(val$cursor.getColumnIndex("dateTime"));
            long l1 = val$cursor.getLong(val$cursor.getColumnIndex("endDateTime"));
            // AttendeeApp.getTimeZoneId is turned into a TimeZone here, so the event times are
            // handed over together with the app's zone, not the device's zone.
            calendarManager.addToCalendar(val$uid, s, s1, s2, l, l1, TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()), this$0.val$activity.calendarDialog.dialog,
                    val$calendarEventId);
            val$cursor.close();
        } else {
            // A cancel or dismiss click still releases the cursor.
            val$cursor.close();
        }
    }

    final EventInfoActivity$3 this$0;
}
