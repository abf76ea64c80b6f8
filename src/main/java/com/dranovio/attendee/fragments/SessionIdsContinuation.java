/*
 * Turns the result of the session filter-criteria query into the fragment's session uid list and
 * SQL IN-list, then starts the booth loader.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dranovio.attendee.HomeActivity;

final class SessionIdsContinuation implements bolts.Continuation<Cursor, Object> {

    final GamificationFragment fragment;

    SessionIdsContinuation(GamificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        if (task.isCompleted()) {
            Cursor c = task.getResult();
            if (c != null)
                fragment.sessionIds = HomeActivity.getColumnValues("uid", c);


            // Each uid is quoted with sqlEscapeString and joined with commas, e.g. s1 and s2
            // become 's1','s2' once the trailing comma is cut.
            for (String session : fragment.sessionIds) {
                fragment.sessionIdsFilter += DatabaseUtils.sqlEscapeString(session) + ",";
            }

            if (fragment.sessionIdsFilter.endsWith(",")) {
                fragment.sessionIdsFilter = fragment.sessionIdsFilter.substring(0, fragment.sessionIdsFilter.length() - 1);
            }

            // Runs even when the cursor is null, so the list still loads with whatever filter
            // exists.
            fragment.restartLoader(-1);
        }
        return null;
    }
}
