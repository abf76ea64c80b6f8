/*
 * Finishes a connection-status change once CursorQuery has read the token's row. It builds the new
 * values, keeping the stored uid and requestDate when a row was read, adds one update or insert to
 * the activity's shared pendingOperations, and applies that batch. It then notifies
 * MyConnectionContract observers, starts ConnectionListAction.sendAsync, opens
 * NotificationActivity and finishes the activity. All of this happens only for a completed task.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.MyConnectionContract;
import com.dranovio.attendee.sync2.ConnectionListAction;

import java.util.Date;

final class ConnectionStatusSaver implements bolts.Continuation<Cursor, Object> {
    final CaptureActivity activity;
    final String token;
    final String status;

    ConnectionStatusSaver(final CaptureActivity captureActivity, String token, String status) {
        this.activity = captureActivity;
        this.token = token;
        this.status = status;
    }

    @Override
    public Object then(bolts.Task<Cursor> t) {
        // Nothing is written or opened unless t.isCompleted() is true.
        if (t.isCompleted()) {
            ContentValues cv = new ContentValues();
            // 0 stands for no stored date. A stored 0 is treated the same way and replaced by the
            // current time.
            long requestDate = 0;

            Cursor cursor = t.getResult();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // moveToNext from the before-first position reads the first row, and only that
                    // row is used.
                    if (cursor.moveToNext()) {
                        final String uid = cursor
                            .getString(cursor.getColumnIndex("uid"));
                        requestDate = cursor.getLong(cursor
                            .getColumnIndex("requestDate"));
                        cv.put("uid", uid);
                    }
                }
                cursor.close();

            }
            cv.put("token", token);
            cv.put("status", status);
            if (requestDate != 0) {
                cv.put("requestDate", requestDate);
            } else {
                cv.put("requestDate", new Date().getTime());
            }
            cv.put("isDirty", true);
            // existsRecord runs its own lookup by token to choose between an update of that row
            // and an insert.
            if (AttendeeContract.existsRecord(token, "token", MyConnectionContract.CONTENT_URI, MyConnectionContract.PROJECTION)) {
                activity.pendingOperations.add(
                    ContentProviderOperation.newUpdate(
                        AttendeeContract.appendSyncAdapterFlag(
                            MyConnectionContract.buildTokenUri(token))).withValues(cv)
                        .build());

            } else {
                // An insert always carries an empty uid, replacing any uid read above.
                cv.put("uid", "");
                activity.pendingOperations
                    .add(ContentProviderOperation
                        .newInsert(
                            AttendeeContract
                                .appendSyncAdapterFlag(MyConnectionContract.CONTENT_URI))
                        .withValues(cv).build());
            }
            try {
                activity.contentResolver.applyBatch(
                    "com.dranovio.csattendee.e685a",
                    activity.pendingOperations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            // The list is cleared after the apply, whether or not it failed.
            activity.pendingOperations.clear();
            activity.contentResolver.notifyChange(
                MyConnectionContract.CONTENT_URI, null, false);
            ConnectionListAction connectionListAction = new ConnectionListAction();
            connectionListAction.sendAsync();

            Intent i = new Intent(activity, NotificationActivity.class);
            activity.startActivity(i);
            activity.finish();
        }

        return null;
    }
}
