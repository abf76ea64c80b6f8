/*
 * Continuation that turns rows holding session_uid values into the activity's session list cursor.
 * It builds an OR-joined uid selection with one argument per row and queries the sessions. A
 * non-empty result is stored in activity.sessionList.cursor. The input cursor is closed whenever
 * it is non-null.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.util.Log;

import com.dranovio.attendee.provider.AttendeeContract;

class SpeakerInfoActivity_6 implements bolts.Continuation {
    final SpeakerInfoActivity activity;

    SpeakerInfoActivity_6(SpeakerInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object then(bolts.Task task) {
        if (!task.isCompleted()) {
            return null;
        }
        Cursor cursor = (Cursor) task.getResult();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // One selection argument per row, sized from the count so the loop fills it
                // exactly.
                String selectionArgs[] = new String[cursor.getCount()];
                String whereClause = "";
                int count = 0;
                boolean more = true;
                while (more) {
                    String session_uid = cursor.getString(cursor.getColumnIndex("session_uid"));
                    // With two rows the clause grows to "uid=? OR uid=? OR ".
                    whereClause = whereClause + "uid=? OR ";
                    selectionArgs[count] = session_uid;
                    count++;
                    if (!cursor.moveToNext()) {
                        more = false;
                    }
                }
                if (whereClause.length() > 0) {
                    // substring drops the last three characters "OR ", so the two-row example
                    // becomes "uid=? OR uid=? " with each ? bound in order.
                    Cursor sessionCursor = this.activity.contentResolver.query(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, whereClause.substring(0, whereClause.length() - 3), selectionArgs, null);
                    if (sessionCursor != null && sessionCursor.getCount() > 0) {
                        sessionCursor.moveToFirst();
                        // The result stays open as the list's cursor; only an empty result is
                        // closed here.
                        this.activity.sessionList.cursor = sessionCursor;
                        this.activity.sessionList.cursor.moveToFirst();
                        Log.e("SPK", "" + this.activity.sessionList.cursor.getCount());
                    } else if (sessionCursor != null) {
                        sessionCursor.close();
                    }
                }
            }
            // Closed after all uids are copied into selectionArgs, which the query no longer reads
            // from this cursor.
            cursor.close();
        }
        return null;
    }
}
