/*
 * Checks that HomeActivity opens the Bluetooth prompt and that the prompt's tour switches
 * Bluetooth on and handles a denied location request. Setup turns Bluetooth off, runs the show
 * info and beacon syncs, and registers a MessengerService binder so HomeActivity's bind to that
 * service connects. HomeActivity is started with EXTRA_SHOW_BLUETOOTH_ALERT set to true. The test
 * follows the tour through three taps on one button, then feeds a denied location result and waits
 * for the dialog that ends the prompt.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dranovio.attendee.sync2.BeaconWebAction;
import com.dranovio.attendee.sync2.ShowInfoAction;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Bluetooth/beacon opt-in prompt: HomeActivity opens it when the start asks for it (Bluetooth
 * off, beacons enabled in the stand-in's show and its beacons synced); its tour ends in "Turn on
 * access", which switches Bluetooth on and asks for coarse location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class BluetoothPromptTest {

    @Test
    public void homeOpensPromptWhichTurnsBluetoothOnAndAsksForLocation() {
        Application app = TestDevice.prepare();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        new ShowInfoAction().sendSync();
        BeaconWebAction.getInstance().sendSync();
        TestDevice.idle();
        // setupService runs the service's onCreate; its onBind(null) binder is then given to any
        // bindService call for MessengerService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                Robolectric.setupService(MessengerService.class).onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("EXTRA_SHOW_BLUETOOTH_ALERT", true)).setup().get();
        TestDevice.idle();
        // The prompt must be the first activity that HomeActivity starts.
        Intent prompt = shadowOf(home).getNextStartedActivity();
        assertEquals(BluetoothPromptActivity.class.getName(), prompt.getComponent().getClassName());

        BluetoothPromptActivity tour = Robolectric.buildActivity(BluetoothPromptActivity.class, prompt).setup().get();
        TextView turnOn = tour.findViewById(R.id.tour_turn_on_bluetooth_button);
        // Two taps page through the tour; only after them do the buttons read Later and Turn on
        // access.
        turnOn.performClick();
        turnOn.performClick();
        TestDevice.idle();
        assertEquals(app.getString(R.string.later_label), ((TextView) tour.findViewById(R.id.tour_later_button)).getText().toString());
        assertEquals(app.getString(R.string.turn_on_access_label), turnOn.getText().toString());
        turnOn.performClick();

        assertTrue(adapter.isEnabled());
        // The prompt stays open for the answer to the location request.
        assertFalse(tour.isFinishing());
        // Clicking Turn on access has asked for exactly this permission first.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(tour).getLastRequestedPermission().requestedPermissions[0]);
        // The user denies location access.
        tour.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestDevice.idle();
        // A denial brings up a dialog containing "Functionality limited", and only after that
        // dialog is dismissed does the prompt finish.
        assertTrue(HomeMenu.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Functionality limited"));
        ShadowDialog.getLatestDialog().dismiss();
        TestDevice.idle();
        assertTrue(tour.isFinishing());
    }
}
