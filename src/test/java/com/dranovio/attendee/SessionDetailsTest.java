package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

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
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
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
        TestDevice.idleUntil(() -> {
            layout(list);
            return HomeMenu.texts(list).contains("Retail Trends");
        });

        info.findViewById(R.id.session_header_add_button).performClick();
        TestDevice.idle();
        assertTrue(HomeMenu.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes"));
        TestDevice.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(info.getString(R.string.toast_session_added_to_schedule), ShadowToast.getTextOfLatestToast());
        Cursor session = info.getContentResolver().query(AttendeeContract.SessionContract.buildUidUri("s3"), null, null, null, null);
        session.moveToFirst();
        assertEquals(1, session.getInt(session.getColumnIndex("mine")));
        session.close();

        // The session's speaker opens from their name.
        TestDevice.idleUntil(() -> {
            layout(list);
            return HomeMenu.texts(list).contains("Luis Ortega");
        });
        assertTrue(HomeMenu.click(list, "Luis Ortega"));
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(SpeakerInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p2", next.getStringExtra("uid"));
    }
}
