/*
 * Handles the answer to the connection dialog opened from a card's first action button. On
 * confirmation it builds ContentValues for the connection row, carrying over the existing uid and
 * requestDate, marking it dirty and setting CANCELLED for an approved connection. It then checks
 * through FragmentBase.queryHasRows whether a row exists, by token or by connectionUid when the
 * token is -1, and queues an update or an insert in the fragment's pendingOperations. Finally it
 * applies the batch, redraws the cards and asks for a server refresh.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

final class ProfileDialogCallback implements PopupManager.ResultListener {
    final FriendsListFragment.CardAdapter.CardClickListener clickListener;
    final String token, uid, status;

    ProfileDialogCallback(FriendsListFragment.CardAdapter.CardClickListener clickListener,
                          String token, String uid, String status) {
        this.clickListener = clickListener;
        this.token = token;
        this.uid = uid;
        this.status = status;
    }


    @Override
    public void onResult(boolean confirmed, int resultCode) {
        // A declined dialog changes nothing.
        if (confirmed) {
            FriendsListFragment fragment = clickListener.getFragment();
            boolean rowFound = false;
            ContentValues values = new ContentValues();
            // Only the first matching row is read: its uid is carried over, and its requestDate
            // too unless that is 0.
            Cursor cursor = AttendeeContract.MyConnectionContract.queryMyConnections(token, uid);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        String id = cursor.getString(cursor.getColumnIndex("uid"));
                        long requestDate = cursor.getLong(cursor.getColumnIndex("requestDate"));
                        values.put("uid", id);
                        if (requestDate != 0) {
                            values.put("requestDate", requestDate);
                        }
                    }
                }
                cursor.close();
            }
            // connectionUid, token and isDirty are set on every confirmed write, for updates and
            // inserts alike.
            values.put("connectionUid", uid);
            values.put("token", token);
            values.put("isDirty", true);
            // Only an approved connection gets a new status, CANCELLED, along with the analytics
            // event; for any other status the row is written with no status value.
            if (this.status.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                values.put("status", ImageLoader.ConnectionStatus.CANCELLED.name());
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.friend_category), context.getString(R.string.button_click), context.getString(R.string.remove_connection_connections));
            }
            if (!token.equals("-1")) {
                // The host activity must be a HomeActivity, or the cast throws ClassCastException.
                // rowFound is taken from the completed existence check. If the wait is
                // interrupted, nothing is queued.
                bolts.Task<Boolean> task = FragmentBase.queryHasRows(fragment.contentResolver, AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "token=?", new String[]{token});
                try {
                    // waitForCompletion blocks the thread that delivered the dialog result until
                    // the provider check finishes. On interruption the interrupt flag is restored,
                    // and nothing is applied or refreshed either.
                    task.waitForCompletion();
                    rowFound = task.getResult();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // An existing row is updated through its token URI; otherwise a row is inserted
                // with an empty uid, which replaces any uid carried over from the lookup above.
                if (rowFound) {
                    fragment.pendingOperations
                            .add(ContentProviderOperation
                                    .newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildTokenUri(token)))
                                    .withValues(values).build()
                            );
                } else {
                    values.put("uid", "");
                    fragment.pendingOperations
                            .add(ContentProviderOperation
                                    .newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI))
                                    .withValues(values).build()
                            );
                }


            } else {
                // With token -1 the connection is identified by connectionUid alone, so both the
                // existence check and the update use that value.
                bolts.Task<Boolean> task = FragmentBase.queryHasRows(fragment.contentResolver, AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "connectionUid=?", new String[]{uid});
                try {
                    task.waitForCompletion();
                    rowFound = task.getResult();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (rowFound) {
                    fragment.pendingOperations
                            .add(ContentProviderOperation
                                    .newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildConnectionUidUri(uid)))
                                    .withValues(values)
                                    .build()
                            );
                } else {
                    values.put("uid", "");
                    fragment.pendingOperations
                            .add(ContentProviderOperation
                                    .newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI))
                                    .withValues(values)
                                    .build()
                            );
                }
            }
            // The write is applied at once, then the cards are redrawn and refreshConnections is
            // called, which sends nothing unless AttendeeApp.isNetworkAvailable and
            // isAttendeeDbCopy both hold.
            fragment.applyPendingOperations();
            fragment.adapter.notifyDataSetChanged();
            fragment.refreshConnections();
        }
    }
}
