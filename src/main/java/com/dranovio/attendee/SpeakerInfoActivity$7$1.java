/*
 * Positive-button handler of the add-to-calendar dialog. It builds a CalendarManager with the
 * notification icon and the activity as listener, then adds the session from the cursor's current
 * row to the device calendar.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.csattendee.e685a.R;

import java.util.TimeZone;

class SpeakerInfoActivity_7_1 implements DialogInterface.OnClickListener {
    private final String uid;
    private final long calendarEventId;
    private final Cursor cursor;
    final SpeakerInfoActivity_7 outer;

    SpeakerInfoActivity_7_1(SpeakerInfoActivity_7 outer, Cursor cursor, String uid, long calendarEventId) {
        this.outer = outer;
        this.cursor = cursor;
        this.uid = uid;
        this.calendarEventId = calendarEventId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE; any other button leaves the cursor open and adds
        // nothing.
        if (-1 == which) {
            CalendarManager a_ = new CalendarManager(this.outer.activity);
            a_.icon = this.outer.activity.getResources().getDrawable(R.drawable.icon_notification);
            a_.listener = this.outer.activity;
            dialog.dismiss();
            // Reads the row that SpeakerInfoActivity_7 moved to with moveToFirst, so the cursor
            // must still be open when the button is pressed.
            String name = this.cursor.getString(this.cursor.getColumnIndex("name"));
            String desc = this.cursor.getString(this.cursor.getColumnIndex("desc"));
            String location = this.cursor.getString(this.cursor.getColumnIndex("location"));
            long startdate = this.cursor.getLong(this.cursor.getColumnIndex("dateTime"));
            long enddate = this.cursor.getLong(this.cursor.getColumnIndex("endDateTime"));
            // The time zone comes from AttendeeApp.getTimeZoneId(). The stored calendarEventId,
            // which is 0 or less on this path, is passed along.
            a_.addToCalendar(this.uid, name, desc, location, startdate, enddate, TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()), this.outer.activity.calendarDialog.dialog, this.calendarEventId);
            // Closed only after every column has been read, since the add call receives copied
            // values and not the cursor.
            this.cursor.close();
        }
    }
}
