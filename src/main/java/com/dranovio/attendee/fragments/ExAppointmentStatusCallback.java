/*
 * Bolts continuation that reads the calendarEventId of the first row of a finished appointment
 * query and marks the card at the stored position as added to a calendar when that id is positive.
 * The tag, position and holder are captured at construction, and then() needs the holder to be an
 * AppointmentViewHolder.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

final class ExAppointmentStatusCallback implements bolts.Continuation<Cursor, Object> {
    final MyScheduleFragment.ScheduleAdapter adapter;
    final String tag;
    final int position;
    final RecyclerView.ViewHolder holder;

    ExAppointmentStatusCallback(MyScheduleFragment.ScheduleAdapter scheduleAdapter, String tag, int position, RecyclerView.ViewHolder holder) {
        adapter = scheduleAdapter;
        this.tag = tag;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        Cursor cursor;
        // Updates the card only if task.isCompleted() holds and the cursor is non-null with a first row. Only
        // that row is read.
        if (task.isCompleted()
                && (cursor = task.getResult()) != null) {
            // An empty cursor skips the card update but still reaches the close below.
            if (cursor.moveToFirst()) {
                long calendarEventId = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
                Log.e("ExAppointment", tag+"MYSCH********" + position + "*********" + calendarEventId);
                ((MyScheduleFragment.ScheduleAdapter.AppointmentViewHolder) holder).card.setAddedToCalendar(position, calendarEventId > 0);
            }
            // Closing inside the outer branch covers both the row and the no-row cases with one
            // call.
            cursor.close();
        }
        return null;
    }
}
