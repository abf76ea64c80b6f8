/*
 * Appends each non-empty product name from a completed query's cursor to the activity's
 * productItems list, then closes the cursor.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;

final class ProductMatchCallback implements bolts.Continuation<Cursor, Object> {
    final ProfileActivity activity;

    ProductMatchCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        // Collects non-empty names from each row into activity.productItems.
        if (task.isCompleted()) {
            final Cursor cursor = task.getResult();
            if (cursor != null) {
                // An empty cursor adds nothing but is still closed; a null result leaves the list
                // unchanged.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            final String name = cursor.getString(cursor.getColumnIndex("name"));
                            // Null and empty names are skipped. A repeated name is added again,
                            // because the list is only appended to.
                            if (!TextUtils.isEmpty(name)) {
                                activity.productItems.add(name);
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
