/*
 * Drives the broadcast-message flow end to end under Robolectric. A sync fills the messages, and
 * the inbox is then opened the way its notification opens it. A touch on the first row starts the
 * message view, which marks that message read and dirty. A sync adapter run then sends the read
 * flags once and clears the dirty marks. Next the stored messages and the saved update id are
 * wiped to stand for the attendee's second install, a sync runs again, and only the opened
 * message's row may be drawn in the read colour. Sent flags are counted from log lines, which pile
 * up over the whole test.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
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
import com.dranovio.attendee.sync.AttendeeSyncAdapter;
import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.sync2.BroadcastMessageWebAction;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

/** J16: the broadcast messages inbox, one message opened from it and its read state sent. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Authority for both the sync-status lookup and the adapter run, so the adapter gets the
     * extras recorded for this account and authority.
     */
    private static final String AUTHORITY = "com.dranovio.csattendee.e685a";

    /** How many times the app has sent the read flags to the event web service. */
    private static long flagsSent() {
        // Counts log lines under the DAO's tag whose text equals the flags action's request line,
        // so each flag request adds exactly one.
        return ShadowLog.getLogsForTag("JSONWebServiceDAO").stream()
                .filter(log -> log.msg.equals("@@For action: setBroadcastMsgFlags.jsp")).count();
    }

    @Test
    public void messageOpenedFromTheInboxIsReadOnTheAttendeesOtherDevice() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Baker", "500104");
        // The full sync fetches the messages; with none read, no read flags are sent.
        WebActionRunner.getInstance().runUnauthenticatedActions();
        assertEquals(0, flagsSent());
        // As the summary notification opens it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("messages", true)).setup().get();
        ListView list = home.findViewById(R.id.messages_list_view);
        // getCount is the adapter's count, so this waits for both synced messages to be loaded,
        // not just for rows to be drawn.
        TestDevice.idleUntil(() -> list.getCount() == 2);
        // The rows are joined with "|" so that a failed check prints every row's text.
        String shown = String.join("|", HomeMenu.texts(list));
        assertTrue(shown, shown.contains("Welcome") && shown.contains("Keynote moved"));

        // The first row is the one opened; its subject is kept to compare with the message view
        // and later to pick out the row that must show as read.
        View row = list.getChildAt(0);
        String subject = ((TextView) row.findViewById(R.id.messageSubject_TextView)).getText().toString();
        long now = SystemClock.uptimeMillis();
        // A DOWN then UP pair is dispatched, 50 ms apart and 2 px apart, so the row's own touch
        // handling runs rather than a direct click.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 12, 10, 0));
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageViewActivity.class.getName(), open.getComponent().getClassName());

        // Building the view from the exact started intent keeps the extras the inbox put,
        // including the uid queried below.
        MessageViewActivity view = Robolectric.buildActivity(MessageViewActivity.class, open).setup().get();
        TextView subjectView = view.findViewById(R.id.message_subject_text_view);
        TestDevice.idleUntil(() -> subjectView.getText().length() > 0);
        assertEquals(subject, subjectView.getText().toString());
        // Opening the message must leave its row with read=1 and dirty=1: read locally and still
        // waiting to be sent.
        try (Cursor c = view.getContentResolver().query(AttendeeContract.BroadcastMessageContract.CONTENT_URI,
                null, "uid=?", new String[] {open.getStringExtra("uid")}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("read")));
            assertEquals(1, c.getInt(c.getColumnIndex("dirty")));
        }
        // The flag sync the message view requested, as the sync adapter runs it.
        Account account = GenericAccountService.getAccount();
        // The extras come from the sync status Robolectric recorded for the message view's
        // request, so the adapter runs with what that request asked for.
        new AttendeeSyncAdapter(app).onPerformSync(account, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras,
                AUTHORITY, null, new SyncResult());
        // One run sends the flags once, taking the count from 0 to 1.
        assertEquals(1, flagsSent());
        try (Cursor c = view.getContentResolver().query(AttendeeContract.BroadcastMessageContract.CONTENT_URI,
                null, "dirty=1", null, null)) {
            // After the send, no row is left dirty.
            assertEquals(0, c.getCount());
        }

        // A second device of the same attendee: a fresh install, with no messages or update id.
        app.getContentResolver().delete(AttendeeContract.BroadcastMessageContract.CONTENT_URI, null, null);
        // Removing both the rows and the saved update id makes the next sync start as a fresh
        // install would.
        app.getSharedPreferences("Settings", 0).edit().remove(BroadcastMessageWebAction.class.getName() + "_lastUpdateId").commit();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity other = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("messages", true)).setup().get();
        ListView inbox = other.findViewById(R.id.messages_list_view);
        // getChildCount counts drawn rows, and colours can only be read from rows that have been
        // drawn.
        TestDevice.idleUntil(() -> inbox.getChildCount() == 2);
        for (int i = 0; i < inbox.getChildCount(); i++) {
            View message = inbox.getChildAt(i).findViewById(R.id.messagesLayout);
            String shownSubject = ((TextView) inbox.getChildAt(i).findViewById(R.id.messageSubject_TextView)).getText().toString();
            // The opened subject's row must be message_read_gray and the other white; the subject
            // is the failure message, so a mismatch names the row.
            assertEquals(shownSubject, other.getColor(shownSubject.equals(subject) ? R.color.message_read_gray : R.color.white),
                    ((ColorDrawable) message.getBackground()).getColor());
        }
    }
}
