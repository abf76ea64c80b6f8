/*
 * Queues an update that sets one session's dirty flag to false, then asks the fragment to apply
 * its pending batch. It ignores the incoming task and runs on the background executor chosen by
 * EventStatusCallback.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.dranovio.attendee.provider.AttendeeContract;

final class MarkNotDirtyCallback implements bolts.Continuation {
    final EventStatusCallback callback;
    final String uid;

    MarkNotDirtyCallback(EventStatusCallback callback, String uid) {
        this.callback = callback;
        this.uid = uid;
    }

    @Override
    public final Object then(bolts.Task task) {
        ContentValues values = new ContentValues();
        values.put("dirty", Boolean.valueOf(false));
        // Same lock as ClearCalendarEventCallback, since both append from background threads.
        synchronized (this.callback.fragment.pendingOperations) {
            this.callback.fragment.pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(this.uid)).withValues(values).build());
        }
        // Called after the append so this update is part of the applied batch.
        this.callback.fragment.startUpdateApplyBatch();
        return null;
    }
}
