/*
 * Continuation that records two counts on the fragment once its task completes. It takes the row
 * count of the task's cursor and the row count of all categories.
 */
package com.dranovio.attendee;

import android.database.Cursor;

import com.dranovio.attendee.provider.AttendeeContract;

final class ExhibitorFragment$CountCallback implements bolts.Continuation {
    final ExhibitorFragment this$0;

    ExhibitorFragment$CountCallback(ExhibitorFragment exhibitorFragment) {
        this.this$0 = exhibitorFragment;
    }

    @Override
    public Object then(bolts.Task task) {
        if (task.isCompleted()) {
            Cursor cursor = (Cursor) task.getResult();
            if (cursor != null) {
                // filterType holds the row count of the task's result cursor, or 0 when the task
                // produced no cursor.
                this.this$0.filterType = cursor.getCount();
                cursor.close();
            } else {
                this.this$0.filterType = 0;
            }
            cursor = this.this$0.contentResolver.query(AttendeeContract.CategoryContract.CONTENT_URI, AttendeeContract.CategoryColumns.PROJECTION, null, null, null);
            // If the category query returns null, filterCount keeps its previous value.
            if (cursor != null) {
                this.this$0.filterCount = cursor.getCount();
                cursor.close();
            }
        }
        return null;
    }
}
