package com.dranovio.attendee;

import android.database.Cursor;

class SpeakerInfoActivity_15 implements a.h {
    final SpeakerInfoActivity activity;

    private final Cursor cursor;

    SpeakerInfoActivity_15(SpeakerInfoActivity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    /**
     * Only when task.b() holds and the result is true is onDrilldownsLoaded called with -3 and the
     * cursor closed; otherwise the cursor stays open.
     */
    @Override
    public Object a(a.j task) {
        if (task.b()) {
            if ((Boolean) task.e()) {
                this.activity.onDrilldownsLoaded(-3);
                if (this.cursor != null) {
                    this.cursor.close();
                }
            }
        }
        return null;
    }
}
