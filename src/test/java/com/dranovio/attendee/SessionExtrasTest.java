/*
 * Runs two flows on a session's details screen. The first goes offline, taps the child session
 * card's second action button, ticks the no-connection notice's do-not-show-again box, and checks
 * that the flag is stored and that a second tap opens no new dialog. The second takes a paid
 * session from the add button through the cart to the payment page. It then records the payment,
 * returns the page's result to the cart and runs the sync the cart asked for, after which the cart
 * is empty and its checkout disabled.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dranovio.attendee.fragments.SessionPaymentFragment;
import com.dranovio.attendee.sync.AttendeeSyncAdapter;
import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** J8: a session's details with its child sessions, offline, and a paid session's way to payment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class SessionExtrasTest {

    /**
     * The provider authority that the cart's sync request is filed under. The test reads that
     * request's extras by it and hands it to the sync adapter.
     */
    private static final String AUTHORITY = "com.dranovio.csattendee.e685a";

    /**
     * Starts EventInfoActivity on the session uid and lays its list out until the text shown
     * appears, so callers get a screen with its rows bound.
     */
    private static EventInfoActivity details(String uid, String shown) {
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class,
                new Intent().putExtra("session_uid", uid)).setup().get();
        RecyclerView list = info.findViewById(R.id.event_info_recycler_view);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(list);
            return HomeMenu.texts(list).contains(shown);
        });
        return info;
    }

    @Test
    public void childSessionCardOfflineOffersToStopTheNotice() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Patel", "500102");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        EventInfoActivity info = details("s1", "Retail Trends");
        RecyclerView list = info.findViewById(R.id.event_info_recycler_view);
        // Session s1 lists its child session "Opening Keynote" among its rows.
        assertTrue(HomeMenu.texts(list).contains("Opening Keynote"));

        // A null active network makes the device look offline to any code that asks
        // ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // findViewHolderForAdapterPosition returns a holder only for bound rows, which the layout
        // passes in details() ensured for position 1.
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        card.findViewById(R.id.cardItemActionButtonSecond).performClick();
        // While offline, the tap shows the notice dialog instead of going on.
        Dialog notice = ShadowDialog.getLatestDialog();
        View view = notice.getWindow().getDecorView();
        List<String> texts = HomeMenu.texts(view);
        assertTrue(texts.toString(), texts.contains(info.getString(R.string.no_connectivity_message)));
        CheckBox box = view.findViewById(R.id.checkbox);
        assertEquals(info.getString(R.string.do_not_show_again_label), box.getText().toString());
        // Ticking the box before OK is what stores doNotShowNoConnectionMessage as true in the
        // Settings preferences.
        box.performClick();
        assertEquals(info.getString(R.string.ok_button), ((TextView) notice.findViewById(android.R.id.button1)).getText().toString());
        notice.findViewById(android.R.id.button1).performClick();
        TestDevice.idle();
        assertTrue(app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("doNotShowNoConnectionMessage", false));

        // With the flag set, a second tap shows no dialog, so the latest dialog is still the first
        // notice.
        card.findViewById(R.id.cardItemActionButtonSecond).performClick();
        assertSame(notice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void paidSessionCheckoutOpensTheCartAndThePaymentPage() {
        TestDevice.prepare();
        // An attendee with no session that clashes with the paid one in their schedule.
        TestDevice.signIn("Baker", "500104");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        EventInfoActivity info = details("s2", "Fastener Workshop");
        // The add button on a paid session opens a prompt whose add_cart text appears only once
        // the prompt has loaded, hence the wait. Checkout then starts CartActivity.
        info.findViewById(R.id.session_header_add_button).performClick();
        TestDevice.idle();
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestDevice.idleUntil(() -> HomeMenu.texts(prompt).contains(info.getString(R.string.add_cart)));
        assertTrue(HomeMenu.click(prompt, info.getString(R.string.checkout)));
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(CartActivity.class.getName(), next.getComponent().getClassName());

        // The cart is built from the very intent the details screen started, so it gets the same
        // extras.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, next).setup().get();
        List<String> texts = HomeMenu.texts(cart.getWindow().getDecorView());
        // The cart lists the session with its price, $25.00.
        assertTrue(texts.toString(), texts.contains("Fastener Workshop") && texts.contains("$25.00"));
        cart.findViewById(R.id.cart_checkout_button).performClick();
        next = shadowOf(cart).getNextStartedActivity();
        assertEquals(OpenWebViewActivity.class.getName(), next.getComponent().getClassName());
        // Checkout opens the web page whose URL ends in session_payment_path.
        assertTrue(next.getStringExtra("URL").endsWith(cart.getString(R.string.session_payment_path)));

        OpenWebViewActivity payment = Robolectric.buildActivity(OpenWebViewActivity.class, next).setup().get();
        TestDevice.idle();
        assertTrue(HomeMenu.texts(payment.getWindow().getDecorView()).contains(payment.getString(R.string.complete_payment)));
        // The payment page hosts SessionPaymentFragment in webview_frame and shows its web view.
        assertTrue(payment.getSupportFragmentManager().findFragmentById(R.id.webview_frame) instanceof SessionPaymentFragment);
        assertTrue(payment.findViewById(R.id.webView_attendee_content).isShown());

        // The attendee pays: the event's service now holds the session as theirs, and the page closes.
        TestDevice.addToSchedule("s2");
        // Finishing the page fixes its result code and intent. receiveResult then hands them to
        // the cart as onActivityResult, matched to the request by the started intent next.
        payment.finish();
        shadowOf(cart).receiveResult(next, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        // The session flags sync the cart requested, as the sync adapter runs it, takes the paid session out.
        Account account = GenericAccountService.getAccount();
        new AttendeeSyncAdapter(cart).onPerformSync(account, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras,
                AUTHORITY, null, new SyncResult());
        TestDevice.idle();
        // After the sync the paid session is no longer in the cart, so the list has no rows and
        // checkout is disabled.
        assertEquals(0, ((ListView) cart.findViewById(R.id.cart_list)).getAdapter().getCount());
        assertFalse(cart.findViewById(R.id.cart_checkout_button).isEnabled());
    }
}
