package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.FeedListWebAction;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J5: the event feed, from the server's feed list (feedsList.jsp). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class FeedTest {

    /** The server's feed list names an RSS feed; its item shows in the feed and opens its link. */
    @Test
    public void feedShowsTheItemsOfTheServerFeedsAndOpensTheirLinks() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        new FeedListWebAction().sendSync();
        HomeActivity home = HomeMenu.choose("feed");
        RecyclerView list = home.findViewById(R.id.feed_recycler_view);
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Doors open at nine"));
        assertTrue(HomeMenu.texts(list).contains("Hall A opens at 9 am."));

        HomeMenu.click(list, "Doors open at nine");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OpenWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://localhost:18443/learnmore.html", next.getStringExtra("URL"));
    }

    /** A Twitter feed listed without hashtags is drilled down by the account its URL names. */
    @Test
    public void twitterFeedWithoutHashtagsGetsItsAccountAsHashtag() {
        TestDevice.prepare();
        new FeedListWebAction().sendSync();
        Cursor tags = AttendeeApp.getAppContext().getContentResolver().query(
                AttendeeContract.HashtagContract.CONTENT_URI, null, "feedUid=?", new String[]{"tw1"}, null);
        assertTrue(tags.moveToFirst());
        assertEquals("@expo2027", tags.getString(tags.getColumnIndex("hashtag")));
        tags.close();
    }
}
