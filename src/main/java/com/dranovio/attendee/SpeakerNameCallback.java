/*
 * Reads the speaker's additional-info rows from the cursor produced by the previous task, and
 * stores the formatted title, prefix and suffix in the binder's shared captures. The cursor is
 * closed afterwards.
 */
package com.dranovio.attendee;

import android.database.Cursor;

import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

final class SpeakerNameCallback implements bolts.Continuation {
    final SpeakerCardBinder binder;

    SpeakerNameCallback(SpeakerCardBinder speakerCardBinder) {
        this.binder = speakerCardBinder;
    }

    @Override
    public final Object then(bolts.Task task) {
        Cursor cursor = (Cursor) task.getResult();
        // A null result is skipped, while an empty cursor is still closed. moveToFirst is needed
        // because a freshly returned cursor sits before its first row.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String label = cursor.getString(cursor.getColumnIndex("label"));
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    // Labels are compared with localized resource strings, and a later row with
                    // the same label overwrites the earlier value.
                    if (label.equals(this.binder.adapter.activity.getResources().getString(R.string.title))) {
                        this.binder.nameRef.set(ImageLoader.formatValue(value));
                    }
                    if (label.equals(this.binder.adapter.activity.getResources().getString(R.string.prefix))) {
                        // The prefix gets a trailing space and the suffix a leading comma, so a
                        // prefix Dr is stored as "Dr " and a suffix PhD as ", PhD ".
                        this.binder.prefixRef.set(ImageLoader.formatValue(value) + " ");
                    }
                    if (label.equals(this.binder.adapter.activity.getResources().getString(R.string.suffix))) {
                        this.binder.suffixRef.set(", " + ImageLoader.formatValue(value) + " ");
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return null;
    }
}
