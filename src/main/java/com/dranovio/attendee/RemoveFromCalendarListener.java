/*
 * Handles the remove-from-calendar dialog. On the positive button it deletes the calendar event
 * whose id is stored in the activity's cursor, passing the appointment uid, with the activity as
 * the manager's listener. Any other button does nothing.
 */
package com.dranovio.attendee;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.dranovio.attendee.calendar.CalendarManager;
import com.dranovio.csattendee.e685a.R;

final class RemoveFromCalendarListener implements DialogInterface.OnClickListener
{
    final PersonalAppointmentInfoActivity activity;

    RemoveFromCalendarListener(PersonalAppointmentInfoActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dlg, final int btn)
    {
        if (DialogInterface.BUTTON_POSITIVE == btn)
        {
            CalendarManager calendarManager = new CalendarManager(activity);
            calendarManager.listener = activity;
            int updated = calendarManager.deleteEvent(activity.cursor.getInt(activity.cursor.getColumnIndex("calendarEventId")),
                    activity.uid);
            // A count of zero or less means no event was deleted, so the user is told the event
            // could not be found.
            if (updated <= 0)
            {
                Toast toast = Toast.makeText(activity, R.string.add_calendar_event_error_cant_find_event, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        }
    }
}
