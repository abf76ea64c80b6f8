/*
 * Continuation that runs after a service request has finished and the session's event cursor has
 * been queried again. It stores that cursor on the activity and, for SetSessionFlags requests,
 * reports the outcome. When the request succeeded and the row is not dirty, it shows the server's
 * error message in a popup. If there is no error, or the activity is in the background, it sends a
 * toast through uiHandler instead. On a removal it also deletes calendar entries and starts a
 * sync. When the row is still dirty, it shows a no-network popup and queues a reset of the dirty
 * flag through $17$3. Any other request type only updates activity.eventCursor.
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

final class EventInfoActivity$17
        implements bolts.Continuation {
    EventInfoActivity$17(EventInfoActivity eventInfoActivity, ServiceRequest request) {
        activity = eventInfoActivity;
        val$request = request;
    }

    @Override
    public final Object then(bolts.Task task) {
        if (task.isCompleted()) {
            // The new cursor replaces activity.eventCursor, and every check below reads from it.
            activity.eventCursor = (Cursor) task.getResult();
            // The cursor is moved to the first row only when it has rows, so an empty or null
            // cursor is kept but never read.
            if (activity.eventCursor != null && activity.eventCursor.getCount() > 0) {
                activity.eventCursor.moveToFirst();
            }

            // The success path needs a successful SetSessionFlags request, an open non-empty
            // cursor and a first row whose dirty value is 0 or less. The conditions short-circuit
            // in this order, so getInt never runs on a null, closed or empty cursor.
            if (val$request.isSuccessful() && (val$request instanceof SetSessionFlags) && activity.eventCursor != null && !activity.eventCursor.isClosed()
                    && activity.eventCursor.getCount() > 0 && activity.eventCursor.moveToFirst() && activity.eventCursor.getInt(activity.eventCursor.getColumnIndex("dirty")) <= 0) {
                // For the popup, the error is looked up by the row's own uid. The toast path below
                // looks it up by activity.sessionUid.
                String s = activity.eventCursor.getString(activity.eventCursor.getColumnIndex("uid"));
                boolean flag = false;
                // A mine value above 0 picks the remove title and any other value picks the add
                // title; for example, mine = 1 gives remove_event_alert_title.
                if (activity.eventCursor.getInt(activity.eventCursor.getColumnIndex("mine")) > 0) {
                    flag = true;
                }

                String errorMessage = ((SetSessionFlags) val$request).getErrorMessage(s);
                // The popup needs both a foreground activity and a non-empty error. A background
                // activity with an error falls through to the toast path, which shows the error
                // text there as the toast.
                if (activity.isInForeground && !TextUtils.isEmpty(errorMessage)) {
                    Bundle bundle = new Bundle();
                    String title;
                    if (flag)
                        title = activity.getString(R.string.remove_event_alert_title);
                    else
                        title = activity.getString(R.string.add_event_alert_title);
                    bundle.putString("MESSAGE_TITLE", title);
                    bundle.putString("MESSAGE_TO_SHOW", errorMessage);
                    bundle.putString("PRIMARY_ACTION_LABEL", activity.getString(R.string.ok_button));
                    PopupManager.getInstance(activity.getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle, null, PopupManager.currentDialogId);
                } else {
                    // The message is obtained from uiHandler so that it is delivered to that same
                    // handler.
                    Message message = activity.uiHandler.obtainMessage();
                    String toastMessage = ((SetSessionFlags) val$request).getErrorMessage(activity.sessionUid);
                    // An empty error means the change went through. The toast text is then chosen
                    // from mine and a sync is started. A non-empty error is sent unchanged as the
                    // toast, and the calendar cleanup and sync are skipped.
                    if (TextUtils.isEmpty(toastMessage)) {
                        // The cursor checks are repeated here because this path is also reached
                        // without the popup branch. mine > 0 gives the added toast, and anything
                        // else gives the removed toast.
                        if (activity.eventCursor != null && !activity.eventCursor.isClosed() && activity.eventCursor.getCount() > 0 && activity.eventCursor.getInt(activity.eventCursor.getColumnIndex("mine")) > 0) {
                            toastMessage = activity.getResources().getString(R.string.toast_session_added_to_schedule);
                        } else {
                            toastMessage = activity.getResources().getString(R.string.toast_session_removed_from_schedule);
                            CalendarManager calendarManager = new CalendarManager(activity);
                            // Each uid gets its own chain that starts from this already completed
                            // task. The chains run independently and are not awaited, so the toast
                            // below can be sent before any calendar entry has been deleted.
                            bolts.Task startTask = bolts.Task.forResult((Object) null);
                            // remove the calendar entries of the sessions that were dropped
                            for (String uid : ((SetSessionFlags) val$request).getAcceptedIds()) {
                                // The query step ($17$2) uses the default Bolts continuation
                                // executor, and only the delete step ($17$1) is sent to the
                                // background executor.
                                startTask.continueWithTask(new EventInfoActivity$17$2(this, uid)).continueWithTask(new EventInfoActivity$17$1(this, calendarManager, uid), bolts.Task.BACKGROUND_EXECUTOR);
                            }
                        }
                        // On API 11 and later the SyncTask runs on
                        // BackgroundTask.THREAD_POOL_EXECUTOR; on older versions plain execute is
                        // used.
                        if (Build.VERSION.SDK_INT >= 11) {
                            activity.new SyncTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, null);
                        } else {
                            activity.new SyncTask().execute(null);
                        }
                    }
                    // The toast text is carried in the message's data under the key toastMessage.
                    Bundle bundle = new Bundle(1);
                    bundle.putString("toastMessage", toastMessage);
                    message.setData(bundle);
                    activity.uiHandler.sendMessage(message);
                }
            } else if ((val$request instanceof SetSessionFlags) && activity.eventCursor != null && !activity.eventCursor.isClosed() && activity.eventCursor.getCount() > 0 && activity.eventCursor.moveToFirst() && activity.eventCursor.getInt(activity.eventCursor.getColumnIndex("dirty")) > 0) {
                // This path is reached for any SetSessionFlags request, successful or not, whose
                // row is still dirty. The logged dirty value is therefore always true, because the
                // condition already required dirty > 0.
                Log.e("EventInfo", new StringBuilder("~~~~IS ").append(activity.sessionUid).append(" dirty? ")
                        .append(activity.eventCursor.getInt(activity.eventCursor.getColumnIndex("dirty")) > 0).toString());
                Bundle bundle = new Bundle();
                boolean flag1 = false;
                if (activity.eventCursor.getInt(activity.eventCursor.getColumnIndex("mine")) > 0) {
                    flag1 = true;
                }
                // The row's uid, not activity.sessionUid, is passed to $17$3 for the dirty reset.
                String uid = activity.eventCursor.getString(activity.eventCursor.getColumnIndex("uid"));
                bundle.putString("MESSAGE_TITLE", flag1 ? activity.getString(R.string.remove_event_alert_title) : activity.getString(R.string.add_event_alert_title));
                bundle.putString("MESSAGE_TO_SHOW", activity.getString(R.string.nonetwork_try_again));
                bundle.putString("PRIMARY_ACTION_LABEL", activity.getString(R.string.ok_button));
                // The popup is shown only in the foreground, but the dirty reset below is queued
                // either way.
                if (activity.isInForeground) {
                    PopupManager.getInstance(activity.getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle, null, PopupManager.currentDialogId);
                }
                // forResult(null) gives a finished task, so $17$3 is scheduled right away on the
                // background executor.
                bolts.Task.forResult((Object) null).continueWithTask(new EventInfoActivity$17$3(this, uid), bolts.Task.BACKGROUND_EXECUTOR);
            }
        }
        // The continuation's own result is always null; everything it does is through side effects
        // on the activity.
        return null;
    }

    /**
     * The finished request; its class and isSuccessful decide which branch runs.
     */
    final ServiceRequest val$request;

    final EventInfoActivity activity;

}
