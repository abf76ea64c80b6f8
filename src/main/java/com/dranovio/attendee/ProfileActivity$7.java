package com.dranovio.attendee;

import android.database.Cursor;
import android.text.TextUtils;

final class ProfileActivity$7 implements a.h<Cursor, Object> {
    final ProfileActivity activity;

    ProfileActivity$7(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object a(a.j<Cursor> task) {
        // Collects non-empty names from each row into activity.names.
        if (task.b()) {
            final Cursor cursor = task.e();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            final String name = cursor.getString(cursor.getColumnIndex("name"));
                            if (!TextUtils.isEmpty(name)) {
                                // Appends to the existing list without clearing it. Any other
                                // callback adding to the same list adds to the same entries.
                                activity.names.add(name);
                            }
                        } while (cursor.moveToNext());
                    }
                }
                // Closed even when there are no rows.
                cursor.close();
            }
        }
        return null;
    }
}
