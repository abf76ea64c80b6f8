/*
 * Continuation that takes a session cursor from the preceding query and deletes the calendar event
 * recorded for that session. It then queues an update into the activity's batch that sets the
 * session's calendarEventId back to 0.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.provider.AttendeeContract;

final class EventInfoActivity$17$1
        implements bolts.Continuation {
    final EventInfoActivity$17 this$1;
    final CalendarManager val$calendarManager;
    final String val$uid;

    EventInfoActivity$17$1(EventInfoActivity$17 outer, CalendarManager calendarManager, String uid) {
        this$1 = outer;
        val$calendarManager = calendarManager;
        val$uid = uid;
    }

    @Override
    public final Object then(bolts.Task task) {
        // isCompleted is also true for faulted or cancelled Bolts tasks; in those cases getResult
        // gives null, and the null check below skips all work.
        if (task.isCompleted()) {
            Cursor cursor = (Cursor) task.getResult();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Only the first row is read, so for a uid that matches several rows only the
                    // first row's calendar event is deleted.
                    val$calendarManager.deleteEvent(cursor.getLong(cursor.getColumnIndex("calendarEventId")), val$uid);
                    ContentValues contentvalues = new ContentValues();
                    // Zero puts the stored id back into the range that $3 treats as having no
                    // calendar entry (calendarEventId <= 0), so the next calendar tap offers Add
                    // again.
                    contentvalues.put("calendarEventId", Integer.valueOf(0));
                    // The update is only queued in the shared batch here; it is not applied in
                    // this method.
                    this$1.activity.batch.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(val$uid)).withValues(contentvalues).build());
                }
                // The cursor is closed whether or not it had rows.
                cursor.close();
            }
        }
        return null;
    }
}
