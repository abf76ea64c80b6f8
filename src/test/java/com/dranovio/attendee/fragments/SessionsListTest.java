package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dranovio.attendee.EventInfoActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SessionDetailsTest;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J7: the "sessions" menu item lists the synced sessions; a card opens the session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class SessionsListTest {

    @Test
    public void sessionsMenuListsSyncedSessionsAndOpensOne() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("sessions");
        RecyclerView list = home.findViewById(R.id.sessions_recycler_view);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(list);
            return HomeMenu.texts(list).contains("Retail Trends");
        });
        List<String> texts = HomeMenu.texts(list);
        assertTrue(texts.indexOf("Opening Keynote") < texts.indexOf("Fastener Workshop"));
        assertTrue(texts.contains("Speaker: Grace Hopper"));

        assertTrue(HomeMenu.click(list, "Opening Keynote"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("s1", next.getStringExtra("session_uid"));
    }
}
