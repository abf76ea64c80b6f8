package com.dranovio.attendee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        TestDevice.prepare();
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestDevice.idle();
    }
}
