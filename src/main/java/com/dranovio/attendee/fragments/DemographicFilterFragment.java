/*
 * Runs the attendee community screen. It shows a tab pager of all attendees and connections, a row
 * of removable filter bubbles, a notification badge fed by a loader that counts pending
 * connections, a search box and a first-run guided tour. Filter choices come back from
 * FilterActivity as a ConnectionStore, and onActivityResult turns them into bubbles, static flags
 * and a quoted, comma-separated id list in selectedAttendeeIds before restarting the child lists'
 * loaders. Tapping a bubble calls onSelect, which removes the matching entry on a background
 * thread and rebuilds the id list on the UI thread. Search text is escaped into the static
 * searchQuery, and performSearch routes it to whichever tab isAllTab names. Filter and search
 * state live in static fields that outlive one instance, so onCreate resets them.
 */
package com.dranovio.attendee.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.AttendeeListFragment;
import com.dranovio.attendee.AttendeeListRefresher;
import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.BaseActivity;
import com.dranovio.attendee.NotificationActivity;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.provider.AttendeeContract.AttendeeFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.CategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterContract;
import com.dranovio.attendee.provider.AttendeeContract.MyConnectionContract;
import com.dranovio.attendee.provider.AttendeeContract.RxDetailContract;
import com.dranovio.attendee.provider.AttendeeContract.RxOrderContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.ui.AttendeeCardLayout;
import com.dranovio.attendee.ui.BubbleAdapter;
import com.dranovio.attendee.ui.BubbleItemAdapter;
import com.dranovio.attendee.ui.BubbleView;
import com.dranovio.attendee.ui.FilterBubble;
import com.dranovio.attendee.ui.FilterCallback;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.ItemLabels;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AttendeeListDbUpdater;
import com.dranovio.attendee.util.BubbleAnimator;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Acts as loader callbacks for the pending-connection count behind the badge, and as the
 * FilterCallback that receives bubble taps through onSelect and onClear.
 */
public final class DemographicFilterFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, FilterCallback {

    /**
     * Projection for the pending-connections loader built in onCreateLoader; only the row count of
     * the result is used, in onLoadFinished.
     */
    public static final String[] queryColumns = {
            "connectionUid",
            "token",
            "uid",
            "status"
    };

    /**
     * One flag per single-value filter type: title, city, state, country, company and the three
     * REG types. They are set in onActivityResult and cleared by onSelect or resetFilters. Any
     * true flag switches the filter icon to its reset form, and together they decide between
     * showing empty lists and reloading.
     */
    public static boolean titleFilterActive = false,
            cityFilterActive = false,
            stateFilterActive = false,
            countryFilterActive = false,
            companyFilterActive = false,
            regECFilterActive = false,
            reg2ECFilterActive = false,
            regTCFilterActive = false;

    /**
     * Quoted, comma-joined attendee ids from session, demographic and category filters, e.g.
     * 'a1','b2' once the trailing comma is trimmed. It holds the marker NO_ATTENDEES when such
     * filters match nobody, and is empty when no id filter applies.
     */
    public static String selectedAttendeeIds = "";

    /**
     * Read once in onActivityCreated and handed to both list tabs as their exh_matching_enabled
     * argument.
     */
    public static boolean exhMatchingEnabled = false;
    /**
     * Read in onActivityCreated and stays 0 if that read times out or returns null; passed to the
     * attendee tab and to NotificationActivity.
     */
    private static int friendRequestLimit;
    /**
     * Current search text with single quotes doubled by performSearch, e.g. O'Neil becomes
     * O''Neil. onPrepareOptionsMenu undoes the doubling before showing it again. Cleared on a tab
     * change and by the home item.
     */
    public static String searchQuery = "";
    public TabPagerAdapter pagerAdapter;
    private FrameLayout bubbleContainer;
    private BubbleAdapter bubbleAdapter;
    private FontAwesomeTextView expandButton;
    /**
     * Filter selections passed to and returned from FilterActivity, keyed by filter-master uid;
     * onSelect removes entries from it and onActivityResult replaces it whole.
     */
    private ConnectionStore selectedFilters;
    /**
     * Created lazily by showProgress and set back to null on dismiss, so null means no dialog
     * currently exists.
     */
    private ProgressDialog progressDialog;
    private ContentResolver contentResolver;
    private BubbleView bubbleView;
    /**
     * Replaced by updateTabTitles. Its length is the pager's page count, and the first title must
     * stay the literal All because tab selection compares against that text.
     */
    private String[] tabTitles = new String[]{"All", "Connections"};
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Single instances reused by the pager, the search code and the filter code. Filter results
     * reach into their progress bars and lists directly, so those views must exist before a filter
     * result arrives.
     */
    private AttendeeListFragment attendeeListFragment = new AttendeeListFragment();

    private FriendsListFragment friendsListFragment = new FriendsListFragment();
    /**
     * Number of pending connection rows from loader -1, shown in the menu badge.
     */
    private int notificationCount = 0;

    View pointerView, tablayoutHider, scanButtonHider;
    FrameLayout hiderLayout;
    LinearLayout sampleCard;
    TextView tourTitle, tourSubtitle, tourNextButton;
    AttendeeCardLayout attendeeCard;
    int screenWidth;
    /**
     * X coordinate the tour pointer slides to for the notification step. It starts as screen width
     * minus 500 and is replaced by the badge centre when the badge view is found.
     */
    int pointerTargetX;
    /**
     * Index into tourTitleIds and tourSubtitleIds: 0 filter, 1 notification, 2 tab layout, 3 scan
     * button, 4 attendee card. Any value past 4 ends the tour.
     */
    int tourStep = 0;
    /**
     * Toggled only by the expand button; onClear reads it to avoid reopening a row the user
     * already expanded.
     */
    private boolean bubbleExpanded = false;
    /**
     * Working list of attendee ids behind selectedAttendeeIds. onActivityResult rebuilds it as an
     * intersection, while onSelect rebuilds it as a union of the remaining entries.
     */
    private ArrayList<String> selectedAttendees = new ArrayList<>();
    public boolean bubbleCollapsed = true;
    private String logTag = "AppCommunityFragment";

    /**
     * True while the All tab is showing; performSearch sends queries to the attendee list only
     * then, otherwise to the connections list.
     */
    private boolean isAllTab = false;

    /**
     * Both arrays are read with the same tourStep index, so they must keep the same length and
     * order; the last index is the step that shows Finish.
     */
    final int[] tourTitleIds = {
            R.string.filter_tour_title,
            R.string.notification_tour_title,
            R.string.tablayout_tour_title,
            R.string.scan_button_tour_title,
            R.string.know_more_about_attendee_tour_title};

    final int[] tourSubtitleIds = {
            R.string.filter_tour_subtitle,
            R.string.notification_tour_subtitle,
            R.string.tablayout_tour_subtitle,
            R.string.scan_button_tour_subtitle,
            R.string.know_more_about_attendee_tour_subtitle};

    /**
     * Starts or refreshes loader -1, the pending-connection count for the badge. It uses init when
     * the loader is absent or reset, and restart otherwise so rows changed in NotificationActivity
     * are counted again. Nothing happens while the activity is finishing.
     */
    private void loadAttendees() {
        if (!getActivity().isFinishing()) {
            Loader<Cursor> loader = getLoaderManager().getLoader(-1);
            if (loader == null || loader.isReset())
                getLoaderManager().initLoader(-1, null, this);
            else
                getLoaderManager().restartLoader(-1, null, this);
        }
    }

    /**
     * Clears the static flags, the id string and the working id list. selectedFilters and the
     * bubble views are left alone, so callers clear those themselves where needed.
     */
    private void resetFilters() {
        titleFilterActive = false;
        cityFilterActive = false;
        stateFilterActive = false;
        countryFilterActive = false;
        companyFilterActive = false;
        regECFilterActive = false;
        reg2ECFilterActive = false;
        regTCFilterActive = false;
        selectedAttendeeIds = "";
        selectedAttendees.clear();
    }

