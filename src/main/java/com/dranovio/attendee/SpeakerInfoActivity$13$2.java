/*
 * Continuation that ignores the previous result and returns the query task for the session row
 * with this uid, whose cursor feeds SpeakerInfoActivity_13_1.
 */
package com.dranovio.attendee;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;

class SpeakerInfoActivity_13_2 implements bolts.Continuation {
    final SpeakerInfoActivity_13 outer;

    private final String uid;

    SpeakerInfoActivity_13_2(SpeakerInfoActivity_13 o, String s) {
        outer = o;
        this.uid = s;
    }

    @Override
    public Object then(bolts.Task task) {
        return new CursorQuery(AttendeeContract.SessionContract.buildUidUri(this.uid), AttendeeContract.SessionContract.PROJECTION, null, null, null).fetch();
    }
}
