/*
 * Shows one attendee's profile and lets the current user send, cancel, accept, decline, block,
 * unblock or remove a connection with them, or open a chat. onCreate reads the attendee's token
 * and uid from the intent and waits up to one second for the approved-connection limit. After a
 * one-second delay it adds a collapsing header, queries the attendee row and starts the filter
 * loader. The `status` field, read from the local connection table by refreshActionButtons,
 * decides which action buttons appear, both in the card and in the header. handleActionClick
 * confirms through a popup, writes one dirty connection row in a batch, then starts a connection
 * sync when online while touches are blocked until onComplete.
 */
package com.dranovio.attendee;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.ConnectionListAction;
import com.dranovio.attendee.ui.AttendeeButton;
import com.dranovio.attendee.ui.CategoryClass;
import com.dranovio.attendee.ui.CustomAppBarLayout;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.IconDrawable;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Serves as loader callback for two cursor loaders, as click listener for the card action buttons,
 * score layouts and profile views, and as ResultListener so onComplete can end the sync overlay
 * started by handleActionClick.
 */
public class ProfileActivity extends BaseToolbarActivity implements android.support.v4.app.LoaderManager.LoaderCallbacks, PopupMenu.OnMenuItemClickListener, View.OnClickListener, ResultListener {
    @Override
    public final int getLayoutResId() {
        // Every findViewById call in onCreate assumes the ids of this layout, so a changed layout
        // must keep them or those lookups return null.
        return R.layout.profile_activity;
    }

    private static final String TAG = "ProfileActivity";
    /**
     * Batch for handleActionClick's confirmed write. It is cleared before the connection lookup
     * and again after applyBatch, so at apply time it holds exactly the single insert or update
     * built in the popup callback.
     */
    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    ContentResolver contentResolver;

    /**
     * Overwritten in onCreate by the "token" extra, which is null when the extra is absent; every
     * later check goes through TextUtils.isEmpty, so null and "" behave the same, and "-1" is also
     * treated as no token.
     */
    String token = "";
    private String uid = "";
    String nameAlias;

    String firstName, lastName;

    ArrayList<String> demographicItems = new ArrayList<>();
    ArrayList<String> productItems = new ArrayList<>();
    ArrayList<String> sessionItems = new ArrayList<>();
    LinearLayout twitterLayout, facebookLayout, noMatchLayout;
    TextView bioLabel;
    ImageView twitterImage, facebookImage, profileImage;
    TextView twitterUser, facebookUser, twitterButton, facebookButton;
    TextView nameView, initialsView;
    LinearLayout detailLayout;
    String company, city, state, country, jobTitle;
    private TextView recommendedTitle;
    CardView bioCard, detailCard, progressCard, socialCard, actionCard;
    private CardView settingsCard, qrCard;
    NestedScrollView scrollView;
    /**
     * Fields other than exhMatchingEnabled start as Java's default false; hasFirstName and
     * hasLastName decide what showName prints, and exhMatchingEnabled lets a product score count
     * in bindProfile.
     */
    boolean hasFirstName, hasLastName, exhMatchingEnabled = false;

    String photoUrl;
    View headerView;
    String initials = "";
    /**
     * isBusy makes onBackPressed do nothing while true; invokeDetailFlag keeps the intent flag for
     * which onCreate sets RESULT_OK up front.
     */
    private boolean isBusy, invokeDetailFlag;
    /**
     * refreshActionButtons and animateHeader read this to place the action buttons: false shows
     * them in actionCard, true shows them in headerView instead, never both.
     */
    boolean isCollapsed = false;
    private LinearLayout detailView;
    private ProgressBar actionProgress, detailProgress;
    private FrameLayout frameLayout;
    ProgressBar demoScoreBar, productScoreBar, sessionScoreBar;
    String email;

    private AttendeeButton headerButtonOne, headerButtonTwo, headerButtonThree, headerButtonFour, buttonOne, buttonTwo, buttonThree, buttonFour;
    private TextView noMatchLabel;
    RecyclerView recyclerView;

    String profileBio;

    /**
     * The five show*Filter flags gate which fields matchDemographics compares, and onLoadFinished
     * sets all five false once profile display config exists; attendeeHasScores gates the three
     * match queries in bindProfile.
     */
    boolean shareContactInfo, sessionListEnabled, showTitleFilter, showCompanyFilter, showCityFilter, showStateFilter, showCountryFilter, attendeeHasScores;

    TextView demoScoreView, productScoreView, sessionScoreView;
    LinearLayout demoProgressLayout, productProgressLayout, sessionProgressLayout;
    private FrameLayout detailsHider;
    private RelativeLayout relativeLayout;
    /**
     * Attendee row used by bindProfile and as the uid fallback in handleActionClick; it must be
     * positioned on a row before handleActionClick reads it, and onDestroy closes it if still
     * open.
     */
    Cursor profileCursor;
    private CategoryClass categoryView;
    /**
     * One adapter serves three lists; onClick and matchDemographics swap which list it points at
     * by assigning adapter.items.
     */
    ProfileAdapter adapter;
    private TextView connectionStatusView;


    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        pendingOperations.clear();
        // Resolver from the application context; handleActionClick uses it for the existence
        // checks, applyBatch and notifyChange.
        contentResolver = AttendeeApp.getAppContext().getContentResolver();


        if (getSupportActionBar() != null) {
            getSupportActionBar();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Profile");
        }

        // getStringExtra returns null when the extra is absent; token is preferred over uid
        // wherever the attendee row is looked up, unless it is empty or "-1".
        token = getIntent().getStringExtra("token");
        uid = getIntent().getStringExtra("uid");

        exhMatchingEnabled = getIntent().getBooleanExtra("exh_matching_enabled", false);
        sessionListEnabled = getIntent().getBooleanExtra("SESSION_LIST_ENABLED_FLAG", false);

        // Setting RESULT_OK here means the caller receives OK however the activity is closed,
        // unless the result is replaced later.
        invokeDetailFlag = getIntent().getBooleanExtra("invokeProfileDetailFlag", false);
        if (invokeDetailFlag) {
            setResult(RESULT_OK);
        }
        attendeeHasScores = getIntent().getBooleanExtra("attendeeHasScores", false);

        // The passed name and the "image" extra, used as initials text, are shown straight away
        // with the photo hidden, and stay until the attendee row is bound.
        String attendeeName = getIntent().getStringExtra("name");
        String attendeeInitials = getIntent().getStringExtra("image");

        profileData = new ConnectionStore();
        // The wait below happens inside onCreate on the main thread, so opening the screen can
        // pause for up to one second; the value is read later by handleActionClick.
        bolts.Task<Integer> taskWrapper = AttendeeApp.observeFriendRequestLimit();

        if (taskWrapper != null) {
            try {
                // attendeeLimitCount takes the query's value once it has finished. Otherwise, including
                // after an InterruptedException, it keeps its default of 1000.
                if (taskWrapper.waitForCompletion(1000L, TimeUnit.MILLISECONDS) && taskWrapper.getResult() != null) {
                    attendeeLimitCount = taskWrapper.getResult();
                    Log.e("ProfileActivity", "Yeah it kind of worked!!" + attendeeLimitCount);
                }
            } catch (InterruptedException ignore) {
            }
        }

        frameLayout = (FrameLayout) findViewById(R.id.attendee_frame_layout);
        actionProgress = (ProgressBar) findViewById(R.id.attendee_action_progress);
        detailProgress = (ProgressBar) findViewById(R.id.detail_progress_view);
        detailView = (LinearLayout) findViewById(R.id.profile_detail_view);
        twitterLayout = (LinearLayout) findViewById(R.id.connect_twitter);
        facebookLayout = (LinearLayout) findViewById(R.id.connect_fb);
        nameView = (TextView) findViewById(R.id.profile_name);
        profileImage = (ImageView) findViewById(R.id.profile_image_view);
        initialsView = (TextView) findViewById(R.id.profile_txt_view);
        twitterUser = (TextView) findViewById(R.id.twitter_user);
        twitterImage = (ImageView) findViewById(R.id.twitter_img);
        facebookImage = (ImageView) findViewById(R.id.fb_img);
        twitterButton = (TextView) findViewById(R.id.twitter_login_button);
        facebookButton = (TextView) findViewById(R.id.fb_login_button);
        facebookUser = (TextView) findViewById(R.id.fb_user);
        scrollView = (NestedScrollView) findViewById(R.id.attendee_profile_scroll_view);
        detailsHider = (FrameLayout) findViewById(R.id.details_container_hider);
        settingsCard = (CardView) findViewById(R.id.profile_setting_card_view);
        progressCard = (CardView) findViewById(R.id.progress_card_view);
        socialCard = (CardView) findViewById(R.id.social_info_card_view);
        qrCard = (CardView) findViewById(R.id.qr_card_view);
        detailCard = (CardView) findViewById(R.id.profile_detail_card);
        bioCard = (CardView) findViewById(R.id.bio_card_view);
        bioLabel = (TextView) findViewById(R.id.bio_label);
        actionCard = (CardView) findViewById(R.id.profile_action_card_view);
        buttonOne = (AttendeeButton) findViewById(R.id.action_one_btn);
        buttonTwo = (AttendeeButton) findViewById(R.id.action_two_btn);
        buttonThree = (AttendeeButton) findViewById(R.id.action_three_btn);
        buttonFour = (AttendeeButton) findViewById(R.id.action_four_btn);
        noMatchLabel = (TextView) findViewById(R.id.no_matching_label);
        recommendedTitle = (TextView) findViewById(R.id.recommended_title);
        detailLayout = (LinearLayout) findViewById(R.id.profile_detail_layout);
        // Hidden at start; onLoadFinished clears its child views when display config for the
        // profile exists.
        detailLayout.setVisibility(View.GONE);



        connectionStatusView = (TextView) findViewById(R.id.connection_status_text);
        categoryView = (CategoryClass) findViewById(R.id.attendee_profile_category);


