/*
 * Holds the arguments of one content resolver query and runs it as a bolts Task added with
 * TaskSerializer.enqueue. The query runs only after the preceding task succeeds, inside a block
 * synchronized on lock; UpdateTask synchronizes on the same lock.
 */
package com.dranovio.attendee.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.util.TaskSerializer;

public final class CursorQuery {

    public final TaskSerializer executor = new TaskSerializer();

    Uri uri;

    String[] projection;

    String selection;

    String[] selectionArgs;

    String sortOrder;

    /**
     * Monitor shared with UpdateTask, so a query and an update tied to the same CursorQuery never
     * run their resolver calls at the same time.
     */
    final Object lock = new Object();

    public CursorQuery() {
    }

    public CursorQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    /**
     * The resolver's cursor comes back unchecked as T and may be null; the caller must close it.
     */
    public final <T extends Cursor> bolts.Task<T> fetch() {

        return executor.enqueue(new bolts.Continuation() {

            @Override
            public Object then(bolts.Task task) {

                Log.e("PARSE", "____In fetchInBackground");

                // onSuccess skips the query when the previous task failed or was cancelled, and
                // passes that failure on.
                return task.onSuccess(new bolts.Continuation() {
                    @Override
                    public Object then(bolts.Task task) {
                        synchronized (lock) {

                            Log.e("PARSE", "____In fetchAsync core");
                            Cursor cursor;
                            ContentResolver cr = AttendeeApp.getAppContext().getContentResolver();
                            cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

                            return cursor;
                        }
                    }
                });
            }
        });
    }

}
