/*
 * Continuation that cancels an appointment once its row has been fetched. It reads status and
 * type, hides personal appointments, and writes the new status and a dirty flag through
 * fragment.applyUpdate. It then requests an immediate sync whose bundle flags appointment web
 * actions.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.dranovio.attendee.util.SyncHelper;

final class MyScheduleFragment$15 implements bolts.Continuation<Cursor, Object> {
    final MyScheduleFragment fragment;
    final long rowId;
    final String uid;

    MyScheduleFragment$15(MyScheduleFragment myScheduleFragment, long l, String str) {
        this.fragment = myScheduleFragment;
        this.rowId = l;
        this.uid = str;
    }

    @Override
    public final Object then(bolts.Task<Cursor> task) {
        if (task.isCompleted()) {
            Cursor cursor = task.getResult();
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                String type = cursor.getString(cursor.getColumnIndex("type"));
                // Status 2 maps to 5, and any other status (for example 1) maps to 3.
                int newStatus = status == 2 ? 5 : 3;
                // Closed before the update, since status and type have already been copied out of
                // it.
                cursor.close();
                ContentValues values = new ContentValues();
                if (type.equals(MyScheduleFragment.personalType)) {
                    values.put("hidden", true);
                }
                values.put("status", newStatus);
                // The dirty flag goes into the same update as the new status, ahead of the instant
                // refresh requested below.
                values.put("dirty", true);
                fragment.applyUpdate(values, rowId, uid);
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", true);
                SyncHelper.requestInstantRefresh(bundle);
            } else if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
