/*
 * Shows the event's speakers as cards in an indexed RecyclerView, with a rotating sponsor banner
 * above them. The list can be narrowed by a dashboard filter expression, by choices made on the
 * filter screen, by search text and by a show-code spinner. On startup, onCreate runs first, then
 * onViewCreated, which turns the dashboard filter into filterPredicate and creates the adapter,
 * then onActivityCreated, which starts BANNER_LOADER; that loader's result updates bannerFilters
 * and then starts SPEAKER_LOADER. onCreateLoader builds the speaker selection from
 * filterPredicate, the mine/note/rate flags, uidList, searchText and showCodeFilter, and
 * onLoadFinished hands the new cursor to SpeakerAdapter and schedules SectionIndexBuilder. Search,
 * sort, filter-screen results (onActivityResult) and bubble removal (onSelect) each change this
 * shared state and then call reload(SPEAKER_LOADER), while the resumed flag gates the delayed and
 * timer work that touches the shared cursor.
 */
package com.dranovio.attendee.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ClickableHolder;
import com.dranovio.attendee.DashboardManager;
import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.LoginActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SettingsActivity;
import com.dranovio.attendee.SpeakerInfoActivity;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.model.ScreenConfig;
import com.dranovio.attendee.model.MenuItem2;
import com.dranovio.attendee.model.Section;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionColumns;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerAdditionalInfoContract;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerColumns;
import com.dranovio.attendee.provider.AttendeeContract.SpeakerContract;
import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.sync2.SpeakerSync;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.BubbleAdapter;
import com.dranovio.attendee.ui.BubbleItemAdapter;
import com.dranovio.attendee.ui.BubbleView;
import com.dranovio.attendee.ui.FilterCallback;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.FilterBubble;
import com.dranovio.attendee.ui.ItemLabels;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.ui.SpeakerCardLayout;
import com.dranovio.attendee.ui.SpeakerInfoLayout;
import com.dranovio.attendee.ui.WrapContentLinearLayoutManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BubbleAnimator;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.attendee.widgets.IndexableRecylerView;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the loader callbacks for both loader ids and as the swipe-refresh listener. It is also
 * the FilterCallback that onActivityResult passes to bubbleView.setOnBubbleClickListener.
 */
