/*
 * Tests of the product showcase. The products menu lists products and opens a detail screen.
 * Adding a product to the signed-in attendee's products must not duplicate the detail sections. A
 * product delta merged by NpsSyncer must keep other rows. SlideShowScrollView pages by itself and
 * follows a swipe. Most tests run the unauthenticated web actions first, then build
 * ProductDetailActivity with product uid pd1, the way the list opens it. Each test idles the
 * looper until the content shows.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.sync2.NpsSyncer;
import com.dranovio.attendee.ui.SlideShowScrollView;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class ProductShowcaseTest {

    @Test
    public void productsMenuListsTheShowcaseAndOpensAProduct() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("newproduct");
        // Waits until the product list has laid out at least one row.
        TestDevice.idleUntil(() -> ((RecyclerView) home.findViewById(R.id.product_list)).getChildCount() > 0);
        RecyclerView list = home.findViewById(R.id.product_list);
        List<String> texts = HomeMenu.texts(list);
        assertTrue(texts.toString(), texts.contains("Claw Hammer"));

        HomeMenu.click(list, "Claw Hammer");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        // The started Intent names the clicked product by its uid in EXTRA_PRODUCT_UID.
        assertEquals("pd1", next.getStringExtra(AppConstants.EXTRA_PRODUCT_UID));
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, next).setup().get();
        // Waits for the product name before reading the other fields, which appear with the same
        // load.
        TestDevice.idleUntil(() -> HomeMenu.texts(detail.getWindow().getDecorView()).contains("Claw Hammer"));
        List<String> details = HomeMenu.texts(detail.getWindow().getDecorView());
        assertTrue(details.toString(), details.contains("H-100") && details.contains("Acme Tools"));
    }

    /** The views on the screen showing the text. */
    private static ArrayList<View> shown(ProductDetailActivity detail, String text) {
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case.
        detail.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    /** Adding a product to my products keeps one categories section and one slide per image. */
    @Test
    public void addingToMyProductsKeepsOneCopyOfTheDetails() {
        TestDevice.prepare();
        // An attendee must be signed in to add a product to their products.
        TestDevice.signIn("Baker", "500104");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // As the product list opens it.
        Intent open = new Intent(TestDevice.prepare(), ProductDetailActivity.class).putExtra(AppConstants.EXTRA_PRODUCT_UID, "pd1");
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, open).setup().get();
        String categories = detail.getString(R.string.product_detail_product_categories);
        // Waits until exactly one categories section is shown.
        TestDevice.idleUntil(() -> shown(detail, categories).size() == 1);
        // The section shown before the add; the wait below ends once the shown sections are no
        // longer just this view.
        View before = shown(detail, categories).get(0);

        // '+', then Yes.
        detail.findViewById(R.id.myproduct_btn).performClick();
        TestDevice.idle();
        View popup = detail.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT").getView();
        // Clicking is retried on each idle until HomeMenu.click reports the Yes button clicked.
        TestDevice.idleUntil(() -> HomeMenu.click(popup, detail.getString(R.string.yes_button)));
        // The page reloads the product, now mine, then its images, then its categories.
        TestDevice.idleUntil(() -> !shown(detail, categories).equals(Collections.singletonList(before)));
        assertEquals(1, shown(detail, categories).size());
        // pd1 has a single image, so one slide after the reload means its images were not added
        // twice.
        assertEquals(1, ((SlideShowScrollView) detail.findViewById(R.id.Product_img_scrollView)).slideContainer.getChildCount());
    }

    /** A delta bringing one product's additional info keeps the info of the other products. */
    @Test
    public void aDeltaWithOneProductsInfoKeepsTheOthers() throws Exception {
        android.app.Application app = TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // ResponseHolder is an inner class, so it is created through a JsonWebServiceDao instance.
        // Its stream carries a delta that adds info ai2 to pd1.
        JsonWebServiceDao.ResponseHolder delta = new JsonWebServiceDao().new ResponseHolder();
        delta.stream = new ByteArrayInputStream(("{\"nps\": [{\"showCode\": \"\", \"adds\": [{\"uid\": \"pd1\", \"name\": \"Claw Hammer\","
                + " \"additionalInfo\": [{\"uid\": \"ai2\", \"fieldName\": \"Weight\", \"fieldValue\": \"16 oz\"}]}], \"delete\": []}],"
                + " \"updateId\": 9}").getBytes("UTF-8"));
        // The delta goes straight to the syncer's result handler, with no network call.
        new NpsSyncer().onResult(delta);

        // Sorting by uid keeps the order stable: ai1 from the earlier sync stays next to ai2 from
        // the delta.
        Cursor info = app.getContentResolver().query(AttendeeContract.ProductAdditionalInfoContract.CONTENT_URI, new String[]{"uid"}, null, null, "uid");
        List<String> uids = new ArrayList<>();
        while (info.moveToNext()) {
            uids.add(info.getString(0));
        }
        info.close();
        assertEquals("[ai1, ai2]", uids.toString());
    }

    /**
     * The product's slide show, with three images, moves on by itself on the main thread only, and
     * a swipe from right to left across it shows the next image.
     */
    @Test
    public void slideShowMovesOnByItselfOnTheMainThreadAndFollowsASwipe() throws Exception {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        Intent open = new Intent(TestDevice.prepare(), ProductDetailActivity.class).putExtra(AppConstants.EXTRA_PRODUCT_UID, "pd1");
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, open).setup().get();
        SlideShowScrollView show = detail.findViewById(R.id.Product_img_scrollView);
        // The synced product has one image; two more slides are added so the show has three.
        TestDevice.idleUntil(() -> show.slideContainer.getChildCount() == 1);
        for (int i = 0; i < 2; i++) {
            ImageView image = new ImageView(detail);
            image.setImageResource(R.drawable.placeholder_large);
            show.addSlide(image);
        }
        // The test thread is the main thread and doesn't idle during this half second, so a move
        // seen here came from another thread.
        show.scheduleSlide(50);
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(10)) {
            assertEquals("moved on off the main thread", 0, show.currentIndex);
        }
        // Idling runs the scheduled move on the main thread, which leaves index 0.
        TestDevice.idleUntil(() -> show.currentIndex != 0);
        show.stopSlideShow();
        // Stops the show and runs pending main-thread work, so no timed move lands during the
        // swipe.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        // On the second image.
        show.scrollTo(show.slideContainer.getChildAt(1).getLeft(), 0);
        show.currentIndex = 1;
        int[] at = new int[2];
        show.getLocationInWindow(at);
        // The touch starts at 80% of the view's width and half its height, in window coordinates.
        float x = at[0] + show.getWidth() * 0.8f, y = at[1] + show.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        detail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves 40 px apart, 10 ms apart, drag from x to x - 200 over 50 ms.
            detail.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 40 * i, y, 0));
        }
        detail.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
        // The leftward swipe moves from the second slide (index 1) to the third (index 2).
        assertEquals(2, show.currentIndex);
    }
}
