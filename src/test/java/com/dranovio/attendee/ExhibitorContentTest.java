/*
 * Exercises the exhibitor screens against the data loaded by WebActionRunner's unauthenticated
 * actions: details, literature and videos, a second exhibitor sync, notes, product categories,
 * filter groups, shared booths and the learn-more page. The helpers chain screens the way the app
 * starts them. acmeTools opens the details for uid e1 and waits for its name. next takes the
 * intent the previous screen started, checks its class and sets the screen up with it. listed
 * waits for a list to fill and returns its texts. Tests wait with TestDevice.idleUntil wherever
 * content appears after setup, and all of them run with SyncStateShadow.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.ExhibitorListSync;
import com.dranovio.attendee.sync.SyncTest;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class ExhibitorContentTest {

    /** Acme Tools' details, as the exhibitor list opens them. */
    private static ExhibitorInfoActivity acmeTools() {
        Intent open = new Intent(TestDevice.prepare(), ExhibitorInfoActivity.class).putExtra("uid", "e1");
        ExhibitorInfoActivity info = Robolectric.buildActivity(ExhibitorInfoActivity.class, open).setup().get();
        // Waits until the exhibitor's name appears among the window's texts, which shows the
        // details have loaded.
        TestDevice.idleUntil(() -> HomeMenu.texts(info.getWindow().getDecorView()).contains("Acme Tools"));
        return info;
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // When the click started nothing, the intent is null and the next line fails with a
        // NullPointerException rather than an assertion message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static List<String> listed(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        // Waits for at least one row view, so listed can't confirm that a list is empty.
        TestDevice.idleUntil(() -> list.getChildCount() > 0);
        return HomeMenu.texts(list);
    }

    @Test
    public void literatureAndVideosOpenFromTheExhibitor() {
        TestDevice.prepare();
        // Loads the event data that the screens below read.
        WebActionRunner.getInstance().runUnauthenticatedActions();
        ExhibitorInfoActivity info = acmeTools();

        info.findViewById(R.id.view_literature_button).performClick();
        ViewLiteratureActivity literature = next(info, ViewLiteratureActivity.class);
        assertEquals(Arrays.asList("Acme catalog"), listed(literature, R.id.literature_list_view));

        info.findViewById(R.id.view_video_button).performClick();
        ViewVideoActivity videos = next(info, ViewVideoActivity.class);
        assertEquals(Arrays.asList("Hammer demo"), listed(videos, R.id.video_list_view));
        ListView list = videos.findViewById(R.id.video_list_view);
        // Clicks position 0 to open the first video; its page's loaded URL is read from the web
        // view.
        list.performItemClick(list.getChildAt(0), 0, 0);
        OpenWebViewActivity page = next(videos, OpenWebViewActivity.class);
        WebView web = page.findViewById(R.id.webView_attendee_content);
        assertEquals("https://localhost:18443/resources/685/videos/demo.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anExhibitorSyncedAgainUpdatesEachFieldAndDocumentInItsOwnRow() throws Exception {
        Application app = TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // onResult gets a response built by SyncTest.responseOf, so no request is made; its one
        // add for e1 gives document lit1 a new title and carries three additional-info fields.
        new ExhibitorListSync().onResult(SyncTest.responseOf("{\"adds\": [{\"uid\": \"e1\", \"name\": \"Acme Tools\","
                + " \"documents\": [{\"id\": \"lit1\", \"title\": \"Acme catalog 2027\", \"order\": 1, \"status\": \"ACTIVE\"}],"
                + " \"additional_info\": [{\"field_name\": \"game\", \"field_value\": \"Booth hunt\"},"
                + " {\"field_name\": \"Founded\", \"field_value\": \"1951\"}, {\"field_name\": \"Staff\", \"field_value\": \"12\"}]}]}"));

        List<String> fields = new ArrayList<>();
        // Rows are sorted by fieldName, so Founded and Staff, with capital letters, come before
        // game in the expected list.
        try (Cursor rows = app.getContentResolver().query(AttendeeContract.ExhibitorAdditionalInfoContract.CONTENT_URI, null, "exhibitorUid=?", new String[] {"e1"}, "fieldName")) {
            while (rows.moveToNext()) {
                fields.add(rows.getString(rows.getColumnIndex("fieldName")) + "=" + rows.getString(rows.getColumnIndex("fieldValue")));
            }
        }
        // Each of the three fields is stored as its own row.
        assertEquals(Arrays.asList("Founded=1951", "Staff=12", "game=Booth hunt"), fields);
        ExhibitorInfoActivity info = acmeTools();
        info.findViewById(R.id.view_literature_button).performClick();
        // Only the new title is listed, so the resynced document lit1 neither kept its old title
        // nor was added beside it.
        assertEquals(Arrays.asList("Acme catalog 2027"), listed(next(info, ViewLiteratureActivity.class), R.id.literature_list_view));
    }

    @Test
    public void noteWrittenOnTheExhibitorIsStored() {
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        ExhibitorInfoActivity info = acmeTools();
        View screen = info.getWindow().getDecorView();
        String note = info.getString(R.string.note_label);
        // The note entry is the first text ending in the note label; assertTrue fails when the
        // click found no view with that text.
        assertTrue(HomeMenu.click(screen, HomeMenu.texts(screen).stream().filter(t -> t.endsWith(note)).findFirst().get()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.enter_note_edittext)).setText(" Ask about bulk prices ");
        // The entered text has spaces on both sides, and the wait below expects the stored body
        // without them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only once a body for e1 equal to the trimmed text is stored.
        TestDevice.idleUntil(() -> {
            try (Cursor row = info.getContentResolver().query(AttendeeContract.ExhibitorNoteContract.CONTENT_URI, null, "exhibitorUid=?", new String[] {"e1"}, null)) {
                return row.moveToFirst() && "Ask about bulk prices".equals(row.getString(row.getColumnIndex("body")));
            }
        });
    }

    @Test
    public void productCategoryListsItsProducts() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("newproduct");
        // The click is retried inside idleUntil until the product row exists and the click
        // succeeds.
        TestDevice.idleUntil(() -> HomeMenu.click(home.findViewById(R.id.product_list), "Claw Hammer"));
        ProductDetailActivity detail = next(home, ProductDetailActivity.class);
        TestDevice.idleUntil(() -> HomeMenu.texts(detail.getWindow().getDecorView()).contains("New Tools"));
        HomeMenu.click(detail.getWindow().getDecorView(), "New Tools");
        ProductListActivity category = next(detail, ProductListActivity.class);
        RecyclerView list = category.findViewById(R.id.product_list);
        // The learn-more row, then the category's products.
        TestDevice.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        List<String> products = Arrays.asList("Claw Hammer", "Drywall Anchor");
        // Each row is scrolled to before its text is looked for, since the recycler only binds
        // rows it lays out; position 1 reads products index 0, Claw Hammer.
        for (int position = 1; position < 3; position++) {
            String name = products.get(position - 1);
            list.scrollToPosition(position);
            TestDevice.idleUntil(() -> HomeMenu.texts(list).contains(name));
        }
        // The category screen is titled with the category that was clicked on the product details.
        assertEquals("New Tools", category.getSupportActionBar().getTitle());
    }

    @Test
    public void exhibitorFilterGroupListsItsValues() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myexhibitors");
        TestDevice.idle();
        // Clicking the filter menu item on the home screen starts FilterActivity.
        shadowOf(home).clickMenuItem(R.id.filter_menu_item);
        FilterActivity filter = next(home, FilterActivity.class);
        ListView groups = filter.findViewById(R.id.filter_group_list);
        TestDevice.idleUntil(() -> groups.getChildCount() > 0);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        TestDevice.idle();
        // The list loads 300 ms after the group opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> values = listed(filter, R.id.exhibitorFilterListView);
        assertTrue(values.toString(), values.containsAll(Arrays.asList("Hand Tools", "Fasteners")));
    }

    /** Going back from a filter group before its values have loaded leaves the group list. */
    @Test
    public void filterGroupClosedBeforeItsValuesLoad() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, new Intent().putExtra("filterPageType", 1)).setup().get();
        ListView groups = filter.findViewById(R.id.filter_group_list);
        TestDevice.idleUntil(() -> groups.getChildCount() > 0);
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        TestDevice.idle();
        // Back is pressed right after the group opens, before its 300 ms load; the idle after it
        // lets the delayed load run, and the detail container must still be GONE.
        filter.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, filter.findViewById(R.id.filter_detail_container).getVisibility());
    }

    /** A product filter group of values chosen by the event (NPS_ADD) lists those values. */
    @Test
    public void productFilterGroupListsItsValues() {
        ContentResolver resolver = TestDevice.prepare().getContentResolver();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        ContentValues row = new ContentValues();
        row.put("uid", "g9");
        row.put("name", "Picks");
        row.put("sequence", 1);
        // The group is tagged with the current event id from ServerConfig.
        row.put("eventId", ServerConfig.getInstance().eventId);
        resolver.insert(AttendeeContract.FilterGroupContract.CONTENT_URI, row);
        // The same ContentValues is reused: removing eventId and overwriting uid and name leaves
        // sequence 1 in the filter master row, which also gets type and groupUid.
        row.remove("eventId");
        row.put("uid", "fm9");
        row.put("name", "Staff picks");
        row.put("type", "NPS_ADD");
        row.put("groupUid", "g9");
        resolver.insert(AttendeeContract.FilterMasterContract.CONTENT_URI, row);
        // clear() starts each following row afresh: the value pv1 under master fm9, then the cross
        // row that ties product pd1 to pv1.
        row.clear();
        row.put("uid", "pv1");
        row.put("name", "Best sellers");
        row.put("sequence", 1);
        row.put("filterMasterUid", "fm9");
        resolver.insert(AttendeeContract.ProductFilterCriteriaContract.CONTENT_URI, row);
        row.clear();
        row.put("product_id", "pd1");
        row.put("filterCriteria_id", "pv1");
        resolver.insert(AttendeeContract.ProductFilterCriteriaXProductContract.CONTENT_URI, row);

        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, new Intent().putExtra("filterPageType", 4)).setup().get();
        ListView groups = filter.findViewById(R.id.filter_group_list);
        TestDevice.idleUntil(() -> groups.getChildCount() > 0);
        // The group list shows the filter master's name, not the group's.
        assertEquals("Staff picks", groups.getAdapter().getItem(0));
        groups.performItemClick(groups.getChildAt(0), 0, 0);
        TestDevice.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The value is listed along with its product count, one product here, pd1.
        assertTrue(listed(filter, R.id.exhibitorFilterListView).containsAll(Arrays.asList("Best sellers", "1 Products")));
        // Ticking the value selects its products.
        ((ListView) filter.findViewById(R.id.exhibitorFilterListView)).getChildAt(0).findViewById(R.id.filter_checkbox).performClick();
        // The filterList entry for master fm9 holds the selected product ids in
        // pendingConnections.
        assertEquals(Arrays.asList("pd1"), filter.filterList.getEntry("fm9").pendingConnections);
    }

    @Test
    public void sharedBoothOffersEachExhibitor() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        ExhibitorInfoActivity info = acmeTools();
        Bundle booth = new Bundle();
        booth.putString("PARENT_BOOTH_ORG_ID", "e1");
        booth.putStringArrayList("CHILD_IDS", new ArrayList<>(Arrays.asList("e2", "e3")));
        // No caller builds this popup's arguments; they are given here as its newInstance reads them.
        PopupManager.getInstance(info.getSupportFragmentManager()).show(PopupManager.DialogType.SHARED_BOOTH, booth, null, -1);
        TestDevice.idle();
        // The popup is found by its fragment tag, and its child list is awaited until it has a row
        // for each of e2 and e3.
        View popup = info.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT").getView();
        ListView children = popup.findViewById(R.id.child_exhibitor_list);
        TestDevice.idleUntil(() -> children.getChildCount() == 2);
        // The list's parent shows the parent exhibitor's name above the two children, three names
        // in all.
        assertEquals(Arrays.asList("Acme Tools", "Bolt Supply", "Gomez Hardware"), HomeMenu.texts((View) children.getParent()));
        // Row 1 is the second child id, e3, and its click opens that exhibitor's details.
        children.getChildAt(1).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(ExhibitorInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("e3", next.getStringExtra("uid"));
    }

    @Test
    public void learnMoreLoadsTheEventsPage() {
        TestDevice.prepare();
        LearnMoreActivity learnMore = Robolectric.buildActivity(LearnMoreActivity.class).setup().get();
        WebView web = learnMore.findViewById(R.id.webView_learnmore);
        // The page URL is the learnMoreURL string with the event id appended as a query parameter,
        // here 685.
        assertEquals(learnMore.getString(R.string.learnMoreURL) + "?eventId=685", shadowOf(web).getLastLoadedUrl());
        // Nothing starts either screen; the sign-in page with Google has nothing of its own to show.
        GoogleAuthenticationActivity google = Robolectric.buildActivity(GoogleAuthenticationActivity.class).setup().get();
        ViewGroup content = google.findViewById(android.R.id.content);
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
    }
}
