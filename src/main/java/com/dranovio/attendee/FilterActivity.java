/*
 * Drives the filter screen in one of two modes chosen by filterPageType: feed mode keeps a list of
 * hashtag uids and writes each choice to the hashtag rows, while every other mode keeps a
 * ConnectionStore keyed by group uid. Groups are loaded into entries, either by a background
 * clause build followed by a UI-thread query or by a direct feed query, and refreshGroups sorts
 * them and rebuilds the adapter labels. showDetail and closeDetail put one detail fragment in the
 * container and set or clear openEntry and openGroup, which the selection callbacks check before
 * changing filterList. applyFilters drops list-type groups left without values and returns the
 * selection.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dranovio.attendee.fragments.FilterFragment;
import com.dranovio.attendee.fragments.HashtagFilterFragment;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.SwipeDismissTouchListener;
import com.dranovio.attendee.util.FeedQueries;
import com.dranovio.csattendee.e685a.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Picks filters for a list screen. filterPageType names the screen (1 exhibitors, 2 sessions,
 * 3 speakers, 4 products, 5 exhibitors of the map, 6 attendees, 7 social feeds). The filter groups
 * of that type are listed, minus the hidden ones and limited to the INCLUDED_FILTER_GROUP /
 * EXCLUDED_FILTER_GROUP groups (FilterClauseBuilder builds that query). A group with values opens
 * them in a FilterFragment, a switch group is toggled by FilterGroupClickListener. The selection starts
 * from the "selectedFilters" extra and goes back under the same name with RESULT_OK, keyed by
 * group uid (type, name, chosen values and their uids). For feeds the groups are the feeds, their
 * hashtags open in a HashtagFilterFragment and the choice is stored on the hashtag rows.
 */
