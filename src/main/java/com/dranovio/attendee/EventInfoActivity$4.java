package com.dranovio.attendee;

import android.database.Cursor;

final class EventInfoActivity$4
        implements a.h {
    EventInfoActivity$4(EventInfoActivity activity, Cursor cursor) {
        this$0 = activity;
        val$cursor = cursor;
    }

    @Override
    public final Object a(a.j task) {
        if (task.b() && ((Boolean) task.e()).booleanValue()) {
            // The cursor is closed only on this path, right after result code -3 is set.
            this$0.setResultCode(-3);
            if (val$cursor != null) {
                val$cursor.close();
            }
        }
        return null;
    }

    final Cursor val$cursor;

    final EventInfoActivity this$0;
}
