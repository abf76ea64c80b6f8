package com.dranovio.attendee;

import android.database.Cursor;
import android.util.Log;

final class ProfileActivity$6 implements a.h<Cursor, Object> {
    final ProfileActivity activity;

    ProfileActivity$6(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object a(a.j<Cursor> task) {
        // Each row becomes one entry in activity.questions.
        if (task.b()) {
            final Cursor cursor = task.e();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            final String name = cursor.getString(cursor.getColumnIndex("question"));
                            final String question = cursor.getString(cursor.getColumnIndex("answer"));
                            // The log prints the answer before the question.
                            Log.e("ProfileActivity", question + "_" + name);
                            // Entry is the question value, a newline, then the answer value. A
                            // null column becomes the text "null" through concatenation.
                            activity.questions.add(name + "\n" + question);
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
