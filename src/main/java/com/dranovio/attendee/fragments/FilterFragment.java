/*
 * Shows a checkable list of values for one filter key and reports each check or uncheck to the
 * hosting activity. loadForFilterType maps filterInfo.key to a loader id. onCreateLoader builds a
 * CursorLoader query that uses the current search text and sorts already-selected values first.
 * onLoadFinished hands the cursor to showItemResults or showDateResults, which set up an adapter
 * and rebuild the checkedItems array. Each row's checkbox in the two adapters runs a CursorQuery
 * for related rows and calls OnFiltersSelectedListener. The fragment must come from newInstance
 * and live in a FilterActivity that implements that listener, because onCreate, onCreateView and
 * onCreateLoader all read filterInfo.key and cast the activity.
 */
package com.dranovio.attendee.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract.AttendeeDataContract;
import com.dranovio.attendee.provider.AttendeeContract.AttendeeFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.CategoryColumns;
import com.dranovio.attendee.provider.AttendeeContract.CategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorFilterCriteriaColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.ProductContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductFilterCriteriaXProductContract;
import com.dranovio.attendee.provider.AttendeeContract.RxDetailContract;
import com.dranovio.attendee.provider.AttendeeContract.RxOrderContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionColumns;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerColumns;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerFilterCriteriaColumns;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerFilterCriteriaContract;
import com.dranovio.attendee.ui.SectionedCursorAdapter;
import com.dranovio.attendee.ui.SwipeDismissTouchListener;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;

/**
 * The LoaderCallbacks interface is implemented without a type argument, so onLoadFinished receives
 * an Object and casts it to Cursor itself. SearchListener supplies onSearchQuery, and
 * BlockDataListener supplies onDataChanged.
 */
