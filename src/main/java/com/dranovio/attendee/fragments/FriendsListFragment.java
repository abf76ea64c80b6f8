/*
 * Displays the user's approved connections, read from the local content provider, as attendee
 * cards in an indexed RecyclerView with name, company, title, score bars, matched banner
 * categories and action buttons. Static filter state in DemographicFilterFragment and the token
 * and uid lists taken from approved connections shape the attendee query's where, group and order
 * text. statusCursor, kept from the my-connections load, supplies each card's connection status
 * and chat uid, while connectionCache, filled by BannerLoader, decides which categories a card
 * shows. Confirmed dialog actions queue provider writes in pendingOperations, which are applied as
 * one batch, and refreshes send a ConnectionListAction.
 */
package com.dranovio.attendee.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ChatConversationActivity;
import com.dranovio.attendee.EditProfileActivity;
import com.dranovio.attendee.ClickableHolder;
import com.dranovio.attendee.ProfileActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.ConnectionListAction;
import com.dranovio.attendee.ui.AttendeeCardLayout;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.widgets.IndexableRecylerView;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the user's approved connections as attendee cards. Loading runs as a chain. The session
 * query in onActivityCreated(Bundle) leads to BannerCountCallback, which starts the user-config loader. Its result
 * restarts the display-config loader, and that result starts the my-connections loader. That
 * result restarts the attendee loader, whose cursor is swapped into the adapter.
 */
public final class FriendsListFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, ResultListener {

    private final String tag = "FriendsListFragment";
    /**
     * Public views that BannerCountCallback and SectionIndexRunnable configure as well; all are
     * null until onCreateView runs.
     */
    public IndexableRecylerView friendsRecyclerView;
    public TextView emptyLabel;
    public ProgressBar progressBar;
    /**
     * Shared with SectionIndexRunnable: swapCursor points it at each new attendee cursor, and
     * showEmptyState and onStop clear its running flag to cancel a pending scan.
     */
    private SectionIndexer2 sectionIndexer;
    /**
     * Parallel lists filled by SectionIndexRunnable: entry i of sectionLetters is a first-name
     * initial and entry i of sectionPositions is the adapter position where it starts. swapCursor
     * clears both before each rescan, and the SectionIndexer2 constructor clears them too.
     */
    final List<String> sectionLetters = new ArrayList<>();
    final List<Integer> sectionPositions = new ArrayList<>();
    /**
     * Provider writes queued by ProfileDialogCallback; applyPendingOperations runs them as one
     * batch and empties the list, and every card click clears it first.
     */
    final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Taken from the application context in onCreate, not from the activity; BannerLoader and
     * ProfileDialogCallback query through it as well.
     */
    ContentResolver contentResolver;
    /**
     * Created in onCreate and filled by BannerLoader from the banner rows; onBindViewHolder asks
     * it by type name which category links a card shows.
     */
    ConnectionStore connectionCache;
    /**
     * Set by readFieldNames once name_first or name_last is displayed. While it is false,
     * initLoader starts no loader but the user-config one, so a banner loader request made earlier
     * is dropped; restartLoader has no such check.
     */
    boolean hasNameColumns = false;
    /**
     * Set by BannerCountCallback to whether any session rows exist. With
     * AttendeeApp.isAttendeeSessionEnabled it adds sesScore to the ordering and shows the session
     * bar, and it is passed on to ProfileActivity.
     */
    boolean sessionListEnabled = false;
    /**
     * Created by BannerCountCallback after the session query, not in onCreateView, so it is null
     * until then; swapCursor and ProfileDialogCallback call notifyDataSetChanged on it.
     */
    CardAdapter adapter;
    /**
     * True from onActivityCreated(Bundle) or onResume() until onPause() or onDestroy(). SectionIndexRunnable checks it on every row and
     * stops scanning once it goes false.
     */
    boolean active;
    /**
     * Covers the list together with the progress bar while showOverlay is in effect.
     */
    private FrameLayout overlayLayout;
    /**
     * Its swipe gesture calls onRefresh; the spinner is stopped by onComplete, swapCursor and
     * onPause.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * The Filtered Cursor
     */
    private Cursor cursor, statusCursor;
    /**
     * Display field names from the display-config loader, created by getFieldNames on first use.
     * They decide which card texts and photo appear and which columns the search clause covers;
     * readFieldNames only appends, and the list is only checked with contains.
     */
    private ArrayList<String> fieldNames;
    /**
     * The sort choice made in the options dialog, which also decides which dialog item starts
     * checked.
     */
    private String sortOrder = "name_first";

    /**
     * Read from the fragment arguments in onActivityCreated. With
     * AttendeeApp.isAttendeeProductEnabled it adds productScore to the ordering and enables the
     * product bar, and it is passed on to ProfileActivity.
     */
    private boolean exhMatchingEnabled = false;

    /**
     * The Loader Constants
     */
    private final String userConfigClauseKey = "ExtraUserConfigClause";
    /**
     * Chain order: user-config (-2) feeds display-config (-3), which starts my-connections (-1),
     * which restarts attendees (-4); the banner loader (-5) is requested separately by
     * BannerCountCallback.
     */
    static final int MY_CONNECTIONS_LOADER_ID = -1;
    static final int USER_CONFIG_LOADER_ID = -2;
    static final int USER_DISPLAY_LOADER_ID = -3;
    static final int ATTENDEE_LOADER_ID = -4;
    static final int BANNER_LOADER_ID = -5;
    /**
     * Quoted, comma-separated token and connectionUid lists from the last approved-connections
     * load, read when the attendee loader is created; being static, they outlive this fragment
     * instance.
     */
    private static String tokenFilter = "", uidFilter = "";

