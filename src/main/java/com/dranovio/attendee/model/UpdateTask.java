/*
 * bolts continuation that, once the task it follows succeeds, runs a content resolver update of
 * uri with values. The update runs while holding the given CursorQuery's lock, so it cannot
 * overlap that query's fetch.
 */
package com.dranovio.attendee.model;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;

public final class UpdateTask implements bolts.Continuation {

    final CursorQuery query;

    final Uri uri;

    final ContentValues values;

    public UpdateTask(CursorQuery query, Uri uri, ContentValues values) {
        this.query = query;
        this.uri = uri;
        this.values = values;
    }

    @Override
    public Object then(bolts.Task task) {

        Log.e("PARSE", "____In fetchInBackground");

        // Copied into final locals so that the anonymous continuation can capture them.
        final CursorQuery query = this.query;
        final Uri uri = this.uri;
        final ContentValues values = this.values;

        return task.onSuccess(new bolts.Continuation() {
            @Override
            public Object then(bolts.Task task) {
                synchronized (query.lock) {

                    Log.e("PARSE", "____In fetchAsync core");
                    // The inner task's result is the number of rows updated; after a failed or
                    // cancelled task, onSuccess skips the update.
                    return AttendeeApp.getAppContext().getContentResolver().update(uri, values, null, null);
                }
            }
        });
    }
}
