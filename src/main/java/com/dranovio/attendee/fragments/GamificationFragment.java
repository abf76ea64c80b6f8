/*
 * Shows the gamification screen: a rules page in a WebView above a list of booths and sessions,
 * which can be searched and sorted. Two loaders are chained. Loader 0 finds the SES_GAM filter
 * group for the event. SessionIdsContinuation then turns that group's sessions into
 * sessionIdsFilter and starts loader -1. Loader -1 reads filterText, sortField and
 * sessionIdsFilter each time it is created, so every change to them goes through
 * restartLoader(-1), and its cursor feeds BoothAdapter. The scan button, the content observer and
 * the search and sort controls all lead back to that same reload.
 */
package com.dranovio.attendee.fragments;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.CaptureActivity;
import com.dranovio.attendee.LoginActivity;
import com.dranovio.attendee.SettingsActivity;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorAdditionalInfoContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.GamificationContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionFilterCriteriaContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.widgets.GamificationCardView;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class GamificationFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks {

    private static final String[] PROJECTION = {
            "_id",
            "name",
            "uid",
            "desc",
            "imageURL",
            "location"

    };
    /**
     * Taken from the application context in onCreate. It registers the content observer and is
     * read by MatchTypeCallable on a background thread.
     */
    ContentResolver contentResolver;
    /**
     * True while the rules WebView is shown at full height. The read-more link toggles it and
     * setSearchMode resets it to false.
     */
    private boolean contentExpanded;
    /**
     * Measured WebView height once the page has loaded, or screenHeight / 3 when the measurement
     * is 0. It stays 0 until then.
     */
    private int contentHeight;
    private TextView noExhibitorsText;
    private Button scanButton;
    private LinearLayout webViewLayout;
    private ProgressBar rulesProgressBar;
    private WebView contentWebView;
    private TextView readMoreTextView;
    /**
     * Display height in pixels, set in onActivityCreated. updateContentExpanded compares
     * contentHeight against fractions of it.
     */
    private int screenHeight;
    private BoothAdapter adapter;
    /**
     * The uid of every row from the first non-empty -1 load, collected only while the adapter is
     * still null, so later reloads do not refresh it. It is passed to CaptureActivity.
     */
    private String[] orgIds;
    /**
     * Search text with single quotes doubled, spliced into the LIKE patterns of loader -1. An
     * empty value gives '%%', which matches every name.
     */
    private CharSequence filterText = "";
    /**
     * The last non-empty text typed into the SearchView. The home menu item clears it.
     */
    private String searchQuery = "";
    /**
     * ORDER BY column for loader -1, either "location" or "name", chosen in the sort dialog.
     */
    private String sortField = "location";
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout linearLayout;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView boothsRecyclerView;
    private ProgressBar boothsProgressBar;

    private GamificationObserver contentObserver;

    /**
     * Session uids from SessionIdsContinuation, passed to CaptureActivity together with orgIds.
     */
    ArrayList<String> sessionIds = new ArrayList<>();
    /**
     * Comma-separated, SQL-quoted session uids used as "uid IN (...)", e.g. "'s1','s2'".
     * SessionIdsContinuation appends to it.
     */
    String sessionIdsFilter = "";

    /**
     * Only ACTION_SEARCH intents are handled. The fragment builds them itself from SearchView
     * events and menu actions.
     */
    private void handleSearchIntent(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            // handles a search query
            AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getContext()), getString(R.string.gamification_category), getString(R.string.button_click), getString(R.string.search_session_track_button));
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Doubling quotes keeps the text inside the quoted LIKE literal, e.g. O'Neil becomes
            // O''Neil.
            filterText = query.replaceAll("'", "''").trim();
            restartLoader(-1);
        }
    }

    /**
     * True shows the app bar, rules and scan button; false hides them so the list has the screen
     * during a search. Either way an expanded rules page is collapsed again.
     */
    private void setSearchMode(boolean isSearchModeEnable) {
        if (isSearchModeEnable) {
            appBarLayout.setVisibility(View.VISIBLE);
            webViewLayout.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
        } else {
            appBarLayout.setVisibility(View.GONE);
            webViewLayout.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
        }
        if (contentExpanded) {
            contentExpanded = false;
            coordinatorLayout.invalidate();
            updateContentExpanded(false);
        }
    }

    /**
     * A positive count refreshes the adapter and shows the list. Zero shows the no-exhibitors text
     * instead. The progress bar is hidden in both cases.
     */
    private void updateEmptyState(int count) {
        if (count > 0) {
            adapter.notifyDataSetChanged();
            noExhibitorsText.setVisibility(View.GONE);
            boothsProgressBar.setVisibility(View.GONE);
            boothsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            noExhibitorsText.setVisibility(View.VISIBLE);
            boothsProgressBar.setVisibility(View.GONE);
            boothsRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Only ids -1 and 0 build a loader; any other id returns null.
     */
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        android.support.v4.content.Loader<Cursor> loader = null;

        switch (id) {
            case -1:
                // For example, filterText "abc" gives "a.name LIKE '%abc%'", and the exhibitor
                // part also requires a field name containing "game".
                String filter = "a.name LIKE '%" + filterText + "%'";
                String exhibitorSelection = filter + " AND b.fieldName LIKE '%game%' ";
                String sessionSelection = "uid IN (" + sessionIdsFilter + ") AND (name LIKE '%" + filterText + "%')";

                // exhibitor and session selections are passed together, separated by "-"
                final String selection = exhibitorSelection + "-" + sessionSelection;

                // COLLATE NOCASE makes the order ignore case, so "apple" sorts next to "Apple".
                String sortOrder = sortField + " COLLATE NOCASE";

                loader = new android.support.v4.content.CursorLoader(getActivity(),
                        GamificationContract.buildExhibitorSessionUri(),
                        null,
                        selection,
                        new String[0],
                        sortOrder);

                break;

            case 0:
                // Loads filter groups whose type contains SES_GAM for the current event, ordered
                // by sequence. onLoadFinished uses only the first row.
                Uri uri = FilterMasterContract.buildGroupUidUri();

                loader = new android.support.v4.content.CursorLoader(getActivity(),
                        uri,
                        FilterMasterColumns.PROJECTION,
                        " WHERE a.type LIKE '%SES_GAM%' AND eventId =?",
                        new String[]{ServerConfig.getInstance().eventId},
                        "sequence"
                );
                break;

            default:
                break;
        }

        return loader;
    }

    /**
     * Only inflates the layout and caches its views. Listeners, loaders and the WebView are set up
     * in onActivityCreated, once the view exists.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gamification_layout, container, false);

        layoutManager = new LinearLayoutManager(getContext());

        noExhibitorsText = (TextView) view.findViewById(R.id.no_exhibitors);
        boothsRecyclerView = (RecyclerView) view.findViewById(R.id.gamification_booths_recyclerview);
        webViewLayout = (LinearLayout) view.findViewById(R.id.web_view_layout);
        scanButton = (Button) view.findViewById(R.id.scan_exhibitor_btn);
        linearLayout = (LinearLayout) view.findViewById(R.id.gamification_linear_layout);
        boothsProgressBar = (ProgressBar) view.findViewById(R.id.gamification_booths_progressbar);

        rulesProgressBar = (ProgressBar) view.findViewById(R.id.progress_rules);
        readMoreTextView = (TextView) view.findViewById(R.id.read_more_textview);
        contentWebView = (WebView) view.findViewById(R.id.gamefication_content_webview);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.app_bar_layout);
        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.gamification_coordinator_layout);


        return view;
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the request code the scan button uses to start CaptureActivity. The list reloads
        // whatever result code comes back, so new scans show up.
        if (requestCode == 101) {
            restartLoader(-1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);

        // Uses the application context, so the resolver does not depend on the hosting activity.
        Context context = AttendeeApp.getAppContext();
        contentResolver = context.getContentResolver();
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object dataCursor) {
        Cursor cursor = (Cursor) dataCursor;
        int id = loader.getId();
        switch (id) {
            case -1:
                if (cursor != null) {
                    // On the first load that has rows, every uid is collected. The cursor is then
                    // rewound, because the loop leaves it after the last row and the adapter moves
                    // it by position. If the adapter is null and the cursor is empty, neither
                    // branch runs and only the empty state is shown.
                    if (adapter == null && cursor.moveToFirst()) {
                        ArrayList<String> orgIdList = new ArrayList<>();
                        while (!cursor.isAfterLast()) {
                            orgIdList.add(cursor.getString(cursor.getColumnIndex("uid")));
                            cursor.moveToNext();
                        }
                        orgIds = orgIdList.toArray(new String[orgIdList.size()]);
                        cursor.moveToFirst();
                        adapter = new BoothAdapter(cursor);
                        boothsRecyclerView.setLayoutManager(layoutManager);
                        boothsRecyclerView.setAdapter(adapter);
                    } else if (adapter != null) {
                        // Later loads only swap the cursor in. The adapter is reattached only when
                        // the RecyclerView holds a different one.
                        adapter.cursor = cursor;
                        if (boothsRecyclerView.getAdapter() != adapter) {
                            boothsRecyclerView.setLayoutManager(layoutManager);
                            boothsRecyclerView.setAdapter(adapter);
                        }
                    }
                    updateEmptyState(cursor.getCount());
                } else {
                    updateEmptyState(0);
                }

                break;

            case 0:

                // Only the first group's uid is used. Its filter criteria give the session uids,
                // and SessionIdsContinuation then starts loader -1.
                if (cursor != null && cursor.moveToFirst()) {

                    Log.e("ExhCheck", cursor.getCount() + "***");

                    String filterUid = cursor.getString(cursor.getColumnIndex("uid"));
                    new CursorQuery(SessionContract.buildFilterCriteriaUri(filterUid),
                            SessionFilterCriteriaContract.PROJECTION,
                            "filterCriteria_uid=? ",
                            new String[]{filterUid},
                            null)
                            .fetch()
                            .continueWith(new SessionIdsContinuation(this));
                } else {
                    // With no group, the booth list is loaded straight away with sessionIdsFilter
                    // still unset.
                    restartLoader(-1);
                }
                break;
        }
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Settings is shown only to logged-in users. Sort and search are always shown.
        if (AttendeeApp.isLoggedIn()) {
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        }
        menu.findItem(R.id.sort_order).setVisible(true);
        final MenuItem searchItem = menu.findItem(R.id.search_menu_item);
        // Expanding search hides the rules and collapses the app bar without animation. Collapsing
        // it restores the header and sends an empty ACTION_SEARCH intent, which clears filterText
        // and reloads every row.
        android.support.v4.view.MenuItemCompat.setOnActionExpandListener(searchItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                webViewLayout.setVisibility(View.GONE);
                appBarLayout.setExpanded(false, false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (TextUtils.isEmpty("")) {
                    setSearchMode(true);
                } else {
                    setSearchMode(false);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, "");
                handleSearchIntent(intent);
                return true;
            }
        });
        menu.findItem(R.id.search_menu_item).setVisible(true);

        final SearchView actionView = (SearchView) searchItem.getActionView();
        actionView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (TextUtils.isEmpty("")) {
                    setSearchMode(true);
                } else {
                    setSearchMode(false);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, "");
                handleSearchIntent(intent);
                // Returning false lets the SearchView carry out its own close handling after the
                // filter is reset.
                return false;
            }
        });
        final int id = R.id.search_close_btn;
        ImageView closeButton = (ImageView) actionView.findViewById(id);
        // The close button repeats the reset, then also collapses the search item.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty("")) {
                    setSearchMode(true);
                } else {
                    setSearchMode(false);
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, "");
                handleSearchIntent(intent);
                searchItem.collapseActionView();
            }
        });
        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (!TextUtils.isEmpty(query)) {
                    searchQuery = query;
                    if (TextUtils.isEmpty(searchQuery)) {
                        setSearchMode(true);
                    } else {
                        setSearchMode(false);
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, searchQuery);
                    handleSearchIntent(intent);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

        });
    }

    /**
     * There are three cases, shown here with screenHeight 2000, which makes a quarter 500. A page
     * shorter than that, e.g. 300, wraps its content and hides the link. A taller collapsed page,
     * e.g. 800, is cut to 571 (2000 / 3.5, truncated) with "Read More..". Everything else,
     * including contentHeight 0 or exactly 500, wraps with "Read Less..".
     */
    protected final void updateContentExpanded(boolean expand) {
        if (contentHeight > 0 && contentHeight < screenHeight / 4) {
            ViewGroup.LayoutParams paramsWebview = contentWebView.getLayoutParams();
            paramsWebview.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentWebView.setLayoutParams(paramsWebview);
            contentWebView.setVisibility(View.VISIBLE);
            readMoreTextView.setVisibility(View.GONE);
        } else {
            contentWebView.setVisibility(View.VISIBLE);
            if (!expand && contentHeight > screenHeight / 4) {
                ViewGroup.LayoutParams paramsWebview = contentWebView.getLayoutParams();
                paramsWebview.height = (int) (screenHeight / 3.5);
                contentWebView.setLayoutParams(paramsWebview);
                readMoreTextView.setText("Read More..");

            } else {
                ViewGroup.LayoutParams paramsWebview = contentWebView.getLayoutParams();
                paramsWebview.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentWebView.setLayoutParams(paramsWebview);
                readMoreTextView.setText("Read Less..");
            }
        }
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(settingsIntent);
                break;

            case R.id.home_menu_item:

                // Only clears something when a search is active.
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    setSearchMode(true);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEARCH);
                    intent.putExtra(SearchManager.QUERY, searchQuery);
                    handleSearchIntent(intent);
                }
                break;
            case R.id.sort_order:
                android.support.v7.app.AlertDialog.Builder sortOrderDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
                sortOrderDialogBuilder.setTitle(R.string.sort_by_booth_label);

                // A sortField other than these two leaves the first choice checked.
                int checkedSortItem = 0;
                switch (sortField) {
                    case "location":
                        checkedSortItem = 0;
                        break;

                    case "name":
                        checkedSortItem = 1;
                        break;
                }

                String[] sortChoices = {
                        getString(R.string.location_label),
                        getString(R.string.company_label)
                };

                // reload the booths with the chosen sort order once the dialog is dismissed
                sortOrderDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialog) {
                        restartLoader(-1);
                    }
                });

                sortOrderDialogBuilder.setSingleChoiceItems(sortChoices, checkedSortItem, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The choice index follows the order of sortChoices: 0 is location, 1 is
                        // company name.
                        switch (which) {
                            case 0:
                                sortField = "location";
                                break;

                            case 1:
                                sortField = "name";
                                break;
                        }
                    }
                });

                sortOrderDialogBuilder.show();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Expects arguments carrying DISPLAY_NAME, which is sent as the analytics screen name.
        Bundle bundle = getArguments();
        String title = bundle.getString("DISPLAY_NAME");
        AnalyticsEvents.sendScreenName(title);
    }

    /**
     * Does nothing once the activity is gone or finishing. An existing, non-reset loader is
     * restarted so onCreateLoader rebuilds its query from the current fields; otherwise the loader
     * is initialised.
     */
    public final void restartLoader(int id) {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        android.support.v4.content.Loader loader = getLoaderManager().getLoader(id);

        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(id, null, this);
        } else {
            getLoaderManager().initLoader(id, null, this);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starting loader 0 begins the chain that ends in loading the booth list.
        restartLoader(0);
        appBarLayout.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenHeight = metrics.heightPixels;

        final DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.gamification_category), context.getString(R.string.button_click), context.getString(R.string.login_button_gamification));
                Intent intent = new Intent(getContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };

        // Fades out the overlay if it is still visible. The listener then sets it to GONE, so it
        // stops covering the screen after the animation.
        final View view = getView().findViewById(R.id.hider);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_out);
        animation.setAnimationListener(new HideViewAnimationListener(this, view));
        if (view.getVisibility() == View.VISIBLE) {
            getView().findViewById(R.id.overall_progressbar).setVisibility(View.GONE);
            view.startAnimation(animation);
        }

        // Color.parseColor throws IllegalArgumentException if the configured primary colour string
        // cannot be parsed.
        linearLayout.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));

        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AttendeeApp.isLoggedIn()) {
                    AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getContext()), getString(R.string.gamification_category), getString(R.string.button_click), getString(R.string.gamification_scan_track_button));

                    Bundle bundle = new Bundle();
                    // With no booths loaded yet, an empty array is sent so CaptureActivity always
                    // receives the key.
                    if (orgIds == null) {
                        orgIds = new String[0];
                    }
                    bundle.putStringArray("orgIds", orgIds);
                    bundle.putStringArrayList("sessionIds", sessionIds);
                    Log.d("CaptureActivity", orgIds.length + "");
                    Log.d("CaptureActivity", sessionIds.size() + "-------ses");


                    Intent intent = new Intent(getContext(), CaptureActivity.class);
                    intent.putExtra("HOME_TITLE", "Scan");
                    intent.putExtras(bundle);
                    intent.putExtra("CAME_FROM_GAMIFICATION", true);
                    startActivityForResult(intent, 101);
                } else {
                    new AlertDialogHelper(getActivity(), 0, null, R.string.guest_login_title, R.string.guest_login_message, "", 0,
                            R.string.login, R.string.cancel_button_text, loginClickListener, null);
                }
            }

        });

        readMoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentExpanded = !contentExpanded;
                updateContentExpanded(contentExpanded);

            }
        });

        // Online, the rules page is fetched from the server base URL and starts at collapsed
        // height. Offline, a message is shown and the overlay and progress bar are hidden at once,
        // since no page will finish loading.
        if (AttendeeApp.isNetworkAvailable()) {
            contentWebView.loadUrl(ServerConfig.getInstance().getServerBaseUrl() + "/gamesRule.html");
            LinearLayout.LayoutParams paramsWebview = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (screenHeight / 3.5));
            contentWebView.setLayoutParams(paramsWebview);
        } else {
            contentWebView.loadData("<center>Internet Not Connected</center>", "text/html", "UTF-8");
            getView().findViewById(R.id.hider).setVisibility(View.GONE);
            getView().findViewById(R.id.overall_progressbar).setVisibility(View.GONE);

        }
        // Consuming ACTION_MOVE stops the WebView scrolling on drag. Taps and other events still
        // pass through.
        contentWebView.setOnTouchListener(new View.OnTouchListener() {
                                              @Override
                                              public boolean onTouch(View v, MotionEvent event) {
                                                  if (event.getAction() == MotionEvent.ACTION_MOVE)
                                                      return true;
                                                  return false;
                                              }
                                          }

        );
        contentWebView.setWebViewClient(new WebViewClient() {
            // After load, the WebView is made invisible and measured on the next pre-draw. The
            // listener stores the height (screenHeight / 3 if it is 0), applies the layout, which
            // makes it visible again, and removes itself so it runs only once. Returning false
            // skips that one frame.
            public void onPageFinished(WebView view, String url) {
                rulesProgressBar.setVisibility(View.GONE);
                contentWebView.setVisibility(View.INVISIBLE);
                ViewTreeObserver observer = contentWebView.getViewTreeObserver();
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int height = contentWebView.getMeasuredHeight();
                        if (height > 0)
                            contentHeight = height;
                        else
                            contentHeight = screenHeight / 3;

                        updateContentExpanded(contentExpanded);
                        contentWebView.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Calculate web page height..
                        return false;
                    }
                });
                super.onPageFinished(view, url);
            }

            // Returning true keeps the WebView from following links on the rules page.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // Sets an initial layout before any page height is known, with contentHeight still 0.
        updateContentExpanded(false);

        // Registered in onResume() and unregistered in onPause(). Posting on this Handler delivers changes on
        // the thread that ran onActivityCreated().
        contentObserver = new GamificationObserver(new Handler());
    }

    /**
     * Any change under the exhibitor or session URIs, descendants included, reloads the booth list
     * while the fragment is resumed.
     */
    @Override
    public final void onResume() {
        super.onResume();
        contentResolver.registerContentObserver(ExhibitorContract.CONTENT_URI, true, contentObserver);
        contentResolver.registerContentObserver(SessionContract.CONTENT_URI, true, contentObserver);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // A single unregister call removes both registrations of this observer.
        contentResolver.unregisterContentObserver(contentObserver);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Closes the last cursor handed to the adapter.
        if (adapter != null && adapter.cursor != null) {
            adapter.cursor.close();
        }
    }

    /**
     * Binds booth and session rows from the cursor to cards. onLoadFinished replaces the cursor,
     * and a null cursor counts as zero items.
     */
    final class BoothAdapter extends RecyclerView.Adapter {

        /**
         * Lets MapOpenListener reach the fragment to start the map activity.
         */
        final GamificationFragment fragment = GamificationFragment.this;

        Cursor cursor;

        public BoothAdapter(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public final int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.gamification_row_view, parent, false);
            return new BoothViewHolder(v);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            BoothViewHolder holder = (BoothViewHolder) viewHolder;

            if (cursor.moveToPosition(position)) {

                holder.card.setLabel("Booth: #" + cursor.getString(cursor.getColumnIndex("location")));

                GamificationCardView card = holder.card;
                String imageUrl = cursor.getString(cursor.getColumnIndex("imageURL"));
                // Asterisks are stripped from the name shown on the card.
                String name = cursor.getString(cursor.getColumnIndex("name")).replace("*", "");
                cursor.getString(cursor.getColumnIndex("uid"));
                card.logoUrl = imageUrl;
                if (TextUtils.isEmpty(imageUrl)) {
                    card.logoImage.setVisibility(View.GONE);
                } else {
                    ImageLoader.loadImage(imageUrl, card.logoImage);
                    card.logoImage.setVisibility(View.VISIBLE);
                }
                card.logoText.setText(name);

                // The listener keeps only the position and reads the adapter's cursor when the map
                // is clicked.
                holder.card.setGamificationCardViewListener(new MapOpenListener(this, position));


                int isGamificationAdded = cursor.getInt(cursor.getColumnIndex("isGamificationAdded"));

                // Rows marked 999 get their visited state from MatchTypeCallable on a background
                // thread, and their game details from a separate query. Any other row is visited
                // only when the value is 1.
                if (isGamificationAdded == 999) {
                    boolean visited = false;

                    Callable<Boolean> matchTypeCallable = new MatchTypeCallable(GamificationFragment.this, cursor.getString(cursor.getColumnIndex("uid")));
                    bolts.Task<Boolean> t = bolts.Task.callInBackground(matchTypeCallable);
                    try {
                        // Waits at most 1000 ms for the result. A timeout or an interruption
                        // leaves visited false.
                        if (t.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                            visited = t.getResult();
                        }
                    } catch (InterruptedException e) {
                        // the card stays unvisited
                    }

                    holder.card.setVisited(visited);

                    CursorQuery query = new CursorQuery(ExhibitorAdditionalInfoContract.CONTENT_URI,
                            ExhibitorAdditionalInfoContract.PROJECTION,
                            "fieldName LIKE '%game_%'",
                            new String[0], null);

                    // Fills the card's hint and description once the query finishes.
                    query.fetch().continueWith(new DetailsLoadContinuation(this, holder));

                } else {
                    holder.card.setVisited(isGamificationAdded == 1);
                }
            }
        }
    }

    final class BoothViewHolder extends RecyclerView.ViewHolder {
        GamificationCardView card;

        public BoothViewHolder(View itemView) {
            super(itemView);
            card = (GamificationCardView) itemView.findViewById(R.id.gcv_row);
        }
    }

    /**
     * Reloads the booth list on any change. The one-argument onChange forwards to the two-argument
     * form, so both callbacks behave the same way.
     */
    public final class GamificationObserver extends ContentObserver {
        public GamificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public final void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            restartLoader(-1);
        }
    }
}
