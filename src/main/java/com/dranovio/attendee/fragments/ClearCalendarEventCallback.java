/*
 * Runs after a session row has been queried for one uid. If the row exists, it deletes that
 * session's calendar event through CalendarManager and queues an update that resets the stored
 * calendarEventId to 0. The update is only added to the fragment's pendingOperations list;
 * applying it happens elsewhere.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.provider.AttendeeContract;

final class ClearCalendarEventCallback implements bolts.Continuation {
    final EventStatusCallback callback;
    final CalendarManager calendarManager;
    final String uid;

    ClearCalendarEventCallback(EventStatusCallback callback, CalendarManager calendarManager, String uid) {
        this.callback = callback;
        this.calendarManager = calendarManager;
        this.uid = uid;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (!task.isCompleted()) {
            return null;
        }
        Cursor cursor = (Cursor) task.getResult();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                this.calendarManager.deleteEvent(cursor.getLong(cursor.getColumnIndex("calendarEventId")), this.uid);
                ContentValues values = new ContentValues();
                values.put("calendarEventId", 0);
                // pendingOperations is appended to from background callbacks, so each append locks
                // on the list itself.
                synchronized (this.callback.fragment.pendingOperations) {
                    this.callback.fragment.pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(this.uid)).withValues(values).build());
                }
            }
            // Closed whether or not it had a row.
            cursor.close();
        }
        return null;
    }

}
