package com.dranovio.attendee;

import android.database.Cursor;

class SpeakerInfoActivity_15 implements bolts.Continuation {
    final SpeakerInfoActivity activity;

    private final Cursor cursor;

    SpeakerInfoActivity_15(SpeakerInfoActivity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    /**
     * Only when task.isCompleted() holds and the result is true is onDrilldownsLoaded called with -3 and the
     * cursor closed; otherwise the cursor stays open.
     */
    @Override
    public Object then(bolts.Task task) {
        if (task.isCompleted()) {
            if ((Boolean) task.getResult()) {
                this.activity.onDrilldownsLoaded(-3);
                if (this.cursor != null) {
                    this.cursor.close();
                }
            }
        }
        return null;
    }
}