public class SpeakerListFragment extends Fragment implements LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, FilterCallback {
    /**
     * Negative loader ids. reload(), onCreateLoader and onLoadFinished compare against them to
     * tell the speaker query from the banner-filter query.
     */
    private static final int SPEAKER_LOADER = -1;
    private static final int BANNER_LOADER = -2;
    /**
     * Request code for the filter screen
     */
    private static final int FILTER_BANNER_REQUEST_CODE = 4444;
    /**
     * Argument key for the dashboard item's display name. onCreate stores the value for
     * buildFilterPredicate, which matches it against FILTER menu items, and onStart sends it as
     * the screen name.
     */
    private static final String DISPLAY_NAME = "DISPLAY_NAME";
    private final String logTag = SpeakerListFragment.class.getName();
    /**
     * Every search path builds an intent with this action and the queryItem extra and passes it to
     * handleSearchIntent, which ignores intents with any other action.
     */
    private final String queryAction = "android.intent.action.SEARCH";
    private final String queryItem = "query";
    /**
     * Content resolver of the application context. It runs the background queries in
     * querySpeakerUids and onSelect and registers the observer in onResume and onPause.
     */
    ContentResolver resolver;
    /**
     * Filter choices returned by FilterActivity. They are sent back to it when the filter screen
     * is reopened and are removed entry by entry in onSelect.
     */
    ConnectionStore selectedFilters;
    /**
     * Speaker uids collected from the pendingConnections of the selected filter entries;
     * onActivityResult and onSelect join them into uidList.
     */
    ArrayList<String> filteredUids;
    /**
     * Banner filter entries parsed from the first row of BANNER_LOADER's result. onViewCreated
     * starts it empty, and for each card the adapter looks up the SPK_MINE, SPK_RANK, SPK_NOTE and
     * SPK_ADD entries in it.
     */
    ConnectionStore bannerFilters;
    /**
     * Each true flag adds a mine, isNoteAdded or isRateAdded test to the speaker selection in
     * onCreateLoader. Any of these flags, filterActive, or a non-empty filteredUids switches the
     * filter icon to its reset form.
     */
    boolean mineOnly = false, noteOnly = false, rateOnly = false, filterActive;
    /**
     * Comma-separated quoted uids such as 'a','b' for an IN clause, or empty when there is no uid
     * restriction.
     */
    String uidList;
    protected AdBanner banner;
    ImageView adImage = null;
    /**
     * Set in onResume and cleared in onPause. The timer task copies it to a local and does nothing
     * when it is null, so ticks that arrive after a pause post no update.
     */
    Runnable bannerRunnable = null;
    /**
     * Trimmed search text whose single quotes handleSearchIntent has doubled, so it can sit inside
     * the LIKE literals of the speaker query.
     */
    CharSequence searchText = "";
    private SpeakerAdapter adapter;
    /**
     * Cursor last delivered by SPEAKER_LOADER. The adapter reads the same object. The fragment
     * closes it when a newer cursor arrives and again in onDestroy().
     */
    private Cursor cursor;
    private BubbleAdapter bubbleAdapter;
    private IndexableRecylerView recyclerView;
    private String displayName;
    /**
     * True while the fragment is resumed
     */
    private boolean resumed;
    private SpeakerObserver contentObserver;
    private BubbleView bubbleView;
    private FontAwesomeTextView expandButton;
    private FrameLayout bubbleContainer;
    private boolean bubbleExpanded = false;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noSpeakersLayout;
    private TextView noSpeakersLabel;
    private TextView stickyHeader;
    private RecyclerView.LayoutManager layoutManager;
    private ProgressBar progressBar;
    private Timer bannerTimer;
    /**
     * Show code chosen in the spinner; the value All adds no showCode test.
     */
    private String showCodeFilter = "All";
    /**
     * Raw text from the search view. The home and filter menu actions clear it and send an empty
     * search.
     */
    private String searchQuery = "";
    /**
     * Column used for ORDER BY, the card separators, the sticky header and the section index.
     * onActivityCreated sets it from a resource, and the sort dialog changes it.
     */
    private String sortColumn = "firstName";
    /**
     * Parallel lists of section letters and the row position where each section starts.
     * SectionIndexBuilder fills them, and the same list objects are handed to the index scroller.
     */
    private List sectionLetters = new ArrayList();
    private List sectionPositions = new ArrayList();
    /**
     * Login action of the guest dialog shown by SpeakerClickListener. It logs an analytics event,
     * then opens LoginActivity with CLEAR_TOP and NEW_TASK.
     */
    private DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            Context context = AttendeeApp.getAppContext();
            AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.speaker_category), context.getString(R.string.click), context.getString(R.string.login_button_speaker));
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };
    /**
     * filterPredicate is the SQL clause produced by buildFilterPredicate, empty when there is no
     * restriction. The two group fields each hold one quoted filter group uid and are passed to
     * FilterActivity.
     */
    private String filterPredicate = "", includedFilterGroup = "", excludedFilterGroup = "";
    /**
     * Static, so it outlives a single instance. onCreate(Bundle) and onDestroy() clear it. When it is non-empty
     * at menu setup, it is run once and then cleared.
     */
    private static String pendingSearch = "";

    /**
     * Displays banner image if there is a current banner, otherwise the AdImage View in GONE state
     */
    final void updateAdBanner() {
        // Runs on the UI thread, either directly from onResume or through bannerRunnable. A
        // detached fragment, which has no activity, takes the hide branch.
        if ((banner != null) && (getActivity() != null)) {
            adImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(banner.imageUrl, adImage);
        } else {
            adImage.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves selectedFilters, filteredUids and filterPredicate alone; callers clear or rebuild
     * those themselves.
     */
    private void resetFilters() {
        mineOnly = false;
        noteOnly = false;
        rateOnly = false;
        uidList = "";
    }

    /**
     * Builds the filter predicate for the dashboard item this page was opened from
     */
    private void buildFilterPredicate() {
        // Does nothing when the display name is empty or no dashboard config is loaded, so an
        // earlier filterPredicate stays in place. Otherwise it clears the predicate and scans
        // every item of every section.
        if (!TextUtils.isEmpty(displayName)) {
            ScreenConfig screenInfo = DashboardManager.getInstance().config;
            if (screenInfo != null) {
                List<Section> itemSections = screenInfo.sections;
                filterPredicate = "";
                if ((itemSections != null) && (itemSections.size() > 0)) {
                    boolean onlySpecials = false;
                    for (Section sec : itemSections) {
                        List<MenuItem2> itemList = sec.items;
                        for (MenuItem2 menuItem : itemList) {
                            // Each matching FILTER item overwrites the group fields and
                            // onlySpecials. When several items share the display name, the last
                            // one examined decides onlySpecials.
                            if ((menuItem != null) && (menuItem.displayName != null) && (menuItem.type != null) && (menuItem.displayName.equals(displayName)) && (menuItem.type.equals("FILTER"))) {
                                // Verify which type of group this is,i.e whether INCLUDE/EXCLUDE
                                if (menuItem.filterGroupStatus.equals("INCLUDE")) {
                                    includedFilterGroup = "'" + menuItem.filterGroupUid + "'";
                                } else if (menuItem.filterGroupStatus.equals("EXCLUDE")) {
                                    excludedFilterGroup = "'" + menuItem.filterGroupUid + "'";
                                }
                                String filter = menuItem.filterMasterUid;
                                if (!TextUtils.isEmpty(filter)) {
                                    // True when the expression holds anything besides parentheses
                                    // and spaces. For example, (A OR B) builds a predicate, while
                                    // ( ) leaves onlySpecials false and the predicate empty.
                                    onlySpecials = (!TextUtils.isEmpty(filter.replaceAll("[()]", "").trim()));
                                    if (onlySpecials) {// Contains normal filters
                                        filterPredicate = buildPredicate(filter);
                                    }
                                } else {
                                    onlySpecials = false;
                                }
                            }
                        }

                    }
                    // An expression that produced no clause falls back to a test against the
                    // literal uid NO_FILTER rather than leaving the list unrestricted. An empty or
                    // absent expression on the last match clears the predicate.
                    if (onlySpecials) {
                        if (filterPredicate.length() == 0) {
                            filterPredicate = " uid IN('NO_FILTER')";
                        }
                    } else {
                        filterPredicate = "";
                    }
                }
            }
        }
    }

    /**
     * Built in onCreate(Bundle) with a Handler from that thread, so onChange is delivered on that
     * thread's looper.
     */
    public final class SpeakerObserver extends ContentObserver {
        public SpeakerObserver(Handler handler) {
            super(handler);
        }

        /**
         * Change notices without a uri are forwarded with a null uri, which the two-argument
         * version ignores.
         */
        @Override
        public final void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        /**
         * Stops the refresh indicator when speaker data has been synced
         */
        @Override
        public final void onChange(boolean selfChange, Uri uri) {
            // The observer is registered with descendants included, yet only the exact notify uri
            // ends the swipe-refresh indicator.
            if ((uri != null) && (uri.equals(SpeakerContract.buildNotifyUri()))) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Clears the fragment's section lists at once; computeSections then fills them from the given
     * cursor after a delay. For the sorted titles Adams, Allen, Baker it produces letters A and B
     * at positions 0 and 2. A blank title starts no section, and the row after a blank one always
     * starts a new section, so Adams, blank, Allen gives A at 0 and A at 2. Digits are kept as
     * they are here, whereas the card separators and the sticky header show them as #.
     */
    private final class SectionIndexBuilder {
        Cursor cursor;

        SectionIndexBuilder(Cursor c) {
            sectionLetters.clear();
            sectionPositions.clear();
            this.cursor = c;
        }

        public final void computeSections() {
            // The Handler is bound to the calling thread's looper. When called from onLoadFinished
            // or onActivityCreated that is the main thread, so the walk and setSections run there
            // 500 ms later.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The cursor may be closed by a newer load or by onDestroy() during the delay, so
                    // resumed and isClosed are checked before any read.
                    if (resumed && (cursor != null) && (!cursor.isClosed()) && (cursor.getCount() > 0)) {
                        cursor.moveToFirst();
                        // Generate ArrayList of all section objects
                        if ((fragment().resumed) && (cursor != null)) {
                            cursor.moveToFirst();
                            int counter = 0;
                            fragment().sectionLetters.clear();
                            fragment().sectionPositions.clear();
                            do {
                                // Stops early if the fragment pauses mid-walk; the lists then hold
                                // only the sections found up to that row.
                                if (!fragment().resumed) {
                                    break;
                                }
                                int columnIndex = cursor.getColumnIndex(fragment().sortColumn);
                                String title = cursor.getString(columnIndex);
                                if (TextUtils.isEmpty(title) || title.trim().length() == 0) {
                                    counter++;
                                    continue;
                                }
                                char curChar = title.trim().charAt(0);
                                // Check if we need to add a new section
                                boolean bNewSection;
                                if (counter == 0) {
                                    bNewSection = true;
                                } else {
                                    // Steps back one row to compare first letters, then moves to
                                    // position counter before moveToNext. A previous row that is
                                    // null or blank always starts a section.
                                    cursor.moveToPrevious();
                                    String prevFieldStr = cursor.getString(columnIndex);
                                    bNewSection = (prevFieldStr == null) || (TextUtils.isEmpty(prevFieldStr.trim()))
                                            || (prevFieldStr.trim().charAt(0) != curChar);
                                }
                                cursor.moveToPosition(counter);
                                if (bNewSection) {
                                    fragment().sectionLetters.add(String.valueOf(curChar));
                                    fragment().sectionPositions.add(counter);
                                }
                                counter++;
                            } while (cursor.moveToNext());
                        }
                        // Passes the fragment's own lists, so a later SectionIndexBuilder that
                        // clears them also changes what the scroller holds.
                        recyclerView.indexScroller.setSections(sectionLetters, sectionPositions);
                    }
                }
            }, 500L);
        }

        final SpeakerListFragment fragment() {
            return SpeakerListFragment.this;
        }
    }

    /**
     * Binds one card per cursor row. onLoadFinished writes the new cursor and sectionColumn
     * straight into these fields and calls notifyDataSetChanged. The cursor is the same object as
     * the fragment's cursor field, so scrolling and clicks that reposition it affect the adapter
     * too.
     */
    public final class SpeakerAdapter extends RecyclerView.Adapter {
        Cursor cursor;
        /**
         * Index of sortColumn in the cursor, set by the constructor and by onLoadFinished; it
         * stays 0 when the constructor gets a null cursor.
         */
        int sectionColumn;
        /**
         * Decided once in the constructor and also passed to SpeakerInfoActivity. It stays false
         * when the ranking task gives no result within a second.
         */
        boolean ratingEnabled;


        public SpeakerAdapter(Cursor c) {
            cursor = c;
            if (c != null)
                sectionColumn = c.getColumnIndex(sortColumn);

            // Blocks the constructing thread, which is the UI thread when called from
            // onViewCreated, for up to 1000 ms. A timeout or an interrupt keeps the default false,
            // and a null result also sets false.
            Task<Boolean> speakerRatingTask = AttendeeApp.observeSpeakerRankingEnabled();
            try {
                if (speakerRatingTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {

                    if (speakerRatingTask.getResult() != null) {
                        ratingEnabled = speakerRatingTask.getResult().booleanValue();
                    } else {
                        ratingEnabled = false;
                    }
                }
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        @Override
        public final int getItemCount() {
            // A null or closed cursor, for instance before the first load or after onDestroy
            // closes it, reports zero rows instead of failing.
            if ((cursor != null) && (!cursor.isClosed())) {
                return cursor.getCount();
            }
            return 0;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.speaker_card_layout, parent, false);
            return new SpeakerViewHolder(listItem);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SpeakerViewHolder speakerViewHolder = (SpeakerViewHolder) holder;
            // Every read below depends on the shared cursor sitting on this row. If the row no
            // longer exists, nothing is bound and the holder keeps what it showed before.
            if (cursor.moveToPosition(position)) {
                String title = cursor.getString(sectionColumn);

                if (!TextUtils.isEmpty(title) && title.trim().length() > 0) {
                    // Separator letters come from the trimmed sort value, with any leading digit
                    // mapped to #. After Adams, Baker gets a B separator, while 3M followed by
                    // 9Lives shows none because both give #. Row 0 always gets a separator when
                    // its value is not blank, and a row after a blank value gets none.
                    char curChar = !Character.isDigit(title.trim().charAt(0)) ? title.trim().charAt(0) : '#';
                    // Check if we need to add a new section
                    boolean addSeparator = false;
                    if (position == 0) {
                        addSeparator = true;
                    } else {
                        cursor.moveToPrevious();
                        if ((cursor.getString(sectionColumn) != null)) {
                            String prevString = cursor.getString(sectionColumn).trim();
                            if (!TextUtils.isEmpty(prevString)) {
                                char previousChar = !Character.isDigit(prevString.charAt(0)) ? prevString.charAt(0) : '#';
                                if (previousChar != curChar) {
                                    addSeparator = true;
                                }
                            }
                        }
                    }
                    // Returns to this row after looking at the previous one; without this, the
                    // uid, names and flags read below would come from the wrong speaker.
                    cursor.moveToPosition(position);
                    if (addSeparator) {
                        speakerViewHolder.separatorText.setText(String.valueOf(curChar));
                        speakerViewHolder.separatorText.setVisibility(View.VISIBLE);
                    } else {
                        speakerViewHolder.separatorText.setVisibility(View.GONE);
                    }
                } else {
                    speakerViewHolder.separatorText.setVisibility(View.GONE);
                }

                // region Fetch Speakers Additional Data from Database
                final CursorQuery query = new CursorQuery(
                        SpeakerAdditionalInfoContract.CONTENT_URI,
                        SpeakerAdditionalInfoContract.PROJECTION,
                        "speakerUid=?",
                        new String[]{cursor.getString(cursor.getColumnIndex("uid"))},
                        null
                );

                query.fetch()
                        .continueWith(new Continuation<Cursor, Object>() {
                            @Override
                            public Object then(Task<Cursor> task) throws Exception {
                                final Cursor cursor = task.getResult();
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        String speakerAdditionalInfoJSON = cursor.getString(cursor.getColumnIndex("additionalInfo"));
                                        if (!TextUtils.isEmpty(speakerAdditionalInfoJSON)) {
                                            // Entries are added only while the extra-info layout
                                            // is hidden. The bind resets the layout to GONE
                                            // further down, and the first entry added makes it
                                            // visible.
                                            if (speakerViewHolder.cardLayout.infoLayout.speakersLayout.getVisibility() == View.GONE) {
                                                try {
                                                    JSONObject addInfoJSONObject = new JSONObject(speakerAdditionalInfoJSON);

                                                    int index = 1;
                                                    String jsonString;

                                                    // Entries are keyed "1", "2", ...; the loop ends when a key is missing
                                                    while ((jsonString = addInfoJSONObject.getString(String.valueOf(index))) != null) {
                                                        JSONObject currentObj = new JSONObject(jsonString);
                                                        speakerViewHolder.cardLayout.infoLayout.speakersLayout.setVisibility(View.VISIBLE);

                                                        // A field of the form label:value is split at its
                                                        // colons and the first two pieces are shown, so
                                                        // Role:Chair gives Role and Chair. A field without a
                                                        // colon is shown with an empty value.
                                                        if (currentObj.getString("field").contains(":")) {
                                                            speakerViewHolder.cardLayout.infoLayout.addItem(
                                                                    currentObj.getString("field").split(":")[0],
                                                                    currentObj.getString("field").split(":")[1],
                                                                    false
                                                            );
                                                        } else {
                                                            speakerViewHolder.cardLayout.infoLayout.addItem(
                                                                    currentObj.getString("field"),
                                                                    "",
                                                                    false
                                                            );
                                                        }

                                                        index++;
                                                    }
                                                } catch (JSONException e) {
                                                    // No more entries
                                                }
                                            }
                                        }
                                    }
                                }

                                if (cursor != null) {
                                    cursor.close();
                                }
                                return null;
                            }
                        });

                // endregion

                speakerViewHolder.cardLayout.setTitle(Html.fromHtml(cursor.getString(cursor.getColumnIndex("firstName")) + " " + cursor.getString(cursor.getColumnIndex("lastName"))).toString());
                speakerViewHolder.cardLayout.setSecondaryText(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("company"))) ? "" : Html.fromHtml(cursor.getString(cursor.getColumnIndex("company"))).toString());
                String photoUrl = cursor.getString(cursor.getColumnIndex("photoUrl"));
                SpeakerCardLayout cardLayout = speakerViewHolder.cardLayout;
                cursor.getString(cursor.getColumnIndex("uid"));
                SpeakerInfoLayout infoLayout = cardLayout.infoLayout;
                if (!TextUtils.isEmpty(photoUrl)) {
                    ImageLoader.loadImage(photoUrl, infoLayout.imageView, R.drawable.placeholder, R.drawable.placeholder);
                    infoLayout.imageView.setVisibility(View.VISIBLE);
                } else {
                    infoLayout.imageView.setVisibility(View.GONE);
                }

                // Only logged-in users get the primary colour on the add button; guests keep the
                // layout's colours.
                if (AttendeeApp.isLoggedIn()) {
                    speakerViewHolder.cardLayout.setAddButtonIconColor(SpeakerListFragment.this.getActivity().getResources().getColor(R.color.primary_color));
                    speakerViewHolder.cardLayout.setAddButtonTextColor(SpeakerListFragment.this.getActivity().getResources().getColor(R.color.primary_color));
                }

                // The flag columns are read as integers. The banner map below tests them for
                // exactly 1, while the button states test for any positive value.
                final int mine = cursor.getInt(cursor.getColumnIndex("mine"));
                final int rate = cursor.getInt(cursor.getColumnIndex("isRateAdded"));
                final int note = cursor.getInt(cursor.getColumnIndex("isNoteAdded"));

                // Maps a banner label to its link info for every banner filter that applies to
                // this speaker. That means the SPK_MINE, SPK_RANK and SPK_NOTE entries when the
                // matching flag is 1, and each SPK_ADD entry whose pendingConnections holds this
                // uid. Entries that share a label overwrite each other.
                Map<String, Link> customCategoryMap = new HashMap<String, Link>();

                if ((mine == 1) && (bannerFilters.containsEntryWithName("SPK_MINE"))) {
                    ConnectionStore.ConnectionEntry connectionEntry = bannerFilters.findEntryByName("SPK_MINE");
                    customCategoryMap.put(connectionEntry.label, connectionEntry.info);
                }

                if ((rate == 1) && (bannerFilters.containsEntryWithName("SPK_RANK"))) {
                    ConnectionStore.ConnectionEntry connectionEntry = bannerFilters.findEntryByName("SPK_RANK");
                    customCategoryMap.put(connectionEntry.label, connectionEntry.info);
                }

                if ((note == 1) && (bannerFilters.containsEntryWithName("SPK_NOTE"))) {
                    ConnectionStore.ConnectionEntry connectionEntry = bannerFilters.findEntryByName("SPK_NOTE");
                    customCategoryMap.put(connectionEntry.label, connectionEntry.info);
                }

                if (bannerFilters.containsEntryWithName("SPK_ADD")) {
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    for (ConnectionStore.ConnectionEntry entry : bannerFilters.findEntriesByName("SPK_ADD")) {
                        if (entry.pendingConnections.contains(uid)) {
                            customCategoryMap.put(entry.label, entry.info);
                        }
                    }
                }

                //ensure that the customCategoryMap has 4 entries
                if (customCategoryMap.size() < 4) {
                    int size = customCategoryMap.size();
                    for (int n = 0; n < (4 - size); n++) {
                        customCategoryMap.put(String.valueOf(n), null);
                    }
                }

                speakerViewHolder.cardLayout.setBannerCategory(customCategoryMap);

                //Rate card
                SpeakerCardLayout rateLayout = speakerViewHolder.cardLayout;
                boolean rated = rate > 0;
                String rateText = SpeakerListFragment.this.getResources().getString(R.string.rate);
                // The rate button is shown only when speaker ranking is enabled, and in the accent
                // colour once the speaker has been rated.
                if (ratingEnabled) {
                    if (rated) {
                        rateLayout.rateButton.setIconTopWithColor(rateLayout.getResources().getString(R.string.fa_rate_on), rateLayout.getContext(), Color.parseColor(AttendeeApp.getAccentColor()));
                        rateLayout.rateButton.setDrawableColor(Color.parseColor(AttendeeApp.getAccentColor()));
                    } else {
                        rateLayout.rateButton.setIconTopWithColor(rateLayout.getResources().getString(R.string.fa_rate_off), rateLayout.getContext(), rateLayout.getResources().getColor(R.color.icon_color));
                        rateLayout.rateButton.setDrawableColor(rateLayout.getResources().getColor(R.color.icon_color));
                    }
                    if (!TextUtils.isEmpty(rateText)) {
                        rateLayout.rateButton.setText(Html.fromHtml(rateText));
                    }
                    rateLayout.rateButton.setVisibility(View.VISIBLE);
                } else {
                    rateLayout.rateButton.setVisibility(View.GONE);
                }

                //notes
                SpeakerCardLayout noteLayout = speakerViewHolder.cardLayout;
                boolean noted = note > 0;
                String notesText = SpeakerListFragment.this.getResources().getString(R.string.notes);
                // The notes button is always shown, in the accent colour when a note exists.
                if (noted) {
                    noteLayout.noteButton.setIconTopWithColor(noteLayout.getResources().getString(R.string.fa_note), noteLayout.getContext(), Color.parseColor(AttendeeApp.getAccentColor()));
                    noteLayout.noteButton.setDrawableColor(Color.parseColor(AttendeeApp.getAccentColor()));
                } else {
                    noteLayout.noteButton.setIconTopWithColor(noteLayout.getResources().getString(R.string.fa_notes_hollow), noteLayout.getContext(), noteLayout.getResources().getColor(R.color.icon_color));
                    noteLayout.noteButton.setDrawableColor(noteLayout.getResources().getColor(R.color.icon_color));
                }
                if (!TextUtils.isEmpty(notesText)) {
                    noteLayout.noteButton.setText(Html.fromHtml(notesText));
                }

                //add
                SpeakerCardLayout addLayout = speakerViewHolder.cardLayout;
                String mySpeakersText = SpeakerListFragment.this.getResources().getString(R.string.mySpeakers);
                if (mine > 0) {
                    addLayout.addButton.setIconTopWithColor(addLayout.getResources().getString(R.string.fa_my_session_added), addLayout.getContext(), Color.parseColor(AttendeeApp.getAccentColor()));
                    addLayout.addButton.setDrawableColor(Color.parseColor(AttendeeApp.getAccentColor()));
                } else {
                    addLayout.addButton.setIconTopWithColor(addLayout.getResources().getString(R.string.fa_my_session), addLayout.getContext(), addLayout.getResources().getColor(R.color.icon_color));
                    addLayout.addButton.setDrawableColor(addLayout.getResources().getColor(R.color.icon_color));
                }
                if (!TextUtils.isEmpty(mySpeakersText)) {
                    addLayout.addButton.setText(Html.fromHtml(mySpeakersText));
                }

                // Hidden on every bind, so a recycled card does not show the previous speaker's
                // extra info. The lookup started above makes it visible again when it adds an
                // entry.
                speakerViewHolder.cardLayout.infoLayout.speakersLayout.setVisibility(View.GONE);

                // Four listeners carry the bound position. Each listener's onClick picks the
                // action from the id of the clicked view, and the tags record the same position.
                SpeakerClickListener infoClicked = new SpeakerClickListener(speakerViewHolder.rootView, position);
                SpeakerInfoLayout clickInfoLayout = speakerViewHolder.cardLayout.infoLayout;
                clickInfoLayout.mainLayout.setTag(Integer.valueOf(position));
                clickInfoLayout.mainLayout.setOnClickListener(infoClicked);

                SpeakerClickListener rateClicked = new SpeakerClickListener(speakerViewHolder.rootView, position);
                speakerViewHolder.cardLayout.rateButton.setTag(Integer.valueOf(position));
                speakerViewHolder.cardLayout.rateButton.setOnClickListener(rateClicked);

                SpeakerClickListener notesClicked = new SpeakerClickListener(speakerViewHolder.rootView, position);
                speakerViewHolder.cardLayout.noteButton.setTag(Integer.valueOf(position));
                speakerViewHolder.cardLayout.noteButton.setOnClickListener(notesClicked);

                SpeakerClickListener addClicked = new SpeakerClickListener(speakerViewHolder.rootView, position);
                speakerViewHolder.cardLayout.addButton.setTag(Integer.valueOf(position));
                speakerViewHolder.cardLayout.addButton.setOnClickListener(addClicked);
            }
        }

        /**
         * Handles the four card actions. As the popups' ResultListener, it also restarts the
         * speaker loader when a popup reports success, so the card flags are read again.
         */
        private final class SpeakerClickListener extends ClickableHolder implements PopupManager.ResultListener {
            public SpeakerClickListener(View itemView, int position) {
                super(itemView, position);
            }

            @Override
            public final void onClick(View v) {
                // Moves the shared cursor, which scrolling and binding also move, to the clicked
                // row before its uid is read.
                SpeakerAdapter.this.cursor.moveToPosition(position);
                // Guests may only open the details screen; every other button shows the login
                // prompt instead.
                if (AttendeeApp.isLoggedIn() || (v.getId() == R.id.mainLayout)) {
                    Bundle bundle = new Bundle();
                    String uid = SpeakerAdapter.this.cursor.getString(SpeakerAdapter.this.cursor.getColumnIndex("uid"));
                    bundle.putString("SPEAKER_UID", uid);

                    switch (v.getId()) {
                        case R.id.addButton: {
                            PopupManager popupManager = PopupManager.getInstance(SpeakerListFragment.this.getChildFragmentManager());
                            popupManager.show(PopupManager.DialogType.ADD_SPEAKER, bundle, this, position);
                            break;
                        }
                        case R.id.rateButton: {
                            //track in google analytics
                            Context context = AttendeeApp.getAppContext();
                            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.speaker_category), context.getString(R.string.quick_action), context.getString(R.string.speaker_rating), uid);

                            // The rate and notes popups receive the speaker uid both as
                            // SPEAKER_UID and as the SORT_VALUE for the speaker_uid column.
                            bundle.putString("SORT_COLUMN", "speaker_uid");
                            bundle.putString("SORT_VALUE", uid);
                            PopupManager popupManager = PopupManager.getInstance(SpeakerListFragment.this.getChildFragmentManager());
                            popupManager.show(PopupManager.DialogType.RATE_SPEAKER, bundle, this, position);
                            break;
                        }
                        case R.id.noteButton: {
                            //track in google analytics
                            Context context = AttendeeApp.getAppContext();
                            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.speaker_category), context.getString(R.string.quick_action), context.getString(R.string.speaker_notes), uid);

                            bundle.putString("SORT_COLUMN", "speaker_uid");
                            bundle.putString("SORT_VALUE", uid);
                            PopupManager popupManager = PopupManager.getInstance(SpeakerListFragment.this.getChildFragmentManager());
                            popupManager.show(PopupManager.DialogType.SPEAKER_NOTES, bundle, this, position);
                            break;
                        }
                        case R.id.mainLayout: {
                            // The details screen opens only for a non-empty uid. It receives the
                            // uid and the rating setting decided when the adapter was built, and
                            // the refresh indicator is stopped.
                            if (!TextUtils.isEmpty(uid)) {
                                //track in google analytics
                                Context context = AttendeeApp.getAppContext();
                                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.speaker_category), context.getString(R.string.click), context.getString(R.string.speaker_selection), uid);

                                final Intent intent = new Intent(SpeakerListFragment.this.getContext(), SpeakerInfoActivity.class);
                                intent.putExtra("uid", uid);
                                intent.putExtra("speaker_rating_enabled", SpeakerAdapter.this.ratingEnabled);
                                SpeakerListFragment.this.startActivity(intent);

                                refreshLayout.setRefreshing(false);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {    //Guest user dialogPopups
                    // The dialog's login action is loginClickListener; its cancel action has no
                    // listener.
                    new AlertDialogHelper(
                            SpeakerListFragment.this.getActivity(),
                            0,
                            null,
                            R.string.guest_login_title,
                            R.string.guest_login_message,
                            "",
                            0,
                            R.string.login,
                            R.string.cancel_button_text,
                            loginClickListener,
                            null
                    );
                }
            }

            @Override
            public final void onResult(boolean result, final int position) {
                // Only a positive result reloads the whole list through SPEAKER_LOADER, which
                // refreshes this card's flags along with every other card.
                if (result) {
                    SpeakerListFragment.this.reload(SPEAKER_LOADER);
                }
            }
        }

        public final class SpeakerViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            SpeakerCardLayout cardLayout;
            private TextView separatorText;


            /**
             * Looks up the card layout and the separator once per inflated row, so
             * onBindViewHolder can reuse them.
             */
            public SpeakerViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;
                cardLayout = (SpeakerCardLayout) rootView.findViewById(R.id.speakerCardLayout);
                cardLayout = (SpeakerCardLayout) rootView.findViewById(R.id.speakerCardLayout);
                separatorText = (TextView) rootView.findViewById(R.id.separatortext);
            }
        }
    }

    @Override
    public final void onLoadFinished(Loader loader, Object result) {
        // Both loaders deliver their cursors here and are told apart by loader id. For speakers,
        // the adapter is switched to the new cursor before the previous one is closed, because the
        // two share one object; closing first would leave the list reading a closed cursor.
        final Cursor data = (Cursor) result;
        int id = loader.getId();
        if (id == SPEAKER_LOADER) {
            adapter.cursor = data;
            adapter.sectionColumn = adapter.cursor.getColumnIndex(sortColumn);
            adapter.notifyDataSetChanged();
            if (cursor != null) {
                cursor.close();
            }
            cursor = data;

            if (data.getCount() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                final SectionIndexBuilder indexBuilder = new SectionIndexBuilder(
                        data
                );
                indexBuilder.computeSections();
            } else {
                recyclerView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(searchText)) {
                // The label turns doubled quotes back into single ones, so a stored search text
                // O''Brien is shown as 'O'Brien'.
                noSpeakersLabel.setText(getString(R.string.speakers_not_available_matching_label) + " '" + searchText.toString().replace("''", "'") + "'");
            } else {
                noSpeakersLabel.setText(R.string.speakers_not_available_label);
            }

            // Decides what an empty result shows. If no speaker sync has ever stored its last
            // update id and a sync is running, only the progress bar appears; otherwise the empty
            // label and layout do. When there are rows, all three are hidden and the list is
            // shown.
            boolean syncPending = ContentResolver.isSyncActive(
                    GenericAccountService.getAccount(), "com.dranovio.csattendee.e685a"
            );
            // The speaker sync stores its last update id once it has finished for the first time
            String lastUpdateId = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS).getString(SpeakerSync.class.getName() + "_lastUpdateId", null);

            if (adapter.cursor.getCount() > 0) {
                noSpeakersLabel.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noSpeakersLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                if (TextUtils.isEmpty(lastUpdateId) && syncPending) {
                    noSpeakersLabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    noSpeakersLayout.setVisibility(View.GONE);
                } else {
                    noSpeakersLabel.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    noSpeakersLayout.setVisibility(View.VISIBLE);
                }
            }

            // Schedules the section index for the delivered cursor. Its constructor clears the
            // section lists at once, so an empty result leaves them empty.
            final SectionIndexBuilder indexBuilder = new SectionIndexBuilder(
                    data
            );
            indexBuilder.computeSections();
        } else if (id == BANNER_LOADER) {
            // Read the banner filters in the background, then refresh the list on the UI thread
            Task.callInBackground(new Callable<ConnectionStore>() {
                @Override
                public ConnectionStore call() {
                    if ((data != null) && (!data.isClosed()) && (data.getCount() > 0) && (data.moveToFirst())) {
                        final String connectionStoreStr = data.getString(data.getColumnIndex("connectionStore"));
                        return ConnectionStore.fromJSONString(connectionStoreStr);
                    }
                    return null;
                }
            }).continueWith(new Continuation<ConnectionStore, Object>() {
                @Override
                public Object then(Task<ConnectionStore> task) {
                    if (task.getResult() != null) {
                        bannerFilters = task.getResult();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    reload(SPEAKER_LOADER);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

    }

    /**
     * Each optional clause is appended with a trailing AND; when no uid list follows, the last
     * five characters are cut off. For example, filterPredicate uid IN('a') with mineOnly gives
     * (uid IN('a')) AND mine =1 after the cut. With uidList 'x','y', the clause uid IN ('x','y')
     * ends the chain instead.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (id == SPEAKER_LOADER) {
            String selection = "";

            if (!filterPredicate.equals("")) {
                selection = "(" + filterPredicate + ") AND ";
            }
            if (mineOnly) {
                selection += "mine =1  AND ";
            }

            if (noteOnly) {
                selection += "isNoteAdded=1  AND ";
            }

            if (rateOnly) {
                selection += "isRateAdded=1  AND ";
            }

            if (!uidList.equals("")) {// filtering
                selection += "uid IN (" + uidList + ") ";
            } else {
                if (selection.length() > 5) {
                    selection = selection.substring(0, selection.length() - 5);
                }
            }

            // Non-empty values sort first, empty strings after them, and ties are ordered by the
            // column itself, so a company sort gives Acme, Zeta, then blank. A NULL value matches
            // neither WHEN branch, so the CASE yields NULL, which SQLite places before 0 in
            // ascending order.
            String sortOrder = "CASE WHEN LENGTH(" + sortColumn + ")>0 THEN 0 WHEN LENGTH(" + sortColumn + ")=0 THEN 1 END," + sortColumn;

            // searchText already has its quotes doubled and is matched against the full name and
            // the company. The showCode test is part of this clause, so a spinner choice other
            // than All narrows the list only while there is search text. Example: the text an with
            // All gives roughly ((firstName || ' ' || lastName LIKE '%an%' OR company LIKE '%an%')
            // AND 1=1).
            if (!TextUtils.isEmpty(searchText)) {
                if (selection.length() > 0) {
                    selection += " AND ";
                }
                selection += " ((firstName || ' ' || lastName LIKE '%" + searchText + "%' OR company LIKE '%" + searchText + "%') AND " + (!showCodeFilter.equals("All") ? "showCode='" + showCodeFilter + "'" : "1=1") + ")";
            }

            loader = new CursorLoader(
                    getActivity(),
                    SpeakerContract.CONTENT_URI,
                    SpeakerContract.PROJECTION,
                    selection,
                    null,
                    sortOrder
            );

        } else if (id == BANNER_LOADER) {     //Banner Loader
            // Banner rows are those flagged isBanner whose type contains SPK_. For guests the
            // SPK_MINE, SPK_NOTE and SPK_RANK types are also excluded, while logged-in users get
            // an empty NOT IN list, which excludes no type.
            String selection = "a.isBanner=1 AND a.type LIKE '%SPK_%'";    //Select only banner ads

            //only ads of the GEN and ADD types apply if the user is not logged in
            String typeClause = (AttendeeApp.isLoggedIn() ? "a.type NOT IN (" : "a.type NOT IN ('SPK_MINE','SPK_NOTE','SPK_RANK'") + ")";

            String where = "";
            if (selection.length() > 0) {
                where = " WHERE (" + selection + ")";
            }
            // The selection handed to the provider starts with WHERE and ends with the event id
            // placeholder. For a guest it reads WHERE (a.isBanner=1 AND a.type LIKE '%SPK_%') AND
            // (a.type NOT IN ('SPK_MINE','SPK_NOTE','SPK_RANK')) AND eventId = ?. The server
            // config's event id is bound to the placeholder, and rows are ordered by sequence.
            String fullWhere = typeClause.length() > 0
                    ? where.length() > 0 ? where + " AND (" + typeClause + ")" : where + " WHERE (" + typeClause + ")"
                    : where;

            loader = new CursorLoader(
                    getActivity(),
                    FilterMasterContract.buildGroupUidUri(),
                    FilterMasterColumns.PROJECTION,
                    fullWhere + " AND eventId = ?",
                    new String[]{ServerConfig.getInstance().eventId},
                    "sequence"
            );
        }
        return loader;
    }

    @Override
    public final void onLoaderReset(Loader loader) {

    }

    /**
     * Only inflates the layout and looks up views. onViewCreated and onActivityCreated, which run
     * after it, attach listeners and the adapter to these fields.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.speakers, container, false);
        recyclerView = (IndexableRecylerView) view.findViewById(R.id.speaker_recycler_view);
        adImage = (ImageView) view.findViewById(R.id.ad_imageview);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.speakerRefreshLayout);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_speakers);
        noSpeakersLabel = (TextView) view.findViewById(R.id.no_speakers_label);
        noSpeakersLayout = (RelativeLayout) view.findViewById(R.id.no_speakers_layout);
        stickyHeader = (TextView) view.findViewById(R.id.sticky_header_textview);
        bubbleView = (BubbleView) view.findViewById(R.id.bubble_layout);
        bubbleContainer = (FrameLayout) view.findViewById(R.id.bubble_expand_collapse);
        expandButton = (FontAwesomeTextView) view.findViewById(R.id.bubble_expand_btn);
        return view;
    }

    /**
     * Runs before onActivityCreated. Both filter stores start empty here, so bannerFilters stays
     * empty until BANNER_LOADER delivers, and buildFilterPredicate may block this thread while
     * querySpeakerUids runs. The adapter receives the fragment's cursor: null before the first
     * load, or the last delivered one when the view is recreated.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.enableIndex(true);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        stickyHeader.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        selectedFilters = new ConnectionStore();
        bannerFilters = new ConnectionStore();
        buildFilterPredicate();
        adapter = new SpeakerAdapter(cursor);
        bubbleAdapter = new BubbleItemAdapter(getContext());
        // A banner click hands the current banner to the host, which must be a HomeActivity for
        // these casts to succeed.
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((HomeActivity) getActivity()).setAdBanner(banner);
                ((HomeActivity) getActivity()).userClickAdBanner(v);
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Expects an arguments Bundle that carries DISPLAY_NAME. The observer's Handler binds
        // onChange to the thread running onCreate, and the static pendingSearch is cleared for
        // each new instance.
        super.onCreate(savedInstanceState);
        resolver = AttendeeApp.getAppContext().getContentResolver();
        setHasOptionsMenu(true);
        final Bundle arg = getArguments();
        this.displayName = arg.getString(DISPLAY_NAME);
        pendingSearch = "";
        filteredUids = new ArrayList<String>();
        this.uidList = "";
        contentObserver = new SpeakerObserver(
                new Handler()
        );
    }


    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu invalidation, so the listeners are set again each time. The menu must
        // contain the settings, sort, search and filter items; settings is made visible only for
        // logged-in users, and the other three always are.
        super.onPrepareOptionsMenu(menu);

        //setting the visibility of menu items to true
        if (AttendeeApp.isLoggedIn()) {
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        }
        menu.findItem(R.id.sort_order).setVisible(true);


        final MenuItem searchItem = menu.findItem(R.id.search_menu_item);

        final MenuItem filterItem = menu.findItem(R.id.filter_menu_item);
        // The reset icon marks any active filter state, including a non-empty filteredUids from
        // the filter screen.
        if ((mineOnly) || (noteOnly) || (filterActive) || (rateOnly) || (filteredUids.size() > 0)) {
            filterItem.setIcon(R.drawable.icon_actionbar_filter_reset_off);
        } else {
            filterItem.setIcon(R.drawable.icon_actionbar_filter_off);
        }
        menu.findItem(R.id.filter_menu_item).setVisible(true);

        // Collapsing the search view sends an empty query, which clears searchText and re-enables
        // the letter index.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                final Intent intent = new Intent(queryAction);
                intent.putExtra(queryItem, "");
                handleSearchIntent(intent);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        menu.findItem(R.id.search_menu_item).setVisible(true);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // Every text change runs a search and restarts the speaker loader, and a null query
        // repeats the previous searchQuery. Submitting only hides the keyboard and re-centres the
        // empty label, since the list already reflects the typed text.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (query != null) {
                    searchQuery = query;
                }
                performSearch(searchQuery);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager mgr = (InputMethodManager) SpeakerListFragment.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != mgr)
                    mgr.hideSoftInputFromWindow(SpeakerListFragment.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                noSpeakersLabel.setGravity(Gravity.CENTER);
                noSpeakersLabel.setPadding(0, 0, 0, 0);
                return true;
            }
        });

        // A pending search is applied once: the query is placed in the view and submitted, the
        // search is run, and the static value is cleared so later menu preparations do not repeat
        // it.
        if (!TextUtils.isEmpty(pendingSearch)) {
            searchQuery = pendingSearch;
            pendingSearch = "";
            searchView.setQuery(searchQuery, true);
            performSearch(searchQuery);
        }

    }

    /**
     * Searching goes through handleSearchIntent like every other path, then places the empty label
     * top-centred with 100 px of top padding. onQueryTextSubmit puts it back to centred with no
     * padding.
     */
    private void performSearch(final String query) {
        final Intent intent = new Intent(queryAction);
        intent.putExtra("query", query);
        handleSearchIntent(intent);

        noSpeakersLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        noSpeakersLabel.setPadding(0, 100, 0, 0);
    }

    /**
     * Resolves a filter master uid into either a list of speaker uids or a special predicate.
     * Returns {uidList, predicate, containsFilters}, an empty array if nothing matched, or null on failure.
     */
    private String[] querySpeakerUids(final String predicate, final String previousOperator) {
        final Capture<String[]> uidArrayRef = new Capture<String[]>();
        Task<Object> task = Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                Cursor cursor = resolver.query(FilterMasterContract.CONTENT_URI, FilterMasterColumns.PROJECTION, predicate + " AND type LIKE '%SPK_%'", null, null);

                if (cursor != null) {
                    String uidList = "";
                    String specialPredicate = "";
                    boolean containsFilters = false;
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        do {
                            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                            final String uid = cursor.getString(cursor.getColumnIndex("uid"));
                            final String type = cursor.getString(cursor.getColumnIndex("type"));
                            final boolean drillDown = (cursor.getLong(cursor.getColumnIndex("isDrillDown")) > 0L);

                            // containsFilters reflects only the last row: a special row sets it
                            // true, and a later uid row sets it false again.
                            if (!drillDown && !type.equals("SPK_ADD")) {
                                containsFilters = true;
                                switch (type) {
                                    case "SPK_MINE":
                                        specialPredicate = (previousOperator.contains("NOT")) ? "mine = 0 " : "mine = 1 ";
                                        break;
                                    case "SPK_NOTE":
                                        specialPredicate = (previousOperator.contains("NOT")) ? "isNoteAdded = 0" : "isNoteAdded = 1";
                                        break;
                                    case "SPK_RANK":
                                        specialPredicate = (previousOperator.contains("NOT")) ? "isRateAdded = 0" : "isRateAdded = 1";
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Speakers come from the filter-criteria uri for this uid, where a
                                // criteria row matches if its filterMasterUid or its uid equals
                                // the filter uid. Each speaker uid found is appended in quotes
                                // with a trailing comma.
                                String selection = "(c.filterMasterUid='" + uid + "' OR c.uid='" + uid + "')";
                                Uri uri = SpeakerContract.buildFilterCriteriaPathUri(uid);
                                Cursor ucursor = resolver.query(uri, SessionColumns.PROJECTION, selection, null, null);
                                if (ucursor != null) {
                                    Log.e(logTag, id + ":" + uid + ":" + ucursor.getCount());
                                    if (ucursor.getCount() > 0) {
                                        ucursor.moveToFirst();
                                        do {
                                            final String speakerUID = ucursor.getString(ucursor.getColumnIndex("uid"));
                                            uidList += "'" + speakerUID + "',";
                                        } while (ucursor.moveToNext());
                                    }
                                    ucursor.close();
                                }
                                containsFilters = false;
                            }
                        } while (cursor.moveToNext());
                    }

                    Log.e(logTag, "getSpeakerUids:" + uidList + "_" + specialPredicate + "_" + containsFilters);
                    cursor.close();
                    // Drops the trailing comma left by the append loop, so 's1','s2', becomes
                    // 's1','s2'.
                    if (uidList.length() > 0) {
                        uidList = uidList.substring(0, uidList.length() - 1);
                    } else {
                        uidList = "";
                    }

                    if (TextUtils.isEmpty(uidList) && TextUtils.isEmpty(specialPredicate)) {
                        uidArrayRef.set(new String[]{});
                    } else {
                        uidArrayRef.set(new String[]{uidList, specialPredicate, String.valueOf(containsFilters)});
                    }

                }
                return null;
            }
        });

        try {
            if (task.waitForCompletion(1L, TimeUnit.MINUTES) && task.isCompleted()) {
                Log.e(logTag, "**** Task has run: " + uidArrayRef.get());
                return uidArrayRef.get();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns a filter expression of filter master uids and operators into an SQL where clause
     */
    private String buildPredicate(String predicateString) {
        // Splits the expression on single spaces. After parentheses are removed, a token counts as
        // an operator when it contains NOT, OR, AND or IN anywhere; any other token is a filter
        // uid resolved through querySpeakerUids. The first operator without parentheses seen since
        // the last clause joins the next clause, falling back to the previous token, and NOT and
        // IN join with AND. Each uid lookup can block for up to a minute.
        String[] tokens = predicateString.split(" ");
        String finalWhereClause = "";
        String previousOperator = "";
        String nextOperator = "";
        for (final String str : tokens) {
            String temp = "";
            String token;
            if (!str.equals("")) {
                token = str.replaceAll("[()]", "").trim();
                if ((!token.contains("NOT")) && (!token.contains("OR")) && (!token.contains("AND")) && (!token.contains("IN"))) {
                    String predicate = " uid IN ('" + token + "')";
                    String[] uidArray = querySpeakerUids(predicate, previousOperator);
                    if (uidArray != null) {
                        if (uidArray.length > 1) {
                            String uidList = uidArray[0];

                            // check if uidlist is empty, if yes then use predicate
                            if (TextUtils.isEmpty(uidList)) {
                                // When there are no uids, the special predicate takes their place,
                                // for example isNoteAdded = 1.
                                uidList = uidArray[1]; // Change uid list to predicate
                            }

                            if (!TextUtils.isEmpty(uidList)) {
                                final boolean containsFilters = uidArray[2].equals("true");
                                if (containsFilters) {
                                    temp = str.replace(str, " (" + (TextUtils.isEmpty(uidList) ? "" : uidList) + ") ");
                                } else {
                                    // Drill-down uids become uid IN(...), or uid NOT IN(...) when
                                    // the token before was exactly NOT.
                                    if (previousOperator.equals("NOT")) {
                                        //Replace the curent str with "uid NOT IN(the uids)"
                                        temp = str.replace(str, "uid NOT IN(" + (TextUtils.isEmpty(uidList) ? "" : uidList) + ")");
                                    } else {
                                        //Replace the curent str with "uid IN(the uids)"
                                        temp = str.replace(str, "uid IN(" + (TextUtils.isEmpty(uidList) ? "" : uidList) + ")");
                                    }
                                }
                            } else {
                                temp = " (uid =-1)";
                            }
                        } else if (previousOperator.equalsIgnoreCase("NOT")) {
                            // Nothing matched after NOT, so the clause is always true
                            temp = "1=1";
                        }
                    }
                } else {
                    // Operator tokens attached to parentheses, such as (NOT, do not become
                    // nextOperator, though they still become previousOperator below.
                    if (!str.contains("(")
                            && !str.contains(")")) {
                        if (nextOperator.equals(""))
                            nextOperator = str;
                    }
                }
                // Example with A OR NOT B, where A is a drill-down filter for s1 and s2 and B is
                // an SPK_MINE filter. A gives (uid IN('s1','s2')); OR is kept as nextOperator, and
                // NOT only becomes previousOperator. B then resolves to mine = 0 and is joined
                // with OR, giving roughly (uid IN('s1','s2')) OR ((mine = 0)).
                if (temp.length() > 0) {
                    if (finalWhereClause.trim().length() > 0) {
                        if (nextOperator.equals("")) {
                            if (previousOperator.equals("NOT") || previousOperator.equals("IN")) {
                                temp = " AND " + "(" + temp + ")";
                            } else {
                                temp = " " + previousOperator + " (" + temp + ")";
                            }
                        } else {
                            if (nextOperator.equals("NOT") || nextOperator.equals("IN")) {
                                temp = " AND " + "(" + temp + ")";
                            } else {
                                temp = " " + nextOperator + " (" + temp + ")";
                            }
                        }
                        nextOperator = "";  //reset next operator
                    } else {
                        // The first clause is wrapped in parentheses and gets no joining operator.
                        temp = "(" + temp + ")";
                    }

                    finalWhereClause += temp + " ";
                }
            } else {
                // Empty tokens, which come from double spaces, keep the previous operator.
                token = previousOperator;
            }
            previousOperator = token;
        }
        // Drop the clause if it is not a valid predicate
        if ((finalWhereClause.trim().length() > 0) && (!ImageLoader.isValidPredicate(finalWhereClause))) {
            finalWhereClause = "";
        }
        Log.e(logTag, "FINAL_PREDICATE:" + finalWhereClause);
        return finalWhereClause.trim();
    }


    /**
     * Applies the search query carried by a search intent to the speaker list
     *
     * @param intent
     */
    private void handleSearchIntent(final Intent intent) {
        // Acts only on the search action. Single quotes are doubled so the text can sit inside SQL
        // string literals, so O'Brien becomes O''Brien. Non-blank text turns the letter index off
        // and blank text turns it back on. Every call logs an analytics event and restarts the
        // speaker loader, and every caller in this class supplies a non-null query extra.
        if (queryAction.equals(intent.getAction())) {
            // Tracker click event
            AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(getContext()), getString(R.string.ui_event_category), getString(R.string.button_press_action), getString(R.string.search_speaker_track_button));
            String searchQuery = intent.getStringExtra(queryItem).replaceAll("'", "''");
            if (searchQuery.trim().length() > 0) {
                recyclerView.enableIndex(false);
            } else {
                recyclerView.enableIndex(true);
            }
            searchText = searchQuery.trim();
            reload(SPEAKER_LOADER);
        }
    }

    /**
     * Expands the bubble area once the bubbles have been laid out, or hides it if there are none
     */
    @Override
    public final void onClear() {
        // Waits 500 ms so the bubble view has been measured. If it has a height and the bubbles
        // are folded, it runs the animation the expand button uses for unfolding and disables
        // pull-to-refresh; a zero height hides the bubble area. bubbleExpanded is left as it is.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bubbleView.getHeight() > 0) {
                    if (!bubbleExpanded) {
                        BubbleAnimator.animateHeight(
                                bubbleContainer,
                                bubbleView.getBubbleItemHeight(),
                                bubbleView.getHeight() + 60
                        );
                        refreshLayout.setEnabled(false);
                    }
                } else {
                    bubbleContainer.setVisibility(View.GONE);
                }
            }
        }, 500L);
    }

    /**
     * Result of the FilterActivity
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public final void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The background task replaces selectedFilters and empties uidList and filteredUids. It
        // also clears filterActive, turns each returned entry into a FilterBubble of label, key
        // and entry key, collects their pendingConnections, and rebuilds filterPredicate. The UI
        // thread waits up to a minute and then rebuilds uidList and the bubbles; after a timeout
        // or an interrupt nothing more happens.
        if ((requestCode == FILTER_BANNER_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            final Capture<List<ItemLabels>> bubbleList = new Capture<List<ItemLabels>>();
            final Capture<ArrayList<String>> selectedUids = new Capture<ArrayList<String>>();
            final Capture<Boolean> isSelected = new Capture<Boolean>(Boolean.valueOf(false));
            Task<Object> task = Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    ConnectionStore filters = data != null ? (ConnectionStore) data.getSerializableExtra("selectedFilters") : null;
                    uidList = "";
                    filteredUids = new ArrayList<String>();
                    filterActive = false;
                    if (filters != null) {
                        selectedFilters = filters;
                        List<ItemLabels> bubbles = new ArrayList<ItemLabels>();
                        ArrayList<String> uids = new ArrayList<String>();
                        for (String key : filters.getEntries().keySet()) {
                            ConnectionStore.ConnectionEntry entry = filters.getEntry(key);
                            bubbles.add(new FilterBubble(entry.label, key, entry.key));
                            uids.addAll(entry.pendingConnections);
                        }
                        bubbleList.set(bubbles);
                        selectedUids.set(uids);
                    }
                    buildFilterPredicate();
                    return null;
                }
            });

            try {
                if (task.waitForCompletion(1L, TimeUnit.MINUTES)) {
                    // Any returned uid marks the filter as applied. Uids shared by several entries
                    // stay duplicated, which the IN clause tolerates.
                    if ((selectedUids.get() != null) && (selectedUids.get().size() > 0)) {
                        isSelected.set(true);
                        if (filteredUids.size() > 0) {
                            filteredUids.retainAll(selectedUids.get());
                        } else {    // add all
                            filteredUids.addAll(selectedUids.get());
                        }
                    }

                    // Joins the uids as quoted, comma-separated values, so [s1, s2] gives
                    // 's1','s2'. An applied filter that matched nobody gets the single value
                    // 'NO_SPEAKER'.
                    if (filteredUids.size() > 0) {
                        for (int i = 0; i < filteredUids.size(); i++) {
                            uidList += "'" + filteredUids.get(i) + "',";
                        }
                    } else {
                        if ((isSelected.get())) {
                            uidList = "'NO_SPEAKER',";
                        } else {
                            uidList = "";
                        }
                    }

                    if (uidList.length() > 0)
                        uidList = uidList.substring(0, uidList.length() - 1);
                    else
                        uidList = "";
                    Log.e("Filter", "SPK*******filtr*******" + uidList);

                    // This branch does not reload: it hides the list and shows the empty label
                    // directly. The other branch reloads with the new uidList and redraws the menu
                    // so the filter icon updates.
                    if (isSelected.get() && (filteredUids.size() == 0)) {
                        //If filter has been processed and uid length is 0,that means no speakers have matched
                        uidList = "'NO_SPEAKER'";
                        noSpeakersLabel.setText(R.string.speakers_not_available_label);
                        noSpeakersLabel.setVisibility(View.VISIBLE);
                        noSpeakersLayout.setVisibility(View.VISIBLE);
                        stickyHeader.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        reload(SPEAKER_LOADER);
                        getActivity().supportInvalidateOptionsMenu();
                    }

                    // Shows the bubbles, whose clicks are reported to this fragment's
                    // FilterCallback methods. After 500 ms it plays the animation the expand
                    // button uses when folding and re-enables pull-to-refresh; bubbleExpanded is
                    // left as it is.
                    if (bubbleList.get() != null && bubbleList.get().size() > 0) {
                        bubbleView.setBubbleList(bubbleList.get());
                        bubbleView.setOnBubbleClickListener(this);
                        bubbleContainer.setVisibility(View.VISIBLE);

                        bubbleContainer.clearAnimation();
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        BubbleAnimator.expandView(
                                                bubbleContainer,
                                                bubbleView.getHeight() + 60,
                                                bubbleView.getBubbleItemHeight()
                                        );

                                        refreshLayout.setEnabled(true);
                                    }
                                },
                                500L
                        );
                    } else {
                        bubbleContainer.setVisibility(View.GONE);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onSelect(final ItemLabels label) {
        // The CLEAR ALL bubble empties the selected entries through the key-set iterator of the
        // map returned by getEntries. It then resets every filter, rebuilds the predicate, reloads
        // and redraws the menu.
        if (label.getPrimaryLabel().equals("CLEAR ALL")) {
            //clear all, easy enough
            Iterator<String> iterator = selectedFilters.getEntries().keySet().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
            resetFilters();
            bubbleAdapter.clear();
            filteredUids.clear();
            buildFilterPredicate();
            reload(SPEAKER_LOADER);
            getActivity().supportInvalidateOptionsMenu();
        } else {
            // Any other bubble is matched in the background against the master row of each
            // selected filter. The keys are copied first because removeEntry changes the store
            // during the loop.
            final Capture<Boolean> modified = new Capture<Boolean>(Boolean.valueOf(false));

            Task<Object> task = Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    List<String> copyOnWriteArrayList = new CopyOnWriteArrayList<String>();
                    copyOnWriteArrayList.addAll(selectedFilters.getEntries().keySet());
                    for (String key : copyOnWriteArrayList) {
                        Cursor cursor = resolver.query(FilterMasterContract.CONTENT_URI, FilterMasterColumns.PROJECTION, "uid=?", new String[]{key}, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                final String filterUid = cursor.getString(cursor.getColumnIndex("uid"));
                                final String type = cursor.getString(cursor.getColumnIndex("type"));
                                // SPK_MINE, SPK_NOTE, SPK_RANK and SPK_ADD bubbles must carry the
                                // filter uid itself as their secondary label. Date and session
                                // bubbles instead carry a dash-separated value that contains it.
                                switch (type) {
                                    case "SPK_MINE":
                                        if (label.getSecondaryLabel().equals(filterUid)) {
                                            mineOnly = false;
                                            selectedFilters.removeEntry(filterUid);
                                            modified.set(true);
                                        }
                                        break;
                                    case "SPK_NOTE":
                                        if (label.getSecondaryLabel().equals(filterUid)) {
                                            noteOnly = false;
                                            selectedFilters.removeEntry(filterUid);
                                            modified.set(true);
                                        }
                                        break;
                                    case "SPK_RANK":
                                        if (label.getSecondaryLabel().equals(filterUid)) {
                                            rateOnly = false;
                                            selectedFilters.removeEntry(filterUid);
                                            modified.set(true);
                                        }
                                        break;
                                    case "SPK_DATE":
                                        // Date bubbles have the form key-start-end, for example
                                        // F1-1000-2000. Speakers of sessions whose c.dateTime lies
                                        // strictly between 1000 and 2000 are passed to
                                        // removeEntryPoints with F1 and 1000-2000.
                                        if (label.getSecondaryLabel().contains(filterUid)) {
                                            String[] values = label.getSecondaryLabel().split("-");
                                            if (values.length == 3) {
                                                String whereClause = " c.dateTime>" + values[1] + " AND c.dateTime<" + values[2];
                                                Cursor c = resolver.query(
                                                        SpeakerContract.buildSessionPathUri(),
                                                        SpeakerColumns.PROJECTION,
                                                        whereClause,
                                                        new String[0],
                                                        " a.firstName"
                                                );

                                                if (c != null) {
                                                    getActivity();
                                                    ArrayList<String> uids = HomeActivity.getColumnValues("uid", c);
                                                    selectedFilters.removeEntryPoints(
                                                            values[0],
                                                            values[1] + "-" + values[2],
                                                            uids
                                                    );
                                                    modified.set(true);
                                                    c.close();
                                                }
                                            }
                                        }
                                        break;
                                    case "SPK_SES":
                                        // Session bubbles have the form key-session, for example
                                        // F2-S9. The speakers of session S9 are passed to
                                        // removeEntryPoints with F2 and S9.
                                        if (label.getSecondaryLabel().contains(filterUid)) {
                                            String[] values = label.getSecondaryLabel().split("-");
                                            if (values.length == 2) {
                                                Cursor c = resolver.query(
                                                        SpeakerContract.buildSessionPathUri(),
                                                        SpeakerColumns.PROJECTION,
                                                        "c.uid=?",
                                                        new String[]{values[1]},
                                                        null
                                                );

                                                if (c != null) {
                                                    getActivity();
                                                    ArrayList<String> uids = HomeActivity.getColumnValues("uid", c);
                                                    selectedFilters.removeEntryPoints(
                                                            values[0],
                                                            values[1],
                                                            uids
                                                    );
                                                    modified.set(true);
                                                    c.close();
                                                }
                                            }
                                        }
                                        break;
                                    case "SPK_ADD":
                                        if (label.getSecondaryLabel().equals(filterUid)) {
                                            selectedFilters.removeEntry(filterUid);
                                            modified.set(true);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            cursor.close();
                        }
                    }
                    return null;
                }
            });
            try {
                // State is rebuilt only after a successful change. uidList is built from the
                // pendingConnections of the remaining entries, and when no entries remain, every
                // filter is reset and the bubbles are cleared. Unlike onActivityResult, an empty
                // set of uids here lifts the uid restriction instead of using 'NO_SPEAKER'.
                if (task.waitForCompletion(1L, TimeUnit.MINUTES) && modified.get()) {
                    uidList = "";
                    filteredUids = new ArrayList<String>();
                    if (selectedFilters.getEntries().size() == 0) {
                        selectedFilters.getEntries().clear();
                        resetFilters();
                        bubbleAdapter.clear();
                        filteredUids.clear();
                    } else {
                        bubbleAdapter.removeItem(label);
                    }

                    for (String key : selectedFilters.getEntries().keySet()) {
                        filteredUids.addAll(selectedFilters.getEntry(key).pendingConnections);
                    }

                    if (filteredUids.size() > 0) {
                        for (int i = 0; i < filteredUids.size(); i++) {
                            uidList += "'" + filteredUids.get(i) + "',";
                        }
                    } else {
                        uidList = "";
                    }

                    if (uidList.length() > 0)
                        uidList = uidList.substring(0, uidList.length() - 1);
                    else
                        uidList = "";

                    getActivity().supportInvalidateOptionsMenu();
                    buildFilterPredicate();
                    reload(SPEAKER_LOADER);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, whether it is handled or not.
        switch (item.getItemId()) {
            // The home action clears an active search and redraws the menu.
            case android.R.id.home:
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    final Intent intent = new Intent(queryAction);
                    intent.putExtra(queryItem, searchQuery);
                    handleSearchIntent(intent);
                    getActivity().supportInvalidateOptionsMenu();
                }
                break;
            // Clears any search first, then opens the filter screen with the current selections,
            // page type 3 and the group uids. The result arrives in onActivityResult under
            // FILTER_BANNER_REQUEST_CODE.
            case R.id.filter_menu_item: {
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    final Intent intent = new Intent(queryAction);
                    intent.putExtra(queryItem, searchQuery);
                    handleSearchIntent(intent);
                    getActivity().supportInvalidateOptionsMenu();
                }
                Intent intent = new Intent(getActivity(), FilterActivity.class);
                intent.putExtra("selectedFilters", this.selectedFilters);
                intent.putExtra("filterPageType", 3);
                intent.putExtra("INCLUDED_FILTER_GROUP", this.includedFilterGroup);
                intent.putExtra("EXCLUDED_FILTER_GROUP", this.excludedFilterGroup);
                startActivityForResult(intent, FILTER_BANNER_REQUEST_CODE);
                break;
            }
            case R.id.settings_menu_item: {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case R.id.sort_order: {
                //track call in google analytics
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.speaker_category), context.getString(R.string.menu_selection), context.getString(R.string.speaker_sort));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.sort_speakers_by_label);

                int checkedItem;

                // Pre-checks the current sort column, with unknown values checking first name, and
                // logs which sort is current when the dialog opens.
                switch (sortColumn) {
                    case "firstName":
                        context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.speaker_category), context.getString(R.string.menu_selection), context.getString(R.string.first_name_speaker_sort));
                        checkedItem = 0;
                        break;
                    case "lastName":
                        context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.speaker_category), context.getString(R.string.menu_selection), context.getString(R.string.last_name_speaker_sort));
                        checkedItem = 1;
                        break;
                    case "company":
                        context = AttendeeApp.getAppContext();
                        AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.speaker_category), context.getString(R.string.menu_selection), context.getString(R.string.company_name_speaker_sort));
                        checkedItem = 2;
                        break;
                    default:
                        checkedItem = 0;
                        break;
                }

                String[] names = new String[]{getString(R.string.first_name_label), getString(R.string.last_name_label), getString(R.string.company_label)};

                // The dismiss listener, not the choice handler, restarts the speaker loader. It
                // also runs when the dialog is cancelled without a choice, in which case it
                // reloads with the unchanged column.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (adapter != null) {
                            reload(SPEAKER_LOADER);
                        }
                    }
                });

                // Choices 0, 1 and 2 map to firstName, lastName and company, the column names that
                // the sort order, card separators and index read.
                builder.setSingleChoiceItems(names, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                sortColumn = "firstName";
                                break;
                            case 1:
                                sortColumn = "lastName";
                                break;
                            case 2:
                                sortColumn = "company";
                                break;
                            default:
                                break;
                        }
                    }
                });

                builder.show();
                break;
            }
            default:
                break;
        }

        return true;
    }

    @Override
    public final void onStart() {
        // Sends the screen name from the arguments before the superclass start.
        AnalyticsEvents.sendScreenName(getArguments().getString(DISPLAY_NAME));
        super.onStart();
    }

    /**
     * Restarts the given loader if it is running, otherwise initialises it.
     */
    public final void reload(int loaderId) {
        // Does nothing once the activity is gone or finishing. A missing or reset loader is
        // initialised and an existing one is restarted; forceLoad is called in both cases so a new
        // query is requested, and its result arrives in onLoadFinished.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Loader l = getLoaderManager().getLoader(loaderId);
            if (l == null || l.isReset()) {
                getLoaderManager().initLoader(loaderId, null, this).forceLoad();
            } else {
                getLoaderManager().restartLoader(loaderId, null, this).forceLoad();
            }
        }

    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each call sets sortColumn from the resource flag, replacing both the field's default and
        // any earlier choice made in the dialog.
        this.sortColumn = getResources().getBoolean(R.bool.isLastNameSortingEnabled) ? "lastName" : "firstName";
        bubbleView.setAdapter(bubbleAdapter);

        bubbleView.setBubbleLayoutRes(R.layout.bubble_item);
        bubbleView.setBubbleBackgroundColor(getActivity().getResources().getColor(R.color.primary_color));
        bubbleView.setBubbleBackgroundColorSelected(getActivity().getResources().getColor(R.color.translucent_gray));

        // Toggles the bubble area. Folding shows the down arrow and re-enables pull-to-refresh,
        // unfolding shows the up arrow and disables it, and bubbleExpanded is flipped last.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bubbleContainer.clearAnimation();
                if (bubbleExpanded) {
                    expandButton.setSymbol(getResources().getString(R.string.fa_down_arrow));
                    BubbleAnimator.expandView(
                            bubbleContainer,
                            bubbleView.getHeight() + 60,
                            bubbleView.getBubbleItemHeight()
                    );

                    refreshLayout.setEnabled(true);
                } else {
                    expandButton.setSymbol(getResources().getString(R.string.fa_up_arrow));
                    BubbleAnimator.animateHeight(
                            bubbleContainer,
                            bubbleView.getBubbleItemHeight(),
                            bubbleView.getHeight() + 60
                    );

                    refreshLayout.setEnabled(false);
                }

                bubbleExpanded = !bubbleExpanded;
            }
        });

        recyclerView.setHasFixedSize(true);
        refreshLayout.setOnRefreshListener(this);

        recyclerView.setLayoutManager(layoutManager);

        // Pull-to-refresh is allowed only at the top of the list: after a scroll-state change when
        // the first child's top is 0, and while scrolling when the first visible position is 0.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                int topRowVerticalPosition = (recyclerView == null || recyclerView.getChildCount() == 0) ? 0 : recyclerView.getChildAt(0).getTop();
                                refreshLayout.setEnabled(topRowVerticalPosition == 0);
                            }

                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                                int position = ((WrapContentLinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                                refreshLayout.setEnabled(position == 0);
                                // Exceptions from the cursor, including a null cursor before the
                                // first load, go to the catch below, which reloads the speakers.
                                try {
                                    // Past the first row, the sticky header shows the first
                                    // character of the top row's sort value, or # for a digit; at
                                    // row 0 it hides. This moves the shared cursor, which
                                    // onBindViewHolder repositions before reading.
                                    if (cursor.getCount() > 0) {
                                        if ((position > 0) && (!cursor.isClosed())) {
                                            stickyHeader.setVisibility(View.VISIBLE);
                                            cursor.moveToPosition(position);

                                            //get the section from the current record.

                                            String text = cursor.getString(cursor.getColumnIndex(sortColumn));
                                            if (!TextUtils.isEmpty(text)) {
                                                if (Character.isDigit(text.charAt(0))) {
                                                    stickyHeader.setText("#");
                                                } else {
                                                    stickyHeader.setText(
                                                            String.valueOf(
                                                                    text.charAt(0)
                                                            )
                                                    );
                                                }
                                            }

                                        } else {
                                            stickyHeader.setVisibility(View.GONE);
                                        }
                                    }

                                    // Any scroll folds bubbles that are unfolded.
                                    if (bubbleExpanded) {
                                        bubbleExpanded = false;

                                        expandButton.setSymbol(getResources().getString(R.string.fa_down_arrow));
                                        BubbleAnimator.expandView(
                                                bubbleContainer,
                                                bubbleView.getHeight() + 60,
                                                bubbleView.getBubbleItemHeight()
                                        );
                                    }
                                } catch (Exception exception) {
                                    // The cursor may already be closed, so reload it
                                    reload(SPEAKER_LOADER);
                                }
                            }
                        }

        );
        // The adapter is attached last. The index is then computed for any existing cursor and
        // BANNER_LOADER is started, and the speaker loader is started from that loader's result.
        recyclerView.setAdapter(adapter);
        recyclerView.enableIndex(true);
        final SectionIndexBuilder indexBuilder = new SectionIndexBuilder(cursor);
        indexBuilder.computeSections();
        reload(BANNER_LOADER);
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves nothing beyond the superclass state, so search text, filters and the sort choice
        // are not kept across recreation.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Swipe to refresh: requests an immediate sync of the speaker data
     */
    @Override
    public final void onRefresh() {
        // Asks SyncHelper for an immediate speaker sync. The refresh spinner stops when
        // SpeakerObserver sees the speaker notify uri, on pause, or when a speaker is opened.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_SPEAKER_FLAGS_WEBACTION", true);
        SyncHelper.requestInstantRefresh(bundle);
    }

    /**
     * Rotation has changed,so update the ui
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only when the host handles configuration changes itself. Landscape centres the
        // banner inside its view and portrait stretches it to fill. In both cases unfolded bubbles
        // are folded, pull-to-refresh is re-enabled and bubbleExpanded is cleared.
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (bubbleExpanded) {
                expandButton.setSymbol(getResources().getString(R.string.fa_down_arrow));
                BubbleAnimator.expandView(
                        bubbleContainer,
                        bubbleView.getHeight() + 60,
                        bubbleView.getBubbleItemHeight()
                );

                refreshLayout.setEnabled(true);

                bubbleExpanded = !bubbleExpanded;
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adImage.setScaleType(ImageView.ScaleType.FIT_XY);
            if (bubbleExpanded) {
                expandButton.setSymbol(getResources().getString(R.string.fa_down_arrow));
                BubbleAnimator.expandView(
                        bubbleContainer,
                        bubbleView.getHeight() + 60,
                        bubbleView.getBubbleItemHeight()
                );

                refreshLayout.setEnabled(true);

                bubbleExpanded = !bubbleExpanded;
            }
        }
    }

    /**
     * Registers the observer and schedules the banner rotation
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so refresh notices are handled only while
        // the fragment is resumed.
        resolver.registerContentObserver(
                SpeakerContract.buildNotifyUri(),
                true,
                contentObserver
        );
        resumed = true;
        // Banner
        SponsorManager.getInstance();
        // When a banner exists it is shown at once. With more than one sponsor, a timer is
        // scheduled if none exists; it fires immediately and then every banner_rotation_duration
        // milliseconds. On each tick, while the fragment is resumed and attached, it takes the
        // next sponsor on the timer thread and posts updateAdBanner to the UI thread. A single
        // sponsor is shown without a timer, and no sponsor hides the image.
        banner = SponsorManager.nextSponsor();
        if (banner != null) {
            bannerRunnable = new Runnable() {
                @Override
                public void run() {
                    updateAdBanner();
                }
            };
            TimerTask rotationTask = new TimerTask() {
                @Override
                public void run() {
                    Runnable runnable = bannerRunnable;
                    if (resumed && (runnable != null) && (getActivity() != null)) {
                        banner = SponsorManager.nextSponsor();
                        getActivity().runOnUiThread(runnable);
                    }
                }
            };

            SponsorManager.getInstance();
            if (SponsorManager.getSponsorCount() > 1) {
                if (bannerTimer == null) {
                    bannerTimer = new Timer();
                    bannerTimer.schedule(rotationTask, 0L, getResources().getInteger(R.integer.banner_rotation_duration));
                    updateAdBanner();
                }
            } else {
                updateAdBanner();
            }
        } else {
            adImage.setVisibility(View.GONE);
        }

        // The activity's progress indicator shows only while a sync is pending, the list is empty
        // and the network is up. Otherwise the list is shown and both progress indicators are
        // hidden.
        if ((AttendeeApp.getPendingSync()) && (adapter.getItemCount() == 0) && (AttendeeApp.isNetworkAvailable())) {
            getActivity().setProgressBarVisibility(true);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            getActivity().setProgressBarVisibility(false);
        }

        // The show-code spinner appears only when the server config lists more than one code.
        // Descriptions come from the Settings preferences key showCodeDesc_ plus the code, empty
        // if absent. All is appended to both lists so their positions match: codes A,B give codes
        // [A, B, All] and labels [descA, descB, All]. The spinner view is inserted as the first
        // child of the fragment's root view.
        if (ServerConfig.getInstance().showCodes != null) {
            final String showCodes[] = ServerConfig.getInstance().showCodes.split(",");
            final List<String> codesList = new ArrayList<String>();
            final List<String> descriptionList = new ArrayList<String>();
            if (showCodes.length > 1) {
                codesList.addAll(Arrays.asList(showCodes));
                SharedPreferences prefs = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
                for (String str : codesList) {
                    descriptionList.add(prefs.getString("showCodeDesc_" + str, ""));
                }
                descriptionList.add("All");
                codesList.add("All");
                LayoutInflater li = LayoutInflater.from(getContext());
                View view = li.inflate(R.layout.colocation_view, (ViewGroup) getView(), false);
                // The spinner of an earlier resume gives way to this one.
                ((ViewGroup) getView()).removeView(getView().findViewById(R.id.colocationspinner));
                ((ViewGroup) getView()).addView(view, 0);
                Spinner spinner = (Spinner) view.findViewById(R.id.colocationspinner);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, descriptionList.toArray(new String[descriptionList.size()]));
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Maps the chosen position back to the code list and reloads the speakers.
                        showCodeFilter = codesList.get(i);
                        reload(SPEAKER_LOADER);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                spinner.setAdapter(arrayAdapter);
                // The show picked before, at first "All", stays picked.
                spinner.setSelection(codesList.indexOf(showCodeFilter));

            }
        }


    }

    /**
     * Cancel any running banner timer
     */
    @Override
    public final void onPause() {
        // Undoes onResume by unregistering the observer, dropping the runnable and cancelling the
        // timer. The timer reference is cleared because a cancelled java.util.Timer cannot
        // schedule again, and onResume creates a new one only when the reference is null. resumed
        // goes false so pending section walks and timer ticks skip their work.
        resolver.unregisterContentObserver(contentObserver);
        if (bannerRunnable != null)
            bannerRunnable = null;
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
        super.onPause();
        resumed = false;
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
            refreshLayout.destroyDrawingCache();
            refreshLayout.clearAnimation();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clears the static pendingSearch so a later instance does not inherit it, then closes the
        // last cursor. The adapter shares that object, so it then reports zero rows.
        resumed = false;
        pendingSearch = "";
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
    }

}
