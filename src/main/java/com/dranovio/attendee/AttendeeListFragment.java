/*
 * Shows the event's attendees as cards in a recycler view, filled by a chain of content-provider
 * cursor loaders in which each loader's onLoadFinished starts the next. The chain runs user config
 * (-2), then display config (-4), then either approved connections (-3) followed by all
 * connections (-1), or all connections directly, and ends with the attendee query (-5). That last
 * query's SQL is built from the static filter and search state in DemographicFilterFragment and
 * from the whereClause that earlier steps accumulate. A separate banner loader (-6) feeds an image
 * carousel. The nested adapter binds each row from attendeeCursor, looks up its connection status
 * in connectionCursor, and shows each field only when the approved or pending field list allows
 * it. Card taps go through CardClickListener to connection dialogs, chat or profile screens, and
 * pull-to-refresh sends a ConnectionListAction whose completion hides the progress overlay.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Html;
import android.text.Spannable;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.fragments.DemographicFilterFragment;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.ConnectionListAction;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.AttendeeCardLayout;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.widgets.FastScroller;
import com.dranovio.attendee.widgets.IndexableRecylerView;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that it casts to
 * Cursor. The fragment also serves as the swipe-refresh listener, as the index click listener
 * given to the recycler view, and as the ResultListener for ConnectionListAction.
 */
