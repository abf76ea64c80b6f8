package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.util.AttendeeListDbUpdater;
import com.dranovio.attendee.util.DatabaseUnzipper;
import com.dranovio.csattendee.e685a.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J14: the attendee community directory, an attendee's profile and a connection request. */
@RunWith(RobolectricTestRunner.class)
public class AttendeeCommunityTest {

    /** The card at position i, scrolled into view as a user scrolls the list. */
    public static View card(RecyclerView list, int i) {
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(i);
    }

    /** The texts of every card, one line each. */
    static String cards(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.append(String.join("|", HomeMenu.texts(card(list, i)))).append('\n');
        }
        return out.toString();
    }

    @Test
    public void directoryOpensAProfileThatSendsAConnectionRequest() throws Exception {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = HomeMenu.open("appcommunity");
        RecyclerView list = home.findViewById(R.id.user_profile_recycler_view);
        TestDevice.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // Maria Gomez has not opted in to the directory.
        String shown = cards(list);
        assertTrue(shown, shown.contains("Raj Patel") && shown.contains("Tom Baker") && !shown.contains("Maria"));

        // Raj Patel's card, the second, tapped on its main area.
        card(list, 1).findViewById(R.id.mainLayout).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        while (!profile.getComponent().getClassName().equals(ProfileActivity.class.getName())) {
            profile = shadowOf(home).getNextStartedActivity();
        }
        assertEquals("500102", profile.getStringExtra("token"));
        assertEquals("1002", profile.getStringExtra("uid"));

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        TextView name = activity.findViewById(R.id.profile_name);
        TestDevice.idleUntil(() -> name.getText().length() > 0);
        assertEquals("Raj Patel", name.getText().toString().trim());
        // The profile lays out its action buttons one second after it opens.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        TextView connect = activity.findViewById(R.id.action_one_btn);
        assertEquals("Connection", connect.getText().toString());
        connect.performClick();
        yes(activity.getSupportFragmentManager());
        // The request is stored and handed to the web service, which gives the connection its uid.
        TestDevice.idleUntil(() -> "REQUESTED/0".equals(connection(app, "1002")));

        // Tom Baker asks Raj too, from his card. Raj, on another device, declines Tom's request and
        // blocks Ann's from their cards; both reach the web service, and Tom sees himself declined.
        TestDevice.anotherDevice();
        TestDevice.signIn("Baker", "500104");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        home = HomeMenu.open("appcommunity");
        card(home, "Raj Patel").findViewById(R.id.cardItemActionButtonFirst).performClick();
        yes(home.getSupportFragmentManager());
        TestDevice.idleUntil(() -> "REQUESTED/0".equals(connection(app, "1002")));
        TestDevice.anotherDevice();
        TestDevice.signIn("Patel", "500102");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        home = HomeMenu.open("appcommunity");
        card(home, "Tom Baker").findViewById(R.id.cardItemActionButtonSecond).performClick();
        yes(home.getSupportFragmentManager());
        TestDevice.idleUntil(() -> "IDENIED/0".equals(connection(app, "1004")));
        card(home, "Ann Lee").findViewById(R.id.cardItemActionButtonThird).performClick();
        yes(home.getSupportFragmentManager());
        TestDevice.idleUntil(() -> "IBLOCKED/0".equals(connection(app, "1001")));
        TestDevice.anotherDevice();
        TestDevice.signIn("Baker", "500104");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        assertEquals("YDENIED/0", connection(app, "1002"));
    }

    /**
     * Raj Patel asks Tom Baker to connect from Tom's card. Tom, signing in afterwards on another
     * device, gets the request with the sync and accepts it on Raj's card; with the show's limit
     * of one approved connection (event.json), his request to Ann Lee is refused both from her card
     * and from her profile.
     */
    @Test
    public void cardRequestReachesADeviceSignedInLaterAndTheLimitRefusesMore() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Patel", "500102");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = HomeMenu.open("appcommunity");
        View tom = card(home, "Tom Baker");
        tom.findViewById(R.id.cardItemActionButtonFirst).performClick();
        yes(home.getSupportFragmentManager());
        TestDevice.idleUntil(() -> "REQUESTED/0".equals(connection(app, "1004")));

        TestDevice.anotherDevice();
        TestDevice.signIn("Baker", "500104");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        assertEquals("PENDING/0", connection(app, "1002"));
        home = HomeMenu.open("appcommunity");
        card(home, "Raj Patel").findViewById(R.id.cardItemActionButtonFirst).performClick();
        yes(home.getSupportFragmentManager());
        TestDevice.idleUntil(() -> "APPROVED/0".equals(connection(app, "1002")));

        ShadowToast.reset();
        home = HomeMenu.open("appcommunity");
        View ann = card(home, "Ann Lee");
        ann.findViewById(R.id.cardItemActionButtonFirst).performClick();
        assertEquals(home.getString(R.string.attendee_limit_msg), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ProfileActivity profile = profile(home, ann);
        profile.findViewById(R.id.action_one_btn).performClick();
        assertEquals(home.getString(R.string.attendee_limit_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(null, connection(app, "1001"));
    }

    /**
     * A directory of one: once the attendee list is stored, Raj Patel and Tom Baker have opted
     * out (Maria Gomez never opted in), so Ann Lee's directory holds her own card only.
     */
    @Test
    public void aDirectoryOfOneAttendeeShowsItsCard() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeMenu.start();
        TestDevice.idleUntil(() -> optedIn(app) == 3);
        ContentValues optedOut = new ContentValues();
        optedOut.put("optInFlag", 0);
        app.getContentResolver().update(AttendeeContract.AttendeeDataContract.CONTENT_URI, optedOut, "uid IN ('1002','1004')", null);
        HomeActivity home = HomeMenu.open("appcommunity");
        RecyclerView list = home.findViewById(R.id.user_profile_recycler_view);
        // The list has loaded once its progress bar is gone.
        View progress = home.findViewById(R.id.attendee_action_progress);
        TestDevice.idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(cards(list), cards(list).startsWith("Ann Lee"));
    }

    /** An attendee-list archive cut off part way leaves no database for the import to read. */
    @Test
    public void anAttendeeListArchiveCutOffLeavesNoDatabase() throws Exception {
        Application app = TestDevice.prepare();
        byte[] database = new byte[65536];
        new Random(1).nextBytes(database);
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(archive)) {
            out.write(database);
        }
        try (FileOutputStream out = app.openFileOutput("CSAttendeeList.db.gz", 0)) {
            out.write(archive.toByteArray(), 0, archive.size() / 2);
        }
        DatabaseUnzipper.unzipDatabase("CSAttendeeList.db.gz");
        assertEquals(0, AttendeeListDbUpdater.dbFile.length());
    }

    /** The number of stored attendees who have opted in to the directory. */
    static int optedIn(Application app) {
        try (Cursor c = app.getContentResolver().query(AttendeeContract.AttendeeDataContract.CONTENT_URI, null, "optInFlag=1", null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** The laid-out card of the attendee list showing this name, once the list has it. */
    static View card(HomeActivity home, String name) {
        RecyclerView list = home.findViewById(R.id.user_profile_recycler_view);
        TestDevice.idleUntil(() -> cards(list).contains(name));
        int i = 0;
        while (!String.join("|", HomeMenu.texts(card(list, i))).contains(name)) {
            i++;
        }
        return card(list, i);
    }

    /** The profile that the card's main area opens, with its action buttons laid out. */
    static ProfileActivity profile(HomeActivity home, View card) {
        card.findViewById(R.id.mainLayout).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(ProfileActivity.class.getName())) {
            next = shadowOf(home).getNextStartedActivity();
        }
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        TextView name = activity.findViewById(R.id.profile_name);
        TestDevice.idleUntil(() -> name.getText().length() > 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Answers the confirm popup shown under this fragment manager with yes. */
    static void yes(FragmentManager fragments) {
        TestDevice.idle();
        DialogFragment popup = popup(fragments);
        View yes = popup.getDialog().findViewById(R.id.primary_action_textview);
        long now = SystemClock.uptimeMillis();
        yes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        yes.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static DialogFragment popup(FragmentManager fragments) {
        for (Fragment f : fragments.getFragments()) {
            DialogFragment popup = f instanceof DialogFragment ? (DialogFragment) f : popup(f.getChildFragmentManager());
            if (popup != null) {
                return popup;
            }
        }
        return null;
    }

    /** Status and dirty flag of the stored connection with this attendee. */
    static String connection(Application app, String attendeeUid) {
        try (Cursor c = app.getContentResolver().query(AttendeeContract.MyConnectionContract.CONTENT_URI, null,
                "connectionUid=? AND uid<>''", new String[] {attendeeUid}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("status")) + "/" + c.getInt(c.getColumnIndex("isDirty")) : null;
        }
    }
}
