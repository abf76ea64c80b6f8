/*
 * Turns schedule broadcasts into EventAlarmService start requests, but only while notification
 * settings are enabled. A bulk-added broadcast asks the service to schedule alarms for the whole
 * schedule. A single appointment or session broadcast forwards its event id, title, start and end
 * times under the matching schedule action.
 */
package com.dranovio.attendee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EventAlarmReceiver extends BroadcastReceiver {

    public EventAlarmReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While notification settings are off, every broadcast is ignored.
        if(AttendeeApp.isNotificationSettingsEnabled()) {
            Log.e("V3", "#### Action: " + intent.getAction());
            if (intent.getAction().equals("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED")) {//Schedule alarms for all of the user's schedule activities
                Intent service = new Intent("com.dranovio.attendee.action.ACTION_SCHEDULE_ALL_MYSCHEDULE", null, context, EventAlarmService.class);
                context.startService(service);
            }
            if (intent.getAction().equals("com.dranovio.attendee.ACTION_NEW_APPOINTMENT_ADDED")) {
                Intent service = new Intent("com.dranovio.attendee.action.ACTION_SCHEDULE_APPOINTMENT", null, context, EventAlarmService.class);
                // Start and end default to 0 when the incoming broadcast lacks them.
                service.putExtra("com.dranovio.attendee.extra.EVENT_ID", intent.getStringExtra("com.dranovio.attendee.extra.EVENT_ID"));
                service.putExtra("com.dranovio.attendee.extra.EVENT_TITLE", intent.getStringExtra("com.dranovio.attendee.extra.EVENT_TITLE"));
                service.putExtra("com.dranovio.attendee.extra.EVENT_START", intent.getLongExtra("com.dranovio.attendee.extra.EVENT_START", 0));
                service.putExtra("com.dranovio.attendee.extra.EVENT_END", intent.getLongExtra("com.dranovio.attendee.extra.EVENT_END", 0));
                context.startService(service);
            }
            // This branch forwards the same extras as the appointment branch and differs only in
            // the service action.
            if (intent.getAction().equals("com.dranovio.attendee.ACTION_NEW_SESSION_ADDED")) {
                Intent service = new Intent("com.dranovio.attendee.action.ACTION_SCHEDULE_SESSION", null, context, EventAlarmService.class);
                service.putExtra("com.dranovio.attendee.extra.EVENT_ID", intent.getStringExtra("com.dranovio.attendee.extra.EVENT_ID"));
                service.putExtra("com.dranovio.attendee.extra.EVENT_TITLE", intent.getStringExtra("com.dranovio.attendee.extra.EVENT_TITLE"));
                service.putExtra("com.dranovio.attendee.extra.EVENT_START", intent.getLongExtra("com.dranovio.attendee.extra.EVENT_START", 0));
                service.putExtra("com.dranovio.attendee.extra.EVENT_END", intent.getLongExtra("com.dranovio.attendee.extra.EVENT_END", 0));
                context.startService(service);
            }
        }
    }
}