public final class AttendeeListFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks,
        SwipeRefreshLayout.OnRefreshListener, FastScroller.Callback, ResultListener {

    public static String currentFilter = "";
    /**
     * Batch submitted by applyPendingOperations. Every card click starts by emptying it, so
     * operations never carry over from one click to the next.
     */
    final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Taken from the application context in onCreate and used to apply the pending batch.
     */
    ContentResolver contentResolver;
    /**
     * Category settings looked up by name while building each card's matching chips. Created in
     * onCreate.
     */
    ConnectionStore matchingSettings;
    public FontAwesomeTextView noAttendeeLabel;
    /**
     * Rows the adapter displays. Only loader -5's onLoadFinished replaces it, and that method
     * closes the previous cursor. onDestroy closes the current one.
     */
    private Cursor attendeeCursor;
    /**
     * All connection rows from loader -1, scanned by getConnectionStatus and getUidForConnection.
     * Those scans move its position, so any other reader must reposition it first. onLoaderReset
     * sets it to null, after which every status lookup answers NOTCONNECTED.
     */
    private Cursor connectionCursor;
    /**
     * Set by the sort dialog to name_first, name_last or sortByScore. The switch in the attendee
     * loader case rewrites this field in place.
     */
    private String sortOrder = "sortByScore";
    /**
     * Extra SQL terms with no leading WHERE or AND. loadUserConfigClause resets it to the enabled
     * DONOTLIST exclusions, and excludeExistingConnections then appends token and uid exclusions.
     * The attendee query joins it with AND.
     */
    private String whereClause = "";
    private LinearLayout buttonLayout;
    /**
     * Field names visible for APPROVED connections, filled from display-config rows whose
     * connectionType is 1 or 3.
     */
    private ArrayList<String> approvedFields;
    /**
     * Field names visible for every connection status other than APPROVED, filled from
     * display-config rows whose connectionType is 2 or 3.
     */
    private ArrayList<String> pendingFields;
    /**
     * Read from the fragment arguments. Zero turns off the cap on approved connections that the
     * first card button checks.
     */
    private int friendRequestLimit;
    /**
     * True once an approved-visible name field is found. Together with showNamesPending it decides
     * which loader loadConnectionFields starts next.
     */
    private boolean showFirstName = false;
    /**
     * Also gates restartLoader: loaders -1 and -5 only start while this flag is true.
     */
    public boolean showNamesPending = false;
    /**
     * Combined with the app-level product switch, this adds productScore to the ranking and turns
     * on each card's product bar.
     */
    private boolean exhMatchingEnabled = false;
    /**
     * Set asynchronously in onActivityCreated when the session table has rows. Rows bound before
     * that query finishes treat sessions as off.
     */
    private boolean sessionListEnabled = false;
    private final String TAG = "AttendeeListFragment";
    /**
     * Bundle key that carries the display-config selection from loadUserConfigClause to loader -4.
     * It must equal the literal that onCreateLoader reads.
     */
    private final String userConfigClauseKey = "ExtraUserConfigClause";
    /**
     * Exactly the columns the two connection lookups read: uid, connectionUid, status and token.
     */
    private final String[] connectionProjection = {"uid", "connectionUid", "status", "token", "requestDate"};
    public IndexableRecylerView recyclerView;
    /**
     * Created in onActivityCreated. It is null before then, which the sort dialog's dismiss
     * handler checks.
     */
    public AttendeeListAdapter adapter;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Its visibility also decides whether the one-second timer in showLoading hides the overlay.
     */
    public ProgressBar progressBar;
    public FrameLayout frameLayout;
    /**
     * Index of the last row in the most recent non-empty attendee result, or 0. A positive value
     * lets an empty result still replace the displayed cursor.
     */
    public int lastIndex = 0;

    /**
     * Creates the list lazily, so callers never get null. Entries are only ever added, so a
     * repeated display-config load appends duplicates. The contains() checks that read the list
     * are unaffected by duplicates.
     */
    public final ArrayList<String> getApprovedFields() {
        if (approvedFields == null) {
            approvedFields = new ArrayList<>();
        }
        return approvedFields;
    }

    /**
     * Lazily created in the same way as the approved list, and likewise only appended to.
     */
    public final ArrayList<String> getPendingFields() {
        if (pendingFields == null) {
            pendingFields = new ArrayList<>();
        }
        return pendingFields;
    }

    /**
     * Swipe-gesture entry point. onComplete stops the spinner once the request reports back.
     */
    @Override
    public final void onRefresh() {
        refreshAttendees();
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeSql(String value) {
        // For example, O'Neil becomes O''Neil. Null is passed through unchanged, and string
        // concatenation then writes the text null into the SQL.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Maps each negative loader id to a CursorLoader. Ids outside -1 to -6 return null, and so
     * does -5 when the filter selected nobody.
     */
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle extraBundle) {
        android.support.v4.content.CursorLoader cursorLoader;
        switch (loaderId) {
            // All connection rows, limited to the columns the status lookups read.
            case -1:
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.MyConnectionContract.CONTENT_URI,
                        connectionProjection, null, null, null);
                break;
            // User config rows, which loadUserConfigClause turns into exclusions and into the
            // display-config selection.
            case -2:
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.UserConfigContract.CONTENT_URI,
                        AttendeeContract.UserSettingsColumns.PROJECTION, null, null, null);
                break;
            case -3: {
                // Approved connections only. The status value is bound as a selection argument
                // instead of being written into the SQL.
                String[] selectionArgs = new String[]{"APPROVED"};
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.MyConnectionContract.CONTENT_URI,
                        DemographicFilterFragment.queryColumns, "status=? ", selectionArgs, null);
                break;
            }
            case -4: {
                // The clause from loadUserConfigClause is a chain of configUid tests joined by OR,
                // and the rows are ordered by sequence.
                String userConfigClause = extraBundle.getString("ExtraUserConfigClause");
                Log.e(TAG, userConfigClause + "11");
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), AttendeeContract.UserDisplayConfigContract.CONTENT_URI,
                        AttendeeContract.UserDisplayConfigContract.PROJECTION, userConfigClause, null, "sequence");
                break;
            }
            case -5: {
                // Filter state is read from DemographicFilterFragment's static fields when the
                // loader is created, so a filter change only takes effect when this loader runs
                // again.
                String filterUids = DemographicFilterFragment.selectedAttendeeIds;
                String searchQuery = DemographicFilterFragment.searchQuery;
                // Marker meaning the filter excluded everyone, so no loader is created.
                if (filterUids.equals("NO_ATTENDEES")) {
                    cursorLoader = null;
                } else {
                    boolean isQuery;
                    if (extraBundle != null) {
                        isQuery = extraBundle.getBoolean("query", false);
                    } else {
                        isQuery = false;
                    }
                    String profileWhere = "";
                    // Each active demographic filter restricts rows to the current user's own
                    // value in that column. Each term ends in ' AND ', which is trimmed below.
                    // Without a stored profile, no demographic terms are added.
                    Cursor profile = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                    if (profile != null) {
                        if (profile.getCount() > 0 && profile.moveToFirst()) {
                            if (DemographicFilterFragment.titleFilterActive) {
                                profileWhere = "a.title LIKE '"
                                        + escapeSql(profile.getString(profile.getColumnIndex("title"))) + "' AND ";
                            }
                            if (DemographicFilterFragment.cityFilterActive) {
                                profileWhere += "a.city LIKE '"
                                        + escapeSql(profile.getString(profile.getColumnIndex("city"))) + "' AND ";
                            }
                            if (DemographicFilterFragment.stateFilterActive) {
                                profileWhere += "a.state LIKE '"
                                        + escapeSql(profile.getString(profile.getColumnIndex("state"))) + "' AND ";
                            }
                            if (DemographicFilterFragment.companyFilterActive) {
                                profileWhere += "a.company LIKE '"
                                        + escapeSql(profile.getString(profile.getColumnIndex("company"))) + "' AND ";
                            }
                            if (DemographicFilterFragment.countryFilterActive) {
                                profileWhere += "a.country LIKE '"
                                        + escapeSql(profile.getString(profile.getColumnIndex("country"))) + "' AND ";
                            }
                            if (DemographicFilterFragment.regECFilterActive) {
                                profileWhere += "a.reg_evtcode LIKE '"
                                        + escapeSql(profile.getString(profile.getColumnIndex("reg_evtcode"))) + "' AND ";
                            }
                            if (DemographicFilterFragment.reg2ECFilterActive) {
                                profileWhere += "a.reg2_evtcode LIKE '"
                                        + escapeSql(profile.getString(profile.getColumnIndex("reg2_evtcode"))) + "' AND ";
                            }
                            if (DemographicFilterFragment.regTCFilterActive) {
                                profileWhere += "a.regtype_evtcode LIKE '"
                                        + escapeSql(profile.getString(profile.getColumnIndex("regtype_evtcode"))) + "' AND ";
                            }
                        }
                        profile.close();
                    }
                    String selection;
                    // Drops the trailing ' AND ' (5 characters) and opens a parenthesis that stays
                    // unclosed until the final ')' further down. For example, with title and city
                    // active the result is ' WHERE  (a.title LIKE 'Dev' AND a.city LIKE 'Oslo'',
                    // followed by ' AND a.token IN (...) ' when filterUids is not empty.
                    if (profileWhere.length() > 0) {
                        selection = " WHERE  (" + profileWhere.substring(0, profileWhere.length() - 5)
                                + (!filterUids.equals("") ? " AND a.token IN (" + filterUids + ") " : "");
                    } else if (!filterUids.equals("")) {
                        selection = " WHERE (a.token IN (" + filterUids + ") ";
                    } else {
                        selection = "";
                    }
                    String optInWhere;
                    // Both branches produce text that starts with WHERE and has exactly one open
                    // parenthesis, so the opt-in test always applies.
                    if (selection.length() > 0) {
                        optInWhere = selection + " AND a.optInFlag=1 ";
                    } else {
                        optInWhere = selection + " WHERE (a.optInFlag=1 ";
                    }
                    // Search builds up to two groups joined by OR, one per field list, and each
                    // group matches the text anywhere in the columns that list allows. When both
                    // name fields are allowed, first and last name are also matched joined by a
                    // space, so 'Ann Lee' finds a row whose name is split across the two columns.
                    if (!TextUtils.isEmpty(searchQuery)) {
                        // The text is escaped once and reused in every LIKE pattern. Any % or _ it
                        // contains still acts as a LIKE wildcard.
                        String search = escapeSql(searchQuery);
                        String fieldsClause = "(";
                        if (getPendingFields().contains("name_first")
                                || getPendingFields().contains("name_last")
                                || getPendingFields().contains("company")
                                || getPendingFields().contains("title")) {
                            fieldsClause += " (";
                            fieldsClause += " (";
                            if (getPendingFields().contains("name_first") && getPendingFields().contains("name_last")) {
                                fieldsClause += "a.name_first || ' ' || a.name_last LIKE '%" + search + "%' OR ";
                            }
                            if (getPendingFields().contains("name_first")) {
                                fieldsClause += "a.name_first LIKE '%" + search + "%' OR ";
                            }
                            if (getPendingFields().contains("name_last")) {
                                fieldsClause += "a.name_last LIKE '%" + search + "%' OR ";
                            }
                            if (getPendingFields().contains("company")) {
                                fieldsClause += "a.company LIKE '%" + search + "%' OR ";
                            }
                            if (getPendingFields().contains("title")) {
                                fieldsClause += "a.title LIKE '%" + search + "%' ";
                            }
                            // Removes the trailing 'OR ' (3 characters) and leaves a space. For
                            // example, with only name_first pending and search 'ann', the group
                            // reads '( ( (a.name_first LIKE '%ann%' ' before its closing
                            // parentheses.
                            if (fieldsClause.length() > 0 && fieldsClause.endsWith(" OR ")) {
                                fieldsClause = fieldsClause.substring(0, fieldsClause.length() - 3);
                            }
                            fieldsClause += " )";
                            fieldsClause += " )";
                        }
                        if (getApprovedFields().contains("name_first")
                                || getApprovedFields().contains("name_last")
                                || getApprovedFields().contains("company")
                                || getApprovedFields().contains("title")) {
                            // A length above 2 means the pending group was written, so OR joins
                            // the two groups.
                            if (fieldsClause.length() > 2) {
                                fieldsClause += " OR ";
                            }
                            fieldsClause += " (";
                            fieldsClause += " (";
                            if (getApprovedFields().contains("name_first") && getApprovedFields().contains("name_last")) {
                                fieldsClause += "a.name_first || ' ' || a.name_last LIKE '%" + search + "%' OR ";
                            }
                            if (getApprovedFields().contains("name_first")) {
                                fieldsClause += "a.name_first LIKE '%" + search + "%' OR ";
                            }
                            if (getApprovedFields().contains("name_last")) {
                                fieldsClause += "a.name_last LIKE '%" + search + "%' OR ";
                            }
                            if (getApprovedFields().contains("company")) {
                                fieldsClause += "a.company LIKE '%" + search + "%' OR ";
                            }
                            if (getApprovedFields().contains("title")) {
                                fieldsClause += "a.title LIKE '%" + search + "%' ";
                            }
                            if (fieldsClause.length() > 0 && fieldsClause.endsWith(" OR ")) {
                                fieldsClause = fieldsClause.substring(0, fieldsClause.length() - 3);
                            }
                            fieldsClause += " )";
                            fieldsClause += " )";
                        }
                        fieldsClause += ")";
                        // optInWhere is never empty at this point, so the AND branch is the one
                        // taken.
                        if (optInWhere.length() > 0) {
                            optInWhere = optInWhere + " AND " + fieldsClause;
                        } else {
                            optInWhere = optInWhere + " WHERE " + fieldsClause;
                        }
                    }
                    // Closes the parenthesis opened after WHERE. The filters, opt-in test and
                    // search are grouped together before the AND terms that follow.
                    String where = optInWhere + ")";
                    // whereClause already holds the DONOTLIST and existing-connection exclusions
                    // added by earlier loaders in the chain.
                    if (whereClause.length() > 0) {
                        if (where.length() > 0) {
                            where = where + " AND " + whereClause;
                        } else {
                            where = where + " WHERE " + whereClause;
                        }
                    }
                    // Unless the app shows all attendees, the user's own row is removed when a
                    // real attendee uid is known. The uid '-1' counts as no uid.
                    if (!AttendeeApp.showsAllAttendees() && !TextUtils.isEmpty(AttendeeApp.getAttendeeUid())
                            && !AttendeeApp.getAttendeeUid().equals("-1")) {
                        if (where.length() > 0) {
                            where += " AND a.uid NOT IN ('" + escapeSql(AttendeeApp.getAttendeeUid()) + "')";
                        } else {
                            where += " WHERE a.uid NOT IN ('" + escapeSql(AttendeeApp.getAttendeeUid()) + "')";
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
                        default:
                            break;
                    }
                    // The GROUP BY and ORDER BY text goes into the CursorLoader's sort-order
                    // argument. It is set only for the plain list and ranks rows by the sum of the
                    // enabled scores, then by first name ascending. With products and sessions
                    // both on, that sum is ' (demoScore+productScore+sesScore) '. Searches and
                    // query loads pass an empty string.
                    String groupBy = "";
                    if (TextUtils.isEmpty(searchQuery) && !isQuery) {
                        String density = " (demoScore";
                        if (AttendeeApp.isAttendeeProductEnabled() && exhMatchingEnabled) {
                            density += "+productScore";
                        }
                        density = (AttendeeApp.isAttendeeSessionEnabled() && sessionListEnabled
                                ? density + "+sesScore" : density) + ") ";
                        groupBy = " GROUP BY a.token, a.uid ORDER BY " + density + " DESC, a.name_first ASC ";
                    }
                    // The plain list uses the list URI and query loads use the search URI. Any
                    // search text uses the search URI with SEARCH_PROJECTION.
                    if (TextUtils.isEmpty(searchQuery)) {
                        Log.e(TAG, "handleSearch:" + isQuery);
                        if (isQuery) {
                            cursorLoader = new android.support.v4.content.CursorLoader(getActivity(),
                                    AttendeeContract.AttendeeDataContract.buildSearchUri(),
                                    AttendeeContract.AttendeeDataContract.PROJECTION, where, null, groupBy);
                        } else {
                            cursorLoader = new android.support.v4.content.CursorLoader(getActivity(),
                                    AttendeeContract.AttendeeDataContract.buildListUri(),
                                    AttendeeContract.AttendeeDataContract.PROJECTION, where, null, groupBy);
                        }
                    } else {
                        cursorLoader = new android.support.v4.content.CursorLoader(getActivity(),
                                AttendeeContract.AttendeeDataContract.buildSearchUri(),
                                AttendeeContract.AttendeeDataContract.SEARCH_PROJECTION, where, null, groupBy);
                    }
                }
                break;
            }
            case -6: {
                // banner loader
                String selection = "a.isBanner=1 AND a.type LIKE '%A2A_%'";
                String typeNotIn;
                // When all attendees are shown, the list stays empty and gives 'a.type NOT IN ()',
                // which SQLite treats as true for every row. Otherwise the five listed personal
                // categories are excluded.
                if (AttendeeApp.showsAllAttendees()) {
                    typeNotIn = "a.type NOT IN (";
                } else {
                    typeNotIn = "a.type NOT IN (" + "'A2A_MYCONN'," + "'A2A_MYSES',"
                            + "'A2A_CITY'," + "'A2A_TITLE'," + "'A2A_COMP'";
                }
                typeNotIn += ")";
                // The finished selection begins with ' AND ' and ends with ' AND eventId=?', which
                // is bound to the current event id and sorted by sequence.
                String bannerWhere = "";
                if (selection.length() > 0) {
                    bannerWhere = " AND (" + selection + ")";
                }
                if (typeNotIn.length() > 0) {
                    bannerWhere += " AND (" + typeNotIn + ")";
                }
                String[] selArgs = new String[]{ServerConfig.getInstance().eventId};
                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(),
                        AttendeeContract.FilterMasterContract.buildGroupUidUri(),
                        AttendeeContract.FilterMasterColumns.PROJECTION, bannerWhere + " AND eventId=?", selArgs, "sequence");
                break;
            }
            default:
                cursorLoader = null;
                break;
        }
        return cursorLoader;
    }

    /**
     * Only inflates the layout and wires the views. The adapter and the loader chain start in
     * onActivityCreated, which relies on the views assigned here.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attendee_frag, container, false);
        recyclerView = (IndexableRecylerView) view.findViewById(R.id.user_profile_recycler_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.user_profile_refresh_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.attendee_action_progress);
        frameLayout = (FrameLayout) view.findViewById(R.id.attendee_frame_layout);
        buttonLayout = (LinearLayout) view.findViewById(R.id.button_layout);
        noAttendeeLabel = (FontAwesomeTextView) view.findViewById(R.id.no_user_profile_label);
        Button scanBtn = (Button) view.findViewById(R.id.scan_exhibitor_btn);
        // Hidden when scanning is disabled in the app.
        scanBtn.setVisibility(!AttendeeApp.isScanEnabled() ? View.GONE : View.VISIBLE);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 23 the camera permission must be checked at runtime. Older versions
                // open the scanner directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestCameraPermission();
                } else {
                    openCaptureScreen();
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // onActivityCreated later resets this to false before setting the adapter.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        refreshLayout.setOnRefreshListener(this);
        return view;
    }

    /**
     * Only the connection cursor is dropped. attendeeCursor stays until a new result replaces it
     * or onDestroy closes it.
     */
    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {
        connectionCursor = null;
    }

    /**
     * On API 23 and later the camera permission must be granted at runtime. Request code 222 must
     * match the case in onRequestPermissionsResult(int, String[], int[]).
     */
    private void requestCameraPermission() {
        // If permission is already granted, the scanner opens at once. Otherwise both branches
        // request it with code 222, and the answer arrives in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 222);
            } else {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 222);
            }
        } else {
            openCaptureScreen();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 222:
                // Only a first entry of GRANTED opens the scanner. An empty grantResults array or
                // a denial falls through to the dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCaptureScreen();
                    break;
                }
                new AlertDialogHelper(getActivity(), 0, null, R.string.permission_required,
                        R.string.permission_storage_msg,
                        "", 0, R.string.ok_button, 0, null, null);
                break;
            default:
                break;
        }
    }

    private void openCaptureScreen() {
        Intent captureScanIntent = new Intent(getActivity(), CaptureActivity.class);
        captureScanIntent.putExtra("CAME_FROM_ATTENDEE_LIST", true);
        startActivity(captureScanIntent);
    }

    /**
     * Turns on the options menu and logs the screen view. It then reads exh_matching_enabled and
     * friend_request_limit from the arguments, which must be non-null because they are read
     * without a check.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        matchingSettings = new ConnectionStore();
        Context context = AttendeeApp.getAppContext();
        AnalyticsHelper.sendScreen(AnalyticsHelper.getTracker(context), context.getString(R.string.attendee_list_screen));
        exhMatchingEnabled = getArguments().getBoolean("exh_matching_enabled", false);
        friendRequestLimit = getArguments().getInt("friend_request_limit", 0);
    }

    /**
     * Does nothing when offline or when the list is disabled. The request is started from an
     * AsyncTask, and its result comes back through onComplete, which hides the overlay and the
     * swipe spinner.
     */
    final void refreshAttendees() {
        if (AttendeeApp.isNetworkAvailable() && AttendeeApp.isListEnabled()) {
            showLoading(true);
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    ConnectionListAction action = new ConnectionListAction();
                    action.listener = AttendeeListFragment.this;
                    action.sendAsync();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Hides the list and the progress bar and shows the no-attendee symbol and message. Every
     * chain step that finds nothing to work with ends here.
     */
    private void showEmptyState() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        noAttendeeLabel.setVisibility(View.VISIBLE);
        noAttendeeLabel.setSymbol(getResources().getString(R.string.fa_app_comm));
        noAttendeeLabel.setText(getResources().getString(R.string.no_attendee_msg));
    }

    /**
     * Routes each finished loader to its chain step. -1 stores connections and starts -5, -2 and
     * -4 parse config, -3 builds exclusions, -5 swaps the list cursor, and -6 builds the banner
     * carousel.
     */
    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object o) {
        final Cursor data = (Cursor) o;
        int loaderId = loader.getId();
        Log.e(TAG, loaderId + "***");
        if (loaderId == -1) {
            // Connections must be in place before the attendee rows, because binding each row
            // looks up its status in this cursor.
            connectionCursor = data;
            restartLoader(-5);
        } else if (loaderId == -2) {
            loadUserConfigClause(data);
        } else if (loaderId == -3) {
            excludeExistingConnections(data);
        } else if (loaderId == -4) {
            loadConnectionFields(data);
        } else if (loaderId == -5) {
            if (data != null) {
                // For example, 12 rows set lastIndex to 11. An empty result leaves lastIndex
                // unchanged, and a null result resets it to 0.
                int count = data.getCount();
                if (count > 0) {
                    count--;
                    lastIndex = count;
                }
                // With no rows, no earlier rows and no active search, the old cursor stays in
                // place.
                if (data.getCount() > 0 || lastIndex > 0 || !TextUtils.isEmpty(DemographicFilterFragment.searchQuery)) {
                    // The field points to the new cursor before the old one is closed, so the
                    // adapter never reads a closed cursor.
                    Cursor oldCursor = attendeeCursor;
                    attendeeCursor = data;
                    if (oldCursor != null && !oldCursor.isClosed()) {
                        oldCursor.close();
                    }
                    if (attendeeCursor != null) {
                        adapter.notifyDataSetChanged();
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                lastIndex = 0;
            }
            // A zero-row result always shows the empty state, whether or not the cursor was
            // swapped above.
            if (data != null) {
                if (data.getCount() > 0) {
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    noAttendeeLabel.setVisibility(View.GONE);
                } else {
                    showEmptyState();
                }
            }
        } else if (loaderId == -6) {
            // The banner cursor is read and closed in the background. The continuation builds the
            // carousel and is skipped when getActivity() is null or finishing, since the screen may be gone
            // by then.
            bolts.Task.callInBackground(new Callable<ArrayList<String>>() {
                @Override
                public ArrayList<String> call() {
                    ArrayList<String> imageStrings = new ArrayList<>();
                    // Each banner row's comm_photo_url becomes one carousel image, in the cursor's
                    // sequence order.
                    if (data != null && data.moveToFirst()) {
                        do {
                            imageStrings.add(data.getString(data.getColumnIndex("comm_photo_url")));
                        } while (data.moveToNext());
                    }
                    if (data != null && !data.isClosed()) {
                        data.close();
                    }
                    return imageStrings;
                }
            }).continueWith(new bolts.Continuation<ArrayList<String>, Object>() {
                @Override
                public Object then(bolts.Task<ArrayList<String>> task) {
                    if (AttendeeListFragment.this.getActivity() == null || AttendeeListFragment.this.getActivity().isFinishing()) {
                        return null;
                    }
                    ArrayList<String> imageList = task.getResult();
                    // No carousel is built when no banner rows came back.
                    if (imageList != null && imageList.size() > 0) {
                        ImageCarousel carousel = new ImageCarousel(buttonLayout, AttendeeListFragment.this.getActivity(),
                                imageList.toArray(new String[0]));
                        carousel.start();
                    }
                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Puts each display-config row's fieldName into the approved list, the pending list or both,
     * then picks the next loader. For example, name_first with type 3 sets both flags, and the
     * chain goes straight to -1. name_last with type 2 alone sets only showNamesPending, so the
     * chain goes to -3 and excludes approved connections first.
     */
    private void loadConnectionFields(Cursor data) {
        if (data != null && data.getCount() > 0) {
            Cursor projectFields = data;
            projectFields.moveToFirst();
            do {
                String fieldName = projectFields.getString(projectFields.getColumnIndex("fieldName"));
                int connectionType = projectFields.getInt(projectFields.getColumnIndex("connectionType"));
                // 1: approved connections, 2: pending connections, 3: both
                if (connectionType == 1) {
                    if (fieldName.equals("name_first") || fieldName.equals("name_last")) {
                        showFirstName = true;
                    }
                    getApprovedFields().add(fieldName);
                } else if (connectionType == 2) {
                    if (fieldName.equals("name_first") || fieldName.equals("name_last")) {
                        showNamesPending = true;
                    }
                    getPendingFields().add(fieldName);
                } else if (connectionType == 3) {
                    if (fieldName.equals("name_first") || fieldName.equals("name_last")) {
                        showFirstName = true;
                        showNamesPending = true;
                    }
                    getApprovedFields().add(fieldName);
                    getPendingFields().add(fieldName);
                }
            } while (projectFields.moveToNext());
            projectFields.close();
            if (showFirstName || showNamesPending) {
                if (!getActivity().isFinishing()) {
                    Log.e(TAG, showFirstName + "_" + showNamesPending);
                    if (showFirstName && showNamesPending) {
                        restartLoader(-1);
                        return;
                    }
                    if (!showFirstName && showNamesPending) {
                        restartLoader(-3);
                        return;
                    }
                }
                // If any approved name field is visible but no pending name field is, or if getActivity() is
                // finishing, the list stays empty.
                showEmptyState();
                return;
            }
        }
        // Reached on a null or empty cursor, and also when neither list makes a name field
        // visible.
        showEmptyState();
    }

    /**
     * Only loaders -1 and -2 are destroyed here.
     */
    @Override
    public final void onDetach() {
        getLoaderManager().destroyLoader(-1);
        getLoaderManager().destroyLoader(-2);
        super.onDetach();
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The sort item is always hidden on this screen.
        menu.findItem(R.id.sort_order).setVisible(false);
    }

    /**
     * Reacts only to ConnectionListAction while getActivity() is attached and not finishing. The
     * UI changes are posted with runOnUiThread.
     */
    @Override
    public final void onComplete(ServiceRequest request) {
        if (request instanceof ConnectionListAction && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                    refreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Reads the user config rows. Each enabled DONOTLIST row becomes a '<fieldName> NOT IN
     * ('<value>')' term in whereClause. Each PROFILE row with a uid becomes a configUid test
     * joined by OR into the display-config selection. For example, PROFILE rows u1 and u2 yield
     * configUid='u1' OR configUid='u2' after trimming.
     */
    private void loadUserConfigClause(Cursor data) {
        if (data != null && data.getCount() > 0) {
            Cursor userProjectFields = data;
            userProjectFields.moveToFirst();
            whereClause = "";
            String userConfigClause = "";
            do {
                String name = userProjectFields.getString(userProjectFields.getColumnIndex("name"));
                // A status above zero enables a row, and only DONOTLIST rows check it.
                boolean isEnabled = userProjectFields.getInt(userProjectFields.getColumnIndex("status")) > 0;
                if (!TextUtils.isEmpty(name)) {
                    switch (name) {
                        case "DONOTLIST": {
                            String fieldName = userProjectFields.getString(userProjectFields.getColumnIndex("fieldName"));
                            String fieldValue = userProjectFields.getString(userProjectFields.getColumnIndex("fieldValue"));
                            if (isEnabled) {
                                whereClause += fieldName + " NOT IN ('" + escapeSql(fieldValue) + "') AND ";
                            }
                            break;
                        }
                        case "PROFILE": {
                            String uid = userProjectFields.getString(userProjectFields.getColumnIndex("uid"));
                            if (!TextUtils.isEmpty(uid)) {
                                userConfigClause += "configUid='" + escapeSql(uid) + "' OR ";
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } while (userProjectFields.moveToNext());
            // Trims the final 'AND ' (4 characters) so the attendee query can join the clause with
            // its own AND.
            if (whereClause.length() > 0 && whereClause.endsWith("AND ")) {
                whereClause = whereClause.substring(0, whereClause.length() - 4);
            }
            if (userConfigClause.length() > 0 && userConfigClause.endsWith("OR ")) {
                userConfigClause = userConfigClause.substring(0, userConfigClause.length() - 3);
            }
            Log.e(TAG, "userConfigClause:" + userConfigClause);
            // Without any PROFILE uid there is no display config to load, so the chain stops at
            // the empty state.
            if (!TextUtils.isEmpty(userConfigClause)) {
                Bundle bundle = new Bundle();
                bundle.putString(userConfigClauseKey, userConfigClause);
                invokeCursorLoader(-4, bundle);
                return;
            }
        }
        showEmptyState();
    }

    /**
     * Has no effect unless progress is enabled and getActivity() is non-null and not finishing. The UI work
     * is posted to the UI thread.
     */
    private void showLoading(final boolean show) {
        Log.e(TAG, "Attendee_progress-" + show);
        if (AttendeeApp.isSessionActive() && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        showProgressOverlay();
                        // This Handler is created inside run on the UI thread, so it posts there.
                        // After 1000 ms it hides the overlay if the bar is still shown, which
                        // lifts the touch block even when onComplete has not arrived.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar.isShown()) {
                                    hideProgressOverlay();
                                }
                            }
                        }, 1000L);
                    } else {
                        hideProgressOverlay();
                    }
                }
            });
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches while the overlay is up, and
     * hideProgressOverlay is the only place here that clears it.
     */
    private void showProgressOverlay() {
        frameLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Clears the flag before hiding the views. When getActivity() is gone or finishing, only the
     * views are hidden.
     */
    private void hideProgressOverlay() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        progressBar.setVisibility(View.GONE);
        frameLayout.setVisibility(View.GONE);
    }

    /**
     * Opens the sort dialog. The current sortOrder preselects an entry, and picking one dismisses
     * the dialog and stores the new order.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort_order: {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.sort_attendees_by_label);
                int selectedIndex;
                switch (sortOrder) {
                    case "name_first":
                        selectedIndex = 0;
                        break;
                    case "name_last":
                        selectedIndex = 1;
                        break;
                    case "sortByScore":
                        selectedIndex = 2;
                        break;
                    default:
                        selectedIndex = 0;
                        break;
                }
                String[] profileLabels = {getString(R.string.score_label),
                        getString(R.string.first_name_label),
                        getString(R.string.last_name_label)};
                // Dismissal restarts the connection loader, whose result in turn reruns the
                // attendee query. Nothing is restarted before the adapter exists.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (adapter != null) {
                            restartLoader(-1);
                        }
                    }
                });
                alert.setSingleChoiceItems(profileLabels, selectedIndex, new DialogInterface.OnClickListener() {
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
                            default:
                                break;
                        }
                    }
                });
                alert.show();
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Starts or restarts the loader with the given bundle. Nothing happens unless getActivity() is not
     * finishing and the view checks pass.
     */
    public final void invokeCursorLoader(int id, Bundle bundle) {
        Log.e(TAG, "invokeCursorLoader:" + id);
        try {
            // only while the fragment is added and its view is shown
            if (!getActivity().isFinishing() && isAdded() && !isHidden() && getView() != null && getView().getWindowToken() != null
                    && getView().getVisibility() == View.VISIBLE) {
                // A live loader is restarted with the new bundle. Otherwise initLoader creates the
                // loader and forceLoad starts it at once. Any exception, such as one from a null
                // getActivity(), is swallowed, and the call then does nothing.
                android.support.v4.content.Loader loader = getLoaderManager().getLoader(id);
                if (loader != null && !loader.isReset()) {
                    getLoaderManager().restartLoader(id, bundle, this);
                } else {
                    getLoaderManager().initLoader(id, bundle, this).forceLoad();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Unlike invokeCursorLoader, this has no view checks and passes no bundle, so loader -4, which
     * reads its bundle, cannot be started this way. Loaders -1 and -5 start only while
     * showNamesPending is true, and -2 and -3 always start. A new loader gets no forceLoad here.
     */
    public final void restartLoader(int id) {
        if (!getActivity().isFinishing() && (showNamesPending || id == -2 || id == -3)) {
            android.support.v4.content.Loader loader = getLoaderManager().getLoader(id);
            if (loader != null && !loader.isReset()) {
                getLoaderManager().restartLoader(id, null, this);
            } else {
                getLoaderManager().initLoader(id, null, this);
            }
        }
    }

    /**
     * Creates the adapter before any loader can finish, because onLoadFinished for -5 calls
     * notifyDataSetChanged on it.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressBar.setVisibility(View.VISIBLE);
        adapter = new AttendeeListAdapter();
        recyclerView.enableIndex(true);
        recyclerView.setIndexClickListener(this);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        buttonLayout.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        // Checks the session table in the background. sessionListEnabled becomes true when it has
        // any rows, which affects later ranking and each card's session bar.
        new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION,
                null, null, null)
                .fetch()
                .continueWith(new bolts.Continuation<Cursor, Object>() {
                    @Override
                    public Object then(bolts.Task<Cursor> task) {
                        if (task.isCompleted()) {
                            Cursor sessionCursor = task.getResult();
                            if (sessionCursor != null) {
                                sessionListEnabled = sessionCursor.getCount() > 0;
                                sessionCursor.close();
                            }
                        }
                        return null;
                    }
                });
        // The banner loader runs independently of the attendee chain. It goes through the view
        // checks in invokeCursorLoader, so it is skipped while the view is hidden.
        invokeCursorLoader(-6, null);
        // The attendee loader chain starts with the user config.
        restartLoader(-2);
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops any swipe spinner so it is not still running when the screen returns.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
    }

    @Override
    public final void onDestroy() {
        // Lifts the overlay through showLoading, which acts only while the session is active and
        // the activity is not finishing.
        showLoading(false);
        if (attendeeCursor != null && !attendeeCursor.isClosed()) {
            attendeeCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Scans connectionCursor row by row. A usable token, meaning one that is non-empty and not
     * '-1', is compared only with the token column. Otherwise connectionUid is compared with the
     * connectionUid column. Returns the matching row's status, or NOTCONNECTED's name when nothing
     * matches or no connections are loaded. Leaves the cursor's position moved.
     */
    static String getConnectionStatus(AttendeeListFragment listFragment, String connectionUid, String token) {
        if (listFragment.connectionCursor != null && listFragment.connectionCursor.getCount() > 0) {
            listFragment.connectionCursor.moveToFirst();
            if (!TextUtils.isEmpty(token) && !token.equals("-1")) {
                do {
                    String tk = listFragment.connectionCursor.getString(listFragment.connectionCursor.getColumnIndex("token"));
                    if (!TextUtils.isEmpty(tk) && tk.equals(token)) {
                        return listFragment.connectionCursor.getString(listFragment.connectionCursor.getColumnIndex("status"));
                    }
                } while (listFragment.connectionCursor.moveToNext());
            } else if (!TextUtils.isEmpty(connectionUid)) {
                listFragment.connectionCursor.moveToFirst();
                do {
                    String conUid = listFragment.connectionCursor.getString(listFragment.connectionCursor.getColumnIndex("connectionUid"));
                    if (!TextUtils.isEmpty(conUid) && !TextUtils.isEmpty(connectionUid) && conUid.equals(connectionUid)) {
                        return listFragment.connectionCursor.getString(listFragment.connectionCursor.getColumnIndex("status"));
                    }
                } while (listFragment.connectionCursor.moveToNext());
            }
        }
        return ImageLoader.ConnectionStatus.NOTCONNECTED.name();
    }

    /**
     * Same lookup as getConnectionStatus, but returns the connection row's uid column. A usable
     * token that matches no row returns an empty string at once without trying connectionUid. An
     * empty result means no connection, and the chat button then does nothing.
     */
    static String getUidForConnection(AttendeeListFragment listFragment, String connectionUid, String token) {
        if (listFragment.connectionCursor != null && listFragment.connectionCursor.getCount() > 0) {
            listFragment.connectionCursor.moveToFirst();
            if (!TextUtils.isEmpty(token) && !token.equals("-1")) {
                do {
                    String tk = listFragment.connectionCursor.getString(listFragment.connectionCursor.getColumnIndex("token"));
                    if (!TextUtils.isEmpty(tk) && tk.equals(token)) {
                        return listFragment.connectionCursor.getString(listFragment.connectionCursor.getColumnIndex("uid"));
                    }
                } while (listFragment.connectionCursor.moveToNext());
                return "";
            }
            if (!TextUtils.isEmpty(connectionUid)) {
                listFragment.connectionCursor.moveToFirst();
                do {
                    String conUid = listFragment.connectionCursor.getString(listFragment.connectionCursor.getColumnIndex("connectionUid"));
                    if (!TextUtils.isEmpty(conUid) && !TextUtils.isEmpty(connectionUid) && conUid.equals(connectionUid)) {
                        return listFragment.connectionCursor.getString(listFragment.connectionCursor.getColumnIndex("uid"));
                    }
                } while (listFragment.connectionCursor.moveToNext());
            }
        }
        return "";
    }

    /**
     * Both values must be non-empty and equal, so two missing values never count as a match.
     */
    static boolean matches(String first, String second) {
        return !TextUtils.isEmpty(first) && !TextUtils.isEmpty(second) && first.equals(second);
    }

    /**
     * Submits the queued operations as one batch under the app's authority. A failure is only
     * printed. The queue is cleared and connection observers are notified either way.
     */
    final void applyPendingOperations() {
        try {
            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
        } catch (RemoteException | OperationApplicationException e1) {
            e1.printStackTrace();
        }
        pendingOperations.clear();
        contentResolver.notifyChange(AttendeeContract.MyConnectionContract.CONTENT_URI, null, false);
    }

    /**
     * Turns approved connections into exclusions, so attendees already connected drop out of the
     * list. For example, tokens t1 and t2 with uids u1 and u2 add a.token NOT IN ('t1','t2') AND
     * a.uid NOT IN ('u1','u2'), joined to any DONOTLIST terms with AND. The chain always continues
     * with loader -1, even for an empty cursor.
     */
    private void excludeExistingConnections(Cursor data) {
        if (data != null && data.getCount() > 0) {
            String token = "", connectionUid = "";
            Cursor connectionCursor = data;
            connectionCursor.moveToFirst();
            do {
                token += "'" + escapeSql(connectionCursor.getString(connectionCursor.getColumnIndex("token"))) + "',";
                connectionUid += "'" + escapeSql(connectionCursor.getString(connectionCursor.getColumnIndex("uid"))) + "',";
            } while (connectionCursor.moveToNext());

            String tok = "", conUid = "";
            // Strips the trailing comma the loop leaves after the last quoted value.
            if (token.length() > 0) {
                tok = token.substring(0, token.length() - 1);
            }
            if (connectionUid.length() > 0) {
                conUid = connectionUid.substring(0, connectionUid.length() - 1);
            }
            connectionCursor.close();
            if (whereClause.length() == 0) {
                if (tok.length() > 0) {
                    whereClause = "a.token NOT IN (" + tok + ") ";
                }
                if (conUid.length() > 0) {
                    if (whereClause.length() > 0) {
                        whereClause += " AND ";
                    }
                    whereClause += "a.uid NOT IN (" + conUid + ") ";
                }
            } else {
                if (tok.length() > 0) {
                    whereClause += " AND a.token NOT IN (" + tok + ") ";
                }
                if (conUid.length() > 0) {
                    if (whereClause.length() > 0) {
                        whereClause += " AND ";
                    }
                    whereClause += "a.uid NOT IN (" + conUid + ") ";
                }
            }
        }
        restartLoader(-1);
    }

    /**
     * Reads rows directly from the fragment's attendeeCursor and keeps no copy of its own. Every
     * cursor swap in onLoadFinished must therefore be followed by notifyDataSetChanged.
     */
    public final class AttendeeListAdapter extends RecyclerView.Adapter {
        final AttendeeListFragment fragment = AttendeeListFragment.this;

        @Override
        public final int getItemCount() {
            // A missing or closed cursor counts as empty, so after onDestroy closes it the list
            // reports no rows.
            return (attendeeCursor != null && !attendeeCursor.isClosed()) ? attendeeCursor.getCount() : 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.attendee_card_layout, parent, false);
            return new CardViewHolder(view);
        }

        /**
         * Fills one card from the row at the given position: the name, title and company allowed
         * by the approved list for APPROVED connections or by the pending list for any other
         * status, search highlighting, score bars, connection state, photo or initials,
         * matching-category chips and the per-button click listeners.
         */
        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            CardViewHolder holder = (CardViewHolder) viewHolder;
            boolean isApproved = false;
            // If the cursor cannot move to the position, the holder keeps whatever it showed
            // before it was recycled.
            if (attendeeCursor.moveToPosition(position)) {
                String searchQuery = DemographicFilterFragment.searchQuery;
                String uid = attendeeCursor.getString(attendeeCursor.getColumnIndex("uid"));
                String token = attendeeCursor.getString(attendeeCursor.getColumnIndex("token"));
                String profileNameFirst = attendeeCursor.getString(attendeeCursor.getColumnIndex("name_first"));
                String profileNameLast = attendeeCursor.getString(attendeeCursor.getColumnIndex("name_last"));
                String profileTitle = attendeeCursor.getString(attendeeCursor.getColumnIndex("title"));
                String profileCompany = attendeeCursor.getString(attendeeCursor.getColumnIndex("company"));
                String demographicScore = "0";
                // Score columns are optional in the projection, and a missing column counts as
                // '0'.
                if (attendeeCursor.getColumnIndex("demoScore") != -1) {
                    demographicScore = attendeeCursor.getString(attendeeCursor.getColumnIndex("demoScore"));
                }
                String productsScore = "0";
                if (attendeeCursor.getColumnIndex("productScore") != -1) {
                    productsScore = attendeeCursor.getString(attendeeCursor.getColumnIndex("productScore"));
                }
                String sessionScore = "0";
                if (attendeeCursor.getColumnIndex("sesScore") != -1) {
                    sessionScore = attendeeCursor.getString(attendeeCursor.getColumnIndex("sesScore"));
                }
                String photoBitmapUrl = attendeeCursor.getString(attendeeCursor.getColumnIndex("comm_photo_url"));

                // The row's uid is passed as the connectionUid argument, and the token takes
                // precedence whenever it is usable.
                String connectionState = getConnectionStatus(AttendeeListFragment.this, uid, token);
                String initials = "";
                if (connectionState.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                    isApproved = true;
                }
                Log.d(TAG, "isApproved" + isApproved);
                String firstName, lastName;
                if (isApproved) {
                    firstName = !TextUtils.isEmpty(profileNameFirst)
                            && getApprovedFields().contains("name_first") ? profileNameFirst + " " : "";
                    lastName = !TextUtils.isEmpty(profileNameLast)
                            && getApprovedFields().contains("name_last") ? profileNameLast + " " : "";
                } else {
                    firstName = !TextUtils.isEmpty(profileNameFirst)
                            && getPendingFields().contains("name_first") ? profileNameFirst + " " : "";
                    lastName = !TextUtils.isEmpty(profileNameLast)
                            && getPendingFields().contains("name_last") ? profileNameLast + " " : "";
                }
                // Initials are the upper-cased first letter of each visible name part. For
                // example, 'ann ' and 'lee ' give 'AL', and a hidden last name gives just 'A'.
                if (firstName.length() > 0 && !TextUtils.isDigitsOnly(firstName.substring(1))) {
                    initials = firstName.substring(0, 1).toUpperCase();
                }
                if (!TextUtils.isEmpty(lastName)) {
                    initials += lastName.substring(0, 1).toUpperCase();
                }
                // Html.fromHtml turns any markup or entities stored in the names into plain text
                // before the highlight is applied.
                Spanned spanned = Html.fromHtml(firstName + " " + lastName);
                String name = spanned.toString();
                SpannableStringBuilder builder = new SpannableStringBuilder(name);
                if (!TextUtils.isEmpty(searchQuery)) {
                    // The first case-insensitive match of the search text is shaded gray. For
                    // example, the name 'Ann Lee' with search 'lee' shades characters 4 to 7.
                    int index = name.toLowerCase().indexOf(searchQuery.toLowerCase());
                    if (index >= 0) {
                        builder.setSpan(new BackgroundColorSpan(AttendeeListFragment.this.getResources().getColor(R.color.gray)),
                                index, searchQuery.length() + index, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
                String company;
                // Title and company follow the name's visibility rule and get the same search
                // shading. A hidden title removes the subtitle, and a hidden company is set to
                // empty text.
                if (isApproved) {
                    if (!TextUtils.isEmpty(profileTitle) && getApprovedFields().contains("title")) {
                        Spanned spannedCompany = Html.fromHtml(profileTitle);
                        company = spannedCompany.toString();
                        SpannableStringBuilder tBuilder = new SpannableStringBuilder(company);
                        if (!TextUtils.isEmpty(searchQuery)) {
                            int tIndex = company.toLowerCase().indexOf(searchQuery.toLowerCase());
                            if (tIndex >= 0) {
                                tBuilder.setSpan(new BackgroundColorSpan(AttendeeListFragment.this.getResources().getColor(R.color.gray)),
                                        tIndex, searchQuery.length() + tIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            }
                        }
                        holder.card.setSubTitle(tBuilder);
                    } else {
                        holder.card.hideSubTitle();
                    }
                } else if (!TextUtils.isEmpty(profileTitle) && getPendingFields().contains("title")) {
                    Spanned spannedCompany = Html.fromHtml(profileTitle);
                    company = spannedCompany.toString();
                    SpannableStringBuilder tBuilder = new SpannableStringBuilder(company);
                    if (!TextUtils.isEmpty(searchQuery)) {
                        int tIndex = company.toLowerCase().indexOf(searchQuery.toLowerCase());
                        if (tIndex >= 0) {
                            tBuilder.setSpan(new BackgroundColorSpan(AttendeeListFragment.this.getResources().getColor(R.color.gray)),
                                    tIndex, searchQuery.length() + tIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                    holder.card.setSubTitle(tBuilder);
                } else {
                    holder.card.hideSubTitle();
                }

                if (isApproved) {
                    if (!TextUtils.isEmpty(profileCompany) && getApprovedFields().contains("company")) {
                        Spanned spannedCompany = Html.fromHtml(profileCompany);
                        company = spannedCompany.toString();
                        SpannableStringBuilder cBuilder = new SpannableStringBuilder(company);
                        if (!TextUtils.isEmpty(searchQuery)) {
                            int cIndex = company.toLowerCase().indexOf(searchQuery.toLowerCase());
                            if (cIndex >= 0) {
                                cBuilder.setSpan(new BackgroundColorSpan(AttendeeListFragment.this.getResources().getColor(R.color.gray)),
                                        cIndex, searchQuery.length() + cIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            }
                        }
                        holder.card.setCompany(cBuilder);
                    } else {
                        holder.card.setCompany("");
                    }
                } else if (!TextUtils.isEmpty(profileCompany) && getPendingFields().contains("company")) {
                    Spanned spannedCompany = Html.fromHtml(profileCompany);
                    company = spannedCompany.toString();
                    SpannableStringBuilder cBuilder = new SpannableStringBuilder(company);
                    if (!TextUtils.isEmpty(searchQuery)) {
                        int cIndex = company.toLowerCase().indexOf(searchQuery.toLowerCase());
                        if (cIndex >= 0) {
                            cBuilder.setSpan(new BackgroundColorSpan(AttendeeListFragment.this.getResources().getColor(R.color.gray)),
                                    cIndex, searchQuery.length() + cIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                    holder.card.setCompany(cBuilder);
                } else {
                    holder.card.setCompany("");
                }
                holder.card.setTitle(builder);

                // Each score that is present and enabled fills its bar. Its flag is true only when
                // the text is not exactly '0', so any non-zero enabled score lets the progress
                // area show.
                boolean updatedDemo;
                if (!TextUtils.isEmpty(demographicScore)) {
                    holder.card.setDemographicsProgressBar(Double.parseDouble(demographicScore));
                    updatedDemo = !demographicScore.equals("0");
                } else {
                    holder.card.setDemographicsProgressBar(Double.parseDouble("0"));
                    updatedDemo = false;
                }
                boolean updatedSes;
                if (!TextUtils.isEmpty(sessionScore) && AttendeeApp.isAttendeeSessionEnabled() && sessionListEnabled) {
                    holder.card.updateSessionProgress(Double.parseDouble(sessionScore), true);
                    updatedSes = !sessionScore.equals("0");
                } else {
                    holder.card.updateSessionProgress(Double.parseDouble("0"), false);
                    updatedSes = false;
                }
                boolean updatedProducts;
                if (!TextUtils.isEmpty(productsScore) && AttendeeApp.isAttendeeProductEnabled() && exhMatchingEnabled) {
                    holder.card.updateProductsProgress(Double.parseDouble(productsScore), true);
                    updatedProducts = !productsScore.equals("0");
                } else {
                    holder.card.updateProductsProgress(Double.parseDouble("0"), false);
                    updatedProducts = false;
                }

                // The user's own row is found by comparing its token with AttendeeApp.getToken(),
                // and it gets no progress area and no connection actions.
                boolean isMyProfile = !TextUtils.isEmpty(token) && AttendeeApp.getToken().equals(token);

                // Both are also suppressed while a search is active.
                holder.card.setProgressVisible((updatedDemo || updatedSes || updatedProducts)
                        && TextUtils.isEmpty(searchQuery) && !isMyProfile);
                holder.card.setConnectionState(connectionState, !isMyProfile && TextUtils.isEmpty(searchQuery));

                // Photos are used only outside search, and during search both the image and the
                // initials are cleared. When the applicable list lacks comm_photo_url, only
                // initials are shown.
                if (TextUtils.isEmpty(searchQuery)) {
                    if (isApproved) {
                        if (getApprovedFields().contains("comm_photo_url")) {
                            attendeeCursor.getString(attendeeCursor.getColumnIndex("uid"));
                            holder.card.setProfileImageOrText(photoBitmapUrl, initials);
                        } else {
                            holder.card.setProfileImageOrText(null, initials);
                        }
                    } else if (getPendingFields().contains("comm_photo_url")) {
                        attendeeCursor.getString(attendeeCursor.getColumnIndex("uid"));
                        holder.card.setProfileImageOrText(photoBitmapUrl, initials);
                    } else {
                        holder.card.setProfileImageOrText(null, initials);
                    }
                } else {
                    holder.card.setProfileImageOrText(null, null);
                }
                // Favorites are looked up by the encoded uid, and only favorites have the chat
                // action updated to match their connection state.
                if (AttendeeApp.isFavoriteId(ImageLoader.encodeUserId(uid))) {
                    holder.card.updateChatAction(connectionState);
                }
                // Builds the category chips. Each configured A2A_ setting whose column value
                // equals the current user's own value adds its label and link. A2A_MYCONN instead
                // requires an APPROVED connection. The current user's profile is queried again for
                // every bound row and closed afterwards.
                Map<String, Link> categoryMap = new HashMap<>();
                Cursor cursor = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String city = attendeeCursor.getString(attendeeCursor.getColumnIndex("city"));
                    String state = attendeeCursor.getString(attendeeCursor.getColumnIndex("state"));
                    String country = attendeeCursor.getString(attendeeCursor.getColumnIndex("country"));
                    String reg_evtcode = attendeeCursor.getString(attendeeCursor.getColumnIndex("reg_evtcode"));
                    String reg2_evtcode = attendeeCursor.getString(attendeeCursor.getColumnIndex("reg2_evtcode"));
                    String reg3_evtcode = attendeeCursor.getString(attendeeCursor.getColumnIndex("reg3_evtcode"));
                    String reg4_evtcode = attendeeCursor.getString(attendeeCursor.getColumnIndex("reg4_evtcode"));
                    String regtype_evtcode = attendeeCursor.getString(attendeeCursor.getColumnIndex("regtype_evtcode"));
                    if (matchingSettings.containsEntryWithName("A2A_MYCONN")
                            && connectionState.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_MYCONN");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_TITLE")
                            && matches(cursor.getString(cursor.getColumnIndex("title")), profileTitle)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_TITLE");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_CITY")
                            && matches(cursor.getString(cursor.getColumnIndex("city")), city)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_CITY");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_STATE")
                            && matches(cursor.getString(cursor.getColumnIndex("state")), state)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_STATE");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_COUN")
                            && matches(cursor.getString(cursor.getColumnIndex("country")), country)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_COUN");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_COMP")
                            && matches(cursor.getString(cursor.getColumnIndex("company")), profileCompany)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_COMP");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_REGEC")
                            && matches(cursor.getString(cursor.getColumnIndex("reg_evtcode")), reg_evtcode)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_REGEC");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_REG2EC")
                            && matches(cursor.getString(cursor.getColumnIndex("reg2_evtcode")), reg2_evtcode)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_REG2EC");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_REG3EC")
                            && matches(cursor.getString(cursor.getColumnIndex("reg3_evtcode")), reg3_evtcode)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_REG3EC");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_REG4EC")
                            && matches(cursor.getString(cursor.getColumnIndex("reg4_evtcode")), reg4_evtcode)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_REG4EC");
                        categoryMap.put(entry.label, entry.info);
                    }
                    if (matchingSettings.containsEntryWithName("A2A_REGTC")
                            && matches(cursor.getString(cursor.getColumnIndex("regtype_evtcode")), regtype_evtcode)) {
                        ConnectionStore.ConnectionEntry entry = matchingSettings.findEntryByName("A2A_REGTC");
                        categoryMap.put(entry.label, entry.info);
                    }
                    // The connection state is stored as a key as well, with no link.
                    categoryMap.put(connectionState, null);
                    // pads the categories to four entries
                    if (categoryMap.size() < 4) {
                        // For example, one matched label plus the state gives a size of 2, so keys
                        // '0' and '1' are added to reach 4. Without a current profile the map
                        // stays empty.
                        int size = categoryMap.size();
                        for (int i = 0; i < 4 - size; i++) {
                            categoryMap.put(String.valueOf(i), null);
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                holder.card.setCategories(categoryMap, TextUtils.isEmpty(searchQuery));

                // Each listener captures the adapter's cursor and the position, not the row
                // values. A click reads the row at click time, and after a cursor swap the
                // captured cursor is closed, so the click is ignored.
                holder.card.setActionTwoClickListener(position,
                        new CardClickListener(holder.itemView, position, attendeeCursor, connectionState));
                // The second and third buttons are wired on the action layout only for PENDING
                // requests, and the fourth (chat) only for APPROVED connections.
                if (connectionState.equals(ImageLoader.ConnectionStatus.PENDING.name())) {
                    holder.card.actionLayout.setActionTwoListener(position,
                            new CardClickListener(holder.itemView, position, attendeeCursor, connectionState));
                    holder.card.actionLayout.setActionThreeListener(position,
                            new CardClickListener(holder.itemView, position, attendeeCursor, connectionState));
                }
                if (connectionState.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                    holder.card.setActionFourClickListener(position,
                            new CardClickListener(holder.itemView, position, attendeeCursor, connectionState));
                }
                // Only this listener carries the score flag, which the profile branch of onClick
                // passes on as attendeeHasScores.
                holder.card.setActionOneClickListener(position,
                        new CardClickListener(holder.itemView, position, attendeeCursor, connectionState,
                                updatedSes || updatedDemo || updatedProducts));
            }
        }

        /**
         * One listener per button and bound row. onClick dispatches on the id of the clicked view,
         * and the view and position are also handed to ClickableHolder.
         */
        final class CardClickListener extends ClickableHolder {
            final AttendeeListAdapter adapter = AttendeeListAdapter.this;
            final Cursor cursor;
            int position;
            String status;
            boolean attendeeHasScores;

            /**
             * Leaves attendeeHasScores false.
             */
            public CardClickListener(View view, int position, Cursor cursor, String status) {
                super(view, position);
                this.cursor = cursor;
                this.position = position;
                this.status = status;
            }

            public CardClickListener(View view, int position, Cursor cursor, String status, boolean attendeeHasScores) {
                super(view, position);
                this.cursor = cursor;
                this.position = position;
                this.status = status;
                this.attendeeHasScores = attendeeHasScores;
            }

            /**
             * Checks run in order. The pending batch is emptied, a closed cursor ignores the
             * click, a disabled profile feature shows a toast, and a user without an attendee uid
             * ('' or '-1') is offered the profile editor. Only after all these checks is the row
             * read for its uid and token.
             */
            @Override
            public final void onClick(View view) {
                pendingOperations.clear();
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                if (!AttendeeApp.isProfileEnabled()) {
                    Toast.makeText(AttendeeListFragment.this.getActivity(),
                            AttendeeListFragment.this.getResources().getString(R.string.profile_disable_message),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) || AttendeeApp.getAttendeeUid().equals("-1")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("MESSAGE_TITLE", AttendeeListFragment.this.getResources().getString(R.string.update_profile_title));
                    bundle.putString("MESSAGE_TO_SHOW", AttendeeListFragment.this.getResources().getString(R.string.profile_update_message));
                    bundle.putString("PRIMARY_ACTION_LABEL", AttendeeListFragment.this.getString(R.string.update_button));
                    bundle.putString("SECONDARY_ACTION_LABEL", AttendeeListFragment.this.getString(R.string.cancel_button_text));
                    PopupManager.getInstance(AttendeeListFragment.this.getFragmentManager()).show(PopupManager.DialogType.MESSAGE, bundle,
                            new PopupManager.ResultListener() {
                                @Override
                                public void onResult(boolean clicked, int id) {
                                    if (clicked) {
                                        AttendeeListFragment.this.startActivity(new Intent(AttendeeListFragment.this.getActivity(),
                                                EditProfileActivity.class));
                                    }
                                }
                            }, view.getId());
                    return;
                }

                Cursor cursor = this.cursor;
                boolean attendeeHasScores = this.attendeeHasScores;
                if (cursor == null || cursor.isClosed()) {
                    return;
                }
                // The position must be set again because the adapter and the connection lookups
                // share this cursor and move it.
                cursor.moveToPosition(position);
                final String uid = cursor.getString(cursor.getColumnIndex("uid"));
                final String token = cursor.getString(cursor.getColumnIndex("token"));
                switch (view.getId()) {
                    case R.id.cardItemActionButtonFirst: {
                        String connStatus = getConnectionStatus(AttendeeListFragment.this, uid, token);
                        // With a limit set, a new request is refused once the number of APPROVED
                        // connections reaches the limit. For example, a limit of 50 with 50
                        // approved rows blocks a NOTCONNECTED, CANCELLED, UNBLOCKED, IDENIED,
                        // YDENIED or PENDING target, while an already APPROVED target passes. The
                        // finally block closes the cursor even on the early return.
                        if (friendRequestLimit > 0) {
                            ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
                            String[] selectionArgs = new String[]{ImageLoader.ConnectionStatus.APPROVED.name()};
                            Cursor approvedCursor = contentResolver.query(AttendeeContract.MyConnectionContract.CONTENT_URI,
                                    AttendeeContract.MyConnectionContract.PROJECTION, "status=?", selectionArgs, null);
                            if (approvedCursor != null && !approvedCursor.isClosed()) {
                                int response = approvedCursor.getCount();
                                try {
                                    if (response >= friendRequestLimit
                                            && (connStatus.equals(ImageLoader.ConnectionStatus.NOTCONNECTED.name())
                                            || connStatus.equals(ImageLoader.ConnectionStatus.CANCELLED.name())
                                            || connStatus.equals(ImageLoader.ConnectionStatus.UNBLOCKED.name())
                                            || connStatus.equals(ImageLoader.ConnectionStatus.IDENIED.name())
                                            || connStatus.equals(ImageLoader.ConnectionStatus.YDENIED.name())
                                            || connStatus.equals(ImageLoader.ConnectionStatus.PENDING.name()))) {
                                        Toast.makeText(AttendeeListFragment.this.getActivity(),
                                                AttendeeListFragment.this.getResources().getString(R.string.attendee_limit_msg),
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                } finally {
                                    approvedCursor.close();
                                }
                            }
                        }
                        if (TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) && !AttendeeApp.getAttendeeUid().equals("-1")) {
                            Toast.makeText(AttendeeListFragment.this.getActivity(),
                                    AttendeeListFragment.this.getResources().getString(R.string.guest_login_message),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The dialog title reuses the clicked button's text, and the message comes
                        // from ImageLoader for action 1 and the current status.
                        // RequestActionListener receives the token, uid and status.
                        Bundle dialogBundle = new Bundle();
                        dialogBundle.putString("MESSAGE_TITLE", "" + ((TextView) view).getText());
                        dialogBundle.putString("MESSAGE_TO_SHOW", ImageLoader.getActionMessage(1, connStatus));
                        dialogBundle.putString("PRIMARY_ACTION_LABEL", AttendeeListFragment.this.getString(R.string.yes_button));
                        dialogBundle.putString("SECONDARY_ACTION_LABEL", AttendeeListFragment.this.getString(R.string.no_button));
                        PopupManager.getInstance(AttendeeListFragment.this.getFragmentManager()).show(PopupManager.DialogType.MESSAGE,
                                dialogBundle, new RequestActionListener(this, token, uid, connStatus), PopupManager.currentDialogId);
                        break;
                    }
                    case R.id.cardItemActionButtonFourth:
                        // Chat needs the row's uid and an existing connection row. The connection
                        // row's uid is sent as ConUID alongside the attendee's uid.
                        if (!TextUtils.isEmpty(uid)) {
                            String conUid = getUidForConnection(AttendeeListFragment.this, uid, token);
                            Log.e(TAG, "conUid:" + conUid);
                            if (!TextUtils.isEmpty(conUid)) {
                                Context context = AttendeeApp.getAppContext();
                                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context),
                                        context.getString(R.string.attendee_category),
                                        context.getString(R.string.button_click),
                                        context.getString(R.string.chat_attendee));
                                Intent intent = new Intent(AttendeeListFragment.this.getActivity(), ChatConversationActivity.class);
                                intent.putExtra("ReceiverUID", uid);
                                intent.putExtra("ConUID", conUid);
                                AttendeeListFragment.this.startActivity(intent);
                            }
                        }
                        break;
                    case R.id.cardItemActionButtonSecond:
                    case R.id.cardItemActionButtonThird: {
                        if (TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) && !AttendeeApp.getAttendeeUid().equals("-1")) {
                            Toast.makeText(AttendeeListFragment.this.getActivity(),
                                    AttendeeListFragment.this.getResources().getString(R.string.guest_login_message),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("MESSAGE_TITLE", "" + ((TextView) view).getText());
                        // The second button maps to action 2 and the third to action 3. The
                        // message always assumes a PENDING status, which is the only state these
                        // buttons are wired for.
                        int action = view.getId() == R.id.cardItemActionButtonSecond ? 2 : 3;
                        bundle.putString("MESSAGE_TO_SHOW",
                                ImageLoader.getActionMessage(action, ImageLoader.ConnectionStatus.PENDING.name()));
                        bundle.putString("PRIMARY_ACTION_LABEL", AttendeeListFragment.this.getString(R.string.yes_button));
                        bundle.putString("SECONDARY_ACTION_LABEL", AttendeeListFragment.this.getString(R.string.no_button));
                        PopupManager.getInstance(AttendeeListFragment.this.getFragmentManager()).show(PopupManager.DialogType.MESSAGE,
                                bundle, new ConnectionButtonListener(this, token, uid), view.getId());
                        break;
                    }
                    case R.id.mainLayout: {
                        // Tapping one's own card opens MyProfileActivity with the approved field
                        // list instead of the public profile.
                        String tok = cursor.getString(cursor.getColumnIndex("token"));
                        if (!TextUtils.isEmpty(tok) && tok.equals(AttendeeApp.getToken())) {
                            Intent intent = new Intent(AttendeeListFragment.this.getActivity(), MyProfileActivity.class);
                            intent.putExtra("from_list", true);
                            intent.putStringArrayListExtra("connection_fields_setting", getApprovedFields());
                            AttendeeListFragment.this.startActivity(intent);
                            break;
                        }
                        String initials = "";
                        String nameFirst = cursor.getString(cursor.getColumnIndex("name_first"));
                        String nameLast = cursor.getString(cursor.getColumnIndex("name_last"));
                        String nameFirstString, nameLastString;
                        // Name and initials follow the card's approved-or-pending visibility rule,
                        // using the status captured when the row was bound.
                        if (status.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                            nameFirstString = !TextUtils.isEmpty(nameFirst)
                                    && getApprovedFields().contains("name_first") ? nameFirst + " " : "";
                            nameLastString = !TextUtils.isEmpty(nameLast)
                                    && getApprovedFields().contains("name_last") ? nameLast + " " : "";
                        } else {
                            nameFirstString = !TextUtils.isEmpty(nameFirst)
                                    && getPendingFields().contains("name_first") ? nameFirst + " " : "";
                            nameLastString = !TextUtils.isEmpty(nameLast)
                                    && getPendingFields().contains("name_last") ? nameLast + " " : "";
                        }
                        if (nameFirstString.length() > 0 && !TextUtils.isDigitsOnly(nameFirstString.substring(1))) {
                            initials = nameFirstString.substring(0, 1).toUpperCase();
                        }
                        if (!TextUtils.isEmpty(nameLastString)) {
                            initials += nameLastString.substring(0, 1).toUpperCase();
                        }
                        Spanned spanned = Html.fromHtml(nameFirstString + " " + nameLastString);
                        String name = spanned.toString();
                        // ProfileActivity receives the token and uid, the display name and
                        // initials, the session and product flags, and the score flag.
                        Intent intent = new Intent(AttendeeListFragment.this.getActivity(), ProfileActivity.class);
                        Log.e("TOK::", "" + token);
                        intent.putExtra("token", token);
                        intent.putExtra("uid", uid);
                        intent.putExtra("SESSION_LIST_ENABLED_FLAG", sessionListEnabled);
                        intent.putExtra("exh_matching_enabled", exhMatchingEnabled);
                        intent.putExtra("name", name);
                        intent.putExtra("image", initials);
                        intent.putExtra("attendeeHasScores", attendeeHasScores);
                        AttendeeListFragment.this.startActivity(intent);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * Holds the inflated row and its AttendeeCardLayout, which is looked up once per holder,
         * not on every bind.
         */
        public final class CardViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            final AttendeeCardLayout card;

            CardViewHolder(View view) {
                super(view);
                itemView = view;
                card = (AttendeeCardLayout) view.findViewById(R.id.attendeeCardLayout);
            }
        }
    }
}
