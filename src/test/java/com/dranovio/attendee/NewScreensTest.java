/*
 * Tests of screens that other screens start. Each test builds the screen from the Intent its
 * caller started, or from one built with the same extras. It then checks what the screen shows, or
 * which screen it starts next and with which extras. Most tests first run the unauthenticated web
 * actions so the provider holds synced event data. Then they idle the looper until lists load.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The screens that other screens start open with their callers' extras and show them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class NewScreensTest {

    /**
     * Texts of every view in the activity's window, gathered by HomeMenu.texts from the decor view
     * down.
     */
    private static List<String> screenTexts(Activity activity) {
        return HomeMenu.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void exhibitorFilterListsTheSyncedFilterGroups() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myexhibitors");
        RecyclerView list = home.findViewById(R.id.exhibitorsList);
        // Waits until the exhibitor list has laid out at least one row.
        TestDevice.idleUntil(() -> list.getChildCount() > 0);
        // Once the stored exhibitors are counted and listed, the toolbar, rebuilt as at a sync's
        // end, offers the filter.
        home.supportInvalidateOptionsMenu();
        TestDevice.idle();
        assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.filter_menu_item).isVisible());
        shadowOf(home).clickMenuItem(R.id.filter_menu_item);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FilterActivity.class.getName(), next.getComponent().getClassName());
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, next).setup().get();
        ListView groups = filter.findViewById(R.id.filter_group_list);
        // The filter groups load after the screen is set up, so the test waits for a non-empty
        // adapter; its first group is "Categories".
        TestDevice.idleUntil(() -> groups.getAdapter().getCount() > 0);
        assertEquals("Categories", groups.getAdapter().getItem(0));
    }

    @Test
    public void pdfViewerTakesTheCallersTitleAndAddress() {
        Intent intent = new Intent(TestDevice.prepare(), OpenPDFActivity.class);
        // The PDF address goes in as the Intent's data with a PDF MIME type; the title goes in as
        // the TITLE extra.
        intent.setDataAndType(Uri.parse("https://localhost:18443/none.pdf"), "application/pdf");
        intent.putExtra("TITLE", "Floor plan");
        OpenPDFActivity pdf = Robolectric.buildActivity(OpenPDFActivity.class, intent).setup().get();
        TestDevice.idle();
        // The assertion's message is the list of screen texts, so a failure shows what the screen
        // did show.
        assertTrue(screenTexts(pdf).toString(), screenTexts(pdf).contains("Floor plan"));
        // The fragment in pdf_container is checked to hold the address from the Intent's data.
        OpenPdfFragment fragment = (OpenPdfFragment) pdf.getSupportFragmentManager().findFragmentById(R.id.pdf_container);
        assertEquals("https://localhost:18443/none.pdf", fragment.pdfUrl);
    }

    @Test
    public void connectionNotificationOpensThePendingRequests() {
        Application app = TestDevice.prepare();
        Notification notification = ConnectionRequestNotificationTest.pushConnectionRequest(app);
        // The notification's contentIntent is a PendingIntent; its shadow exposes the Intent it
        // would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        ListView list = screen.findViewById(R.id.notification_list);
        assertEquals(1, list.getAdapter().getCount());
        // The adapter builds the first row without a layout pass (null convertView), and its
        // accept button is clicked directly.
        list.getAdapter().getView(0, null, list).findViewById(R.id.notification_accept_button).performClick();
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals(NotificationActionActivity.class.getName(), answer.getComponent().getClassName());
        assertEquals("1002", answer.getStringExtra("attendeeUid"));
        // The answer is carried as an int extra under the key Intent.ACTION_VIEW. With 0 as the
        // default, a missing extra fails the check.
        assertEquals(1, answer.getIntExtra(Intent.ACTION_VIEW, 0));
    }

    @Test
    public void sessionsLeftInTheCartReopenTheCartAtStart() {
        Application app = TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        ContentValues inCart = new ContentValues();
        inCart.put("inCart", true);
        // Marks session s2 as in the cart through the provider before the home screen starts.
        app.getContentResolver().update(AttendeeContract.SessionContract.buildUidUri("s2"), inCart, null, null);
        HomeActivity home = HomeMenu.start();
        Intent next;
        // Skips the other screens the home screen started. It stops at the first CartActivity
        // Intent, or when no started Intent remains.
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (next != null && !CartActivity.class.getName().equals(next.getComponent().getClassName()));
        // extra_home set to true marks a cart opened by the home screen at start.
        assertTrue(next.getBooleanExtra("extra_home", false));
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, next).setup().get();
        TestDevice.idle();
        List<String> texts = screenTexts(cart);
        // The cart lists the session left in it with its price.
        assertTrue(texts.toString(), texts.contains("Fastener Workshop") && texts.contains("$25.00"));
    }

    @Test
    public void sessionDetailsHelpShowsItsIconLegend() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class,
                new Intent().putExtra("session_uid", "s1")).setup().get();
        TestDevice.idle();
        shadowOf(info).clickMenuItem(R.id.icon_help_menu_item);
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(IconsHelpActivity.class.getName(), intent.getComponent().getClassName());
        IconsHelpActivity help = Robolectric.buildActivity(IconsHelpActivity.class, intent).setup().get();
        ImageView image = help.findViewById(R.id.icons_help_image);
        // Checks that the help image was created from the event-details legend drawable resource.
        assertEquals(R.drawable.img_help_event_details, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void videoPlayerLoadsTheFeedEntrysVideo() {
        Intent intent = new Intent(TestDevice.prepare(), VideoPlayerActivity.class);
        intent.putExtra("YOUTUBE_VIDEO_KEY", "abc123");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf((android.webkit.WebView) player.findViewById(R.id.video_player_web_view));
        // The web view loads the embed address built from the YOUTUBE_VIDEO_KEY extra, with
        // autoplay=1 appended.
        assertEquals("https://www.youtube.com/embed/abc123?autoplay=1", web.getLastLoadedUrl());
    }
}
