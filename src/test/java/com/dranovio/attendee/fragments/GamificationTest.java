/*
 * Plays the booth hunt from the home screen. openGame signs in, opens the gamification item and
 * waits for its booth list; tapScan presses Scan and takes the scanner intent it starts. Each scan
 * builds a CaptureActivity from that intent and feeds a booth code to onResult. The tests then
 * read the dialogs it shows and the provider's session rows. A last test checks that another
 * attendee gets no game.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.dranovio.attendee.CaptureActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SessionDetailsTest;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.function.Predicate;

/** The booth hunt: the "gamification" menu item, shown to attendees whose registration plays it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class GamificationTest {

    /** Lee's booth hunt, once its cards, each as tall as its content, meet {@code ready}. */
    private static GamificationFragment openGame(Predicate<RecyclerView> ready) {
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("gamification");
        // The game is the fragment in frameLayoutContainer; the cast fails if another fragment is
        // there.
        GamificationFragment game = (GamificationFragment) home.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer);
        RecyclerView booths = game.getView().findViewById(R.id.gamification_booths_recyclerview);
        // Layout runs on every poll, so ready is tested against the rows bound up to then rather
        // than a stale child count.
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(booths);
            return ready.test(booths);
        });
        return game;
    }

    /** Taps Scan: the scanner's intent, with its sound playable. */
    private static Intent tapScan(GamificationFragment game) {
        game.getView().findViewById(R.id.scan_exhibitor_btn).performClick();
        // Robolectric's media player needs info for a data source before it can play it. This
        // provider answers every source with a default MediaInfo, and it is set before the scanner
        // is built.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // getNextStartedActivity also removes the intent from the queue, so this returns the one
        // intent the tap started.
        return shadowOf(game.getActivity()).getNextStartedActivity();
    }

    @Test
    public void playerSeesTheGameAndScansItsBoothsToTheThreshold() {
        // The game's three booths and its session.
        GamificationFragment game = openGame(booths -> booths.getChildCount() == 4);
        HomeActivity home = (HomeActivity) game.getActivity();
        List<String> texts = HomeMenu.texts(game.getView().findViewById(R.id.gamification_booths_recyclerview));
        assertTrue(texts.toString(), texts.contains("Bolt Supply") && texts.contains("Opening Keynote"));

        // The show's threshold is three booths: the third scan ends the game.
        Intent scan = tapScan(game);
        // A fresh scanner is built from the same intent for each code, because the first two
        // scanners finish after their scan.
        String[] codes = {"CSI685|Acme Tools|101||e1", "CSI685|Bolt Supply|205||e2", "CSI685|Gomez Hardware|||e3"};
        for (int i = 0; i < codes.length; i++) {
            CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
            TestDevice.idle();
            capture.onResult(codes[i]);
            AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
            // The positive button of the dialog shown for the scanned booth confirms the scan and
            // leads to the progress check.
            added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The progress check runs in the background: the scanner closes or another dialog shows.
            TestDevice.idleUntil(() -> capture.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != added);
            // Below the threshold the scanner just closes.
            assertEquals(i < 2, capture.isFinishing());
        }
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The new dialog's message is the all-booths-visited string.
        assertEquals(home.getString(R.string.all_booth_visited_msg), shadowOf(done).getMessage().toString());
    }

    @Test
    public void scanningTheGamesSessionBoothRecordsTheSession() {
        GamificationFragment game = openGame(booths -> HomeMenu.texts(booths).contains("Opening Keynote"));

        // The session's booth code carries the session's uid where an exhibitor's code has the exhibitor's.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, tapScan(game)).setup().get();
        TestDevice.idle();
        capture.onResult("CSI685|Opening Keynote|||s1");
        AlertDialog added = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the session, and buildUidUri selects the session's row by uid s1, whose
        // isGamificationAdded must be 1.
        assertEquals("Opening Keynote visited.", shadowOf(added).getMessage().toString());
        try (Cursor session = game.getActivity().getContentResolver().query(AttendeeContract.SessionContract.buildUidUri("s1"),
                new String[] {"isGamificationAdded"}, null, null, null)) {
            assertTrue(session.moveToFirst());
            assertEquals(1, session.getInt(0));
        }
    }

    @Test
    public void attendeeWhoseRegistrationDoesNotPlayHasNoGame() {
        TestDevice.prepare();
        TestDevice.signIn("Patel", "500102");
        // This attendee's registration has no game, so the menu has no such item and the test
        // expects open to give null.
        assertNull(HomeMenu.open("gamification"));
    }
}
