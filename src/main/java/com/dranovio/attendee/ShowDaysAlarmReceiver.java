/*
 * Schedules and handles the show start and show end alarms. A boot or SCHEDULE_SHOW_START_END
 * broadcast sets an RTC alarm for each time unless one with the same request code and action is
 * already pending. The alarms come back to this receiver as SHOW_START, which turns pending sync
 * on and may request a beacon refresh, and SHOW_END, which turns it off and shuts down beacon and
 * coordinate backup work.
 */
package com.dranovio.attendee;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dranovio.attendee.util.SyncHelper;

public class ShowDaysAlarmReceiver extends BroadcastReceiver {
    private static final String logTag = ShowDaysAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.e("V3", "#### Action: " + intent.getAction());
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("com.dranovio.attendee.SCHEDULE_SHOW_START_END")) {
            // Registers the show start and show end alarms unless they are pending already
            new Runnable() {
                @Override
                public final void run() {
                    // Missing extras read as 0, as on a boot broadcast that lacks them: the start
                    // alarm is then skipped and the end alarm is set for time 0, which
                    // AlarmManager delivers at once because that time is in the past.
                    long startTime = intent.getLongExtra("show_start_date", 0L);
                    long endTime = intent.getLongExtra("show_end_date", 0L);
                    AlarmManager alarmManager = (AlarmManager) AttendeeApp.getAppContext().getSystemService("alarm");
                    try {
                        // The start alarm is set only while the show has not ended; the end alarm
                        // below is set either way.
                        if (System.currentTimeMillis() <= endTime) {
                            Intent startIntent = new Intent(AttendeeApp.getAppContext(), ShowDaysAlarmReceiver.class);
                            startIntent.setAction("com.dranovio.attendee.SHOW_START");
                            // FLAG_NO_CREATE returns null instead of creating,
                            // so this only tests for a pending match. Request code 2 and the
                            // action must match the ones used in set.
                            boolean alarmUp = PendingIntent.getBroadcast(AttendeeApp.getAppContext(), 2, startIntent, PendingIntent.FLAG_NO_CREATE) != null;
                            Log.e(ShowDaysAlarmReceiver.logTag, "Show start alarm registered already? " + alarmUp);
                            if (!alarmUp) {
                                // RTC is wall-clock time as from currentTimeMillis, and it
                                // does not wake the device.
                                alarmManager.set(AlarmManager.RTC, startTime, PendingIntent.getBroadcast(AttendeeApp.getAppContext(), 2, startIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            }
                        }
                        Intent endIntent = new Intent(AttendeeApp.getAppContext(), ShowDaysAlarmReceiver.class);
                        endIntent.setAction("com.dranovio.attendee.SHOW_END");
                        // Request code 3 keeps the end alarm's PendingIntent apart from the start
                        // alarm's code 2.
                        boolean alarmUp2 = PendingIntent.getBroadcast(AttendeeApp.getAppContext(), 3, endIntent, PendingIntent.FLAG_NO_CREATE) != null;
                        Log.e(ShowDaysAlarmReceiver.logTag, "Show end alarm registered already? " + alarmUp2);
                        if (!alarmUp2) {
                            alarmManager.set(AlarmManager.RTC, endTime, PendingIntent.getBroadcast(AttendeeApp.getAppContext(), 3, endIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                    } catch (SecurityException e) {
                    }
                }
            }.run();
            // The runnable above runs directly on the receiver's calling thread; no other thread
            // is involved.
            return;
        }
        if (intent.getAction().equals("com.dranovio.attendee.SHOW_START")) {
            // Pending sync is flagged for the show days, and with beacons enabled an immediate
            // refresh is requested carrying the beacon web action extra.
            AttendeeApp.setPendingSync(true);
            if (AttendeeApp.isBeaconsEnabled()) {
                Bundle b = new Bundle();
                b.putBoolean("com.dranovio.attendee.EXTRA_SYNC_BEACONS_WEBACTION", true);
                SyncHelper.requestInstantRefresh(b);
            }
            return;
        }
        if (intent.getAction().equals("com.dranovio.attendee.SHOW_END")) {
            AttendeeApp.setPendingSync(false);
            // Shutdown of the beacon service and the coordinate backup is requested by broadcast,
            // then Gimbal monitoring is stopped directly.
            AttendeeApp.getAppContext().sendBroadcast(new Intent("com.dranovio.attendee.BEACON_SERVICE_SHUTDOWN"));
            AttendeeApp.getAppContext().sendBroadcast(new Intent("com.dranovio.attendee.CANCEL_USER_COORDINATES_BACKUP"));
            GimbalManager.getInstance();
            GimbalManager.stopMonitoring();
        }
    }
}
