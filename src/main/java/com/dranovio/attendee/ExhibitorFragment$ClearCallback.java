/*
 * Continuation that reloads the fragment's list once a clearing task completes, and closes the
 * cursor handed to it.
 */
package com.dranovio.attendee;

import android.database.Cursor;

final class ExhibitorFragment$ClearCallback implements bolts.Continuation {
    final Cursor cursor;
    final ExhibitorFragment this$0;

    ExhibitorFragment$ClearCallback(ExhibitorFragment exhibitorFragment, Cursor cursor) {
        this.this$0 = exhibitorFragment;
        this.cursor = cursor;
    }

    @Override
    public Object then(bolts.Task task) {
        if (task.isCompleted()) {
            // Calls restartLoader with -1 rather than a specific filter id.
            this.this$0.restartLoader(-1);
            // The cursor is closed only when task.isCompleted() holds; otherwise it stays open.
            if (this.cursor != null) {
                this.cursor.close();
            }
        }
        return null;
    }
}
