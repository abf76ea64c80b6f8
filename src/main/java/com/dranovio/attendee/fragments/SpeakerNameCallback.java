/*
 * Bolts continuation that fills the session card's speaker line from a completed query. The first
 * row's first and last names are joined with a space and passed with the total row count; when
 * there are no rows, the speaker section is hidden instead.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;

final class SpeakerNameCallback implements bolts.Continuation {

    final MyScheduleFragment.ScheduleAdapter adapter;
    final android.support.v7.widget.RecyclerView.ViewHolder holder;

    SpeakerNameCallback(MyScheduleFragment.ScheduleAdapter scheduleAdapter, android.support.v7.widget.RecyclerView.ViewHolder viewHolder) {
        adapter = scheduleAdapter;
        holder = viewHolder;
    }

    @Override
    public final Object then(bolts.Task task) {
        // An unfinished task leaves the card unchanged, because neither setSpeakers nor
        // hideSpeakers is called.
        if (task.isCompleted()) {
            Cursor cursor = (Cursor) task.getResult();
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Only the first row supplies a name: with 3 rows, setSpeakers gets that one name
                // and a count of 3.
                String speakerName = cursor.getString(cursor.getColumnIndex("firstName"))+" "+cursor.getString(cursor.getColumnIndex("lastName"));
                ((MyScheduleFragment.ScheduleAdapter.SessionViewHolder) holder).card.setSpeakers("Speakers", speakerName, cursor.getCount());
            } else {
                ((MyScheduleFragment.ScheduleAdapter.SessionViewHolder) holder).card.hideSpeakers();
            }
            // Closed whether or not it had rows, once task.isCompleted() holds.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
