/*
 * Queries the speaker additional-info content URI for rows whose speakerUid matches this card's
 * speaker and returns what CursorQuery.fetch gives back, which SpeakerNameCallback then reads as a
 * Cursor.
 */
package com.dranovio.attendee;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;

final class SpeakerQueryCallback implements bolts.Continuation {
    final String speakerUid;
    final SpeakerCardBinder binder;

    SpeakerQueryCallback(SpeakerCardBinder speakerCardBinder, String speakerUid) {
        this.binder = speakerCardBinder;
        this.speakerUid = speakerUid;
    }

    @Override
    public final Object then(bolts.Task task) {
        return new CursorQuery(AttendeeContract.SpeakerAdditionalInfoContract.CONTENT_URI, AttendeeContract.SpeakerAdditionalInfoContract.PROJECTION, "speakerUid=?", new String[]{this.speakerUid}, null).fetch();
    }
}
