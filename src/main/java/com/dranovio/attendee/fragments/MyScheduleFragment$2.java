/*
 * Continuation that reacts to a finished ServiceRequest about a session's schedule flag, reading
 * dirty, mine and alertMessage from the session row. For a successful SetSessionFlags on a row
 * that is not dirty, it shows either the server error in a popup or a toast through
 * fragment.toastHandler. The removal path also deletes calendar events and resets calendarEventId
 * through fragment.pendingOps. For a SetSessionFlags whose row is still dirty, it shows a
 * no-network popup and clears the dirty flag. MyScheduleFragment$2$1 handles each accepted uid and
 * reuses this cursor.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.SetSessionFlags;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ServiceRequest;

final class MyScheduleFragment$2 implements bolts.Continuation {
    final MyScheduleFragment fragment;
    /**
     * Checked both for success and for being a SetSessionFlags; for any other request type the
     * only effect is that the cursor is closed.
     */
    final ServiceRequest request;

    MyScheduleFragment$2(MyScheduleFragment myScheduleFragment, ServiceRequest serviceRequest) {
        this.fragment = myScheduleFragment;
        this.request = serviceRequest;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted()) {
            Cursor c = (Cursor) task.getResult();
            // Set once any per-uid query starts; it decides whether the finally block closes c.
            boolean cursorShared = false;
            try {
            if (c != null && c.moveToFirst()) {
                int dirty = c.getInt(c.getColumnIndex("dirty"));
                int mine = c.getInt(c.getColumnIndex("mine"));
                String alertMessage = c.getString(c.getColumnIndex("alertMessage"));
                if (request.isSuccessful() && request instanceof SetSessionFlags && dirty == 0) {
                    // The error is looked up for fragment.pendingSessionUid; a non-empty message
                    // is shown instead of the toast.
                    String error = ((SetSessionFlags) request).getErrorMessage(fragment.pendingSessionUid);
                    if (!TextUtils.isEmpty(error)) {
                        Bundle bundle = new Bundle();
                        // mine == 1 selects the remove title, otherwise the add title.
                        bundle.putString("MESSAGE_TITLE", mine == 1 ? fragment.getString(R.string.remove_event_alert_title) : fragment.getString(R.string.add_event_alert_title));
                        bundle.putString("MESSAGE_TO_SHOW", error);
                        bundle.putString("PRIMARY_ACTION_LABEL", fragment.getString(R.string.ok_button));
                        PopupManager.getInstance(fragment.getChildFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle, null, PopupManager.currentDialogId);
                    } else {
                        Message msg = fragment.toastHandler.obtainMessage();
                        String toastMsg;
                        // Adding needs both a pending uid and mine == 1, so a null
                        // pendingSessionUid always takes the removal branch.
                        if (fragment.pendingSessionUid != null && mine == 1) {
                            // A null or empty alertMessage falls back to the generic
                            // added-to-schedule toast.
                            toastMsg = alertMessage != null && !alertMessage.equals("") ? alertMessage : fragment.getResources().getString(R.string.toast_session_added_to_schedule);
                        } else {
                            // Every other case is a removal. Calendar events for each uid in
                            // getAcceptedIds and for pendingSessionUid are deleted, and
                            // calendarEventId is reset to 0.
                            toastMsg = fragment.getResources().getString(R.string.toast_session_removed_from_schedule);
                            CalendarManager calendarManager = new CalendarManager(fragment.getContext());
                            for (String uid : ((SetSessionFlags) request).getAcceptedIds()) {
                                // Set inside the loop, so an empty getAcceptedIds list leaves c to
                                // be closed in the finally block.
                                cursorShared = true;
                                new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, "uid=?",
                                        new String[]{uid}, null).fetch().continueWith(new MyScheduleFragment$2$1(this, calendarManager, c, uid));
                            }
                            // This manager is shared with the per-uid continuations started in the
                            // loop above.
                            calendarManager.listener = fragment;
                            // The pending session's own event is removed directly, using the
                            // calendarEventId from c, in addition to the per-uid removals.
                            calendarManager.deleteEvent(Long.parseLong(c.getString(c.getColumnIndex("calendarEventId"))), fragment.pendingSessionUid);
                            ContentValues values = new ContentValues();
                            values.put("calendarEventId", 0);
                            fragment.pendingOps.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(fragment.pendingSessionUid))
                                    .withValues(values)
                                    .build());
                            MyScheduleFragment.applyPendingOps(fragment);
                        }
                        // Capacity 1 matches the single toastMessage entry.
                        Bundle bundle = new Bundle(1);
                        bundle.putString("toastMessage", toastMsg);
                        msg.setData(bundle);
                        fragment.toastHandler.sendMessage(msg);
                    }
                } else if (request instanceof SetSessionFlags && dirty == 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MESSAGE_TITLE", mine == 1 ? fragment.getString(R.string.remove_event_alert_title) : fragment.getString(R.string.add_event_alert_title));
                    bundle.putString("MESSAGE_TO_SHOW", fragment.getString(R.string.nonetwork_try_again));
                    bundle.putString("PRIMARY_ACTION_LABEL", fragment.getString(R.string.ok_button));
                    PopupManager.getInstance(fragment.getChildFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle, null, PopupManager.currentDialogId);
                    ContentValues values = new ContentValues();
                    // Clears dirty on the row of pendingSessionUid through the same
                    // pending-operations list.
                    values.put("dirty", false);
                    fragment.pendingOps.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(fragment.pendingSessionUid))
                            .withValues(values)
                            .build());
                    MyScheduleFragment.applyPendingOps(fragment);
                }
            }
            } finally {
                // A cursor handed to the per-uid continuations stays open for them to read.
                if (c != null && !cursorShared) {
                    c.close();
                }
            }
        }
        return null;
    }

}
