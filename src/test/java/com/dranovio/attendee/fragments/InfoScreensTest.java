/*
 * Walks the home screen's info items: social media links, about app, venue, hotels and additional
 * items with their handouts. Each test starts signed in through the @Before method and picks an
 * item with HomeMenu.choose. It then taps the screen's views and reads the intent the shadow
 * recorded, or builds the next activity from it. openHandout waits for a download to start the PDF
 * screen, and drawnPages records where the pages view draws its bitmaps, so paging is checked by
 * rectangles.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.dranovio.attendee.DashboardAdditionalItemActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.OpenPDFActivity;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SocialMediaLink;
import com.dranovio.attendee.SocialMediaManager;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.pdfview.PagesView;
import com.dranovio.csattendee.e685a.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J22 social media links, J23 about the app, J24 web content, J25 additional dashboard items. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class InfoScreensTest {

    @Before
    public void signIn() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
    }

    @Test
    public void socialMediaLinkOpensInTheWebView() {
        HomeActivity home = HomeMenu.choose("socialmedia");
        AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.socialShareList);
        // performItemClick uses the view as given, so null is passed, and position 0 picks the
        // first link.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OpenWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://twitter.example/expo2027", next.getStringExtra("URL"));
    }

    /** With several shows, a spinner picks the show whose links the grid lists. */
    @Test
    public void socialMediaOfSeveralShowsListsTheLinksOfTheShowPicked() {
        // Two show codes give the screen a show spinner; they are set before the screen opens.
        ServerConfig.getInstance().showCodes = "A,B";
        HomeActivity home = HomeMenu.choose("socialmedia");
        // The links as the sign-in's sync left them, and one of show B.
        List<SocialMediaLink> links = SocialMediaManager.getInstance().links;
        // Show B's link is added to the manager's shared list. The finally block removes it again,
        // so the list is as the sync left it whatever the assertions do.
        SocialMediaLink blog = new SocialMediaLink("blog", "https://blog.example/expo2027b", "B", null, "");
        links.add(blog);
        try {
            Spinner shows = home.findViewById(R.id.colocationspinner);
            // Index 1 is show B in the spinner's order A, B. One second of main looper time lets
            // the selection's handling reach the grid.
            shows.setSelection(1);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AdapterView<?> grid = (AdapterView<?>) home.findViewById(R.id.socialShareList);
            // A count of 1 means show B's link is listed alone, so tapping position 0 must open
            // it.
            assertEquals(1, grid.getCount());
            grid.performItemClick(null, 0, 0);
            assertEquals("https://blog.example/expo2027b", shadowOf(home).getNextStartedActivity().getStringExtra("URL"));
        } finally {
            links.remove(blog);
        }
    }

    @Test
    public void aboutAppShowsVersionAndMailsFeedback() {
        HomeActivity home = HomeMenu.choose("aboutapp");
        // The slide menu shows a version too, under the same id.
        TextView version = home.findViewById(R.id.frameLayoutContainer).findViewById(R.id.versionTextView);
        assertEquals("1.0-1", version.getText().toString());
        home.findViewById(R.id.email_feedback_button).performClick();
        // The feedback button starts a chooser, and its EXTRA_INTENT carries the ACTION_SEND mail
        // intent the assertions read.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body carries the signed-in registration number.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("500101"));
    }

    @Test
    public void venueShowsTheAddressPage() {
        HomeActivity home = HomeMenu.choose("place");
        WebView web = home.findViewById(R.id.webView_attendee_content);
        // getLastLoadedUrl gives the last URL the web view was asked to load, here a local asset
        // page.
        assertEquals("file:///android_asset/address.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void hotelsOpenInTheWebView() {
        HomeActivity home = HomeMenu.choose("hotels");
        // Choosing hotels opens no screen of its own and starts the web view activity at once.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OpenWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hotels", next.getStringExtra("TITLE"));
    }

    @Test
    public void additionalItemsListTheirEntriesAndOpenNestedLists() {
        HomeActivity home = HomeMenu.choose("handouts");
        ListView list = home.findViewById(R.id.additional_item_list_view);
        assertTrue(HomeMenu.texts(list).contains("Keynote"));
        // Position 1 is the Venues entry, an address list, so it opens a nested copy of the list
        // screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(DashboardAdditionalItemActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Venues", next.getStringExtra("IDENTIFIER"));
        assertTrue(next.getBooleanExtra("addresslist", false));

        DashboardAdditionalItemActivity nested = Robolectric.buildActivity(DashboardAdditionalItemActivity.class, next).setup().get();
        ListView addresses = nested.findViewById(R.id.additional_item_list_view);
        // The nested list fills only after idle, and it has a single address row.
        TestDevice.idle();
        assertEquals(Arrays.asList("Convention Center"), HomeMenu.texts(addresses));
        addresses.performItemClick(addresses.getChildAt(0), 0, 0);
        // An address row opens the address page, with the address in a separate extra.
        Intent page = shadowOf(nested).getNextStartedActivity();
        assertEquals("file:///android_asset/address.html", page.getStringExtra("URL"));
        assertEquals("650 S Griffin St, Dallas", page.getStringExtra("address"));
    }

    /** Taps the handout of this name; once downloaded, it opens on the PDF screen. */
    private static View openHandout(String name) {
        HomeActivity home = HomeMenu.choose("handouts");
        ListView list = home.findViewById(R.id.additional_item_list_view);
        // indexOf finds the handout by its shown text, and the same number serves as both position
        // and id.
        int position = HomeMenu.texts(list).indexOf(name);
        list.performItemClick(list.getChildAt(position), position, position);
        // Screens that the sign-in still had to open come first.
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent off the queue until it is the PDF screen's, so
        // intents started earlier are dropped. The one-element array carries the match out of the
        // lambda.
        TestDevice.idleUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(OpenPDFActivity.class.getName()));
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        OpenPDFActivity pdf = Robolectric.buildActivity(OpenPDFActivity.class, next[0]).setup().get();
        // The result is the view of the fragment in pdf_container; its first child is the pages
        // view when the file has pages.
        return pdf.getSupportFragmentManager().findFragmentById(R.id.pdf_container).getView();
    }

    /** Where the pages are drawn when the screen is drawn. */
    private static List<Rect> drawnPages(View pages) {
        List<Rect> drawn = new ArrayList<>();
        // Only this drawBitmap overload is overridden, so other draw calls add nothing to the
        // list. Each destination is copied, so later reuse of dst by the drawer cannot change the
        // recorded rectangle.
        pages.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(new Rect(dst));
            }
        });
        return drawn;
    }

    @Test
    public void pdfHandoutOpensAndPagesToItsSecondPageAndANonPdfOneHasNoPages() {
        PagesView pages = (PagesView) ((ViewGroup) openHandout("Floor plan")).getChildAt(0);
        TestDevice.idle();
        int width = pages.getWidth();
        // Height keeps the 595 by 842 page shape at the view's width, rounded: a width of 480
        // gives round(679.26) = 679.
        int height = Math.round(width * 842f / 595);
        // The first page, as wide as the screen and of the file's page shape (A4).
        assertEquals(Arrays.asList(new Rect(0, 0, width, height)), drawnPages(pages));
        long now = SystemClock.uptimeMillis();
        // A drag at mid width that goes down at y 350, moves every 50 px from 300 to 50 at 50 ms
        // steps, and goes up at 50 after 300 ms, for a total of 300 px.
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width / 2, 350, 0));
        for (int y = 300; y >= 50; y -= 50) {
            pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 350 - y, MotionEvent.ACTION_MOVE, width / 2, y, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, width / 2, 50, 0));
        // Dragged up by 300: the first page moves up and the second follows below it.
        assertEquals(Arrays.asList(new Rect(0, -300, width, height - 300), new Rect(0, height + 8 - 300, width, 2 * height + 8 - 300)),
                drawnPages(pages));

        // A file that is no PDF opens with no pages, and the screen's own download refuses it.
        View agenda = openHandout("Agenda");
        // The wait lasts until the PDF screen's download error toast is the latest, and only then
        // is the view checked for having no pages view.
        TestDevice.idleUntil(() -> agenda.getContext().getString(R.string.pdf_download_error_text).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewGroup) agenda).getChildCount());
    }
}
