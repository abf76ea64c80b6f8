/*
 * Continuation that queues an update into the activity's batch setting the session's dirty flag to
 * false. It then asks the activity to refresh its schedule. $17 starts it on the background
 * executor.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import com.dranovio.attendee.provider.AttendeeContract;

final class EventInfoActivity$17$3
        implements bolts.Continuation {
    EventInfoActivity$17$3(EventInfoActivity$17 outer, String uid) {
        this$1 = outer;
        val$uid = uid;
    }

    @Override
    public final Object then(bolts.Task task) {
        ContentValues contentvalues = new ContentValues();
        // $17 reports a change as settled only when dirty is 0 or less, and shows the no-network
        // alert while it is above 0. This update queues the reset but does not apply it.
        contentvalues.put("dirty", Boolean.valueOf(false));
        this$1.activity.batch.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(val$uid)).withValues(contentvalues).build());
        this$1.activity.refreshSchedule();
        return null;
    }

    final EventInfoActivity$17 this$1;
    final String val$uid;
}
