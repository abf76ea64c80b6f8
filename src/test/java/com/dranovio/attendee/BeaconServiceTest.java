/*
 * Checks how the app's BeaconService turns a beacon sighting into a stored broadcast message plus
 * either a notification or an in-app broadcast. Before each test, startService syncs the show info
 * and then the beacon list, makes the library's own service answer BeaconService's bind, starts
 * BeaconService, and reports entry into the show's region. Each test then calls sight, which
 * builds a ranging result for one beacon and passes it to the app through deliver. Results are
 * read back from the broadcast message provider and the shadow NotificationManager. Two tests
 * first null static fields of BeaconWebAction by reflection, so they start without a loaded beacon
 * list or message list.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.dranovio.attendee.provider.AttendeeContract.BroadcastMessageContract;
import com.dranovio.attendee.provider.AttendeeContract.ShowContract;
import com.dranovio.attendee.sync2.BeaconWebAction;
import com.dranovio.attendee.sync2.ShowInfoAction;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.MonitoringData;
import org.altbeacon.beacon.service.RangingData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * BeaconService on a device with Bluetooth LE switched on, after the show info and beacon syncs
 * from the event web service stand-in: it binds to the beacon library's service, monitors the
 * show's UUID region, and the library hands it what it sights as its BeaconIntentProcessor does.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    /**
     * Used both as the region's id1 and as every sighted beacon's id1, so each sighting falls
     * inside the monitored region.
     */
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    private Application app;
    private Region region;

    @Before
    public void startService() {
        // Written before each test and read by deliver, message and the provider queries.
        app = TestDevice.prepare();
        // The device reports Bluetooth LE support and an enabled adapter before any sync runs or
        // the service starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The show info sync runs before the beacon sync, and the idle lets the queued results be
        // stored before BeaconService starts and reads them.
        new ShowInfoAction().sendSync();
        BeaconWebAction.getInstance().sendSync();
        TestDevice.idle();
        // The library's own service answers the bind, with the binder it gives its clients.
        Intent libraryService = new Intent(app, org.altbeacon.beacon.service.BeaconService.class);
        // Robolectric hands this binder to any bindService call for the library's component;
        // without it, BeaconService's bind would never connect.
        shadowOf(app).setComponentNameAndServiceForBindService(libraryService.getComponent(),
                Robolectric.buildService(org.altbeacon.beacon.service.BeaconService.class, libraryService).create().get().onBind(libraryService));
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
        TestDevice.idle();
        // id2 and id3 are null, so the region takes every major and minor under the UUID.
        region = new Region(UUID, Identifier.parse(UUID), null, null);
        // Reports being inside the region before any ranging data arrives.
        deliver("monitoringData", new MonitoringData(true, region));
    }

    /** Hands data to the app as the library's service does, through its BeaconIntentProcessor. */
    private void deliver(String name, Parcelable data) {
        // The extra's name ("monitoringData" or "rangingData") tells BeaconIntentProcessor which
        // kind of data it carries.
        Intent intent = new Intent().setComponent(new ComponentName(app, BeaconIntentProcessor.class)).putExtra(name, data);
        // handleIntent runs the processor's work at once, on the test thread; the idle that
        // follows lets any posts to the main looper run.
        Robolectric.buildIntentService(BeaconIntentProcessor.class, intent).create().handleIntent();
        TestDevice.idle();
    }

    /**
     * One beacon with major "1", the given minor, and a txPower of -59. With an rssi of -60 it
     * reads as close by; the test with -90 shows that a weaker signal stores nothing.
     */
    private void sight(String minor, int rssi) {
        ArrayList<Beacon> beacons = new ArrayList<>();
        beacons.add(new Beacon.Builder().setId1(UUID).setId2("1").setId3(minor).setRssi(rssi).setTxPower(-59).build());
        deliver("rangingData", new RangingData(beacons, region));
    }

    /**
     * Fails the test when no row has this uid. Otherwise it returns the cursor on that row, with
     * columns 0 to 3 in the listed order, and the caller closes it.
     */
    private Cursor message(String uid) {
        Cursor cursor = app.getContentResolver().query(BroadcastMessageContract.CONTENT_URI,
                new String[]{"subject", "body", "proximity", "read"}, "uid=?", new String[]{uid}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void sightedBeaconStoresItsMessageAndNotifies() {
        // With no session active, a sighting takes the notification path. Compare the next test,
        // which takes the broadcast path.
        AttendeeApp.setSessionActive(false);
        sight("101", -60);

        Cursor cursor = message("bm1");
        assertEquals("Welcome to Hall A", cursor.getString(0));
        assertEquals("Pick up your badge at the south entrance", cursor.getString(1));
        // Proximity 1 and read 0: the message is stored as unread.
        assertEquals(1, cursor.getInt(2));
        assertEquals(0, cursor.getInt(3));
        cursor.close();
        // The notification's id is 101, the same as the sighted beacon's minor.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("Welcome to Hall A", shadowOf(notification).getContentText().toString());
        // getSavedIntent unwraps the PendingIntent, so the tap target and its extras can be
        // checked.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Pick up your badge at the south entrance", tap.getStringExtra("nearMessage"));
    }

    @Test
    public void sightedBeaconDuringSessionIsBroadcastInApp() {
        // An active session sends the sighting as a local broadcast, and no notification is
        // posted.
        AttendeeApp.setSessionActive(true);
        final ArrayList<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.dranovio.attendee.BEACON_DETECTED"));
        // deliver idles the main looper, so the local broadcast has already reached the receiver
        // once this returns.
        sight("101", -60);

        assertEquals(1, received.size());
        assertEquals("Welcome to Hall A", received.get(0).getStringExtra("title"));
        assertEquals("general", received.get(0).getStringExtra("beaconType"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101));
    }

    @Test
    public void weakOrRepeatedSightingStaysSilent() {
        AttendeeApp.setSessionActive(false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        sight("101", -90);
        Cursor none = app.getContentResolver().query(BroadcastMessageContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();

        // The first strong sighting stores bm1 and notifies. Cancelling all notifications then
        // lets the final size check show that the second sighting of the same beacon posts nothing
        // new, while the stored row stays.
        sight("101", -60);
        notifications.cancelAll();
        sight("101", -60);
        message("bm1").close();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void serviceWithoutBeaconListAndBeaconsDisabledIgnoresSightings() throws Exception {
        // A new process: no beacon list loaded and no range notifier; the show has beacons off.
        java.lang.reflect.Field beacons = BeaconWebAction.class.getDeclaredField("beacons");
        beacons.setAccessible(true);
        beacons.set(null, null);
        BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();
        ContentValues off = new ContentValues();
        off.put("isBeaconsEnabled", 0);
        // Turns beacons off on the current event's show row before the service starts again and
        // reads it.
        app.getContentResolver().update(ShowContract.buildUidUri(AttendeeApp.getEventId()), off, null, null);
        Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
        TestDevice.idle();

        sight("101", -60);
        Cursor none = app.getContentResolver().query(BroadcastMessageContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();
    }

    @Test
    public void sightingWithBeaconsButNoMessagesStoresNothing() throws Exception {
        // A new process, whose show's beacon data then lists beacons but no messages.
        java.lang.reflect.Field messages = BeaconWebAction.class.getDeclaredField("beaconMessages");
        messages.setAccessible(true);
        messages.set(null, null);
        // A response listing beacon minor 101 with message_uid bm1 but an empty Messages array.
        // Fed through onResult, it leaves a sighted beacon that points at no message.
        JsonWebServiceDao.ResponseHolder holder = new JsonWebServiceDao().new ResponseHolder();
        holder.stream = new ByteArrayInputStream(("{\"UUID\": \"" + UUID + "\", \"Messages\": [],"
                + " \"Beacons\": [{\"minor\": \"101\", \"message_uid\": \"bm1\", \"X\": 0, \"Y\": 0}]}").getBytes("UTF-8"));
        holder.etag = "beacons-only";
        BeaconWebAction.getInstance().onResult(holder);
        TestDevice.idle();

        sight("101", -60);
        Cursor none = app.getContentResolver().query(BroadcastMessageContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, none.getCount());
        none.close();
    }
}
