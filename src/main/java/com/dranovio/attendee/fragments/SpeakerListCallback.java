/*
 * Binds the attendee list of a session card from a query result. A non-empty cursor is handed to
 * bindAttendees already on its first row and is not closed here; an empty one is closed.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;

final class SpeakerListCallback
        implements bolts.Continuation {
    final SessionAdapter adapter;
    final SessionCardHolder holder;

    SpeakerListCallback(SessionAdapter adapter, SessionCardHolder sessioncardholder) {
        this.adapter = adapter;
        this.holder = sessioncardholder;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted()) {
            Cursor cursor = (Cursor) task.getResult();
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                holder.cardLayout.bindAttendees(cursor, adapter.fragment.getActivity());
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
