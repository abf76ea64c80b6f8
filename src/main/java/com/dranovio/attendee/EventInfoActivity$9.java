/*
 * Callable that returns AttendeeContract.SessionContract.getParentChildSessions for the captured
 * session uid, on whatever thread the task that calls it uses.
 */
package com.dranovio.attendee;

import java.util.concurrent.Callable;

import com.dranovio.attendee.provider.AttendeeContract;

final class EventInfoActivity$9
        implements Callable {
    EventInfoActivity$9(EventInfoActivity activity, String sessionUid) {
        this$0 = activity;
        val$sessionUid = sessionUid;
    }

    @Override
    public final Object call() {
        return AttendeeContract.SessionContract.getParentChildSessions(val$sessionUid);
    }

    final String val$sessionUid;
    final EventInfoActivity this$0;
}
