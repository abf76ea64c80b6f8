package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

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
public class SessionsListTest {

    @Test
    public void sessionsMenuListsSyncedSessions() throws Exception {
        TestDevice.prepare();
        System.out.println("SYNC " + WebActionRunner.getInstance().runUnauthenticatedActions());
        HomeActivity home = HomeMenu.open("sessions");
        for (int i = 0; i < 5; i++) { TestDevice.idle(); Thread.sleep(300); }
        System.out.println("MENU " + HomeMenu.texts(home.findViewById(R.id.menuContainer)));
        System.out.println("FRAG " + home.getSupportFragmentManager().getFragments());
        RecyclerView list = home.findViewById(R.id.sessions_recycler_view);
        System.out.println("LIST " + (list == null ? null : list.getAdapter().getItemCount()));
        System.out.println("TEXTS " + HomeMenu.texts(list));
    }
}
