package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.MessageViewActivity;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.BroadcastMessageWebAction;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J16: the broadcast messages inbox and one message opened from it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void inboxListsSyncedMessagesAndOpeningOneMarksItRead() {
        TestDevice.prepare();
        new BroadcastMessageWebAction().sendSync();
        // As the summary notification opens it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("messages", true)).setup().get();
        ListView list = home.findViewById(R.id.messages_list_view);
        TestDevice.idleUntil(() -> list.getCount() == 2);
        String shown = String.join("|", HomeMenu.texts(list));
        assertTrue(shown, shown.contains("Welcome") && shown.contains("Keynote moved"));

        View row = list.getChildAt(0);
        String subject = ((TextView) row.findViewById(R.id.messageSubject_TextView)).getText().toString();
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 12, 10, 0));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());

        MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
        TextView subjectView = view.findViewById(R.id.message_subject_text_view);
        TestDevice.idleUntil(() -> subjectView.getText().length() > 0);
        assertEquals(subject, subjectView.getText().toString());
        try (Cursor c = view.getContentResolver().query(AttendeeContract.BroadcastMessageContract.CONTENT_URI,
                null, "uid=?", new String[] {open.getStringExtra("uid")}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("read")));
            assertEquals(1, c.getInt(c.getColumnIndex("dirty")));
        }
    }
}
