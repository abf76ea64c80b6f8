/*
 * Confirm handler for a contact-me dialog. On a background thread it marks the current exhibitor
 * as contact-requested in the content provider. Then, on the UI thread, it notifies observers,
 * shows a success toast and hides the view it was built with.
 */
package com.dranovio.attendee;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

import java.util.concurrent.Callable;

final class ExhibitorInfoActivity$13 implements android.content.DialogInterface.OnClickListener {
    final ExhibitorInfoActivity activity;
    final View view;

    ExhibitorInfoActivity$13(ExhibitorInfoActivity activity, View view)
    {
        this.activity = activity;
        this.view = view;
    }

    public final void onClick(DialogInterface dialoginterface, int i)
    {
        bolts.Task.callInBackground(new Callable() {

            public final Object call()
            {
                // The row is flagged dirty, with match type S and the current time in milliseconds
                // as the request date.
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("contactMe", Integer.valueOf(1));
                contentvalues.put("contactMeDate", Long.valueOf(TimeUtils.getCurrentDate().getTime()));
                contentvalues.put("matchType", "S");
                contentvalues.put("dirty", Boolean.valueOf(true));
                // The update is scoped by the uid path URI and also by the uid selection. The
                // result is true when at least one row changed.
                boolean result = activity.contentResolver.update(
                        AttendeeContract.ExhibitorContract.buildUidPathUri(activity.exhibitorUid),
                        contentvalues,
                        "uid=?",
                        new String[]{activity.exhibitorUid}
                ) > 0;
                return result;
            }

        }).continueWith(new bolts.Continuation() {

            public final Object then(bolts.Task task)
            {
                // Nothing below runs unless task.isCompleted() holds and a row changed. Otherwise the view
                // stays visible.
                if(task.isCompleted() && ((Boolean)task.getResult()).booleanValue())
                {
                    // Notifying the exhibitor content URI lets observing cursors reload the new
                    // contact-me state. Passing false means no network sync is requested.
                    activity.contentResolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null, false);
                    Toast.makeText(activity, activity.getString(R.string.contactme_success_message), Toast.LENGTH_SHORT).show();
                    view.setVisibility(View.GONE);
                }
                return null;
            }

        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

}
