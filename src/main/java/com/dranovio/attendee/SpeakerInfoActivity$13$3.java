/*
 * Continuation that queues an update setting the session's dirty flag to false, then calls the
 * activity's applyOperations. The update is added first, so it is already in operations when that
 * call runs.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.dranovio.attendee.provider.AttendeeContract;

class SpeakerInfoActivity_13_3 implements bolts.Continuation {
    final SpeakerInfoActivity_13 outer;

    private final String uid;

    SpeakerInfoActivity_13_3(SpeakerInfoActivity_13 o, String s) {
        outer = o;
        this.uid = s;
    }

    @Override
    public Object then(bolts.Task task) {
        ContentValues values = new ContentValues();
        values.put("dirty", Boolean.valueOf(false));
        outer.activity.operations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(this.uid)).withValues(values).build());
        outer.activity.applyOperations();
        return null;
    }
}
