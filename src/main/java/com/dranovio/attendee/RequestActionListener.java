/*
 * Applies an accepted connect-button choice on an attendee card: it moves the connection from its
 * current status to the next one and writes the result to the my-connections table. The existing
 * uid and request date are read first so that they carry over. The new status follows a fixed
 * table: NOTCONNECTED, IDENIED, YDENIED, CANCELLED or UNBLOCKED become REQUESTED; REQUESTED or
 * APPROVED become CANCELLED; PENDING becomes APPROVED; IBLOCKED becomes UNBLOCKED. Each move logs
 * its own analytics event. The row is then updated if one exists for the token, or for the
 * connection uid when the token is "-1", and inserted otherwise. Finally the fragment's pending
 * operations are applied and the list reloads.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.Date;

final class RequestActionListener implements PopupManager.ResultListener {
    final AttendeeListFragment.AttendeeListAdapter.CardClickListener handler;
    final String token;
    final String connectionUid;
    /**
     * Status name the connection had when this listener was made. It alone picks the new status.
     */
    final String status;

    RequestActionListener(AttendeeListFragment.AttendeeListAdapter.CardClickListener handler, String token, String connectionUid, String status) {
        this.handler = handler;
        this.token = token;
        this.connectionUid = connectionUid;
        this.status = status;
    }

    @Override
    public final void onResult(boolean actionAccepted, int adapterPosition) {

        if (actionAccepted) {
            ContentValues values = new ContentValues();
            String uid = "";
            long requestDate = 0L;

            Cursor connectionCursor = AttendeeContract.MyConnectionContract.queryMyConnections(token, connectionUid);

            if (connectionCursor != null) {
                // Only the first matching row is read, so its uid and request date carry over into
                // the write.
                if (connectionCursor.getCount() > 0 && connectionCursor.moveToNext()) {
                    uid = connectionCursor.getString(connectionCursor.getColumnIndex("uid"));
                    requestDate = connectionCursor.getLong(connectionCursor.getColumnIndex("requestDate"));
                    values.put("uid", uid);
                }
                connectionCursor.close();
            }

            values.put("connectionUid", connectionUid);
            values.put("token", token);
            values.put("isDirty", true);

            // A request date of 0 means there was no earlier row, so the current time in
            // milliseconds becomes the request date.
            if (requestDate != 0L) values.put("requestDate", requestDate);
            else values.put("requestDate", new Date().getTime());

            // A status outside all of these cases adds no status value, yet the row below is still
            // written and marked dirty.
            if (status.equals(ImageLoader.ConnectionStatus.NOTCONNECTED.name()) || status.equals(ImageLoader.ConnectionStatus.IDENIED.name()) || status.equals(ImageLoader.ConnectionStatus.YDENIED.name()) || status.equals(ImageLoader.ConnectionStatus.CANCELLED.name()) || status.equals(ImageLoader.ConnectionStatus.UNBLOCKED.name())) {

                values.put("status", ImageLoader.ConnectionStatus.REQUESTED.name());
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.attendee_category), context.getString(R.string.button_click), context.getString(R.string.add_connection_attendee));


            } else if (status.equals(ImageLoader.ConnectionStatus.REQUESTED.name())) {

                values.put("status", ImageLoader.ConnectionStatus.CANCELLED.name());
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.attendee_category), context.getString(R.string.button_click), context.getString(R.string.cancel_connection_attendee));

            } else if (status.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {

                // Removing an approved connection also stores CANCELLED. Only the analytics label
                // tells it apart from cancelling a request.
                values.put("status", ImageLoader.ConnectionStatus.CANCELLED.name());
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.attendee_category), context.getString(R.string.button_click), context.getString(R.string.remove_connection_attendee));

            } else if (status.equals(ImageLoader.ConnectionStatus.PENDING.name())) {

                // Approving a pending request is the only move into APPROVED.
                values.put("status", ImageLoader.ConnectionStatus.APPROVED.name());
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.attendee_category), context.getString(R.string.button_click), context.getString(R.string.approve_connection_attendee));

            } else if (status.equals(ImageLoader.ConnectionStatus.IBLOCKED.name())) {

                values.put("status", ImageLoader.ConnectionStatus.UNBLOCKED.name());
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.attendee_category), context.getString(R.string.button_click), context.getString(R.string.unblock_connection_attendee));

            }

            // a token of "-1" means the row is looked up by its connection uid instead
            if (!token.equals("-1")) {
                boolean hasToken = false;

                try {
                    // The wait lasts until the query completes. An interrupt or a false result
                    // leaves hasToken false, so a new row is inserted.
                    bolts.Task<Boolean> hasTokenTask = com.dranovio.attendee.fragments.FragmentBase.queryHasRows(handler.adapter.fragment.contentResolver, AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "token=?", new String[]{token});
                    hasTokenTask.waitForCompletion();
                    hasToken = hasTokenTask.getResult();
                } catch (InterruptedException e) {
                }

                if (hasToken)
                    handler.adapter.fragment.pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildTokenUri(token))).withValues(values).build());
                else {
                    // An insert gets an empty uid, which replaces any uid copied from the earlier
                    // lookup.
                    values.put("uid", "");
                    handler.adapter.fragment.pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI)).withValues(values).build());
                }

            } else {
                boolean hasConnection = false;

                try {

                    // The same blocking existence check, keyed on connection uid. An interrupt
                    // leaves hasConnection false and leads to an insert.
                    bolts.Task<Boolean> hasConnectionTask = com.dranovio.attendee.fragments.FragmentBase.queryHasRows(handler.adapter.fragment.contentResolver, AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "connectionUid=?", new String[]{connectionUid});
                    hasConnectionTask.waitForCompletion();
                    hasConnection = hasConnectionTask.getResult();

                } catch (InterruptedException e) {
                }

                if (hasConnection)
                    handler.adapter.fragment.pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildConnectionUidUri(connectionUid))).withValues(values).build());
                else {
                    values.put("uid", "");
                    handler.adapter.fragment.pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI)).withValues(values).build());
                }

            }

            // For every accepted result, the pending operations are applied before the loader
            // restarts and the attendee list refreshes.
            handler.adapter.fragment.applyPendingOperations();

            handler.adapter.fragment.restartLoader(-1);
            handler.adapter.fragment.refreshAttendees();
        }

    }
}
