package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.MenuChoice;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.FeedListWebAction;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class FeedTest {

    @Test
    public void feedShowsItemsOfTheServerFeedList() throws Exception {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        new FeedListWebAction().sendSync();
        HomeActivity home = MenuChoice.choose("feed");
        for (int i = 0; i < 20; i++) { TestDevice.idle(); Thread.sleep(200); }
        Cursor c = AttendeeApp.getAppContext().getContentResolver().query(AttendeeContract.FeedItemContract.CONTENT_URI, null, null, null, null);
        System.out.println("ITEMS " + c.getCount());
        RecyclerView list = home.findViewById(R.id.feed_recycler_view);
        System.out.println("COUNT " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
        System.out.println("TEXTS " + HomeMenu.texts(list));
    }
}
