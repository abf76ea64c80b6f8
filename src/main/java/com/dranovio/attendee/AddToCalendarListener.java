/*
 * Handles the add-to-calendar confirmation dialog for the appointment that
 * PersonalAppointmentInfoActivity is showing. On the positive button it builds a CalendarManager
 * with the notification icon and the activity as its listener. It then dismisses the dialog and
 * writes the current row of the activity's cursor into the device calendar. The activity's
 * onEventSaved, onSaveFailed and onEventDeleted callbacks store or clear the event id on the row
 * afterwards.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.csattendee.e685a.R;

import java.util.TimeZone;

final class AddToCalendarListener implements DialogInterface.OnClickListener
{
    final PersonalAppointmentInfoActivity activity;

    AddToCalendarListener(PersonalAppointmentInfoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dlg, final int btn)
    {
        // Only the positive button acts. The activity passes this one listener for both buttons,
        // so a cancel click ends here.
        if (DialogInterface.BUTTON_POSITIVE == btn)
        {
            final CalendarManager calendarManager = new CalendarManager(activity);
            // The icon and listener are set on the manager before the write below, so both are in
            // place when it runs.
            calendarManager.icon = activity.getResources().getDrawable(R.drawable.icon_notification);
            calendarManager.listener = activity;
            dlg.dismiss();
            Runnable addRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Reads the uid, text, start and end times and the current event id from
                    // activity.cursor. The time zone comes from AttendeeApp.getTimeZoneId(). It
                    // also needs addCalendarDialog, which is set before this dialog is shown.
                    long event_id = calendarManager.addToCalendar(
                            activity.cursor.getString(activity.cursor.getColumnIndex("uid")),
                            activity.cursor.getString(activity.cursor.getColumnIndex("title")),
                            activity.cursor.getString(activity.cursor.getColumnIndex("description")),
                            activity.cursor.getString(activity.cursor.getColumnIndex("title")),
                            activity.cursor.getLong(activity.cursor.getColumnIndex("dateTime")),
                            activity.cursor.getLong(activity.cursor.getColumnIndex("endDateTime")),
                            TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()), activity.addCalendarDialog.dialog,
                            activity.cursor.getInt(activity.cursor.getColumnIndex("calendarEventId")));
                    if (event_id > 0)
                    {
                        activity.cursor.getInt(activity.cursor.getColumnIndex("calendarEventId"));
                    }
                }
            };
            // The runnable is run directly on the calling thread, not posted or started elsewhere,
            // so the calendar write happens inside the click.
            addRunnable.run();
        }
    }
}
