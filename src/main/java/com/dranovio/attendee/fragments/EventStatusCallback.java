/*
 * Reacts to the result of a SetSessionFlags request once the selected session row has been read
 * again, and keeps that cursor as fragment.selectedCursor. If the request succeeded and the row is
 * no longer dirty, it shows the server error as a popup, or else toasts an added or removed
 * message. A removal also clears calendar events, and both success messages start
 * ScheduleUpdateTask. If the row is still dirty, it shows a try-again popup and queues
 * MarkNotDirtyCallback, which resets the flag and applies the batch.
 */
package com.dranovio.attendee.fragments;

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

final class EventStatusCallback implements bolts.Continuation {
    /**
     * Shared with every callback chained from here; their writes go to its pendingOperations list.
     */
    final SessionsFragment fragment;
    /**
     * Only a SetSessionFlags instance leads to any action below.
     */
    final ServiceRequest request;

    EventStatusCallback(SessionsFragment fragment, ServiceRequest request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (!task.isCompleted()) {
            return null;
        }
        // Kept on the fragment for other code to read; this callback does not close it.
        this.fragment.selectedCursor = (Cursor) task.getResult();
        if (this.fragment.selectedCursor != null && this.fragment.selectedCursor.getCount() > 0) {
            this.fragment.selectedCursor.moveToFirst();
        }
        // A dirty value of zero or below means the change is settled. The moveToFirst inside the
        // condition also positions the row for the reads below.
        if (this.request.isSuccessful() && (this.request instanceof SetSessionFlags) && this.fragment.selectedCursor != null && !this.fragment.selectedCursor.isClosed() && this.fragment.selectedCursor.getCount() > 0 && this.fragment.selectedCursor.moveToFirst() && this.fragment.selectedCursor.getInt(this.fragment.selectedCursor.getColumnIndex("dirty")) <= 0) {
            boolean mine = this.fragment.selectedCursor.getInt(this.fragment.selectedCursor.getColumnIndex("mine")) > 0;
            // Looked up for fragment.selectedUid, not for the uid in the cursor row.
            String errorMessage = ((SetSessionFlags) this.request).getErrorMessage(this.fragment.selectedUid);

            // A non-empty error while resumed shows a popup and returns, so no toast, calendar
            // cleanup or schedule refresh happens. When not resumed, the same error falls through
            // to the toast instead.
            if (this.fragment.resumed && !TextUtils.isEmpty(errorMessage)) {
                String title;
                Bundle arguments = new Bundle();
                if (!mine) {
                    title = this.fragment.getString(R.string.add_event_alert_title);
                } else {
                    title = this.fragment.getString(R.string.remove_event_alert_title);
                }
                arguments.putString("MESSAGE_TITLE", title);
                arguments.putString("MESSAGE_TO_SHOW", errorMessage);
                arguments.putString("PRIMARY_ACTION_LABEL", this.fragment.getString(R.string.ok_button));
                PopupManager.getInstance(this.fragment.getFragmentManager(), this.fragment).show(PopupManager.DialogType.MESSAGE, arguments, null, PopupManager.currentDialogId);
                return null;
            }
            // Obtained before the branch so it can carry either the error text or a success text.
            Message message = this.fragment.toastHandler.obtainMessage();
            String toastMessage = ((SetSessionFlags) this.request).getErrorMessage(this.fragment.selectedUid);
            Log.e(this.fragment.logTag, "Error Message: for uid: " + this.fragment.selectedUid + " is: " + toastMessage);
            // With no error, the mine flag picks the toast text. A removal also clears the
            // calendar events of every uid in getAcceptedIds.
            if (TextUtils.isEmpty(toastMessage)) {
                // A null, closed or empty cursor, or mine of zero or below, counts as a removal.
                if (this.fragment.selectedCursor == null || this.fragment.selectedCursor.isClosed() || this.fragment.selectedCursor.getCount() <= 0 || this.fragment.selectedCursor.getInt(this.fragment.selectedCursor.getColumnIndex("mine")) <= 0) {
                    toastMessage = this.fragment.getResources().getString(R.string.toast_session_removed_from_schedule);
                    CalendarManager calendarManager = new CalendarManager(this.fragment.getContext());
                    // Each uid's query-and-clear pair branches from this one completed task, so
                    // the pairs are not ordered against each other; the clear step runs on the
                    // background executor.
                    bolts.Task chain = bolts.Task.forResult((Object) null);
                    for (String uid : ((SetSessionFlags) this.request).getAcceptedIds()) {
                        chain.continueWithTask(new EventQueryCallback(this, uid)).continueWithTask(new ClearCalendarEventCallback(this, calendarManager, uid), bolts.Task.BACKGROUND_EXECUTOR);
                    }
                } else {
                    toastMessage = this.fragment.getResources().getString(R.string.toast_session_added_to_schedule);
                }
                // executeOnExecutor exists only from Honeycomb; older versions fall back to
                // execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    this.fragment.new ScheduleUpdateTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, null);
                } else {
                    this.fragment.new ScheduleUpdateTask().execute();
                }
            }
            Bundle bundle = new Bundle(1);
            bundle.putString("toastMessage", toastMessage);
            message.setData(bundle);
            this.fragment.toastHandler.sendMessage(message);
            // Redraws the list so the row reflects its new mine flag.
            this.fragment.sessionAdapter.notifyDataSetChanged();

        } else if (this.request instanceof SetSessionFlags && this.fragment.selectedCursor != null && !this.fragment.selectedCursor.isClosed() && this.fragment.selectedCursor.getCount() > 0 && this.fragment.selectedCursor.moveToFirst() && this.fragment.selectedCursor.getInt(this.fragment.selectedCursor.getColumnIndex("dirty")) > 0) {
            String errorTitle;
            boolean isMine = this.fragment.selectedCursor.getInt(this.fragment.selectedCursor.getColumnIndex("mine")) > 0;
            // The uid here comes from the row, unlike the success path, which uses selectedUid.
            String selectedUid = this.fragment.selectedCursor.getString(this.fragment.selectedCursor.getColumnIndex("uid"));
            Bundle arguments = new Bundle();
            if (!isMine) {
                errorTitle = this.fragment.getString(R.string.add_event_alert_title);
            } else {
                errorTitle = this.fragment.getString(R.string.remove_event_alert_title);
            }
            arguments.putString("MESSAGE_TITLE", errorTitle);
            arguments.putString("MESSAGE_TO_SHOW", this.fragment.getString(R.string.nonetwork_try_again));
            arguments.putString("PRIMARY_ACTION_LABEL", this.fragment.getString(R.string.ok_button));
            // The popup shows only while resumed, but the dirty reset below runs either way.
            if (this.fragment.resumed) {
                PopupManager.getInstance(this.fragment.getFragmentManager(), this.fragment).show(PopupManager.DialogType.MESSAGE, arguments, null, PopupManager.currentDialogId);
            }
            bolts.Task forResult = bolts.Task.forResult((Object) null);
            forResult.continueWithTask(new MarkNotDirtyCallback(this, selectedUid), bolts.Task.BACKGROUND_EXECUTOR);
        }
        return null;
    }
}
