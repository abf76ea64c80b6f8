/*
 * Shows the event's social feed as a scrolling list whose rows come from content-provider tables
 * through a chain of three cursor loaders. Filtered feed sources supply non-Twitter uids, filtered
 * hashtags add their uids, and the feed-item query then selects items whose feedUid is in that
 * list, newest first. FeedAdapter reads each row from the resulting cursor, fetches the user rows
 * asynchronously and hands everything to FeedViewFactory. A placeholder web page fades in while
 * refreshing and fades out once items exist. Sign-in results from Facebook, Twitter and Google
 * arrive in onActivityResult and are written into the current user profile row, and the filter
 * menu either resets filters or opens FilterActivity, whose OK result restarts the loader chain.
 */
package com.dranovio.attendee.fragments;

import bolts.Continuation;
import bolts.Task;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.SocialNetwork;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.FeedQueries;
import com.dranovio.attendee.util.FeedViewFactory;
import com.dranovio.attendee.util.FeedsManager;
import com.dranovio.attendee.util.GoogleAuthManager;
import com.dranovio.csattendee.e685a.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as its own pull-to-refresh listener, featured-content page counter, FeedsManager queue
 * listener and raw (untyped) loader callback, so every loader result arrives as Object and is cast
 * to Cursor.
 */
public class FeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FeaturedContentFragment.PageCountListener, FeedsManager.QueueListener, LoaderManager.LoaderCallbacks {
    private static final String TAG = FeedFragment.class.getSimpleName();
    /**
     * Loader ids. onLoadFinished switches on these to move the chain forward from SOURCE_LOADER to
     * HASHTAG_LOADER to FEED_LOADER.
     */
    private static final int FEED_LOADER = -3;
    private static final int HASHTAG_LOADER = -2;
    private static final int SOURCE_LOADER = -1;
    /**
     * Request code for FilterActivity; a RESULT_OK coming back under this code restarts the loader
     * chain from the source step.
     */
    private static final int UPDATE_FEED_FILTERS = 7777;
    private final ContentResolver contentResolver =
            AttendeeApp.getAppContext().getContentResolver();
    /**
     * Only feedUpdateReceiver synchronizes on this, so FeedsManager.loadFeeds calls made from
     * broadcasts run one at a time.
     */
    private final Object lock = new Object();
    WebView placeholderWebView;
    /**
     * Latest FEED_LOADER result, read by FeedAdapter for every row and closed in onDestroy.
     */
    Cursor feedCursor;
    FeedAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    /**
     * Last child-fragment transaction; onPageCountChanged only acts once this is non-null, which
     * happens after the featured fragment is added in onViewCreated.
     */
    android.support.v4.app.FragmentTransaction transaction;
    private RecyclerView feedRecycler;
    private ArrayList<String> selectedFilters = new ArrayList<>();
    private RecyclerView.LayoutManager layoutManager;
    private FeaturedContentFragment featuredFragment;
    private FrameLayout featuredContainer;
    /**
     * Uids used as the IN arguments of the feed-item query. The source step clears the list and
     * fills it, then the hashtag step appends to it.
     */
    private ArrayList<String> feedUids = new ArrayList<>();
    private com.facebook.CallbackManager callbackManager;
    /**
     * Batch reused by updateCurrentUser; it holds at most one update at a time because it is
     * cleared right after each apply.
     */
    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Registered in onResume() and unregistered in onPause(), so feed-update broadcasts only reload while the
     * fragment is resumed.
     */
    private BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Serializes overlapping broadcasts so that two loadFeeds calls never run concurrently
            // from this receiver.
            synchronized (lock) {
                FeedsManager.getInstance().loadFeeds();
            }
        }
    };

    public FeedFragment() {
        // Needed so the host calls onPrepareOptionsMenu and onOptionsItemSelected for the filter
        // item.
        setHasOptionsMenu(true);
    }

    /**
     * Writes the given columns into the signed-in user's profile row, or into the default profile
     * when there is no current one. The update URI is built from that row's uid and passed through
     * appendSyncAdapterFlag, applied as a one-operation batch, and then observers of the attendee
     * data URI are notified. When neither profile cursor exists or it is empty, nothing is
     * written. A RemoteException or OperationApplicationException is only printed, and the batch
     * is still cleared.
     */
    private void updateCurrentUser(ContentValues contentValues) {
        Cursor cursor = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        if (cursor == null) {
            cursor = AttendeeContract.UserProfileContract.getDefaultUserProfile();
        }
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    // The row's "uid" column picks the profile that gets updated; the provided
                    // values replace only the columns they contain.
                    pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.
                            appendSyncAdapterFlag(AttendeeContract.UserProfileContract.buildUidUri(cursor.getString(cursor.getColumnIndex
                                    ("uid"))))).withValues
                            (contentValues).build());
                    try {
                        contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    // Clearing the batch keeps the next call from reapplying this update.
                    pendingOperations.clear();
                    // The final false argument means sync adapters are not asked to sync because
                    // of this change.
                    contentResolver.notifyChange(AttendeeContract.AttendeeDataContract.CONTENT_URI, null, false);
                }
            }
            cursor.close();
        }
    }

    /**
     * Restarts an existing, non-reset loader so that onCreateLoader runs again and rebuilds its
     * query, which matters for FEED_LOADER because its selection depends on the current feedUids.
     * Otherwise it creates the loader with initLoader.
     */
    private void startLoader(int id) {
        Loader loader = getLoaderManager().getLoader(id);
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(id, null, this);
        } else {
            getLoaderManager().initLoader(id, null, this);
        }
    }

    @Override
    public void onQueueEmpty() {
        if (getActivity() != null) {
            final boolean isFinished = true;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        if (isFinished) {
                            // If more loads have been queued meanwhile, the spinner stays on;
                            // otherwise the refresh listener is attached again.
                            if (FeedsManager.getInstance().queueCount > 0) {
                                refreshLayout.setRefreshing(true);
                            } else {
                                refreshLayout.setOnRefreshListener(FeedFragment.this);
                            }
                        }
                    }
                }
            });
        }
    }

    // Loaders run in a chain: feed sources, then hashtags, then the feed items of the collected uids.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for any id other than the three loader constants.
        Loader loader = null;
        if (id == SOURCE_LOADER) {
            // Only sources marked isFiltered=1 are read, so the filter screen controls which
            // sources are shown.
            loader = new CursorLoader(getActivity(),
                    AttendeeContract.FeedContract.CONTENT_URI,
                    SourceColumns.sourceColumns,
                    "isFiltered=?",
                    new String[]{"1"},
                    null);
        } else if (id == HASHTAG_LOADER) {

            loader = new CursorLoader(getActivity(),
                    AttendeeContract.HashtagContract.CONTENT_URI,
                    FilterColumns.filterColumns,
                    "isFiltered=?",
                    new String[]{"1"},
                    null);
        } else if (id == FEED_LOADER) {
            // Builds one "?" per uid. For example, three uids give "?,?,?,", and setLength then
            // trims the trailing comma to "?,?,?". With no uids the selection becomes "feedUid IN
            // ()" and no arguments are bound.
            StringBuilder placeHolders = new StringBuilder();
            if (feedUids.size() > 0) {
                for (String uid : feedUids) {
                    placeHolders.append("?,");
                }
                placeHolders.setLength(placeHolders.length() - 1);

            }

            // Items are sorted newest first by createdDate, and items with the same date are
            // ordered by sequence.
            loader = new CursorLoader(getActivity(),
                    AttendeeContract.FeedItemContract.CONTENT_URI,
                    FeedColumns.feedColumns,
                    "feedUid IN (" + placeHolders.toString() + ")",
                    feedUids.toArray(new String[feedUids.size()]),
                    "createdDate DESC,sequence");
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires the refresh layout and the placeholder page, and sets up the
        // recycler and the Facebook login callback. It needs an attached activity for colors, the
        // title and the layout manager.
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);
        setHasOptionsMenu(true);

        feedRecycler = (RecyclerView) rootView.findViewById(R.id.feed_recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sessionRefreshLayout);
        featuredContainer = (FrameLayout) rootView.findViewById(R.id.featured_content_fragment_layout);

        refreshLayout.setOnRefreshListener(this);

        placeholderWebView = (WebView) rootView.findViewById(R.id.placeholder_webview);
        // The placeholder is a bundled HTML page shown behind the list while it loads or when it
        // is empty.
        placeholderWebView.loadUrl("file:///android_asset/placeholder.html");
        placeholderWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only move events are consumed, which keeps the page from scrolling; taps and
                // other events still reach the WebView.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        // JavaScript has to be enabled for the setBackgroundColor call that runs after the page
        // finishes loading.
        placeholderWebView.getSettings().setJavaScriptEnabled(true);
        placeholderWebView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public void onPageFinished(WebView view, String url) {
                if (getActivity() != null) {
                    // Once loading finishes, the page's own setBackgroundColor function is called
                    // with the app's primary color. The call is skipped if the fragment has
                    // already been detached.
                    placeholderWebView.loadUrl("javascript:setBackgroundColor('"
                            + AttendeeApp.getPrimaryColor() + "');");
                }
            }
        });
        // Both views start in the primary color from resources, so switching between placeholder
        // and list shows no color jump.
        placeholderWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.primary_color));
        feedRecycler.setBackgroundColor(getActivity().getResources().getColor(R.color.primary_color));

        // The recycler's own size does not depend on its item count, so adapter changes skip a
        // full re-measure.
        feedRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        feedRecycler.setLayoutManager(layoutManager);

        adapter = new FeedAdapter();
        feedRecycler.setAdapter(adapter);
        getActivity().setTitle("Activity Feed");

        // This callback manager receives login results through onActivityResult, where they are
        // forwarded to the callbacks registered on LoginManager.
        callbackManager = new com.facebook.internal.CallbackManagerImpl();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new com.facebook.FacebookCallback() {
            @Override
            public void onSuccess(Object loginResult) {
                final com.facebook.login.LoginResult mLoginResult = (com.facebook.login.LoginResult) loginResult;
                if (mLoginResult != null) {
                    // Requests the signed-in user's profile; the callback joins first and last
                    // name with a space. A missing last name leaves the first name followed by a
                    // trailing space.
                    com.facebook.GraphRequest request = com.facebook.GraphRequest.newMeRequest(mLoginResult.getAccessToken(), new com.facebook.GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, com.facebook.GraphResponse response) {
                            // The profile is only written when response.getError() is null.
                            if (response.getError() == null) {
                                String first_name = object.optString("first_name");
                                String last_name = object.optString("last_name");
                                if (TextUtils.isEmpty(first_name)) {
                                    first_name = "";
                                }
                                if (TextUtils.isEmpty(last_name)) {
                                    last_name = "";
                                }
                                ContentValues updateValues = new ContentValues();
                                updateValues.put("facebook_username", (first_name + " " + last_name));
                                updateCurrentUser(updateValues);
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });
                    // The request runs asynchronously, so the toast below appears as soon as login
                    // succeeds, before the profile name is written.
                    request.executeAsync();
                }
                Toast.makeText(getActivity(), "Successfully logged into Facebook", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(com.facebook.FacebookException error) {
                // Login errors are shown to the user as the exception message; cancellation does
                // nothing.
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        return rootView;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each block below checks its own request code, so one result can be handled by several
        // sign-in flows.
        super.onActivityResult(requestCode, resultCode, data);
        if (AttendeeApp.getTwitterAuthClient() != null) {
            AttendeeApp.getTwitterAuthClient();
            // Only the auth client's request code is passed to the Twitter auth client. The
            // twitter_username is then saved when Twitter.getSessionManager().getActiveSession()
            // is non-null.
            if (requestCode == AttendeeApp.getTwitterAuthClient().getRequestCode()) {
                // The Twitter client has to process the result first; only then is the active
                // session checked for the username.
                AttendeeApp.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
                if (com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession() != null) {
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("twitter_username",
                            com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession().getUserName());
                    updateCurrentUser(updateValues);
                }
            }
        }
        // Account chooser result: the chosen account name is saved and a token request starts.
        // Cancelling only shows a toast.
        if (requestCode == GoogleAuthManager.REQUEST_CHOOSE_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                String username = data.getStringExtra(
                        AccountManager.KEY_ACCOUNT_NAME);
                Log.d("Google---", "email : " + username);
                GoogleAuthManager.getInstance().saveUsername(username);
                adapter.notifyDataSetChanged();
                GoogleAuthManager.getInstance().requestToken(getActivity());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
        // Authorization result: on success, the account name from the intent is saved and the
        // token is requested again.
        if (requestCode == GoogleAuthManager.REQUEST_AUTHORIZATION) {
            if (resultCode == Activity.RESULT_OK) {
                String username = data.getStringExtra(
                        AccountManager.KEY_ACCOUNT_NAME);
                Log.d("Google---", "email : " + username);
                GoogleAuthManager.getInstance().saveUsername(username);
                GoogleAuthManager.getInstance().requestToken(getActivity());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        // Every result is also forwarded to the Facebook callback manager. A further callback is
        // then registered that stores the profile "name" as facebook_username, records the user id
        // through setFacebookUserId and shows the success toast only after the profile request
        // succeeds.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new com.facebook.FacebookCallback() {
                @Override
                public void onSuccess(Object loginResult) {
                    final com.facebook.login.LoginResult mLoginResult = (com.facebook.login.LoginResult) loginResult;
                    if (mLoginResult != null) {
                        com.facebook.GraphRequest request = com.facebook.GraphRequest.newMeRequest(mLoginResult.getAccessToken(), new com.facebook.GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, com.facebook.GraphResponse response) {
                                Log.d("FacebookProfile", response.getJSONObject() + "");
                                if (response.getError() == null) {
                                    String id = object.optString("id");
                                    String name = object.optString("name");
                                    ContentValues updateValues = new ContentValues();
                                    updateValues.put("facebook_username", name);
                                    updateCurrentUser(updateValues);
                                    AttendeeApp.setFacebookUserId(id);
                                    Log.d("FacebookProfile", "id: " + id + "||name : " + name);
                                    Toast.makeText(getActivity(), "Successfully logged into Facebook", Toast.LENGTH_LONG).show();

                                }
                            }
                        });
                        request.executeAsync();
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(com.facebook.FacebookException error) {
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        // When the filter screen returns OK, the chain starts over from feed sources so that new
        // isFiltered values are picked up.
        switch (requestCode) {
            case UPDATE_FEED_FILTERS:
                if (resultCode == Activity.RESULT_OK) {

                    startLoader(SOURCE_LOADER);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cursor is owned by the loader, which closes it when it delivers the next one.
        Cursor mCursor = (Cursor) data;
        switch (loader.getId()) {
            case SOURCE_LOADER:
                // The list is cleared only at this first step, because the hashtag step appends to
                // what is gathered here.
                feedUids.clear();
                // Sources whose type is TWITTER are never added to feedUids. When no filtered
                // source row exists, feedUids is left empty and the hashtag step still starts.
                if (mCursor != null && mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    for (int i = 0; i < mCursor.getCount(); i++) {
                        mCursor.moveToPosition(i);
                        if (!mCursor.getString(mCursor.getColumnIndex("type"))
                                .equals(SocialNetwork.TWITTER.name())) {
                            feedUids.add(mCursor.getString(mCursor.getColumnIndex("uid")));
                        }
                    }

                }
                // Hashtag uids are always loaded next, even when no source matched.
                startLoader(HASHTAG_LOADER);

                break;
            case HASHTAG_LOADER:
                // Hashtag uids are appended after the source uids, so the feed query selects items
                // from both.
                if (mCursor != null && mCursor.getCount() > 0) {
                    mCursor.moveToFirst();
                    for (int i = 0; i < mCursor.getCount(); i++) {
                        mCursor.moveToPosition(i);
                        feedUids.add(mCursor.getString(
                                mCursor.getColumnIndex("uid")));
                    }
                }

                // Restarting rather than reusing the loader makes the feed query bind the feedUids
                // gathered in the two steps above.
                startLoader(FEED_LOADER);

                break;
            case FEED_LOADER:
                if (mCursor != null) {
                    Log.e(TAG, "onLoadFinished:" + mCursor.getCount());
                    if (adapter != null) {
                        // The adapter reads this cursor directly, so swapping it and then
                        // notifying rebinds every row from the new result.
                        feedCursor = mCursor;
                        // Fade the placeholder out when there are items, show it otherwise.
                        if (feedCursor.getCount() > 0) {
                            // With items present, the placeholder fades to transparent over 600 ms
                            // and is set to GONE when the fade ends.
                            placeholderWebView.animate().alpha(0.0f).setDuration(600)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            placeholderWebView.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                        } else {
                            placeholderWebView.setVisibility(View.VISIBLE);
                            placeholderWebView.animate().alpha(1.0f).setDuration(600).setListener(null);
                        }
                        // Notifying during a layout pass is rejected by RecyclerView, so the
                        // notification is skipped while one is in progress.
                        if (!feedRecycler.isComputingLayout()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                Log.d(TAG, "onLoadFinished");
                // The spinner stops after every feed load, including when the cursor is null.
                refreshLayout.setRefreshing(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isAdded()) {
            menu.findItem(R.id.filter_menu_item).setVisible(true);
            if (FeedQueries.isFeedFilterSelected()) {
                menu.findItem(R.id.filter_menu_item).setIcon(getResources()
                        .getDrawable(R.drawable.icon_actionbar_filter_reset_off));
            } else {
                menu.findItem(R.id.filter_menu_item).setIcon(getResources()
                        .getDrawable(R.drawable.icon_actionbar_filter_off));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Cursor cursor = FeedQueries.queryFeaturedContentUids();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                featuredContainer.setVisibility(View.VISIBLE);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager()
                        .getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                // The container's height is half the screen width in pixels. For
                // example, a 1080 px wide display gives 540.
                featuredContainer.setLayoutParams(new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, width / 2));
                // The featured fragment is added as a child fragment, and the stored transaction
                // later allows onPageCountChanged to show or hide it.
                featuredFragment = new FeaturedContentFragment();
                transaction = getChildFragmentManager().beginTransaction();
                transaction.add(featuredContainer.getId(), featuredFragment, "featuredContentFragment");
                transaction.commit();
            } else {
                featuredContainer.setVisibility(View.GONE);
            }
            cursor.close();
        } else {
            featuredContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter_menu_item:
                if (FeedQueries.isFeedFilterSelected()) {
                    ContentValues values = new ContentValues();
                    // Every feed source and hashtag row gets isFiltered=1, so the source and
                    // hashtag loaders include them all again. The menu is then redrawn and the
                    // preference records the new filtered state.
                    values.put("isFiltered", 1);
                    contentResolver.update(AttendeeContract.FeedContract.CONTENT_URI,
                            values, null, null);
                    contentResolver.update(AttendeeContract.HashtagContract.CONTENT_URI,
                            values, null, null);
                    adapter.notifyDataSetChanged();
                    getActivity().supportInvalidateOptionsMenu();
                    Toast.makeText(getActivity(), R.string.filters_cleared_msg,
                            Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = getActivity()
                            .getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS)
                            .edit();
                    editor.putBoolean("feedFilterSelected", FeedQueries.isFeedFiltered());
                    editor.apply();
                    break;
                }
                // Builds the list of filters to preselect. A uid is combined with its hashtag when
                // the hashtag is filtered; for example, uid "a1" with hashtag "expo" gives
                // "a1_expo". Rows with an empty uid, duplicates and unfiltered rows are skipped.
                selectedFilters.clear();
                Cursor eventSources = FeedQueries.queryFeeds();
                if (eventSources != null && eventSources.getCount() > 0) {
                    eventSources.moveToFirst();
                    do {
                        String uid = eventSources.getString(eventSources.getColumnIndex(
                                "uid"));
                        String hashtag = eventSources.getString(eventSources.getColumnIndex(
                                "hashtag"));
                        if (!TextUtils.isEmpty(uid)) {
                            boolean isFiltered =
                                    eventSources.getInt(eventSources.getColumnIndex
                                            ("feedFiltered")) > 0;
                            boolean isTagFiltered =
                                    eventSources.getInt(eventSources.getColumnIndex(
                                            "hashTagFiltered")) > 0;

                            if (!TextUtils.isEmpty(hashtag) && isTagFiltered) {
                                uid = uid + "_" + hashtag;
                            }
                            if (!selectedFilters.contains(uid)) {
                                if (isFiltered || isTagFiltered) {
                                    selectedFilters.add(uid);
                                }
                            }
                        }
                    } while (eventSources.moveToNext());
                    eventSources.close();
                } else if (eventSources != null) {
                    eventSources.close();
                }

                Intent intent = new Intent(getActivity(), FilterActivity.class);
                intent.putStringArrayListExtra("selectedFilters", selectedFilters);
                intent.putExtra("filterPageType", 7);
                // The result comes back to onActivityResult under UPDATE_FEED_FILTERS.
                startActivityForResult(intent, UPDATE_FEED_FILTERS);

                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onPageCountChanged(int pageCount) {
        if (featuredFragment != null && transaction != null && pageCount == 0) {
            transaction = getChildFragmentManager().beginTransaction();
            transaction.hide(featuredFragment);
            transaction.commit();
        } else if (featuredFragment != null && transaction != null) {
            transaction = getChildFragmentManager().beginTransaction();
            transaction.show(featuredFragment);
            transaction.commit();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!getActivity().isFinishing()) {
            startLoader(SOURCE_LOADER);
        }
    }

    @Override
    public void onRefresh() {
        placeholderWebView.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = placeholderWebView.animate();
        animator.setDuration(600).alpha(1.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // A Handler created here uses the looper of the thread that runs the animation
                // callback, so loadFeeds runs on that thread after the callback returns.
                Handler h = new Handler();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        FeedsManager.getInstance().loadFeeds();
                    }
                });

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Resume is forwarded to the featured fragment, and this fragment becomes its page-count
     * listener. onPause() forwards pause and clears that listener again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The screen name for analytics comes from the DISPLAY_NAME argument, if arguments
            // were set.
            AnalyticsEvents.sendScreenName(bundle.getString("DISPLAY_NAME"));
        }
        if (featuredFragment != null) {
            featuredFragment.onResume();
            featuredFragment.countListener = this;
        }
        IntentFilter mFeedIntentFilter = new IntentFilter(
                "com.dranovio.attendee.FEEDS_UPDATED");
        // The local receiver listens for the FEEDS_UPDATED action and reloads feeds under the
        // lock.
        AttendeeApp.registerLocalReceiver(feedUpdateReceiver, mFeedIntentFilter);
        if (adapter != null) {
            // Rebinds the rows so that changes made while paused, such as saved usernames, are
            // shown.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AttendeeApp.unregisterLocalReceiver(feedUpdateReceiver);
        FeedsManager.getInstance().queueListener = this;
        if (featuredFragment != null) {
            featuredFragment.onPause();
            featuredFragment.countListener = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
        selectedFilters = null;
        if (feedCursor != null) {
            feedCursor.close();
        }

        featuredFragment = null;
    }

    /**
     * Projection for the source step; "type" is used to skip Twitter sources and "uid" is
     * collected into feedUids.
     */
    public interface SourceColumns {
        String[] sourceColumns = {
                "isFiltered",
                "uid",
                "feedURL",
                "type"
        };
    }

    /**
     * Projection for feed items; FeedAdapter reads its columns by name for each row.
     */
    public interface FeedColumns {
        String[] feedColumns = {
                "feedUid",
                "createdDate",
                "sequence",
                "liked",
                "mediaHeight",
                "mediaImageUrl",
                "mediaType",
                "mediaWidth",
                "message",
                "parentUid",
                "seen",
                "sourceURL",
                "title",
                "type",
                "uid",
                "userId",
                "ownerId",
                "comments"
        };
    }

    /**
     * Projection for the hashtag step, where only "uid" is read.
     */
    public interface FilterColumns {
        String[] filterColumns = {
                "hashtag",
                "uid",
                "isFiltered"
        };
    }

    /**
     * Has one row per feedCursor row and a single view type. Each row is an empty container that
     * is filled asynchronously once the related user rows have been fetched.
     */
    final class FeedAdapter extends RecyclerView.Adapter {


        public FeedAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feed_view_placeholder, parent, false);
            return new PlaceholderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PlaceholderViewHolder placeholderViewHolder = (PlaceholderViewHolder) holder;
            // Requery reopens a closed cursor so that binding can still read the row.
            if (feedCursor.isClosed()) {
                feedCursor.requery();
            }
            feedCursor.moveToPosition(position);
            final String uid = feedCursor.getString(
                    feedCursor.getColumnIndex("uid"));
            // Tags the container with the item uid so the async callback can tell whether this
            // holder has since been rebound to another row.
            placeholderViewHolder.placeholderLayout.setTag(uid);
            final String type = feedCursor.getString(
                    feedCursor.getColumnIndex("type"));
            final String message = feedCursor.getString(
                    feedCursor.getColumnIndex("message"));
            final String ownerId = feedCursor.getString(
                    feedCursor.getColumnIndex("ownerId"));
            final String userId = feedCursor.getString(
                    feedCursor.getColumnIndex("userId"));
            final String sourceURL = feedCursor.getString(
                    feedCursor.getColumnIndex("sourceURL"));
            final String title = feedCursor.getString(
                    feedCursor.getColumnIndex("title"));
            // createdDate is stored as epoch milliseconds.
            final Date createdDate = new Date(feedCursor.getLong(
                    feedCursor.getColumnIndex("createdDate")));
            final String mediaImageUrl = feedCursor.getString(
                    feedCursor.getColumnIndex("mediaImageUrl"));
            final boolean liked = feedCursor.getInt(
                    feedCursor.getColumnIndex("liked")) > 0;


            // Without an ownerId the item is the user's own post, so only the userId row is
            // fetched and no shared name is passed.
            if (TextUtils.isEmpty(ownerId)) {
                new CursorQuery(AttendeeContract.FeedUserContract.CONTENT_URI,
                                new String[]{
                                        "username",
                                        "name",
                                        "profileImageUrl"
                                },
                                "uid=?",
                                new String[]{
                                        String.valueOf(userId)
                                },
                                null)
                        .fetch().continueWith(new Continuation<Cursor, Object>() {
                    @Override
                    public Object then(Task<Cursor> task) {
                        if (task.isCompleted()) {
                            Cursor cursor = task.getResult();
                            if (cursor != null) {
                                // An RSS item has no user row; it is shown without one.
                                boolean hasUser = cursor.moveToFirst();
                                final String contentUsername = !hasUser ? null : cursor
                                        .getString(cursor.getColumnIndex
                                                ("username"));
                                final String name = !hasUser ? null : cursor
                                        .getString(cursor.getColumnIndex
                                                ("name"));
                                final String avatar = !hasUser ? null : cursor
                                        .getString(cursor.getColumnIndex
                                                ("profileImageUrl"));
                                // If the holder was rebound while the query ran, the result
                                // belongs to another row and is dropped.
                                if (!TextUtils.equals(uid, (String) placeholderViewHolder.placeholderLayout.getTag())) {
                                    cursor.close();
                                    return null;
                                }
                                // Views from the holder's earlier binding are removed before the
                                // new feed view is added.
                                placeholderViewHolder.placeholderLayout.removeAllViews();
                                placeholderViewHolder.placeholderLayout.addView
                                        (FeedViewFactory.createFeedView
                                                (FeedFragment.this.getActivity(),
                                                        uid,
                                                        contentUsername,
                                                        name,
                                                        title,
                                                        message,
                                                        type,
                                                        createdDate,
                                                        liked,
                                                        avatar,
                                                        mediaImageUrl,
                                                        sourceURL,
                                                        null));
                                cursor.close();
                            }
                        }

                        return null;
                    }
                });

            } else {
                // Shared post: resolve the owner's profile and the sharing user's name.
                new CursorQuery(AttendeeContract.FeedUserContract.CONTENT_URI,
                                new String[]{
                                        "uid",
                                        "username",
                                        "name",
                                        "profileImageUrl"
                                },
                                "uid IN (?,?)",
                                new String[]{
                                        userId,
                                        ownerId
                                },
                                null)
                        .fetch().continueWith(new Continuation<Cursor, Object>() {
                    @Override
                    public Object then(Task<Cursor> task) {
                        if (task.isCompleted()) {
                            Cursor cursor = task.getResult();
                            if (cursor != null) {
                                String contentUsername = "";
                                String name = "";
                                String avatar = "";
                                String sharedName = "";
                                // Starts before the first row so the loop below visits every row,
                                // including row 0.
                                cursor.moveToPosition(-1);
                                while (cursor.moveToNext()) {
                                    // The owner's row supplies the author fields shown on the
                                    // post, and the userId row only supplies the sharer's name.
                                    // Missing rows leave these fields as empty strings, not null.
                                    // When ownerId equals userId, only the owner branch matches.
                                    if (ownerId
                                            .equals(cursor.getString(cursor
                                                    .getColumnIndex("uid")))) {
                                        contentUsername = (cursor
                                                .getString(cursor.getColumnIndex("username")));
                                        name = (cursor
                                                .getString(cursor.getColumnIndex("name")));
                                        avatar = (cursor
                                                .getString(cursor.getColumnIndex("profileImageUrl")));

                                    } else if (userId
                                            .equals(cursor.getString(cursor
                                                    .getColumnIndex("uid")))) {
                                        sharedName = cursor
                                                .getString(cursor.getColumnIndex
                                                        ("name"));
                                    }
                                }
                                final String mContentUsername = contentUsername;
                                final String mName = name;
                                final String mAvatar = avatar;
                                final String mSharedName = sharedName;
                                // The same stale-holder check as above: a holder rebound to
                                // another uid ignores this result.
                                if (!TextUtils.equals(uid, (String) placeholderViewHolder.placeholderLayout.getTag())) {
                                    cursor.close();
                                    return null;
                                }
                                placeholderViewHolder.placeholderLayout.removeAllViews();
                                placeholderViewHolder.placeholderLayout.addView
                                        (FeedViewFactory
                                                .createFeedView(FeedFragment.this.getActivity(),
                                                        uid,
                                                        mContentUsername,
                                                        mName,
                                                        title,
                                                        message,
                                                        type,
                                                        createdDate,
                                                        liked,
                                                        mAvatar,
                                                        mediaImageUrl,
                                                        sourceURL,
                                                        mSharedName));
                                cursor.close();
                            }
                        }

                        return null;
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            // Zero rows until the first FEED_LOADER result is stored.
            return feedCursor != null ? feedCursor.getCount() : 0;
        }


    }

    /**
     * Holds the container that the async callbacks fill; its tag carries the bound item uid.
     */
    final class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout placeholderLayout;

        public PlaceholderViewHolder(View view) {
            super(view);
            placeholderLayout = (LinearLayout) view.findViewById(R.id.view_placeholder);

        }
    }
}
