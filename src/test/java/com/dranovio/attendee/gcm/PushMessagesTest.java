/*
 * Drives push messages along the path GCM uses: an ordered broadcast reaches the app's receiver,
 * the receiver starts GCMIntentService, and the test runs that service by hand. It then checks
 * what the service left behind: stored broadcast messages and a summary notification, the extras
 * of the sync it requested, a filled attendee table, or a stored registration id. Each test
 * assigns app from TestDevice.prepare before any helper runs, because every helper reads that
 * field.
 */
package com.dranovio.attendee.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.dranovio.attendee.SplashActivity;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.AttendeeSyncAdapter;
import com.dranovio.attendee.sync.GenericAccountService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** B3: push messages as GCM hands them to the app's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * The provider authority; both the content URIs and the sync status lookup use it, so it has
     * to match the authority the sync is requested under.
     */
    private static final String AUTHORITY = "com.dranovio.csattendee.e685a";

    private Application app;

    /** GCM's ordered broadcast reaches the receiver, which starts the service under a wake lock; the service then handles the intent. */
    private void push(Intent message) {
        // The broadcast carries the receive action and the app's package name as its category, as
        // GCM's own delivery does, so the receiver picks it up.
        app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()), null);
        // Idling lets the receiver run and record its startService call before the test looks for
        // it.
        TestDevice.idle();
        // This takes the first recorded service start; if the receiver started none, started is
        // null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services itself, so the test builds the service with
        // the same intent and calls onHandleIntent on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        // A second idle runs the work the service posted to the main looper, such as sync requests
        // or notifications, before anything is asserted.
        TestDevice.idle();
    }

    /**
     * Returns the extras of the last sync that ShadowContentResolver recorded for the app account
     * and authority; a later request replaces an earlier one.
     */
    private Bundle requestedSync() {
        return ShadowContentResolver.getStatus(GenericAccountService.getAccount(), AUTHORITY).syncExtras;
    }

    /**
     * Sorting by the queried column makes the list order alphabetical by string value, so the
     * assertions can compare fixed strings such as "[Keynote moved, Welcome]".
     */
    private List<String> column(String table, String column) {
        Cursor c = app.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + table), new String[]{column}, null, null, column);
        List<String> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /**
     * Setting up SplashActivity records a sync request, and the adapter then runs it synchronously
     * with those same extras, as the framework would.
     */
    private void startAndSync() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Account account = GenericAccountService.getAccount();
        new AttendeeSyncAdapter(app).onPerformSync(account, requestedSync(), AUTHORITY, null, new SyncResult());
    }

    @Test
    public void messageUpdatesAreFetchedAndSummarised() {
        app = TestDevice.prepare();
        push(new Intent().putExtra("ding", "Message Updates Available"));

        // Both fetched subjects are stored, in sorted order.
        assertEquals("[Keynote moved, Welcome]", column("broadcast_message", "subject").toString());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The summary notification is posted under id 101, and its text counts the two messages
        // stored above.
        Notification summary = shadowOf(notifications).getNotification(101);
        assertEquals("2 new messages", shadowOf(summary).getContentText().toString());
    }

    @Test
    public void updateNoticesRequestTheirSyncs() {
        app = TestDevice.prepare();
        push(new Intent().putExtra("ding", "Appointment Updates Available"));
        // Each push replaces the recorded request, so these extras belong to the appointment
        // notice alone.
        Bundle extras = requestedSync();
        assertTrue(extras.getBoolean("com.dranovio.attendee.EXTRA_SYNC_INSTANT_EXECUTE"));
        assertTrue(extras.getBoolean("com.dranovio.attendee.EXTRA_SYNC_APPOINTMENTS_WEBACTION"));

        push(new Intent().putExtra("type", "delta"));
        extras = requestedSync();
        assertTrue(extras.getBoolean("com.dranovio.attendee.EXTRA_SYNC_A2AREGISTRANT_LIST_DELTA_WEBACTION"));
        assertTrue(extras.getBoolean("com.dranovio.attendee.EXTRA_SYNC_CONNECTION_LIST_WEBACTION"));

        push(new Intent().putExtra("type", "flags"));
        extras = requestedSync();
        assertTrue(extras.getBoolean("com.dranovio.attendee.EXTRA_SYNC_COMMUNITY_FLAGS_WEBACTION"));
        // getBoolean gives false for a missing key, so this shows the flags push does not carry
        // over the connection-list flag of the delta push before it.
        assertEquals(false, extras.getBoolean("com.dranovio.attendee.EXTRA_SYNC_CONNECTION_LIST_WEBACTION"));
    }

    @Test
    public void cumulativeUpdateDownloadsTheAttendeeDatabase() throws Exception {
        app = TestDevice.prepare();
        // The cumulative download runs with external storage write permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startAndSync();
        // An empty attendee table after the normal sync shows that any rows found later come from
        // the cumulative push.
        assertEquals("[]", column("attendee", "uid").toString());

        push(new Intent().putExtra("type", "cumulative"));
        // The download finishes off the test thread, so the loop polls every 50 ms for up to 10
        // seconds and idles the main looper each round; if the time runs out, the assertion
        // reports whatever rows are there.
        long until = System.currentTimeMillis() + 10000;
        while (column("attendee", "uid").isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            TestDevice.idle();
        }
        assertEquals("[1001, 1002, 1003, 1004]", column("attendee", "uid").toString());
    }

    @Test
    public void homeRegistersTheDeviceWithThePushServlet() {
        app = TestDevice.prepare();
        TestDevice.installPlayServices();
        // The sign-in screen's next started activity is the home intent, which is then launched as
        // the real screen.
        Intent home = shadowOf(TestDevice.signIn("Lee", "500101")).getNextStartedActivity();
        Robolectric.buildActivity(com.dranovio.attendee.HomeActivity.class, home).setup();
        // Mode 0 is MODE_PRIVATE.
        android.content.SharedPreferences settings = app.getSharedPreferences("Settings", 0);
        // RegisterTask keeps the id once the push servlet has taken it.
        TestDevice.idleUntil(() -> !settings.getString("registration_id", "").isEmpty());
        // After the id is stored, the server-registration flag is expected to be set as well.
        assertTrue(settings.getBoolean("isRegisteredOnServer", false));
    }
}
