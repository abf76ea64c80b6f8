package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeCommunityTest;
import com.dranovio.attendee.AttendeeListActivity;
import com.dranovio.attendee.ChatConversationActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.MessengerService;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J15: chat conversations, with the chat server stand-in (stubs/chatservice) that chatURL points
 * at.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Before the home screen has enabled chat the messenger is not connected: a sent message waits. */
    @Test
    public void messageSentWhileDisconnectedIsStoredToSync() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // As the attendee list's chat button opens it.
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class,
                new Intent().putExtra("ReceiverUID", "1002").putExtra("ConUID", "c1")).setup().get();
        TestDevice.idle();
        EditText input = chat.findViewById(R.id.sendMsgEditText);
        input.setText("See you at booth 12");
        chat.findViewById(R.id.msgSendButton).performClick();
        TestDevice.idleUntil(() -> stored(app) != null);
        assertEquals("See you at booth 12/1", stored(app));
    }

    /**
     * Ann (1001) and Raj (1002), connected, chat through the chat server stand-in: Raj, a second
     * socket.io client here, wrote yesterday while Ann was offline; she gets it when her messenger
     * registers, answers twice from the conversation screen, Raj gets both and replies, and the
     * chat list shows the conversation.
     */
    @Test
    public void conversationGoesThroughTheChatServerToTheOtherAttendee() throws Exception {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rajAccepted(app, "c1");

        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket raj = IO.socket("http://localhost:18744/", options);
        BlockingQueue<String> toRaj = new LinkedBlockingQueue<>();
        raj.on("s_message", args -> toRaj.add(((JSONArray) args[0]).optJSONObject(0).optString("message")));
        raj.connect();
        call(raj, "c_adduser", new JSONObject().put("userId", "usr_1002").put("rooms", new JSONArray()));
        long yesterday = System.currentTimeMillis() - 86400000L;
        call(raj, "c_message", new JSONArray().put(fromRaj("Are you at the show?", yesterday)));

        // The home screen enables chat from the event's modules and starts the messenger; the
        // attendee list arrives.
        HomeMenu.start();
        TestDevice.idleUntil(() -> AttendeeApp.isChatEnabled() && attendees(app, "1002") > 0);
        // As the profile's chat button opens it.
        ChatConversationActivity chat = Robolectric.buildActivity(ChatConversationActivity.class, new Intent()
                .putExtra("ReceiverUID", "1002").putExtra("ConUID", "c1").putExtra("token", "500102")).setup().get();
        // The system starts the messenger service that the screen asked for.
        Robolectric.buildService(MessengerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        RecyclerView list = chat.findViewById(R.id.chatListView);
        TestDevice.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("Raj Patel", ((TextView) chat.findViewById(R.id.toolbar_textview)).getText().toString());
        send(chat, "See you at booth 12");
        send(chat, "It is by the door");
        assertEquals("See you at booth 12", toRaj.poll(10, TimeUnit.SECONDS));
        assertEquals("It is by the door", toRaj.poll(10, TimeUnit.SECONDS));
        call(raj, "c_message", new JSONArray().put(fromRaj("On my way", System.currentTimeMillis())));
        TestDevice.idleUntil(() -> list.getAdapter().getItemCount() == 4);
        String day = new SimpleDateFormat("MMMM d,yyyy").format(new Date(yesterday));
        assertEquals("[Are you at the show?@" + day + ", See you at booth 12@Today, It is by the door, On my way]", rows(list).toString());
        raj.disconnect();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("chat", true)).setup().get();
        RecyclerView chats = home.findViewById(R.id.chatMessagesList);
        TestDevice.idleUntil(() -> chats.getAdapter() != null && chats.getAdapter().getItemCount() == 1);
        View row = AttendeeCommunityTest.card(chats, 0);
        assertEquals("Raj Patel", ((TextView) row.findViewById(R.id.chatUserName)).getText().toString());
        row.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals("1002/c1", opened.getStringExtra("ReceiverUID") + "/" + opened.getStringExtra("ConUID"));
        AttendeeApp.getMessenger().disconnect();
    }

    /**
     * The two-tab community screen on the chat message list layout, which nothing in the app
     * starts: its tabs and the attendees under the first.
     */
    @Test
    public void attendeeListScreenShowsItsTabsAndTheAttendees() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeMenu.start();
        TestDevice.idleUntil(() -> attendees(app, "1002") > 0);
        AttendeeListActivity screen = Robolectric.buildActivity(AttendeeListActivity.class).setup().get();
        TabLayout tabs = screen.findViewById(R.id.userListTabs);
        assertEquals("All|My Connection", tabs.getTabAt(0).getText() + "|" + tabs.getTabAt(1).getText());
        RecyclerView list = screen.findViewById(R.id.user_profile_recycler_view);
        TestDevice.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(HomeMenu.texts(AttendeeCommunityTest.card(list, i)).get(0).trim());
        }
        assertEquals("[Ann Lee, Raj Patel, Tom Baker]", names.toString());
    }

    static int attendees(Application app, String uid) {
        try (Cursor c = app.getContentResolver().query(AttendeeContract.AttendeeDataContract.CONTENT_URI, null, "uid=?", new String[] {uid}, null)) {
            return c == null ? 0 : c.getCount();
        }
    }

    /** Emits an event as a socket.io client and waits for the server's answer. */
    static void call(Socket socket, String event, Object data) throws InterruptedException {
        CountDownLatch answered = new CountDownLatch(1);
        socket.emit(event, new Object[] {data}, args -> answered.countDown());
        assertTrue(answered.await(10, TimeUnit.SECONDS));
    }

    static JSONObject fromRaj(String text, long sentDate) throws Exception {
        return new JSONObject().put("chatId", "raj_" + System.nanoTime()).put("room", "convo_c1")
                .put("source", "usr_1002").put("target", "usr_1001").put("message", text).put("sentDate", sentDate);
    }

    static void send(ChatConversationActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.sendMsgEditText)).setText(text);
        chat.findViewById(R.id.msgSendButton).performClick();
        TestDevice.idle();
    }

    /** Each row's message, with its date header when it has one. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = AttendeeCommunityTest.card(list, i);
            TextView header = row.findViewById(R.id.chatMsgDateHeader);
            rows.add(((TextView) row.findViewById(R.id.chatUserMsg)).getText() + (header == null ? "" : "@" + header.getText()));
        }
        return rows;
    }

    /** Raj Patel (1002) has accepted the signed-in attendee, as the connection list sync stores it. */
    static void rajAccepted(Application app, String connectionUid) {
        ContentValues connection = new ContentValues();
        connection.put("uid", connectionUid);
        connection.put("connectionUid", "1002");
        connection.put("token", "500102");
        connection.put("status", "APPROVED");
        app.getContentResolver().insert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI), connection);
    }

    /** Text and needsToSync flag of the stored message. */
    static String stored(Application app) {
        try (Cursor c = app.getContentResolver().query(AttendeeContract.ChatMessageContract.CONTENT_URI, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("message")) + "/" + c.getInt(c.getColumnIndex("needsToSync")) : null;
        }
    }
}
