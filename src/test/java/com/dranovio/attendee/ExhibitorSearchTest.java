/*
 * Tests the My Exhibitors screen in two ways: a search query narrows its list, and a contact-me
 * request made from a booth scan ends up in the stored exhibitor row after a sync. Each test first
 * calls TestDevice.prepare and runs the unauthenticated web actions, so exhibitor rows exist
 * before the home menu opens the screen. The second test also drives the sync adapter by hand and
 * then reads the provider directly.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.AttendeeSyncAdapter;
import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J11: searching My Exhibitors, and asking an exhibitor to make contact. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class ExhibitorSearchTest {

    /**
     * Used both to read the sync extras that the refresh recorded and as the authority passed to
     * onPerformSync, so the manual sync runs exactly as it was requested.
     */
    private static final String AUTHORITY = "com.dranovio.csattendee.e685a";

    @Test
    public void typingANameNarrowsTheList() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myexhibitors");
        RecyclerView list = home.findViewById(R.id.exhibitorsList);
        // The list fills asynchronously, so the test waits for its first rows before it searches.
        TestDevice.idleUntil(() -> list.getChildCount() > 0);
        // The search item is read from the options menu that the shadow activity holds; it must be
        // expanded before its SearchView takes a query.
        MenuItem search = shadowOf(home).getOptionsMenu().findItem(R.id.search_menu_item);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bolt", false);
        // Both counts must reach 1: the adapter's count shows the filter ran, and the child count
        // shows the RecyclerView laid itself out again without the other rows.
        TestDevice.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertTrue(HomeMenu.texts(list).toString(), HomeMenu.texts(list).contains("Bolt Supply"));
    }

    @Test
    public void contactMeRequestIsSentWithTheExhibitorSync() {
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // Before the show starts the exhibitor's page offers no contact-me; scanning its booth does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The Intent is built from the Application that TestDevice.prepare returns, and carries
        // the HOME_TITLE extra the capture screen reads.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(TestDevice.prepare(), CaptureActivity.class).putExtra("HOME_TITLE", "Scan")).setup().get();
        TestDevice.idle();
        // Delivers a scan result straight to the screen, as if the camera had read a booth code.
        capture.onResult("CSI685|Acme Tools|101||e1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed request finish storing before the home screen opens.
        TestDevice.idle();

        // Pulling My Exhibitors down requests the sync that sends it; the next full pass reads it back.
        HomeActivity home = HomeMenu.open("myexhibitors");
        TestDevice.idle();
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer)).onRefresh();
        Account account = GenericAccountService.getAccount();
        // Robolectric runs no sync adapter by itself, so the test calls onPerformSync with the
        // extras ShadowContentResolver recorded for the account.
        new AttendeeSyncAdapter(capture).onPerformSync(account, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras,
                AUTHORITY, null, new SyncResult());
        WebActionRunner.getInstance().runUnauthenticatedActions();
        Cursor row = capture.getContentResolver().query(AttendeeContract.ExhibitorContract.CONTENT_URI,
                new String[]{"contactMe", "matchType"}, "uid=?", new String[]{"e1"}, null);
        // moveToFirst is false when no row has uid e1.
        assertTrue(row.moveToFirst());
        // ContactMeSync marks "S" the requests that the stand-in holds, as ExhibitorContactSender stored them.
        assertEquals(1, row.getInt(0));
        assertEquals("S", row.getString(1));
        row.close();
    }
}