        relativeLayout = (RelativeLayout) findViewById(R.id.profile_relative_layout);
        // Color.parseColor throws IllegalArgumentException when the primary color is not a valid
        // color string such as "#RRGGBB", which would end onCreate.
        relativeLayout.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));

        nameView.setText(attendeeName);

        initialsView.setText(attendeeInitials);
        initialsView.setVisibility(View.VISIBLE);
        profileImage.setVisibility(View.GONE);

        FontAwesomeTextView fontAwesomeTextView = (FontAwesomeTextView) findViewById(R.id.profile_edit);
        // Clicks on this icon reach onClick, whose switch has no case for this id, so the only
        // visible effect is the profile-disabled toast when profiles are turned off.
        fontAwesomeTextView.setOnClickListener(this);
        qrCard.setVisibility(View.GONE);

        // The detail spinner stays until the feed loader delivers a non-empty cursor to
        // onLoadFinished, which then swaps it for detailView.
        detailProgress.setVisibility(View.VISIBLE);
        detailView.setVisibility(View.GONE);

        // new Handler() binds to the looper of the thread running onCreate, so the body runs on
        // the main thread one second later; it runs even if the activity started finishing in that
        // second, and only the loader start checks isFinishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                long start = System.currentTimeMillis();
                // Until this runs, headerView and the four header buttons are null, so
                // refreshActionButtons, which sets their text and visibility, must not be called
                // earlier.
                headerView = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.attendee_profile_header, null, false);
                headerButtonOne = (AttendeeButton) headerView.findViewById(R.id.action_one_btn);
                headerButtonTwo = (AttendeeButton) headerView.findViewById(R.id.action_two_btn);
                headerButtonThree = (AttendeeButton) headerView.findViewById(R.id.action_three_btn);
                headerButtonFour = (AttendeeButton) headerView.findViewById(R.id.action_four_btn);
                CustomAppBarLayout appBarLayout = (CustomAppBarLayout) findViewById(R.id.appbar);
                appBarLayout.addView(headerView);
                appBarLayout.setOnStateChangeListener(new HeaderCollapseListener(ProfileActivity.this));

                // First button refresh happens right after headerView is added, because it sets
                // headerView's visibility; the three cards hidden below stay hidden until
                // bindProfile or other code shows them.
                refreshActionButtons();
                socialCard.setVisibility(View.GONE);
                qrCard.setVisibility(View.GONE);
                settingsCard.setVisibility(View.GONE);

                profileImage.setOnClickListener(null);
                // The row is chosen by token, by uid when the token is empty or "-1", or by
                // nothing: with both empty, where stays "" and whereArgs null, so the query has no
                // filter. Example: token "-1", uid "u42" gives " WHERE a.uid=?" with ["u42"].
                String where = "";
                String[] whereArgs = null;
                if (!TextUtils.isEmpty(token) && !token.equals("-1")) {
                    where = " WHERE a.token=?";
                    whereArgs = new String[]{token};
                } else if (!TextUtils.isEmpty(uid)) {
                    where = " WHERE a.uid=?";
                    whereArgs = new String[]{uid};
                }
                CursorQuery cursorQuery = new CursorQuery(AttendeeContract.AttendeeDataContract.buildMyConnectionListUri(), AttendeeContract.AttendeeDataContract.PROJECTION, where, whereArgs, null);
                // The finished cursor goes to ProfileLoadedCallback, which receives the activity;
                // the fetch does not block this runnable.
                cursorQuery.fetch().continueWith(new ProfileLoadedCallback(ProfileActivity.this));

                // Second refresh after the profile query has been started, reading the connection
                // table again.
                refreshActionButtons();
                if (!isFinishing()) {
                    // Destroying first means getLoader then finds no loader and initLoader builds
                    // a fresh one, so onLoadFinished always gets a newly queried filter cursor.
                    getSupportLoaderManager().destroyLoader(ID_SEARCH_FILTER_CURSOR_LOADER);
                    android.support.v4.content.Loader loader = getSupportLoaderManager().getLoader(ID_SEARCH_FILTER_CURSOR_LOADER);
                    if (loader != null && !loader.isReset()) {
                        getSupportLoaderManager().restartLoader(ID_SEARCH_FILTER_CURSOR_LOADER, null, ProfileActivity.this);
                    } else {
                        getSupportLoaderManager().initLoader(ID_SEARCH_FILTER_CURSOR_LOADER, null, ProfileActivity.this);
                    }
                }
                // Makes the framework call onPrepareOptionsMenu again, which hides the edit menu
                // item.
                supportInvalidateOptionsMenu();
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendScreen(AnalyticsHelper.getTracker(context), context.getString(R.string.profile_detail_screen));
                long end = System.currentTimeMillis();

                // Logs how many milliseconds the delayed setup took, from the start time taken at
                // the top of the runnable.
                Log.e(TAG, "takes-" + (end - start));

            }
        }, 1000);
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so this 1000 is
     * the fallback onCreate keeps when the limit task is null, slow or interrupted; a value of 0
     * or less turns off the limit check in handleActionClick.
     */
    private int attendeeLimitCount = 1000;

    /**
     * Runs for action buttons one to three from either listener, after they have checked the
     * attendee uid. It reads the current connection row, applies the approved-connection limit,
     * then shows a yes/no popup; only a confirmed result writes the new status, and every result
     * refreshes the buttons.
     */
    private void handleActionClick(final int id) {
        // A guest without an attendee uid gets only a toast and nothing is written.
        if (!TextUtils.isEmpty(AttendeeApp.getAttendeeUid())) {
            pendingOperations.clear();

            Cursor cursor = AttendeeContract.MyConnectionContract.queryMyConnections(token, uid);
            // Defaults used when no connection row exists: status NOTCONNECTED, no uids, and
            // requestDate 0, which the popup callback replaces with the current time.
            String status = ImageLoader.ConnectionStatus.NOTCONNECTED.name();
            String connectionUid = null;
            String recordUid = null;
            long requestDate = 0L;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        status = cursor.getString(cursor.getColumnIndex("status"));
                        connectionUid = cursor.getString(cursor.getColumnIndex("connectionUid"));
                        recordUid = cursor.getString(cursor.getColumnIndex("uid"));
                        requestDate = cursor.getLong(cursor.getColumnIndex("requestDate"));
                    }
                }
                // The cursor is closed whether or not it had a row; only the four captured values
                // are used afterwards.
                cursor.close();
            }

            if (attendeeLimitCount > 0) {
                int maxCount = attendeeLimitCount;
                ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();

                String where = "status=?";
                String[] args = new String[]{ImageLoader.ConnectionStatus.APPROVED.name()};
                Cursor cursorCount = resolver.query(AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, where, args, null);
                // When the count query returns null or a closed cursor, the limit is skipped and
                // the action goes ahead.
                if (cursorCount != null && !cursorCount.isClosed()) {
                    int count = cursorCount.getCount();
                    try {
                        // Only new connections are blocked once the approved-connection limit is reached
                        if (count >= maxCount) {
                            // The check runs before the button id is looked at, so every button is
                            // stopped on these statuses. Example: limit 3 with 3 approved rows and
                            // status PENDING blocks Accept, Decline and Block alike, while Remove
                            // on APPROVED, Cancel on REQUESTED and Unblock on IBLOCKED still pass.
                            if (status.equals(ImageLoader.ConnectionStatus.NOTCONNECTED.name()) || status.equals(ImageLoader.ConnectionStatus.CANCELLED.name()) || status.equals(ImageLoader.ConnectionStatus.UNBLOCKED.name()) || status.equals(ImageLoader.ConnectionStatus.IDENIED.name()) || status.equals(ImageLoader.ConnectionStatus.YDENIED.name()) || status.equals(ImageLoader.ConnectionStatus.PENDING.name())) {
                                Toast.makeText(ProfileActivity.this, getResources().getString(R.string.attendee_limit_msg), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } finally {
                        cursorCount.close();
                    }
                }
            }

            // With no connection row, the attendee row's own uid is stored as connectionUid.
            if (TextUtils.isEmpty(connectionUid)) {
                connectionUid = profileCursor.getString(profileCursor.getColumnIndex("uid"));
            }

            String profileMessageDesc = "";
            Bundle b = new Bundle();
            // The popup text comes from ImageLoader.getActionMessage with the button number 1 to 3
            // and the current status; the callers only pass these three ids.
            if (id == R.id.action_one_btn) {
                profileMessageDesc = ImageLoader.getActionMessage(1, status);
                b.putString("MESSAGE_TO_SHOW", profileMessageDesc);
            } else if (id == R.id.action_two_btn) {
                profileMessageDesc = ImageLoader.getActionMessage(2, status);
                b.putString("MESSAGE_TO_SHOW", profileMessageDesc);
            } else if (id == R.id.action_three_btn) {
                profileMessageDesc = ImageLoader.getActionMessage(3, status);
                b.putString("MESSAGE_TO_SHOW", profileMessageDesc);
            }
            b.putString("PRIMARY_ACTION_LABEL", getString(R.string.yes_button));
            b.putString("SECONDARY_ACTION_LABEL", getString(R.string.no_button));

            // The anonymous listener below can only capture effectively final locals, hence these
            // copies of the values read from the cursor.
            final String finalConnectionUid = connectionUid;
            final String finalUid = recordUid;
            final String finalStatus = status;
            final long finalDate = requestDate;
            // The button id is passed as the popup's last argument; the write happens only when
            // onResult reports dismiss as true.
            PopupManager.getInstance(getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, b, new PopupManager.ResultListener() {
                @Override
                public final void onResult(boolean dismiss, int type) {
                    if (dismiss) {
                        // Missing uids are stored as "", token is stored as is, and isDirty is
                        // true on every row written from here.
                        ContentValues cv = new ContentValues();
                        cv.put("uid", !TextUtils.isEmpty(finalUid) ? finalUid : "");
                        cv.put("connectionUid", !TextUtils.isEmpty(finalConnectionUid) ? finalConnectionUid : "");
                        cv.put("token", token);
                        cv.put("isDirty", true);

                        // Button one changes status by the current one: NOTCONNECTED, IDENIED,
                        // YDENIED, CANCELLED or UNBLOCKED become REQUESTED; APPROVED becomes
                        // IDENIED; PENDING becomes APPROVED; IBLOCKED becomes UNBLOCKED; REQUESTED
                        // becomes CANCELLED. Any other status, such as YBLOCKED, puts no status in
                        // the values, so the stored one is kept on update.
                        if (!TextUtils.isEmpty(finalStatus)) {
                            if (id == R.id.action_one_btn) {
                                if (finalStatus.equals(ImageLoader.ConnectionStatus.NOTCONNECTED.name()) || finalStatus.equals(ImageLoader.ConnectionStatus.IDENIED.name()) || finalStatus.equals(ImageLoader.ConnectionStatus.YDENIED.name()) || finalStatus.equals(ImageLoader.ConnectionStatus.CANCELLED.name()) || finalStatus.equals(ImageLoader.ConnectionStatus.UNBLOCKED.name())) {
                                    cv.put("status", ImageLoader.ConnectionStatus.REQUESTED.name());
                                    // Analytics label prefers uid and falls back to token, the
                                    // reverse of the order used to find the attendee row.
                                    String label = TextUtils.isEmpty(uid) ? token : uid;
                                    Context context = AttendeeApp.getAppContext();
                                    AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.profile_category), context.getString(R.string.button_click), context.getString(R.string.add_connection_profile_info), label);

                                } else if (finalStatus.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                                    cv.put("status", ImageLoader.ConnectionStatus.IDENIED.name());
                                    AnalyticsEvents.sendDeclineConnectionEvent(TextUtils.isEmpty(uid) ? token : uid);
                                } else if (finalStatus.equals(ImageLoader.ConnectionStatus.PENDING.name())) {
                                    cv.put("status", ImageLoader.ConnectionStatus.APPROVED.name());
                                    String label = TextUtils.isEmpty(uid) ? token : uid;
                                    Context context = AttendeeApp.getAppContext();
                                    AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.profile_category), context.getString(R.string.button_click), context.getString(R.string.approve_connection_profile_info), label);

                                } else if (finalStatus.equals(ImageLoader.ConnectionStatus.IBLOCKED.name())) {
                                    cv.put("status", ImageLoader.ConnectionStatus.UNBLOCKED.name());
                                    String label = TextUtils.isEmpty(uid) ? token : uid;
                                    Context context = AttendeeApp.getAppContext();
                                    AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.profile_category), context.getString(R.string.button_click), context.getString(R.string.unblock_connection_profile_info), label);

                                } else if (finalStatus.equals(ImageLoader.ConnectionStatus.REQUESTED.name())) {
                                    cv.put("status", ImageLoader.ConnectionStatus.CANCELLED.name());
                                    String label = TextUtils.isEmpty(uid) ? token : uid;
                                    Context context = AttendeeApp.getAppContext();
                                    AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.profile_category), context.getString(R.string.button_click), context.getString(R.string.cancel_connection_profile_info), label);

                                }
                            } else if (id == R.id.action_two_btn) {
                                cv.put("status", ImageLoader.ConnectionStatus.IDENIED.name());
                                AnalyticsEvents.sendDeclineConnectionEvent(TextUtils.isEmpty(uid) ? token : uid);
                            } else if (id == R.id.action_three_btn) {
                                cv.put("status", ImageLoader.ConnectionStatus.IBLOCKED.name());
                                String label = TextUtils.isEmpty(uid) ? token : uid;
                                Context context = AttendeeApp.getAppContext();
                                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.profile_category), context.getString(R.string.button_click), context.getString(R.string.block_connection_profile_info), label);

                            }
                        } else {
                            // An empty status read from the row is treated as a fresh request.
                            cv.put("status", ImageLoader.ConnectionStatus.REQUESTED.name());
                        }

                        // An existing request date is kept on every change; only a row without one
                        // gets the current time in milliseconds.
                        if (finalDate != 0L) {
                            cv.put("requestDate", finalDate);
                        } else {
                            cv.put("requestDate", new Date().getTime());
                        }

                        boolean exists = false;
                        // A missing token or "-1" means the row is keyed by uid, matched against
                        // connectionUid.
                        if (!TextUtils.isEmpty(token) && !token.equals("-1")) {
                            // exists is taken from the completed existence check. If the wait is
                            // interrupted, nothing is queued. A false value queues an insert
                            // instead of an update.
                            bolts.Task<Boolean> taskWrapper = com.dranovio.attendee.fragments.FragmentBase.queryHasRows(contentResolver, AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "token=?", new String[]{token});
                            try {
                                // The wait has no time limit, so this callback does not go on
                                // until the existence query ends.
                                taskWrapper.waitForCompletion();
                                exists = taskWrapper.getResult();
                            } catch (InterruptedException ignore) {
                                Thread.currentThread().interrupt();
                                return;
                            }

                            if (exists) {
                                // Both branches append the sync-adapter flag to the target URI;
                                // the update targets the token URI, the insert the table URI.
                                pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildTokenUri(token))).withValues(cv).build());
                            } else {
                                pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI)).withValues(cv).build());
                            }
                        } else {
                            bolts.Task<Boolean> taskWrapper = com.dranovio.attendee.fragments.FragmentBase.queryHasRows(contentResolver, AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "connectionUid=?", new String[]{uid});
                            try {
                                taskWrapper.waitForCompletion();
                                exists = taskWrapper.getResult();
                            } catch (InterruptedException ignore) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                            // The uid branch updates through the connectionUid URI built from uid,
                            // matching the existence check above.
                            if (exists) {
                                pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.buildConnectionUidUri(uid))).withValues(cv).build());
                            } else {
                                pendingOperations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.MyConnectionContract.CONTENT_URI)).withValues(cv).build());
                            }
                        }
                        try {
                            // Failures are only printed; the clear below still runs, so a failed
                            // batch is dropped rather than retried with the next action.
                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                        }
                        pendingOperations.clear();

                        // The third argument false asks for no network sync from the notification;
                        // the sync is started explicitly below, and observers of the connection
                        // table are told to reload.
                        contentResolver.notifyChange(AttendeeContract.MyConnectionContract.CONTENT_URI, null, false);
                        if (AttendeeApp.isNetworkAvailable()) {
                            // showLoading blocks touches until onComplete receives this
                            // ConnectionListAction, or until its 10-second fallback fires;
                            // offline, the change stays only in the local table.
                            showLoading(true);
                            ConnectionListAction action = new ConnectionListAction();
                            action.listener = ProfileActivity.this;
                            action.sendAsync();
                        }
                    }
                    // Runs for both confirm and cancel, so the buttons always show the status now
                    // in the table.
                    refreshActionButtons();


                }
            }, id);
        } else {
            Toast.makeText(ProfileActivity.this, getResources().getString(R.string.guest_login_message), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds a font icon from the HTML string at text size 20 and puts it above the button text,
     * giving icon and text the same color; setCompoundDrawablesWithIntrinsicBounds with nulls
     * removes any other compound drawable.
     */
    private static void styleButton(AttendeeButton button, String stringId, Context context, int color) {
        IconDrawable icon = new IconDrawable(context);
        icon.setText(Html.fromHtml(stringId));
        icon.setTextSize(20.0f);
        icon.setTextColor(color);
        button.setTextColor(color);
        button.setDrawableColor(color);
        button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }


    /**
     * Fills the four category slots in the map's iteration order, which HashMap does not define;
     * keys after the fourth are ignored. A null Link passes a fixed string in place of the url and
     * a null image url, which is how the padding keys from loadAttendeeFields appear.
     */
    private static void populateCategories(Map<String, Link> recoEntries, CategoryClass categoryView) {
        int mCount = 1;
        for (String label : recoEntries.keySet()) {
            switch (mCount) {
                case 1:
                    categoryView.setOne(label, recoEntries.get(label) == null ? "#0B365E" : recoEntries.get(label).url, recoEntries.get(label) == null ? null : recoEntries.get(label).imageUrl);
                    break;
                case 2:
                    categoryView.setTwo(label, recoEntries.get(label) == null ? "#0B365E" : recoEntries.get(label).url, recoEntries.get(label) == null ? null : recoEntries.get(label).imageUrl);
                    break;
                case 3:
                    categoryView.setThree(label, recoEntries.get(label) == null ? "#0B365E" : recoEntries.get(label).url, recoEntries.get(label) == null ? null : recoEntries.get(label).imageUrl);
                    break;
                case 4:
                    categoryView.setFour(label, recoEntries.get(label) == null ? "#0B365E" : recoEntries.get(label).url, recoEntries.get(label) == null ? null : recoEntries.get(label).imageUrl);
                    break;
                default:
                    break;
            }
            mCount++;
        }
    }

    /**
     * Created empty in onCreate; loadAttendeeFields reads its named entries, so it must be filled
     * before that method runs for categories other than placeholders to appear.
     */
    ConnectionStore profileData;

    /**
     * Case-sensitive match that is false whenever either side is empty or null. Examples:
     * ("Paris", "Paris") is true, ("", "") is false, ("paris", "Paris") is false.
     */
    private static boolean sameText(String source, String compare) {
        return !(TextUtils.isEmpty(source) || TextUtils.isEmpty(compare)) && source.equals(compare);
    }

    /**
     * Builds the name and initials from the flags. Example: "Ana" and "Ruiz" with both flags give
     * "Ana Ruiz" and "AR"; only hasLastName gives " Ruiz" with a leading space. Initials hide
     * their view when empty but this method never shows it again.
     */
    final void showName() {
        StringBuilder builder = new StringBuilder("");
        if (hasFirstName) {
            builder.append(firstName);
        }
        if (hasLastName) {
            builder.append(" " + lastName);
        }
        if (!TextUtils.isEmpty(firstName) && hasFirstName) {
            initials = firstName.substring(0, 1);
        }
        if (!TextUtils.isEmpty(lastName) && hasLastName) {
            initials = initials + lastName.substring(0, 1);
        }
        nameView.setText(builder);
        initialsView.setText(initials);
        if (TextUtils.isEmpty(initials)) {
            initialsView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflating with a null parent means layout_ attributes on the row's root are not applied and
     * the view is returned unattached; the caller must add it, and showDivider controls the line
     * under the row.
     */
    final View createDetailRow(String caption, CharSequence value, boolean showDivider) {
        View view = LayoutInflater.from(this).inflate(R.layout.attendee_profile_row_layout, null, false);
        TextView captionView = (TextView) view.findViewById(R.id.attendee_prof_caption);
        TextView valueView = (TextView) view.findViewById(R.id.attendee_prof_txt_view);
        View divider = view.findViewById(R.id.attendee_divider_view);
        captionView.setText(caption);
        valueView.setText(value);
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * The cursor must already sit on the attendee's row. Fields matching the current user's
     * profile are added as "Label  :  value" strings, but only when logged in and a profile row
     * exists. Items are appended and never cleared here; the lists are only emptied in onDestroy.
     */
    final void matchDemographics(Cursor cursor) {
        Cursor myProfile = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        if (myProfile != null && myProfile.getCount() > 0 && myProfile.moveToFirst() && AttendeeApp.isLoggedIn()) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String attendeeCompany = cursor.getString(cursor.getColumnIndex("company"));
            String attendeeCity = cursor.getString(cursor.getColumnIndex("city"));
            String attendeeState = cursor.getString(cursor.getColumnIndex("state"));
            String attendeeCountry = cursor.getString(cursor.getColumnIndex("country"));
            String regEventCode = cursor.getString(cursor.getColumnIndex("reg_evtcode"));
            String regTypeCode = cursor.getString(cursor.getColumnIndex("reg_type_code"));
            String regTypeEventCode = cursor.getString(cursor.getColumnIndex("regtype_evtcode"));
            String reg2EventCode = cursor.getString(cursor.getColumnIndex("reg2_evtcode"));
            String reg3EventCode = cursor.getString(cursor.getColumnIndex("reg3_evtcode"));
            String reg4EventCode = cursor.getString(cursor.getColumnIndex("reg4_evtcode"));
            String reg5EventCode = cursor.getString(cursor.getColumnIndex("reg5_evtcode"));
            String reg6EventCode = cursor.getString(cursor.getColumnIndex("reg6_evtcode"));
            boolean isMember;
            // Any positive membershipFlag counts as a member; 0 or a negative value does not.
            if (cursor.getInt(cursor.getColumnIndex("membershipFlag")) > 0) {
                isMember = true;
            } else {
                isMember = false;
            }
            if (showTitleFilter && sameText(title, myProfile.getString(myProfile.getColumnIndex("title")))) {
                demographicItems.add("Title  :  " + title);
            }
            if (showCompanyFilter && sameText(attendeeCompany, myProfile.getString(myProfile.getColumnIndex("company")))) {
                demographicItems.add("Company  :  " + attendeeCompany);
            }
            if (showCityFilter && sameText(attendeeCity, myProfile.getString(myProfile.getColumnIndex("city")))) {
                demographicItems.add("City  :  " + attendeeCity);
            }
            if (showStateFilter && sameText(attendeeState, myProfile.getString(myProfile.getColumnIndex("state")))) {
                demographicItems.add("State  :  " + attendeeState);
            }
            if (showCountryFilter && sameText(attendeeCountry, myProfile.getString(myProfile.getColumnIndex("country")))) {
                demographicItems.add("Country  :  " + attendeeCountry);
            }
            // Any of the eight registration-code pairs matching adds one row, and the row always
            // shows the attendee's regtype_evtcode, so a match found only through reg2_evtcode
            // shows the regtype value, or "null" when that column is null.
            if (sameText(regTypeEventCode, myProfile.getString(myProfile.getColumnIndex("regtype_evtcode")))
                    || sameText(regTypeCode, myProfile.getString(myProfile.getColumnIndex("reg_type_code")))
                    || sameText(regEventCode, myProfile.getString(myProfile.getColumnIndex("reg_evtcode")))
                    || sameText(reg2EventCode, myProfile.getString(myProfile.getColumnIndex("reg2_evtcode")))
                    || sameText(reg3EventCode, myProfile.getString(myProfile.getColumnIndex("reg3_evtcode")))
                    || sameText(reg4EventCode, myProfile.getString(myProfile.getColumnIndex("reg4_evtcode")))
                    || sameText(reg5EventCode, myProfile.getString(myProfile.getColumnIndex("reg5_evtcode")))
                    || sameText(reg6EventCode, myProfile.getString(myProfile.getColumnIndex("reg6_evtcode")))) {
                demographicItems.add("Registration Type  :  " + regTypeEventCode);
            }
            // Added only when both sides are members, so the row always reads "Membership Flag  :
            // true".
            if (isMember && myProfile.getInt(myProfile.getColumnIndex("membershipFlag")) > 0) {
                demographicItems.add("Membership Flag  :  " + isMember);
            }
            // adapter.items now refers to the same list object, so rows added later appear after
            // notifyDataSetChanged.
            adapter.items = demographicItems;
        }
        // Only the current user's profile cursor is closed here; the attendee cursor belongs to
        // the caller.
        if (myProfile != null) {
            myProfile.close();
        }
    }

    /**
     * Fades the header in only when showing a hidden header while collapsed, and fades it out only
     * when hiding a visible header while expanded; any other combination does nothing. The
     * fade-out is set to start after 1000 ms and last 300 ms, and refreshActionButtons then
     * re-applies visibility from status and isCollapsed.
     */
    final void animateHeader(boolean show) {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(300L);
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1000L);
        fadeOut.setDuration(300L);
        // Two animations are added to one set that shares no interpolator, since the constructor
        // is given false.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(fadeIn);
        set.addAnimation(fadeOut);
        if (show && headerView.getVisibility() == View.GONE && isCollapsed) {
            headerView.setAnimation(fadeIn);
            headerView.setVisibility(View.VISIBLE);
            actionCard.setVisibility(View.GONE);
            refreshActionButtons();
        } else if (!show && headerView.getVisibility() == View.VISIBLE && !isCollapsed) {
            headerView.setAnimation(fadeOut);
            headerView.setVisibility(View.GONE);
            refreshActionButtons();
        }
    }

    /**
     * runOnUiThread runs the body at once on the main thread or posts it from any other thread, so
     * onComplete can call this from wherever the sync reports.
     */
    private void showLoading(final boolean showLoader) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (showLoader) {
                    frameLayout.setVisibility(View.VISIBLE);
                    actionProgress.setVisibility(View.VISIBLE);
                    if (getWindow() != null) {
                        // FLAG_NOT_TOUCHABLE makes the window ignore all touches, including the
                        // action buttons, while the overlay is up.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                    // Safety timeout in case the sync never reports back
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            // The fallback clears flags and overlay only if the spinner is still
                            // showing, so it does nothing when showLoading(false) already ran
                            // within the 10000 ms.
                            if (actionProgress.isShown()) {
                                if (getWindow() != null) {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }
                                actionProgress.setVisibility(View.GONE);
                                frameLayout.setVisibility(View.GONE);
                            }
                        }
                    }, 10000);
                } else {
                    if (getWindow() != null) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                    actionProgress.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Collects up to ten named entries into a map keyed by each entry's label; entries that share
     * a label overwrite each other, so fewer slots may be filled than entries found.
     */
    final void loadAttendeeFields() {
        Map<String, Link> recoMap = new HashMap<>();
        if (profileData.containsEntryWithName("A2A_TITLE")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_TITLE");
            recoMap.put(entry.label, entry.info);
        }

        if (profileData.containsEntryWithName("A2A_CITY")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_CITY");
            recoMap.put(entry.label, entry.info);
        }

        if (profileData.containsEntryWithName("A2A_STATE")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_STATE");
            recoMap.put(entry.label, entry.info);
        }

        if (profileData.containsEntryWithName("A2A_COUN")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_COUN");
            recoMap.put(entry.label, entry.info);
        }
        if (profileData.containsEntryWithName("A2A_COMP")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_COMP");
            recoMap.put(entry.label, entry.info);
        }
        if (profileData.containsEntryWithName("A2A_REGEC")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_REGEC");
            recoMap.put(entry.label, entry.info);
        }

        if (profileData.containsEntryWithName("A2A_REG2EC")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_REG2EC");
            recoMap.put(entry.label, entry.info);
        }

        if (profileData.containsEntryWithName("A2A_REG3EC")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_REG3EC");
            recoMap.put(entry.label, entry.info);
        }

        if (profileData.containsEntryWithName("A2A_REG4EC")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_REG4EC");
            recoMap.put(entry.label, entry.info);
        }

        if (profileData.containsEntryWithName("A2A_REGTC")) {
            ConnectionStore.ConnectionEntry entry = profileData.findEntryByName("A2A_REGTC");
            recoMap.put(entry.label, entry.info);
        }

        // Pad with placeholders so all four category slots are filled
        if (recoMap.size() < 4) {
            // Example: two entries found leaves 2 free slots, so keys "0" and "1" are added with
            // null values and the map has four keys.
            int currentCount = recoMap.size();
            int max = 4 - currentCount;
            for (int i = 0; i < max; i++) {
                recoMap.put(String.valueOf(i), null);
            }
        }

        populateCategories(recoMap, categoryView);

    }

    /**
     * Does nothing with the row unless profileCursor is set, open and non-empty, and moves it to
     * the first row. connectedUid is taken from the row for chat and favorites, and the match
     * queries at the end run whenever the user is logged in and attendeeHasScores is true, even
     * without a row.
     */
    final void bindProfile() {
        if (profileCursor != null && profileCursor.getCount() > 0 && !profileCursor.isClosed()) {
            boolean hasSocialInfo = true;
            profileCursor.moveToFirst();
            connectedUid = profileCursor.getString(profileCursor.getColumnIndex("uid"));
            firstName = profileCursor.getString(profileCursor.getColumnIndex("name_first"));
            lastName = profileCursor.getString(profileCursor.getColumnIndex("name_last"));
            if (AttendeeApp.isImageCachingEnabled()) {
                // The photo is handed to the cache only when image caching is enabled; the Glide
                // load below runs either way.
                ImageLoader.cacheImage(profileCursor.getString(profileCursor.getColumnIndex("comm_photo_url")));
            }
            photoUrl = profileCursor.getString(profileCursor.getColumnIndex("comm_photo_url"));
            String fullName = "";
            String nameInitials = "";
            if (!TextUtils.isEmpty(firstName)) {
                fullName = firstName.trim();
                nameInitials = firstName.substring(0, 1);
            }
            if (!TextUtils.isEmpty(lastName)) {
                fullName = fullName + " " + lastName.trim();
                nameInitials = nameInitials + lastName.substring(0, 1);
            }
            nameView.setText(fullName);
            initialsView.setText(nameInitials);
            // For the signature below, at 10,800,000 ms the key is "3" and stays "3" until
            // 14,400,000 ms, so loads within that hour share one cache entry.
            if (!TextUtils.isEmpty(photoUrl)) {
                Log.d(TAG, "Loading Image URl : " + photoUrl);
                // The signature changes every hour so the cached photo is refreshed periodically
                Glide.with(this).load(photoUrl).asBitmap()
                        .signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / 3600000L)))
                        .listener(new PhotoFailureListener(this)).into(new RoundPhotoTarget(this));
                // The image view is shown and the initials hidden before the bitmap arrives; the
                // load's outcome goes to PhotoFailureListener and RoundPhotoTarget.
                profileImage.setVisibility(View.VISIBLE);
                initialsView.setVisibility(View.GONE);
            } else if (nameInitials.length() > 0) {
                initialsView.setVisibility(View.VISIBLE);
                profileImage.setVisibility(View.GONE);
                initialsView.setOnClickListener(this);
            }
            // Any positive shareContactInfoFlag lets the social links and the detail card show; 0
            // hides both.
            shareContactInfo = profileCursor.getInt(profileCursor.getColumnIndex("shareContactInfoFlag")) > 0;
            int demoScore;
            // A score column missing from the projection makes getColumnIndex return -1 and the
            // score counts as 0.
            if (profileCursor.getColumnIndex("demoScore") != -1) {
                demoScore = profileCursor.getInt(profileCursor.getColumnIndex("demoScore"));
            } else {
                demoScore = 0;
            }
            int productScore;
            if (profileCursor.getColumnIndex("productScore") != -1) {
                productScore = profileCursor.getInt(profileCursor.getColumnIndex("productScore"));
            } else {
                productScore = 0;
            }
            int sessionScore;
            if (profileCursor.getColumnIndex("sesScore") != -1) {
                sessionScore = profileCursor.getInt(profileCursor.getColumnIndex("sesScore"));
            } else {
                sessionScore = 0;
            }
            // The card hides when no score counts: demo must be above 0, or product above 0 with
            // products and exhibitor matching on, or session above 0 with sessions and the session
            // list on. Example: demo 0, product 40, exhMatchingEnabled false, session 0 hides it;
            // with matching on, it shows "0 %", "40 %" and "0 %".
            if (demoScore <= 0 && (productScore <= 0 || !AttendeeApp.isAttendeeProductEnabled() || !exhMatchingEnabled)
                    && (sessionScore <= 0 || !AttendeeApp.isAttendeeSessionEnabled() || !sessionListEnabled)) {
                progressCard.setVisibility(View.GONE);
            } else {
                demoScoreView.setText(demoScore + " %");
                productScoreView.setText(productScore + " %");
                sessionScoreView.setText(sessionScore + " %");
                ImageLoader.setProgress(demoScoreBar, (double) demoScore);
                ImageLoader.setProgress(productScoreBar, (double) productScore);
                ImageLoader.setProgress(sessionScoreBar, (double) sessionScore);
                progressCard.setVisibility(View.VISIBLE);
            }
            Cursor cursor = profileCursor;
            boolean share = shareContactInfo;
            profileBio = cursor.getString(cursor.getColumnIndex("comm_profile_text"));
            email = cursor.getString(cursor.getColumnIndex("email"));
            company = cursor.getString(cursor.getColumnIndex("company"));
            city = cursor.getString(cursor.getColumnIndex("city"));
            state = cursor.getString(cursor.getColumnIndex("state"));
            country = cursor.getString(cursor.getColumnIndex("country"));
            nameAlias = cursor.getString(cursor.getColumnIndex("name_alias"));
            jobTitle = cursor.getString(cursor.getColumnIndex("title"));
            String facebookName = cursor.getString(cursor.getColumnIndex("facebook_username"));
            String twitterName = cursor.getString(cursor.getColumnIndex("twitter_username"));
            boolean hasFacebook;
            if (!TextUtils.isEmpty(facebookName)) {
                facebookButton.setText(getResources().getString(R.string.facebook_label));
                // The stored value may carry extra data after a '|' separator
                String[] parts = facebookName.split("\\|");
                // Example: "ana|123" shows "ana" and passes both parts to the click listener; a
                // value without "|" is shown as it is, with no click listener and no visibility
                // change on facebookUser.
                if (parts.length > 1) {
                    facebookUser.setText(parts[0]);
                    facebookUser.setVisibility(View.VISIBLE);
                    facebookUser.setOnClickListener(new FacebookClickListener(this, parts));
                } else {
                    facebookUser.setText(facebookName);
                }
                facebookImage.setVisibility(View.GONE);
                facebookLayout.setVisibility(share ? View.VISIBLE : View.GONE);
                hasFacebook = true;
            } else {
                facebookLayout.setVisibility(View.GONE);
                hasFacebook = false;
            }
            // A Twitter name keeps hasSocialInfo true; without one, it follows whether a Facebook
            // name exists.
            if (!TextUtils.isEmpty(twitterName)) {
                twitterImage.setVisibility(View.GONE);
                twitterUser.setVisibility(View.VISIBLE);
                twitterButton.setText(getResources().getString(R.string.twitter_label));
                twitterUser.setText(twitterName);
                twitterUser.setOnClickListener(new TwitterClickListener(this, twitterName));
                twitterLayout.setVisibility(share ? View.VISIBLE : View.GONE);
            } else {
                twitterLayout.setVisibility(View.GONE);
                hasSocialInfo = hasFacebook;
            }
            // `status` must be non-null here, which refreshActionButtons ensures by setting
            // NOTCONNECTED when nothing was read; the social card needs sharing, at least one
            // social name and an APPROVED connection.
            socialCard.setVisibility(share && hasSocialInfo
                    && status.equals(ImageLoader.ConnectionStatus.APPROVED.name()) ? View.VISIBLE : View.GONE);
            detailCard.setVisibility(share ? View.VISIBLE : View.GONE);
        }
        long startTime = System.currentTimeMillis();
        // Each match query selects rows for both this attendee's token and the current user's
        // token, and each result goes to its own callback. The match list and the no-match view
        // stay hidden until a score layout is tapped in onClick.
        if (AttendeeApp.isLoggedIn() && attendeeHasScores) {
            String profileSelection = "token IN(?,?)";
            new CursorQuery(AttendeeContract.AttendeeDataContract.buildProfileMatchUri(), null, profileSelection, new String[]{token, AttendeeApp.getToken()}, null).fetch().continueWith(new DemographicMatchCallback(this));
            String productSelection = "token IN (?,?) ";
            new CursorQuery(AttendeeContract.AttendeeDataContract.buildProductMatchUri(), null, productSelection, new String[]{token, AttendeeApp.getToken()}, null).fetch().continueWith(new ProductMatchCallback(this));
            String sessionSelection = "token IN(?,?)";
            new CursorQuery(AttendeeContract.AttendeeDataContract.buildSessionMatchUri(), null, sessionSelection, new String[]{token, AttendeeApp.getToken()}, null).fetch().continueWith(new SessionMatchCallback(this));
            loadAttendeeFields();
            noMatchLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
        // Covers only starting the asynchronous queries and filling categories, not the queries'
        // completion.
        Log.e(TAG, "TotalTime-" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Loader ids are scoped to this activity's LoaderManager; onCreateLoader and onLoadFinished
     * tell the two cursors apart by these values.
     */
    private static final int ID_FEED_LOADER = -1;
    private static final int ID_SEARCH_FILTER_CURSOR_LOADER = -2;

    /**
     * Starts the loader with this id, or restarts it when it already runs; LinkListDoneCallback
     * starts the feed loader this way once the category links are stored.
     */
    final void setSelectedIndex(int loaderId) {
        // No loader is started or restarted once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        android.support.v4.content.Loader<Cursor> loader = getSupportLoaderManager().getLoader(loaderId);
        // A running loader is restarted so it queries again and delivers a fresh cursor; otherwise
        // initLoader creates it.
        if (loader != null && !loader.isReset()) {
            getSupportLoaderManager().restartLoader(loaderId, null, this);
        } else {
            getSupportLoaderManager().initLoader(loaderId, null, this);
        }
    }

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The feed loader reads user config rows; onLoadFinished picks the PROFILE rows from them.
        if (id == ID_FEED_LOADER) {
            return new android.support.v4.content.CursorLoader(this, AttendeeContract.UserConfigContract.CONTENT_URI, AttendeeContract.UserSettingsColumns.PROJECTION, null, null, null);
        } else if (id == ID_SEARCH_FILTER_CURSOR_LOADER) {
            String selection = "a.isBanner=1 AND a.type LIKE '%A2A_%'";

            String typeSelection = "a.type NOT IN (";

            // Logged-in users get an empty exclusion list; guests have five A2A types excluded.
            if (AttendeeApp.isLoggedIn()) {
                typeSelection += ")";
            } else {
                typeSelection += "'A2A_MYCONN',";
                typeSelection += "'A2A_MYSES',";
                typeSelection += "'A2A_CITY',";
                typeSelection += "'A2A_TITLE',";
                typeSelection += "'A2A_COMP'";
                typeSelection += ")";
            }


            // Trace for a guest: selection becomes " AND (a.isBanner=1 AND a.type LIKE '%A2A_%')
            // AND (a.type NOT IN ('A2A_MYCONN','A2A_MYSES','A2A_CITY','A2A_TITLE','A2A_COMP'))",
            // then " AND eventId=?" is appended below, so the whole string begins with " AND ".
            if (selection.length() > 0) {
                selection = " AND " + "(" + selection + ")";
            }
            if (typeSelection.length() > 0) {
                selection = selection + " AND " + "(" + typeSelection + ")";
            }

            // Rows are limited to the current event from ServerConfig and sorted by sequence.
            return new android.support.v4.content.CursorLoader(this, AttendeeContract.FilterMasterContract.buildGroupUidUri(), AttendeeContract.FilterMasterColumns.PROJECTION, selection + " AND eventId=?", new String[]{ServerConfig.getInstance().eventId}, "sequence");
        } else

            return null;
    }

    /**
     * Nothing is held here that needs releasing when a loader resets.
     */
    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {

    }

    /**
     * Reads the current connection status into `status` and shows only the buttons that fit it, in
     * both the card and header sets. With no matching row, the field keeps its previous value; it
     * is null only before the first read, and the final else turns that into NOTCONNECTED.
     */
    final void refreshActionButtons() {
        Cursor cursor = AttendeeContract.MyConnectionContract.queryMyConnections(token, uid);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    status = cursor.getString(cursor.getColumnIndex("status"));
                }
            }
            cursor.close();
        }
        // updateConnectionState's switch on a String needs a non-null value, which this branch
        // guarantees.
        if (status != null) {
            updateConnectionState(status);
            if (!status.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                socialCard.setVisibility(View.GONE);
            }
            // All not-connected statuses offer a single Connect button, shown only when requests
            // are enabled.
            if (status.equals(ImageLoader.ConnectionStatus.NOTCONNECTED.name()) || status.equals(ImageLoader.ConnectionStatus.IDENIED.name()) || status.equals(ImageLoader.ConnectionStatus.YDENIED.name()) || status.equals(ImageLoader.ConnectionStatus.CANCELLED.name()) || status.equals(ImageLoader.ConnectionStatus.UNBLOCKED.name())) {
                buttonOne.setText(getResources().getString(R.string.connection));
                headerButtonOne.setText(getResources().getString(R.string.connection));

                buttonOne.setOnClickListener(this);
                headerButtonOne.setOnClickListener(new ButtonClickListener());

                styleButton(buttonOne, getResources().getString(R.string.fa_add), this, getResources().getColor(R.color.icon_color));
                styleButton(headerButtonOne, getResources().getString(R.string.fa_add), this, getResources().getColor(R.color.white));

                buttonOne.setVisibility(AttendeeApp.isRequestEnabled() ? View.VISIBLE : View.GONE);
                headerButtonOne.setVisibility(AttendeeApp.isRequestEnabled() ? View.VISIBLE : View.GONE);

                buttonTwo.setVisibility(View.GONE);
                buttonThree.setVisibility(View.GONE);
                buttonFour.setVisibility(View.GONE);

                headerButtonTwo.setVisibility(View.GONE);
                headerButtonThree.setVisibility(View.GONE);
                headerButtonFour.setVisibility(View.GONE);

                // Example: requests enabled and isCollapsed false shows actionCard and hides
                // headerView; requests disabled hides both.
                actionCard.setVisibility(AttendeeApp.isRequestEnabled() && !isCollapsed ? View.VISIBLE : View.GONE);
                headerView.setVisibility(AttendeeApp.isRequestEnabled() && isCollapsed ? View.VISIBLE : View.GONE);
            } else if (status.equals(ImageLoader.ConnectionStatus.REQUESTED.name())) {
                buttonOne.setText(getResources().getString(R.string.cancel_button_title));
                headerButtonOne.setText(getResources().getString(R.string.cancel_button_title));

                buttonOne.setOnClickListener(this);
                headerButtonOne.setOnClickListener(new ButtonClickListener());
                styleButton(buttonOne, getResources().getString(R.string.fa_cancel), this, getResources().getColor(R.color.icon_color));
                styleButton(headerButtonOne, getResources().getString(R.string.fa_cancel), this, getResources().getColor(R.color.white));

                buttonOne.setVisibility(View.VISIBLE);

                headerButtonOne.setVisibility(View.VISIBLE);

                buttonTwo.setVisibility(View.GONE);
                buttonThree.setVisibility(View.GONE);
                buttonFour.setVisibility(View.GONE);

                headerButtonTwo.setVisibility(View.GONE);
                headerButtonThree.setVisibility(View.GONE);
                headerButtonFour.setVisibility(View.GONE);

                actionCard.setVisibility(!isCollapsed ? View.VISIBLE : View.GONE);
                headerView.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);

            } else if (status.equals(ImageLoader.ConnectionStatus.PENDING.name())) {
                buttonOne.setText(getResources().getString(R.string.accept));
                headerButtonOne.setText(getResources().getString(R.string.accept));

                buttonTwo.setText(getResources().getString(R.string.decline));
                headerButtonTwo.setText(getResources().getString(R.string.decline));

                buttonThree.setText(getResources().getString(R.string.block));
                headerButtonThree.setText(getResources().getString(R.string.block));

                styleButton(buttonOne, getResources().getString(R.string.fa_accept), this, getResources().getColor(R.color.icon_color));
                styleButton(buttonTwo, getResources().getString(R.string.fa_decline), this, getResources().getColor(R.color.icon_color));
                styleButton(buttonThree, getResources().getString(R.string.fa_block), this, getResources().getColor(R.color.icon_color));

                styleButton(headerButtonOne, getResources().getString(R.string.fa_accept), this, getResources().getColor(R.color.white));
                styleButton(headerButtonTwo, getResources().getString(R.string.fa_decline), this, getResources().getColor(R.color.white));
                styleButton(headerButtonThree, getResources().getString(R.string.fa_block), this, getResources().getColor(R.color.white));


                // The favorite check uses the uid encoded by ImageLoader.encodeUserId; a favorite
                // gets a dark green chat icon.
                String bgUid = ImageLoader.encodeUserId(connectedUid);
                boolean isFavorite = AttendeeApp.isFavoriteId(bgUid);

                if (isFavorite) {
                    styleButton(buttonFour, getResources().getString(R.string.fa_chat), this, getResources().getColor(R.color.dark_green));

                } else {
                    styleButton(buttonFour, getResources().getString(R.string.fa_chat), this, getResources().getColor(R.color.icon_color));
                }

                buttonOne.setOnClickListener(this);
                buttonTwo.setOnClickListener(this);
                buttonThree.setOnClickListener(this);

                headerButtonOne.setOnClickListener(new ButtonClickListener());
                headerButtonTwo.setOnClickListener(new ButtonClickListener());
                headerButtonThree.setOnClickListener(new ButtonClickListener());

                buttonOne.setVisibility(View.VISIBLE);
                buttonTwo.setVisibility(AttendeeApp.isChatEnabled() ? View.VISIBLE : View.GONE);
                buttonThree.setVisibility(AttendeeApp.isChatEnabled() ? View.VISIBLE : View.GONE);
                buttonFour.setVisibility(View.GONE);

                headerButtonOne.setVisibility(View.VISIBLE);
                headerButtonTwo.setVisibility(AttendeeApp.isChatEnabled() ? View.VISIBLE : View.GONE);
                headerButtonThree.setVisibility(AttendeeApp.isChatEnabled() ? View.VISIBLE : View.GONE);
                headerButtonFour.setVisibility(View.GONE);

                actionCard.setVisibility(!isCollapsed ? View.VISIBLE : View.GONE);
                headerView.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);

            } else if (status.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                buttonOne.setText(getResources().getString(R.string.remove));
                headerButtonOne.setText(getResources().getString(R.string.remove));

                buttonFour.setText(getResources().getString(R.string.chat));
                headerButtonFour.setText(getResources().getString(R.string.chat));


                styleButton(buttonOne, getResources().getString(R.string.fa_remove), this, getResources().getColor(R.color.icon_color));
                styleButton(headerButtonOne, getResources().getString(R.string.fa_remove), this, getResources().getColor(R.color.white));



                styleButton(headerButtonFour, getResources().getString(R.string.fa_chat), this, getResources().getColor(R.color.white));

                buttonOne.setTextColor(getResources().getColor(R.color.icon_color));

                String bgUid = ImageLoader.encodeUserId(connectedUid);
                boolean isFavorite = AttendeeApp.isFavoriteId(bgUid);

                if (isFavorite) {
                    styleButton(buttonFour, getResources().getString(R.string.fa_chat), this, getResources().getColor(R.color.dark_green));

                } else {
                    styleButton(buttonFour, getResources().getString(R.string.fa_chat), this, getResources().getColor(R.color.icon_color));
                }


                buttonOne.setOnClickListener(this);
                buttonFour.setOnClickListener(this);

                headerButtonOne.setOnClickListener(new ButtonClickListener());
                headerButtonFour.setOnClickListener(new ButtonClickListener());


                buttonOne.setVisibility(View.VISIBLE);
                headerButtonOne.setVisibility(View.VISIBLE);
                buttonTwo.setVisibility(View.GONE);
                buttonThree.setVisibility(View.GONE);
                buttonFour.setVisibility(AttendeeApp.isChatEnabled() ? View.VISIBLE : View.GONE);

                headerButtonTwo.setVisibility(View.GONE);
                headerButtonThree.setVisibility(View.GONE);
                headerButtonFour.setVisibility(AttendeeApp.isChatEnabled() ? View.VISIBLE : View.GONE);

                actionCard.setVisibility(!isCollapsed ? View.VISIBLE : View.GONE);
                headerView.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);

            } else if (status.equals(ImageLoader.ConnectionStatus.IBLOCKED.name())) {
                buttonOne.setText(getResources().getString(R.string.unblock));
                headerButtonOne.setText(getResources().getString(R.string.unblock));

                buttonOne.setOnClickListener(this);
                headerButtonOne.setOnClickListener(new ButtonClickListener());
                styleButton(buttonOne, getResources().getString(R.string.fa_unblock), this, getResources().getColor(R.color.icon_color));
                styleButton(headerButtonOne, getResources().getString(R.string.fa_unblock), this, getResources().getColor(R.color.white));


                buttonOne.setVisibility(View.VISIBLE);
                buttonTwo.setVisibility(View.GONE);
                buttonThree.setVisibility(View.GONE);
                buttonFour.setVisibility(View.GONE);

                headerButtonOne.setVisibility(View.VISIBLE);
                headerButtonTwo.setVisibility(View.GONE);
                headerButtonThree.setVisibility(View.GONE);
                headerButtonFour.setVisibility(View.GONE);

                actionCard.setVisibility(!isCollapsed ? View.VISIBLE : View.GONE);
                headerView.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);

            } else {
                actionCard.setVisibility(View.GONE);

                headerView.setVisibility(View.GONE);
            }
        } else {
            // Stored so bindProfile and onLoadFinished can compare it without a null check.
            status = ImageLoader.ConnectionStatus.NOTCONNECTED.toString();
            updateConnectionState(status);
            buttonOne.setText(getResources().getString(R.string.connection));
            headerButtonOne.setText(getResources().getString(R.string.connection));

            buttonOne.setOnClickListener(this);
            headerButtonOne.setOnClickListener(new ButtonClickListener());
            styleButton(buttonOne, getResources().getString(R.string.fa_add), this, getResources().getColor(R.color.icon_color));
            styleButton(headerButtonOne, getResources().getString(R.string.fa_add), this, getResources().getColor(R.color.white));


            headerButtonOne.setTextColor(getResources().getColor(R.color.white));
            buttonOne.setTextColor(getResources().getColor(R.color.icon_color));

            buttonOne.setVisibility(AttendeeApp.isRequestEnabled() ? View.VISIBLE : View.GONE);
            buttonTwo.setVisibility(View.GONE);
            buttonThree.setVisibility(View.GONE);
            buttonFour.setVisibility(View.GONE);

            headerButtonOne.setVisibility(AttendeeApp.isRequestEnabled() ? View.VISIBLE : View.GONE);
            headerButtonTwo.setVisibility(View.GONE);
            headerButtonThree.setVisibility(View.GONE);
            headerButtonFour.setVisibility(View.GONE);

            actionCard.setVisibility(AttendeeApp.isRequestEnabled() && !isCollapsed ? View.VISIBLE : View.GONE);
            headerView.setVisibility(AttendeeApp.isRequestEnabled() && isCollapsed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Labels five statuses: APPROVED in green, REQUESTED and PENDING in gray, YBLOCKED shown as
     * "BLOCKED" in red, YDENIED shown as "DENIED" in orange. Every other status, NOTCONNECTED and
     * IBLOCKED among them, hides the label. A null status would throw in the String switch.
     */
    private void updateConnectionState(String connectionStatus) {
        Log.e(TAG, connectionStatus);
        connectionStatusView.setVisibility(View.VISIBLE);
        int value = -1;
        switch (connectionStatus) {
            case "APPROVED":
                value = 0;
                break;
            case "REQUESTED":
                value = 1;
                break;
            case "PENDING":
                value = 2;
                break;
            case "YBLOCKED":
                value = 3;
                break;
            case "YDENIED":
                value = 4;
                break;
        }

        switch (value) {
            case 0:
                connectionStatusView.setText(connectionStatus);
                connectionStatusView.setBackgroundColor(getResources().getColor(R.color.green));
                break;
            case 1:
                connectionStatusView.setText(connectionStatus);
                connectionStatusView.setBackgroundColor(getResources().getColor(R.color.gray));
                break;
            case 2:
                connectionStatusView.setText(connectionStatus);
                connectionStatusView.setBackgroundColor(getResources().getColor(R.color.gray));
                break;
            case 3:
                connectionStatusView.setText("BLOCKED");
                connectionStatusView.setBackgroundColor(getResources().getColor(R.color.red));
                break;
            case 4:
                connectionStatusView.setText("DENIED");
                connectionStatusView.setBackgroundColor(getResources().getColor(R.color.orange));
                break;


            default:
                connectionStatusView.setVisibility(View.GONE);
        }

    }

    /**
     * Feed cursor rows decide which profile fields to show; the filter cursor is turned into
     * category links off the main thread.
     */
    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        int id = loader.getId();
        if (id == ID_FEED_LOADER) {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String filterQuery = "";
                    boolean mFlag = false;
                    // Every row named PROFILE with a non-empty uid adds one "configUid='uid' OR "
                    // clause and sets mFlag; other rows are skipped.
                    do {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        if (!TextUtils.isEmpty(name)) {
                            switch (name) {
                                case "PROFILE":
                                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("uid")))) {
                                        String configUid = cursor.getString(cursor.getColumnIndex("uid"));

                                        if (!TextUtils.isEmpty(configUid)) {
                                            mFlag = true;
                                            filterQuery += "configUid='" + configUid + "'" + " OR ";
                                        } else {
                                            mFlag = true;
                                        }

                                    }


                                    break;
                                default:
                                    break;
                            }
                        }
                    } while (cursor.moveToNext());

                    // Example: uids c1 and c2 build "configUid='c1' OR configUid='c2' OR ", and
                    // cutting 3 characters leaves "configUid='c1' OR configUid='c2' " with a
                    // trailing space.
                    if (filterQuery.length() > 0 && filterQuery.endsWith("OR ")) {
                        filterQuery = filterQuery.substring(0, filterQuery.length() - 3);
                    }
                    // Once display config exists, all five demographic filters are turned off, the
                    // detail rows and bio card are cleared, and initials replace the photo.
                    if (!TextUtils.isEmpty(filterQuery)) {
                        showCountryFilter = false;
                        showStateFilter = false;
                        showCityFilter = false;
                        showCompanyFilter = false;
                        showTitleFilter = false;
                        detailLayout.removeAllViews();
                        bioCard.setVisibility(View.GONE);
                        profileImage.setVisibility(View.GONE);
                        initialsView.setVisibility(View.VISIBLE);
                        initialsView.setOnClickListener(this);
                        String selectQuery = "";


                        selectQuery += filterQuery;
                        selectQuery = "(" + selectQuery + ")";

                        String connectionType = "";
                        // `status` must be non-null here. APPROVED reads connectionType 1,
                        // anything else type 2, and type 3 always. Example: "(configUid='c1' ) AND
                        // (connectionType=2 OR connectionType=3)".
                        if (status.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
                            connectionType = "1";
                        } else {
                            connectionType = "2";
                        }

                        if (selectQuery.length() > 0) {
                            selectQuery += " AND " + "(" + "connectionType=" + connectionType + " OR " + "connectionType=3" + ")";
                        }

                        // The values are written into the selection itself, so the argument array
                        // is empty.
                        CursorQuery query = new CursorQuery(AttendeeContract.UserDisplayConfigContract.CONTENT_URI, AttendeeContract.UserDisplayConfigColumns.PROJECTION, selectQuery, new String[]{}, "sequence");
                        // DisplayFieldsCallback receives the activity and whether any PROFILE
                        // config row was seen.
                        query.fetch().continueWith(new DisplayFieldsCallback(ProfileActivity.this, mFlag));

                    }


                    // Reached only for a non-empty cursor; a null or empty feed cursor leaves the
                    // detail spinner showing.
                    detailProgress.setVisibility(View.GONE);
                    detailView.setVisibility(View.VISIBLE);
                    supportInvalidateOptionsMenu();

                }

            }
        } else if (id == ID_SEARCH_FILTER_CURSOR_LOADER) {
            // LinkListBuilder reads the cursor on a bolts background thread, and
            // LinkListDoneCallback gets the result on the UI thread along with the same cursor.
            bolts.Task.callInBackground(new LinkListBuilder(this, cursor)).continueWith(new LinkListDoneCallback(this, cursor), bolts.Task.UI_THREAD_EXECUTOR);
        }
    }

    @Override
    public void onBackPressed() {
        // While isBusy is true, the back button does nothing.
        if (!isBusy) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View v) {
        // This gate runs before every case, so with profiles turned off no button, score layout or
        // profile view does anything but show the toast.
        if (!AttendeeApp.isProfileEnabled()) {
            Toast.makeText(ProfileActivity.this, getResources().getString(R.string.profile_disable_message), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            // The tapped score layout gets the white border and the other two gray; the shared
            // adapter then shows that category's list, or a no-match message when the list is
            // empty.
            case R.id.progress_layout_first:
                demoProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_white));
                productProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_gray));
                sessionProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_gray));
                if (demographicItems.size() > 0) {
                    adapter.items = demographicItems;
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    noMatchLabel.setVisibility(View.GONE);
                    noMatchLayout.setVisibility(View.GONE);
                    recommendedTitle.setVisibility(View.VISIBLE);

                } else {
                    recommendedTitle.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    noMatchLabel.setText("No matching demographics");
                    noMatchLabel.setVisibility(View.VISIBLE);
                    noMatchLayout.setVisibility(View.VISIBLE);
                }

                if (demographicItems.size() > 0) {
                }


                break;
            case R.id.progress_layout_second:
                demoProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_gray));
                productProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_white));
                sessionProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_gray));
                if (productItems.size() > 0) {
                    adapter.items = productItems;
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    noMatchLabel.setVisibility(View.GONE);
                    noMatchLayout.setVisibility(View.GONE);
                    recommendedTitle.setVisibility(View.VISIBLE);
                } else {
                    recommendedTitle.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    noMatchLabel.setText("No matching product interests ");
                    noMatchLabel.setVisibility(View.VISIBLE);
                    noMatchLayout.setVisibility(View.VISIBLE);
                }
                if (productItems.size() > 0) {
                }
                break;
            case R.id.progress_layout_third:
                demoProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_gray));
                productProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_gray));
                sessionProgressLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.profile_progress_border_white));
                if (sessionItems.size() > 0) {
                    adapter.items = sessionItems;
                    adapter.notifyDataSetChanged();
                    recyclerView.setVisibility(View.VISIBLE);
                    noMatchLabel.setVisibility(View.GONE);
                    noMatchLayout.setVisibility(View.GONE);
                    recommendedTitle.setVisibility(View.VISIBLE);
                } else {
                    recommendedTitle.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    noMatchLabel.setText("No matching sessions");
                    noMatchLabel.setVisibility(View.VISIBLE);
                    noMatchLayout.setVisibility(View.VISIBLE);
                }
                sessionItems.size();

                break;
            case R.id.action_one_btn:
            case R.id.action_two_btn:
            case R.id.action_three_btn:
                // Both an empty attendee uid and "-1" count as no profile and offer a jump to
                // EditProfileActivity instead of the action.
                if (!TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) && !AttendeeApp.getAttendeeUid().equals("-1")) {
                    handleActionClick(v.getId());
                } else {
                    Bundle b = new Bundle();
                    b.putString("MESSAGE_TITLE", getResources().getString(R.string.update_profile_title));
                    b.putString("MESSAGE_TO_SHOW", getResources().getString(R.string.profile_update_message));
                    b.putString("PRIMARY_ACTION_LABEL", getString(R.string.update_button));
                    b.putString("SECONDARY_ACTION_LABEL", getString(R.string.cancel_button_text));
                    PopupManager.getInstance(getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, b, new PopupManager.ResultListener() {
                        @Override
                        public final void onResult(boolean dismiss, int type) {
                            if (dismiss) {
                                Intent i = new Intent(ProfileActivity.this, EditProfileActivity.class);
                                startActivity(i);
                            }
                        }
                    }, v.getId());
                }
                break;
            case R.id.action_four_btn:
                if (!TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) && !AttendeeApp.getAttendeeUid().equals("-1")) {
                    // Chat opens only after a connection row with connectionUid equal to
                    // connectedUid is found and has a uid; nothing happens when connectedUid is
                    // still empty.
                    if (!TextUtils.isEmpty(connectedUid)) {
                        CursorQuery query = new CursorQuery(AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "connectionUid=?", new String[]{connectedUid}, null);
                        query.fetch().continueWith(new bolts.Continuation<Cursor, Object>() {
                            @Override
                            public final Object then(bolts.Task<Cursor> task) {
                                if (task.isCompleted()) {
                                    Cursor cursor = task.getResult();
                                    if (cursor != null) {
                                        String connectionUid = null;
                                        if (cursor.getCount() > 0) {
                                            if (cursor.moveToFirst()) {
                                                connectionUid = cursor.getString(cursor.getColumnIndex("uid"));
                                            }
                                        }
                                        cursor.close();
                                        if (!TextUtils.isEmpty(connectionUid)) {
                                            String label = TextUtils.isEmpty(connectedUid) ? token : connectedUid;
                                            AnalyticsEvents.sendChatProfileEvent(label);

                                            Intent intent = new Intent(ProfileActivity.this, ChatConversationActivity.class);
                                            intent.putExtra("ReceiverUID", connectedUid);
                                            intent.putExtra("ConUID", connectionUid);
                                            intent.putExtra("token", token);
                                            startActivity(intent);
                                        }
                                    }
                                }
                                return null;

                            }
                        });
                    }
                } else {
                    Bundle b = new Bundle();
                    b.putString("MESSAGE_TITLE", getResources().getString(R.string.update_profile_title));
                    b.putString("MESSAGE_TO_SHOW", getResources().getString(R.string.profile_update_message));
                    b.putString("PRIMARY_ACTION_LABEL", getString(R.string.update_button));
                    b.putString("SECONDARY_ACTION_LABEL", getString(R.string.cancel_button_text));
                    PopupManager.getInstance(getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, b, new PopupManager.ResultListener() {
                        @Override
                        public final void onResult(boolean dismiss, int type) {
                            if (dismiss) {
                                Intent i = new Intent(ProfileActivity.this, EditProfileActivity.class);
                                startActivity(i);
                            }
                        }
                    }, v.getId());
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The profile cursor is closed here because this activity owns it, and the three match
        // lists are emptied.
        getLoaderManager().destroyLoader(ID_FEED_LOADER);
        sessionItems.clear();
        if (profileCursor != null && !profileCursor.isClosed()) {
            profileCursor.close();
        }
        demographicItems.clear();
        productItems.clear();
        sessionItems.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no menu item reaches the superclass; the home arrow
        // finishes the activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu must contain this item, since findItem's result is used without a check.
        menu.findItem(R.id.edit_appt_menu_item).setVisible(false);
        return true;
    }


    @Override
    public final boolean onMenuItemClick(MenuItem item) {

        // No popup menu item is handled.
        return false;
    }

    /**
     * Last connection status read by refreshActionButtons, stored as the enum constant's name and
     * compared by string in bindProfile, onLoadFinished and handleActionClick's callers.
     */
    String status;

    /**
     * Attendee row uid set by bindProfile; chat lookup and the favorite check use it, and chat
     * does nothing while it is empty.
     */
    String connectedUid;

    @Override
    public final void onComplete(ServiceRequest request) {
        // Only the connection-list sync ends the overlay; other requests reporting here are
        // ignored.
        if (request instanceof ConnectionListAction) {
            showLoading(false);
        }
    }


    /**
     * One black text row per string in items, which is replaced by reference rather than copied,
     * so callers must call notifyDataSetChanged after swapping lists.
     */
    final class ProfileAdapter extends RecyclerView.Adapter {

        ArrayList<String> items = new ArrayList<>();

        ProfileAdapter() {
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_view, parent, false);
            return new ProfileViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder profileViewHolder, int position) {
            ProfileViewHolder viewHolder = (ProfileViewHolder) profileViewHolder;
            // The size check leaves a recycled row's old text in place when items is empty, though
            // getItemCount is then 0.
            if (items.size() > 0)
                viewHolder.textView.setText(items.get(position));
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        public final class ProfileViewHolder extends RecyclerView.ViewHolder {

            public View itemView;
            private TextView textView;

            public ProfileViewHolder(View view) {
                super(view);
                itemView = view;
                textView = (TextView) view.findViewById(R.id.text1);
                textView.setTextColor(ProfileActivity.this.getResources().getColor(R.color.black));
            }

        }
    }

    /**
     * Handles the header copies of the action buttons like onClick's action cases, but it does not
     * check isProfileEnabled, and its chat branch does not check the attendee uid before looking
     * up the connection.
     */
    private final class ButtonClickListener implements View.OnClickListener {

        private ButtonClickListener() {
        }

        @Override
        public final void onClick(final View v) {

            switch (v.getId()) {
                case R.id.action_one_btn:
                case R.id.action_two_btn:
                case R.id.action_three_btn:
                    if (!TextUtils.isEmpty(AttendeeApp.getAttendeeUid()) && !AttendeeApp.getAttendeeUid().equals("-1")) {
                        handleActionClick(v.getId());
                    } else {
                        Bundle b = new Bundle();
                        b.putString("MESSAGE_TITLE", getResources().getString(R.string.update_profile_title));
                        b.putString("MESSAGE_TO_SHOW", getResources().getString(R.string.profile_update_message));
                        b.putString("PRIMARY_ACTION_LABEL", getString(R.string.update_button));
                        b.putString("SECONDARY_ACTION_LABEL", getString(R.string.cancel_button_text));
                        PopupManager.getInstance(getSupportFragmentManager()).show(PopupManager.DialogType.MESSAGE, b, new PopupManager.ResultListener() {
                            @Override
                            public final void onResult(boolean dismiss, int type) {
                                if (dismiss) {
                                    Intent i = new Intent(ProfileActivity.this, EditProfileActivity.class);
                                    startActivity(i);
                                }
                            }
                        }, v.getId());
                    }
                    break;
                case R.id.action_four_btn:
                    // As in onClick, chat opens only when the connection row for connectedUid
                    // exists and carries a uid; the attendee's token is passed along.
                    if (!TextUtils.isEmpty(connectedUid)) {
                        CursorQuery query = new CursorQuery(AttendeeContract.MyConnectionContract.CONTENT_URI, AttendeeContract.MyConnectionContract.PROJECTION, "connectionUid=?", new String[]{connectedUid}, null);
                        query.fetch().continueWith(new bolts.Continuation<Cursor, Object>() {
                            @Override
                            public final Object then(bolts.Task<Cursor> task) {
                                if (task.isCompleted()) {
                                    Cursor cursor = task.getResult();
                                    if (cursor != null) {
                                        String connectionUid = null;
                                        if (cursor.getCount() > 0) {
                                            if (cursor.moveToFirst()) {
                                                connectionUid = cursor.getString(cursor.getColumnIndex("uid"));
                                            }
                                        }
                                        cursor.close();
                                        if (!TextUtils.isEmpty(connectionUid)) {
                                            String label = TextUtils.isEmpty(connectedUid) ? token : connectedUid;
                                            AnalyticsEvents.sendChatProfileEvent(label);

                                            Intent intent = new Intent(ProfileActivity.this, ChatConversationActivity.class);
                                            intent.putExtra("ReceiverUID", connectedUid);
                                            intent.putExtra("ConUID", connectionUid);
                                            intent.putExtra("token", token);
                                            startActivity(intent);
                                        }
                                    }
                                }
                                return null;
                            }
                        });
                    }
                    break;
                default:
                    break;
            }


        }
    }
}
