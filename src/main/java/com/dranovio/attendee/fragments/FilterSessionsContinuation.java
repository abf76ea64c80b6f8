/*
 * Last stage of the filter-entry chain for session filters: if the session query found rows, their
 * uid column values become the points of the registry entry, and the loader is restarted.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;

import com.dranovio.attendee.HomeActivity;

final class FilterSessionsContinuation implements bolts.Continuation {
    final FilterEntryRecordContinuation parent;

    FilterSessionsContinuation(FilterEntryRecordContinuation parent) {
        this.parent = parent;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted()) {
            final Cursor c = (Cursor) task.getResult();
            if (c != null) {
                if (c.getCount() > 0) {
                    parent.parent.fragment.getActivity();
                    parent.parent.fragment.categoryRegistry.addEntryWithPoints(parent.parent.filterUid, parent.parent.type,
                            parent.parent.entryName, HomeActivity.getColumnValues("uid", c));
                }
                c.close();
            }
            // This runs even for a null or empty cursor, so the list still shows the entry that
            // was registered earlier.
            parent.parent.fragment.restartLoader(-1);
        }
        return null;
    }

}
