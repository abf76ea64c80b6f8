/*
 * Drives a connection-request push end to end under Robolectric. pushConnectionRequest builds the
 * GCM receive intent, runs the service's handler reflectively and returns the first notification
 * the shadow notification manager recorded. answer finds the notification action by its title,
 * starts the activity from that action's saved intent, and taps the yes or no button of the last
 * fragment. storedStatus reads back the connection row for uid 1002. Each test prepares the
 * device, pushes, checks the stored row, answers the popup and checks the row again.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.dranovio.attendee.gcm.GCMIntentService;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J29: the actions of a "Connection Request" push notification. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRequestNotificationTest {

    /** Delivers a connection push from attendee 1002 as GCM hands it to the app. */
    static Notification pushConnectionRequest(Context app) {
        // The default push comes from connection uid 1002, the uid storedStatus filters on, so the
        // two values must change together.
        return pushConnectionRequest(app, "c7", "500102", "1002", "Raj Patel");
    }

    /** Delivers a connection push from this attendee as GCM hands it to the app. */
    static Notification pushConnectionRequest(Context app, String uid, String token, String connectionUid, String name) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("type", "connection").putExtra("status", "PENDING")
                .putExtra("uid", uid).putExtra("token", token).putExtra("connectionUid", connectionUid)
                .putExtra("text", name + " wants to connect");
        // create() only sets the service up and does not run its handler, so the reflective call
        // below delivers the intent.
        GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, push).create().get();
        try {
            // getDeclaredMethod finds onHandleIntent only if GCMIntentService declares it itself,
            // not if it only inherits it; setAccessible lets the call go through whatever its
            // access level.
            java.lang.reflect.Method handle = GCMIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, push);
        } catch (ReflectiveOperationException e) {
            // A missing method, or an exception thrown inside the handler, fails the test with the
            // cause attached.
            throw new AssertionError(e);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 means this push's notification must be first in the recorded list; with none
        // posted, get(0) throws IndexOutOfBoundsException.
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** Taps the action shown as label and answers its popup with yes or no. */
    static NotificationActionActivity answer(Notification notification, String label, boolean yes) {
        // If no action's title equals label, action stays null and shadowOf(action) below fails;
        // with duplicate titles the last one wins.
        PendingIntent action = null;
        for (Notification.Action a : notification.actions) {
            if (a.title.toString().equals(label)) {
                action = a.actionIntent;
            }
        }
        NotificationActionActivity activity = Robolectric.buildActivity(NotificationActionActivity.class,
                shadowOf(action).getSavedIntent()).setup().get();
        // Posted work runs here before the fragment list is read, since the popup is looked for
        // among the fragments right after.
        TestDevice.idle();
        DialogFragment popup = null;
        // The loop keeps the last fragment and casts it to DialogFragment, so any other kind of
        // fragment in last place makes the cast fail.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            popup = (DialogFragment) f;
        }
        View button = popup.getDialog().findViewById(yes ? R.id.primary_action_textview : R.id.secondary_action_textview);
        // A down event and an up event 50 ms later at (1,1) form a tap, sent straight to the
        // button as touch input rather than through performClick.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        TestDevice.idle();
        return activity;
    }

    /**
     * Joins status and isDirty with a slash, e.g. PENDING/0 for the row the push stored and
     * APPROVED/1 after a connect, or returns null when no row for 1002 exists.
     */
    static String storedStatus(Context app) {
        try (Cursor c = app.getContentResolver().query(AttendeeContract.MyConnectionContract.CONTENT_URI, null,
                "connectionUid=?", new String[] {"1002"}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("status")) + "/" + c.getInt(c.getColumnIndex("isDirty")) : null;
        }
    }

    @Test
    public void connectApprovesTheStoredRequest() {
        Context app = TestDevice.prepare();
        Notification notification = pushConnectionRequest(app);
        assertEquals("PENDING/0", storedStatus(app));
        NotificationActionActivity activity = answer(notification, "CONNECT", true);
        assertEquals("APPROVED/1", storedStatus(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineAnsweredNoChangesNothing() {
        Context app = TestDevice.prepare();
        NotificationActionActivity activity = answer(pushConnectionRequest(app), "DECLINE", false);
        // Answering no on DECLINE leaves the row as the push stored it, with isDirty still 0.
        assertEquals("PENDING/0", storedStatus(app));
        assertTrue(activity.isFinishing());
    }
}
