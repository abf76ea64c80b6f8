/*
 * Drives the attendee app's appointment screens under Robolectric and checks what they store and
 * show. The tests sign a user in, build activities from the intents the app starts, and answer the
 * date, time and duration pickers through the most recently shown dialog. They run the sync
 * adapter or AppointmentSync.onResult by hand. Results are read back through the content resolver
 * from the appointment and broadcast message tables, and from the texts on screen. Every test
 * calls TestDevice.prepare first, and each test that signs in does so before opening any
 * appointment screen.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.AttendeeSyncAdapter;
import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.sync2.AppointmentSync;
import com.dranovio.attendee.ui.BoundedDatePickerDialog;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;

/** J10: exhibitor and personal appointments, as My Schedule shows and opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class AppointmentsTest {

    /**
     * ShadowContentResolver.getStatus looks the requested sync up by this authority, so it must be
     * the one the app requests syncs under.
     */
    private static final String AUTHORITY = "com.dranovio.csattendee.e685a";

    /** The sync the app has requested, as the sync adapter runs it. */
    private static void runRequestedSync() {
        Account account = GenericAccountService.getAccount();
        // Runs the adapter in the test thread with the extras of the last recorded request, so the
        // sync's effects can be checked right after.
        new AttendeeSyncAdapter(TestDevice.prepare()).onPerformSync(account,
                ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras, AUTHORITY, null, new SyncResult());
    }

    /** The schedule's list, laid out once its cards show this text. */
    static RecyclerView scheduleShowing(HomeActivity home, String text) {
        // The list is laid out again on each check, because its rows only show the text once the
        // adapter's data has been bound.
        TestDevice.idleUntil(() -> {
            RecyclerView list = home.findViewById(R.id.myScheduleList);
            if (list == null) {
                return false;
            }
            SessionDetailsTest.layout(list);
            return HomeMenu.texts(list).contains(text);
        });
        return home.findViewById(R.id.myScheduleList);
    }

    private static ExhibitorInfoActivity openAcmeTools(String name, String password) {
        TestDevice.signIn(name, password);
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // The "uid" extra picks the exhibitor; waiting for its name makes sure the screen's data
        // has loaded before the test touches the menu.
        ExhibitorInfoActivity exhibitor = Robolectric.buildActivity(ExhibitorInfoActivity.class,
                new Intent().putExtra("uid", "e1")).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(exhibitor.getWindow().getDecorView()).contains("Acme Tools"));
        return exhibitor;
    }

    /** The appointment action, behind "more", then the date, time and duration pickers. */
    private static void requestAppointment(ExhibitorInfoActivity exhibitor) {
        exhibitor.findViewById(R.id.toolbar_more_btn).performClick();
        ArrayList<View> appointment = new ArrayList<>();
        // The entry is found by its label text, and get(0) throws if the menu shows no such entry.
        exhibitor.getWindow().getDecorView().findViewsWithText(appointment, exhibitor.getString(R.string.appointment_label), View.FIND_VIEWS_WITH_TEXT);
        appointment.get(0).performClick();
        pickDateTimeAndDuration(2, 10);
    }

    /** The date, time and duration pickers, on June day, 2027 at hour for 15 minutes. */
    private static void pickDateTimeAndDuration(int day, int hour) {
        // Each positive button opens the next picker, so the idle after each click is what lets
        // the next dialog become the latest one.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, so 5 is the sixth month.
        date.updateDate(2027, 5, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        AlertDialog duration = (AlertDialog) ShadowDialog.getLatestDialog();
        // The duration dialog is accepted with its preselected choice, which the tests expect to
        // be 15 minutes, that is 900000 ms.
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
    }

    /** A date picker whose earliest day is yesterday offers yesterday, not from now on only. */
    @Test
    public void datePickerOffersItsEarliestDay() {
        Calendar yesterday = TimeUtils.getCalendar();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        BoundedDatePickerDialog dialog = new BoundedDatePickerDialog(TestDevice.prepare(), null, yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH), yesterday, null);
        // The minimum has to fall before yesterday at the current clock time, for example at the
        // start of that day; a minimum equal to that instant would fail.
        assertTrue(dialog.getDatePicker().getMinDate() < yesterday.getTimeInMillis());
    }

    @Test
    public void exhibitorAppointmentIsRequestedSentAndShownInMySchedule() {
        TestDevice.prepare();
        ExhibitorInfoActivity exhibitor = openAcmeTools("Gomez", "500103");
        requestAppointment(exhibitor);
        // Sends the pending request, so the row is expected to be updated afterwards.
        runRequestedSync();
        // AppointmentSender stored the stand-in's uid for the request.
        Cursor row = exhibitor.getContentResolver().query(AttendeeContract.AppointmentContract.CONTENT_URI,
                new String[]{"uid", "dirty"}, "exhibitorUid=?", new String[]{"e1"}, null);
        assertTrue(row.moveToFirst());
        // A uid starting with "a" and a dirty flag of 0 mark a row the sync has sent. The uid is
        // the failure message, to show what was stored instead.
        assertTrue(row.getString(0), row.getString(0).startsWith("a") && row.getInt(1) == 0);
        row.close();

        HomeActivity home = HomeMenu.open("myschedule");
        RecyclerView list = scheduleShowing(home, "Acme Tools");
        assertTrue(HomeMenu.texts(list).toString(), HomeMenu.texts(list).contains("Sent"));
        assertTrue(HomeMenu.click(list, "Acme Tools"));
        // Robolectric records the started intent instead of launching it, so the detail screen is
        // built from that intent below.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AppointmentInfoActivity.class.getName(), next.getComponent().getClassName());
        AppointmentInfoActivity info = Robolectric.buildActivity(AppointmentInfoActivity.class, next).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(info.getWindow().getDecorView()).contains("Acme Tools"));
        String texts = HomeMenu.texts(info.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains(info.getString(R.string.appointment_status_pending)));
        // The expected range follows from the picks in requestAppointment: day 2 at hour 10, plus
        // the 15-minute duration.
        assertTrue(texts, texts.contains("Wed, Jun 02, 2027, 10:00 AM - 10:15 AM"));
        assertTrue(texts, texts.contains(info.getString(R.string.booth_number_label) + " 101"));
    }

    @Test
    public void personalAppointmentOpensFromMyScheduleAndIsCancelled() {
        TestDevice.prepare();
        TestDevice.signIn("Gomez", "500103");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myschedule");
        // The menu click only records the intent for the add screen, which the next line builds.
        shadowOf(home).clickMenuItem(R.id.add_personal_appt_menu_item);
        AddPersonalAppointmentActivity add = Robolectric.buildActivity(AddPersonalAppointmentActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.personal_appointment_title_edit)).setText("Lunch with Ana");
        ((EditText) add.findViewById(R.id.personal_appointment_description_edit)).setText("At the food court");
        add.findViewById(R.id.personal_appointment_save_button).performClick();

        // My Schedule is opened again after saving, so the list is read after the new row exists.
        home = HomeMenu.open("myschedule");
        assertTrue(HomeMenu.click(scheduleShowing(home, "Lunch with Ana"), "Lunch with Ana"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PersonalAppointmentInfoActivity.class.getName(), next.getComponent().getClassName());
        PersonalAppointmentInfoActivity info = Robolectric.buildActivity(PersonalAppointmentInfoActivity.class, next).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(info.getWindow().getDecorView()).contains("Lunch with Ana"));
        String texts = HomeMenu.texts(info.getWindow().getDecorView()).toString();
        // The " - " is the separator of a start and end time range, so this checks that times are
        // shown as well.
        assertTrue(texts, texts.contains("At the food court") && texts.contains(" - "));

        info.findViewById(R.id.personal_appointment_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertTrue(info.isFinishing());
        Cursor row = info.getContentResolver().query(AttendeeContract.AppointmentContract.CONTENT_URI,
                new String[]{"status"}, "title=?", new String[]{"Lunch with Ana"}, null);
        assertTrue(row.moveToFirst());
        // After cancelling, the test expects the stored status to be 5.
        assertEquals(5, row.getInt(0));
        row.close();

        // Opened again, the cancelled appointment offers Delete, which asks first and then closes.
        PersonalAppointmentInfoActivity again = Robolectric.buildActivity(PersonalAppointmentInfoActivity.class, next).setup().get();
        View delete = again.findViewById(R.id.personal_appointment_delete);
        TestDevice.idleUntil(() -> delete.getVisibility() == View.VISIBLE);
        // Remembers the dialog shown before Delete, so the check below can tell whether Delete
        // opened a new one.
        Dialog cancel = ShadowDialog.getLatestDialog();
        delete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame("Delete opened no dialog", cancel, confirm);
        assertEquals(again.getString(R.string.delete_appointment_alert_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void twoPersonalAppointmentsSentTogetherKeepTheirOwnUids() {
        TestDevice.prepare();
        // Baker: the stand-in keeps both appointments, and no schedule test signs him in.
        TestDevice.signIn("Baker", "500104");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myschedule");
        // Both appointments are saved before a single sync, so they travel together in one send.
        for (String title : new String[]{"Coffee with Bo", "Call with Cy"}) {
            shadowOf(home).clickMenuItem(R.id.add_personal_appt_menu_item);
            AddPersonalAppointmentActivity add = Robolectric.buildActivity(AddPersonalAppointmentActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            ((EditText) add.findViewById(R.id.personal_appointment_title_edit)).setText(title);
            add.findViewById(R.id.personal_appointment_save_button).performClick();
        }
        runRequestedSync();

        Cursor rows = home.getContentResolver().query(AttendeeContract.AppointmentContract.CONTENT_URI,
                new String[]{"uid"}, "type='p'", null, null);
        java.util.Set<String> uids = new java.util.HashSet<>();
        while (rows.moveToNext()) {
            uids.add(rows.getString(0));
        }
        rows.close();
        assertEquals(uids.toString(), 2, uids.size());
    }

    @Test
    public void exhibitorAppointmentBookedOfflineIsStoredWithItsTime() {
        Application app = TestDevice.prepare();
        // Not Gomez: the stand-in keeps the request the first test sends for her and e1.
        ExhibitorInfoActivity exhibitor = openAcmeTools("Patel", "500102");
        // Offline, Save shows the no-connection notice; the appointment is stored once it closes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        requestAppointment(exhibitor);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(exhibitor.getString(R.string.no_connection_message), shadowOf(notice).getMessage().toString());
        // Closing the notice is what stores the appointment offline.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();

        Cursor row = exhibitor.getContentResolver().query(AttendeeContract.AppointmentContract.CONTENT_URI,
                new String[]{"dateString", "dateTime", "endDateTime", "status", "type"}, "exhibitorUid=?", new String[]{"e1"}, null);
        assertTrue("no appointment stored for e1", row.moveToFirst());
        assertEquals("Wed, Jun 02, 2027", row.getString(0));
        // 15 minutes is 15 × 60000 = 900000 ms between the stored start and end.
        assertEquals(15 * 60000, row.getLong(2) - row.getLong(1));
        // The test expects an offline request to be stored with status 1 and type "e".
        assertEquals(1, row.getInt(3));
        assertEquals("e", row.getString(4));
        row.close();
    }

    /** An exhibitor appointment as the sync stores it, opened on its detail screen. */
    private static AppointmentInfoActivity openAppointment(String uid, String exhibitorUid, int status) {
        // The detail screen finds the appointment by the row id passed in the "appointment_id"
        // extra.
        return Robolectric.buildActivity(AppointmentInfoActivity.class,
                new Intent().putExtra("appointment_id", storeAppointment(uid, exhibitorUid, status))).setup().get();
    }

    /** An exhibitor appointment as the sync stores it; its row id. */
    private static int storeAppointment(String uid, String exhibitorUid, int status) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("exhibitorUid", exhibitorUid);
        values.put("type", "e");
        values.put("status", status);
        values.put("dateString", "Wed, Jun 02, 2027");
        values.put("dateTime", 1811930400000L);
        // The end is 900000 ms, that is 15 minutes, after the start.
        values.put("endDateTime", 1811931300000L);
        ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();
        resolver.insert(AttendeeContract.AppointmentContract.CONTENT_URI, values);
        // The row id is read back by uid, and the try-with-resources block closes the cursor. If
        // no row matches, getInt throws and the test fails.
        try (Cursor row = resolver.query(AttendeeContract.AppointmentContract.buildUidUri(uid), new String[]{"_id"}, null, null, null)) {
            row.moveToFirst();
            return row.getInt(0);
        }
    }

    @Test
    public void appointmentOfAnExhibitorNotLoadedYetShowsItsStatusAndActions() {
        TestDevice.prepare();
        TestDevice.signIn("Gomez", "500103");
        // e9 has no row here (as no exhibitor has before the first catalog download).
        AppointmentInfoActivity info = openAppointment("a901", "e9", 2);
        String texts = HomeMenu.texts(info.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains(info.getString(R.string.appointment_status_confirmed)));
        assertEquals(View.GONE, info.findViewById(R.id.exhibitor_appointment_accept).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.exhibitor_appointment_calendar).getVisibility());
        // Its calendar action asks, then adds the appointment to the device calendar.
        CalendarExportTest.DeviceCalendar calendar = Robolectric.buildContentProvider(CalendarExportTest.DeviceCalendar.class)
                .create("com.android.calendar").get();
        info.findViewById(R.id.exhibitor_appointment_calendar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDevice.idle();
        assertEquals(1, calendar.events.size());
        // The exported event starts at the stored dateTime.
        assertEquals(1811930400000L, (long) calendar.events.get(0).getAsLong("dtstart"));
    }

    @Test
    public void aStatusChangeOnTheScreenLeavesOnlyTheNewStatusActions() {
        TestDevice.prepare();
        TestDevice.signIn("Gomez", "500103");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // Rescheduled, a confirmed appointment is pending again and can't go to the calendar.
        AppointmentInfoActivity info = openAppointment("a902", "e1", 2);
        View calendar = info.findViewById(R.id.exhibitor_appointment_calendar);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        info.findViewById(R.id.exhibitor_appointment_reschedule).performClick();
        pickDateTimeAndDuration(3, 11);
        String texts = HomeMenu.texts(info.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains(info.getString(R.string.appointment_status_pending)));
        // The same view reference is checked after the reschedule, so this proves the open screen
        // updated in place.
        assertEquals(View.GONE, calendar.getVisibility());

        // Accepted, a request shows as confirmed, with the calendar instead of accept and decline.
        AppointmentInfoActivity request = openAppointment("a903", "e1", 0);
        request.findViewById(R.id.exhibitor_appointment_accept).performClick();
        texts = HomeMenu.texts(request.getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains(request.getString(R.string.appointment_status_confirmed)));
        assertEquals(View.GONE, request.findViewById(R.id.exhibitor_appointment_accept).getVisibility());
        assertEquals(View.GONE, request.findViewById(R.id.exhibitor_appointment_reject).getVisibility());
        assertEquals(View.VISIBLE, request.findViewById(R.id.exhibitor_appointment_calendar).getVisibility());
    }

    @Test
    public void anAppointmentWhoseStatusChangesOnTheServerIsAnnouncedInTheInbox() {
        TestDevice.prepare();
        TestDevice.signIn("Gomez", "500103");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // a904 starts at status 1 and a905 at status 2, so the response below changes only a904.
        storeAppointment("a904", "e1", 1);
        storeAppointment("a905", "e1", 2);
        // Acme Tools confirmed a904; a905 was confirmed before.
        String times = "\"start_date\": 1811930400000, \"end_date\": 1811931300000";
        // ResponseHolder is an inner class, so it needs an enclosing JsonWebServiceDao instance to
        // be created.
        JsonWebServiceDao.ResponseHolder holder = new JsonWebServiceDao().new ResponseHolder();
        holder.stream = new ByteArrayInputStream(("{\"updateId\": 9, \"exhAppt\": ["
                + "{\"uid\": \"a904\", \"exhibitor\": \"e1\", " + times + ", \"status\": \"2\"},"
                + "{\"uid\": \"a905\", \"exhibitor\": \"e1\", " + times + ", \"status\": \"2\"}]}").getBytes());
        // Feeds the JSON straight to the sync's result handler, so no network call is made.
        new AppointmentSync().onResult(holder);

        Cursor messages = AttendeeApp.getAppContext().getContentResolver().query(
                AttendeeContract.BroadcastMessageContract.CONTENT_URI, new String[]{"uid", "body"}, "subject=?",
                new String[]{"Appointment Status Update"}, null);
        // Only a904's status changed, so exactly one status message is expected.
        assertEquals(1, messages.getCount());
        messages.moveToFirst();
        assertEquals("a9042", messages.getString(0));
        // The body begins with the exhibitor's name and then the appointment's date string, joined
        // by HTML line breaks.
        assertTrue(messages.getString(1), messages.getString(1).startsWith("Acme Tools<br/>Wed, Jun 02, 2027<br/>"));
        messages.close();
    }
}
