/*
 * Continuation for a background task. When the task finished with a true result, it restarts the
 * fragment's loader with id -1 and then closes the captured cursor.
 */
package com.dranovio.attendee.fragments;

import android.database.Cursor;

import bolts.Continuation;
import bolts.Task;

final class SpeakerListFragment$2 implements Continuation {
    final /* synthetic */ SpeakerListFragment this$0;
    final /* synthetic */ Cursor val$cursor;

    SpeakerListFragment$2(SpeakerListFragment this$0, Cursor cursor) {
        this.this$0 = this$0;
        this.val$cursor = cursor;
    }

    @Override
    public final Object then(Task as) {

        // If the task has not finished, or its result is false, nothing happens and the cursor
        // stays open.
        if (!as.isCompleted()) return null;
        if ((Boolean) as.getResult()) {
            this.this$0.restartLoader(-1);
            if (this.val$cursor != null) {
                this.val$cursor.close();
                return null;
            }
        }
        return null;
    }
}
