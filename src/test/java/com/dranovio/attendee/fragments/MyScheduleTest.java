/*
 * Exercises the My Schedule screen of the home activity after a sign-in and a sync. Sessions are
 * put on the schedule through a device helper, and the screen is opened by its menu key. Each test
 * lays the RecyclerView out on every poll until the wanted card shows, and only then checks its
 * texts. One test adds a personal appointment through its own activity. Another reads the category
 * badges on session cards, then deletes the category rows and checks the list still loads without
 * badges. A third checks the speakers, child sessions and parent shown on cards. Two helpers find
 * a card by title and turn its visible badges into comparable strings.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranovio.attendee.AddPersonalAppointmentActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SessionDetailsTest;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J10: My Schedule lists the attendee's sessions and the personal appointments they add. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class MyScheduleTest {

    @Test
    public void myScheduleShowsAddedSessionAndPersonalAppointment() {
        TestDevice.prepare();
        TestDevice.signIn("Gomez", "500103");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        TestDevice.addToSchedule("s2");

        // The schedule is opened by its menu key, and the add-appointment menu item must start
        // AddPersonalAppointmentActivity.
        HomeActivity home = HomeMenu.open("myschedule");
        shadowOf(home).clickMenuItem(R.id.add_personal_appt_menu_item);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AddPersonalAppointmentActivity.class.getName(), next.getComponent().getClassName());
        AddPersonalAppointmentActivity addAppointment = Robolectric.buildActivity(AddPersonalAppointmentActivity.class, next).setup().get();
        ((EditText) addAppointment.findViewById(R.id.personal_appointment_title_edit)).setText("Lunch with Ana");
        // Saving with only a title must finish the screen.
        addAppointment.findViewById(R.id.personal_appointment_save_button).performClick();
        assertTrue(addAppointment.isFinishing());

        // The schedule is opened again so its list is built with the new appointment.
        home = HomeMenu.open("myschedule");
        RecyclerView list = home.findViewById(R.id.myScheduleList);
        TestDevice.idleUntil(() -> {
            // Laying out on each poll binds cards that arrived after the data loaded, so texts can
            // read them.
            SessionDetailsTest.layout(list);
            return HomeMenu.texts(list).contains("Lunch with Ana");
        });
        // The session added before the appointment is still listed next to it.
        assertTrue(HomeMenu.texts(list).contains("Fastener Workshop"));
        // The appointment card's calendar button has its word.
        assertEquals(home.getString(R.string.calendar), ((TextView) list.findViewById(R.id.calendarButton)).getText().toString());
    }

    /**
     * The badges of the event's banner categories on the session cards: "On my list" on each of the
     * attendee's sessions and "Added by host" on the one it matches, in their own colour with a
     * glyph; with no category the list still loads, with no badge.
     */
    @Test
    public void sessionCardsShowTheirCategoryBadgesAndLoadWithoutAny() {
        TestDevice.prepare();
        TestDevice.signIn("Gomez", "500103");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        TestDevice.addToSchedule("s2");
        // A second session is added so that one card has two badges and the other has one.
        TestDevice.addToSchedule("s70");

        HomeActivity home = HomeMenu.open("myschedule");
        RecyclerView list = home.findViewById(R.id.myScheduleList);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(list);
            // Badges can show after the card itself, so the wait is on the badge count rather than
            // on the title.
            return badges(list, "Rivet Bonding Lab").size() == 2;
        });
        assertEquals(new HashSet<>(Arrays.asList("On my list #6a1b9a glyph", "Added by host #2e7d32 glyph")), badges(list, "Rivet Bonding Lab"));
        // Fastener Workshop carries only the badge every scheduled session has.
        assertEquals(new HashSet<>(Arrays.asList("On my list #6a1b9a glyph")), badges(list, "Fastener Workshop"));

        // Deleting every category row leaves the cards nothing to badge.
        home.getContentResolver().delete(AttendeeContract.FilterMasterContract.CONTENT_URI, null, null);
        RecyclerView bare = HomeMenu.open("myschedule").findViewById(R.id.myScheduleList);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(bare);
            return HomeMenu.texts(bare).contains("Rivet Bonding Lab");
        });
        // An empty set proves that no badge slot is shown while the card itself has loaded.
        assertEquals(new HashSet<String>(), badges(bare, "Rivet Bonding Lab"));
    }

    /**
     * Each session card names the session's speakers, a parent's child sessions and a child's
     * parent, each read from a query of its own.
     */
    @Test
    public void sessionCardsShowSpeakersChildSessionsAndParent() {
        TestDevice.prepare();
        TestDevice.signIn("Gomez", "500103");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // All three sessions are scheduled so that the keynote and both of its child sessions have
        // cards.
        for (String uid : new String[]{"s1", "s2", "s3"}) {
            TestDevice.addToSchedule(uid);
        }

        RecyclerView list = HomeMenu.open("myschedule").findViewById(R.id.myScheduleList);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(list);
            return card(list, "Retail Trends") != null;
        });
        View keynote = card(list, "Opening Keynote");
        assertTrue(HomeMenu.texts(keynote).contains("Speakers: Grace Hopper"));
        // The keynote card lists its child sessions in this order, for example "[Retail Trends,
        // Tool Safety Basics]".
        assertEquals("[Retail Trends, Tool Safety Basics]", HomeMenu.texts(keynote.findViewById(R.id.child_session_layout)).toString());
        assertTrue(HomeMenu.texts(card(list, "Fastener Workshop")).contains("Speakers: Luis Ortega"));
        // A child session's card names its parent session as well as its own speaker.
        assertTrue(HomeMenu.texts(card(list, "Retail Trends")).containsAll(Arrays.asList("Opening Keynote", "Speakers: Luis Ortega")));
    }

    /** The card of this session, or null while the list doesn't show it. */
    private static View card(RecyclerView list, String title) {
        // Only attached children are searched, so a card that has scrolled off or is not yet bound
        // yields null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.primary_session_title_textview);
            // Rows without a session title view, such as an appointment card, are skipped by the
            // null check.
            if (shown != null && title.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The badges shown on the card of this session, as text, colour and whether it has a glyph. */
    private static Set<String> badges(RecyclerView list, String title) {
        Set<String> out = new HashSet<>();
        View card = card(list, title);
        if (card == null) {
            // An empty set while the card is missing keeps the badge-count wait polling.
            return out;
        }
        for (int id : new int[]{R.id.BannerCategoryOneTxt, R.id.BannerCategoryTwoTxt, R.id.BannerCategoryThreeTxt, R.id.BannerCategoryFourTxt}) {
            TextView badge = card.findViewById(id);
            // isShown needs the badge and every ancestor to be visible, so a slot inside a hidden
            // layout is left out.
            if (badge.isShown()) {
                // Masking with 0xffffff drops alpha: a colour 0xFF6A1B9A becomes " #6a1b9a", and "
                // glyph" is added when the left compound drawable is set.
                out.add(badge.getText() + String.format(" #%06x", badge.getCurrentTextColor() & 0xffffff)
                        + (badge.getCompoundDrawables()[0] != null ? " glyph" : ""));
            }
        }
        return out;
    }
}
