package com.dranovio.attendee.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.BeaconService;
import com.dranovio.attendee.GimbalManager;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract.ShowContract;
import com.ralrelix.internal.places.PlaceManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The beacon sync (beacon/beacon.json of the event web service stand-in) after the show info
 * sync: it stores the show's beacon settings, restarts BeaconService and hands Gimbal place
 * monitoring to the proximity SDK through GimbalManager.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconWebActionTest {

    /**
     * Runs both syncs; the BeaconService that the beacon sync starts then runs, as the device's
     * ActivityManager lists it, when the sync's next step checks it on the main looper.
     */
    private ArrayList<String> sync(boolean bluetoothOn) {
        Application app = TestDevice.prepare();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        new ShowInfoAction().sendSync();
        showFrom(app, -86400000L);
        BeaconWebAction.getInstance().sendSync();
        ArrayList<String> started = new ArrayList<>();
        ArrayList<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.service = intent.getComponent();
            running.add(service);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        TestDevice.idle();
        return started;
    }

    @After
    public void stopMonitoring() {
        GimbalManager.stopMonitoring();
    }

    @Test
    public void beaconSyncStoresSettingsStartsServiceAndMonitoring() {
        ArrayList<String> started = sync(true);

        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", AttendeeApp.getUuid());
        assertEquals(-80, AttendeeApp.getRssiValue());
        assertEquals("bm1", BeaconWebAction.getBeacons().get("101").address);
        assertEquals("Welcome to Hall A", BeaconWebAction.getBeaconMessages().get("bm1").title);
        assertTrue(started.contains(BeaconService.class.getName()));
        ArrayList<String> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(TestDevice.prepare()).getBroadcastIntents()) {
            broadcasts.add(intent.getAction());
        }
        assertTrue(broadcasts.contains("com.dranovio.attendee.CANCEL_USER_COORDINATES_BACKUP"));
        assertTrue(PlaceManager.getInstance().isMonitoring());
    }

    @Test
    public void beaconSyncWithBluetoothOffLeavesMonitoringOff() {
        sync(false);

        assertFalse(PlaceManager.getInstance().isMonitoring());
    }

    /** Moves the stand-in's show to run from now plus offset until a day from now. */
    private static void showFrom(Application app, long offset) {
        ContentValues dates = new ContentValues();
        dates.put("showStartDate", System.currentTimeMillis() + offset);
        dates.put("showEndDate", System.currentTimeMillis() + 86400000L);
        app.getContentResolver().update(ShowContract.buildUidUri(AttendeeApp.getEventId()), dates, null, null);
    }

    @Test
    public void beaconDataWithoutBeaconsOrBeforeTheShowStartsNoService() {
        Application app = TestDevice.prepare();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new ShowInfoAction().sendSync();
        showFrom(app, -86400000L);
        // The beacon data the app carries itself (res/raw/beacon), which has no beacons.
        BeaconWebAction.getInstance().onResult(null);
        assertFalse(startedServices(app).contains(BeaconService.class.getName()));

        showFrom(app, 3600000L);
        BeaconWebAction.getInstance().sendSync();
        assertFalse(startedServices(app).contains(BeaconService.class.getName()));
    }

    private static ArrayList<String> startedServices(Application app) {
        ArrayList<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }
}
