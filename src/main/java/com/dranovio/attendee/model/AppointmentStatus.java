/*
 * Turns a numeric appointment status into a display string taken from the app's resources through
 * the application context.
 */
package com.dranovio.attendee.model;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.csattendee.e685a.R;

public final class AppointmentStatus {

    /**
     * Codes 3 and 4 both map to declined, and 5 and 6 both map to cancelled; any other code, such
     * as 7 or -1, maps to the unknown string.
     */
    public static String getStatusText(int status) {

        String text;

        switch (status) {
            case 0:
                text = AttendeeApp.getAppContext().getString(R.string.appointment_status_new_time);
                break;
            case 1:
                text = AttendeeApp.getAppContext().getString(R.string.appointment_status_sent);
                break;
            case 2:
                text = AttendeeApp.getAppContext().getString(R.string.appointment_status_confirmed);
                break;
            case 3:
            case 4:
                text = AttendeeApp.getAppContext().getString(R.string.appointment_status_declined);
                break;
            case 5:
            case 6:
                text = AttendeeApp.getAppContext().getString(R.string.appointment_status_cancelled);
                break;
            default:
                text = AttendeeApp.getAppContext().getString(R.string.appointment_status_unknown);
        }

        return text;

    }

}
