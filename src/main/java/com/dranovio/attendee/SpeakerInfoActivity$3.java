package com.dranovio.attendee;

import android.database.Cursor;

class SpeakerInfoActivity_3 implements bolts.Continuation {
    private final SpeakerInfoActivity activity;

    private final Cursor cursor;

    SpeakerInfoActivity_3(SpeakerInfoActivity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    /**
     * Only when task.isCompleted() holds and the result is true is onDrilldownsLoaded called with -4 and the
     * cursor closed; otherwise the cursor stays open.
     */
    @Override
    public Object then(bolts.Task task) {
        if (task.isCompleted()) {
            if ((Boolean) task.getResult()) {
                this.activity.onDrilldownsLoaded(-4);
                if (this.cursor != null) {
                    this.cursor.close();
                }
            }
        }
        return null;
    }
}
