/*
 * Turns an accepted decline or block choice on an attendee card into a write to the my-connections
 * table, then reloads the list. It first reads any existing row for the token and connection uid,
 * so that its uid and original request date carry over. It then builds ContentValues marked dirty,
 * with status IDENIED or IBLOCKED picked by the clicked view id. Next it checks whether a row
 * exists, by token or, when the token is "-1", by connection uid. It queues an update if a row
 * exists and an insert otherwise on the fragment's pendingOperations, then applies them.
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

/**
 * Handles the decline and block buttons on a card. dialogId carries the clicked view id.
 */
final class ConnectionButtonListener implements PopupManager.ResultListener {
    /**
     * The handler's adapter leads to the fragment whose content resolver, pending operation list
     * and loaders are used below.
     */
    final AttendeeListFragment.AttendeeListAdapter.CardClickListener handler;
    final String token;
    final String connectionUid;

    ConnectionButtonListener(AttendeeListFragment.AttendeeListAdapter.CardClickListener handler, String token, String connectionUid) {
        this.handler = handler;
        this.token = token;
        this.connectionUid = connectionUid;
    }

    @Override
    public final void onResult(boolean actionAccepted, int dialogId) {

        // A rejected dialog writes nothing.
        if (actionAccepted) {
            ContentValues values = new ContentValues();
            String uid = "";
            long requestDate = 0L;

            Cursor connectionCursor = AttendeeContract.MyConnectionContract.queryMyConnections(token, connectionUid);

            if (connectionCursor != null) {
                // Only the first matching row is read. moveToNext from the start position lands on
                // row 0.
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

            // An existing request date is kept. A value of 0 means no row was found, so the
            // current time in milliseconds is stored instead.
            if (requestDate != 0L) values.put("requestDate", requestDate);
            else values.put("requestDate", new Date().getTime());

            // Any other view id adds no status. The row is still written and marked dirty, but it
            // carries no status value.
            if (dialogId == R.id.cardItemActionButtonSecond) {

                values.put("status", ImageLoader.ConnectionStatus.IDENIED.name());
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.attendee_category), context.getString(R.string.button_click), context.getString(R.string.decline_connection_attendee));

            } else if (dialogId == R.id.cardItemActionButtonThird) {

                values.put("status", ImageLoader.ConnectionStatus.IBLOCKED.name());
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.attendee_category), context.getString(R.string.button_click), context.getString(R.string.block_connection_attendee));

            }


            // a token of "-1" means the row is looked up by its connection uid instead
            if (!token.equals("-1")) {
                boolean hasToken = false;

                try {
                    // The wait lasts until the query completes. An interrupt leaves hasToken
                    // false, and the row is inserted instead of updated.
                    bolts.Task<Boolean> hasTokenTask = com.dranovio.attendee.fragments.FragmentBase.queryHasRows(handler.adapter.fragment.contentResolver, AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "token=?", new String[]{token});
                    hasTokenTask.waitForCompletion();
                    // getResult unboxes the task's Boolean, which says whether a matching row
                    // exists.
                    hasToken = hasTokenTask.getResult();

                } catch (InterruptedException e) {
                }

                // The update goes through a URI built from the token, so it reaches only the rows
                // that this token selects.
                if (hasToken)
                    handler.adapter.fragment.pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildTokenUri(token))).withValues(values).build());
                else {
                    // An insert always gets an empty uid, which replaces any uid copied from the
                    // earlier lookup.
                    values.put("uid", "");
                    handler.adapter.fragment.pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI)).withValues(values).build());
                }

            } else {
                boolean hasConnection = false;

                try {
                    // Existence is checked by connection uid, with the same wait as the token
                    // path.
                    bolts.Task<Boolean> hasConnectionTask = com.dranovio.attendee.fragments.FragmentBase.queryHasRows(handler.adapter.fragment.contentResolver, AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "connectionUid=?",new String[]{connectionUid});

                    hasConnectionTask.waitForCompletion();
                    // An interrupt leaves hasConnection false, so the insert branch runs.
                    hasConnection = hasConnectionTask.getResult();


                } catch (InterruptedException e) {
                }

                // Here the update URI is built from the connection uid instead of the token.
                if (hasConnection)
                    handler.adapter.fragment.pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildConnectionUidUri(connectionUid))).withValues(values).build());
                else {
                    values.put("uid", "");
                    handler.adapter.fragment.pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI)).withValues(values).build());
                }

            }

            // Every accepted result applies the pending operations, whichever branch queued them,
            // and then restarts loader -1 and refreshes the attendees, in that order.
            handler.adapter.fragment.applyPendingOperations();

            handler.adapter.fragment.restartLoader(-1);
            handler.adapter.fragment.refreshAttendees();
        }

    }
}
