package com.dranovio.attendee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/**
 * The device the tests run the app on. The event web service stand-in runs on this machine
 * (EventServiceListener; the URLs of res/values/config.xml point at it); the app starts as
 * TestAttendeeApp.
 */
public final class TestDevice {

    private TestDevice() {
    }

    /** Readies the device for one test. */
    public static Application prepare() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what the main looper has queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
