/*
 * Continuation that fills an appointment card's title from the name column of a fetched row. When
 * prefix is non-empty, the title is the prefix, a space, then the name. The view holder is cast to
 * AppointmentViewHolder, so it must be one.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

final class MyScheduleFragment$ScheduleAdapter$1 implements bolts.Continuation<Cursor, Object> {
    final MyScheduleFragment.ScheduleAdapter parent;
    final RecyclerView.ViewHolder holder;
    final String prefix;

    MyScheduleFragment$ScheduleAdapter$1(MyScheduleFragment.ScheduleAdapter adapter, RecyclerView.ViewHolder viewHolder, String str) {
        this.parent = adapter;
        this.holder = viewHolder;
        this.prefix = str;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        if (task.isCompleted()) {
            Cursor c = task.getResult();
            try {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(c.getColumnIndex("name"));
                c.close();
                ((MyScheduleFragment.ScheduleAdapter.AppointmentViewHolder) holder).card.setAppointmentTitle(TextUtils.isEmpty(prefix) ? name : prefix + " " + name);
            }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return null;
    }
}
