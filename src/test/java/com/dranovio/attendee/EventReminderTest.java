/*
 * Tests the session reminder path end to end. syncAndAddToSchedule prepares the device, sets up
 * the splash screen, runs a sync with the extras recorded for the account's sync request and marks
 * session s1 as the attendee's own. deliver passes a broadcast to EventAlarmReceiver and returns
 * the service intent it started, and runService runs EventAlarmService on an intent. The first
 * test follows that intent to the alarm, the fired alarm's intent to the reminder dialog, and the
 * dialog's positive button to the home screen, then fires the alarm again. The second test turns
 * notifications off and expects no service.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.dranovio.attendee.sync.AttendeeSyncAdapter;
import com.dranovio.attendee.sync.GenericAccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * B6 and J30: a session on the attendee's schedule gets a reminder alarm ten minutes before it
 * starts; when it fires with the app in front, the reminder dialog shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReminderTest {

    private static final Uri SESSIONS = Uri.parse("content://com.dranovio.csattendee.e685a/session");

    private Application app;

    /** The broadcast as the receiver gets it, then the service it starts, as the platform runs it. */
    private Intent deliver(Intent broadcast) {
        // The receiver is called directly; its started service is taken from the application
        // shadow, and a null result means it started none, which the second test relies on.
        new EventAlarmReceiver().onReceive(app, broadcast);
        return shadowOf(app).getNextStartedService();
    }

    private void runService(Intent intent) {
        // As with the receiver, onHandleIntent is called by hand after create, since create alone
        // runs only the service's setup.
        Robolectric.buildIntentService(EventAlarmService.class, intent).create().get().onHandleIntent(intent);
    }

    private void syncAndAddToSchedule() {
        app = TestDevice.prepare();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Its EULA dialog shows 100 ms later, under the reminder.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Account account = GenericAccountService.getAccount();
        // getStatus reads the extras Robolectric recorded for a sync requested on this account and
        // authority; without such a request the status is null and reading syncExtras fails.
        Bundle extras = org.robolectric.shadows.ShadowContentResolver.getStatus(account, "com.dranovio.csattendee.e685a").syncExtras;
        // The adapter runs synchronously with a null provider client and a fresh SyncResult, so
        // the session table is filled before s1 is marked.
        new AttendeeSyncAdapter(app).onPerformSync(account, extras, "com.dranovio.csattendee.e685a", null, new SyncResult());
        ContentValues mine = new ContentValues();
        mine.put("mine", 1);
        // Setting mine to 1 on s1 puts it on the attendee's schedule, which the multiple-events
        // broadcast then schedules alarms for.
        app.getContentResolver().update(SESSIONS, mine, "uid='s1'", null);
    }

    @Test
    public void scheduledSessionRemindsInADialog() {
        syncAndAddToSchedule();
        Intent schedule = deliver(new Intent("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED"));
        assertEquals("com.dranovio.attendee.action.ACTION_SCHEDULE_ALL_MYSCHEDULE", schedule.getAction());
        runService(schedule);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Cursor session = app.getContentResolver().query(SESSIONS, new String[]{"dateTime"}, "uid='s1'", null, null);
        session.moveToFirst();
        // The trigger is the session's dateTime minus 600,000 ms; a dateTime of 3,600,000 gives an
        // alarm at 3,000,000.
        assertEquals(session.getLong(0) - 10 * 60 * 1000, alarm.getTriggerAtMs());
        session.close();

        // The alarm fires while the app is in front.
        Intent fired = ((ShadowPendingIntent) shadowOf(alarm.operation)).getSavedIntent();
        assertEquals("com.dranovio.attendee.action.NOTIFY_SESSION", fired.getAction());
        runService(fired);

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(EventRemainderDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The firing also stores a broadcast message row under the session's uid, with the subject
        // checked below.
        Cursor message = app.getContentResolver().query(Uri.parse("content://com.dranovio.csattendee.e685a/broadcast_message"),
                new String[]{"subject"}, "uid='s1'", null, null);
        assertTrue(message.moveToFirst());
        assertEquals("Session Reminder", message.getString(0));
        message.close();

        Robolectric.buildActivity(EventRemainderDialogActivity.class, dialog).setup();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) shown.findViewById(android.R.id.message)).getText().toString();
        // Only the start and the end of the message are fixed; the text between the commas is not
        // checked.
        assertTrue(text, text.startsWith("Opening Keynote, "));
        assertTrue(text, text.endsWith(", Hall A"));
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The home screen is opened with the session uid as its messageId extra.
        assertEquals("s1", home.getStringExtra("messageId"));

        // A second firing of the same reminder shows nothing.
        runService(fired);
        // The dialog and home intents were already taken, so a null here shows that the second run
        // started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noRemindersWhileNotificationsAreOff() {
        syncAndAddToSchedule();
        app.getSharedPreferences("Settings", 0).edit().putBoolean("notification_settings", false).commit();
        // With notification_settings false in the Settings preferences, the receiver starts no
        // scheduling service at all.
        assertNull(deliver(new Intent("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED")));
    }
}
