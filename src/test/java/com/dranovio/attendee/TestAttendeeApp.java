package com.dranovio.attendee;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric starts it on the test device (Robolectric takes Test + the manifest's
 * application class): the device has no advertising-id service, as without that part of Play
 * services; then the app starts as it is.
 */
public class TestAttendeeApp extends AttendeeApp {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
