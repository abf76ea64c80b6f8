/*
 * Shows the user's approved connections as a searchable list of names and opens a chat with the
 * one tapped. Three loaders run in a chain. The config loader finds PROFILE config uids, the
 * display-config loader turns those into the set of name fields to show, and only when a name
 * field is known does the data loader fetch approved connections. Those connection rows are kept
 * as tokenCursor, and their tokens or connection uids become IN lists for a background attendee
 * query. swapCursor hands the resulting cursor to the adapter on the UI thread. Each search change
 * stores searchQuery and restarts the data loader, so the same query reruns with LIKE filters
 * added.
 */
package com.dranovio.attendee;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovio.attendee.fragments.DemographicFilterFragment;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FriendsListActivity extends
        BaseToolbarActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Negative ids keep the three loaders apart in the support LoaderManager. startLoader lets the
     * config loaders (-2, -3) run at any time, but the data loader (-1) only after hasNameFields
     * is set.
     */
    private static final int DATA_LOADER_ID = -1;
    private static final int CONFIG_LOADER_ID = -2;
    private static final int CONFIG_DISPLAY_LOADER_ID = -3;

    /**
     * Set in onCreate and also read by the background attendee query, which runs off the UI
     * thread.
     */
    ContentResolver contentResolver;
    private FriendsListActivity.FriendsListAdapter adapter;
    private RecyclerView recyclerView;
    public TextView noUserProfileLabel;
    /**
     * dataCursor is what the adapter reads, and swapCursor replaces and closes it. tokenCursor is
     * the last data-loader result, kept so findUid can map a tapped row's token or uid to a
     * connection uid.
     */
    private Cursor dataCursor;
    private Cursor tokenCursor;
    /**
     * Display field names from the display-config rows. The adapter and the search filter use
     * name_first and name_last only if they are listed here. hasNameFields turns true when either
     * is found, and it gates the data loader.
     */
    private ArrayList<String> fieldNames;
    private boolean hasNameFields = false;

    /**
     * Initial ORDER BY term. The background query rewrites it, so name_first becomes "name_first
     * COLLATE NOCASE ". After that it matches no case in the switch and keeps that value on later
     * runs.
     */
    String sortOrder = "name_first";
    /**
     * Current search text; empty means no filter. It decides whether the background query adds
     * LIKE terms or GROUP BY, whether swapCursor accepts an empty result, and which span
     * onBindViewHolder highlights.
     */
    public String searchQuery = "";

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_friends_list;
    }

    /**
     * Returns the configured display field names, creating the list on first use.
     */
    public final ArrayList<String> getFieldNames() {
        if (fieldNames == null) {
            fieldNames = new ArrayList<>();
        }
        return fieldNames;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentResolver = AttendeeApp.getAppContext().getContentResolver();

        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("New Chat");
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // initialize the recycler list views
        recyclerView = (RecyclerView) findViewById(R.id.user_profile_recycler_view);
        noUserProfileLabel = (TextView) findViewById(R.id.no_user_profile_label);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter reads dataCursor directly, so it reports zero items until swapCursor
        // installs an open cursor.
        adapter = new FriendsListActivity.FriendsListAdapter();
        recyclerView.setAdapter(adapter);

        // Only the config loader starts here; each finished loader starts the next one from
        // onLoadFinished.
        startLoader(CONFIG_LOADER_ID, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.search_menu_item).setVisible(true);

        final MenuItem searchMenuItem = menu.findItem(R.id.search_menu_item);

        // Collapsing the search action clears the filter by searching with an empty string.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public final boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public final boolean onMenuItemActionCollapse(MenuItem item) {
                search("");
                return true;
            }
        });

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                // Empty text is ignored here, so clearing the filter is left to the close button
                // and the collapse listener.
                if (!TextUtils.isEmpty(query)) {
                    searchQuery = query;
                    search(searchQuery);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // hide the soft keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                // Submitting only hides the keyboard, since results already follow each text
                // change. The window token comes from the focused view, so both the service and a
                // focused view are required.
                boolean imeShown = (imm != null) &
                                (getCurrentFocus() != null);

                if (imeShown) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                return true;
            }
        });

        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the text without submitting, resets the filter, then collapses the action
                // view.
                searchView.setQuery("", false);
                search("");
                searchMenuItem.collapseActionView();
            }
        });
        // Final visibility follows AttendeeApp.isSearchEnabled, overriding the setVisible(true)
        // above.
        searchMenuItem.setVisible(AttendeeApp.isSearchEnabled());
        // When the menu is prepared while a query is stored, the search view is reopened with that
        // query and the list is filtered again.
        if (AttendeeApp.isSearchEnabled() && !TextUtils.isEmpty(searchQuery)) {
            searchMenuItem.expandActionView();
            searchView.setQuery(searchQuery, true);
            search(searchQuery);
        }
        return true;
    }

    /**
     * Passes the query through an ACTION_SEARCH intent extra, stores it in searchQuery and
     * restarts the data loader. The loader's finish reruns the background attendee query with the
     * new filter.
     */
    private void search(String query) {
        Intent queryIntent = new Intent();
        queryIntent.setAction(Intent.ACTION_SEARCH);
        queryIntent.putExtra(SearchManager.QUERY, query);
        if (Intent.ACTION_SEARCH.equals(queryIntent.getAction())) {
            String queryAppDataString = queryIntent.getStringExtra(SearchManager.QUERY);

            searchQuery = queryAppDataString;
            startLoader(DATA_LOADER_ID, null);
        }
    }

    /**
     * Returns the uid column of the tokenCursor row that matches a real token (non-empty and not
     * "-1"). Failing a real token, it matches the given connection uid against the connectionUid
     * column. For token "abc" it stops at the first row whose token is "abc"; for token "-1" and
     * connectionUid "u7" it compares connectionUid values instead. Returns an empty string when
     * tokenCursor is null or empty, or when no row matches.
     */
    private static String findUid(FriendsListActivity activity, String connectionUid, String token) {
        String uid;
        if (activity.tokenCursor != null && activity.tokenCursor.getCount() > 0) {
            activity.tokenCursor.moveToFirst();
            if (!TextUtils.isEmpty(token) && !token.equals("-1")) {
                do {
                    String tokenValue = activity.tokenCursor.getString(activity.tokenCursor.getColumnIndex("token"));

                    if (!TextUtils.isEmpty(tokenValue)) {
                        if (tokenValue.equals(token)) {
                            return activity.tokenCursor.getString(activity.tokenCursor.getColumnIndex("uid"));
                        }
                    }
                } while (activity.tokenCursor.moveToNext());
            } else if (!TextUtils.isEmpty(connectionUid)) {
                activity.tokenCursor.moveToFirst();
                do {
                    uid = activity.tokenCursor.getString(activity.tokenCursor.getColumnIndex("connectionUid"));
                    if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(connectionUid)) {
                        if (uid.equals(connectionUid)) {
                            return activity.tokenCursor.getString(activity.tokenCursor.getColumnIndex("uid"));
                        }
                    }
                } while (activity.tokenCursor.moveToNext());
            }
        }

        return "";
    }

    /**
     * Per-row click handler that keeps the position and the cursor that were current when the row
     * was bound.
     */
    private final class ItemClickListener extends ClickableHolder {

        int position;
        final Cursor cursor;

        ItemClickListener(View view, int position, Cursor cursor) {
            super(view, position);
            this.cursor = cursor;
            this.position = position;
        }

        @Override
        public final void onClick(View v) {

            // swapCursor closes replaced cursors, so a listener from an older bind may hold a
            // closed cursor and then does nothing.
            if (cursor == null || cursor.isClosed()) return;

            cursor.moveToPosition(position);
            String receiverUid = cursor.getString(cursor.getColumnIndex("uid"));
            String token = cursor.getString(cursor.getColumnIndex("token"));

            // The row's own uid serves as the connection uid to match when the row has no real
            // token.
            String conId = null;
            if (!TextUtils.isEmpty(receiverUid)) {
                conId = findUid(FriendsListActivity.this, receiverUid, token);
            }

            // Both uids are required, otherwise the tap is ignored. This screen finishes before
            // the conversation starts, so going back does not return here.
            if (!TextUtils.isEmpty(receiverUid) && !TextUtils.isEmpty(conId)) {
                AnalyticsEvents.sendChatConnectionsEvent();

                FriendsListActivity.this.finish();
                Intent intent = new Intent(FriendsListActivity.this, ChatConversationActivity.class);
                intent.putExtra("ReceiverUID", receiverUid);
                intent.putExtra("ConUID", conId);
                intent.putExtra("token", token);
                startActivity(intent);
            }
        }
    }

    /**
     * Adapter with one text row per dataCursor row; its count and its bindings both read the
     * activity's current cursor.
     */
    private final class FriendsListAdapter
            extends RecyclerView.Adapter {

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final Cursor cursor = FriendsListActivity.this.dataCursor;
            if (cursor.moveToPosition(position)) {
                String fname = cursor.getString(cursor.getColumnIndex("name_first"));
                String lname = cursor.getString(cursor.getColumnIndex("name_last"));

                // Builds the shown name only from the name fields listed in fieldNames. First
                // "Ann" and last "Lee" with both fields listed give "Ann  Lee ", with the extra
                // space added between them.
                String disName = "";
                if (!TextUtils.isEmpty(fname) && FriendsListActivity.this.getFieldNames().contains("name_first")) {
                    disName += fname + " ";
                }

                disName += " ";

                if (!TextUtils.isEmpty(lname) && FriendsListActivity.this.getFieldNames().contains("name_last")) {
                    disName += lname + " ";
                }

                // Highlight positions come from this converted plain string, so they index the
                // same text the builder holds.
                String sp = Html.fromHtml(disName).toString();
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sp);

                if(!TextUtils.isEmpty(FriendsListActivity.this.searchQuery)) {
                    String valueString = sp;
                    valueString = valueString.toLowerCase();
                    // Only the first case-insensitive match is highlighted, and the span covers
                    // searchQuery.length() characters. For shown text "Ann Lee" and query "LEE",
                    // the match starts at 4 and spans 4 to 7.
                    int startPos = valueString.indexOf(FriendsListActivity.this.searchQuery.toLowerCase());
                    if(startPos >= 0) {
                        BackgroundColorSpan highlightSpan = new BackgroundColorSpan(getResources().getColor(R.color.gray));

                        spannableStringBuilder.setSpan(highlightSpan,
                                startPos, (startPos + FriendsListActivity.this.searchQuery.length()),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
                itemHolder.textView.setText(spannableStringBuilder);

                itemHolder.textView.setTextColor(getResources().getColor(R.color.black));

                // Each bind makes a fresh listener that captures this position and the current
                // cursor.
                itemHolder.textView.setOnClickListener(new FriendsListActivity.ItemClickListener(itemHolder.view, position, FriendsListActivity.this.dataCursor));
            }
        }

        @Override
        public final int getItemCount() {
            // Zero items while no open cursor is installed.
            return FriendsListActivity.this.dataCursor != null && !FriendsListActivity.this.dataCursor.isClosed() ? FriendsListActivity.this.dataCursor.getCount() : 0;
        }

        final class ItemViewHolder
                extends RecyclerView.ViewHolder {

            final TextView textView;
            public final View view;

            ItemViewHolder(View view) {
                super(view);
                this.view = view;
                this.textView = (TextView) view.findViewById(R.id.text1);
            }
        }
    }

    /**
     * Installs a loaded attendee cursor and updates visibility. A result is adopted if it is open
     * and has rows, or if a search is active, so an empty match list still replaces the earlier
     * rows. The previous dataCursor is then closed. A null or empty result shows the empty label.
     * Any open result that is not adopted is closed at the end, so a passed cursor is either held
     * or closed.
     */
    private void swapCursor(Cursor result) {
        if (result != null && !result.isClosed() && (result.getCount() > 0 || !TextUtils.isEmpty(searchQuery))) {
            Cursor oldCursor = this.dataCursor;
            this.dataCursor = result;

            if (oldCursor != null && !oldCursor.isClosed()) {
                oldCursor.close();
            }

            // notify the adapter that its data changed
            final FriendsListActivity.FriendsListAdapter adapter = this.adapter;
            if (this.dataCursor != null) {
                adapter.notifyDataSetChanged();
            }

            adapter.notifyDataSetChanged();
        }

        if (result == null || result.getCount() <= 0) {
            this.showEmptyState();
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noUserProfileLabel.setVisibility(View.GONE);
        }

        if (result != null && result != this.dataCursor && !result.isClosed()) {
            result.close();
        }
    }

    /**
     * An existing loader that is not reset is restarted so it queries again with the new bundle;
     * otherwise the loader is created. Nothing happens while the activity is finishing, nor for
     * the data loader before hasNameFields is set.
     */
    private void startLoader(int loaderId, Bundle bundle) {
        if (!isFinishing() && (this.hasNameFields || loaderId == -2 || loaderId == -3)) {
            Loader loader = this.getSupportLoaderManager().getLoader(loaderId);
            if (loader != null && !loader.isReset()) {
                this.getSupportLoaderManager().restartLoader(loaderId, bundle, this);
            } else {
                this.getSupportLoaderManager().initLoader(loaderId, bundle, this);
            }
        }
    }


    @Override
    public final void onLoaderReset(Loader loader) {
        // With a null argument, swapCursor only shows the empty state and leaves dataCursor in
        // place.
        swapCursor((Cursor) null);
    }

    @Override
    public void onDestroy() {
        // Closes the adapter's cursor; cursors replaced earlier were already closed in swapCursor.
        if (dataCursor != null && !dataCursor.isClosed()) {
            dataCursor.close();
        }
        super.onDestroy();
    }

    private void showEmptyState() {
        recyclerView.setVisibility(View.GONE);
        noUserProfileLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Turns config rows into the display-config query. Each row named PROFILE with a non-empty uid
     * adds a configUid=? term and its argument, joined by OR. Two such rows with uids a and b give
     * "configUid=? OR configUid=? " with args [a, b]. With no such row the empty label is shown
     * and the loader chain stops here.
     */
    private void loadConfigSelection(Cursor data) {
        if (data != null && data.getCount() > 0) {
            String selection = "";
            List<String> selectionArgs = new ArrayList<>();
            data.moveToFirst();
            do {
                String tag = data.getString(data.getColumnIndex("name"));

                if (!TextUtils.isEmpty(tag)) {
                    switch (tag) {

                        case "PROFILE": {
                            String uid = data.getString(data.getColumnIndex("uid"));
                            if (!TextUtils.isEmpty(uid)) {
                                selection += "configUid=? OR ";
                                selectionArgs.add(uid);
                            }
                            break;
                        }
                    }
                }

            } while (data.moveToNext());

            if (selection.length() > 0 && selection.endsWith("OR ")) {
                selection = selection.substring(0, selection.length() - 3);
            }

            if (!TextUtils.isEmpty(selection)) {
                Bundle args = new Bundle();
                args.putString("selection", selection);
                args.putStringArray("selectionArg", selectionArgs.toArray(new String[selectionArgs.size()]));
                startLoader(CONFIG_DISPLAY_LOADER_ID, args);
                return;
            }
        }

        showEmptyState();
    }

    /**
     * Rebuilds the field list on each load.
     */
    private void loadFieldNames(Cursor data) {
        // The list is cleared before the empty check, so an empty load leaves no earlier fields
        // behind.
        getFieldNames().clear();
        if (data == null || data.getCount() <= 0) {
            showEmptyState();
            return;
        }

        data.moveToFirst();
        do {
            String fieldName = data.getString(data.getColumnIndex("fieldName"));
            getFieldNames().add(fieldName);

            // Either name field is enough to allow the data loader. Fields are kept in cursor
            // order, duplicates included.
            if (fieldName.equals("name_first")
                    || fieldName.equals("name_last")) {
                hasNameFields = true;
            }

        } while (data.moveToNext());

        // With a name field present the data loader starts; otherwise the empty label is shown.
        if (hasNameFields) {
            if (this.hasNameFields) {
                startLoader(DATA_LOADER_ID, null);
            }
        } else {
            showEmptyState();
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader loader = null;

        if (loaderId == DATA_LOADER_ID) {
            final String[] args2 = new String[]{ImageLoader.ConnectionStatus.APPROVED.name()};
            loader = new CursorLoader(this, AttendeeContract.MyConnectionContract.CONTENT_URI,
                    DemographicFilterFragment.queryColumns, "status=? ", args2, null);
        } else if (loaderId == CONFIG_LOADER_ID) {
            loader = new CursorLoader(this, AttendeeContract.UserConfigContract.CONTENT_URI, AttendeeContract.UserSettingsColumns.PROJECTION, null, null, null);
        } else if (loaderId == CONFIG_DISPLAY_LOADER_ID) {
            String selection = args.getString("selection");
            String[] selectionargs = args.getStringArray("selectionArg");
            loader = new CursorLoader(this, AttendeeContract.UserDisplayConfigContract.CONTENT_URI, AttendeeContract.UserDisplayConfigColumns.PROJECTION, selection, selectionargs, null);
        }

        return loader;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        int loaderId = loader.getId();

        if (loaderId == DATA_LOADER_ID) {
            String token;
            String connectionUid;
            String tokenSelection = "";
            String conIdSelection = "";
            if (cursor != null && cursor.getCount() > 0) {

                // The connection cursor is kept so findUid can look rows up after a tap.
                tokenCursor = cursor;
                tokenCursor.moveToFirst();
                do {
                    token = cursor.getString(cursor.getColumnIndex("token"));
                    // values are quoted and escaped for the IN(...) lists below
                    if (token.equals("-1")) {
                        connectionUid = cursor.getString(cursor.getColumnIndex("connectionUid"));
                        conIdSelection += DatabaseUtils.sqlEscapeString(String.valueOf(connectionUid)) + ",";
                    } else {
                        tokenSelection += DatabaseUtils.sqlEscapeString(token) + ",";
                    }

                } while (tokenCursor.moveToNext());

                if (conIdSelection.length() > 0) {
                    conIdSelection = conIdSelection.substring(0, conIdSelection.length() - 1);
                }

                if (tokenSelection.length() > 0) {
                    tokenSelection = tokenSelection.substring(0, tokenSelection.length() - 1);
                }

                // The query runs only when at least one IN list has values.
                if (tokenSelection.length() > 0 || conIdSelection.length() > 0) {
                    // Copied into finals for the background callable, which also reads
                    // searchQuery, fieldNames and sortOrder from the activity directly.
                    final String finalConIdSelection = conIdSelection;
                    final String finalTokenSelection = tokenSelection;
                    // query the matching attendees in the background, then show them
                    bolts.Task.callInBackground(new Callable() {

                        @Override
                        public Object call() {
                            // The clause carries its own WHERE keyword. With search "ann" and both
                            // name fields, it is a parenthesised OR of LIKE '%ann%' tests on the
                            // joined name, on name_first and on name_last, followed by " AND
                            // (token IN('abc')  OR uid IN('u7') ) ". With no search it is just "
                            // WHERE token IN('abc')  OR uid IN('u7') ".
                            String selectionClause = "";

                            if(!TextUtils.isEmpty(searchQuery)) {
                                if (FriendsListActivity.this.getFieldNames().contains("name_first") || FriendsListActivity.this.getFieldNames().contains("name_last")) {
                                    if (selectionClause.length() > 0) {
                                        selectionClause += " AND ";
                                    } else {
                                        selectionClause += " WHERE ";
                                    }

                                    selectionClause += " (";

                                    // The search text is wrapped in % signs and passed through
                                    // sqlEscapeString, which quotes it and doubles any single
                                    // quotes inside.
                                    String likePattern = DatabaseUtils.sqlEscapeString("%" + searchQuery + "%");

                                    if (FriendsListActivity.this.getFieldNames().contains("name_first") && FriendsListActivity.this.getFieldNames().contains("name_last")) {

                                        selectionClause += "name_first || ' ' || name_last LIKE " + likePattern + " OR ";
                                    }

                                    if (FriendsListActivity.this.getFieldNames().contains("name_first")) {
                                        selectionClause += "name_first LIKE " + likePattern + " OR ";
                                    }

                                    if (FriendsListActivity.this.getFieldNames().contains("name_last")) {
                                        selectionClause += "name_last LIKE " + likePattern + " OR ";
                                    }

                                    // Cutting three characters removes "OR " and leaves a space
                                    // before the closing parenthesis.
                                    if (selectionClause.length() > 0 && selectionClause.endsWith(" OR ")) {
                                        selectionClause = selectionClause.substring(0, selectionClause.length() - 3);
                                    }

                                    selectionClause += " )";
                                }
                            }

                            // Without a search the IN lists open the clause; with a search they
                            // are ANDed after the name filter.
                            if(TextUtils.isEmpty(searchQuery)) {
                                if (finalTokenSelection.length() > 0) {
                                    selectionClause += " WHERE token IN(" + finalTokenSelection + ") ";
                                }

                                if (finalConIdSelection.length() > 0) {
                                    if (finalTokenSelection.length() > 0) {
                                        selectionClause += " OR ";
                                    } else {
                                        selectionClause += " WHERE ";
                                    }
                                    selectionClause += "uid IN(" + finalConIdSelection + ") ";
                                }
                            } else {
                                if (finalTokenSelection.length() > 0) {
                                    selectionClause += " AND (token IN(" + finalTokenSelection + ") ";
                                }

                                if (finalConIdSelection.length() > 0) {
                                    if (finalTokenSelection.length() > 0) {
                                        selectionClause += " OR ";
                                    } else {
                                        selectionClause += " AND (";
                                    }
                                    selectionClause += "uid IN(" + finalConIdSelection + ") ";

                                }
                                selectionClause += ") ";
                            }

                            // sortByScore switches the ordering to scoreCount.
                            switch (FriendsListActivity.this.sortOrder) {

                                case "name_first":
                                    FriendsListActivity.this.sortOrder = FriendsListActivity.this.sortOrder + " COLLATE NOCASE ";
                                    break;

                                case "name_last":
                                    FriendsListActivity.this.sortOrder = FriendsListActivity.this.sortOrder + " DESC ";
                                    break;

                                case "sortByScore":
                                    FriendsListActivity.this.sortOrder = "scoreCount";
                                    break;

                                default:
                                    break;
                            }

                            // GROUP BY and ORDER BY travel in the sortOrder argument of query, and
                            // only when not searching.
                            String groupByStr = "";

                            if (TextUtils.isEmpty(searchQuery)) {
                                groupByStr = " GROUP BY token, uid ORDER BY " + FriendsListActivity.this.sortOrder;
                            }

                            // Selection arguments are null because every value is already inlined
                            // in the clause.
                            return FriendsListActivity.this.contentResolver.query(AttendeeContract.AttendeeDataContract.buildFriendsChatListUri(), AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION, selectionClause, null, groupByStr);

                        }
                    }).continueWith(new bolts.Continuation(){

                        @Override
                        public Object then(bolts.Task task) {
                            // Runs on the UI thread so swapCursor can touch views. The result of a
                            // completed task, null included, is handed over.
                            if (task.isCompleted()){
                                FriendsListActivity.this.swapCursor((Cursor) task.getResult());
                            }
                            return null;
                        }

                    }, bolts.Task.UI_THREAD_EXECUTOR);
                }

            } else {
                FriendsListActivity.this.showEmptyState();
            }

            // The menu is refreshed only when no search is active; with a stored query,
            // onPrepareOptionsMenu would expand the search view and search again.
            if(TextUtils.isEmpty(this.searchQuery)) {
                supportInvalidateOptionsMenu();
            }
        } else if (loaderId == CONFIG_LOADER_ID) {
            this.loadConfigSelection(cursor);
        } else if (loaderId == CONFIG_DISPLAY_LOADER_ID) {
            this.loadFieldNames(cursor);
        }
    }
}