    /**
     * Swaps the list for the empty label and cancels any pending section scan. Each chain step
     * that finds nothing ends here, so the chain stops at that step.
     */
    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        friendsRecyclerView.setVisibility(View.GONE);
        emptyLabel.setVisibility(View.VISIBLE);
        friendsRecyclerView.enableIndex(false);
        if (sectionIndexer != null) {
            sectionIndexer.running = false;
        }
    }

    /**
     * Looks up one attendee's status in statusCursor: by token when the token is non-empty and not
     * -1, otherwise by connectionUid. Example: token t1 returns the status of the first row with
     * token t1, while token -1 with uid u7 matches the row whose connectionUid is u7. No match, or
     * a null, empty or closed statusCursor, gives NOTCONNECTED. The scan moves the shared cursor,
     * so no caller may rely on its position.
     */
    private String getConnectionStatus(String connUid, String token) {
        if (statusCursor != null && statusCursor.getCount() > 0 && !statusCursor.isClosed() && statusCursor.moveToFirst()) {
            if (!TextUtils.isEmpty(token) && !token.equals("-1")) {
                do {
                    String rowToken = statusCursor.getString(statusCursor.getColumnIndex("token"));
                    if (!TextUtils.isEmpty(rowToken) && rowToken.equals(token)) {
                        return statusCursor.getString(statusCursor.getColumnIndex("status"));
                    }
                } while (statusCursor.moveToNext());
            } else if (!TextUtils.isEmpty(connUid)) {
                do {
                    String connUuid = statusCursor.getString(statusCursor.getColumnIndex("connectionUid"));
                    if (!TextUtils.isEmpty(connUuid) && !TextUtils.isEmpty(connUid) && connUuid.equals(connUid)) {
                        return statusCursor.getString(statusCursor.getColumnIndex("status"));
                    }
                } while (statusCursor.moveToNext());
            }
        }
        return ImageLoader.ConnectionStatus.NOTCONNECTED.name();
    }

    /**
     * Collects the uid of every user-config row named PROFILE into an OR clause and restarts the
     * display-config loader with it in a bundle. Example: PROFILE rows with uids c1 and c2 give
     * configUid='c1' OR configUid='c2' . A null cursor, no rows or no PROFILE uid shows the empty
     * state and stops the chain.
     */
    private void loadProfileClause(Cursor cursor) {
        boolean loaded = false;
        if (cursor != null && cursor.getCount() > 0) {
            String userConfigClause = "";
            cursor.moveToFirst();
            do {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                if (!TextUtils.isEmpty(name)) {
                    switch (name) {
                        case "PROFILE":
                            String config = cursor.getString(cursor.getColumnIndex("uid"));
                            if (!TextUtils.isEmpty(config)) {
                                userConfigClause += "configUid='" + config + "' OR ";
                            }
                            break;
                    }
                }
            } while (cursor.moveToNext());
            if (userConfigClause.length() > 0 && userConfigClause.endsWith("OR ")) {
                // Cuts the last three characters, the trailing OR and its space, leaving one space
                // after the final term.
                userConfigClause = userConfigClause.substring(0, userConfigClause.length() - 3);
            }
            if (!TextUtils.isEmpty(userConfigClause)) {
                loaded = true;
                Bundle bundle = new Bundle();
                bundle.putString(userConfigClauseKey, userConfigClause);
                restartLoader(USER_DISPLAY_LOADER_ID, bundle);
            }
        }
        if (!loaded) {
            showEmptyState();
        }
    }

    /**
     * Creates the list on first use, so callers such as onBindViewHolder and onCreateLoader never
     * get null.
     */
    public ArrayList<String> getFieldNames() {
        if (fieldNames == null) {
            fieldNames = new ArrayList<>();
        }
        return fieldNames;
    }

    /**
     * Builds the CursorLoader for a loader id. The attendee case builds its where, group and order
     * text from the static filter state, the token and uid lists and the displayed field names;
     * that case and any unknown id can return null.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.e(tag, "onCreateLoader:" + i);
        switch (i) {
            case MY_CONNECTIONS_LOADER_ID:
                // Only APPROVED rows are loaded; onLoadFinished keeps them as statusCursor and
                // turns them into the token and uid lists.
                return new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.MyConnectionContract.CONTENT_URI,
                        DemographicFilterFragment.queryColumns, "status=? ", new String[]{ImageLoader.ConnectionStatus.APPROVED.name()}, null);
            case USER_CONFIG_LOADER_ID:
                return new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.UserConfigContract.CONTENT_URI,
                        AttendeeContract.UserSettingsColumns.PROJECTION, null, null, null);
            case USER_DISPLAY_LOADER_ID:
                // Needs the bundle from loadProfileClause; its configUid clause is followed by the
                // connectionType condition, and rows come back in sequence order.
                String userConfig = bundle.getString(userConfigClauseKey);
                String whereClause = userConfig + " AND (connectionType=1 OR connectionType=3)";
                return new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.UserDisplayConfigContract.CONTENT_URI,
                        AttendeeContract.UserDisplayConfigContract.PROJECTION, whereClause, null, "sequence");
            case ATTENDEE_LOADER_ID:
                // The NO_ATTENDEES value of selectedAttendeeIds gives no loader.
                if (DemographicFilterFragment.selectedAttendeeIds.equals("NO_ATTENDEES")) {
                    return null;
                }
                boolean showQuery = false;
                // Only a bundle can set showQuery; the restartLoader call in this class passes
                // null, so there it is false.
                if (bundle != null) {
                    showQuery = bundle.getBoolean("query", false);
                }

                Cursor profile;
                String demoCompClause = "";
                String filterTokenClause = tokenFilter, filterUidClause = uidFilter;
                if (TextUtils.isEmpty(filterTokenClause)) {
                    filterTokenClause = "";
                }
                if (TextUtils.isEmpty(filterUidClause)) {
                    filterUidClause = "";
                }
                // Without a token or uid list from the last approved-connections load, no loader
                // is built.
                if (filterTokenClause.equals("") && filterUidClause.equals("")) {
                    return null;
                } else {
                    // Each active demographic filter adds a LIKE on the current user's own value
                    // with a trailing AND, so only attendees who share that value remain. Example:
                    // with title and city active for a user who is an Engineer in Paris, the text
                    // is title LIKE 'Engineer' AND city LIKE 'Paris' AND .
                    profile = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                    if (profile != null && profile.getCount() > 0) {
                        if (profile.moveToFirst()) {
                            if (DemographicFilterFragment.titleFilterActive) {
                                String title = profile.getString(profile.getColumnIndex("title"));
                                demoCompClause += "title LIKE '" + escapeSql(title) + "' AND ";
                            }
                            if (DemographicFilterFragment.cityFilterActive) {
                                String city = profile.getString(profile.getColumnIndex("city"));
                                demoCompClause += "city LIKE '" + escapeSql(city) + "' AND ";
                            }
                            if (DemographicFilterFragment.stateFilterActive) {
                                String state = profile.getString(profile.getColumnIndex("state"));
                                demoCompClause += "state LIKE '" + escapeSql(state) + "' AND ";
                            }
                            if (DemographicFilterFragment.companyFilterActive) {
                                String companyName = profile.getString(profile.getColumnIndex("company"));
                                demoCompClause += "company LIKE '" + escapeSql(companyName) + "' AND ";
                            }
                            if (DemographicFilterFragment.countryFilterActive) {
                                String country = profile.getString(profile.getColumnIndex("country"));
                                demoCompClause += "country LIKE '" + escapeSql(country) + "' AND ";
                            }
                            if (DemographicFilterFragment.regECFilterActive) {
                                String reg_evtcode = profile.getString(profile.getColumnIndex("reg_evtcode"));
                                demoCompClause += "reg_evtcode LIKE '" + escapeSql(reg_evtcode) + "' AND ";
                            }
                            if (DemographicFilterFragment.reg2ECFilterActive) {
                                String reg2_evtcode = profile.getString(profile.getColumnIndex("reg2_evtcode"));
                                demoCompClause += "reg2_evtcode LIKE '" + escapeSql(reg2_evtcode) + "' AND ";
                            }
                            if (DemographicFilterFragment.regTCFilterActive) {
                                String regtype_evtcode = profile.getString(profile.getColumnIndex("regtype_evtcode"));
                                demoCompClause += "regtype_evtcode LIKE '" + escapeSql(regtype_evtcode) + "' AND ";
                            }
                        }
                    }
                    // The profile cursor is closed whether or not it had rows.
                    if (profile != null) {
                        profile.close();
                    }
                    if (demoCompClause.length() > 0) {
                        // Prefixes WHERE and drops the last five characters, which are the
                        // trailing ' AND ', then ANDs the selected attendee tokens if there are
                        // any. Example: title LIKE 'Engineer' AND  becomes  WHERE  title LIKE
                        // 'Engineer'.
                        demoCompClause = " WHERE  " + demoCompClause.substring(0, demoCompClause.length() - 5);
                        demoCompClause = demoCompClause + (!DemographicFilterFragment.selectedAttendeeIds.equals("") ? " AND a.token IN (" + DemographicFilterFragment.selectedAttendeeIds + ") " : "");
                    } else if (!DemographicFilterFragment.selectedAttendeeIds.equals("")) {
                        // With no demographic terms, the selected tokens alone form the WHERE
                        // clause.
                        demoCompClause = " WHERE a.token IN (" + DemographicFilterFragment.selectedAttendeeIds + ") ";
                    }
                    // The search part is added only if a searchable field is displayed, and each
                    // LIKE covers a displayed field only. Example: query jo with name_first and
                    // company shown gives (a.name_first LIKE '%jo%' OR a.company LIKE '%jo%' ),
                    // joined with AND or WHERE as needed.
                    if (!TextUtils.isEmpty(DemographicFilterFragment.searchQuery) && (getFieldNames().contains("name_first") || getFieldNames().contains("name_last")
                            || getFieldNames().contains("company") || getFieldNames().contains("title"))) {
                        String searchText = escapeSql(DemographicFilterFragment.searchQuery);
                        demoCompClause += demoCompClause.length() > 0 ? " AND " : " WHERE ";
                        demoCompClause += " (";
                        // The joined full name lets a query that spans both names, such as Ann
                        // Lee, still match.
                        if (getFieldNames().contains("name_first") && getFieldNames().contains("name_last")) {
                            demoCompClause += "a.name_first || ' ' || a.name_last LIKE '%" + searchText + "%' OR ";
                        }
                        if (getFieldNames().contains("name_first")) {
                            demoCompClause += "a.name_first LIKE '%" + searchText + "%' OR ";
                        }
                        if (getFieldNames().contains("name_last")) {
                            demoCompClause += "a.name_last LIKE '%" + searchText + "%' OR ";
                        }
                        if (getFieldNames().contains("company")) {
                            demoCompClause += "a.company LIKE '%" + searchText + "%' OR ";
                        }
                        if (getFieldNames().contains("title")) {
                            demoCompClause += "a.title LIKE '%" + searchText + "%' ";
                        }
                        // Only the title term has no trailing OR, so this trim applies whenever
                        // title is not displayed.
                        if (demoCompClause.length() > 0 && demoCompClause.endsWith(" OR ")) {
                            demoCompClause = demoCompClause.substring(0, demoCompClause.length() - 3);
                        }
                        demoCompClause += " )";
                    }
                    // With other conditions present, only one list is ANDed, tokens taking
                    // precedence over uids. With none, the token and uid lists are ORed, so
                    // connections known by either key are included.
                    if (demoCompClause.length() > 0) {
                        // Append filterTokenClause
                        if (filterTokenClause.length() > 0) {
                            demoCompClause += " AND a.token IN(" + filterTokenClause + ") ";
                        } else if (filterUidClause.length() > 0) {
                            demoCompClause += " AND a.uid IN(" + filterUidClause + ") ";
                        }
                    } else {
                        if (filterTokenClause.length() > 0) {
                            demoCompClause += " WHERE a.token IN(" + filterTokenClause + ") ";
                        }
                        if (filterUidClause.length() > 0) {
                            demoCompClause += (filterTokenClause.length() > 0 ? " OR " : " WHERE ") + "a.uid IN(" + filterUidClause + ") ";
                        }
                    }
                    switch (sortOrder) {
                        case "name_first":
                            sortOrder = sortOrder + " COLLATE NOCASE ";
                            break;
                        case "name_last":
                            sortOrder = sortOrder + " DESC ";
                            break;
                        case "sortByScore":
                            sortOrder = "scoreCount";
                            break;
                    }

                    String groupOrder = "";
                    // Grouping and score ordering apply only to the plain list; a search or a
                    // bundle query leaves groupOrder empty. Example: with product and session
                    // scores both enabled, the text is GROUP BY a.token, a.uid ORDER BY
                    // (demoScore+productScore+sesScore) DESC, a.name_first ASC.
                    if (TextUtils.isEmpty(DemographicFilterFragment.searchQuery) && !showQuery) {
                        String orderScore = " (demoScore";
                        if (AttendeeApp.isAttendeeProductEnabled() && exhMatchingEnabled) {
                            orderScore = orderScore + "+productScore";
                        }
                        orderScore += AttendeeApp.isAttendeeSessionEnabled() && sessionListEnabled ? "+sesScore" : "";
                        orderScore += ") ";
                        groupOrder = " GROUP BY a.token, a.uid ORDER BY " + orderScore + " DESC, a.name_first ASC ";
                    }
                    // SEARCH_PROJECTION is used while a search is active, PROJECTION otherwise.
                    String[] projection = AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION;
                    if (TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                        projection = AttendeeContract.AttendeeDataContract.PROJECTION;
                    }
                    // Only the plain list without a bundle query uses the my-connection list URI;
                    // both other cases use the search URI.
                    if (TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                        if (showQuery) {
                            return new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.AttendeeDataContract.buildSearchUri(), projection, demoCompClause, null, groupOrder);
                        } else {
                            return new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.AttendeeDataContract.buildMyConnectionListUri(), projection, demoCompClause, null, groupOrder);
                        }
                    } else {
                        return new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.AttendeeDataContract.buildSearchUri(), projection, demoCompClause, null, groupOrder);
                    }
                }
            case BANNER_LOADER_ID:
                // Selects the A2A_ banner filters of the current event in sequence order. When
                // logged out, A2A_MYCONN, A2A_MYSES, A2A_CITY, A2A_TITLE and A2A_COMP are
                // excluded; when logged in, the NOT IN list stays empty.
                String clause = "a.isBanner=1 AND a.type LIKE '%A2A_%'";
                String filterClause = "";
                if (AttendeeApp.isLoggedIn()) {
                    filterClause = "a.type NOT IN (";
                } else {
                    filterClause = "a.type NOT IN (";
                    filterClause += "'A2A_MYCONN',";
                    filterClause += "'A2A_MYSES',";
                    filterClause += "'A2A_CITY',";
                    filterClause += "'A2A_TITLE',";
                    filterClause += "'A2A_COMP'";
                }
                filterClause += ")";

                String bannerClause = "";
                if (clause.length() > 0) {
                    bannerClause = " AND (" + clause + ")";
                }
                // Example, logged out: AND (a.isBanner=1 AND a.type LIKE '%A2A_%') AND (a.type NOT
                // IN ('A2A_MYCONN','A2A_MYSES','A2A_CITY','A2A_TITLE','A2A_COMP')), followed by
                // AND eventId=? .
                bannerClause = filterClause.length() > 0 ? bannerClause + " AND (" + filterClause + ")" : bannerClause;
                return new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.FilterMasterContract.buildGroupUidUri(),
                        AttendeeContract.FilterMasterColumns.PROJECTION, bannerClause + " AND eventId=? ",
                        new String[]{ServerConfig.getInstance().eventId}, "sequence");
        }

        return null;
    }

    /**
     * Inflates the layout and binds the views; no adapter is set here, because BannerCountCallback
     * installs it after the session query.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.attendee_frag, container, false);

        friendsRecyclerView = (IndexableRecylerView) view.findViewById(R.id.user_profile_recycler_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.user_profile_refresh_layout);
        emptyLabel = (TextView) view.findViewById(R.id.no_user_profile_label);
        progressBar = (ProgressBar) view.findViewById(R.id.attendee_action_progress);
        overlayLayout = (FrameLayout) view.findViewById(R.id.attendee_frame_layout);
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getActivity());
        friendsRecyclerView.setLayoutManager(linearLayoutManager1);
        friendsRecyclerView.setHasFixedSize(false);
        friendsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        friendsRecyclerView.setLayoutManager(linearLayoutManager);
        refreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
        // swapCursor ignores null, so a reset leaves the current cursor, cards and empty state as
        // they are.
        swapCursor(null);
    }

    /**
     * Sets up the resolver, section indexer and connection cache before onActivityCreated starts
     * the session query and loader chain that use them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        sectionIndexer = new SectionIndexer2();
        connectionCache = new ConnectionStore();
        Context context = AttendeeApp.getAppContext();
        //Set screen name.
        AnalyticsHelper.sendScreen(AnalyticsHelper.getTracker(context), context.getString(R.string.friend_list_screen));

    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object result) {
        Cursor cursor = (Cursor) result;
        int loaderId = loader.getId();
        Log.e(tag, loaderId + "***");
        switch (loaderId) {
            case MY_CONNECTIONS_LOADER_ID:
                String tokenClause = "";
                String uidClause = "";
                if (cursor != null && cursor.getCount() > 0) {
                    // Kept for getConnectionStatus and resolveUid; it stays the loader's cursor
                    // and is replaced on the next approved-connections load.
                    this.statusCursor = cursor;
                    cursor.moveToFirst();
                    do {
                        String token = cursor.getString(cursor.getColumnIndex("token"));

                        // A token of -1 marks a connection known only by connectionUid. Example:
                        // rows with tokens t1, -1 (connectionUid u9) and t2 give the token list
                        // 't1','t2' and the uid list 'u9'.
                        if (token.equals("-1")) {
                            uidClause += "'" + escapeSql(cursor.getString(cursor.getColumnIndex("connectionUid"))) + "',";
                        } else {
                            tokenClause += "'" + escapeSql(token) + "',";
                        }
                    } while (cursor.moveToNext());

                    // Drops the trailing comma from each list.
                    if (uidClause.length() > 0) {
                        uidClause = uidClause.substring(0, uidClause.length() - 1);
                    }
                    if (tokenClause.length() > 0) {
                        tokenClause = tokenClause.substring(0, tokenClause.length() - 1);
                    }
                    // The static lists change only when this load produced a key; restarting the
                    // attendee loader makes onCreateLoader read them.
                    if (tokenClause.length() > 0 || uidClause.length() > 0) {
                        tokenFilter = tokenClause;
                        uidFilter = uidClause;
                        restartLoader(ATTENDEE_LOADER_ID, null);
                    }
                } else {
                    showEmptyState();
                }

                // Rebuilds the options menu when no search is active; onPrepareOptionsMenu hides
                // the sort item again.
                if (getActivity() != null && TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                    getActivity().supportInvalidateOptionsMenu();
                }
                break;
            case USER_CONFIG_LOADER_ID:
                loadProfileClause(cursor);
                break;
            case USER_DISPLAY_LOADER_ID:
                readFieldNames(cursor);
                break;
            case ATTENDEE_LOADER_ID:
                swapCursor(cursor);
                break;

            case BANNER_LOADER_ID:
                // BannerLoader fills connectionCache from this cursor. The cursor belongs to the
                // loader and is not closed.
                bolts.Task.callInBackground(new BannerLoader(this, cursor)).continueWith(new FriendsListCursorCloseCallback(this, cursor), bolts.Task.UI_THREAD_EXECUTOR);
                break;
        }
    }

    /**
     * Collects the displayed field names. The my-connections loader starts
     * only if name_first or name_last is displayed. Otherwise, or with a null cursor, the empty
     * state is shown.
     */
    private void readFieldNames(Cursor cursor) {
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String fieldName = cursor.getString(cursor.getColumnIndex("fieldName"));
                    // Every field is kept, not only the name fields, because cards and the search
                    // clause also look for company, title and comm_photo_url.
                    getFieldNames().add(fieldName);
                    if (fieldName.equals("name_first")
                            || fieldName.equals("name_last")) {
                        hasNameColumns = true;
                    }
                } while (cursor.moveToNext());
            }
            if (hasNameColumns) {
                if (hasNameColumns) {
                    initLoader(MY_CONNECTIONS_LOADER_ID);
                }
                return;
            }
        }
        showEmptyState();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.sort_order);
        item.setVisible(false);
    }

    @Override
    public void onComplete(ServiceRequest request) {
        if (request instanceof ConnectionListAction) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(false);
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    /**
     * Undoes showOverlay: touches are allowed again while the activity is alive, and the overlay
     * and progress bar are hidden in any case.
     */
    private void hideOverlay() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        progressBar.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.sort_order:
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.sort_attendees_by_label);
                // Maps sortOrder back to the dialog index: name_first 0, name_last 1, sortByScore
                // 2; any other value leaves item 0 checked.
                int checkedItem = 0;
                switch (sortOrder) {
                    case "name_first":
                        checkedItem = 0;
                        break;
                    case "name_last":
                        checkedItem = 1;
                        break;
                    case "sortByScore":
                        checkedItem = 2;
                        break;
                }
                String[] sortList = {getString(R.string.first_name_label), getString(R.string.last_name_label), getString(R.string.company_label)};
                // The reload runs on every dismissal, after a choice or a cancel alike, and only
                // once the adapter exists and name columns are displayed.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (adapter != null && hasNameColumns) {
                            initLoader(MY_CONNECTIONS_LOADER_ID);
                        }
                    }
                });
                builder.setSingleChoiceItems(sortList, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                sortOrder = "name_first";
                                break;
                            case 1:
                                sortOrder = "name_last";
                                break;
                            case 2:
                                sortOrder = "sortByScore";
                                break;
                        }
                    }
                });
                builder.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        getLoaderManager().destroyLoader(MY_CONNECTIONS_LOADER_ID);
        getLoaderManager().destroyLoader(USER_CONFIG_LOADER_ID);
        super.onDetach();
    }

    /**
     * Restarts an existing, non-reset loader with the bundle or creates it. forceLoad then starts
     * a load either way, so the chain advances even when data is cached. It skips the
     * hasNameColumns check of initLoader, and any exception, such as from getActivity() being null
     * after detach, ends the call with nothing done.
     */
    public void restartLoader(int id, Bundle bundle) {
        try {
            if (!getActivity().isFinishing()) {
                android.support.v4.content.Loader loader = getLoaderManager().getLoader(id);
                if (loader != null && !loader.isReset()) {
                    getLoaderManager().restartLoader(id, bundle, this).forceLoad();
                } else {
                    getLoaderManager().initLoader(id, bundle, this).forceLoad();
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (sectionIndexer != null) {
            sectionIndexer.running = false;
        }
    }

    /**
     * Starts or restarts a loader with no bundle and forces a load. Before readFieldNames sets
     * hasNameColumns, only the user-config loader passes, so earlier calls for the banner or
     * my-connections loader do nothing. Unlike restartLoader, exceptions propagate, and
     * getActivity() must not be null.
     */
    public void initLoader(int id) {
        if (!getActivity().isFinishing() && (hasNameColumns || id == USER_CONFIG_LOADER_ID)) {
            android.support.v4.content.Loader loader = getLoaderManager().getLoader(id);
            if (loader != null && !loader.isReset()) {
                getLoaderManager().restartLoader(id, null, this).forceLoad();
            } else {
                getLoaderManager().initLoader(id, null, this).forceLoad();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {

        super.onActivityCreated(bundle);
        active = true;
        exhMatchingEnabled = getArguments().getBoolean("exh_matching_enabled");
        // No selection is given, so every session row counts toward sessionListEnabled.
        new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI,
                AttendeeContract.SessionContract.PROJECTION, null, new String[]{}, null)
                .fetch()
                .continueWith(new BannerCountCallback(this));
        // The connection loader chain starts with the user config.
        initLoader(USER_CONFIG_LOADER_ID);
    }

    @Override
    public void onRefresh() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                refreshConnections();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the scanning that onPause stopped; a scan already abandoned is not restarted
        // until swapCursor posts a new one.
        active = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        // refreshLayout is null until onCreateView has run.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
    }

    @Override
    public void onDestroy() {
        showLoading(false);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        active = false;
        super.onDestroy();
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks touches on the whole window while the overlay shows; hideOverlay
     * must run to clear it.
     */
    private void showOverlay() {
        overlayLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Does nothing unless AttendeeApp reports an active session and the activity is alive. The
     * work is posted to the UI thread, so any thread may call this.
     */
    private void showLoading(final boolean show) {
        if (AttendeeApp.isSessionActive() && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        showOverlay();
                        // Hide the overlay again if loading has not finished after ten seconds
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // isShown is false once the bar or a parent is hidden, so an
                                // overlay already cleared by onComplete is left alone.
                                if (progressBar.isShown()) {
                                    hideOverlay();
                                }
                            }
                        }, 10000);

                    } else {
                        hideOverlay();
                    }
                }
            });
        }
    }

    /**
     * Sends a ConnectionListAction only when AttendeeApp.isNetworkAvailable and isAttendeeDbCopy
     * both hold. With this fragment as listener, onComplete hides the overlay when the request
     * ends.
     */
    void refreshConnections() {
        if (AttendeeApp.isNetworkAvailable() && AttendeeApp.isAttendeeDbCopy()) {
            showLoading(true);
            ConnectionListAction requestListAction = new ConnectionListAction();
            requestListAction.listener = this;
            requestListAction.sendAsync();
        }
    }

    /**
     * Runs the queued operations as one batch under the provider authority and clears the queue
     * even when the batch fails. It then notifies MyConnectionContract observers without
     * requesting a network sync, so loaders watching that URI reload.
     */
    void applyPendingOperations() {
        try {
            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
        pendingOperations.clear();
        contentResolver.notifyChange(AttendeeContract.MyConnectionContract.CONTENT_URI, null, false);
    }

    /**
     * Null or empty on either side never matches, so blank profile values cannot link a card to a
     * category. Example: Paris and Paris match; empty and empty do not.
     */
    private static boolean sameText(String str1, String str2) {
        return !TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2) && str1.equals(str2);
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the uid column of this attendee's statusCursor row, matched by token when the token
     * is non-empty and not -1, otherwise by connectionUid. No match or no rows give an empty
     * string, and the chat action then does nothing. It moves the shared statusCursor.
     */
    private String resolveUid(String uid, String token) {
        String attendeeUid = "";
        if (statusCursor != null && statusCursor.getCount() > 0) {
            statusCursor.moveToFirst();
            if (!TextUtils.isEmpty(token) && !token.equals("-1")) {
                do {
                    String rowToken = statusCursor.getString(statusCursor.getColumnIndex("token"));
                    if (!TextUtils.isEmpty(rowToken) && rowToken.equals(token)) {
                        attendeeUid = statusCursor.getString(statusCursor.getColumnIndex("uid"));
                        break;
                    }
                } while (statusCursor.moveToNext());
            } else if (!TextUtils.isEmpty(uid)) {
                statusCursor.moveToFirst();
                do {
                    String connUuid = statusCursor.getString(statusCursor.getColumnIndex("connectionUid"));
                    if (!TextUtils.isEmpty(connUuid) && !TextUtils.isEmpty(uid) && connUuid.equals(uid)) {
                        attendeeUid = statusCursor.getString(statusCursor.getColumnIndex("uid"));
                        break;
                    }
                } while (statusCursor.moveToNext());
            }
        }
        return attendeeUid;
    }

    /**
     * Installs a new attendee cursor and closes the one it replaces; a null or closed cursor is
     * ignored entirely. Example: 0 rows during a search replace the old cursor, while 0 rows
     * without a search leave the old cursor in the adapter; both cases end in showEmptyState.
     */
    private void swapCursor(Cursor attendeeCursor) {
        if (attendeeCursor != null && !attendeeCursor.isClosed()) {

            Log.e(tag, "SWITCH CURSOR:" + (attendeeCursor != null ? attendeeCursor.getCount() : 0));
            if (attendeeCursor.getCount() > 0 || !TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                Cursor oldCursor = this.cursor;

                this.cursor = attendeeCursor;

                if (oldCursor != null && !oldCursor.isClosed()) {
                    oldCursor.close();
                }
                if (cursor != null) {
                    adapter.notifyDataSetChanged();
                }

                adapter.notifyDataSetChanged();
                // The index is built for two or more rows only. The scan runs 500 ms later on this
                // thread's queue and refills the cleared section lists.
                if (this.cursor.getCount() > 1) {
                    sectionIndexer.cursor = this.cursor;
                    sectionLetters.clear();
                    sectionPositions.clear();
                    sectionIndexer.running = true;
                    new Handler().postDelayed(new SectionIndexRunnable(sectionIndexer), 500);
                    friendsRecyclerView.enableIndex(true);
                } else {
                    friendsRecyclerView.enableIndex(false);
                }
            }
            showLoading(false);
            refreshLayout.setRefreshing(false);
            if (attendeeCursor != null) {
                if (attendeeCursor.getCount() > 0) {
                    friendsRecyclerView.setVisibility(View.VISIBLE);
                    emptyLabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    showEmptyState();
                }
            }
        }
    }

    /**
     * Reads the fragment's cursor field rather than a cursor of its own, so swapCursor changes
     * what it shows; getItemCount gives 0 while that cursor is null or closed.
     */
    public class CardAdapter extends RecyclerView.Adapter {
        CardAdapter() {
        }

        @Override
        public int getItemCount() {
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                default:
                    return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.attendee_card_layout, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            CardViewHolder cardViewHolder = (CardViewHolder) viewHolder;
            if (cursor.moveToPosition(position)) {
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                String token = cursor.getString(cursor.getColumnIndex("token"));
                String firstName = cursor.getString(cursor.getColumnIndex("name_first"));
                String lastName = cursor.getString(cursor.getColumnIndex("name_last"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String companyName = cursor.getString(cursor.getColumnIndex("company"));
                String imageUrl = cursor.getString(cursor.getColumnIndex("comm_photo_url"));
                String initials = "";
                // Each name part keeps a trailing space and is blanked unless its field is
                // displayed. Example: Ann and Lee give Ann  and Lee  and the initials AL.
                firstName = !TextUtils.isEmpty(firstName) && getFieldNames().contains("name_first") ? firstName + " " : "";
                lastName = !TextUtils.isEmpty(lastName) && getFieldNames().contains("name_last") ? lastName + " " : "";
                if (firstName.length() > 0 && !TextUtils.isDigitsOnly(firstName.substring(1))) {
                    initials = firstName.substring(0, 1).toUpperCase();
                }
                if (!TextUtils.isEmpty(lastName)) {
                    initials += lastName.substring(0, 1).toUpperCase();
                }
                String name = Html.fromHtml(firstName + " " + lastName).toString();
                SpannableStringBuilder spannableName = new SpannableStringBuilder(name);
                boolean textHighlighted = false;
                if (!TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                    // The match is case-insensitive, covers the first occurrence only and spans
                    // the query's length. Example: query an in Ann  Lee marks characters 0 to 2.
                    int position1 = name.toLowerCase().indexOf(DemographicFilterFragment.searchQuery.toLowerCase());
                    if (position1 >= 0) {
                        textHighlighted = true;
                        spannableName.setSpan(new BackgroundColorSpan(
                                        FriendsListFragment.this.getResources().getColor(R.color.gray)), position1, position1 + DemographicFilterFragment.searchQuery.length(),
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }

                cardViewHolder.cardLayout.setTitle(spannableName);
                if (!TextUtils.isEmpty(companyName) && getFieldNames().contains("company")) {
                    SpannableStringBuilder spannableSubTitle = new SpannableStringBuilder(Html.fromHtml(companyName).toString());
                    if (!TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                        int position2 = spannableSubTitle.toString().toLowerCase().indexOf(DemographicFilterFragment.searchQuery.toLowerCase());
                        if (position2 >= 0) {
                            textHighlighted = true;
                            spannableSubTitle.setSpan(new BackgroundColorSpan(
                                            FriendsListFragment.this.getResources().getColor(R.color.gray)), position2, position2 + DemographicFilterFragment.searchQuery.length(),
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                    cardViewHolder.cardLayout.setCompany(spannableSubTitle);
                }
                if (!TextUtils.isEmpty(title) && getFieldNames().contains("title")) {
                    SpannableStringBuilder spannableSubTitle = new SpannableStringBuilder(Html.fromHtml(title).toString());
                    if (!TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                        int position2 = spannableSubTitle.toString().toLowerCase().indexOf(DemographicFilterFragment.searchQuery.toLowerCase());
                        if (position2 >= 0) {
                            textHighlighted = true;
                            spannableSubTitle.setSpan(new BackgroundColorSpan(
                                            FriendsListFragment.this.getResources().getColor(R.color.gray)), position2, position2 + DemographicFilterFragment.searchQuery.length(),
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                    cardViewHolder.cardLayout.setSubTitle(spannableSubTitle);
                }
                // During a search, a row the query returned but whose visible text has no
                // highlight is hidden.
                if (DemographicFilterFragment.searchQuery.length() > 0 && !textHighlighted) {
                    cardViewHolder.cardLayout.setVisibility(View.GONE);
                } else {
                    cardViewHolder.cardLayout.setVisibility(View.VISIBLE);
                }
                // Status comes from statusCursor, not from this row, so it reflects the last
                // approved-connections load.
                String connectionStatus = getConnectionStatus(uid, token);
                cardViewHolder.cardLayout.setConnectionState(connectionStatus, TextUtils.isEmpty(DemographicFilterFragment.searchQuery));
                if (AttendeeApp.isFavoriteId(ImageLoader.encodeUserId(uid))) {
                    cardViewHolder.cardLayout.updateChatAction(connectionStatus);
                }
                // Photo and initials appear only without a search, and the photo URL is used only
                // when comm_photo_url is displayed.
                if (TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                    if (getFieldNames().contains("comm_photo_url")) {
                        cardViewHolder.cardLayout.setProfileImageOrText(imageUrl, initials);
                    } else {
                        cardViewHolder.cardLayout.setProfileImageOrText(null, initials);
                    }
                } else {
                    cardViewHolder.cardLayout.setProfileImageOrText(null, null);
                }


                // A score column missing from the projection reads as 0, and a null or empty score
                // is drawn as 0 and counts as no score.
                String demoScore = "0";
                if (cursor.getColumnIndex("demoScore") != -1) {
                    demoScore = cursor.getString(cursor.getColumnIndex("demoScore"));
                }
                String productScore = "0";
                if (cursor.getColumnIndex("productScore") != -1) {
                    productScore = cursor.getString(cursor.getColumnIndex("productScore"));
                }
                String sesScore = "0";
                if (cursor.getColumnIndex("sesScore") != -1) {
                    sesScore = cursor.getString(cursor.getColumnIndex("sesScore"));
                }
                boolean hasDemoScore = false;
                if (!TextUtils.isEmpty(demoScore)) {
                    cardViewHolder.cardLayout.setDemographicsProgressBar(Double.parseDouble(demoScore));
                    hasDemoScore = !demoScore.equals("0");
                } else {
                    cardViewHolder.cardLayout.setDemographicsProgressBar(Double.parseDouble("0"));
                }
                boolean hasSesScore = false;
                // Session and product bars need both the app feature and the fragment flag, the
                // same conditions that add their scores to the ordering.
                if (!TextUtils.isEmpty(sesScore) && AttendeeApp.isAttendeeSessionEnabled() && sessionListEnabled) {
                    cardViewHolder.cardLayout.updateSessionProgress(Double.parseDouble(sesScore), true);
                    hasSesScore = !sesScore.equals("0");

                } else {
                    cardViewHolder.cardLayout.updateSessionProgress(Double.parseDouble("0"), false);
                }
                boolean hasProductScore = false;
                if (!TextUtils.isEmpty(productScore) && AttendeeApp.isAttendeeProductEnabled() && exhMatchingEnabled) {
                    cardViewHolder.cardLayout.updateProductsProgress(Double.parseDouble(productScore), true);
                    hasProductScore = !productScore.equals("0");

                } else {
                    cardViewHolder.cardLayout.updateProductsProgress(Double.parseDouble("0"), false);
                }
                // Bars show only when some score is non-zero and no search runs; the same flag
                // goes to ProfileActivity as attendeeHasScores through the first action's
                // listener.
                cardViewHolder.cardLayout.setProgressVisible(
                        (hasProductScore || hasDemoScore || hasSesScore) && TextUtils.isEmpty(DemographicFilterFragment.searchQuery));

                Cursor profile;
                Map<String, Link> links = new HashMap<>();

                // The current user's profile is opened for each bound card, and every category
                // below applies when this row's value equals the user's own.
                profile = AttendeeContract.UserProfileContract.getCurrentUserProfile();

                if (profile != null && profile.getCount() > 0) {
                    if (profile.moveToFirst()) {
                        String city = cursor.getString(cursor.getColumnIndex("city"));
                        String state = cursor.getString(cursor.getColumnIndex("state"));
                        String country = cursor.getString(cursor.getColumnIndex("country"));
                        String reg_evtCode = cursor.getString(cursor.getColumnIndex("reg_evtcode"));
                        String reg2_evtCode = cursor.getString(cursor.getColumnIndex("reg2_evtcode"));
                        String reg3_evtCode = cursor.getString(cursor.getColumnIndex("reg3_evtcode"));
                        String reg4_evtCode = cursor.getString(cursor.getColumnIndex("reg4_evtcode"));
                        String regtype_evtCode = cursor.getString(cursor.getColumnIndex("regtype_evtcode"));
                        ConnectionStore.ConnectionEntry connectionEntry;
                        // The my-connections category needs no profile match, only an APPROVED
                        // status.
                        if (connectionCache.containsEntryWithName("A2A_MYCONN") && connectionStatus.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                            connectionEntry = connectionCache.findEntryByName("A2A_MYCONN");
                            // links is keyed by label, so two categories with the same label keep
                            // only the later one.
                            links.put(connectionEntry.label, connectionEntry.info);
                        }
                        if (connectionCache.containsEntryWithName("A2A_TITLE")) {
                            String userTitle = profile.getString(profile.getColumnIndex("title"));
                            if (sameText(userTitle, title)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_TITLE");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }
                        if (connectionCache.containsEntryWithName("A2A_CITY")) {
                            String userCity = profile.getString(profile.getColumnIndex("city"));
                            if (sameText(userCity, city)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_CITY");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }
                        if (connectionCache.containsEntryWithName("A2A_STATE")) {
                            String userState = profile.getString(profile.getColumnIndex("state"));
                            if (sameText(userState, state)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_STATE");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }
                        if (connectionCache.containsEntryWithName("A2A_COUN")) {
                            String userCountry = profile.getString(profile.getColumnIndex("country"));
                            if (sameText(userCountry, country)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_COUN");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }
                        if (connectionCache.containsEntryWithName("A2A_COMP")) {
                            String userCompany = profile.getString(profile.getColumnIndex("company"));
                            if (sameText(userCompany, companyName)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_COMP");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }
                        if (connectionCache.containsEntryWithName("A2A_REGEC")) {
                            String registartion = profile.getString(profile.getColumnIndex("reg_evtcode"));
                            if (sameText(registartion, reg_evtCode)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_REGEC");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }

                        if (connectionCache.containsEntryWithName("A2A_REG2EC")) {
                            String registartion = profile.getString(profile.getColumnIndex("reg2_evtcode"));
                            if (sameText(registartion, reg2_evtCode)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_REG2EC");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }

                        if (connectionCache.containsEntryWithName("A2A_REG3EC")) {
                            String registartion = profile.getString(profile.getColumnIndex("reg3_evtcode"));
                            if (sameText(registartion, reg3_evtCode)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_REG3EC");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }

                        if (connectionCache.containsEntryWithName("A2A_REG4EC")) {
                            String registartion = profile.getString(profile.getColumnIndex("reg4_evtcode"));
                            if (sameText(registartion, reg4_evtCode)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_REG4EC");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }

                        if (connectionCache.containsEntryWithName("A2A_REGTC")) {
                            String registartion = profile.getString(profile.getColumnIndex("regtype_evtcode"));
                            if (sameText(registartion, regtype_evtCode)) {
                                connectionEntry = connectionCache.findEntryByName("A2A_REGTC");
                                links.put(connectionEntry.label, connectionEntry.info);
                            }
                        }

                        // Pad with empty slots so the card always gets at least four entries
                        if (links.size() < 4) {
                            // size is read once because each put grows the map. Example: 1 link
                            // adds keys 0, 1 and 2, for a total of 4.
                            int size = links.size();
                            for (int i = 0; i < 4 - size; i++) {
                                links.put(String.valueOf(i), null);
                            }
                        }
                    }
                }
                if (profile != null) {
                    profile.close();
                }

                cardViewHolder.cardLayout.setCategories(links, TextUtils.isEmpty(DemographicFilterFragment.searchQuery));
                // Only approved connections get listeners on the second and fourth actions; each
                // listener holds the position and the cursor that is current now.
                if (connectionStatus.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                    cardViewHolder.cardLayout.setActionTwoClickListener(position, new CardClickListener(cardViewHolder.itemView, position, cursor));
                    cardViewHolder.cardLayout.setActionFourClickListener(position, new CardClickListener(cardViewHolder.itemView, position, cursor));
                }
                cardViewHolder.cardLayout.setActionOneClickListener(position,
                        new CardClickListener(cardViewHolder.itemView, position, cursor, hasProductScore || hasDemoScore || hasSesScore));
            }
        }

        /**
         * Holds the inflated card and its AttendeeCardLayout, looked up by id once per holder.
         */
        public final class CardViewHolder extends RecyclerView.ViewHolder {
            final AttendeeCardLayout cardLayout;
            public final View itemView;

            CardViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                this.cardLayout = (AttendeeCardLayout) itemView.findViewById(R.id.attendeeCardLayout);
            }
        }

        /**
         * Acts on a click by view id, reading the row from the cursor captured at bind time. Once
         * swapCursor has closed that cursor, the click does nothing past the profile checks.
         */
        final class CardClickListener extends ClickableHolder {
            final Cursor cursor;
            int position;
            boolean hasScores;

            public CardClickListener(View v, int position, Cursor cursor) {
                super(v, position);
                this.cursor = cursor;
                this.position = position;
            }

            public CardClickListener(View v, int position, Cursor cursor, boolean hasScores) {
                super(v, position);
                this.cursor = cursor;
                this.position = position;
                this.hasScores = hasScores;
            }

            /**
             * Lets ProfileDialogCallback reach the fragment's resolver, queue and adapter.
             */
            FriendsListFragment getFragment() {
                return FriendsListFragment.this;
            }

            @Override
            public void onClick(View v) {
                // Drops operations left from an earlier click before a new dialog can queue more.
                pendingOperations.clear();
                // Checks run in order: disabled profiles show a toast, a missing or -1 attendee
                // uid offers EditProfileActivity, and only then is the row used.
                if (!AttendeeApp.isProfileEnabled()) {
                    Toast.makeText(FriendsListFragment.this.getActivity(), FriendsListFragment.this.getResources().getString(R.string.profile_disable_message), Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) || AttendeeApp.getAttendeeUid().equals("-1")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MESSAGE_TITLE", FriendsListFragment.this.getResources().getString(R.string.update_profile_title));
                    bundle.putString("MESSAGE_TO_SHOW", FriendsListFragment.this.getResources().getString(R.string.profile_update_message));
                    bundle.putString("PRIMARY_ACTION_LABEL", FriendsListFragment.this.getString(R.string.update_button));
                    bundle.putString("SECONDARY_ACTION_LABEL", FriendsListFragment.this.getString(R.string.cancel_button_text));
                    PopupManager.getInstance(FriendsListFragment.this.getFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle, new PopupManager.ResultListener() {
                        @Override
                        public void onResult(boolean status, int resultCode) {
                            if (status) {
                                FriendsListFragment.this.startActivity(new Intent(FriendsListFragment.this.getActivity(), EditProfileActivity.class));
                            }
                        }
                    }, v.getId());
                } else {
                    if (cursor != null && !cursor.isClosed()) {
                        // Repositions the captured cursor, which the adapter and other listeners
                        // also move, before reading uid and token.
                        cursor.moveToPosition(position);
                        final String uid = cursor.getString(cursor.getColumnIndex("uid"));
                        final String token = cursor.getString(cursor.getColumnIndex("token"));
                        cursor.getString(cursor.getColumnIndex("name_last"));
                        Intent intent;
                        switch (v.getId()) {
                            // The main card area opens the profile, passing the session and
                            // product flags and whether the card had any score.
                            case R.id.mainLayout:
                                intent = new Intent(FriendsListFragment.this.getActivity(), ProfileActivity.class);
                                intent.putExtra("token", token);
                                intent.putExtra("uid", uid);
                                intent.putExtra("SESSION_LIST_ENABLED_FLAG", sessionListEnabled);
                                intent.putExtra("exh_matching_enabled", exhMatchingEnabled);
                                intent.putExtra("attendeeHasScores", hasScores);
                                FriendsListFragment.this.startActivity(intent);
                                break;
                            case R.id.cardItemActionButtonFirst:
                                // The dialog title is the clicked view's text, so v must be a
                                // TextView; ProfileDialogCallback gets the status read at click
                                // time.
                                final String status = getConnectionStatus(uid, token);
                                Bundle bundle = new Bundle();
                                bundle.putString("MESSAGE_TITLE", "" + ((TextView) v).getText());
                                bundle.putString("MESSAGE_TO_SHOW", ImageLoader.getActionMessage(1, status));
                                bundle.putString("PRIMARY_ACTION_LABEL", FriendsListFragment.this.getString(R.string.yes_button));
                                bundle.putString("SECONDARY_ACTION_LABEL", FriendsListFragment.this.getString(R.string.no_button));
                                PopupManager.getInstance(FriendsListFragment.this.getFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle, new ProfileDialogCallback(this, token, uid, status), PopupManager.currentDialogId);

                                break;
                            case R.id.cardItemActionButtonFourth:
                                if (!TextUtils.isEmpty(uid)) {
                                    // Chat opens only when statusCursor has a row for this
                                    // attendee with a non-empty uid, which is passed as ConUID.
                                    String connUid = resolveUid(uid, token);
                                    if (!TextUtils.isEmpty(connUid)) {
                                        AnalyticsEvents.sendChatConnectionsEvent();
                                        Intent chatIntent = new Intent(FriendsListFragment.this.getActivity(), ChatConversationActivity.class);
                                        chatIntent.putExtra("ReceiverUID", uid);
                                        chatIntent.putExtra("ConUID", connUid);
                                        chatIntent.putExtra("token", token);
                                        FriendsListFragment.this.startActivity(chatIntent);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shares the attendee cursor and a cancel flag between swapCursor and SectionIndexRunnable;
     * running is volatile, so a clear from any thread is seen by the next check.
     */
    final class SectionIndexer2 {
        Cursor cursor;
        volatile boolean running = true;

        /**
         * Runs in onCreate, before any scan, and empties both section lists.
         */
        SectionIndexer2() {
            sectionLetters.clear();
            sectionPositions.clear();
        }

        /**
         * Gives SectionIndexRunnable the fragment's active flag, section lists and recycler view.
         */
        FriendsListFragment getFragment() {
            return FriendsListFragment.this;
        }
    }
}
