/*
 * Opens a session's details as a signed-in attendee, adds the session to My Schedule from the
 * header and then taps the speaker's name. List rows exist only after a layout pass, so each wait
 * lays the RecyclerView out again before reading its texts. Adding goes from the button to the
 * confirm dialog, the toast and then the provider row, whose mine column turns 1. The speaker tap
 * is sent as raw touch events, with coordinates summed up the view tree.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: a session's details, adding it to My Schedule from there, and its speaker's details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class SessionDetailsTest {

    /** Lays the view out on a 1080 x 4000 screen, as a device draws it. */
    public static void layout(View v) {
        // Both specs are EXACTLY, so the view takes the full 1080 x 4000 whatever its own sizing
        // asks for. A RecyclerView creates item views only during layout, so without this it shows
        // no rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
        // Runs whatever the layout posted to the main looper before the caller reads the views.
        TestDevice.idle();
    }

    @Test
    public void signedInAttendeeAddsTheSessionToMySchedule() {
        TestDevice.prepare();
        TestDevice.signIn("Patel", "500102");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class,
                new Intent().putExtra("session_uid", "s3")).setup().get();
        RecyclerView list = info.findViewById(R.id.event_info_recycler_view);
        // The details arrive after the activity starts, so each try lays the list out again until
        // the session title "Retail Trends" is among its texts.
        TestDevice.idleUntil(() -> {
            layout(list);
            return HomeMenu.texts(list).contains("Retail Trends");
        });
        // The header shows the session's day and time, and its room, each after its symbol.
        assertEquals(info.getString(R.string.fa_clock_off) + " Tue, Jun 01, 2027 10:30 AM-11:30 AM",
                ((TextView) info.findViewById(R.id.session_header_date)).getText().toString());
        assertEquals(info.getString(R.string.fa_location) + " Room 102",
                ((TextView) info.findViewById(R.id.session_header_location)).getText().toString());

        info.findViewById(R.id.session_header_add_button).performClick();
        TestDevice.idle();
        // The confirm dialog's Yes must be found and clicked for the add to go on.
        assertTrue(HomeMenu.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes"));
        TestDevice.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(info.getString(R.string.toast_session_added_to_schedule), ShadowToast.getTextOfLatestToast());
        // The session row, looked up by uid s3, must now have mine = 1.
        Cursor session = info.getContentResolver().query(AttendeeContract.SessionContract.buildUidUri("s3"), null, null, null, null);
        session.moveToFirst();
        assertEquals(1, session.getInt(session.getColumnIndex("mine")));
        session.close();

        // The session's speaker opens from their name.
        TestDevice.idleUntil(() -> {
            // The speaker row may be bound only after further layout, so the list is laid out
            // again until "Luis Ortega" shows.
            layout(list);
            return HomeMenu.texts(list).contains("Luis Ortega");
        });
        TextView name = find(list, "Luis Ortega");
        // Starts at the name's centre and adds each view's left and top, from the name up to the
        // list, giving the point in the list's coordinates. A 300 x 60 name at left 40, top 10, in
        // a row at top 900 gives x = 150 + 40 = 190 and y = 30 + 10 + 900 = 940.
        int x = name.getWidth() / 2, y = name.getHeight() / 2;
        for (View v = name; v != list; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, sent through the list so that
        // its own touch handling sees it as on a device.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestDevice.idle();
        // The tap must start SpeakerInfoActivity for speaker uid p2.
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(SpeakerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p2", next.getStringExtra("uid"));
    }

    /**
     * Depth-first search in child order that checks a view before its children. It returns the
     * first TextView whose text equals text exactly, or null if none matches.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        // The instanceof test in the loop condition skips leaf views, which have no children to
        // search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
