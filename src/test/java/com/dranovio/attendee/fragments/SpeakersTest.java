package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SessionDetailsTest;
import com.dranovio.attendee.SpeakerInfoActivity;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J9: the "speakers" menu item lists the synced speakers; a card opens the speaker's details and sessions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class SpeakersTest {

    @Test
    public void speakersMenuListsSpeakersAndOpensTheirDetails() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("speakers");
        RecyclerView list = home.findViewById(R.id.speaker_recycler_view);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(list);
            return HomeMenu.texts(list).contains("Grace Hopper");
        });
        assertTrue(HomeMenu.texts(list).contains("Acme Tools"));

        assertTrue(HomeMenu.click(list, "Grace Hopper"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SpeakerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p1", next.getStringExtra("uid"));

        SpeakerInfoActivity info = Robolectric.buildActivity(SpeakerInfoActivity.class, next).setup().get();
        View details = info.findViewById(R.id.speaker_info_recycler_view);
        TestDevice.idleUntil(() -> {
            if (details.getVisibility() != View.VISIBLE) {
                return false;
            }
            SessionDetailsTest.layout(details);
            return HomeMenu.texts(details).contains("Grace Hopper");
        });
        assertTrue(HomeMenu.texts(details).contains("Acme Tools"));
        // Below the speaker, the session where they speak.
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(details);
            return HomeMenu.texts(details).contains("Opening Keynote");
        });
    }

    /** A session of the attendee's own schedule carries the event's "On my list" banner category. */
    @Test
    public void speakersSessionShowsItsBannerCategory() {
        TestDevice.prepare();
        TestDevice.signIn("Patel", "500102");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // The attendee has put the speaker's session on their schedule.
        ContentValues mine = new ContentValues();
        mine.put("mine", true);
        RuntimeEnvironment.getApplication().getContentResolver().update(AttendeeContract.SessionContract.buildUidUri("s1"), mine, null, null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SpeakerInfoActivity.class).putExtra("uid", "p1");
        View details = Robolectric.buildActivity(SpeakerInfoActivity.class, open).setup().get().findViewById(R.id.speaker_info_recycler_view);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(details);
            return HomeMenu.texts(details).contains("Opening Keynote");
        });
        assertTrue(HomeMenu.texts(details).toString(), HomeMenu.texts(details).contains("On my list"));
    }

    /** A build for co-located shows (settings' showCodes) lists the speakers of all its shows, under a show picker. */
    @Test
    public void colocatedShowsListAllTheirSpeakers() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        ServerConfig.getInstance().showCodes = "A,B";
        HomeActivity home = HomeMenu.open("speakers");
        RecyclerView list = home.findViewById(R.id.speaker_recycler_view);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(list);
            return HomeMenu.texts(list).contains("Grace Hopper");
        });
        // The show picker is on the screen, at "All".
        Spinner shows = home.findViewById(R.id.colocationspinner);
        assertEquals("All", shows.getSelectedItem());
    }

    /** A link to a speaker not stored (not synced yet, or removed) opens an empty details screen. */
    @Test
    public void unknownSpeakerOpensEmptyDetails() {
        TestDevice.prepare();
        Intent link = new Intent(RuntimeEnvironment.getApplication(), SpeakerInfoActivity.class).putExtra("uid", "nope");
        SpeakerInfoActivity info = Robolectric.buildActivity(SpeakerInfoActivity.class, link).setup().get();
        RecyclerView details = info.findViewById(R.id.speaker_info_recycler_view);
        TestDevice.idleUntil(() -> details.getVisibility() == View.VISIBLE);
        // The list shows with its header row, which binds without a speaker, and no sessions.
        SessionDetailsTest.layout(details);
        assertEquals(1, details.getAdapter().getItemCount());
        assertFalse(info.isFinishing());
    }
}
