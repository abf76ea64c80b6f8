package com.dranovio.attendee;

import android.database.Cursor;

final class LinkListDoneCallback implements bolts.Continuation {
    final ProfileActivity activity;
    final Cursor cursor;

    /**
     * Acts only when task.isCompleted() is true and task.getResult() is Boolean.TRUE. The result must then be a
     * non-null Boolean, or unboxing throws. Otherwise the cursor is left open.
     */
    LinkListDoneCallback(ProfileActivity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted() && (Boolean) task.getResult()) {
            activity.setSelectedIndex(-1);
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
