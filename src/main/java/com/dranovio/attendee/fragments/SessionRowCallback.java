/*
 * Bolts continuation that, when a query task completes, passes a cursor positioned on its first
 * row to the session card's bindAttendees along with the fragment's activity. It expects the
 * holder to be a SessionViewHolder, and it reads the fragment through the adapter at the time it
 * runs.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;

final class SessionRowCallback implements bolts.Continuation {

    final MyScheduleFragment.ScheduleAdapter adapter;
    final android.support.v7.widget.RecyclerView.ViewHolder holder;

    SessionRowCallback(MyScheduleFragment.ScheduleAdapter scheduleAdapter, android.support.v7.widget.RecyclerView.ViewHolder uVar) {
        adapter = scheduleAdapter;
        holder = uVar;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted()) {
            Cursor cursor = (Cursor) task.getResult();
            // A null or empty cursor leaves the card's attendees untouched.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                ((MyScheduleFragment.ScheduleAdapter.SessionViewHolder) holder).card.bindAttendees(cursor, adapter.fragment.getActivity());
            }
            // Closed on every path once task.isCompleted() holds, including when there are no rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
