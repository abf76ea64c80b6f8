package com.dranovio.attendee;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranovio.attendee.sync2.SetUserCoordinatesAction;

import java.util.Calendar;

public class FootPathTracingAlarmReceiver extends BroadcastReceiver
{

    public FootPathTracingAlarmReceiver()
    {
    }

    /**
     * Shared by the alarm and by cancellation, which sends once more before the alarm is removed.
     */
    private static void runCoordinatesBackup()
    {
        (new SetUserCoordinatesAction()).sendSync();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e("V3", (new StringBuilder("#### Action: ")).append(intent.getAction()).toString());
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("com.dranovio.attendee.SCHEDULE_USER_COORDINATES_BACKUP"))
        {
            // With FLAG_NO_CREATE, getBroadcast returns null unless a matching
            // PendingIntent exists. A non-null result skips scheduling.
            if (PendingIntent.getBroadcast(context, 0, new Intent("com.dranovio.attendee.BACKUP_USER_COORDINATES"), PendingIntent.FLAG_NO_CREATE) != null)
            {
                Log.d(FootPathTracingAlarmReceiver.class.getSimpleName(), "User Coordinates backup alarm is already active");
                return;
            }
            // With beacons disabled, nothing is scheduled.
            if (AttendeeApp.isBeaconsEnabled())
            {
                AlarmManager alarmmanager = (AlarmManager)AttendeeApp.getAppContext().getSystemService("alarm");
                Intent alarmIntent = new Intent(AttendeeApp.getAppContext(), FootPathTracingAlarmReceiver.class);
                alarmIntent.setAction("com.dranovio.attendee.BACKUP_USER_COORDINATES");
                // Request code 4 with FLAG_UPDATE_CURRENT. The cancel branch rebuilds
                // this same PendingIntent.
                PendingIntent pendingintent = PendingIntent.getBroadcast(AttendeeApp.getAppContext(), 4, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The first run is at 23:30 today, and the RTC alarm repeats every day. If 23:30 has
                // passed, the start lies in the past.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 30);
                alarmmanager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingintent);
                return;
            }
        } else
        if (intent.getAction().equals("com.dranovio.attendee.BACKUP_USER_COORDINATES"))
        {
            runCoordinatesBackup();
            return;
        }
        if (intent.getAction().equals("com.dranovio.attendee.CANCEL_USER_COORDINATES_BACKUP"))
        {
            runCoordinatesBackup();
            AlarmManager alarmmanager = (AlarmManager)AttendeeApp.getAppContext().getSystemService("alarm");
            // Component, action and request code must match the scheduled PendingIntent for
            // cancel() to find it.
            Intent alarmIntent = new Intent(AttendeeApp.getAppContext(), FootPathTracingAlarmReceiver.class);
            alarmIntent.setAction("com.dranovio.attendee.BACKUP_USER_COORDINATES");
            alarmmanager.cancel(PendingIntent.getBroadcast(AttendeeApp.getAppContext(), 4, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            return;
        }
    }
}
