/*
 * Sets a session card's secondary line to the part-of label, followed by the parent's name in
 * capitals, in dark green. The text comes from the first row of a query result. An empty or null
 * result leaves the card unchanged, and any non-null cursor is closed.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;

final class PartOfHeaderCallback
        implements bolts.Continuation {
    final SessionAdapter adapter;
    final SessionCardHolder holder;

    PartOfHeaderCallback(SessionAdapter adapter, SessionCardHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted()) {
            Cursor cursor = (Cursor) task.getResult();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String parentName = cursor.getString(cursor.getColumnIndex("name"));
                    // toUpperCase uses the device's default locale.
                    holder.cardLayout.setSecondaryTextColored((new StringBuilder()).append(adapter.fragment.getResources().getString(com.dranovio.csattendee.e685a.R.string.part_of)).append(" ").append(parentName.toUpperCase()).toString(), adapter.fragment.getResources().getColor(com.dranovio.csattendee.e685a.R.color.dark_green));
                }
                cursor.close();
            }
        }
        return null;
    }

}
