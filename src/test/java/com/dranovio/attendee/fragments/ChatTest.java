package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.dranovio.attendee.ChatConversationActivity;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J15: a chat conversation, up to the socket. No socket.io chat server runs here (chatURL points at
 * a port of this machine where none listens), so a sent message stays stored as waiting to sync.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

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

    /** Text and needsToSync flag of the stored message. */
    static String stored(Application app) {
        try (Cursor c = app.getContentResolver().query(AttendeeContract.ChatMessageContract.CONTENT_URI, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("message")) + "/" + c.getInt(c.getColumnIndex("needsToSync")) : null;
        }
    }
}
