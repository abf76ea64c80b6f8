/*
 * Checks how My Schedule sessions are exported to the device calendar. DeviceCalendar is
 * registered under the com.android.calendar authority and records every event written to it. Each
 * test grants WRITE_CALENDAR, signs in, adds session s1 to the schedule and opens My Schedule. It
 * then takes the Calendar action on the keynote card or the export menu, confirms the dialog, and
 * checks both DeviceCalendar's events and the calendarEventId stored back on the session. Event
 * ids are 1-based positions in DeviceCalendar's list, so each id the app stores can be checked
 * against a list index.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J10: a session of My Schedule added to the device calendar from its card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class CalendarExportTest {

    /** The device's calendar app: one calendar, and the events written to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * The event with id n is at index n - 1, and tests read or seed this list directly.
         */
        final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection. Only a query whose last path segment is
            // "calendars" gets a row, holding calendar 7 and its name in the first two columns;
            // any other query gets an empty cursor.
            MatrixCursor calendars = new MatrixCursor(projection);
            if ("calendars".equals(uri.getLastPathSegment())) {
                calendars.addRow(new Object[] {7, "Ann's calendar"});
            }
            return calendars;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // The new id is the list's size after the append: the first insert returns id 1, and
            // with one event already seeded the next insert returns 2.
            events.add(values);
            return ContentUris.withAppendedId(uri, events.size());
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The id comes from the URI's last segment. An id outside 1 to size changes nothing
            // and reports 0 rows; otherwise the stored values at index id - 1 are replaced.
            int id = (int) ContentUris.parseId(uri);
            if (id < 1 || id > events.size()) {
                return 0;
            }
            events.set(id - 1, values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted; the count is always 0.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void sessionOfMyScheduleIsAddedToTheDeviceCalendar() {
        shadowOf(TestDevice.prepare()).grantPermissions("android.permission.WRITE_CALENDAR");
        // The authority makes the content resolver route the app's calendar URIs to this provider.
        DeviceCalendar calendar = Robolectric.buildContentProvider(DeviceCalendar.class).create("com.android.calendar").get();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        TestDevice.addToSchedule("s1");
        HomeActivity home = HomeMenu.open("myschedule");

        // the session card's calendar action, confirmed
        assertTrue(HomeMenu.click(AppointmentsTest.scheduleShowing(home, "Opening Keynote"), "Calendar"));
        TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.toast_session_added_to_calendar), ShadowToast.getTextOfLatestToast());
        assertEquals(1, calendar.events.size());
        ContentValues keynote = calendar.events.get(0);
        // 7 is the id from the single calendar row that query returns.
        assertEquals("7", keynote.getAsString("calendar_id"));
        assertEquals("Opening Keynote", keynote.getAsString("title"));
        // The end is 3,600,000 ms after the start, so the keynote lasts one hour.
        assertEquals(1811858400000L, (long) keynote.getAsLong("dtstart"));
        assertEquals(1811862000000L, (long) keynote.getAsLong("dtend"));
        // the session remembers its event
        TestDevice.idleUntil(() -> {
            try (Cursor row = home.getContentResolver().query(AttendeeContract.SessionContract.buildUidUri("s1"), null, null, null, null)) {
                // Event id 1 is the id that the first insert returned.
                return row.moveToFirst() && row.getLong(row.getColumnIndex("calendarEventId")) == 1;
            }
        });
    }

    /** A (deleted, so unlisted) appointment with the session's row id is left alone. */
    @Test
    public void sessionIsAddedAlthoughAnAppointmentHasItsRowId() {
        shadowOf(TestDevice.prepare()).grantPermissions("android.permission.WRITE_CALENDAR");
        DeviceCalendar calendar = Robolectric.buildContentProvider(DeviceCalendar.class).create("com.android.calendar").get();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        TestDevice.addToSchedule("s1");
        HomeActivity home = HomeMenu.open("myschedule");
        ContentValues lunch = new ContentValues();
        // p1 is given the same _id as session s1's row.
        try (Cursor session = home.getContentResolver().query(AttendeeContract.SessionContract.buildUidUri("s1"), null, null, null, null)) {
            session.moveToFirst();
            lunch.put("_id", session.getLong(session.getColumnIndex("_id")));
        }
        lunch.put("uid", "p1");
        lunch.put("type", "p");
        lunch.put("title", "Lunch with Ana");
        lunch.put("status", 2);
        // A hidden appointment is not listed in My Schedule, but its row still shares s1's _id.
        lunch.put("hidden", true);
        home.getContentResolver().insert(AttendeeContract.AppointmentContract.CONTENT_URI, lunch);

        assertTrue(HomeMenu.click(AppointmentsTest.scheduleShowing(home, "Opening Keynote"), "Calendar"));
        TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.toast_session_added_to_calendar), ShadowToast.getTextOfLatestToast());
        assertEquals("Opening Keynote", calendar.events.get(0).getAsString("title"));
        try (Cursor row = home.getContentResolver().query(AttendeeContract.AppointmentContract.buildUidUri("p1"), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // A calendarEventId of 0 on p1 shows that the new event id went only to the session
            // row, even though both rows share one _id.
            assertEquals(0, row.getLong(row.getColumnIndex("calendarEventId")));
        }
    }

    /** Export to calendar rewrites the event of a session already in the calendar and keeps its id. */
    @Test
    public void exportingAllKeepsTheEventIdOfASessionAlreadyInTheCalendar() {
        shadowOf(TestDevice.prepare()).grantPermissions("android.permission.WRITE_CALENDAR");
        DeviceCalendar calendar = Robolectric.buildContentProvider(DeviceCalendar.class).create("com.android.calendar").get();
        // Seeding one event makes the keynote's first insert get id 2, so a later insert could not
        // reuse id 1.
        calendar.events.add(new ContentValues()); // the user's own event 1
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        TestDevice.addToSchedule("s1");
        HomeActivity home = HomeMenu.open("myschedule");
        assertTrue(HomeMenu.click(AppointmentsTest.scheduleShowing(home, "Opening Keynote"), "Calendar"));
        TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Uri keynote = AttendeeContract.SessionContract.buildUidUri("s1");
        TestDevice.idleUntil(() -> {
            try (Cursor row = home.getContentResolver().query(keynote, null, null, null, null)) {
                return row.moveToFirst() && row.getLong(row.getColumnIndex("calendarEventId")) == 2;
            }
        });
        ContentValues synced = new ContentValues();
        // Clearing dirty lets its return to 1 signal that the export has rewritten the session.
        synced.put("dirty", false);
        home.getContentResolver().update(keynote, synced, null, null);

        // clickMenuItem fires the options menu's export item, and its confirm dialog is accepted.
        shadowOf(home).clickMenuItem(R.id.export_to_calendar_menu_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idleUntil(() -> {
            try (Cursor row = home.getContentResolver().query(keynote, null, null, null, null)) {
                return row.moveToFirst() && row.getInt(row.getColumnIndex("dirty")) == 1;
            }
        });
        // The list still holds two events and index 1 has the keynote, so the export updated event
        // 2 instead of inserting a new one.
        assertEquals(2, calendar.events.size());
        assertEquals("Opening Keynote", calendar.events.get(1).getAsString("title"));
        try (Cursor row = home.getContentResolver().query(keynote, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(2, row.getLong(row.getColumnIndex("calendarEventId")));
        }
    }
}
