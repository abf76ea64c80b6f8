/*
 * Walks the new-chat path after a sign-in, a sync and a storage permission grant. Connection c9 is
 * first marked accepted. The home screen is then started and held until chat is enabled and the
 * dashboard has loaded again. The chat section's add item then opens the friends list. Clicking
 * the connection's row must start a conversation carrying that receiver uid and connection uid.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ChatConversationActivity;
import com.dranovio.attendee.DashboardManager;
import com.dranovio.attendee.FriendsListActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J15: a new chat starts from the list of approved connections. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class NewChatTest {

    @Test
    public void newChatListsApprovedConnectionsAndOpensTheConversation() {
        Application app = TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // ChatTest's helper marks connection c9 accepted, so the friends list has an approved
        // connection to show.
        ChatTest.rajAccepted(app, "c9");

        // The home screen turns chat on from the user's features; the menu lists it from the
        // dashboard's next load, which the static data sync (of a start or a refresh) makes.
        HomeActivity home = HomeMenu.start();
        // Chat must be enabled before the static sync, because the next dashboard load is what
        // lists it in the menu.
        TestDevice.idleUntil(() -> AttendeeApp.isChatEnabled());
        WebActionRunner.syncStaticData();
        TestDevice.idleUntil(() -> DashboardManager.loaded);
        HomeMenu.choose(home, "chat");
        shadowOf(home).clickMenuItem(R.id.add_chat_menu_item);
        Intent next = shadowOf(home).getNextStartedActivity();
        FriendsListActivity friends = Robolectric.buildActivity(FriendsListActivity.class, next).setup().get();
        RecyclerView list = friends.findViewById(R.id.user_profile_recycler_view);
        // The trailing space is part of the row's shown text, so it is matched exactly.
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Raj Patel "));
        HomeMenu.click(list, "Raj Patel ");
        Intent chat = shadowOf(friends).getNextStartedActivity();
        assertEquals(ChatConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1002", chat.getStringExtra("ReceiverUID"));
        // The conversation gets the connection's uid, so the chat opens on c9.
        assertEquals("c9", chat.getStringExtra("ConUID"));
    }
}
