/*
 * Continuation that ignores its antecedent and starts a query for the session row with the
 * captured uid. It returns the task from fetch, and the next step ($17$1) casts that task's result
 * to a Cursor.
 */
package com.dranovio.attendee;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;

final class EventInfoActivity$17$2
        implements bolts.Continuation {
    final EventInfoActivity$17 this$1;
    final String val$uid;

    EventInfoActivity$17$2(EventInfoActivity$17 outer, String uid) {
        this$1 = outer;
        val$uid = uid;
    }

    @Override
    public final Object then(bolts.Task task) {
        return new CursorQuery(AttendeeContract.SessionContract.buildUidUri(val$uid), AttendeeContract.SessionContract.PROJECTION, null, null, null).fetch();
    }
}
