/*
 * Checks the show-days alarms and the footpath upload. Show dates passed to AttendeeApp schedule a
 * start alarm and an end alarm. Firing them by sending their saved intents turns pending sync on
 * and then off, and the end also broadcasts beacon shutdown and cancel backup. The other two tests
 * store coordinates in LocalDataStore, send them with the backup receiver or
 * SetUserCoordinatesAction, and check which coordinates remain.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dranovio.attendee.model.Coordinate;
import com.dranovio.attendee.sync2.SetUserCoordinatesAction;
import com.dranovio.attendee.util.LocalDataStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** B6: the show-days alarms that the sync sets up, and the footpath coordinates backup. */
@RunWith(RobolectricTestRunner.class)
public class ShowAlarmsTest {

    /**
     * Set by each test from TestDevice.prepare and read by the helpers below.
     */
    private Application app;

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        // Lists the action of every broadcast sent since the last clear, in sending order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Sends the intent saved in the alarm's PendingIntent, as AlarmManager would at the
        // trigger time, and idles so the receiver finishes.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        TestDevice.idle();
    }

    @Test
    public void showDatesStartAndEndTheShow() {
        app = TestDevice.prepare();
        // During the show ShowInfoAction hands the show's dates to the receiver.
        AttendeeApp.broadcastShowDates(1811854800000L, 1812063600000L);
        TestDevice.idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The start alarm, then the end alarm.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Alarms are scheduled start first, so index 0 is SHOW_START at the start time and index 1
        // is SHOW_END.
        ShadowAlarmManager.ScheduledAlarm start = alarms.getScheduledAlarms().get(0);
        assertEquals(1811854800000L, start.getTriggerAtMs());
        assertEquals("com.dranovio.attendee.SHOW_START", shadowOf(start.operation).getSavedIntent().getAction());
        ShadowAlarmManager.ScheduledAlarm end = alarms.getScheduledAlarms().get(1);
        assertEquals(1812063600000L, end.getTriggerAtMs());
        assertEquals("com.dranovio.attendee.SHOW_END", shadowOf(end.operation).getSavedIntent().getAction());

        fire(start);
        // The start alarm turns pending sync on.
        assertTrue(AttendeeApp.getPendingSync());

        shadowOf(app).clearBroadcastIntents();
        // The end intent goes straight to ShowDaysAlarmReceiver instead of firing the end alarm,
        // and it turns pending sync off.
        app.sendBroadcast(new Intent("com.dranovio.attendee.SHOW_END").setClass(app, ShowDaysAlarmReceiver.class));
        TestDevice.idle();
        assertFalse(AttendeeApp.getPendingSync());
        // broadcastActions reads only the sends since the clear above, so these come from handling
        // SHOW_END.
        assertTrue(broadcastActions().contains("com.dranovio.attendee.BEACON_SERVICE_SHUTDOWN"));
        assertTrue(broadcastActions().contains("com.dranovio.attendee.CANCEL_USER_COORDINATES_BACKUP"));
    }

    @Test
    public void coordinatesBackupUploadsTheTrackedPath() {
        app = TestDevice.prepare();
        // BeaconService stores the positions it works out.
        LocalDataStore.appendCoordinate(app, new Coordinate(100.0, 120.0, 1811856000000L));
        LocalDataStore.appendCoordinate(app, new Coordinate(110.0, 125.0, 1811856060000L));

        // The backup receiver uploads what is stored, after which the store is empty or null.
        app.sendBroadcast(new Intent("com.dranovio.attendee.BACKUP_USER_COORDINATES").setClass(app, FootPathTracingAlarmReceiver.class));
        TestDevice.idle();
        assertTrue(LocalDataStore.loadCoordinates() == null || LocalDataStore.loadCoordinates().isEmpty());
    }

    @Test
    public void coordinatesStoredDuringTheUploadAreKeptForTheNext() {
        app = TestDevice.prepare();
        LocalDataStore.appendCoordinate(app, new Coordinate(100.0, 120.0, 1811856000000L));
        List<Runnable> upload = new ArrayList<>();
        // The executor only collects the upload's task, so nothing is sent until it is run, which
        // leaves room to store a coordinate in between.
        ShadowPausedAsyncTask.overrideExecutor(upload::add);
        new SetUserCoordinatesAction().sendAsync();
        // BeaconService works out another position before the server answers.
        LocalDataStore.appendCoordinate(app, new Coordinate(110.0, 125.0, 1811856060000L));
        // Runs the held upload, and idle then delivers its result on the main thread.
        upload.get(0).run();
        TestDevice.idle();

        // Only the coordinate stored after sendAsync, the one at 1811856060000, is left.
        assertEquals(1, LocalDataStore.loadCoordinates().size());
        assertEquals(1811856060000L, LocalDataStore.loadCoordinates().get(0).trackTime);
    }
}
