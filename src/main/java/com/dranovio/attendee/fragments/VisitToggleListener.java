/*
 * Click handler for the Yes button that flips the exhibitor's visited state and then dismisses the
 * fragment. The new state goes both to the in-memory booth entry in BlockDataSource, when one
 * exists for the uid, and to the provider through one batched update.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.view.View;

import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.helpers.BlockDataSource;

final class VisitToggleListener implements View.OnClickListener {
    final long visited;
    final VisitQueryCallback callback;

    VisitToggleListener(VisitQueryCallback visitQueryCallback, long visitedValue) {
        callback = visitQueryCallback;
        visited = visitedValue;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        ContentValues toUpdate = new ContentValues();
        // A visited value of 0 means not visited yet, so the column gets the current time in
        // milliseconds; any other value is reset to 0.
        if (visited == 0) {
            if (BlockDataSource.getInstance().boothDataById.get(callback.fragment.exhibitorUid) != null) {
                BlockDataSource.getInstance().boothDataById.get(callback.fragment.exhibitorUid).visited = true;
            }
            toUpdate.put("visited", Long.valueOf(TimeUtils.getCurrentDate().getTime()));
        } else {
            if (BlockDataSource.getInstance().boothDataById.get(callback.fragment.exhibitorUid) != null) {
                BlockDataSource.getInstance().boothDataById.get(callback.fragment.exhibitorUid).visited = false;
            }
            toUpdate.put("visited", 0);

        }
        toUpdate.put("dirty", 1);
        // The update is appended to the fragment's pendingOperations, so any operations already
        // queued there are applied in the same batch on the com.dranovio.csattendee.e685a
        // authority.
        callback.fragment.pendingOperations.add(
                ContentProviderOperation.newUpdate(
                        AttendeeContract.ExhibitorContract.buildUidPathUri(callback.fragment.exhibitorUid))
                        .withValues(toUpdate).build());
        if (callback.fragment.pendingOperations.size() > 0) {
            try {
                callback.fragment.contentResolver.applyBatch("com.dranovio.csattendee.e685a", callback.fragment.pendingOperations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            // The queue is cleared even when applyBatch throws, and observers of the exhibitor
            // content URI are notified without requesting a sync.
            callback.fragment.pendingOperations.clear();
            callback.fragment.contentResolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null, false);
        }
        callback.fragment.dismiss();
    }
}
