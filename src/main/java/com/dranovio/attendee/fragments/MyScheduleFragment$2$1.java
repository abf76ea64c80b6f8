/*
 * Per-uid step of the session removal in MyScheduleFragment$2. Once the session row for uid is
 * found, it deletes that session's calendar event, queues an update that sets calendarEventId to
 * 0, and applies the fragment's pending operations.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.provider.AttendeeContract;

final class MyScheduleFragment$2$1 implements bolts.Continuation<Cursor, Object> {
    final MyScheduleFragment$2 parent;
    final CalendarManager calendarManager;
    final Cursor rowCursor;
    final String uid;

    MyScheduleFragment$2$1(MyScheduleFragment$2 parent, CalendarManager calendarManager, Cursor rowCursor, String uid) {
        this.parent = parent;
        this.calendarManager = calendarManager;
        this.rowCursor = rowCursor;
        this.uid = uid;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        if (task.isCompleted()) {
            Cursor c = task.getResult();
            if (c != null && c.moveToFirst()) {
                // The column index comes from rowCursor, the cursor MyScheduleFragment$2 keeps
                // open for this continuation, and is applied to this cursor c.
                calendarManager.deleteEvent(c.getLong(rowCursor.getColumnIndex("calendarEventId")), uid);
                ContentValues values = new ContentValues();
                values.put("calendarEventId", 0);
                parent.fragment.pendingOps.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(uid))
                        .withValues(values)
                        .build());
                // The pending operations are applied once per uid, so each accepted uid triggers
                // its own apply.
                MyScheduleFragment.applyPendingOps(parent.fragment);
            }
            if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
