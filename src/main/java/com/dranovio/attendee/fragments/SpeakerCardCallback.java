/*
 * Fills a session card's speaker section from a speaker query. With at least one row, it shows the
 * title, the first speaker's full name and the row count; with no rows or a null result, it hides
 * the section. Any non-null cursor is closed.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;

final class SpeakerCardCallback implements bolts.Continuation {
    final SessionAdapter adapter;
    final SessionCardHolder holder;

    SpeakerCardCallback(SessionAdapter adapter, SessionCardHolder sessioncardholder) {
        this.adapter = adapter;
        this.holder = sessioncardholder;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted()) {
            Cursor cursor = (Cursor) task.getResult();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String title = adapter.resources.getString(com.dranovio.csattendee.e685a.R.string.speaker_card_title);
                    String speakerName = (new StringBuilder()).append(cursor.getString(cursor.getColumnIndex("firstName"))).append(" ").append(cursor.getString(cursor.getColumnIndex("lastName"))).toString();
                    // Only the first row's name is shown, with the total count; for example, three
                    // speakers show the first name and 3.
                    holder.cardLayout.setSpeakers(title, speakerName, cursor.getCount());
                } else {
                    holder.cardLayout.hideSpeakers();
                }
                cursor.close();
            } else {
                holder.cardLayout.hideSpeakers();
            }
        }
        return null;
    }

}
