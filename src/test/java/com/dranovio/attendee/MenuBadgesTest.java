package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J4: slide-menu items that count what waits for the attendee show the count on a badge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class MenuBadgesTest {

    /** Each counting menu item's title, with its badge (or "-" when hidden) and its list's form. */
    private static void badges(View v, Map<String, String> out) {
        if (v.getParent() instanceof View && ((View) v.getParent()).getId() == R.id.childMenuView) {
            TextView badge = v.findViewById(R.id.badge_count);
            if (badge != null) {
                boolean grid = ((android.support.v7.widget.RecyclerView) v.getParent()).getLayoutManager() instanceof GridLayoutManager;
                out.put(((TextView) v.findViewById(R.id.menuTitle)).getText().toString(),
                        (badge.getVisibility() == View.VISIBLE ? badge.getText() : "-") + (grid ? " grid" : " list"));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                badges(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void unreadMessagesAndConnectionRequestsShowOnBadges() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // From Tom Baker, with whom no other test connects Ann Lee: the sync hands her device the
        // connections that the web service keeps for her.
        ConnectionRequestNotificationTest.pushConnectionRequest(app, "c8", "500104", "1004", "Tom Baker");
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The community screen counts the requests on its notification badge; opening the home
        // screen also reads which community modules (chat) the event has.
        Toolbar actions = HomeMenu.open("appcommunity").findViewById(R.id.toolbar);
        TestDevice.idleUntil(() -> {
            android.view.MenuItem requests = actions.getMenu().findItem(R.id.notification_menu_item);
            return requests != null && " 1 ".equals(((TextView) requests.getActionView().findViewById(R.id.badge_txt)).getText().toString());
        });

        HomeActivity home = HomeMenu.start();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        View menu = home.findViewById(R.id.menuRootView);
        Map<String, String> found = new TreeMap<>();
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(menu);
            found.clear();
            badges(menu, found);
            return found.containsKey("Attendees") && found.containsKey("Messages");
        });
        // Chat, once the home screen has read that the event has it, shows no badge: nothing unread.
        assertEquals("1 grid", found.get("Attendees"));
        assertEquals("2 grid", found.get("Messages"));
        assertEquals("- list", found.getOrDefault("Chat", "- list"));
    }
}