public class FilterActivity extends BaseToolbarActivity implements FilterFragment.OnFiltersSelectedListener,
        HashtagFilterFragment.HashtagSelectionListener, SwipeDismissTouchListener.DismissCallback {

    /**
     * filterPageType value that switches every branch to hashtag mode, where filterList stays null
     * and selectedHashtags holds the choice.
     */
    static final int FEED_FILTERS = 7;
    /**
     * Group types whose values are listed by FilterFragment; every other type is a switch.
     */
    static final Set<String> LIST_TYPES = new HashSet<>(Arrays.asList("A2A_ALLSES", "A2A_MYSES", "A2A_DEM", "A2A_PCT",
            "NPS_PCT", "NPS_ADD", "NPS_EXH", "SES_ADD", "SES_CAT", "SPK_DATE", "SPK_SES", "SPK_ADD", "EXH_ADD", "EXH_PCT"));

    int filterType;
    /**
     * Built up by the clause finishers, which append quoted codes each followed by a comma;
     * loadGroups resets it before each build.
     */
    String hiddenFiltersClause = "";
    String includedUids = "";
    String excludedUids = "";
    boolean hideScanFilter, hideNoteFilter, hideMineFilter, hideVisitFilter, hideFeaturedFilter, hideMatchFilter;
    /**
     * Set while a group's values are open, so the group list behind them does not scroll.
     */
    boolean disableScroll;
    ConnectionStore filterList;
    ArrayList<String> selectedHashtags;
    /**
     * Shared by the loaders and refreshGroups; after a refresh its order matches the adapter's
     * rows one for one.
     */
    final ArrayList<FilterEntry> entries = new ArrayList<>();
    private ArrayAdapter<String> groupAdapter;
    private View detailContainer;
    /**
     * openEntry and openGroup are set together in non-feed showDetail and cleared in closeDetail,
     * so both are non-null only while a group's values are open.
     */
    private ConnectionStore.ConnectionEntry openEntry;
    private FilterEntry openGroup;
    private boolean categoryFilterShown, filterActive;

    /**
     * One filter group: its uid, type code and name. weight puts selected groups first.
     */
    static final class FilterEntry {
        final String uid;
        final String type;
        final String name;
        /**
         * Recomputed on every refresh: 1 when filterList holds the group's uid, otherwise 0.
         */
        int weight;

        FilterEntry(String uid, String type, String name) {
            this.uid = uid;
            this.type = type;
            this.name = name;
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_filter;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle(getString(R.string.filter_title));
        // A missing extra falls back to 1.
        filterType = getIntent().getIntExtra("filterPageType", 1);
        ListView groupList = (ListView) findViewById(R.id.filter_group_list);
        groupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        groupList.setAdapter(groupAdapter);
        groupList.setOnTouchListener(new ScrollLockTouchListener(this));
        groupList.setOnItemClickListener(new FilterGroupClickListener(this));
        detailContainer = findViewById(R.id.filter_detail_container);
        findViewById(R.id.filter_apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilters();
            }
        });
        findViewById(R.id.filter_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilters();
            }
        });
        if (filterType == FEED_FILTERS) {
            selectedHashtags = getIntent().getStringArrayListExtra("selectedFilters");
            if (selectedHashtags == null) {
                selectedHashtags = new ArrayList<>();
            }
            loadFeeds();
        } else {
            Serializable selected = getIntent().getSerializableExtra("selectedFilters");
            // A missing extra, or one of another type, starts from an empty store instead of
            // failing on the cast.
            filterList = selected instanceof ConnectionStore ? (ConnectionStore) selected : new ConnectionStore();
            // Both a null and an empty extra become "", so later code never sees null.
            includedUids = TextUtils.isEmpty(getIntent().getStringExtra("INCLUDED_FILTER_GROUP")) ? "" : getIntent().getStringExtra("INCLUDED_FILTER_GROUP");
            excludedUids = TextUtils.isEmpty(getIntent().getStringExtra("EXCLUDED_FILTER_GROUP")) ? "" : getIntent().getStringExtra("EXCLUDED_FILTER_GROUP");
            loadGroups();
        }
    }

    /**
     * FilterClauseBuilder builds the type condition and the hidden codes in the background; the groups
     * are then read from filter_master joined with filter_group, in group order.
     */
    final void loadGroups() {
        // The Capture lets the background builder extend this text and the UI-thread step read the
        // finished result.
        final bolts.Capture<StringBuilder> clause = new bolts.Capture<>(new StringBuilder(" WHERE a.type"));
        // Reset because the finishers append, so a repeated load would otherwise keep codes from
        // the previous run.
        hiddenFiltersClause = "";
        bolts.Task.callInBackground(new FilterClauseBuilder(this, clause)).continueWithTask(new bolts.Continuation<Object, bolts.Task<Object>>() {
            @Override
            public bolts.Task<Object> then(bolts.Task<Object> task) {
                // When the builder returns a further Task, such as a query chain with its
                // finisher, continueWithTask waits for it, so the hidden codes are complete before
                // the selection is read; any other result becomes an already finished null task.
                return task.getResult() instanceof bolts.Task ? (bolts.Task<Object>) task.getResult() : bolts.Task.forResult(null);
            }
        }).continueWith(new bolts.Continuation<Object, Object>() {
            @Override
            public Object then(bolts.Task<Object> task) {
                String selection = clause.get().toString();
                if (hiddenFiltersClause.length() > 0) {
                    // Only the closing parenthesis is added here, so any operator and opening
                    // parenthesis must already be at the start of hiddenFiltersClause.
                    selection += " AND a.type" + hiddenFiltersClause + ")";
                }
                entries.clear();
                // No selection arguments are passed, so every value is inlined in the selection
                // text, and rows come back ordered by the sequence column.
                Cursor cursor = getContentResolver().query(AttendeeContract.FilterMasterContract.buildGroupUidUri(), AttendeeContract.FilterMasterColumns.PROJECTION, selection, null, "sequence");
                if (cursor != null) {
                    // moveToNext from the initial position handles an empty cursor without a
                    // separate moveToFirst check.
                    while (cursor.moveToNext()) {
                        entries.add(new FilterEntry(cursor.getString(cursor.getColumnIndex("uid")), cursor.getString(cursor.getColumnIndex("type")), cursor.getString(cursor.getColumnIndex("name"))));
                    }
                    cursor.close();
                }
                refreshGroups();
                return null;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    /**
     * For feed filters every feed is a group.
     */
    final void loadFeeds() {
        entries.clear();
        Cursor cursor = FeedQueries.queryFeeds();
        if (cursor != null) {
            Set<String> feedUids = new HashSet<>();
            while (cursor.moveToNext()) {
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                // Set.add returns false for a uid already seen, so a feed repeated in the cursor
                // adds one group; its type is used as both type and display name.
                if (feedUids.add(uid)) {
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    entries.add(new FilterEntry(uid, type, type));
                }
            }
            cursor.close();
        }
        refreshGroups();
    }

    /**
     * Selected groups go first (FilterWeightComparator), each with its number of chosen values.
     */
    final void refreshGroups() {
        for (FilterEntry entry : entries) {
            // In feed mode filterList is null, so every weight is 0.
            entry.weight = filterList != null && filterList.containsEntry(entry.uid) ? 1 : 0;
        }
        Collections.sort(entries, new FilterWeightComparator(this));
        List<String> labels = new ArrayList<>();
        for (FilterEntry entry : entries) {
            if (entry.weight > 0) {
                // For example, a group with two chosen values gets the count label with the number
                // 2, while a selected switch group with no values gets the plain selected label.
                int count = filterList.getEntry(entry.uid).getConnections().size();
                labels.add(count > 0 ? getString(R.string.filter_group_count, entry.name, count) : getString(R.string.filter_group_selected, entry.name));
            } else {
                labels.add(entry.name);
            }
        }
        // Labels are built in the sorted entries order, so adapter position i shows
        // entries.get(i).
        groupAdapter.clear();
        groupAdapter.addAll(labels);
        groupAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the values of one group over the group list.
     */
    final void showDetail(FilterEntry entry) {
        Fragment fragment;
        if (filterType == FEED_FILTERS) {
            fragment = HashtagFilterFragment.newInstance(entry.uid, "FEEDS", selectedHashtags);
        } else {
            openGroup = entry;
            // Reuses an existing entry so earlier choices show in the fragment; otherwise one is
            // made from the group's uid, type and name.
            openEntry = filterList.containsEntry(entry.uid) ? filterList.getEntry(entry.uid) : filterList.getOrCreateEntry(entry.uid, entry.type, entry.name);
            fragment = FilterFragment.newInstance(entry.uid, openEntry);
        }
        disableScroll = true;
        detailContainer.setVisibility(View.VISIBLE);
        setToolbarTitle(entry.name);
        // replace keeps at most one detail fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.filter_detail_container, fragment).commit();
    }

    /**
     * Returns false when no fragment is open, which lets back and swipe fall through; otherwise it
     * removes the fragment, clears the open state and refreshes the labels so new counts show.
     */
    final boolean closeDetail() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.filter_detail_container);
        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        detailContainer.setVisibility(View.GONE);
        disableScroll = false;
        openEntry = null;
        openGroup = null;
        setToolbarTitle(getString(R.string.filter_title));
        refreshGroups();
        return true;
    }

    @Override
    public void onFilterSelected(String filterMasterUid, String value, ArrayList<String> uids) {
        // Ignores a callback when nothing is open or when it names a different group than the one
        // open.
        if (openEntry == null || openGroup == null || !openGroup.uid.equals(filterMasterUid)) {
            return;
        }
        // Registers the open entry under its uid before recording the value, in case it was not in
        // the store yet.
        if (!filterList.containsEntry(filterMasterUid)) {
            filterList.entries.put(filterMasterUid, openEntry);
        }
        // A value already chosen is not added a second time.
        if (!openEntry.getConnections().contains(value)) {
            openEntry.getConnections().add(value);
        }
        filterList.addEntryWithPoints(filterMasterUid, openGroup.type, openGroup.name, uids);
    }

    @Override
    public void onFilterDeselected(String filterMasterUid, String value, ArrayList<String> uids) {
        // Deselecting in a group that is not in the store does nothing.
        if (filterList.containsEntry(filterMasterUid)) {
            filterList.removeEntryPoints(filterMasterUid, value, uids);
        }
    }

    @Override
    public void onHashtagSelected(String hashtagUid) {
        // The hashtag row is updated even when the uid was already in the list.
        if (!selectedHashtags.contains(hashtagUid)) {
            selectedHashtags.add(hashtagUid);
        }
        setHashtagFiltered(hashtagUid, true);
    }

    @Override
    public void onHashtagDeselected(String hashtagUid) {
        // Removes one occurrence; an absent uid leaves the list unchanged but still clears the
        // row's flag.
        selectedHashtags.remove(hashtagUid);
        setHashtagFiltered(hashtagUid, false);
    }

    /**
     * A hashtag row with isFiltered set is shown in the feed.
     */
    private void setHashtagFiltered(String hashtagUid, boolean filtered) {
        ContentValues values = new ContentValues();
        values.put("isFiltered", filtered);
        getContentResolver().update(AttendeeContract.HashtagContract.buildHashtagUri(hashtagUid), values, null, null);
    }

    /**
     * Swiping the open values past their edge closes them.
     */
    @Override
    public boolean onDismiss(boolean swipedDown) {
        return closeDetail();
    }

    /**
     * FilterFragment marks the category list (EXH_PCT) as shown, which has a search.
     */
    public final void setCategoryFilterShown(boolean shown) {
        categoryFilterShown = shown;
        // Makes the menu rebuild, so onPrepareOptionsMenu applies the new flag.
        supportInvalidateOptionsMenu();
    }

    public final void setFilterActive(boolean active) {
        filterActive = active;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.search_menu_item);
        if (searchItem != null) {
            // The search item stays visible while either flag is set.
            searchItem.setVisible(categoryFilterShown || filterActive);
        }
        return true;
    }

    final void clearFilters() {
        if (filterType == FEED_FILTERS) {
            // Loops over a copy because onHashtagDeselected removes from selectedHashtags, and
            // changing the list being iterated would throw ConcurrentModificationException.
            for (String hashtagUid : new ArrayList<>(selectedHashtags)) {
                onHashtagDeselected(hashtagUid);
            }
        } else {
            filterList.getEntries().clear();
        }
        // closeDetail refreshes only when something was open; the second refresh covers the case
        // where nothing was.
        closeDetail();
        refreshGroups();
    }

    /**
     * Returns the selection; groups opened without a chosen value are left out.
     */
    final void applyFilters() {
        Intent result = new Intent();
        if (filterType == FEED_FILTERS) {
            result.putStringArrayListExtra("selectedFilters", selectedHashtags);
        } else {
            // Walks a copy of the keys, so the loop does not depend on the map staying unchanged
            // while removeEntry runs.
            for (String key : new ArrayList<>(filterList.getEntries().keySet())) {
                ConnectionStore.ConnectionEntry entry = filterList.getEntry(key);
                // For example, an entry whose key is SES_CAT with no values is dropped, while an
                // entry whose key is not in LIST_TYPES stays even with no values.
                if (LIST_TYPES.contains(entry.key) && entry.getConnections().isEmpty()) {
                    filterList.removeEntry(key);
                }
            }
            result.putExtra("selectedFilters", filterList);
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open value list; only when none is open does the activity leave as
        // usual.
        if (!closeDetail()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow goes through the same path as back, so it also closes an open
        // value list first.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
