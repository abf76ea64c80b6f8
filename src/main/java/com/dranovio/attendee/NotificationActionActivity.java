/*
 * Handles an action chosen on a connection notification. onCreate cancels that notification, looks
 * up the current connection status, and for action codes 1, 2 or 3 shows a yes/no popup for
 * approve, decline or block. Yes builds a status change marked dirty and passes it to
 * insertConnectionUpdate. That method updates or inserts the my-connections row, applies the
 * batch, notifies observers, starts a connection list request and finishes the activity. No just
 * finishes, and any other action code returns without a dialog.
 */
package com.dranovio.attendee;

import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.ConnectionListAction;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Date;

public class NotificationActionActivity extends android.support.v7.app.AppCompatActivity {


    private ContentResolver contentResolver;
    /**
     * Buffer of provider operations. It is cleared after each batch is applied.
     */
    private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();


    /**
     * Keeps an existing row's uid and request date so an update does not lose them. The first
     * matching row supplies both. If there is no row, or its requestDate is 0, the current time in
     * milliseconds is used instead. For example, a stored requestDate of 0 counts as missing and
     * is replaced by now.
     */
    static void insertConnectionUpdate(NotificationActionActivity notificationActionActivity, ContentValues contentValues, String token, String attendeeUid) {
        long requestDate;
        Log.e("GCMIntentService", "type-------------------connection  insertConnectionUpdate");
        Cursor queryMyConnections = AttendeeContract.MyConnectionContract.queryMyConnections(token, attendeeUid);
        if (queryMyConnections != null) {
            // An empty cursor, or one that cannot move to a row, leaves requestDate at 0, so the
            // current time is used.
            if (queryMyConnections.getCount() <= 0 || !queryMyConnections.moveToNext()) {
                requestDate = 0;
            } else {
                String uid = queryMyConnections.getString(queryMyConnections.getColumnIndex("uid"));
                requestDate = queryMyConnections.getLong(queryMyConnections.getColumnIndex("requestDate"));
                contentValues.put("uid", uid);
            }
            queryMyConnections.close();
        } else {
            requestDate = 0;
        }
        if (requestDate != 0) {
            contentValues.put("requestDate", Long.valueOf(requestDate));
        } else {
            contentValues.put("requestDate", Long.valueOf(new Date().getTime()));
        }
        // Without a token the connection is matched by the attendee uid
        if (!token.equals("-1")) {
            // With a token, existence is checked on the token column. A match is updated through
            // its token URI. Otherwise a new row is inserted.
            if (AttendeeContract.existsRecord(token, "token", AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION)) {
                notificationActionActivity.pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildTokenUri(token))).withValues(contentValues).build());
            } else {
                // Inserted rows get an empty uid, replacing any uid copied from the lookup.
                contentValues.put("uid", "");
                notificationActionActivity.pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI)).withValues(contentValues).build());
            }
        } else if (AttendeeContract.existsRecord(attendeeUid, "connectionUid", AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION)) {
            notificationActionActivity.pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildConnectionUidUri(attendeeUid))).withValues(contentValues).build());
        } else {
            contentValues.put("uid", "");
            notificationActionActivity.pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI)).withValues(contentValues).build());
        }
        Log.e("GCMIntentService", "type-------------------connection  completed");
        // Batch failures are only printed. The operations are still cleared, observers notified,
        // the connection list request sent and the activity finished.
        try {
            notificationActionActivity.contentResolver.applyBatch("com.dranovio.csattendee.e685a", notificationActionActivity.pendingOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        notificationActionActivity.pendingOperations.clear();
        notificationActionActivity.contentResolver.notifyChange(AttendeeContract.MyConnectionContract.CONTENT_URI, null, false);
        new ConnectionListAction().sendAsync();
        notificationActionActivity.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // The action code is read from an int extra keyed by the VIEW action string. A missing
        // code gives 0, which falls to the default branch.
        final int intExtra = intent.getIntExtra("android.intent.action.VIEW", 0);
        final String attendeeUid = intent.getStringExtra("attendeeUid");
        final String token = intent.getStringExtra("token");
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        int notificationId = intent.getIntExtra("NOTIFICATION_ID", 0);
        // Only a positive notification id is cancelled.
        if (notificationId > 0) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        }
        Cursor cursor = AttendeeContract.MyConnectionContract.queryMyConnections(token, attendeeUid);
        // When no connection row exists, the status defaults to NOTCONNECTED. The status is passed
        // to getActionMessage together with the action code to pick the dialog text.
        String status = ImageLoader.ConnectionStatus.NOTCONNECTED.name();
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            status = cursor.getString(cursor.getColumnIndex("status"));
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.e("GCMIntentService", "attendeeUid***********" + attendeeUid);
        Log.e("GCMIntentService", "attendeeToken***********" + token);
        // Final copy of the status, so the anonymous listeners below can capture it.
        final String status2 = status;
        switch (intExtra) {
            // Approve: yes stores status APPROVED.
            case 1:
                Bundle approveArgs = new Bundle();
                approveArgs.putString("MESSAGE_TITLE", "Connection");
                approveArgs.putString("MESSAGE_TO_SHOW", ImageLoader.getActionMessage(1, status2));
                approveArgs.putString("PRIMARY_ACTION_LABEL", getString(R.string.yes_button));
                approveArgs.putString("SECONDARY_ACTION_LABEL", getString(R.string.no_button));
                PopupManager.getInstance(getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, approveArgs, new PopupManager.ResultListener() {
                    @Override
                    public final void onResult(boolean isPositive, int reqId) {
                        if (isPositive) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("status", ImageLoader.ConnectionStatus.APPROVED.name());
                            contentValues.put("isDirty", Boolean.valueOf(true));
                            insertConnectionUpdate(NotificationActionActivity.this, contentValues, token, attendeeUid);
                        } else {
                            NotificationActionActivity.this.finish();
                        }
                    }
                }, 0);
                return;
            // Decline: yes stores status IDENIED.
            case 2:
                Bundle declineArgs = new Bundle();
                declineArgs.putString("MESSAGE_TITLE", "Decline");
                Log.e("GCMIntentService", "***********" + status2);
                Log.e("GCMIntentService", "***********" + ImageLoader.getActionMessage(2, status2));
                declineArgs.putString("MESSAGE_TO_SHOW", ImageLoader.getActionMessage(2, status2));
                declineArgs.putString("PRIMARY_ACTION_LABEL", getString(R.string.yes_button));
                declineArgs.putString("SECONDARY_ACTION_LABEL", getString(R.string.no_button));
                PopupManager.getInstance(getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, declineArgs, new PopupManager.ResultListener() {
                    @Override
                    public final void onResult(boolean isPositive, int reqId) {
                        if (isPositive) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("status", ImageLoader.ConnectionStatus.IDENIED.name());
                            contentValues.put("isDirty", Boolean.valueOf(true));
                            insertConnectionUpdate(NotificationActionActivity.this, contentValues, token, attendeeUid);
                        } else {
                            NotificationActionActivity.this.finish();
                        }
                    }
                }, 0);
                return;
            // Block: yes stores status IBLOCKED.
            case 3:
                Bundle blockArgs = new Bundle();
                Log.e("GCMIntentService", "***********" + status2);
                Log.e("GCMIntentService", "***********" + ImageLoader.getActionMessage(2, status2));
                blockArgs.putString("MESSAGE_TITLE", "Block");
                blockArgs.putString("MESSAGE_TO_SHOW", ImageLoader.getActionMessage(3, status2));
                blockArgs.putString("PRIMARY_ACTION_LABEL", getString(R.string.yes_button));
                blockArgs.putString("SECONDARY_ACTION_LABEL", getString(R.string.no_button));
                PopupManager.getInstance(getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, blockArgs, new PopupManager.ResultListener() {
                    @Override
                    public final void onResult(boolean isPositive, int reqId) {
                        if (isPositive) {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("status", ImageLoader.ConnectionStatus.IBLOCKED.name());
                            contentValues.put("isDirty", Boolean.valueOf(true));
                            insertConnectionUpdate(NotificationActionActivity.this, contentValues, token, attendeeUid);
                        } else {
                            NotificationActionActivity.this.finish();
                        }
                    }
                }, 0);
                return;
            default:
                return;
        }
    }
}