    /**
     * Sends a query to the visible list. The intent only carries the text, which is read back with
     * single quotes doubled, e.g. it's becomes it''s, and stored in searchQuery. An empty query
     * passes a bundle with query=true and posts a refresh 200 ms later; a non-empty query reloads
     * with null args.
     */
    private void performSearch(String mQuery) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, mQuery);

        // The attendee list takes the query only on the All tab and only while its
        // showNamesPending flag is set; otherwise the text is dropped for that list.
        if (attendeeListFragment != null && isAllTab) {
            AttendeeListFragment mAttendeeListFragment = attendeeListFragment;

            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                if (mAttendeeListFragment.showNamesPending) {
                    searchQuery = intent.getStringExtra(SearchManager.QUERY).replaceAll("'", "''");
                    Log.d("AttendeeListFragment", "mQuery1: " + searchQuery);
                    // Repeating the same non-empty text, e.g. "ann" twice, skips the reload. An
                    // empty query never takes this branch, so clearing always reloads.
                    if (AttendeeListFragment.currentFilter.equals(searchQuery) && !TextUtils.isEmpty(searchQuery)) {

                    } else {
                        AttendeeListFragment.currentFilter = searchQuery;
                        if (TextUtils.isEmpty(searchQuery)) {
                            Log.e("AttendeeListFragment", "dummy calling: ");

                            Bundle bundle = new Bundle();
                            bundle.putBoolean("query", true);
                            // Loader -5 with query=true handles the cleared search, and the
                            // AttendeeListRefresher posted 200 ms later runs after that restart
                            // has been queued.
                            mAttendeeListFragment.invokeCursorLoader(-5, bundle);
                            new Handler().postDelayed(new AttendeeListRefresher(mAttendeeListFragment), 200);
                        } else {
                            mAttendeeListFragment.invokeCursorLoader(-5, null);
                        }
                    }
                }
            }
        }

        // The connections list takes queries on any tab except All, once its hasNameColumns flag
        // is set. There is no same-text check here, so each change reloads.
        if (this.friendsListFragment != null && !isAllTab) {

            FriendsListFragment mFriendsListFragment = this.friendsListFragment;

            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

                // Quotes are doubled before the empty check, so searchQuery holds the escaped form
                // on this path as well.
                searchQuery = intent.getStringExtra(SearchManager.QUERY).replaceAll("'", "''");
                Log.d("FriendsListFragment", "AppCommunityFragment.mQuery1: " + searchQuery + "_" + mFriendsListFragment.hasNameColumns);
                if (mFriendsListFragment.hasNameColumns) {

                    if (TextUtils.isEmpty(searchQuery)) {
                        Log.e("FriendsListFragment", "dummy calling: ");
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("query", true);
                        // Loader -4 with query=true for empty text, followed by
                        // FriendsListReloadRunnable after 200 ms, mirroring the All tab path.
                        mFriendsListFragment.restartLoader(-4, bundle);
                        new Handler().postDelayed(new FriendsListReloadRunnable(mFriendsListFragment), 200);
                    } else {
                        mFriendsListFragment.restartLoader(-4, null);
                    }

                }
            }

        }

    }

    /**
     * Marshals onto the UI thread so the background task in onSelect can call it. A dialog is
     * created only for show=true, and hiding dismisses it and sets it to null. Nothing happens
     * while the activity finishes, the session is inactive or the fragment is detached. A repeated
     * show is ignored while the dialog is visible.
     */
    private void showProgress(final boolean show) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null && show) {
                    progressDialog = ImageLoader.createProgressDialog(getActivity());
                }
                if (progressDialog != null && !getActivity().isFinishing()
                        && AttendeeApp.isSessionActive() && !isDetached()) {
                    if (show && !progressDialog.isShowing()) {
                        progressDialog.show();
                    } else if (!show) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }
        });

    }

    @Override
    public void onClear() {


        // After 500 ms, a bubble view that has a height is opened to that height plus 60, unless
        // the user already expanded it. A zero height hides the whole container instead.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bubbleView.getHeight() > 0) {
                    if (!bubbleExpanded) {
                        BubbleAnimator.animateHeight(bubbleContainer, bubbleView.getBubbleItemHeight(), bubbleView.getHeight() + 60);
                        bubbleCollapsed = false;
                    }

                } else {
                    bubbleContainer.setVisibility(View.GONE);
                }
            }
        }, 500);


    }

    /**
     * Chooses one or two tabs from the list-enabled setting and sets the initial search target to
     * match. It must run before the pager adapter is built, because getCount reads
     * tabTitles.length.
     */
    public void updateTabTitles() {
        if (AttendeeApp.isListEnabled()) {
            tabTitles = new String[]{"All", "My Connections"};
            isAllTab = true;
        } else {
            tabTitles = new String[]{"My Connections"};
            isAllTab = false;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        // The id and args are ignored. The query selects connection rows whose status equals the
        // PENDING name, ordered by status, and only the row count is used.
        String[] selectionArgs = new String[]{
                ImageLoader.ConnectionStatus.PENDING.name()
        };
        String selection = "status=? ";

        return new android.support.v4.content.CursorLoader(getActivity(),
                MyConnectionContract.CONTENT_URI,
                queryColumns,
                selection,
                selectionArgs,
                "status");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor keeps the old count. Otherwise the count is stored and the menu is
        // invalidated, so onPrepareOptionsMenu redraws the badge.
        if (data != null) {
            notificationCount = data.getCount();
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is invalidated, rebuilding the filter icon, badge text, search
        // listeners and any restored search query.
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.search_menu_item).setVisible(AttendeeApp.isSearchEnabled());
        int iconResId;
        // The reset icon shows when any single-value flag is set or when any id from a session,
        // demographic or category filter is selected.
        if (cityFilterActive
                || titleFilterActive
                || stateFilterActive
                || countryFilterActive
                || companyFilterActive
                || regECFilterActive
                || reg2ECFilterActive
                || regTCFilterActive
                || selectedAttendees.size() > 0) {
            iconResId = R.drawable.icon_actionbar_filter_reset_off;
        } else {
            iconResId = R.drawable.icon_actionbar_filter_off;
        }
        menu.findItem(R.id.filter_menu_item).setIcon(iconResId);

        menu.findItem(R.id.filter_menu_item).setVisible(AttendeeApp.isFilterEnabled());
        final int notificationLimit = 10;
        final MenuItem notificationItem = menu.findItem(R.id.notification_menu_item);
        notificationItem.setVisible(true);

        TextView item = (TextView) notificationItem.getActionView().findViewById(R.id.badge_txt);
        // Counts below 10 get a space on each side, e.g. 7 shows as " 7 ", while 12 shows as "12".
        if (notificationCount < notificationLimit)
            item.setText(" " + notificationCount + " ");
        else
            item.setText(String.valueOf(notificationCount));

        // An item with its own action view does not receive the normal menu click, so the badge
        // view forwards taps to onOptionsItemSelected itself.
        notificationItem.getActionView()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DemographicFilterFragment.this.onOptionsItemSelected(notificationItem);
                    }
                });

        final MenuItem searchItem = menu.findItem(R.id.search_menu_item);
        android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            // Collapsing the search box clears the search, so the lists return to their unfiltered
            // results.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                performSearch("");
                return true;
            }
        });
        final SearchView actionView = (SearchView) searchItem.getActionView();

        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // Empty text is skipped here; clearing goes through the close button or the
                // collapse listener instead. Returning false keeps the SearchView's default
                // handling.
                if (!TextUtils.isEmpty(newText)) {
                    searchQuery = newText;
                    performSearch(searchQuery);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only hides the keyboard, since the search already ran as the text
                // changed. Returning true marks the submit as handled.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                return true;
            }
        });


        // search_close_btn is the support SearchView's close icon. The listener set here clears
        // the text, resets the search and collapses the box.
        final ImageView closeButton = (ImageView) actionView.findViewById(R.id.search_close_btn);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionView.setQuery("", false);
                performSearch("");
                searchItem.collapseActionView();
            }
        });

        searchItem.setVisible(AttendeeApp.isSearchEnabled());
        // Restores a search that outlived a menu rebuild. Doubled quotes are undone for display,
        // e.g. O''Neil back to O'Neil, and the query runs again because performSearch escapes it
        // afresh.
        if (AttendeeApp.isSearchEnabled() && !TextUtils.isEmpty(searchQuery)) {
            String query = searchQuery.replace("''", "'");
            searchItem.expandActionView();
            actionView.setQuery(query, true);
            performSearch(query);
        }
    }

    @Override
    public void onSelect(final ItemLabels item) {
        // The clear-all label empties every filter and reloads both lists immediately. Any other
        // label is matched against the stored entries on a background thread, and the bookkeeping
        // and reload happen in a continuation on the UI thread.
        if (item.getPrimaryLabel().equals(getResources().getString(R.string.clear_all))) {
            // Keys are removed through the iterator so the store's map empties without a
            // concurrent-modification error.
            for (Iterator<String> it = selectedFilters.getEntries().keySet().iterator(); it.hasNext(); ) {
                it.next();
                it.remove();
            }
            resetFilters();
            bubbleAdapter.clear();
            // Both lists reload loader -1 after the static filter state has been cleared.
            attendeeListFragment.restartLoader(-1);
            friendsListFragment.initLoader(-1);

        } else { //single item
            // A Capture shares the removal result between the background task and the UI
            // continuation. The continuation rebuilds ids and reloads only when something was
            // removed.
            final Capture<Boolean> isRemoved = new Capture<>(false);

            Task<Object> removeTask = Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() {
                            // Works on a copy of the keys because removeEntry changes the store's
                            // map inside this loop.
                            List<String> bubbleEntries = new CopyOnWriteArrayList<>();
                            bubbleEntries.addAll(selectedFilters.getEntries().keySet());

                            for (String bubbleEntry : bubbleEntries) {
                                // Each key is looked up in the filter master table to learn its
                                // type; a key with no row is closed and skipped.
                                Cursor cursor = contentResolver.query(FilterMasterContract.CONTENT_URI,
                                        FilterMasterColumns.PROJECTION,
                                        "uid=?",
                                        new String[]{bubbleEntry},
                                        null);
                                if (cursor != null && cursor.moveToFirst()) {
                                    if (cursor.moveToPosition(0)) {
                                        String uid = cursor.getString(cursor.getColumnIndex("uid"));
                                        String type = cursor.getString(cursor.getColumnIndex("type"));
                                        // Closed before the switch, because the switch opens other
                                        // cursors; the else branch further down closes the cursor
                                        // when no row was found.
                                        cursor.close();
                                        switch (type) {
                                            // Single-value types match only when the tapped
                                            // bubble's secondary label equals the entry uid
                                            // exactly. A match removes the entry and clears its
                                            // flag.
                                            case "A2A_TITLE":
                                                if (item.getSecondaryLabel().equals(uid)) {
                                                    titleFilterActive = false;
                                                    selectedFilters.removeEntry(uid);
                                                    isRemoved.set(true);
                                                }
                                                break;
                                            case "A2A_CITY":
                                                if (item.getSecondaryLabel().equals(uid)) {
                                                    cityFilterActive = false;
                                                    selectedFilters.removeEntry(uid);
                                                    isRemoved.set(true);
                                                }
                                                break;
                                            case "A2A_STATE":
                                                if (item.getSecondaryLabel().equals(uid)) {
                                                    stateFilterActive = false;
                                                    selectedFilters.removeEntry(uid);
                                                    isRemoved.set(true);
                                                }
                                                break;
                                            case "A2A_COUN":
                                                if (item.getSecondaryLabel().equals(uid)) {
                                                    countryFilterActive = false;
                                                    selectedFilters.removeEntry(uid);
                                                    isRemoved.set(true);
                                                }
                                                break;
                                            case "A2A_COMP":
                                                if (item.getSecondaryLabel().equals(uid)) {
                                                    companyFilterActive = false;
                                                    selectedFilters.removeEntry(uid);
                                                    isRemoved.set(true);
                                                }
                                                break;
                                            case "A2A_REGEC":
                                                if (item.getSecondaryLabel().equals(uid)) {
                                                    regECFilterActive = false;
                                                    selectedFilters.removeEntry(uid);
                                                    isRemoved.set(true);
                                                }
                                                break;
                                            case "A2A_REG2EC":
                                                if (item.getSecondaryLabel().equals(uid)) {
                                                    reg2ECFilterActive = false;
                                                    selectedFilters.removeEntry(uid);
                                                    isRemoved.set(true);
                                                }
                                                break;
                                            case "A2A_REGTC":
                                                if (item.getSecondaryLabel().equals(uid)) {
                                                    regTCFilterActive = false;
                                                    selectedFilters.removeEntry(uid);
                                                    isRemoved.set(true);
                                                }
                                                break;
                                            case "A2A_MYSES":

                                                // The dialog is shown before the match check, so it
                                                // appears even when this bubble belongs to another
                                                // entry; the continuation hides it after 500 ms.
                                                showProgress(true);
                                                // cross check if actual entry needs to be removed or not
                                                if (item.getSecondaryLabel().contains(uid)) {
                                                    // Session bubbles carry "entryUid-sessionUid", built
                                                    // in onActivityResult. For example, "S1-42" names
                                                    // entry S1 and session 42, and tokens from every
                                                    // order row with opdId 42 are removed from S1. A
                                                    // label that splits into any other count of parts
                                                    // removes nothing.
                                                    String[] sessions = item.getSecondaryLabel().split("-");
                                                    if (sessions.length == 2) {
                                                        ArrayList<String> entryPoints = new ArrayList<>();
                                                        Cursor entryPointsCursor = contentResolver.query(RxOrderContract.CONTENT_URI
                                                                , RxOrderContract.PROJECTION,
                                                                "opdId=?",
                                                                new String[]{sessions[1]}, null);
                                                        if (entryPointsCursor != null) {
                                                            if (entryPointsCursor.getCount() > 0) {
                                                                entryPointsCursor.moveToFirst();
                                                                do {
                                                                    entryPoints.add(entryPointsCursor.getString(entryPointsCursor.getColumnIndex("token")));
                                                                } while (entryPointsCursor.moveToNext());
                                                            }
                                                            entryPointsCursor.close();
                                                        }

                                                        selectedFilters.removeEntryPoints(sessions[0], sessions[1], entryPoints);
                                                        isRemoved.set(true);
                                                    }

                                                }

                                                break;
                                            // Same steps as A2A_MYSES, applied to the all-sessions
                                            // entry.
                                            case "A2A_ALLSES":
                                                showProgress(true);
                                                // cross check if actual entry needs to be removed or not
                                                if (item.getSecondaryLabel().contains(uid)) {
                                                    String[] sessions = item.getSecondaryLabel().split("-");
                                                    if (sessions.length == 2) {
                                                        ArrayList<String> entryPoints = new ArrayList<>();
                                                        Cursor entryPointsCursor = contentResolver.query(RxOrderContract.CONTENT_URI
                                                                , RxOrderContract.PROJECTION,
                                                                "opdId=?",
                                                                new String[]{sessions[1]}, null);
                                                        if (entryPointsCursor != null) {
                                                            if (entryPointsCursor.getCount() > 0) {
                                                                entryPointsCursor.moveToFirst();
                                                                do {
                                                                    entryPoints.add(entryPointsCursor.getString(entryPointsCursor.getColumnIndex("token")));
                                                                } while (entryPointsCursor.moveToNext());
                                                            }
                                                            entryPointsCursor.close();
                                                        }

                                                        selectedFilters.removeEntryPoints(sessions[0], sessions[1], entryPoints);
                                                        isRemoved.set(true);
                                                    }

                                                }

                                                break;
                                            case "A2A_DEM":

                                                // Demographic bubbles use the same two-part label.
                                                // Here the second part is matched against the aId
                                                // column of the detail table to gather tokens.
                                                showProgress(true);

                                                if (item.getSecondaryLabel().contains(uid))
                                                {
                                                    String[] subtitleItems = item.getSecondaryLabel().split("-");
                                                    if (subtitleItems.length == 2) {
                                                        ArrayList<String> entryPoints = new ArrayList<>();
                                                        Log.e("DEMOGRA:CLI:", subtitleItems[1]);
                                                        Cursor entryPointsCursor = contentResolver.query(RxDetailContract.CONTENT_URI
                                                                , RxDetailContract.PROJECTION,
                                                                "aId=?",
                                                                new String[]{subtitleItems[1]}, null);
                                                        if (entryPointsCursor != null) {
                                                            if (entryPointsCursor.getCount() > 0) {
                                                                entryPointsCursor.moveToFirst();
                                                                do {
                                                                    entryPoints.add(entryPointsCursor.getString(entryPointsCursor.getColumnIndex("token")));
                                                                } while (entryPointsCursor.moveToNext());
                                                            }
                                                            entryPointsCursor.close();
                                                        }

                                                        selectedFilters.removeEntryPoints(subtitleItems[0], subtitleItems[1], entryPoints);
                                                        isRemoved.set(true);
                                                    }
                                                }

                                                break;
                                            case "A2A_PCT":

                                                if (item.getSecondaryLabel().contains(uid))
                                                {
                                                    // Category bubbles split into three parts because
                                                    // the stored value holds a dash itself. For example,
                                                    // "P1-7-99" gives entry P1 and value "7-99", which
                                                    // is rejoined for removeEntryPoints, while the
                                                    // tokens come from aId 99. The dialog appears only
                                                    // when the label has this shape.
                                                    String[] subTitleItems = item.getSecondaryLabel().split("-");
                                                    if (subTitleItems.length == 3) {
                                                        showProgress(true);
                                                        ArrayList<String> entryPoints = new ArrayList<>();
                                                        Cursor entryPointsCursor = contentResolver.query(RxDetailContract.CONTENT_URI
                                                                , RxDetailContract.PROJECTION,
                                                                "aId=?",
                                                                new String[]{subTitleItems[2]}, null);
                                                        if (entryPointsCursor != null) {
                                                            Log.e(logTag, "PRODU:" + entryPointsCursor.getCount());
                                                            if (entryPointsCursor.getCount() > 0) {
                                                                entryPointsCursor.moveToFirst();
                                                                do {
                                                                    entryPoints.add(entryPointsCursor.getString(entryPointsCursor.getColumnIndex("token")));
                                                                } while (entryPointsCursor.moveToNext());
                                                            }
                                                            entryPointsCursor.close();
                                                        }
                                                        Log.e(logTag, "PRODU22:" + entryPoints.size());
                                                        selectedFilters.removeEntryPoints(subTitleItems[0], subTitleItems[1] + "-" + subTitleItems[2], entryPoints);
                                                        isRemoved.set(true);
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                } else if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            return null;
                        }
                    });

            // The continuation runs on the UI thread through UI_THREAD_EXECUTOR once the
            // background task ends. continueWith runs it whether the task succeeded or failed.
            try {
                removeTask.continueWith(new Continuation<Object, Void>() {
                    @Override
                    public Void then(Task<Object> task) {
                    if (isRemoved.get()) {
                        selectedAttendeeIds = "";
                        // An emptied store resets everything, just as clear-all does; otherwise
                        // only the tapped bubble leaves the adapter.
                        if (selectedFilters.getEntries().keySet().size() == 0) {
                            selectedFilters.getEntries().clear();
                            resetFilters();
                            bubbleAdapter.clear();
                            selectedAttendees.clear();
                        } else {
                            bubbleAdapter.removeItem(item);
                        }

                        // update attendee ids
                        selectedAttendees = new ArrayList<>();
                        // Ids are rebuilt as the union of pendingConnections across the remaining
                        // entries, not the intersection onActivityResult builds. For example,
                        // entries [a,b] and [b,c] give 'a','b','b','c'.
                        for (String picker : selectedFilters.getEntries().keySet()) {
                            selectedAttendees.addAll(selectedFilters.getEntry(picker).pendingConnections);
                        }

                        if (selectedAttendees.size() > 0) {
                            for (int i = 0; i < selectedAttendees.size(); i++) {
                                selectedAttendeeIds = selectedAttendeeIds + "'" + selectedAttendees.get(i)
                                        + "',";
                            }
                        } else {
                            selectedAttendeeIds = "";
                        }

                        // Drops the trailing comma, e.g. "'a','b'," becomes "'a','b'"; an empty
                        // string stays empty.
                        selectedAttendeeIds = selectedAttendeeIds.length() > 0 ?
                                selectedAttendeeIds.substring(0,
                                        selectedAttendeeIds.length() - 1)
                                : "";


                        // reload fragments
                        attendeeListFragment.restartLoader(-1);
                        friendsListFragment.initLoader(-1);

                    }

                    // dismiss the progress dialog after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                        }
                    }, 500);
                    return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } catch (Exception e) {
            }
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Log.e("AppComm_CHECK::", item.getItemId() + "==2131755940");
        // Requests 6666 and 100 started here are answered in onActivityResult.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item resets only a non-empty search and is then reported as handled by
                // returning true.
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    performSearch(searchQuery);
                }
                break;
            case R.id.filter_menu_item:
                intent = new Intent(getActivity(), FilterActivity.class);
                // The current ConnectionStore travels as a Serializable extra, so FilterActivity
                // opens with the existing selections; page type 6 is passed as given.
                intent.putExtra("selectedFilters", selectedFilters);
                intent.putExtra("filterPageType", 6);
                startActivityForResult(intent, 6666);
                break;
            case R.id.notification_menu_item:
                Log.e(logTag, "***Notification clicked");
                // The badge count and request limit go to NotificationActivity, and a RESULT_OK
                // return restarts the badge loader.
                intent = new Intent(getContext(), NotificationActivity.class);
                intent.putExtra("NOTIFICATION_COUNT", notificationCount);
                intent.putExtra("friend_request_limit", friendRequestLimit);
                startActivityForResult(intent,
                        100);
                // falls through
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment must be created with arguments that hold DISPLAY_NAME; with a null bundle,
        // getArguments().getString throws.
        AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bubble row and expand button are wired immediately. The tour reads the screen
        // positions of toolbar views, so it runs in a task posted 1000 ms later rather than during
        // inflation.
        View view = inflater.inflate(R.layout.fragment_app_community, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.userListTabs);
        viewPager = (ViewPager) view.findViewById(R.id.chatListPager);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The tour runs only while the app flag is on, and the last step turns the flag
                // off. Without the filter feature the tour starts at step 1, the notification
                // badge.
                if (AttendeeApp.isAppCommunityTourEnabled()) {
                    if (!AttendeeApp.isFilterEnabled()) {
                        tourStep = 1;
                    }

                    tourTitle = (TextView) view.findViewById(R.id.tour_title);
                    tourSubtitle = (TextView) view.findViewById(R.id.tour_subtitle);
                    tourNextButton = (TextView) view.findViewById(R.id.tour_next_button);
                    pointerView = view.findViewById(R.id.pointer);
                    sampleCard = (LinearLayout) view.findViewById(R.id.sample_card);
                    tablayoutHider = view.findViewById(R.id.tablayout_hider);
                    scanButtonHider = view.findViewById(R.id.scan_button_hider);
                    hiderLayout = (FrameLayout) view.findViewById(R.id.hider);

                    // The sample attendee card is inflated from its ViewStub only when the tour
                    // runs; otherwise the stub stays uninflated.
                    ViewStub attendeeCardStub = (ViewStub) view.findViewById(R.id.attendee_card_stub);
                    attendeeCard = (AttendeeCardLayout) attendeeCardStub.inflate().findViewById(R.id.attendeeCardLayout);

                    tourNextButton.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
                    attendeeCard.setSubTitle("Training Associate");
                    attendeeCard.setCompany("Akme Corporation");

                    // Tapping the overlay advances the tour the same way as the Next button below,
                    // so the two handlers must be changed together.
                    hiderLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Log.e("AppComm:", "layout onclick");
                            tourStep++;
                            // a skipped step also moves the stored step, so it is not shown again
                            int step = tourStep;
                            // With the list disabled, a tap from step 0 gives 1: the pointer
                            // slides to the badge, the step is rewritten to 3 and the scan text
                            // shows. With only scan disabled, step 1 shows normally, then step 2
                            // moves the pointer to mid-screen and is rewritten to 3.
                            switch (step) {
                                case 1:
                                    pointerView.animate().x(pointerTargetX);
                                    if (!AttendeeApp.isListEnabled()) {
                                        step = 3;
                                    }
                                    break;
                                case 2:
                                    pointerView.animate().x((screenWidth / 2));
                                    tablayoutHider.setVisibility(View.INVISIBLE);
                                    if (!AttendeeApp.isScanEnabled() || !AttendeeApp.isListEnabled()) {
                                        step = 3;
                                    }
                                    break;
                                case 3:
                                    tablayoutHider.setVisibility(View.VISIBLE);
                                    scanButtonHider.setVisibility(View.INVISIBLE);
                                    break;
                                case 4:
                                    tablayoutHider.setVisibility(View.VISIBLE);
                                    scanButtonHider.setVisibility(View.VISIBLE);

                                    attendeeCard.setConnectionState(ImageLoader.ConnectionStatus.NOTCONNECTED.name(), true);
                                    attendeeCard.actionLayout.getActionOne().setVisibility(View.VISIBLE);
                                    attendeeCard.actionLayout.getActionTwo().setVisibility(View.GONE);
                                    attendeeCard.actionLayout.getActionThree().setVisibility(View.GONE);

                                    sampleCard.setVisibility(View.VISIBLE);
                                    pointerView.setVisibility(View.GONE);

                                    break;
                                default:
                                    hiderLayout.setVisibility(View.GONE);
                            }
                            tourStep = step;

                            // Steps of 5 or more show no text, because the default case has
                            // already hidden the overlay.
                            if (step < tourTitleIds.length) {
                                tourTitle.setText(getString(tourTitleIds[step]));
                                tourSubtitle.setText(getString(tourSubtitleIds[step]));
                            }
                            // Reaching index 4 labels the button Finish and turns the tour off for
                            // later launches; the next tap hides the overlay.
                            if (step == tourTitleIds.length - 1) {
                                tourNextButton.setText("Finish");
                                AttendeeApp.disableAppCommunityTour();
                            }

                        }
                    });

                    pointerView.setVisibility(View.VISIBLE);
                    hiderLayout.setVisibility(View.VISIBLE);

                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    screenWidth = size.x;
                    // Fallback target, e.g. 580 on a 1080-pixel-wide screen, used only when the
                    // badge view is not found.
                    pointerTargetX = screenWidth - 500;

                    tourTitle.setText(getString(tourTitleIds[tourStep]));
                    tourSubtitle.setText(getString(tourSubtitleIds[tourStep]));

                    tourNextButton.setVisibility(View.VISIBLE);
                    View badgeLayout = ((BaseActivity) getActivity()).findViewById(R.id.notification_badge_layout);
                    if (badgeLayout != null) {
                        int[] location = new int[2];
                        badgeLayout.getLocationOnScreen(location);
                        int x = location[0];
                        // Points at the badge's horizontal centre, e.g. a left edge of 900 and a
                        // width of 60 give 930.
                        pointerTargetX = x + (badgeLayout.getWidth() / 2);

                    }
                    View filterMenuItem = ((BaseActivity) getActivity()).findViewById(R.id.filter_menu_item);
                    // With a visible filter item, the pointer starts over it at step 0. Otherwise
                    // the tour jumps to the badge at step 1, or to step 3 when the list is
                    // disabled.
                    if (filterMenuItem != null && AttendeeApp.isFilterEnabled()) {
                        int[] location = new int[2];
                        filterMenuItem.getLocationOnScreen(location);
                        int x = location[0];
                        pointerView.setX(x);
                    } else {
                        tourStep = 1;
                        pointerView.animate().x(pointerTargetX);
                        if (!AttendeeApp.isListEnabled()) {
                            tourStep = 3;
                        }
                    }

                    // Uses the same step logic as the overlay click above.
                    tourNextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tourStep++;
                            // a skipped step also moves the stored step, so it is not shown again
                            int step = tourStep;
                            switch (step) {

                                case 1:
                                    pointerView.animate().x(pointerTargetX);
                                    if (!AttendeeApp.isListEnabled()) {
                                        step = 3;
                                    }
                                    break;
                                case 2:
                                    pointerView.animate().x((screenWidth / 2));
                                    tablayoutHider.setVisibility(View.INVISIBLE);
                                    if (!AttendeeApp.isScanEnabled() || !AttendeeApp.isListEnabled()) {
                                        step = 3;
                                    }
                                    break;
                                case 3:
                                    tablayoutHider.setVisibility(View.VISIBLE);
                                    scanButtonHider.setVisibility(View.INVISIBLE);
                                    break;
                                case 4:
                                    tablayoutHider.setVisibility(View.VISIBLE);
                                    scanButtonHider.setVisibility(View.VISIBLE);

                                    attendeeCard.setConnectionState(ImageLoader.ConnectionStatus.NOTCONNECTED.name(), true);
                                    attendeeCard.actionLayout.getActionOne().setVisibility(View.VISIBLE);
                                    attendeeCard.actionLayout.getActionTwo().setVisibility(View.GONE);
                                    attendeeCard.actionLayout.getActionThree().setVisibility(View.GONE);
                                    sampleCard.setVisibility(View.VISIBLE);
                                    pointerView.setVisibility(View.GONE);
                                    break;
                                default:
                                    hiderLayout.setVisibility(View.GONE);
                            }
                            tourStep = step;

                            if (step < tourTitleIds.length) {
                                tourTitle.setText(getString(tourTitleIds[step]));
                                tourSubtitle.setText(getString(tourSubtitleIds[step]));
                            }
                            if (step == tourTitleIds.length - 1) {
                                tourNextButton.setText("Finish");
                                AttendeeApp.disableAppCommunityTour();
                            }
                        }
                    });
                }
            }
        }, 1000);

        bubbleAdapter = new BubbleItemAdapter(getActivity());
        bubbleView = (BubbleView) view.findViewById(R.id.bubble_layout);
        bubbleContainer = (FrameLayout) view.findViewById(R.id.bubble_expand_collapse);
        expandButton = (FontAwesomeTextView) view.findViewById(R.id.bubble_expand_btn);
        bubbleView.setAdapter(bubbleAdapter);
        bubbleView.setBubbleLayoutRes(R.layout.bubble_item);
        // Context.getColor exists only from API 23, so older releases use the resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bubbleView.setBubbleBackgroundColor(getContext().getColor(R.color.primary_color));
            bubbleView.setBubbleBackgroundColorSelected(getContext().getColor(R.color.translucent_gray));
        } else {
            bubbleView.setBubbleBackgroundColor(getActivity().getResources().getColor(R.color.primary_color));
            bubbleView.setBubbleBackgroundColorSelected(getActivity().getResources().getColor(R.color.translucent_gray));
        }
        // Toggles the bubble row between one item height and the full bubble height plus 60
        // pixels, swapping the arrow symbol. bubbleExpanded flips after the animation starts.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bubbleContainer.clearAnimation();
                if (bubbleExpanded) {
                    expandButton.setSymbol(getResources().getString(R.string.fa_down_arrow));
                    BubbleAnimator.expandView(bubbleContainer, bubbleView.getHeight() + 60,
                            bubbleView.getBubbleItemHeight());
                    bubbleCollapsed = true;
                } else {
                    expandButton.setSymbol(getResources().getString(R.string.fa_up_arrow));
                    BubbleAnimator.animateHeight(bubbleContainer, bubbleView.getBubbleItemHeight(),
                            bubbleView.getHeight() + 60);
                    bubbleCollapsed = false;
                }
                bubbleExpanded = !bubbleExpanded;
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 from NotificationActivity reloads the badge count. Request 6666 from
        // FilterActivity rebuilds the filters: queries run on a background task while this thread
        // waits up to one minute. The collected id lists are then intersected, selectedAttendeeIds
        // is set, the lists are either emptied or reloaded, and the bubbles are laid out.
        if (requestCode == 100
                && resultCode == Activity.RESULT_OK) {
            loadAttendees();
        }
        switch (requestCode) {
            case 6666:
                if (resultCode == Activity.RESULT_OK) {
                    // These Captures hold the bubbles and per-type id lists filled by the
                    // background task and read after it completes. isChecked records that at least
                    // one known filter type came back.
                    final Capture<ArrayList<FilterBubble>> filterBubbles = new Capture<>();
                    final Capture<Boolean> isChecked = new Capture<>(false);

                    final Capture<ArrayList<String>> A2A_ALLSES = new Capture<>();
                    final Capture<ArrayList<String>> A2A_MYSES = new Capture<>();
                    final Capture<ArrayList<String>> A2A_DEMOGRA = new Capture<>();
                    final Capture<ArrayList<String>> A2A_PCT = new Capture<>();
                    Task<Object> loadingTask = Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() {
                            // Starts from cleared flags, so only types present in the returned
                            // store become active.
                            resetFilters();

                            selectedAttendees.clear();

                            // The returned store replaces the previous one; each of its keys is a
                            // filter master uid.
                            selectedFilters = (ConnectionStore)
                                    data.getSerializableExtra("selectedFilters");

                            for (String entryUid : selectedFilters.getEntries().keySet()) {
                                Cursor cursor = contentResolver.query(FilterMasterContract.CONTENT_URI,
                                        FilterMasterColumns.PROJECTION,
                                        "uid=?",
                                        new String[]{entryUid},
                                        null);
                                // A key missing from the filter master table adds no bubble and
                                // sets no flag.
                                if (cursor != null && cursor.moveToFirst()) {
                                    final String label = cursor.getString(cursor.getColumnIndex("name"));
                                    final String uid = cursor.getString(cursor.getColumnIndex("uid"));
                                    final String type = cursor.getString(cursor.getColumnIndex("type"));
                                    cursor.close();
                                    Log.e(logTag, "onActivityRes::" + type + "-" + label);
                                    switch (type) {
                                        // Single-value types set their flag and add one bubble,
                                        // labelled with the master row's name and keyed by its
                                        // uid.
                                        case "A2A_TITLE":
                                            titleFilterActive = true;
                                            isChecked.set(true);
                                            // The bubble list is created on first use; the same
                                            // null check repeats in every case below.
                                            if (filterBubbles.get() == null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);

                                            } else if (filterBubbles.get() != null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);
                                            }

                                            break;
                                        case "A2A_CITY":
                                            cityFilterActive = true;
                                            isChecked.set(true);

                                            if (filterBubbles.get() == null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);

                                            } else if (filterBubbles.get() != null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);
                                            }
                                            break;
                                        case "A2A_STATE":
                                            stateFilterActive = true;
                                            isChecked.set(true);

                                            if (filterBubbles.get() == null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);

                                            } else if (filterBubbles.get() != null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);
                                            }
                                            break;
                                        case "A2A_COUN":
                                            countryFilterActive = true;
                                            isChecked.set(true);
                                            if (filterBubbles.get() == null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);

                                            } else if (filterBubbles.get() != null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);
                                            }
                                            break;
                                        case "A2A_COMP":
                                            companyFilterActive = true;
                                            isChecked.set(true);
                                            if (filterBubbles.get() == null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);

                                            } else if (filterBubbles.get() != null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);
                                            }

                                            break;
                                        case "A2A_REGEC":
                                            regECFilterActive = true;
                                            isChecked.set(true);

                                            if (filterBubbles.get() == null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);

                                            } else if (filterBubbles.get() != null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);
                                            }
                                            break;
                                        case "A2A_REG2EC":
                                            reg2ECFilterActive = true;
                                            isChecked.set(true);

                                            if (filterBubbles.get() == null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);

                                            } else if (filterBubbles.get() != null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);
                                            }
                                            break;
                                        case "A2A_REGTC":
                                            regTCFilterActive = true;
                                            isChecked.set(true);

                                            if (filterBubbles.get() == null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);

                                            } else if (filterBubbles.get() != null) {
                                                ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                mFilterBubbleList.add(new FilterBubble(label, uid, type));
                                                filterBubbles.set(mFilterBubbleList);
                                            }
                                            break;
                                        case "A2A_ALLSES":
                                            isChecked.set(true);

                                            // Session entries hold attendee ids in
                                            // pendingConnections and session uids in connections.
                                            // The ids join A2A_ALLSES, and each session uid with a
                                            // session row gives a bubble keyed
                                            // "entryUid-sessionUid", which onSelect splits back
                                            // apart. An entry with no attendee ids adds nothing,
                                            // not even bubbles.
                                            ArrayList<String> allSesItems = selectedFilters.getEntry(entryUid).pendingConnections;
                                            ArrayList<String> mySesItems = selectedFilters.getEntry(entryUid).connections;
                                            if (allSesItems.size() > 0) {
                                                if (A2A_ALLSES.get() == null) {
                                                    A2A_ALLSES.set(new ArrayList<>(allSesItems));
                                                } else {
                                                    A2A_ALLSES.get().addAll(allSesItems);
                                                }
                                                Log.e(logTag, "ALL_SES:" + allSesItems);
                                                Log.e(logTag, "MY_SES_ID:" + mySesItems);

                                                for (int i = 0; i < mySesItems.size(); i++) {
                                                    Cursor cursor1 = contentResolver.query(SessionContract.CONTENT_URI,
                                                            SessionContract.PROJECTION,
                                                            "uid=?",
                                                            new String[]{mySesItems.get(i)},
                                                            null);
                                                    if (cursor1 != null) {
                                                        if (cursor1.getCount() > 0) {
                                                            if (cursor1.moveToFirst()) {

                                                                if (filterBubbles.get() == null) {
                                                                    ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                                    mFilterBubbleList.add(new FilterBubble(cursor1.getString(cursor1.getColumnIndex("name")),
                                                                            uid + "-" + mySesItems.get(i), type));
                                                                    filterBubbles.set(mFilterBubbleList);
                                                                } else if (filterBubbles.get() != null) {
                                                                    ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                                    mFilterBubbleList.add(new FilterBubble(cursor1.getString(cursor1.getColumnIndex("name")),
                                                                            uid + "-" + mySesItems.get(i), type));
                                                                    filterBubbles.set(mFilterBubbleList);
                                                                }

                                                            }
                                                        }
                                                        cursor1.close();
                                                    }
                                                }
                                            }
                                            break;
                                        case "A2A_MYSES":
                                            isChecked.set(true);
                                            allSesItems = selectedFilters.getEntry(entryUid).pendingConnections;
                                            mySesItems = selectedFilters.getEntry(entryUid).connections;

                                            // Unlike A2A_ALLSES, bubbles are built when either
                                            // list is non-empty, so an entry with sessions but no
                                            // attendees still shows bubbles while adding no ids.
                                            if (allSesItems.size() > 0 || mySesItems.size() > 0) {
                                                if (A2A_MYSES.get() == null) {
                                                    A2A_MYSES.set(new ArrayList<>(allSesItems));
                                                } else {
                                                    A2A_MYSES.get().addAll(allSesItems);
                                                }
                                                Log.e(logTag, "MY_SES:" + allSesItems);
                                                Log.e(logTag, "MY_SES_ID:" + mySesItems);
                                                for (int i = 0; i < mySesItems.size(); i++) {
                                                    Cursor cursor1 = contentResolver.query(SessionContract.CONTENT_URI,
                                                            SessionContract.PROJECTION,
                                                            "uid=?",
                                                            new String[]{mySesItems.get(i)},
                                                            null);
                                                    if (cursor1 != null) {
                                                        if (cursor1.getCount() > 0) {
                                                            if (cursor1.moveToFirst()) {

                                                                if (filterBubbles.get() == null) {
                                                                    ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                                    mFilterBubbleList.add(new FilterBubble(cursor1.getString(cursor1.getColumnIndex("name")),
                                                                            uid + "-" + mySesItems.get(i), type));
                                                                    filterBubbles.set(mFilterBubbleList);
                                                                } else if (filterBubbles.get() != null) {
                                                                    ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                                    mFilterBubbleList.add(new FilterBubble(cursor1.getString(cursor1.getColumnIndex("name")),
                                                                            uid + "-" + mySesItems.get(i), type));
                                                                    filterBubbles.set(mFilterBubbleList);
                                                                }

                                                            }
                                                        }
                                                        cursor1.close();
                                                    }
                                                }
                                            }

                                            break;
                                        case "A2A_DEM":
                                            isChecked.set(true);
                                            allSesItems = selectedFilters.getEntry(entryUid).pendingConnections;
                                            mySesItems = selectedFilters.getEntry(entryUid).connections;

                                            if (allSesItems.size() > 0 || mySesItems.size() > 0) {

                                                if (A2A_DEMOGRA.get() == null) {
                                                    A2A_DEMOGRA.set(new ArrayList<>(allSesItems));
                                                } else {
                                                    A2A_DEMOGRA.get().addAll(allSesItems);
                                                }
                                                Log.e(logTag, "Demo:" + allSesItems);
                                                Log.e(logTag, "Demo_ID:" + mySesItems);
                                                for (int i = 0; i < mySesItems.size(); i++) {

                                                    // Demographic values are looked up by uid in the
                                                    // filter criteria table, and each bubble takes that
                                                    // row's name column.
                                                    Cursor cursor1 = contentResolver.query(AttendeeFilterCriteriaContract.CONTENT_URI,
                                                            AttendeeFilterCriteriaContract.PROJECTION,
                                                            AttendeeFilterCriteriaContract.UID_COLUMN + "=?",
                                                            new String[]{mySesItems.get(i)},
                                                            null);
                                                    if (cursor1 != null) {
                                                        if (cursor1.getCount() > 0) {
                                                            if (cursor1.moveToFirst()) {
                                                                Log.e(logTag, "DEMOGRA:Add:" + uid + "-" + mySesItems.get(i));

                                                                if (filterBubbles.get() == null) {
                                                                    ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                                    mFilterBubbleList.add(new FilterBubble(cursor1.getString(cursor1.getColumnIndex(AttendeeFilterCriteriaContract.NAME_COLUMN)),
                                                                            uid + "-" + mySesItems.get(i), type));
                                                                    filterBubbles.set(mFilterBubbleList);
                                                                } else if (filterBubbles.get() != null) {
                                                                    ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                                    mFilterBubbleList.add(new FilterBubble(cursor1.getString(cursor1.getColumnIndex(AttendeeFilterCriteriaContract.NAME_COLUMN)),
                                                                            uid + "-" + mySesItems.get(i), type));
                                                                    filterBubbles.set(mFilterBubbleList);
                                                                }

                                                            }
                                                        }
                                                        cursor1.close();
                                                    }
                                                }
                                            }
                                            break;
                                        case "A2A_PCT":
                                            isChecked.set(true);
                                            allSesItems = selectedFilters.getEntry(entryUid).pendingConnections;
                                            mySesItems = selectedFilters.getEntry(entryUid).connections;
                                            if (allSesItems.size() > 0 || mySesItems.size() > 0) {
                                                Log.e(logTag, "MY_PRO:" + allSesItems);
                                                Log.e(logTag, "MY_PRO_ID:" + mySesItems);
                                                if (A2A_PCT.get() == null) {
                                                    A2A_PCT.set(new ArrayList<>(allSesItems));
                                                } else {
                                                    A2A_PCT.get().addAll(allSesItems);
                                                }
                                                for (int i = 0; i < mySesItems.size(); i++) {
                                                    // Each connection value must have the form
                                                    // "x-categoryUid", and index 1 is looked up in the
                                                    // category table. The bubble key keeps the whole
                                                    // value, e.g. "P1-7-99" for entry P1 and value
                                                    // "7-99".
                                                    String[] categoryItems = mySesItems.get(i).split("-");
                                                    Cursor cursor1 = contentResolver.query(CategoryContract.CONTENT_URI,
                                                            CategoryContract.PROJECTION,
                                                            "uid=?",
                                                            new String[]{categoryItems[1]},
                                                            null);
                                                    if (cursor1 != null) {
                                                        if (cursor1.getCount() > 0) {
                                                            if (cursor1.moveToFirst()) {

                                                                if (filterBubbles.get() == null) {
                                                                    ArrayList<FilterBubble> mFilterBubbleList = new ArrayList<>();
                                                                    mFilterBubbleList.add(new FilterBubble(cursor1.getString(cursor1.getColumnIndex("name")),
                                                                            uid + "-" + mySesItems.get(i), type));
                                                                    filterBubbles.set(mFilterBubbleList);
                                                                } else if (filterBubbles.get() != null) {
                                                                    ArrayList<FilterBubble> mFilterBubbleList = filterBubbles.get();
                                                                    mFilterBubbleList.add(new FilterBubble(cursor1.getString(cursor1.getColumnIndex("name")),
                                                                            uid + "-" + mySesItems.get(i), type));
                                                                    filterBubbles.set(mFilterBubbleList);
                                                                }

                                                            }
                                                        }
                                                        cursor1.close();
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                } else if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            return null;
                        }
                    });


                    try {
                        // Blocks this thread until the task ends or one minute passes; after a
                        // timeout nothing below runs.
                        if (loadingTask.waitForCompletion(1, TimeUnit.MINUTES)) {
                            boolean seeded = false;


                            // get attendee ids common for all(AND operation)
                            if (A2A_ALLSES.get() != null && A2A_ALLSES.get().size() > 0) {
                                isChecked.set(true);
                                // selectedAttendees was cleared inside the task, so this takes the
                                // addAll branch and seeds the result.
                                if (selectedAttendees.size() > 0) {
                                    selectedAttendees.retainAll(A2A_ALLSES.get());
                                } else {
                                    selectedAttendees.addAll(A2A_ALLSES.get());
                                    seeded = true;
                                }
                            }

                            if (A2A_MYSES.get() != null && A2A_MYSES.get().size() > 0) {
                                isChecked.set(true);
                                // From here on, seeded decides the branch rather than the list
                                // size, so a result already narrowed to empty, e.g. [a] then [b],
                                // stays empty under later lists.
                                if (seeded) {
                                    selectedAttendees.retainAll(A2A_MYSES.get());
                                } else {
                                    selectedAttendees.addAll(A2A_MYSES.get());
                                    seeded = true;
                                }
                            }

                            if (A2A_DEMOGRA.get() != null && A2A_DEMOGRA.get().size() > 0) {
                                isChecked.set(true);
                                if (seeded) {
                                    selectedAttendees.retainAll(A2A_DEMOGRA.get());
                                } else {
                                    selectedAttendees.addAll(A2A_DEMOGRA.get());
                                    seeded = true;
                                }
                            }

                            if (A2A_PCT.get() != null && A2A_PCT.get().size() > 0) {
                                isChecked.set(true);
                                if (seeded) {
                                    selectedAttendees.retainAll(A2A_PCT.get());
                                } else {
                                    selectedAttendees.addAll(A2A_PCT.get());
                                    seeded = true;
                                }
                            }

                            Log.e("SelectedAttendee", "------------------" + selectedAttendees.size());

                            if (selectedAttendees.size() > 0) {
                                // Each id is quoted and followed by a comma, e.g. [b,c] gives
                                // "'b','c',"; the trailing comma is trimmed below.
                                StringBuilder attendeeIds = new StringBuilder();
                                for (int i = 0; i < selectedAttendees.size(); i++) {
                                    attendeeIds.append("'");
                                    attendeeIds.append(selectedAttendees.get(i));

                                    attendeeIds.append("',");
                                }
                                selectedAttendeeIds = attendeeIds.toString();
                            } else if (isChecked.get() && !cityFilterActive && !titleFilterActive
                                    && !stateFilterActive && !countryFilterActive
                                    && !companyFilterActive && !regECFilterActive && !reg2ECFilterActive
                                    && !regTCFilterActive) {
                                // Filters were chosen, but no single-value flag is set and no id
                                // survived, so the marker is stored; the trim below turns it into
                                // NO_ATTENDEES.
                                selectedAttendeeIds = "NO_ATTENDEES,";
                            } else {
                                selectedAttendeeIds = "";
                            }

                            Log.e("SelectedAttendee", "------------------" + selectedAttendeeIds);
                            selectedAttendeeIds = selectedAttendeeIds.length() > 0 ?
                                    selectedAttendeeIds.substring(0,
                                            selectedAttendeeIds.length() - 1)
                                    : "";

                            // In that same case the lists are not reloaded. The child fragments'
                            // progress bars and lists are hidden and their empty labels shown
                            // directly.
                            if (isChecked.get() && selectedAttendees.size() == 0
                                    && !cityFilterActive && !titleFilterActive
                                    && !stateFilterActive && !countryFilterActive
                                    && !companyFilterActive && !regECFilterActive && !reg2ECFilterActive
                                    && !regTCFilterActive) {
                                //don't reload. empty views
                                attendeeListFragment.progressBar.setVisibility(View.GONE);
                                attendeeListFragment.recyclerView.setVisibility(View.GONE);
                                attendeeListFragment.noAttendeeLabel.setVisibility(View.VISIBLE);


                                friendsListFragment.progressBar.setVisibility(View.GONE);
                                friendsListFragment.friendsRecyclerView.setVisibility(View.GONE);
                                friendsListFragment.emptyLabel.setVisibility(View.VISIBLE);


                            } else {
                                //reload
                                attendeeListFragment.invokeCursorLoader(-5, null);
                                friendsListFragment.restartLoader(-1, null);
                            }
                            // Refreshes the filter icon so it switches between its reset and plain
                            // forms.
                            getActivity().supportInvalidateOptionsMenu();
                            if (filterBubbles.get() != null && filterBubbles.get().size() > 0) {
                                bubbleView.setBubbleList((ArrayList) filterBubbles.get());
                                // This fragment receives bubble taps through onSelect and onClear.
                                bubbleView.setOnBubbleClickListener(this);
                                bubbleContainer.setVisibility(View.VISIBLE);
                                bubbleContainer.clearAnimation();

                                // After 500 ms the row animates from its full height plus 60 down
                                // to one item height, the same call the expand button uses to
                                // collapse it.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BubbleAnimator.expandView(bubbleContainer, bubbleView.getHeight() + 60,
                                                bubbleView.getBubbleItemHeight());
                                        bubbleCollapsed = true;


                                    }
                                }, 500);
                            } else {
                                bubbleContainer.setVisibility(View.GONE);
                            }
                            // Hides the progress dialog if one exists; this path never shows it.
                            showProgress(false);
                        }
                    } catch (Exception e) {

                    }
                }
                break;
        }


    }

    @Override
    public void onAttach(Activity activity) {
        // Defers to the superclass only.
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables the options menu, forces an attendee database download if none has happened, and
        // asks the host to start its loader. The host must be a HomeActivity, or the cast throws.
        // Static state left by an earlier instance is then cleared, and a fresh empty store is
        // created.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (!AttendeeApp.isAttendeeDbDownloaded())
            AttendeeListDbUpdater.forceDownload();
        ((HomeActivity) getActivity()).initLoader();
        // This resolver serves the background queries in onSelect and onActivityResult.
        contentResolver = AttendeeApp.getAppContext().getContentResolver();

        resetFilters();
        selectedFilters = new ConnectionStore();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the tabs, waits for two settings, installs the tab listener and starts the badge
        // loader. tabLayout and viewPager from onCreateView are used straight away, so the view
        // must already exist.
        super.onActivityCreated(savedInstanceState);
        updateTabTitles();

        tabLayout.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Keeps the tab indicator in step with swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Tab titles come from getPageTitle, which reads tabTitles.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        Task<Integer> limitTask = AttendeeApp.observeFriendRequestLimit();
        try {
            // On a timeout, an interruption or a null result, the earlier static value stays,
            // which is 0 at first. Each wait blocks the calling thread for up to 1000 ms.
            if (limitTask.waitForCompletion(1000, TimeUnit.MILLISECONDS)) {
                if (limitTask.getResult() != null) {
                    friendRequestLimit = limitTask.getResult();
                }
            }
        } catch (InterruptedException e) {
        }

        Task<Boolean> enabledTask = AttendeeApp.observeExhibitorMatchingEnabled();
        try {
            if (enabledTask.waitForCompletion(1000, TimeUnit.MILLISECONDS)) {
                if (enabledTask.getResult() != null) {
                    exhMatchingEnabled = enabledTask.getResult();
                }
            }
        } catch (InterruptedException e) {
        }

        // Switching tabs empties searchQuery and points search at the new tab; isAllTab becomes
        // true only for a tab titled exactly All.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                searchQuery = "";

                viewPager.setCurrentItem(tab.getPosition());
                isAllTab = !TextUtils.isEmpty(tab.getText()) && tab.getText().equals("All");
                Log.e(logTag, "" + tab.getText());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Starts the pending-connections count, whose result invalidates the menu and fills the
        // badge.
        loadAttendees();

    }

    /**
     * Serves the fragment's own two list instances instead of creating new ones, so the filter and
     * search code act on the same objects the pager shows.
     */
    public final class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // With the list enabled, position 0 is the attendee list with both settings, and
            // position 1 is the connections list with only the matching flag. Any other position
            // returns null. With the list disabled, every position gives the connections list.
            Fragment fragment = null;
            if (AttendeeApp.isListEnabled()) {
                switch (position) {
                    case 0:
                        fragment = attendeeListFragment;
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("exh_matching_enabled", exhMatchingEnabled);
                        bundle.putInt("friend_request_limit", friendRequestLimit);
                        fragment.setArguments(bundle);
                        break;
                    case 1:
                        fragment = friendsListFragment;
                        bundle = new Bundle();
                        bundle.putBoolean("exh_matching_enabled", exhMatchingEnabled);
                        fragment.setArguments(bundle);
                        break;
                }
            } else {
                fragment = friendsListFragment;
                Bundle bundle = new Bundle();
                bundle.putBoolean("exh_matching_enabled", exhMatchingEnabled);
                fragment.setArguments(bundle);
            }
            return fragment;
        }

        @Override
        public int getCount() {

            // The page count follows tabTitles, so updateTabTitles must run before the adapter is
            // built.
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Titles come from the same array, indexed by page position.
            return tabTitles[position];
        }
    }


}
