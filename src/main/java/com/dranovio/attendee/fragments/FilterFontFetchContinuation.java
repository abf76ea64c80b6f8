/*
 * First stage of the filter-entry lookup. When a font uid is present, it fetches that font row by
 * uid and passes the result, on the UI thread, to FilterEntryRecordContinuation, which reads these
 * fields back through its parent reference. The result of the incoming task is not read.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.text.TextUtils;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;

final class FilterFontFetchContinuation implements bolts.Continuation {
    final MyScheduleFragment fragment;
    final String fontUid;
    final Cursor sourceCursor;
    final String filterUid;
    final String type;
    final String entryName;

    FilterFontFetchContinuation(MyScheduleFragment myScheduleFragment, String fontUid, Cursor cursor, String filterUid, String type, String entryName) {
        this.fragment = myScheduleFragment;
        this.fontUid = fontUid;
        this.sourceCursor = cursor;
        this.filterUid = filterUid;
        this.type = type;
        this.entryName = entryName;
    }

    @Override
    public final Object then(bolts.Task task) {
        // An empty or null fontUid ends the chain here, so no entry is registered and no reload
        // happens.
        if (!TextUtils.isEmpty(this.fontUid)) {
            new CursorQuery(AttendeeContract.FilterFontContract.CONTENT_URI, AttendeeContract.FilterFontColumns.PROJECTION, "uid=?",
                    new String[]{this.fontUid}, null).fetch().continueWith(new FilterEntryRecordContinuation(this), bolts.Task.UI_THREAD_EXECUTOR);
        }
        return null;
    }
}
