/*
 * Turns each row of a completed query's cursor into a question-and-answer string, logs the pair,
 * appends it to the activity's demographicItems list, and then closes the cursor.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.util.Log;

final class DemographicMatchCallback implements bolts.Continuation<Cursor, Object> {
    final ProfileActivity activity;

    DemographicMatchCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        // Each row becomes one entry in activity.demographicItems.
        if (task.isCompleted()) {
            final Cursor cursor = task.getResult();
            if (cursor != null) {
                // An empty cursor adds nothing but is still closed. A null result, or a task that
                // is not completed, leaves the list unchanged.
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            final String question = cursor.getString(cursor.getColumnIndex("question"));
                            final String answer = cursor.getString(cursor.getColumnIndex("answer"));
                            Log.e("ProfileActivity", answer + "_" + question);
                            // Each entry is "question\nanswer". For example, question "Industry"
                            // with answer "Retail" gives "Industry\nRetail". The list is only
                            // appended to, so running this again adds the same entries again.
                            activity.demographicItems.add(question + "\n" + answer);
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        }
        return null;
    }
}
