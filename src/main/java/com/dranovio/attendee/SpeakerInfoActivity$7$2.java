/*
 * Positive-button handler of the remove-from-calendar dialog. It deletes the stored calendar event
 * for the session uid through a CalendarManager that reports to the activity, then closes the
 * cursor SpeakerInfoActivity_7 left open.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;

class SpeakerInfoActivity_7_2 implements DialogInterface.OnClickListener {
    final SpeakerInfoActivity_7 outer;
    private final Cursor cursor;
    private final long calendarEventId;
    private final String uid;

    SpeakerInfoActivity_7_2(SpeakerInfoActivity_7 outer, long calendarEventId, String uid, Cursor cursor) {
        this.outer = outer;
        this.calendarEventId = calendarEventId;
        this.uid = uid;
        this.cursor = cursor;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button leaves both the event and the cursor as they were.
        if (-1 == which) {
            CalendarManager a_ = new CalendarManager(this.outer.activity);
            a_.listener = this.outer.activity;
            dialog.dismiss();
            a_.deleteEvent(this.calendarEventId, this.uid);
            this.cursor.close();
        }
    }
}
