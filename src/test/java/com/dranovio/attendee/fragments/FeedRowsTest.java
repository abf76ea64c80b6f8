/*
 * Checks the feed screen's rows by writing Facebook and YouTube feeds, items and feed users
 * straight into the content provider. The test then polls the feed's RecyclerView until their
 * texts show alongside other feed text. A tap on a Facebook post must start FacebookActivity with
 * the post's uid, and that activity is then built from the same intent. A second test builds the
 * post screen directly for a liked item. A third drives the feed filter into a Twitter hashtag and
 * reads the hashtag's isFiltered column back.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.FacebookActivity;
import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;
import com.facebook.AccessToken;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * J5 the feed's Facebook, YouTube and Twitter rows and featured content, J6 a Facebook post's
 * screen. The fetchers of the Facebook and YouTube rows need graph.facebook.com and
 * www.googleapis.com, which can't be had here: their rows go in through the provider as the
 * fetchers write them. The Twitter rows come from the Twitter Kit stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class, qualifiers = "h3000dp")
public class FeedRowsTest {

    /**
     * Runs after every test, so a Facebook token set by one test does not carry into the next.
     */
    @After
    public void signOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void feedShowsEachKindOfRowAndAFacebookPostOpensItsScreen() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();
        // Two feeds, both with isFiltered 1. Each item below points at its feed through feedUid
        // and at a feed user through userId, which is how fb1, yt1, 111 and vid1 tie the rows
        // together.
        insert(resolver, AttendeeContract.FeedContract.CONTENT_URI, "uid", "fb1", "type", "FACEBOOK", "feedURL", "https://www.facebook.com/expo2027", "isFiltered", "1", "sequence", "3");
        insert(resolver, AttendeeContract.FeedContract.CONTENT_URI, "uid", "yt1", "type", "YOUTUBE", "feedURL", "https://www.youtube.com/user/expo2027", "isFiltered", "1", "sequence", "4");
        // createdDate is in milliseconds: the Facebook item is 1000 ms old and the YouTube item
        // 2000 ms old, so the Facebook item is the newer of the two.
        long now = System.currentTimeMillis();
        insert(resolver, AttendeeContract.FeedItemContract.CONTENT_URI, "uid", "111_222", "feedUid", "fb1", "userId", "111", "title", "Expo 2027",
                "message", "Registration is open", "type", "FACEBOOK", "liked", "0", "createdDate", String.valueOf(now - 1000));
        insert(resolver, AttendeeContract.FeedUserContract.CONTENT_URI, "uid", "111", "username", "expo2027", "name", "Expo 2027");
        insert(resolver, AttendeeContract.FeedItemContract.CONTENT_URI, "uid", "vid1", "feedUid", "yt1", "userId", "vid1", "title", "Keynote replay",
                "message", "The opening keynote", "type", "YOUTUBE", "liked", "0", "createdDate", String.valueOf(now - 2000));
        // This user's name is the "Expo Channel" text that the assertions below look for in the
        // list.
        insert(resolver, AttendeeContract.FeedUserContract.CONTENT_URI, "uid", "vid1", "username", "Expo Channel", "name", "Expo Channel");
        // Signed in to Facebook: a post's tap opens its screen.
        AccessToken.setCurrentAccessToken(new AccessToken("token", AttendeeApp.getAppContext().getString(R.string.facebook_app_id), "999",
                null, null, null, null, null));

        // The rows load after the screen opens, so idleUntil keeps running tasks until all three
        // messages are bound.
        HomeActivity home = HomeMenu.choose("feed");
        RecyclerView list = home.findViewById(R.id.feed_recycler_view);
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Registration desks are open in the lobby") && HomeMenu.texts(list).contains("Registration is open")
                && HomeMenu.texts(list).contains("The opening keynote"));
        List<String> shown = HomeMenu.texts(list);
        assertTrue(shown.toString(), shown.contains("Login to reply"));
        assertTrue(shown.toString(), shown.contains("Expo Channel"));
        // The featured content sits in its own layout outside the RecyclerView, so it gets its own
        // wait.
        TestDevice.idleUntil(() -> HomeMenu.texts(home.findViewById(R.id.featured_content_fragment_layout)).contains("Welcome"));

        HomeMenu.click(list, "Registration is open");
        // getNextStartedActivity returns the intent the tap started and removes it from the
        // shadow's queue.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("111_222", next.getStringExtra("FACEBOOK_POST_ID"));
        // The post screen is built from that same intent, so it has only the FACEBOOK_POST_ID
        // extra to find the post by.
        FacebookActivity post = Robolectric.buildActivity(FacebookActivity.class, next).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(post.findViewById(R.id.facebook_container)).contains("Registration is open"));
    }

    /** A liked post's screen shows it liked, whenever it was posted. */
    @Test
    public void aLikedFacebookPostsScreenShowsItLiked() {
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        // This item has no feedUid and no feed screen is opened: the post screen is built straight
        // from an intent that carries the uid.
        insert(AttendeeApp.getAppContext().getContentResolver(), AttendeeContract.FeedItemContract.CONTENT_URI, "uid", "111_333", "userId", "111",
                "title", "Expo 2027", "message", "Doors open at nine", "type", "FACEBOOK", "liked", "1", "createdDate", "1760000000000");
        Intent intent = new Intent(AttendeeApp.getAppContext(), FacebookActivity.class).putExtra("FACEBOOK_POST_ID", "111_333");
        FacebookActivity post = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(post.findViewById(R.id.facebook_container)).contains("Doors open at nine"));
        TextView like = post.findViewById(R.id.facebook_container).findViewById(R.id.like_button);
        // Index 0 of getCompoundDrawables is the left drawable, and its presence is what the test
        // takes as the liked mark.
        assertNotNull(like.getCompoundDrawables()[0]);
    }

    /** The feed's filter lists each feed; a Twitter feed's hashtags are picked on and off. */
    @Test
    public void feedFilterTurnsATwitterHashtagOff() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.choose("feed");
        // clickMenuItem runs the options item handler as if the filter icon were tapped. The
        // filter screen is started for a result, so its intent is read from the for-result queue.
        shadowOf(home).clickMenuItem(R.id.filter_menu_item);
        Intent next = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(7, next.getIntExtra("filterPageType", 0));
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, next).setup().get();
        ListView groups = filter.findViewById(R.id.filter_group_list);
        // One group per feed, in the list's order: two Twitter feeds, then an RSS feed.
        assertEquals(Arrays.asList("TWITTER", "TWITTER", "RSS"), HomeMenu.texts(groups));
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        // Advancing the main looper by one second lets the tapped group's tag list fill before it
        // is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView tags = filter.findViewById(R.id.exhibitorFilterListView);
        assertTrue(HomeMenu.texts(tags).contains("@expo2027"));
        // The query below reads the row whose uid joins the feed uid and the tag with an
        // underscore (tw1 and @expo2027 give tw1_@expo2027). After the tap, that row must have
        // isFiltered 0.
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        try (Cursor c = home.getContentResolver().query(AttendeeContract.HashtagContract.CONTENT_URI, null, "uid=?", new String[]{"tw1_@expo2027"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(c.getColumnIndex("isFiltered")));
        }
    }

    /**
     * Builds ContentValues from alternating column and value strings, so pairs must have an even
     * length: an odd length throws ArrayIndexOutOfBoundsException at pairs[i + 1]. A repeated
     * column keeps its last value, and every value is stored as a String, such as "1" for
     * isFiltered. The insert goes to the URI as passed through
     * AttendeeContract.appendSyncAdapterFlag.
     */
    static void insert(ContentResolver resolver, Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        resolver.insert(AttendeeContract.appendSyncAdapterFlag(uri), values);
    }
}
