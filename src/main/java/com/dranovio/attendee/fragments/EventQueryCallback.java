/*
 * Ignores the previous task's result and starts a fresh query for one session row by uid, using
 * the session projection. Its result feeds ClearCalendarEventCallback in the chain built by
 * EventStatusCallback.
 */
package com.dranovio.attendee.fragments;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;

final class EventQueryCallback implements bolts.Continuation {
    final String uid;
    final EventStatusCallback callback;

    EventQueryCallback(EventStatusCallback callback, String uid) {
        this.callback = callback;
        this.uid = uid;
    }

    @Override
    public final Object then(bolts.Task task) {
        return new CursorQuery(AttendeeContract.SessionContract.buildUidUri(this.uid), AttendeeContract.SessionContract.PROJECTION, null, null, null).fetch();
    }
}
