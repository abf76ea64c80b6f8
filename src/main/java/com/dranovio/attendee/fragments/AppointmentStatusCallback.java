/*
 * Bolts continuation that runs after an appointment query and marks the appointment card at the
 * stored position as added to a calendar or not. The constructor captures the adapter, a log tag,
 * the adapter position and the view holder, and then() uses them when the query task finishes. The
 * holder must be an AppointmentViewHolder for the cast to succeed.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

final class AppointmentStatusCallback implements bolts.Continuation<Cursor, Object> {

    final MyScheduleFragment.ScheduleAdapter adapter;
    final String tag;
    final int position;
    final RecyclerView.ViewHolder holder;

    AppointmentStatusCallback(MyScheduleFragment.ScheduleAdapter scheduleAdapter, String tag, int position, RecyclerView.ViewHolder holder) {
        adapter = scheduleAdapter;
        this.tag = tag;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        Cursor cursor;
        // Nothing is read when task.isCompleted() is false, the cursor is null or it has no rows.
        if (task.isCompleted()
                && (cursor = task.getResult()) != null && cursor.moveToFirst()) {
            // Only the first row counts: a calendarEventId of 0 or below gives
            // setAddedToCalendar(position, false), and 42 gives true.
            long col_value = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
            Log.e("Appointment", tag+"MYSCH********" + position + "*********" + col_value);
            ((MyScheduleFragment.ScheduleAdapter.AppointmentViewHolder) holder).card.setAddedToCalendar(position, col_value > 0);
            cursor.close();
        } else if (task.isCompleted() && task.getResult() != null) {
            task.getResult().close();
        }
        // The continuation always yields null, so callers get only the effect on the card.
        return null;
    }
}
