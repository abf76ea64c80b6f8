package com.dranovio.attendee;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric starts it on the test device (Robolectric takes Test + the manifest's
 * application class): the device has no advertising-id service, as without that part of Play
 * services; then the app starts as it is. When a test ends, its process ends: the chat socket
 * closes, the dashboard has no slide menu to update and the local broadcasts have no receivers, so
 * that neither the chat server's events nor a dashboard load still under way or started by a
 * broadcast reach the screens of a later test; and the Twitter session it signed in to goes with
 * the device's data.
 */
public class TestAttendeeApp extends AttendeeApp implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        getMessenger().off();
        getMessenger().close();
        DashboardManager.listener = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        com.twitter.sdk.android.Twitter.logOut();
    }
}
