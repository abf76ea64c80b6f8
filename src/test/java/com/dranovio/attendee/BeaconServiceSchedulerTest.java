package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dranovio.attendee.sync2.ShowInfoAction;
import com.ralrelix.internal.places.PlaceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BeaconServiceScheduler as the device calls it (boot, Bluetooth state, the service's own
 * wake-up and the show end's shutdown), after the show info sync from the event web service
 * stand-in, whose show has beacons enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceSchedulerTest {

    private Application app;

    private void send(String action) {
        app.sendBroadcast(new Intent(action).setClass(app, BeaconServiceScheduler.class));
        TestDevice.idle();
    }

    private void syncShow(boolean bluetoothOn) {
        app = TestDevice.prepare();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Before the show info is stored, beacons count as disabled.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
        new ShowInfoAction().sendSync();
        TestDevice.idle();
    }

    @After
    public void endShow() {
        AttendeeApp.setPendingSync(false);
        GimbalManager.getInstance();
        GimbalManager.stopMonitoring();
    }

    @Test
    public void bootStartsAndShutdownStopsBeaconService() {
        syncShow(true);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        send("com.dranovio.attendee.BEACON_SERVICE_SHUTDOWN");
        assertEquals(BeaconService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wakeUpWithBluetoothOffStartsNothing() {
        syncShow(false);
        send("com.dranovio.attendee.BEACON_SERVICE_WAKEUP");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bluetoothOnDuringShowSyncsBeaconsAndMonitorsPlaces() {
        syncShow(true);
        // The show's start alarm marks the beacon sync as pending.
        app.sendBroadcast(new Intent("com.dranovio.attendee.SHOW_START").setClass(app, ShowDaysAlarmReceiver.class));
        TestDevice.idle();
        send(BluetoothAdapter.ACTION_STATE_CHANGED);

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(PlaceManager.getInstance().isMonitoring());
        // The web service takes the device's receiver id for the signed-out token, once.
        TestDevice.idleUntil(() -> "-1".equals(AttendeeApp.getReceiverIdRegisteredForToken()));
    }
}
