/*
 * Continuation that takes the session row found for one uid and deletes that session's device
 * calendar event. It then queues a provider update that resets calendarEventId to 0 in
 * activity.operations. The update is only added to the list; nothing here applies it.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.provider.AttendeeContract;

class SpeakerInfoActivity_13_1 implements bolts.Continuation {
    final SpeakerInfoActivity_13 outer;

    private final CalendarManager calendarManager;
    private final String uid;

    SpeakerInfoActivity_13_1(SpeakerInfoActivity_13 o, CalendarManager a_, String s) {
        outer = o;
        this.calendarManager = a_;
        this.uid = s;

    }

    @Override
    public Object then(bolts.Task task) {
        // An incomplete task returns null without touching the calendar.
        if (!task.isCompleted()) {
            return null;
        }
        Cursor cursor = (Cursor) task.getResult();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // Only the first row is used; its calendarEventId picks the event to delete.
                cursor.moveToFirst();
                this.calendarManager.deleteEvent(cursor.getLong(cursor.getColumnIndex("calendarEventId")), uid);
                ContentValues values2 = new ContentValues();
                values2.put("calendarEventId", Integer.valueOf(0));

                outer.activity.operations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(this.uid)).withValues(values2).build());
            }
            // Closed even when the result had no rows.
            cursor.close();
        }
        return null;
    }
}
