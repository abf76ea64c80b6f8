package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.EventInfoActivity;
import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * J7: the "sessions" menu item lists the synced sessions; a card opens the session. The filter item
 * narrows the list to the sessions of a chosen value and widens it again when cleared. A card that
 * the list reuses shows only its own session's "Part of …" line, child sessions and banner
 * categories.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class SessionsListTest {

    /** A screen tall enough for the list's first three cards. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void sessionsMenuListsSyncedSessionsAndOpensOne() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("sessions");
        RecyclerView list = home.findViewById(R.id.sessions_recycler_view);
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Retail Trends"));
        List<String> texts = HomeMenu.texts(list);
        assertTrue(texts.indexOf("Opening Keynote") < texts.indexOf("Fastener Workshop"));
        assertTrue(texts.contains("Speaker: Grace Hopper"));
        // A card's second action is My Schedule's; the list offers no rating.
        View card = list.getChildAt(0);
        assertEquals(home.getString(R.string.my_session), ((TextView) card.findViewById(R.id.cardItemActionButtonSecond)).getText().toString());
        assertEquals(View.GONE, card.findViewById(R.id.cardItemActionButtonFirst).getVisibility());

        assertTrue(HomeMenu.click(list, "Opening Keynote"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("session_uid"));
    }

    /** Opens the filter screen from the list, lets pick run on it and hands its result back. */
    private static void filter(HomeActivity home, java.util.function.Consumer<FilterActivity> pick) {
        shadowOf(home).clickMenuItem(R.id.filter_menu_item);
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(2, request.getIntExtra("filterPageType", 0));
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
        pick.accept(filter);
        filter.findViewById(R.id.filter_apply_button).performClick();
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void filterListsTheSessionsOfAValueAndClearsAgain() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("sessions");
        RecyclerView list = home.findViewById(R.id.sessions_recycler_view);
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Retail Trends"));
        filter(home, screen -> {
            ListView groups = screen.findViewById(R.id.filter_group_list);
            TestDevice.idleUntil(() -> groups.getChildCount() > 0);
            assertEquals("Workshops", groups.getAdapter().getItem(0));
            groups.performItemClick(groups.getChildAt(0), 0, 0);
            TestDevice.idle();
            // The values load 300 ms after the group opens.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            ListView values = screen.findViewById(R.id.exhibitorFilterListView);
            TestDevice.idleUntil(() -> values.getChildCount() > 0);
            assertTrue(HomeMenu.texts(values).contains("Hands-on"));
            values.getChildAt(0).findViewById(R.id.filter_checkbox).performClick();
        });
        TestDevice.idleUntil(() -> !HomeMenu.texts(list).contains("Opening Keynote"));
        // The keynote's card now shows the workshop, without the keynote's child session.
        assertTrue(HomeMenu.texts(list).contains("Fastener Workshop"));
        assertFalse(HomeMenu.texts(list).toString(), HomeMenu.texts(list).contains("Retail Trends"));

        filter(home, screen -> screen.findViewById(R.id.filter_clear_button).performClick());
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Opening Keynote"));
        assertTrue(HomeMenu.texts(list).contains("Retail Trends"));
    }

    @Test
    public void scrolledBackCardsShowOnlyTheirOwnPartOfLineChildSessionsAndCategories() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("sessions");
        RecyclerView list = home.findViewById(R.id.sessions_recycler_view);
        // The list keeps the window's own, phone-sized height.
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Opening Keynote"));
        Set<String> seen = new HashSet<>();
        for (int direction : new int[]{1, -1}) {
            while (list.canScrollVertically(direction)) {
                list.scrollBy(0, direction * 400);
                // The "Part of …" line comes from a query of its own.
                TestDevice.idleUntil(() -> ownLinesOnly(list, seen));
            }
        }
        assertEquals(6, seen.size());
    }

    /**
     * Whether each card shown has "Part of …" only for a child session, with its parent's name, the
     * rows of its own child sessions alone, and banner categories only for a featured session or the
     * one added by the host.
     */
    private static boolean ownLinesOnly(RecyclerView list, Set<String> seen) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            String title = ((TextView) card.findViewById(R.id.primary_session_title_textview)).getText().toString();
            TextView partOf = card.findViewById(R.id.session_detail_part_session);
            String expected = title.equals("Retail Trends") || title.equals("Tool Safety Basics")
                    ? "Part of OPENING KEYNOTE"
                    : title.equals("Sealant Curing Q&A") ? "Part of RIVET BONDING LAB" : null;
            String children = title.equals("Opening Keynote") ? "[Retail Trends, Tool Safety Basics]"
                    : title.equals("Rivet Bonding Lab") ? "[Sealant Curing Q&A]" : "[]";
            boolean categories = title.equals("Fastener Workshop") || title.equals("Tool Safety Basics")
                    || title.equals("Rivet Bonding Lab");
            if (!Objects.equals(expected, partOf.getVisibility() == View.VISIBLE ? partOf.getText().toString() : null)
                    || categories != (card.findViewById(R.id.sessionCategoryLayout).getVisibility() == View.VISIBLE)
                    || !children.equals(HomeMenu.texts(card.findViewById(R.id.child_session_layout)).toString())) {
                return false;
            }
            seen.add(title);
        }
        return true;
    }
}
