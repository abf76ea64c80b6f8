/*
 * Confirmation handler for cancelling an appointment. It logs an analytics event tagged with the
 * appointment uid, writes a new status and the dirty flag through the activity's applyValues, and
 * asks SyncHelper for an immediate refresh. It then closes the screen. It reads the status and
 * type from the activity's cursor, which must already sit on the appointment row.
 */
package com.dranovio.attendee;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

final class CancelAppointmentListener implements DialogInterface.OnClickListener
{
    final PersonalAppointmentInfoActivity activity;

    CancelAppointmentListener(PersonalAppointmentInfoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Context appContext = AttendeeApp.getAppContext();
        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(appContext),
                appContext.getString(R.string.myschedule_category),
                appContext.getString(R.string.info_click),
                appContext.getString(R.string.cancel_personal_appointment_personal_appointment_info),
                activity.uid);
        int status;
        // Status 2 becomes 5 and every other status becomes 3. For example, an appointment at
        // status 2 is stored as 5, which is the one status for which the activity shows the delete
        // button.
        if (activity.cursor.getInt(activity.cursor.getColumnIndex("status")) == 2)
            status = 5;
        else
            status = 3;
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("dirty", true);
        // personal appointments are hidden once cancelled
        String type = activity.cursor.getString(activity.cursor.getColumnIndex("type"));
        if (type.equals("p"))
            values.put("hidden", true);
        activity.applyValues(values);
        // queue the appointment for the server
        Bundle settingsBundle = new Bundle();
        // The refresh is requested after applyValues, so the new status and dirty flag are already
        // stored when the sync is asked for.
        settingsBundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SET_APPOINTMENTS_WEBACTION", true);
        SyncHelper.requestInstantRefresh(settingsBundle);
        activity.finish();
    }
}
