package com.dranovio.attendee;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app as Robolectric starts it on the test device (Robolectric takes Test + the manifest's
 * application class): the device has no advertising-id service, as without that part of Play
 * services; then the app starts as it is. When a test ends, its process ends: the chat socket
 * closes and the dashboard has no slide menu to update, so that neither the chat server's events
 * nor a dashboard load still under way reach the screens of a later test; and the Twitter session
 * it signed in to goes with the device's data.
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
        com.twitter.sdk.android.Twitter.logOut();
    }
}
