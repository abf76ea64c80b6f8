/*
 * Second stage of a filter-entry lookup. It takes the font row fetched by the parent continuation,
 * builds a Link from that row's glyph and color columns, and records the entry in the fragment's
 * categoryRegistry. For session-type filters (SES_CAT, SES_ADD) it then queries the sessions
 * matching the filter and hands off to FilterSessionsContinuation, which reloads the list. For any
 * other type it restarts the loader directly. All identifiers come from the parent
 * FilterFontFetchContinuation.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;

final class FilterEntryRecordContinuation implements bolts.Continuation {
    /**
     * Supplies fontUid, filterUid, type, entryName and the fragment; FilterSessionsContinuation
     * also reaches them through this field.
     */
    final FilterFontFetchContinuation parent;

    FilterEntryRecordContinuation(FilterFontFetchContinuation parent) {
        this.parent = parent;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted()) {
            Cursor c = (Cursor) task.getResult();
            if (c != null && c.moveToFirst()) {
                String glyphEncode = c.getString(c.getColumnIndex("fontAwesomeCode"));
                String strColor = c.getString(c.getColumnIndex("colorCode"));
                Link link = Link.create(parent.fontUid, parent.filterUid, glyphEncode, strColor);
                // The entry is registered first and only then given its link; both calls are keyed
                // by filterUid.
                parent.fragment.categoryRegistry.putEntry(parent.filterUid, parent.type, parent.entryName);
                parent.fragment.categoryRegistry.updateEntry(parent.filterUid, parent.entryName, link);
                if(parent.type.equals("SES_CAT") || parent.type.equals("SES_ADD")) {
                    new CursorQuery(AttendeeContract.SessionContract.buildFilterCriteriaPathUri(parent.filterUid),
                            AttendeeContract.SessionContract.PROJECTION, "b.filterCriteria_uid='" + parent.filterUid + "'", new String[]{}, null).fetch().continueWithTask(new FilterSessionsContinuation(this), bolts.Task.UI_THREAD_EXECUTOR);
                }else{
                    parent.fragment.restartLoader(-1);
                }
                c.close();
            } else if (c != null) {
                c.close();
            }
        }
        return null;
    }
}
