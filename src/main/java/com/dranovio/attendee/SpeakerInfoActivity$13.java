/*
 * Continuation run after a schedule change request; it stores the reloaded session row from the
 * task result in activity.eventCursor. Only SetSessionFlags requests are acted on, in two cases
 * chosen by the row's dirty flag. With a successful request and a clean row, it shows an error
 * popup or picks an added or removed toast. In the removed case it starts calendar cleanup for
 * accepted ids, then launches an UpdateTask and posts the toast through toastHandler. With a dirty
 * row it shows a no-network popup and clears the flag in the background through
 * SpeakerInfoActivity_13_3.
 */
package com.dranovio.attendee;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.attendee.sync2.SetSessionFlags;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ServiceRequest;

/**
 * Handles the reloaded event after a schedule change request and reports the outcome.
 */
class SpeakerInfoActivity_13 implements bolts.Continuation {
    final SpeakerInfoActivity activity;
    final private ServiceRequest request;

    SpeakerInfoActivity_13(SpeakerInfoActivity activity, ServiceRequest request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public Object then(bolts.Task task) {
        if (!task.isCompleted()) {
            return null;
        }
        // The activity keeps this cursor, and every later check in this method reads it.
        this.activity.eventCursor = (Cursor) task.getResult();
        if (this.activity.eventCursor != null && this.activity.eventCursor.getCount() > 0) {
            this.activity.eventCursor.moveToFirst();
        }

        // The success branch needs a successful SetSessionFlags request, an open non-empty cursor
        // and a dirty value of 0 or less; a dirty row falls to the else branch below.
        if (this.request.isSuccessful() && (this.request instanceof SetSessionFlags) && this.activity.eventCursor != null && !this.activity.eventCursor.isClosed() && this.activity.eventCursor.getCount() > 0 && this.activity.eventCursor.moveToFirst()
                && this.activity.eventCursor.getInt(this.activity.eventCursor.getColumnIndex("dirty")) <= 0) {
            String uid = this.activity.eventCursor.getString(this.activity.eventCursor.getColumnIndex("uid"));
            boolean isMine = false;
            if (this.activity.eventCursor.getInt(this.activity.eventCursor.getColumnIndex("mine")) > 0) {
                isMine = true;
            }

            // Looked up by the row's uid for the popup; the toast below looks it up again by
            // activity.eventUid.
            String errorMessage = ((SetSessionFlags) this.request).getErrorMessage(uid);
            // With an error and an active activity only the popup is shown, and the early return
            // skips the toast and the UpdateTask.
            if (this.activity.isActive && !TextUtils.isEmpty(errorMessage)) {
                Bundle bundle = new Bundle();
                // mine above 0 picks the remove title, otherwise the add title.
                String message_title_string = this.activity.getString(isMine ? R.string.remove_event_alert_title : R.string.add_event_alert_title);
                bundle.putString("MESSAGE_TITLE", message_title_string);
                bundle.putString("MESSAGE_TO_SHOW", errorMessage);
                bundle.putString("PRIMARY_ACTION_LABEL", this.activity.getString(R.string.ok_button));
                PopupManager.getInstance(this.activity.getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle, null, PopupManager.currentDialogId);
                return null;
            }
            String toastMessage;
            Message msg = this.activity.toastHandler.obtainMessage();
            // check if we hit an error
            toastMessage = ((SetSessionFlags) this.request).getErrorMessage(this.activity.eventUid);
            // A non-empty error becomes the toast text itself, which skips the calendar cleanup
            // and the UpdateTask.
            if (!TextUtils.isEmpty(toastMessage)) {
                // don't show any alerts; send back error will do
            } else {
                // if we're good, bring up a toast
                if (this.activity.eventCursor == null || this.activity.eventCursor.isClosed() || this.activity.eventCursor.getCount() <= 0 || this.activity.eventCursor.getInt(this.activity.eventCursor.getColumnIndex("mine")) <= 0) {
                    toastMessage = this.activity.getResources().getString(R.string.toast_session_removed_from_schedule);
                    // remove the matching calendar events
                    CalendarManager a_ = new CalendarManager(this.activity);
                    // Each pair below continues from this one completed task, so the pairs are not
                    // chained one after another.
                    bolts.Task t2 = bolts.Task.forResult((Object) null);
                    // Builds one query-then-clear pair for each uid returned by getAcceptedIds.
                    for (String uid1 : ((SetSessionFlags) this.request).getAcceptedIds()) {
                        // The query runs first, and its cursor goes to SpeakerInfoActivity_13_1 on
                        // the background executor, which deletes the event and queues the reset.
                        t2.continueWithTask(new SpeakerInfoActivity_13_2(this, uid1)).continueWithTask(new SpeakerInfoActivity_13_1(this, a_, uid1), bolts.Task.BACKGROUND_EXECUTOR);
                    }
                } else {
                    toastMessage = this.activity.getResources().getString(R.string.toast_session_added_to_schedule);
                }

                // executeOnExecutor needs API level 11; older versions fall back to execute.
                if (Build.VERSION.SDK_INT >= 11) {
                    this.activity.new UpdateTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    this.activity.new UpdateTask().execute(null);
                }
            }
            // send toast or error msg back to the main thread handler
            Bundle data = new Bundle(1);
            data.putString("toastMessage", toastMessage);
            msg.setData(data);
            this.activity.toastHandler.sendMessage(msg);
        } else if ((this.request instanceof SetSessionFlags) && this.activity.eventCursor != null && !this.activity.eventCursor.isClosed() && this.activity.eventCursor.getCount() > 0 && this.activity.eventCursor.moveToFirst()
                && this.activity.eventCursor.getInt(this.activity.eventCursor.getColumnIndex("dirty")) > 0) {
            // Logs the eventUid and its dirty state, which is always true on this branch.
            Log.e("EventInfo", new StringBuilder("~~~~IS ").append(this.activity.eventUid).append(" dirty? ").append(this.activity.eventCursor.getInt(this.activity.eventCursor.getColumnIndex("dirty")) > 0).toString());
            Bundle bundle = new Bundle();
            boolean isMine = false;
            if (this.activity.eventCursor.getInt(this.activity.eventCursor.getColumnIndex("mine")) > 0) {
                isMine = true;
            }
            String uid = this.activity.eventCursor.getString(this.activity.eventCursor.getColumnIndex("uid"));
            String msg = this.activity.getString(isMine ? R.string.remove_event_alert_title : R.string.add_event_alert_title);
            bundle.putString("MESSAGE_TITLE", msg);
            bundle.putString("MESSAGE_TO_SHOW", this.activity.getString(R.string.nonetwork_try_again));
            bundle.putString("PRIMARY_ACTION_LABEL", this.activity.getString(R.string.ok_button));
            // The popup is skipped when the activity is inactive, but the dirty flag is still
            // cleared below.
            if (this.activity.isActive) {
                PopupManager.getInstance(this.activity.getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle, null, PopupManager.currentDialogId);
            }

            // Clears the dirty flag and applies the queued operations on the background executor.
            bolts.Task.forResult((Object) null).continueWithTask(new SpeakerInfoActivity_13_3(this, uid), bolts.Task.BACKGROUND_EXECUTOR);
        }
        return null;
    }
}
