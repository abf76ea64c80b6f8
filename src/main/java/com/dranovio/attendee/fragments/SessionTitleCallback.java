package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.dranovio.csattendee.e685a.R;

final class SessionTitleCallback implements bolts.Continuation<Cursor, Object> {
    final MyScheduleFragment.ScheduleAdapter adapter;
    final RecyclerView.ViewHolder holder;

    SessionTitleCallback(MyScheduleFragment.ScheduleAdapter scheduleAdapter, RecyclerView.ViewHolder uVar) {
        adapter = scheduleAdapter;
        holder = uVar;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        Cursor cursor = null;
        // The update is skipped when task.isCompleted() is false or the cursor is null or empty, so the card
        // keeps whatever title it had.
        if (task.isCompleted()
                && (cursor = task.getResult()) != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            // Only the first row's name is used. The holder must be a SessionViewHolder, and the
            // title is drawn in dark_green.
            String col_value = cursor.getString(cursor.getColumnIndex("name"));
            ((MyScheduleFragment.ScheduleAdapter.SessionViewHolder) holder).card.setTitle(col_value, adapter.fragment.getResources().getColor(R.color.dark_green));
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }
}
