/*
 * Drives the push notification switch on SettingsActivity and follows the isRegisteredOnServer
 * flag in the Settings preferences. That flag changes later than the click, so each step polls for
 * it. Turning the switch back on must also broadcast ACTION_MULTIPLE_EVENTS_ADDED.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;

import com.dranovio.csattendee.e685a.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J27: the push notification switch registers and unregisters the device with the push servlet. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Polls every 20 ms for up to 10 s until the flag equals registered. The default is the
     * opposite value, so a missing key counts as not set yet. On timeout it returns quietly and
     * leaves the failure to the assert that follows.
     */
    private static void waitFor(SharedPreferences prefs, boolean registered) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        while (prefs.getBoolean("isRegisteredOnServer", !registered) != registered && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
    }

    @Test
    public void switchRegistersAndUnregistersTheDevice() throws Exception {
        Application app = TestDevice.prepare();
        SharedPreferences prefs = app.getSharedPreferences("Settings", 0);
        // The registration id that RegisterTask kept when the device registered for push.
        prefs.edit().putString("registration_id", "device-1").commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch notifications = (Switch) settings.findViewById(R.id.push_notification_switch);
        // The switch starts on, and opening the screen alone registers the device.
        assertTrue(notifications.isChecked());
        waitFor(prefs, true);
        assertTrue(prefs.getBoolean("isRegisteredOnServer", false));

        notifications.performClick();
        waitFor(prefs, false);
        assertFalse(prefs.getBoolean("notification_settings", true));
        assertFalse(prefs.getBoolean("isRegisteredOnServer", true));

        // Clearing first makes get(0) the first broadcast sent after the switch is turned back on.
        shadowOf(app).clearBroadcastIntents();
        notifications.performClick();
        waitFor(prefs, true);
        assertTrue(prefs.getBoolean("isRegisteredOnServer", false));
        // Turning notifications on again reschedules the event reminders.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED", broadcasts.get(0).getAction());
    }
}