public final class FilterFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks,
        SectionedCursorAdapter.SearchListener,
        BlockDataSource.BlockDataListener {
    private final String logTag = "FilterListFragment";
    /**
     * Bundle key under which loadForFilterType stores the filter key that goes with each loader
     * start; onCreateLoader chooses its query from this.filterInfo.key and the loader id.
     */
    private final String filterTypeKey = "FilterType";
    /**
     * When set, onDataChanged dismisses it and clears the field before reloading.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the related row values sent to the listener on a checkbox click. It is shared by all
     * rows, reset to an empty list at the start of every click, and replaced inside the query
     * callbacks.
     */
    ArrayList<String> selectedUids;
    ListView listView;
    RelativeLayout infoLayout;
    ProgressBar progressBar;
    TextView infoText;
    private String filterMasterUid;
    /**
     * key selects the loader, the selection rule and the count label. connections lists the values
     * already selected, stored as uid, as "_id-uid" for A2A_PCT, or as "startDate-endDate" for
     * dates.
     */
    public ConnectionStore.ConnectionEntry filterInfo;
    private SectionedCursorAdapter itemAdapter;
    private DateFilterAdapter dateAdapter;
    private OnFiltersSelectedListener listener;
    private ContentResolver contentResolver;
    /**
     * One flag per row of the current adapter cursor, indexed by list position. getView reads it
     * to set each recycled row's checkbox, and the checkbox listeners write to it. showItemResults
     * and showDateResults replace it on every load.
     */
    private boolean[] checkedItems;
    /**
     * Wrapped in % signs for the LIKE selection argument in onCreateLoader. The empty default
     * turns into "%%", which matches every name.
     */
    private CharSequence searchQuery = "";
    private ArrayList<String> pendingNames = new ArrayList<>();
    private ArrayList<Integer> pendingIds = new ArrayList<>();
    /**
     * Scratch copy of the latest search text, set by the SearchView listeners before it is copied
     * into searchQuery.
     */
    private String queryText = "";

    /**
     * Starts the loader for the current key, passing the key in a fresh Bundle. Several keys share
     * one id: A2A_PCT, NPS_PCT and EXH_PCT all use -1, and onCreateLoader tells them apart by key.
     * SES_ADD and SES_CAT share -7. A key with no case here starts no loader, so the list keeps
     * whatever it last showed. Called for the first load, after every search change and after
     * onDataChanged.
     */
    private void loadForFilterType() {
        switch (this.filterInfo.key) {
            case "A2A_ALLSES":
                Bundle bundle1 = new Bundle();
                bundle1.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-8, bundle1);
                break;
            case "A2A_MYSES":
                Bundle bundle2 = new Bundle();
                bundle2.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-9, bundle2);
                break;
            case "A2A_DEM":
                Bundle bundle3 = new Bundle();
                bundle3.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-10, bundle3);
                break;
            // A2A_PCT, NPS_PCT and EXH_PCT all start loader -1; the key then picks one of three
            // category queries in onCreateLoader.
            case "A2A_PCT":
                Bundle bundle4 = new Bundle();
                bundle4.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-1, bundle4);
                break;
            case "NPS_PCT":
                Bundle bundle5 = new Bundle();
                bundle5.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-1, bundle5);
                break;
            case "NPS_ADD":
                Bundle bundle6 = new Bundle();
                bundle6.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-11, bundle6);
                break;
            case "NPS_EXH":
                Bundle bundle7 = new Bundle();
                bundle7.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-3, bundle7);
                break;
            // The two session keys fall through to the same loader, so their lists come from one
            // query.
            case "SES_ADD":
            case "SES_CAT":
                Bundle bundle8 = new Bundle();
                bundle8.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-7, bundle8);
                break;
            // SPK_DATE is the only key that leads to loader -6, and so the only one that ends in
            // showDateResults and DateFilterAdapter.
            case "SPK_DATE":
                Bundle bundle9 = new Bundle();
                bundle9.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-6, bundle9);
                break;
            case "SPK_SES":
                Bundle bundle10 = new Bundle();
                bundle10.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-5, bundle10);
                break;
            case "SPK_ADD":
                Bundle bundle11 = new Bundle();
                bundle11.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-4, bundle11);
                break;
            case "EXH_ADD":
                Bundle bundle12 = new Bundle();
                bundle12.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-2, bundle12);
                break;
            case "EXH_PCT":
                Bundle bundle13 = new Bundle();
                bundle13.putString(this.filterTypeKey, this.filterInfo.key);
                startLoader(-1, bundle13);
                break;
        }
    }

    /**
     * Stores both values in plain fields, not in the fragment's arguments Bundle. filterMasterUid
     * goes into the selections and listener calls, and filterInfo.key is read from onCreate on, so
     * every instance has to be built here.
     */
    public static FilterFragment newInstance(String filterMasterUid, ConnectionStore.ConnectionEntry connectionEntry) {
        FilterFragment filterFragment = new FilterFragment();
        filterFragment.filterMasterUid = filterMasterUid;
        filterFragment.filterInfo = connectionEntry;
        return filterFragment;
    }

    /**
     * Handles every loader id except -6. When rows exist, it shows the list, hides the info layout
     * and binds the cursor. Then it rebuilds checkedItems so that rows whose value is in
     * filterInfo.connections start out checked.
     */
    private void showItemResults(Cursor cursor) {
        Log.e("FilterTask", "******EXh SPL*****" + cursor.getCount());
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            this.listView.setVisibility(View.VISIBLE);
            this.infoLayout.setVisibility(View.GONE);
            // The first load creates a FilterItemAdapter sectioned on the "name" column. Later
            // loads close the adapter's current cursor and swap in the new one, so one adapter
            // serves for the fragment's whole life.
            SectionedCursorAdapter sectionedCursorAdapter = this.itemAdapter;
            if (sectionedCursorAdapter == null) {
                this.itemAdapter = new FilterItemAdapter(getActivity(), cursor, new String[0], new int[0], "name");
            } else {
                sectionedCursorAdapter.getCursor().close();
                this.itemAdapter.changeCursor(cursor);
            }
            if (this.itemAdapter.getCursor().getCount() > 0) {
                // The array is sized from the new cursor so that getView's checkedItems[position]
                // stays in range. The FilterItemAdapter constructor has already run by this point,
                // so any flags it cleared belonged to the previous array.
                this.checkedItems = new boolean[this.itemAdapter.getCursor().getCount()];
                for (int i = 0; i < this.itemAdapter.getCursor().getCount(); i++) {
                    this.checkedItems[i] = false;
                }
                // With no connections, every flag stays false. Otherwise each row is compared by
                // the string that was stored when it was selected: for A2A_PCT, an _id of 12 and a
                // uid of "abc" give "12-abc"; the other keys compare the bare uid.
                if (this.filterInfo.connections != null && this.filterInfo.connections.size() > 0) {
                    Cursor adapterCursor = this.itemAdapter.getCursor();
                    for (int position = 0; position < adapterCursor.getCount(); position++) {
                        if (adapterCursor.moveToPosition(position)) {
                            // String.valueOf turns a null column value into the text "null", so a
                            // row with no uid is compared as "null".
                            String id = String.valueOf(adapterCursor.getString(adapterCursor.getColumnIndex("_id")));
                            String uid = String.valueOf(adapterCursor.getString(adapterCursor.getColumnIndex("uid")));
                            if (this.filterInfo.key.equals("A2A_DEM") || this.filterInfo.key.equals("A2A_MYSES") || this.filterInfo.key.equals("A2A_ALLSES")) {
                                if (this.filterInfo.connections.contains(uid)) {
                                    this.checkedItems[position] = true;
                                }
                            } else if (this.filterInfo.key.equals("A2A_PCT")) {
                                if (this.filterInfo.connections.contains(id + "-" + uid)) {
                                    this.checkedItems[position] = true;
                                }
                            } else if (this.filterInfo.connections.contains(uid)) {
                                this.checkedItems[position] = true;
                            }
                            // Runs for every key after the key-specific check, so a bare uid found
                            // in connections marks the row for A2A_PCT as well.
                            if (this.filterInfo.connections.contains(uid)) {
                                this.checkedItems[position] = true;
                            }
                        }
                    }
                }
                // Setting the adapter again after changeCursor is harmless, and it binds the
                // adapter on the first load. Row clicks go through itemClickListener to the row's
                // checkbox.
                this.listView.setAdapter(this.itemAdapter);
                this.listView.setOnItemClickListener(this.itemClickListener);
                return;
            }
            return;
        }
        // An empty result hides the list and replaces the progress bar with the info text.
        // onLoadFinished has already skipped null cursors.
        this.listView.setVisibility(View.GONE);
        this.infoLayout.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.infoText.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing once the fragment is detached or the activity is finishing, so no loader is
     * started for a screen that is going away.
     */
    private void startLoader(int id, Bundle bundle) {
        if (isAdded() && !getActivity().isFinishing()) {
            // restart a loader that is still active, otherwise start it anew
            android.support.v4.content.Loader loader = getLoaderManager().getLoader(id);
            // initLoader on a loader that already exists would reuse that loader and its old
            // query, ignoring new search text. restartLoader instead discards it and calls
            // onCreateLoader again with the current searchQuery.
            if (loader == null || loader.isReset()) {
                getLoaderManager().initLoader(id, bundle, this);
            } else {
                getLoaderManager().restartLoader(id, bundle, this);
            }
        }
    }

    /**
     * Makes a tap anywhere on a row act like a tap on its checkbox. performClick toggles the box
     * and runs the OnClickListener that getView set, so row taps and box taps share one path.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            ((CheckBox) view.findViewById(R.id.filter_checkbox)).performClick();
        }
    };

    /**
     * Handles only loader -6. It mirrors showItemResults but uses DateFilterAdapter, sectioned on
     * "dateString". A row counts as selected when connections holds its range as
     * "startDate-endDate": startDate 1000 and endDate 2000 give "1000-2000", the same string the
     * checkbox listener reports.
     */
    private void showDateResults(Cursor cursor) {
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            this.listView.setVisibility(View.VISIBLE);
            this.infoLayout.setVisibility(View.GONE);
            DateFilterAdapter dateFilterAdapter = this.dateAdapter;
            if (dateFilterAdapter == null) {
                this.dateAdapter = new DateFilterAdapter(getActivity(), cursor, new String[0], new int[0], "dateString");
            } else {
                dateFilterAdapter.getCursor().close();
                this.dateAdapter.changeCursor(cursor);
            }
            if (this.dateAdapter.getCursor().getCount() > 0) {
                this.checkedItems = new boolean[this.dateAdapter.getCursor().getCount()];
                for (int i = 0; i < this.dateAdapter.getCursor().getCount(); i++) {
                    this.checkedItems[i] = false;
                }
                if (this.filterInfo.connections != null && this.filterInfo.connections.size() > 0) {
                    Cursor adapterCursor = this.dateAdapter.getCursor();
                    for (int position = 0; position < adapterCursor.getCount(); position++) {
                        if (adapterCursor.moveToPosition(position)) {
                            long startDate = adapterCursor.getLong(adapterCursor.getColumnIndex("startDate"));
                            long endDate = adapterCursor.getLong(adapterCursor.getColumnIndex("endDate"));
                            if (this.filterInfo.connections.contains(startDate + "-" + endDate)) {
                                this.checkedItems[position] = true;
                            }
                        }
                    }
                }
                this.listView.setAdapter(this.dateAdapter);
                // Same forwarding as itemClickListener, but a new listener is created on each date
                // load.
                this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                        ((CheckBox) view.findViewById(R.id.filter_checkbox)).performClick();
                    }
                });
                return;
            }
            return;
        }
        this.listView.setVisibility(View.GONE);
        this.infoLayout.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.infoText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the query for each loader id. The current selections become a quoted SQL list that a
     * CASE expression uses to sort selected rows first, then by name. The search text is bound as
     * the LIKE argument, and ids with no case return null.
     */
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // quoted list of the selected uids, used to sort them to the top
        String quotedUids = "";
        // Each connection becomes a quoted item followed by a comma. Example: connections "a" and
        // "b" give "'a','b',". For A2A_PCT, stored values look like "12-abc", so only the part
        // after the first dash, "abc", is used, because the category rows are sorted by uid.
        for (int index = 0; index < this.filterInfo.getConnections().size(); index++) {
            if (this.filterInfo.key.equals("A2A_PCT") && this.filterInfo.getConnections().get(index).contains("-")) {
                quotedUids = quotedUids + "'" + this.filterInfo.getConnections().get(index).split("-")[1] + "',";
            } else {
                quotedUids = quotedUids + "'" + this.filterInfo.getConnections().get(index) + "',";
            }
        }

        // Drops the trailing comma, so "'a','b'," becomes "'a','b'". With no connections the
        // string stays empty, and the list in the CASE is empty.
        if (quotedUids.length() > 0) {
            quotedUids = quotedUids.substring(0, quotedUids.length() - 1);
        }
        // Example: a search of "ab" gives "%ab%", which matches any name containing "ab". It is
        // bound through the ? placeholder, not written into the SQL.
        String likeQuery = "%" + this.searchQuery + "%";
        switch (id) {
            // NPS_ADD: product filter criteria for this filterMasterUid, filtered by name.
            case -11:
                return new android.support.v4.content.CursorLoader(getActivity(), ProductFilterCriteriaContract.CONTENT_URI, ProductFilterCriteriaContract.PROJECTION, "filterMasterUid='" + this.filterMasterUid + "' AND name LIKE ?", new String[]{likeQuery}, "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END) , name");
            // A2A_DEM: demographic criteria for this filterMasterUid. It takes no search argument,
            // so typing does not narrow this list.
            case -10:
                return new android.support.v4.content.CursorLoader(getActivity(), AttendeeDataContract.buildDemographicsUri(), AttendeeFilterCriteriaContract.PROJECTION, AttendeeFilterCriteriaContract.FILTER_MASTER_UID_COLUMN + "='" + this.filterMasterUid + "'", new String[0], "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END) , " + AttendeeFilterCriteriaContract.NAME_COLUMN);
            // A2A_MYSES: sessions with mine=1 that are neither hidden nor excluded from all
            // sessions. No search argument is used.
            case -9:
                return new android.support.v4.content.CursorLoader(getActivity(), AttendeeDataContract.buildSessionsUri(), SessionContract.PROJECTION, "mine=1 AND excludeFromAllSessions=0 AND hidden=0", new String[0], "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END) , name");
            // A2A_ALLSES: same as A2A_MYSES without the mine=1 condition.
            case -8:
                return new android.support.v4.content.CursorLoader(getActivity(), AttendeeDataContract.buildSessionsUri(), SessionContract.PROJECTION, "excludeFromAllSessions=0 AND hidden=0", new String[0], "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END) , name");
            // SES_ADD and SES_CAT: a joined query in which columns carry table aliases a, b and c.
            // filterMasterUid is matched on both the criteria table and
            // b.filterCriteria_masterUid, and the name search applies to a.name.
            case -7:
                return new android.support.v4.content.CursorLoader(getActivity(), SessionFilterCriteriaContract.buildSessionUri(), SessionFilterCriteriaContract.PROJECTION, "filterMasterUid='" + this.filterMasterUid + "' AND a.name LIKE ? AND c.excludeFromAllSessions=0 AND b.filterCriteria_masterUid='" + this.filterMasterUid + "'", new String[]{likeQuery}, "(CASE WHEN a.uid IN (" + quotedUids + ") THEN 0 ELSE 1 END) , a.name");
            // SPK_DATE: date-string rows with no selection and no sort order, so selections are
            // not moved to the top and search has no effect.
            case -6:
                return new android.support.v4.content.CursorLoader(getActivity(), SessionContract.buildDateStringUri(), SessionColumns.PROJECTION, null, new String[0], null);
            // SPK_SES: sessions from the speaker path, filtered by name; selected rows are sorted
            // first by a.uid.
            case -5:
                return new android.support.v4.content.CursorLoader(getActivity(), SessionContract.buildSpeakerUri(), SessionColumns.PROJECTION, "name LIKE ?", new String[]{likeQuery}, "(CASE WHEN a.uid IN (" + quotedUids + ") THEN 0 ELSE 1 END) , a.name");
            // SPK_ADD: speaker filter criteria for this filterMasterUid, filtered by name.
            case -4:
                return new android.support.v4.content.CursorLoader(getActivity(), SpeakerFilterCriteriaContract.CONTENT_URI, SpeakerFilterCriteriaColumns.PROJECTION, "filterMasterUid='" + this.filterMasterUid + "' AND name LIKE ?", new String[]{likeQuery}, "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END) , a.name");
            // NPS_EXH: exhibitors from the product path, sorted only by a.name, with no search
            // argument and no selected-first ordering.
            case -3:
                return new android.support.v4.content.CursorLoader(getActivity(), ExhibitorContract.buildProductUri(), ExhibitorColumns.PROJECTION, null, new String[0], "a.name");
            // EXH_ADD: exhibitor filter criteria for this filterMasterUid, filtered by name.
            case -2:
                return new android.support.v4.content.CursorLoader(getActivity(), ExhibitorFilterCriteriaContract.CONTENT_URI, ExhibitorFilterCriteriaColumns.PROJECTION, "filterMasterUid='" + this.filterMasterUid + "' AND name LIKE ?", new String[]{likeQuery}, "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END) , name");
            // Shared id for three category lists. NPS_PCT reads nps-type categories; A2A_PCT and
            // EXH_PCT read exh-type categories, each from its own URI.
            case -1:
                if (this.filterInfo.key.equals("NPS_PCT")) {
                    return new android.support.v4.content.CursorLoader(getActivity(), CategoryContract.buildProductUidsUri(), CategoryColumns.PROJECTION, "name LIKE ? AND type='nps'", new String[]{likeQuery}, "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END), name");
                } else if (this.filterInfo.key.equals("A2A_PCT")) {
                    return new android.support.v4.content.CursorLoader(getActivity(), AttendeeDataContract.buildCategoriesUri(), CategoryColumns.PROJECTION, "name LIKE ? AND type='exh'", new String[]{likeQuery}, "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END), name");
                } else {
                    return new android.support.v4.content.CursorLoader(getActivity(), CategoryContract.buildExhibitorUidsUri(), CategoryColumns.PROJECTION, "name LIKE ? AND type='exh'", new String[]{likeQuery}, "(CASE WHEN uid IN (" + quotedUids + ") THEN 0 ELSE 1 END), name");
                }
            default:
                return null;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The layout is inflated without a parent. The four views kept here are the ones
        // showItemResults and showDateResults toggle between list and info message.
        View view = layoutInflater.inflate(R.layout.exhibitorfilterlayout, null);
        this.listView = (ListView) view.findViewById(R.id.exhibitorFilterListView);
        this.infoLayout = (RelativeLayout) view.findViewById(R.id.infoLayout);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        this.infoText = (TextView) view.findViewById(R.id.info_text);
        // EXH_PCT is also the key for which onCreate tells FilterActivity that the category filter
        // is shown; for that key the header separator is hidden.
        if (this.filterInfo.key.equals("EXH_PCT")) {
            view.findViewById(R.id.headerSeparator).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Releases nothing. The adapters' cursors are swapped or closed only in showItemResults and
     * showDateResults.
     */
    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {
    }

    /**
     * The host activity must implement OnFiltersSelectedListener. A failed cast is rethrown with a
     * message that names the activity, so the problem shows up at attach time rather than on the
     * first checkbox click.
     */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (OnFiltersSelectedListener) activity;
        } catch (ClassCastException unused) {
            throw new ClassCastException(activity.toString() + " must implement OnFiltersSelectedListener");
        }
    }

    /**
     * setHasOptionsMenu makes the fragment take part in the menu, so onPrepareOptionsMenu can wire
     * up the search item. The host is cast to FilterActivity, and its category-filter flag is set
     * true only for EXH_PCT; onDestroy sets it back to false.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        if (this.filterInfo.key.equals("EXH_PCT")) {
            ((FilterActivity) getActivity()).setCategoryFilterShown(true);
        } else {
            ((FilterActivity) getActivity()).setCategoryFilterShown(false);
        }
    }

    /**
     * Sends each finished cursor to the matching display method: -6 goes to the date list, every
     * other known id goes to the item list. Null cursors and unknown ids are ignored.
     */
    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        int loaderId = loader.getId();
        Log.e("FilterTask", "******" + loaderId + "********" + (cursor != null ? cursor.getCount() : 0));
        if (cursor != null) {
            switch (loaderId) {
                case -11:
                case -10:
                case -9:
                case -8:
                case -7:
                case -5:
                case -4:
                case -3:
                case -2:
                case -1:
                    showItemResults(cursor);
                    return;
                case -6:
                    showDateResults(cursor);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Needs a menu item with id search_menu_item whose action view is a support SearchView.
     * Typing, the close button and collapsing the item all set searchQuery and call
     * loadForFilterType, which restarts the current key's loader with the new LIKE argument.
     */
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem searchItem = menu.findItem(R.id.search_menu_item);
        android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
            public final boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            // Collapsing clears the search. The intent is built locally with the SEARCH action, so
            // the action check passes, and the empty query makes searchQuery "" and reloads the
            // full list.
            public final boolean onMenuItemActionCollapse(MenuItem menuItem) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEARCH");
                intent.putExtra("query", "");
                if ("android.intent.action.SEARCH".equals(intent.getAction())) {
                    FilterFragment.this.queryText = intent.getStringExtra("query");
                    if (FilterFragment.this.queryText != null) {
                        FilterFragment.this.searchQuery = FilterFragment.this.queryText;
                        FilterFragment.this.loadForFilterType();
                    }
                }
                return true;
            }
        });
        final SearchView searchView = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.search_menu_item));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false leaves a submit to the SearchView's own handling; the list is
            // already filtered while typing.
            public final boolean onQueryTextSubmit(String query) {
                return false;
            }

            // Only non-empty text triggers a reload here, so deleting the last character does not
            // restore the full list. The close button and collapse handle clearing. The text goes
            // through a local SEARCH intent and back into queryText before it becomes searchQuery.
            public final boolean onQueryTextChange(String query) {
                if (!TextUtils.isEmpty(query)) {
                    FilterFragment.this.queryText = query;
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.SEARCH");
                    intent.putExtra("query", FilterFragment.this.queryText);
                    if ("android.intent.action.SEARCH".equals(intent.getAction())) {
                        FilterFragment.this.queryText = intent.getStringExtra("query");
                        if (FilterFragment.this.queryText != null) {
                            FilterFragment.this.searchQuery = FilterFragment.this.queryText;
                            FilterFragment.this.loadForFilterType();
                        }
                    }
                }
                return false;
            }
        });

        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                searchView.setQuery("", false);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEARCH");
                intent.putExtra("query", "");
                if ("android.intent.action.SEARCH".equals(intent.getAction())) {
                    FilterFragment.this.queryText = intent.getStringExtra("query");
                    if (FilterFragment.this.queryText != null) {
                        FilterFragment.this.searchQuery = FilterFragment.this.queryText;
                        FilterFragment.this.loadForFilterType();
                    }
                }
                searchItem.collapseActionView();
            }
        });
    }

    /**
     * Part of SectionedCursorAdapter.SearchListener. It only stores the text; the next
     * loadForFilterType call uses it in the LIKE argument.
     */
    @Override
    public final void onSearchQuery(CharSequence query) {
        this.searchQuery = query;
    }

    /**
     * Drops the listener reference taken in onAttach.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    /**
     * Runs after onCreateView, so listView already exists. SwipeDismissTouchListener gets the list
     * and the FilterActivity. The first load is posted on a Handler with a 300 ms delay. A saved
     * "itemChecked" array is restored here, but the next showItemResults or showDateResults
     * replaces checkedItems.
     */
    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.listView.setItemsCanFocus(true);
        this.listView.setOnTouchListener(new SwipeDismissTouchListener(this.listView, (FilterActivity) getActivity()));
        this.contentResolver = AttendeeApp.getAppContext().getContentResolver();
        new Handler().postDelayed(new Runnable() {
            public final void run() {
                FilterFragment.this.loadForFilterType();
            }
        }, 300L);
        if (bundle != null) {
            this.checkedItems = bundle.getBooleanArray("itemChecked");
        }
    }

    /**
     * Part of BlockDataSource.BlockDataListener. It closes any progress dialog and reloads the
     * current key. The reload goes through runOnUiThread, so the loader calls run on the main
     * thread whichever thread reports the change.
     */
    @Override
    public final void onDataChanged() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        getActivity().runOnUiThread(new Runnable() {
            public final void run() {
                FilterFragment.this.loadForFilterType();
            }
        });
    }

    /**
     * Resets the flag that onCreate set in FilterActivity, so the category filter does not stay
     * marked as shown after this fragment is gone.
     */
    @Override
    public final void onDestroy() {
        ((FilterActivity) getActivity()).setCategoryFilterShown(false);
        super.onDestroy();
    }

    /**
     * value is the selected row's identity in the same format as filterInfo.connections: a uid,
     * "_id-uid" for A2A_PCT, or "startDate-endDate" for a date row. uids carries the related
     * values that the row's CursorQuery found, which may be empty.
     */
    public interface OnFiltersSelectedListener {
        void onFilterSelected(String filterMasterUid, String value, ArrayList<String> uids);

        void onFilterDeselected(String filterMasterUid, String value, ArrayList<String> uids);
    }

    /**
     * Date-range rows for SPK_DATE. The constructor clears existing flags up to the new row count,
     * and showDateResults then replaces checkedItems with an array sized to the cursor.
     */
    private final class DateFilterAdapter extends SectionedCursorAdapter {
        public DateFilterAdapter(Context context, Cursor cursor, String[] from, int[] to, String sectionColumn) {
            super(context, cursor, from, to, sectionColumn);
            for (int i = 0; i < getCount(); i++) {
                if (FilterFragment.this.checkedItems != null) {
                    FilterFragment.this.checkedItems[i] = false;
                }
            }
        }

        @Override
        public final View getView(final int position, View view, ViewGroup viewGroup) {
            View rowView = super.getView(position, view, viewGroup);
            final Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                String dateString = cursor.getString(cursor.getColumnIndex("dateString"));
                final long startDate = cursor.getLong(cursor.getColumnIndex("startDate"));
                final long endDate = cursor.getLong(cursor.getColumnIndex("endDate"));
                rowView.setTag(dateString);

                // A click looks up speakers whose session dateTime lies between startDate and
                // endDate, both ends inclusive, sorted by a.firstName. The callback then records
                // the box state in checkedItems and reports the range and the speaker uids to the
                // listener.
                final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.filter_checkbox);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.filter_checkbox);
                        new CursorQuery(SpeakerContract.buildSessionPathUri(), SpeakerColumns.PROJECTION, " c.dateTime>=" + startDate + " AND c.dateTime<=" + endDate, new String[0], " a.firstName").fetch().continueWith(new bolts.Continuation() {
                            @Override
                            public final Object then(bolts.Task task) {
                                if (task.isCompleted()) {
                                    Cursor cursor = (Cursor) task.getResult();
                                    // Nothing is recorded or reported when the query returns no
                                    // cursor. Otherwise the cursor is closed once its uid column
                                    // has been read.
                                    if (cursor != null) {
                                        ArrayList uids = FilterActivity.getColumnValues("uid", cursor);
                                        if (checkBox.isChecked()) {
                                            FilterFragment.this.checkedItems[position] = true;
                                            FilterFragment.this.listener.onFilterSelected(FilterFragment.this.filterMasterUid, startDate + "-" + endDate, uids);
                                        } else {
                                            FilterFragment.this.checkedItems[position] = false;
                                            FilterFragment.this.listener.onFilterDeselected(FilterFragment.this.filterMasterUid, startDate + "-" + endDate, uids);
                                        }
                                        cursor.close();
                                    }
                                } else {
                                    task.isFaulted();
                                }
                                return null;
                            }
                        });
                    }
                });

                // setChecked does not fire the OnClickListener, so restoring the saved state while
                // binding starts no query and sends no callback.
                checkBox.setChecked(FilterFragment.this.checkedItems[position]);
                ((TextView) rowView.findViewById(R.id.filter_name_text_view)).setText(dateString);
                ((TextView) rowView.findViewById(R.id.filter_results_count_label)).setText(cursor.getString(cursor.getColumnIndex("spk_count")) + " Speakers");
            }
            return rowView;
        }
    }

    /**
     * Rows for every key except SPK_DATE. As in DateFilterAdapter, the constructor only clears
     * existing flags, and showItemResults then rebuilds checkedItems for the new cursor.
     */
    private final class FilterItemAdapter extends SectionedCursorAdapter {
        public FilterItemAdapter(Context context, Cursor cursor, String[] from, int[] to, String sectionColumn) {
            super(context, cursor, from, to, sectionColumn);
            for (int i = 0; i < getCount(); i++) {
                if (FilterFragment.this.checkedItems != null) {
                    FilterFragment.this.checkedItems[i] = false;
                }
            }
        }

        @Override
        public final View getView(final int position, View view, ViewGroup viewGroup) {
            View rowView = super.getView(position, view, viewGroup);
            Cursor cursor = getCursor();
            if (cursor.moveToPosition(position)) {
                final int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
                final String uid = cursor.getString(cursor.getColumnIndex("uid"));
                rowView.setTag(uid);
                CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.filter_checkbox);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View view) {
                        CheckBox clickedBox = (CheckBox) view.findViewById(R.id.filter_checkbox);
                        // A fresh empty list for every click, so a query that finds no rows leaves
                        // the listener with an empty list rather than the previous row's values.
                        selectedUids = new ArrayList<>();
                        if (filterInfo.key.equals("EXH_PCT")) {
                            // Each key starts its own query for the rows linked to the tapped
                            // value. When rows come back, selectedUids is replaced with their uid
                            // column. The A2A keys read the "token" column instead, and NPS_ADD
                            // reads "product_id".
                            new CursorQuery(ExhibitorContract.buildCategoryUidUri(uid), ExhibitorColumns.PROJECTION, "category_uid", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("uid", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("NPS_PCT")) {
                            // NPS_PCT: products linked to the tapped category uid.
                            new CursorQuery(ProductContract.buildCategoryUidUri(uid), ProductColumns.PROJECTION, "category_uid=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("uid", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("NPS_EXH")) {
                            // NPS_EXH: products whose exhibitorUid is the tapped uid, sorted by
                            // name.
                            new CursorQuery(ProductContract.CONTENT_URI, ProductColumns.PROJECTION, "exhibitorUid=?", new String[]{uid}, "name").fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("uid", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("NPS_ADD")) {
                            // NPS_ADD: rows of the criteria-to-product table for the tapped
                            // criteria.
                            new CursorQuery(ProductFilterCriteriaXProductContract.CONTENT_URI, ProductFilterCriteriaXProductContract.PROJECTION, "filterCriteria_id=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("product_id", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("EXH_ADD")) {
                            // EXH_ADD: exhibitors linked to the tapped filter criteria.
                            new CursorQuery(ExhibitorContract.buildFilterCriteriaIdUri(uid), ExhibitorContract.PROJECTION, "filterCriteria_id=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("uid", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("SES_CAT") || filterInfo.key.equals("SES_ADD") || filterInfo.key.equals("SES_GAME")) {
                            // SES_CAT, SES_ADD and SES_GAME: sessions for the tapped criteria uid,
                            // limited to this filterMasterUid.
                            new CursorQuery(SessionContract.buildFilterCriteriaUri(uid), SessionFilterCriteriaContract.PROJECTION, "filterCriteria_uid=? AND filterCriteria_masterUid=?", new String[]{uid, filterMasterUid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("uid", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("SPK_SES")) {
                            // SPK_SES: speakers joined to the tapped session through c.uid.
                            new CursorQuery(SpeakerContract.buildSessionPathUri(), SpeakerColumns.PROJECTION, "c.uid=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("uid", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("SPK_ADD")) {
                            // SPK_ADD: speakers linked to the tapped filter criteria uid.
                            new CursorQuery(SpeakerContract.buildFilterCriteriaUri(uid), SpeakerColumns.PROJECTION, "filterCriteria_uid=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("uid", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("A2A_ALLSES")) {
                            // A2A_ALLSES and A2A_MYSES both read RxOrder rows whose opdId is the
                            // tapped uid.
                            new CursorQuery(RxOrderContract.CONTENT_URI, RxOrderContract.PROJECTION, "opdId=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("token", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("A2A_MYSES")) {
                            new CursorQuery(RxOrderContract.CONTENT_URI, RxOrderContract.PROJECTION, "opdId=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("token", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("A2A_DEM")) {
                            // A2A_DEM and A2A_PCT both read RxDetail rows whose aId is the tapped
                            // uid.
                            new CursorQuery(RxDetailContract.CONTENT_URI, RxDetailContract.PROJECTION, "aId=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("token", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        } else if (filterInfo.key.equals("A2A_PCT")) {
                            new CursorQuery(RxDetailContract.CONTENT_URI, RxDetailContract.PROJECTION, "aId=?", new String[]{uid}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public final Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor resultCursor = (Cursor) task.getResult();
                                        if (resultCursor != null && resultCursor.getCount() > 0) {
                                            selectedUids = FilterActivity.getColumnValues("token", resultCursor);
                                        }
                                    } else {
                                        task.isFaulted();
                                    }
                                    return null;
                                }
                            });
                        }
                        // Records the box state in checkedItems[position] and calls the listener.
                        // Only A2A_PCT reports itemId + "-" + uid: _id 7 and uid "x9" give "7-x9",
                        // the form that showItemResults matches and that onCreateLoader splits.
                        // Every other key reports the uid, with a null uid becoming "null".
                        if (!filterInfo.key.equals("A2A_DEM") && !filterInfo.key.equals("A2A_MYSES")) {
                            if (filterInfo.key.equals("A2A_PCT")) {
                                if (clickedBox.isChecked()) {
                                    checkedItems[position] = true;
                                    listener.onFilterSelected(filterMasterUid, itemId + "-" + uid, selectedUids);
                                    return;
                                }
                                checkedItems[position] = false;
                                listener.onFilterDeselected(filterMasterUid, itemId + "-" + uid, selectedUids);
                            } else if (clickedBox.isChecked()) {
                                checkedItems[position] = true;
                                listener.onFilterSelected(filterMasterUid, "" + uid, selectedUids);
                            } else {
                                checkedItems[position] = false;
                                listener.onFilterDeselected(filterMasterUid, "" + uid, selectedUids);
                            }
                        } else if (clickedBox.isChecked()) {
                            checkedItems[position] = true;
                            listener.onFilterSelected(filterMasterUid, "" + uid, selectedUids);
                        } else {
                            checkedItems[position] = false;
                            listener.onFilterDeselected(filterMasterUid, "" + uid, selectedUids);
                        }
                    }
                });
                // Restores the row's saved state without firing the click listener, so scrolling
                // starts no queries.
                checkBox.setChecked(FilterFragment.this.checkedItems[position]);
                ((TextView) rowView.findViewById(R.id.filter_name_text_view)).setText(cursor.getString(cursor.getColumnIndex("name")));
                TextView textView = (TextView) rowView.findViewById(R.id.filter_results_count_label);
                // The count column and word depend on the key. For example, an exh_count of "5"
                // shows "5 Exhibitors". Keys without a case, which includes the session keys, fall
                // to ses_count and "Sessions".
                String key = FilterFragment.this.filterInfo.key;
                switch (key) {
                    case "EXH_PCT":
                        textView.setText(cursor.getString(cursor.getColumnIndex("exh_count")) + " Exhibitors");
                        break;
                    case "EXH_ADD":
                        textView.setText(cursor.getString(cursor.getColumnIndex("exh_count")) + " Exhibitors");
                        break;
                    case "SPK_ADD":
                        textView.setText(cursor.getString(cursor.getColumnIndex("spk_count")) + " Speakers");
                        break;
                    case "NPS_ADD":
                        textView.setText(cursor.getString(cursor.getColumnIndex("prd_count")) + " Products");
                        break;
                    case "NPS_PCT":
                        textView.setText(cursor.getString(cursor.getColumnIndex("prd_count")) + " Products");
                        break;
                    case "NPS_EXH":
                        textView.setText(cursor.getString(cursor.getColumnIndex("prd_count")) + " Products");
                        break;
                    case "SPK_SES":
                        textView.setText(cursor.getString(cursor.getColumnIndex("spk_count")) + " Speakers");
                        break;
                    case "A2A_ALLSES":
                        textView.setText(cursor.getString(cursor.getColumnIndex("atnd_count")) + " Attendees");
                        break;
                    case "A2A_MYSES":
                        textView.setText(cursor.getString(cursor.getColumnIndex("atnd_count")) + " Attendees");
                        break;
                    case "A2A_DEM":
                        textView.setText(cursor.getString(cursor.getColumnIndex("atnd_count")) + " Attendees");
                        break;
                    case "A2A_PCT":
                        textView.setText(cursor.getString(cursor.getColumnIndex("atnd_count")) + " Attendees");
                        break;
                    default:
                        textView.setText(cursor.getString(cursor.getColumnIndex("ses_count")) + " Sessions");
                        break;
                }
            }
            return rowView;
        }
    }
}
