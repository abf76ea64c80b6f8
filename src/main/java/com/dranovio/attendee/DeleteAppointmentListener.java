package com.dranovio.attendee;

import android.content.ContentValues;
import android.content.DialogInterface;

/**
 * No button check: any click routed here hides the appointment and closes the screen.
 */
final class DeleteAppointmentListener implements DialogInterface.OnClickListener
{
    final PersonalAppointmentInfoActivity activity;

    DeleteAppointmentListener(PersonalAppointmentInfoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ContentValues values = new ContentValues();
        // keep appointment status as it is and just mark it hidden for removal from list
        values.put("hidden", true);
        // Dirty marks the row as changed locally.
        values.put("dirty", true);
        activity.applyValues(values);
        activity.finish();
    }
}
