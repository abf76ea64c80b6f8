/*
 * Drives the feed from the server's feed list: FeedListWebAction.sendSync stores the feeds, and
 * the tests then read the feed's RecyclerView, the hashtag table or the feed item table. Every
 * test starts from TestDevice.prepare. The ones that show the screen also install Play Services
 * and sign in before choosing the feed. TestDevice.idleUntil polls the list's texts until the rows
 * brought by the sync and the Twitter calls have been bound.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.FeedListWebAction;
import com.dranovio.attendee.util.FeedsManager;
import com.dranovio.attendee.util.TwitterUtils;
import com.dranovio.csattendee.e685a.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J5: the event feed, from the server's feed list (feedsList.jsp). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class, qualifiers = "h3000dp")
public class FeedTest {

    /**
     * The server's feed list names an RSS feed and Twitter's account @expo2027 and hashtag
     * #expo2027; their items show in the feed, newest first, and an RSS item opens its link.
     */
    @Test
    public void feedShowsTheItemsOfTheServerFeedsAndOpensTheirLinks() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        // The feed list is fetched before the feed is chosen, so the screen opens on stored feeds.
        new FeedListWebAction().sendSync();
        HomeActivity home = HomeMenu.choose("feed");
        RecyclerView list = home.findViewById(R.id.feed_recycler_view);
        TestDevice.idleUntil(() -> HomeMenu.texts(list).containsAll(Arrays.asList("Doors open at nine",
                "Registration desks are open in the lobby", "Setting up booth 205 for #expo2027")));
        List<String> shown = HomeMenu.texts(list);
        assertTrue(shown.contains("Hall A opens at 9 am."));
        // Newest first means the lobby text comes before "Doors open at nine", which comes before
        // the booth text. A missing text would give indexOf -1, but the wait above rules that out.
        assertTrue(shown.toString(), shown.indexOf("Registration desks are open in the lobby") < shown.indexOf("Doors open at nine")
                && shown.indexOf("Doors open at nine") < shown.indexOf("Setting up booth 205 for #expo2027"));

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
        // No sign-in or screen is needed here: the hashtag row is read straight after the feed
        // list sync.
        Cursor tags = AttendeeApp.getAppContext().getContentResolver().query(
                AttendeeContract.HashtagContract.CONTENT_URI, null, "feedUid=?", new String[]{"tw1"}, null);
        assertTrue(tags.moveToFirst());
        assertEquals("@expo2027", tags.getString(tags.getColumnIndex("hashtag")));
        tags.close();
    }

    /** A hashtag that no tweet has adds no row: the search answers with no statuses. */
    @Test
    public void hashtagSearchThatFindsNothingAddsNoRows() {
        TestDevice.prepare();
        new FeedListWebAction().sendSync();
        // A one-element array lets the callback lambda set the flag, because a captured local must
        // be effectively final. idleUntil polls the flag until the search callback has run.
        boolean[] done = {false};
        TwitterUtils.syncSearchTweets(new FeedsManager.TwitterFeed(3, "#nosuchtag", "tw2", true), () -> done[0] = true);
        TestDevice.idleUntil(() -> done[0]);
        // Rows from the search would be filed under the feed uid joined to the hashtag with an
        // underscore (tw2 and #nosuchtag give tw2_#nosuchtag), so a count of 0 means the search
        // added none.
        Cursor rows = AttendeeApp.getAppContext().getContentResolver().query(
                AttendeeContract.FeedItemContract.CONTENT_URI, null, "feedUid=?", new String[]{"tw2_#nosuchtag"}, null);
        assertEquals(0, rows.getCount());
        rows.close();
    }

    /**
     * "Login to reply" signs in to Twitter; a reply to a tweet is posted, and a refresh finds it
     * under the hashtag it names.
     */
    @Test
    public void replyToATweetIsPostedAfterSigningIn() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        new FeedListWebAction().sendSync();
        HomeActivity home = HomeMenu.choose("feed");
        RecyclerView list = home.findViewById(R.id.feed_recycler_view);
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Registration desks are open in the lobby"));
        // Tapping Login to reply starts the Twitter sign-in, and the success toast marks its end.
        HomeMenu.click(list, "Login to reply");
        TestDevice.idleUntil(() -> "Logged into Twitter!".equals(ShadowToast.getTextOfLatestToast()));
        // The fragment is found by type among those the activity's fragment manager holds; get
        // throws if none is a FeedFragment.
        FeedFragment feed = (FeedFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedFragment).findFirst().get();
        // onRefresh is called directly, and one second of main looper time lets its posted work
        // run before the list is polled for the reply button.
        feed.onRefresh();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("Reply to @expo2027"));
        // The first tap on Reply opens that row's comment box. Only a box that is found and shown
        // gets the text, because other rows may lack the box or keep it hidden.
        HomeMenu.click(list, "Reply to @expo2027");
        for (int i = 0; i < list.getChildCount(); i++) {
            EditText box = list.getChildAt(i).findViewById(R.id.comment_edittext);
            if (box != null && box.isShown()) {
                box.append("See you at booth 101 #expo2027");
            }
        }
        // A second tap on the same text sends the reply.
        HomeMenu.click(list, "Reply to @expo2027");
        TestDevice.idleUntil(() -> "Tweet sent!".equals(ShadowToast.getTextOfLatestToast()));
        feed.onRefresh();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The posted tweet reads as the typed text preceded by the account and a space, and the
        // check waits on a second refresh.
        TestDevice.idleUntil(() -> HomeMenu.texts(list).contains("@expo2027 See you at booth 101 #expo2027"));
    }
}
