package com.dranovio.attendee.fragments;

import android.database.Cursor;

final class SessionRowCallback implements a.h {

    final MyScheduleFragment.ScheduleAdapter adapter;
    final android.support.v7.widget.RecyclerView.u holder;

    SessionRowCallback(MyScheduleFragment.ScheduleAdapter scheduleAdapter, android.support.v7.widget.RecyclerView.u uVar) {
        adapter = scheduleAdapter;
        holder = uVar;
    }

    @Override
    public final Object a(a.j task) {
        if (task.b()) {
            Cursor cursor = (Cursor) task.e();
            // Binds the card from the first row. A null or empty result leaves the card as it was.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                ((MyScheduleFragment.ScheduleAdapter.SessionViewHolder) holder).card.bind(cursor, adapter.fragment.h());
            }
            // Closed on every path once task.b() holds, including when there are no rows.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
