/*
 * Appends each non-empty session name from a completed query's cursor to the activity's
 * sessionItems list, then closes the cursor.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;

final class SessionMatchCallback implements bolts.Continuation<Cursor, Object> {
    final ProfileActivity activity;

    SessionMatchCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        // Collects non-empty names from each row into activity.sessionItems.
        if (task.isCompleted()) {
            final Cursor cursor = task.getResult();
            if (cursor != null) {
                // An empty cursor adds nothing but is still closed. A null result, or a task that
                // is not completed, leaves the list unchanged.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            final String name = cursor.getString(cursor.getColumnIndex("name"));
                            // Null and empty names are dropped, and each repeat of the same name
                            // is added again.
                            if (!TextUtils.isEmpty(name)) {
                                // Appends to the existing list without clearing it.
                                activity.sessionItems.add(name);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        }
        return null;
    }
}
