package com.dranovio.attendee.fragments;

import android.view.View;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class MyScheduleTest {

    @Test
    public void myScheduleShowsSignedInAttendeesSessions() throws Exception {
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        System.out.println("SYNC " + WebActionRunner.getInstance().runUnauthenticatedActions());
        HomeActivity home = HomeMenu.open("myschedule");
        System.out.println("HOME " + home);
        for (int i = 0; i < 6; i++) { TestDevice.idle(); Thread.sleep(300); }
        System.out.println("MS FRAG " + home.getSupportFragmentManager().getFragments());
        View list = home.findViewById(R.id.myScheduleList);
        if (list != null) { SpeakersTest.layout(list); TestDevice.idle(); System.out.println("MS TEXTS " + HomeMenu.texts(list)); }
    }

    @Test
    public void briefcase() throws Exception {
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myBriefcase");
        System.out.println("HOME " + home);
        for (int i = 0; i < 6; i++) { TestDevice.idle(); Thread.sleep(300); }
        System.out.println("BC FRAG " + home.getSupportFragmentManager().getFragments());
        View v = home.findViewById(R.id.relativeLayout);
        if (v != null) { SpeakersTest.layout(v); System.out.println("BC TEXTS " + HomeMenu.texts(v)); }
    }
}
