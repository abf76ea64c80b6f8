/*
 * Shows one speaker, chosen by the "uid" intent extra, as a RecyclerView. Its first item is a
 * header with photo, bio, extra info fields and add, note and rate buttons, and after it comes one
 * card per session of that speaker. Data arrives through a chain of four loaders started in
 * onResume: -2 and -3 feed banner option builders, -4 loads session relations into categoryCursor,
 * and -1 loads the speaker row and then the speaker's sessions into the adapter. Button clicks
 * open PopupManager dialogs, and their results and the calendar callbacks queue provider updates
 * or restart the chain at -4. A timer rotates a sponsor banner while the activity is resumed.
 */
package com.dranovio.attendee;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.calendar.CalendarListener;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.SessionFlagsSync;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.CategoryClass;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.ui.SessionCardLayout;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ServiceRequest;
import com.dranovio.attendee.model2.ResultListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the loader callbacks for all four loader IDs, as the CalendarListener handed to
 * CalendarManager, and as the ResultListener of the session flag sync, so all three kinds of
 * results arrive in the methods of this class.
 */
public class SpeakerInfoActivity extends BaseToolbarActivity implements android.support.v4.app.LoaderManager.LoaderCallbacks,
        CalendarListener, ResultListener {

    String TAG = "SpeakerInfoActivity";
    /**
     * Sponsor banner view, set from R.id.ad_imageview in onCreate. bindBanner fills it, and it is
     * hidden when no sponsor is available; its scale type follows the screen orientation.
     */
    ImageView adImageView = null;
    /**
     * Task that the rotation timer posts to the UI thread. onPause sets it to null so a timer tick
     * already queued finds nothing to run, and setupBannerRotation creates it again on the next
     * resume.
     */
    Runnable bannerRunnable = null;
    AlertDialogHelper dialog = null;

    /**
     * Visible from onCreate until the speaker loader (-1) first delivers. It is then hidden and
     * the list shown, whether or not a speaker row was found.
     */
    private ProgressBar progressBar;
    RecyclerView recyclerView;
    /**
     * Owns the sessions cursor; onLoadFinished swaps a new one in on the UI thread and closes the
     * replaced one.
     */
    SpeakerDetailAdapter adapter;
    /**
     * Uid of the last session card clicked. onComplete refetches this session to report the
     * schedule result, so SessionClickListener must set it before a popup finishes.
     */
    String selectedSessionUid;

    /**
     * Provider updates queued by the calendar callbacks. applyPendingOperations copies and empties
     * it before running the batch on a background thread.
     */
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Session cursor of the last clicked card, shared with the adapter. The calendar callbacks do
     * nothing while it is null, which holds until a card has been clicked at least once.
     */
    Cursor sessionCursor;
    /**
     * Speaker row from loader -1, moved to its first row. The header binding, the header click
     * listener and updateHeaderActionIcons read it, and onDestroy closes it.
     */
    Cursor speakerCursor;
    /**
     * Session relation rows from loader -4, handed to hasSession2Uid for each session card to
     * decide that card's status.
     */
    private Cursor categoryCursor;
    /**
     * Resolver of the application context, used for batch writes, change notifications and the
     * synchronous additional-info query made while binding session cards.
     */
    ContentResolver contentResolver;

    /**
     * Sponsor rotation timer. It exists only while resumed and while more than one sponsor is
     * available, and a non-null value stops setupBannerRotation from starting a second timer.
     */
    Timer refreshTimer;
    /**
     * True between onResume and onPause; onComplete dismisses the popup only while this is set.
     */
    boolean resumed;
    private String speakerUid;
    /**
     * Whether session cards show price and rating. It is read once in onCreate and stays false if
     * the lookup does not finish within one second.
     */
    private boolean showPrices;

    /**
     * Shows the string under the "toastMessage" key of a message's data bundle as a short centred
     * toast, then rebuilds the options menu. It is created with the no-argument Handler
     * constructor while the activity is constructed, so it handles messages on that thread's
     * looper.
     */
    final Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle data = message.getData();
            String messageText = data.getString("toastMessage");
            Toast toast = Toast.makeText(SpeakerInfoActivity.this, messageText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            supportInvalidateOptionsMenu();
        }
    };
    /**
     * Banner entries looked up by type name, such as SPK_MINE or SES_PAID, while binding the
     * header and the session cards. onCreate creates it empty.
     */
    ConnectionStore bannerRegistry;

    /**
     * Buttons of the floating action header added to the app bar in onCreate, not the ones inside
     * the list header. updateHeaderActionIcons changes their symbols.
     */
    FontAwesomeTextView ratingButton;
    FontAwesomeTextView addButton;
    FontAwesomeTextView noteButton;

    /**
     * Floating action header in the app bar. It starts hidden, and the scroll listener shows or
     * hides it depending on whether the list header's table is on screen.
     */
    private View headerView;

    /**
     * Assigns up to four map entries, in the map's iteration order, to the four slots of
     * categoryClass, with the key as the label. A null Link gives the fixed colour string in place
     * of its url and a null image url. Callers pad the map to four entries first. Entries after
     * the fourth are skipped because the switch has no case for them, though the counter still
     * advances.
     */
    public static void applyBannerCategories(Map<String, Link> bannerCategories, CategoryClass categoryClass) {

        // Slot counter: 1 for the first key, 2 for the second, and so on.
        int i = 1;

        Iterator<String> iterator = bannerCategories.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            switch (i) {
                case 1:
                    // A null Link marks a padding entry added by the caller.
                    categoryClass.setOne(key, (bannerCategories.get(key) == null ?
                                    "#0B365E" : bannerCategories.get(key).url),
                            (bannerCategories.get(key) == null ? null : bannerCategories.get(key).imageUrl));
                    break;
                case 2:
                    categoryClass.setTwo(key, (bannerCategories.get(key) == null ?
                                    "#0B365E" : bannerCategories.get(key).url),
                            (bannerCategories.get(key) == null ? null : bannerCategories.get(key).imageUrl));
                    break;
                case 3:
                    categoryClass.setThree(key, (bannerCategories.get(key) == null ?
                                    "#0B365E" : bannerCategories.get(key).url),
                            (bannerCategories.get(key) == null ? null : bannerCategories.get(key).imageUrl));
                    break;
                case 4:
                    categoryClass.setFour(key, (bannerCategories.get(key) == null ?
                                    "#0B365E" : bannerCategories.get(key).url),
                            (bannerCategories.get(key) == null ? null : bannerCategories.get(key).imageUrl));
                    break;
            }
            i++;
        }
    }

    /**
     * Adds or removes the calendar event of the given session, asking for the calendar permission first.
     */
    static void toggleCalendarEvent(final SpeakerInfoActivity activity, final String sessionUid) {
        // Without WRITE_CALENDAR the permission is requested with code 112, and this call adds or
        // removes nothing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CALENDAR)) {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR}, 112);
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR}, 112);
            }
        } else {
            // With the permission granted, the session row is looked up by uid. Its name,
            // location, start and end times in milliseconds and stored calendarEventId go to a
            // CalendarManager, along with the app's configured time zone.
            new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI,
                    AttendeeContract.SessionContract.PROJECTION,
                    "uid=?",
                    new String[]{sessionUid},
                    null).fetch()
                    .continueWith(new bolts.Continuation() {
                        @Override
                        public Object then(bolts.Task task) {
                            Cursor cursor = (Cursor) task.getResult();
                            // When no session matches the uid, no calendar call is made.
                            if (cursor != null && cursor.moveToFirst()) {
                                com.dranovio.attendee.calendar.CalendarManager calendarManager = new com.dranovio.attendee.calendar.CalendarManager(activity);
                                // The activity is set as listener before addToCalendar, so the
                                // outcome is reported to this activity's CalendarListener methods.
                                calendarManager.listener = activity;
                                calendarManager.addToCalendar(sessionUid, cursor.getString(cursor.getColumnIndex("name")), "",
                                        cursor.getString(cursor.getColumnIndex("location")),
                                        cursor.getLong(cursor.getColumnIndex("dateTime")),
                                        cursor.getLong(cursor.getColumnIndex("endDateTime")),
                                        java.util.TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()), null,
                                        cursor.getLong(cursor.getColumnIndex("calendarEventId")));
                            }
                            // Closed here because this query created the cursor and nothing else
                            // holds it.
                            if (cursor != null) {
                                cursor.close();
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * Runs the queued provider updates as one batch in the background. The queue is copied and
     * cleared on the calling thread, so operations added while the batch runs go into the next
     * call and not into the list being applied. An empty queue returns without any change
     * notification.
     */
    void applyPendingOperations() {
        if (pendingOperations.size() > 0) {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(pendingOperations);
            pendingOperations.clear();
            // The batch uses the provider authority string. Both change notifications below are
            // sent even when applyBatch throws.
            bolts.Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    // The list was cleared before applyBatch ran, so a failed batch is dropped
                    // rather than retried.
                    // Notifies the speaker rating and speaker URIs without requesting a network
                    // sync, so cursors observing them can reload.
                    contentResolver.notifyChange(AttendeeContract.SpeakerRatingContract.CONTENT_URI, null, false);
                    contentResolver.notifyChange(AttendeeContract.SpeakerContract.CONTENT_URI, null, false);
                    return null;
                }
            });
        }
    }

    /**
     * From the "speaker_rating_enabled" intent extra. When false, the rating button is hidden in
     * both the floating header and the list header.
     */
    boolean ratingEnabled;

    /**
     * Shows the current sponsor's image in adImageView, or hides the view when no sponsor is set.
     * It must run on the UI thread, and the rotation timer reaches it through runOnUiThread.
     */
    void bindBanner() {

        if (sponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(sponsor.imageUrl, adImageView);
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the next sponsor and shows it. With more than one sponsor, a Timer posts
     * bannerRunnable to the UI thread every banner_rotation_duration milliseconds, and each run
     * moves to the next sponsor. It is called from the loader -2 result, so once per resume, and
     * onPause cancels the timer and clears the runnable.
     */
    static void setupBannerRotation(final SpeakerInfoActivity activity) {
        SponsorManager.getInstance();
        activity.sponsor = SponsorManager.nextSponsor();
        if (activity.sponsor != null) {
            activity.bannerRunnable = new Runnable() {
                @Override
                public void run() {
                    SponsorManager.getInstance();
                    activity.sponsor = SponsorManager.nextSponsor();
                    activity.bindBanner();
                }
            };
            // Reads the field at each tick instead of capturing the runnable, so clearing
            // bannerRunnable in onPause stops later ticks from touching the views.
            TimerTask rotationTask = new TimerTask() {
                @Override
                public void run() {
                    Runnable runnable = activity.bannerRunnable;
                    if (runnable != null) {
                        activity.runOnUiThread(runnable);
                    }
                }
            };
            SponsorManager.getInstance();
            // A single sponsor needs no timer. If a timer is already running, the method returns
            // before bindBanner and leaves the banner as the running rotation last bound it.
            if (SponsorManager.getSponsorCount() > 1) {
                if (activity.refreshTimer != null) {
                    return;
                }
                activity.refreshTimer = new Timer();
                // Zero initial delay means the first tick fires at once, so the runnable picks
                // another sponsor soon after the bindBanner call below.
                activity.refreshTimer.schedule(rotationTask, 0L,
                        activity.getResources().getInteger(R.integer.banner_rotation_duration));
            }
            activity.bindBanner();
        } else {
            activity.adImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the symbols of the floating header's add, rating and note buttons from the mine,
     * isRateAdded and isNoteAdded flags of the current speakerCursor row; any value above zero
     * counts as set. It does nothing while there is no speaker row. It relies on speakerCursor
     * already being on a row, which onLoadFinished and the header binding ensure.
     */
    static void updateHeaderActionIcons(SpeakerInfoActivity activity) {
        if (activity.speakerCursor != null && activity.speakerCursor.getCount() > 0) {
            boolean isMine = activity.speakerCursor.getInt(activity.speakerCursor.getColumnIndex("mine")) > 0;
            boolean isRateAdded = activity.speakerCursor.getInt(activity.speakerCursor.getColumnIndex("isRateAdded")) > 0;
            boolean isNoteAdded = activity.speakerCursor.getInt(activity.speakerCursor.getColumnIndex("isNoteAdded")) > 0;
            if (isMine) {
                activity.addButton.setSymbol(activity.getResources().getString(R.string.fa_remove));
            } else {
                activity.addButton.setSymbol(activity.getResources().getString(R.string.fa_add));
            }
            if (isRateAdded) {
                activity.ratingButton.setSymbol(activity.getResources().getString(R.string.fa_rate_on));
            } else {
                activity.ratingButton.setSymbol(activity.getResources().getString(R.string.fa_rate_off));
            }
            if (isNoteAdded) {
                activity.noteButton.setSymbol(activity.getResources().getString(R.string.fa_note));
            } else {
                activity.noteButton.setSymbol(activity.getResources().getString(R.string.fa_notes_hollow));
            }
        }
    }

    /**
     * Positive button of every guest login dialog here. It records an analytics event labelled
     * with the speaker uid, then opens LoginActivity with the NEW_TASK and CLEAR_TOP flags.
     */
    private DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener() {
        public void onClick(

                final DialogInterface dialog,

                final int which) {

            String eventLabel = speakerUid;
            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                    AttendeeApp.getAppContext().getString(R.string.speaker_category),
                    AttendeeApp.getAppContext().getString(R.string.info_click), AttendeeApp.getAppContext().getString
                            (R.string.login_button_speaker_info),
                    eventLabel);

            Intent intent = new Intent(SpeakerInfoActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    /**
     * Starts or reruns the loader with the given ID unless the activity is finishing. An existing
     * loader that is not reset is restarted, so onCreateLoader builds a fresh query with current
     * values such as speakerUid; otherwise the loader is initialised. forceLoad makes it query
     * again even when initLoader returns a loader that already holds data.
     */
    public final void startLoader(int id) {
        if (!SpeakerInfoActivity.this.isFinishing()) {
            android.support.v4.content.Loader loader = getSupportLoaderManager().getLoader(id);

            if (loader != null && !loader.isReset()) {
                getSupportLoaderManager().restartLoader(id, null, SpeakerInfoActivity.this).forceLoad();
            } else {
                getSupportLoaderManager().initLoader(id, null, SpeakerInfoActivity.this).forceLoad();
            }
        }
    }

    /**
     * Called by the CalendarManager after the event for uid is written. It does nothing until a
     * session card has been clicked, because only that sets sessionCursor. It stores the returned
     * event ID in the session row, so the card's calendar action shows as set, since
     * setCalendarAction tests for an ID above zero.
     */
    @Override
    public void onEventSaved(long eventId, String uid) {
        if (sessionCursor != null) {
            String eventLabel = uid;
            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                    AttendeeApp.getAppContext().getString(R.string.speaker_category),
                    AttendeeApp.getAppContext().getString(R.string.quick_action), AttendeeApp.getAppContext().getString
                            (R.string.add_to_calendar_speaker_info),
                    eventLabel);
            Toast toast = Toast.makeText(this, R.string.toast_session_added_to_calendar, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
            supportInvalidateOptionsMenu();
            // Queued and then applied at once; applyPendingOperations also notifies the speaker
            // URIs so observers reload.
            ContentValues contentValues = new ContentValues();
            contentValues.put("calendarEventId", eventId);
            pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(uid))
                    .withValues(contentValues).build());
            applyPendingOperations();
        }
    }

    /**
     * Shows the popup of type popupId through the shared PopupManager. requestCode is passed to
     * the PopupManager unchanged, and resultListener receives the outcome.
     */
    public void openSessionAction(Bundle bundle, int popupId, PopupManager.ResultListener resultListener, int requestCode) {
        PopupManager.getInstance(getSupportFragmentManager()).show(popupId,
                bundle, resultListener, requestCode);
    }

    /**
     * Handles the four loaders as one chain. Loaders -2 (speaker banner types) and -3 (session
     * banner types) each run a builder on a background thread and then start the next loader on
     * the UI thread. Loader -4 stores the session relations and starts -1, and -1 delivers the
     * speaker row and starts the sessions query. Starting at -2 in onResume runs the order -2, -3,
     * -4, -1, while restarting at -4 reloads only the last two.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        final Cursor cursor = (Cursor) data;
        int loaderId = loader.getId();

        // Speaker result. The list is shown even if no speaker was found; in that case the adapter
        // keeps its old cursor and the header binding stops early.
        if (loaderId == -1) {

            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (cursor != null && cursor.getCount() > 0) {
                speakerCursor = cursor;
                speakerCursor.moveToFirst();

                // Sessions are looked up by the uid of the loaded row, through the speaker join
                // URI, ordered by sequence.
                String speakerUid = speakerCursor.getString(speakerCursor.getColumnIndex("uid"));
                new CursorQuery(AttendeeContract.SessionContract.buildSpeakerUri(),
                        AttendeeContract.SessionContract.PROJECTION,
                        "b.speaker_uid=?",
                        new String[]{speakerUid},
                        "sequence")
                        .fetch().continueWith(new bolts.Continuation() {
                    @Override
                    public Object then(bolts.Task task) {
                        // Runs on the background executor and only passes the cursor on to the
                        // UI-thread step.
                        return task.getResult();
                    }
                }, bolts.Task.BACKGROUND_EXECUTOR).continueWith(new bolts.Continuation() {
                    @Override
                    public Object then(bolts.Task task) {
                        // Swapping and closing on the UI thread, where onBindViewHolder also runs,
                        // means a bind never reads a cursor closed halfway through. The old cursor
                        // is kept open if the query returned the same object.
                        Cursor oldCursor = adapter.cursor;
                        adapter.cursor = (Cursor) task.getResult();
                        adapter.notifyDataSetChanged();
                        if (oldCursor != null && oldCursor != adapter.cursor) {
                            oldCursor.close();
                        }
                        return null;
                    }
                }, bolts.Task.UI_THREAD_EXECUTOR);
            }
        } else if (loaderId == -2) {
            // The builder gets the banner rows of the speaker loader. Only after it finishes does
            // the UI thread set up the sponsor banner and start loader -3.
            bolts.Task.callInBackground(new SpeakerBannerOptionsBuilder(SpeakerInfoActivity.this, cursor)).continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {

                    setupBannerRotation(SpeakerInfoActivity.this);
                    startLoader(-3);

                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
        } else if (loaderId == -3) {
            // Same step for the session banner types; its completion starts loader -4.
            bolts.Task.callInBackground(new SessionBannerOptionsBuilder(SpeakerInfoActivity.this, cursor)).continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    startLoader(-4);
                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
        } else if (loaderId == -4) {
            // The relation cursor is kept for hasSession2Uid. The speaker loader runs last, so
            // session cards are bound once this cursor is available.
            categoryCursor = cursor;
            startLoader(-1);
        }
    }

    /**
     * Builds the query for each loader ID. Loader -1 fetches the speaker whose uid is speakerUid.
     * Loaders -2 and -3 fetch banner filter rows for speaker (SPK_) and session (SES_) types of
     * the current event, ordered by sequence. Loader -4 fetches every column of the session
     * relation URI, and any other ID returns null.
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        android.support.v4.content.Loader<Cursor> loader = null;
        if (id == -1) {
            loader = new android.support.v4.content.CursorLoader(this, AttendeeContract.SpeakerContract.CONTENT_URI,
                    AttendeeContract.SpeakerContract.PROJECTION,
                    "uid=?",
                    new String[]{speakerUid},
                    null);
        } else if (id == -2) {

            String bannerSelection = "a.isBanner=1" +
                    " AND " + "a.type" + " LIKE '%SPK_%'";

            // Guests have their own, note and rank speaker banner types excluded. For a logged-in
            // user the NOT IN list stays empty.
            String typeSelection = "a.type"
                    + " NOT IN (";
            if (AttendeeApp.isLoggedIn()) {
                typeSelection += "";
            } else {
                typeSelection += "'SPK_MINE','SPK_NOTE','SPK_RANK'";
            }
            typeSelection += ")";

            // Both parts are non-empty literals, so the first check always adds WHERE and the
            // second always appends with AND. For a guest the selection becomes ' WHERE
            // (a.isBanner=1 AND a.type LIKE '%SPK_%') AND (a.type NOT IN
            // ('SPK_MINE','SPK_NOTE','SPK_RANK')) AND eventId =?', while a logged-in user gets
            // 'NOT IN ()' in that place.
            String selectionString = "";
            if (bannerSelection.length() > 0) {
                selectionString = " WHERE " + "(" + bannerSelection + ")";
            }

            if (typeSelection.length() > 0) {
                if (selectionString.length() > 0) {
                    selectionString += " AND " + "(" + typeSelection + ")";
                } else {
                    selectionString += " WHERE " + "(" + typeSelection + ")";
                }
            }
            // The eventId argument comes from ServerConfig, so only banner rows of the configured
            // event are returned.
            loader = new android.support.v4.content.CursorLoader(this,
                    AttendeeContract.FilterMasterContract.buildGroupUidUri(),
                    AttendeeContract.FilterMasterColumns.PROJECTION,
                    selectionString + " AND eventId =?",
                    new String[]{ServerConfig.getInstance().eventId},
                    "sequence");

        } else if (id == -3) {

            // Same construction as the -2 branch, for session banner types.
            String bannerSelection = "a.isBanner=1" +
                    " AND " + "a.type" + " LIKE '%SES_%'";

            // Guests get SES_MINE, SES_NOTE and SES_RANK excluded, the same types the card binding
            // checks against the card's flags.
            String typeSelection = "a.type"
                    + " NOT IN (";
            if (AttendeeApp.isLoggedIn()) {
                typeSelection += "";
            } else {
                typeSelection += "'SES_MINE','SES_NOTE','SES_RANK'";
            }

            typeSelection += ")";

            String selectionString = "";
            if (bannerSelection.length() > 0) {
                selectionString = " WHERE " + "(" + bannerSelection + ")";
            }

            if (typeSelection.length() > 0) {
                if (selectionString.length() > 0) {
                    selectionString += " AND " + "(" + typeSelection + ")";
                } else {
                    selectionString += " WHERE " + "(" + typeSelection + ")";
                }
            }
            loader = new android.support.v4.content.CursorLoader(this,
                    AttendeeContract.FilterMasterContract.buildGroupUidUri(),
                    AttendeeContract.FilterMasterColumns.PROJECTION,
                    selectionString + " AND eventId=? ",
                    new String[]{ServerConfig.getInstance().eventId},
                    "sequence");

        } else if (id == -4) {

            // A null projection, selection and sort return every column and row of the relation
            // URI in the provider's order.
            loader = new android.support.v4.content.CursorLoader(this,
                    AttendeeContract.SessionXSessionRelationContract.buildSessionUri(),
                    null,
                    null,
                    null,
                    null);
        }
        return loader;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.speaker_info;
    }

    /**
     * Nothing is released here; the adapter swap and onDestroy close the cursors this activity
     * holds.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader) {
    }

    /**
     * Reported by the CalendarManager when it cannot save. It shows a long toast at the bottom and
     * rebuilds the menu, with no provider change.
     */
    @Override
    public void onSaveFailed() {
        Toast toast = Toast.makeText(this, R.string.unable_to_find_calendar, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        supportInvalidateOptionsMenu();
    }

    /**
     * Passes straight to the base class; SessionsFlagsTask forwards its progress values here.
     */
    @Override
    public void refreshContent(String path) {
        super.refreshContent(path);
    }

    /**
     * Result of a ServiceRequest such as the session flag sync. It dismisses the open popup if
     * resumed and refetches the session named by selectedSessionUid.
     * EventInfoActivity.showScheduleResult then reports the outcome for that session, the floating
     * header icons are refreshed, and the chain restarts at loader -4.
     */
    @Override
    public void onComplete(ServiceRequest request) {

        if (resumed) {
            PopupManager.getInstance(getSupportFragmentManager()).dismiss();
        }

        // forResult starts a chain. The session query runs in the first continuation, and the
        // second consumes and closes its cursor on the UI thread.
        bolts.Task.forResult((Object) null).continueWithTask(new bolts.Continuation() {
            @Override
            public Object then(bolts.Task task) {
                return new CursorQuery(AttendeeContract.SessionContract.buildUidUri(selectedSessionUid),
                        AttendeeContract.SessionContract.PROJECTION,
                        null,
                        null,
                        null)
                        .fetch();
            }
        }).continueWithTask(new bolts.Continuation() {
            @Override
            public Object then(bolts.Task task) {
                Cursor cursor = (Cursor) task.getResult();
                EventInfoActivity.showScheduleResult(SpeakerInfoActivity.this, request, cursor);
                if (cursor != null) {
                    cursor.close();
                }
                // Reads speakerCursor as currently loaded; the restarted chain replaces it later
                // through loader -1 and a rebind of the header.
                updateHeaderActionIcons(SpeakerInfoActivity.this);
                startLoader(-4);

                return null;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Counterpart of onEventSaved. After the calendar event is removed it stores 0 in
     * calendarEventId, which the card binding reads as no calendar event. It is also skipped while
     * sessionCursor is null.
     */
    @Override
    public void onEventDeleted(String uid) {
        if (sessionCursor != null) {
            String eventLabel = uid;
            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                    AttendeeApp.getAppContext().getString(R.string.speaker_category),
                    AttendeeApp.getAppContext().getString(R.string.quick_action), AttendeeApp.getAppContext().getString
                            (R.string.remove_from_calendar_speaker_info),
                    eventLabel);
            Toast toast = Toast.makeText(this, R.string.toast_session_removed_from_calendar, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
            supportInvalidateOptionsMenu();
            ContentValues contentValues = new ContentValues();
            contentValues.put("calendarEventId", 0);

            pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(uid))
                    .withValues(contentValues)
                    .build());

            applyPendingOperations();
        }
    }


    /**
     * Called only when the activity handles orientation changes itself. Landscape centres the
     * banner inside the view and portrait stretches it to fill.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * Sets up the toolbar and reads speakerUid. It then builds the list and its adapter, reads the
     * price flag, and installs the floating action header and the scroll listener that toggles it.
     * No data is loaded here; loading starts in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.speakers_info));

        // Resolver of the application context, used by the background batch, the change
        // notifications and queries during binding.
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        // Speaker uid that loader -1 and the additional info queries filter on; onNewIntent
        // replaces it.
        speakerUid = getIntent().getStringExtra("uid");

        adImageView = (ImageView) findViewById(R.id.ad_imageview);

        // Checking the orientation of the screen
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // Get the reference to the progress bar
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        progressBar.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.speaker_info_recycler_view);

        // Tells the RecyclerView that adapter changes do not change its own size, so item updates
        // skip a full relayout of the list view itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter constructor blocks for up to two seconds while it waits on two app settings.
        adapter = new SpeakerDetailAdapter();
        recyclerView.setAdapter(adapter);
        bannerRegistry = new ConnectionStore();

        // Blocks the UI thread for up to one second. On timeout or interruption showPrices keeps
        // its default false, and a null result also gives false.
        bolts.Task<Boolean> showPricesTask = AttendeeApp.observeSessionPurchaseEnabled();
        try {
            if (showPricesTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                if (showPricesTask.getResult() != null) {
                    showPrices = showPricesTask.getResult().booleanValue();
                } else {
                    showPrices = false;
                }
            }
        } catch (InterruptedException e) {

        }

        // getLocalVisibleRect in the scroll listener overwrites this rectangle on every call, so
        // the check does not read the initial hit rect.
        final Rect scrollBounds = new Rect();
        recyclerView.getHitRect(scrollBounds);
        ratingEnabled = getIntent().getBooleanExtra("speaker_rating_enabled", false);

        // Inflated without a parent and added to the app bar; its three buttons share one
        // SpeakerActionClickListener.
        headerView = LayoutInflater.from(SpeakerInfoActivity.this).inflate(R.layout.speaker_detail_header_action, null, false);

        ratingButton = (FontAwesomeTextView) headerView.findViewById(R.id.speaker_rating_bar);
        addButton = (FontAwesomeTextView) headerView.findViewById(R.id.speakerActionButtonFirst);
        noteButton = (FontAwesomeTextView) headerView.findViewById(R.id.speakerActionButtonSecond);
        Resources resources = getResources();

        ratingButton.setTextColor(resources.getColor(R.color.white));

        addButton.setTextColor(resources.getColor(R.color.white));
        noteButton.setTextColor(resources.getColor(R.color.white));

        SpeakerActionClickListener actionClickListener = new SpeakerActionClickListener();
        // The rating button is hidden but still gets the listener.
        if (!ratingEnabled) {
            ratingButton.setVisibility(View.GONE);
        }
        ratingButton.setOnClickListener(actionClickListener);
        addButton.setOnClickListener(actionClickListener);
        noteButton.setOnClickListener(actionClickListener);

        headerView.setVisibility(View.GONE);
        getAppBarLayout().addView(headerView);

        // On each scroll whose first visible child is the list header, the floating action header
        // fades out while the header's table is on screen and fades in once the table has left the
        // screen. When the first child is a session card, the check finds no table and the
        // floating header keeps its current state.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView1, int dx, int dy) {
                super.onScrolled(recyclerView1, dx, dy);

                if (recyclerView1 != null && recyclerView1.getChildAt(0) != null) {
                    final View view = recyclerView1.getChildAt(0);
                    if (view != null && view.findViewById(R.id.header_table_layout) != null) {

                        View headerTable = view.findViewById(R.id.header_table_layout);
                        if (headerTable != null) {
                            // The floating action bar is shown only while the header table is scrolled out of view
                            if (headerTable != null && headerTable.getLocalVisibleRect(scrollBounds)) {

                                Animation inAnimation = new AlphaAnimation(0f, 1f);
                                inAnimation.setInterpolator(new DecelerateInterpolator());
                                inAnimation.setDuration(300);


                                Animation outAnimation = new AlphaAnimation(1f, 0f);
                                outAnimation.setInterpolator(new AccelerateInterpolator());
                                outAnimation.setStartOffset(1000);
                                outAnimation.setDuration(300);


                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(inAnimation);
                                set.addAnimation(outAnimation);


                                // Table visible: the list header's own buttons are on screen, so
                                // the floating copy is hidden if it is showing.
                                boolean showFloatingActionBar = false;

                                if (showFloatingActionBar && headerView.getVisibility() == View.GONE) {
                                    headerView.setAnimation(inAnimation);
                                    headerView.setVisibility(View.VISIBLE);
                                } else if (!showFloatingActionBar && headerView.getVisibility() == View.VISIBLE) {
                                    headerView.setAnimation(outAnimation);
                                    headerView.setVisibility(View.GONE);
                                }

                            } else {
                                Animation inAnimation = new AlphaAnimation(0f, 1f);
                                inAnimation.setInterpolator(new DecelerateInterpolator());
                                inAnimation.setDuration(300);


                                Animation outAnimation = new AlphaAnimation(1f, 0f);
                                outAnimation.setInterpolator(new AccelerateInterpolator());
                                outAnimation.setStartOffset(1000);
                                outAnimation.setDuration(300);


                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(inAnimation);
                                set.addAnimation(outAnimation);


                                // Table scrolled off: the floating buttons are shown if they are
                                // hidden.
                                boolean showFloatingActionBar = true;
                                if (showFloatingActionBar && headerView.getVisibility() == View.GONE) {
                                    headerView.setAnimation(inAnimation);
                                    headerView.setVisibility(View.VISIBLE);
                                } else if (!showFloatingActionBar && headerView.getVisibility() == View.VISIBLE) {
                                    headerView.setAnimation(outAnimation);
                                    headerView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Closes the speaker and relation cursors after the base class has finished destroying.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (speakerCursor != null) {
            speakerCursor.close();
        }
        if (categoryCursor != null) {
            categoryCursor.close();
        }
    }

    /**
     * Keeps the new intent and uid. The onResume that follows restarts the loader chain, and
     * because startLoader restarts loader -1, it then queries the new uid.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        speakerUid = intent.getStringExtra("uid");
    }

    /**
     * Settings opens SettingsActivity and Up finishes the activity. Every item is reported as
     * handled, including ones not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.settings_menu_item:
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();

        }
        return true;
    }

    /**
     * Stops the banner rotation before the base pause. The runnable is cleared first, so a tick
     * already in flight does nothing. The timer is then cancelled and dropped, so the next resume
     * can create a new one.
     */
    @Override
    public void onPause() {


        bannerRunnable = null;


        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        resumed = false;

        super.onPause();
    }

    /**
     * Shows settings for logged-in users. For guests the item keeps whatever visibility the menu
     * already had.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        if (AttendeeApp.isLoggedIn()) {
            menu.findItem(R.id.settings_menu_item).setVisible(true);
        }


        return true;
    }

    /**
     * Each resume starts the whole loader chain at -2, which also restarts the banner rotation.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        startLoader(-2);
    }

    /**
     * Sends the screen view, with the speaker uid as dimension, before the base start runs.
     */
    @Override
    protected void onStart() {

        AnalyticsHelper.sendScreenWithDimension(getTracker(), getString(R.string.speaker_info_screen), speakerUid);
        super.onStart();
    }

    /**
     * Position 0 is the speaker header, and position n (n at least 1) is the session in row n - 1
     * of cursor. getItemViewType returns the position itself, so each position has its own view
     * type. Only position 0 inflates the header layout, and holders are reused only at the same
     * position.
     */
    public final class SpeakerDetailAdapter extends RecyclerView.Adapter {

        Cursor cursor;
        /**
         * Session ranking setting. It is passed to cards for the rate action and to
         * EventInfoActivity as session_rating_enabled.
         */
        boolean showGuestActions;

        /**
         * Set from observeShouldPrependSessionUid; when true, card titles get the session uid in
         * front.
         */
        private boolean isPaidAllowed;

        /**
         * Reads two app settings and waits up to one second for each on the calling thread. A
         * timeout, interruption or null result leaves that flag false.
         */
        SpeakerDetailAdapter() {
            bolts.Task<Boolean> showPaidTask = AttendeeApp.observeShouldPrependSessionUid();
            try {
                if (showPaidTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                    if (showPaidTask.getResult() != null) {
                        isPaidAllowed = showPaidTask.getResult().booleanValue();
                    } else {
                        isPaidAllowed = false;
                    }
                }
            } catch (InterruptedException e) {

            }

            bolts.Task<Boolean> showRankingTask = AttendeeApp.observeSessionRankingEnabled();
            try {
                if (showRankingTask.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                    if (showRankingTask.getResult() != null) {
                        showGuestActions = showRankingTask.getResult().booleanValue();
                    } else {
                        showGuestActions = false;
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the header: with no cursor the list holds only the header, and
            // with 3 sessions it holds 4 items.
            return (cursor != null ? cursor.getCount() + 1 : 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            RecyclerView.ViewHolder holder;
            // Type 0 occurs only at position 0, because getItemViewType returns the position.
            if (viewType == 0) {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.speaker_detail_header, viewGroup, false);
                holder = new SpeakerHeaderViewHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.session_card_layout, viewGroup, false);
                holder = new SessionCardViewHolder(itemView);
            }
            return holder;
        }

        /**
         * Fills the header from speakerCursor and two queries on the speaker's additional info. A
         * session card is filled from row position - 1 of cursor plus a query for that session's
         * speakers. Both paths finish parts of the view in query continuations after this method
         * returns, and each bind attaches new click listeners.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

            if (viewHolder instanceof SpeakerHeaderViewHolder) {
                if (cursor != null) {
                    cursor.moveToFirst();
                }

                // Before loader -1 delivers, the header stays empty; the notifyDataSetChanged
                // after the session swap binds it again.
                if (speakerCursor == null) {
                    return;
                }
                speakerCursor.moveToFirst();

                String photoUrl = speakerCursor.getString(speakerCursor.getColumnIndex("photoUrl"));
                String bio = speakerCursor.getString(speakerCursor.getColumnIndex("bio"));
                // The company is kept as HTML with a trailing line break. It is later rendered
                // with Html.fromHtml, or converted to plain text and trimmed.
                String company = speakerCursor.getString(speakerCursor.getColumnIndex("company")) + "<br>";
                String firstName = speakerCursor.getString(speakerCursor.getColumnIndex("firstName"));
                String lastName = speakerCursor.getString(speakerCursor.getColumnIndex("lastName"));


                // Each of the three flags counts as set for any value above zero.
                boolean isRateAdded = false;
                if (speakerCursor.getInt(speakerCursor.getColumnIndex("isRateAdded")) > 0) {
                    isRateAdded = true;
                }

                boolean isNoteAdded = false;
                if (speakerCursor.getInt(speakerCursor.getColumnIndex("isNoteAdded")) > 0) {
                    isNoteAdded = true;
                }

                boolean isSpeakerMine = false;
                if (speakerCursor.getInt(speakerCursor.getColumnIndex("mine")) > 0) {
                    isSpeakerMine = true;
                }
                if (!TextUtils.isEmpty(photoUrl)) {

                    final ImageView imageView = ((SpeakerHeaderViewHolder) viewHolder)
                            .speakerImage;

                    speakerCursor.getString(speakerCursor.getColumnIndex("uid"));

                    ImageLoader.loadImage(photoUrl, imageView
                            , R.drawable.placeholder, R.drawable.placeholder);
                }



                // Follows the speaker_rating_enabled extra, like the floating header's rating
                // button.
                if (ratingEnabled) {
                    ((SpeakerHeaderViewHolder) viewHolder).ratingButton.setVisibility(View.VISIBLE);
                } else {
                    ((SpeakerHeaderViewHolder) viewHolder).ratingButton.setVisibility(View.GONE);
                }
                // The bio is loaded as HTML into the WebView. Without a bio, both the bio card and
                // its label are hidden.
                if (!TextUtils.isEmpty(bio)) {
                    ((SpeakerHeaderViewHolder) viewHolder).bioWebView.loadData(bio, "text/html", "utf-8");
                    ((SpeakerHeaderViewHolder) viewHolder).profileLabel.setVisibility(View.VISIBLE);
                } else {
                    ((SpeakerHeaderViewHolder) viewHolder).bioCardView.setVisibility(View.GONE);
                    ((SpeakerHeaderViewHolder) viewHolder).profileLabel.setVisibility(View.GONE);
                }

                // Copies for the continuation below, which runs after this method returns.
                final String finalCompany = company;
                final RecyclerView.ViewHolder finalViewHolder = viewHolder;
                final String finalFirstName = firstName;
                final String finalLastName = lastName;

                // First additional-info query. It finds the entry whose label equals the title
                // string and shows company and title together. With no entries at all, the company
                // alone is shown, rendered as HTML.
                new CursorQuery(AttendeeContract.SpeakerAdditionalInfoContract.CONTENT_URI,
                        AttendeeContract.SpeakerAdditionalInfoContract.PROJECTION,
                        "speakerUid=?",
                        new String[]{speakerUid},
                        null).fetch()
                        .continueWithTask(new bolts.Continuation() {
                            @Override
                            public Object then(bolts.Task task) {
                                Cursor speakerAdditionalCursor = (Cursor) task.getResult();
                                if (speakerAdditionalCursor != null && speakerAdditionalCursor.getCount() > 0) {
                                    speakerAdditionalCursor.moveToFirst();
                                    String titleComp = getResources().getString(R.string.title);

                                    String titleAlign = "left";


                                    String completeTitle = "";
                                    // Stops at the first entry labelled as the title; that entry's
                                    // text alignment replaces the default left.
                                    for (int i = 0; i < speakerAdditionalCursor.getCount(); i++) {
                                        speakerAdditionalCursor.moveToPosition(i);
                                        String label = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex("label"));
                                        String textAlign = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.TEXT_ALIGN));

                                        if (label.equals(titleComp)) {
                                            completeTitle = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex("value"));
                                            titleAlign = textAlign;
                                            break;
                                        }
                                    }

                                    String completeFinalTitle;

                                    // Example: company text 'Org' and title 'Lead' give
                                    // 'Org<br>Lead'. Without a title entry only the trimmed
                                    // company text is used. Gravity is LEFT when the alignment is
                                    // "left", otherwise centred.
                                    if (completeTitle.length() > 0) {
                                        completeFinalTitle = Html.fromHtml(finalCompany).toString().trim() + "<br>" + completeTitle;
                                    } else {
                                        completeFinalTitle = Html.fromHtml(finalCompany).toString().trim();
                                    }
                                    ((SpeakerHeaderViewHolder) finalViewHolder).titleCompanyLabel.setText(completeFinalTitle);
                                    ((SpeakerHeaderViewHolder) finalViewHolder).titleCompanyLabel.setGravity(titleAlign.equals("left") ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);

                                } else {
                                    ((SpeakerHeaderViewHolder) finalViewHolder).titleCompanyLabel.setText(Html.fromHtml(finalCompany));
                                }

                                ((SpeakerHeaderViewHolder) finalViewHolder).nameLabel.setText(finalFirstName + " " + finalLastName);
                                ((SpeakerHeaderViewHolder) finalViewHolder).nameLabel.setVisibility(View.VISIBLE);
                                ((SpeakerHeaderViewHolder) finalViewHolder).nameLabel.setGravity(Gravity.LEFT);

                                if (speakerAdditionalCursor != null) {
                                    speakerAdditionalCursor.close();
                                }
                                return null;

                            }
                        });


                // The rating, add and note buttons show their "on" symbol in the accent colour
                // when the flag is set, and the other symbol in icon_color when it is not.
                if (isRateAdded) {
                    ((SpeakerHeaderViewHolder) viewHolder).ratingButton.setTextColor(Color
                            .parseColor(AttendeeApp.getAccentColor()));
                    ((SpeakerHeaderViewHolder) viewHolder).ratingButton.setSymbol(getResources().getString
                            (R.string.fa_rate_on));
                } else {
                    ((SpeakerHeaderViewHolder) viewHolder).ratingButton.setTextColor(getResources()
                            .getColor(R.color.icon_color));
                    ((SpeakerHeaderViewHolder) viewHolder).ratingButton.setSymbol(getResources().getString
                            (R.string.fa_rate_off));
                }

                if (isSpeakerMine) {
                    ((SpeakerHeaderViewHolder) viewHolder).addButton.setSymbol(getResources().getString
                            (R.string.fa_remove));
                    ((SpeakerHeaderViewHolder) viewHolder).addButton.setTextColor(Color
                            .parseColor(AttendeeApp.getAccentColor()));
                } else {
                    ((SpeakerHeaderViewHolder) viewHolder).addButton.setSymbol(getResources().getString
                            (R.string.fa_add));
                    ((SpeakerHeaderViewHolder) viewHolder).addButton.setTextColor(getResources()
                            .getColor(R.color.icon_color));
                }

                if (isNoteAdded) {
                    ((SpeakerHeaderViewHolder) viewHolder).noteButton
                            .setSymbol(getResources().getString(R.string.fa_note));
                    ((SpeakerHeaderViewHolder) viewHolder).noteButton.setTextColor(Color
                            .parseColor(AttendeeApp.getAccentColor()));
                } else {
                    ((SpeakerHeaderViewHolder) viewHolder).noteButton
                            .setSymbol(getResources().getString(R.string.fa_notes_hollow));
                    ((SpeakerHeaderViewHolder) viewHolder).noteButton.setTextColor(getResources()
                            .getColor(R.color.icon_color));
                }



                ((SpeakerHeaderViewHolder) viewHolder).noteButton.setText("\n" + getResources().getString(R.string.notes));




                ((SpeakerHeaderViewHolder) viewHolder).additionalInfoLayout.removeAllViews();



                // Second query over the same rows. Each entry not excluded by the label filter
                // becomes a label line and a value line in additionalInfoLayout, styled by the
                // entry's own columns. The removeAllViews call above clears views from a previous
                // bind before these are added.
                final RecyclerView.ViewHolder finalViewHolder1 = viewHolder;
                new CursorQuery(AttendeeContract.SpeakerAdditionalInfoContract.CONTENT_URI,
                        AttendeeContract.SpeakerAdditionalInfoContract.PROJECTION,
                        "speakerUid=?",
                        new String[]{speakerUid},
                        null).fetch()
                        .continueWithTask(new bolts.Continuation() {
                            @Override
                            public Object then(bolts.Task task) {
                                Cursor speakerAdditionalCursor = (Cursor) task.getResult();
                                if (speakerAdditionalCursor != null && speakerAdditionalCursor.getCount() > 0) {
                                    speakerAdditionalCursor.moveToFirst();
                                    String titleComp = getResources().getString(R.string.title);

                                    for (int i = 0; i < speakerAdditionalCursor.getCount(); i++) {
                                        speakerAdditionalCursor.moveToPosition(i);
                                        String label = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex("label"));
                                        String value = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex("value"));

                                        // Title, phone, fax, prefix and suffix entries are shown elsewhere
                                        if (!(label.equals(titleComp) || label.equals(getResources().getString(R.string.fax)) ||
                                                label.equals(getResources().getString(R.string.empty_string)) || label.equals(getResources().getString(R.string.phone)) ||
                                                label.equals(getResources().getString(R.string.suffix)) || label.equals(getResources().getString(R.string.prefix)))) {

                                            // Defaults, replaced below by the entry's own columns.
                                            // labelFamily and staticFamily are never replaced, so
                                            // both text views use the normal style and bold or
                                            // italic come only from HTML tags.
                                            int paddingTop = 0;
                                            int paddingBottom = 6;
                                            int paddingLeft = 4;
                                            int paddingRight = 4;
                                            int textSize = 14;
                                            int labelFamily = 0, staticFamily = 0;
                                            int color = getResources().getColor(R.color.light_font_color);
                                            String textType = "String";
                                            String textAlign = "left";

                                            label = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex("label"));
                                            textType = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.INPUT_VALUE_TYPE));
                                            textAlign = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.TEXT_ALIGN));
                                            value = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex("value"));
                                            // A stored size of 0 falls back to 14 sp where the
                                            // views are sized.
                                            textSize = speakerAdditionalCursor.getInt(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.TEXT_SIZE));

                                            String fontColor = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.FONT_COLOR));
                                            // The font colour is parsed only when present;
                                            // otherwise light_font_color is kept.
                                            if (!TextUtils.isEmpty(fontColor)) {
                                                color = Color.parseColor(fontColor);
                                            }

                                            paddingBottom = speakerAdditionalCursor.getInt(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.PADDING_BOTTOM));
                                            paddingTop = speakerAdditionalCursor.getInt(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.PADDING_TOP));
                                            paddingLeft = speakerAdditionalCursor.getInt(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.PADDING_LEFT));
                                            paddingRight = speakerAdditionalCursor.getInt(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.PADDING_RIGHT));

                                            boolean fontFamilyIsApplied = false;
                                            // Maps the label's font setting to opening HTML tags:
                                            // bold to <b>, italic to <i>, regular to nothing and
                                            // bold italic to <b><i>. Any other non-empty value is
                                            // kept as written and still marks the style as
                                            // applied.
                                            String labelFontFamily = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.LABEL_FONT_FAMILY));
                                            if (!TextUtils.isEmpty(labelFontFamily)) {
                                                if (labelFontFamily.equals(ServerConfig.LABEL_BOLD_ATTR)) {
                                                    labelFontFamily = "<b>";
                                                } else if (labelFontFamily.equals(ServerConfig.LABEL_ITALIC_ATTR)) {
                                                    labelFontFamily = "<i>";
                                                } else if (labelFontFamily.equals(ServerConfig.LABEL_REGULAR_ATTR)) {
                                                    labelFontFamily = "";
                                                } else if (labelFontFamily.equals(ServerConfig.LABEL_BOLD_ITALIC_ATTR)) {
                                                    labelFontFamily = "<b><i>";
                                                }
                                                fontFamilyIsApplied = true;
                                            }

                                            boolean staticFontFamilyIsApplied = false;
                                            // Same mapping for the value text.
                                            String valueFontFamily = speakerAdditionalCursor.getString(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.STATIC_FONT_FAMILY));
                                            if (!TextUtils.isEmpty(valueFontFamily)) {
                                                if (valueFontFamily.equals(ServerConfig.LABEL_BOLD_ATTR)) {
                                                    valueFontFamily = "<b>";
                                                } else if (valueFontFamily.equals(ServerConfig.LABEL_ITALIC_ATTR)) {
                                                    valueFontFamily = "<i>";
                                                } else if (valueFontFamily.equals(ServerConfig.LABEL_REGULAR_ATTR)) {
                                                    valueFontFamily = "";
                                                } else if (valueFontFamily.equals(ServerConfig.LABEL_BOLD_ITALIC_ATTR)) {
                                                    valueFontFamily = "<b><i>";
                                                }
                                                staticFontFamilyIsApplied = true;
                                            }

                                            // A hidden label gets empty text and is not added to
                                            // the item layout.
                                            boolean labelVisibility = speakerAdditionalCursor.getInt(speakerAdditionalCursor.getColumnIndex(AttendeeContract.SpeakerAdditionalInfoContract.LABEL_VISIBILITY)) > 0;

                                            // Each entry gets its own vertical layout with a 10 px
                                            // bottom margin and the loop index as its view ID.
                                            LinearLayout eachItemLayout = new LinearLayout(SpeakerInfoActivity.this);
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            params.setMargins(0, 0, 0, 10);
                                            eachItemLayout.setLayoutParams(params);
                                            eachItemLayout.setId(i);
                                            eachItemLayout.setOrientation(LinearLayout.VERTICAL);

                                            final TextView locationValue = new TextView(SpeakerInfoActivity.this);
                                            // Layout params with weight 2, shared by both text
                                            // views of this entry.
                                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams
                                                    (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            textParams.weight = 2.0f;

                                            locationValue.setLayoutParams(textParams);
                                            locationValue.setGravity((textAlign != null && textAlign.equals("left") ? Gravity.LEFT
                                                    : Gravity.CENTER));
                                            // The label line gets only left and right padding; the
                                            // value line below also takes the top and bottom
                                            // padding.
                                            locationValue.setPadding(paddingLeft, 0, paddingRight, 0);
                                            locationValue.setTypeface(Typeface.defaultFromStyle(labelFamily));
                                            locationValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, (textSize == 0 ? 14 : textSize));
                                            locationValue.setTextColor(color);
                                            if (labelVisibility) {
                                                // Example: label 'website' in bold gives
                                                // '<b>WEBSITE:</b></i> <br>'. Without a font setting
                                                // it gives 'WEBSITE:' followed by a newline.
                                                if (fontFamilyIsApplied) {

                                                    locationValue.setText(Html.fromHtml(labelFontFamily + label.toUpperCase()
                                                            + ":</b></i> <br>"));

                                                } else {
                                                    locationValue.setText(label.toUpperCase() + ":" + "\n");
                                                }

                                            } else {
                                                locationValue.setText("");
                                            }
                                            final TextView locationSubValue = new TextView(SpeakerInfoActivity.this);
                                            locationSubValue.setLayoutParams(textParams);
                                            locationSubValue.setGravity((textAlign != null && textAlign.equals("left") ? Gravity.LEFT
                                                    : Gravity.CENTER));
                                            locationSubValue.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                                            locationSubValue.setTypeface(Typeface.defaultFromStyle(staticFamily));
                                            locationSubValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, (textSize == 0 ? 14 : textSize));
                                            locationSubValue.setTextColor(color);

                                            // Phone, Email and Link values become HTML anchors to
                                            // tel:, mailto: and the value itself. Any other type
                                            // goes through ImageLoader.formatValue and is shown as
                                            // text, rendered as HTML only when a value font is
                                            // set.
                                            if (textType != null && textType.equals("Phone")) {

                                                if (staticFontFamilyIsApplied) {
                                                    // Example: value '123' with bold gives "<a
                                                    // href='tel:123'> <b>123 </a> ".
                                                    String text = "<a href='tel:" + value + "'> " + valueFontFamily + value + " </a> ";
                                                    locationSubValue.setText(Html.fromHtml(text));
                                                    locationSubValue.setMovementMethod(new android.text.method.ScrollingMovementMethod());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                        locationSubValue.setLinksClickable(true);
                                                    }
                                                } else {
                                                    String text = "<a href='tel:" + value + "'> " + (value) + " </a> ";
                                                    locationSubValue.setText(Html.fromHtml(text));
                                                    locationSubValue.setMovementMethod(new android.text.method.ScrollingMovementMethod());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                        locationSubValue.setLinksClickable(true);
                                                    }
                                                }


                                            } else if (textType != null && textType.equals("Email")) {

                                                if (staticFontFamilyIsApplied) {
                                                    String text = "<a href='mailto:" + value + "'> " + valueFontFamily + (value) + " </a></font> ";
                                                    locationSubValue.setText(Html.fromHtml(text));
                                                    locationSubValue.setMovementMethod(new android.text.method.ScrollingMovementMethod());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                        locationSubValue.setLinksClickable(true);
                                                    }
                                                } else {
                                                    String text = "<a href='mailto:" + value + "'> " + (value) + " </a> ";
                                                    locationSubValue.setText(Html.fromHtml(text));
                                                    locationSubValue.setMovementMethod(new android.text.method.ScrollingMovementMethod());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                        locationSubValue.setLinksClickable(true);
                                                    }
                                                }


                                            } else if (textType != null && textType.equals("Link")) {

                                                if (staticFontFamilyIsApplied) {
                                                    String text = "<a href='" + value + "'> " + valueFontFamily + (value) + "</a> ";
                                                    locationSubValue.setText(Html.fromHtml(text));
                                                    locationSubValue.setMovementMethod(new android.text.method.ScrollingMovementMethod());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                        locationSubValue.setLinksClickable(true);
                                                    }
                                                } else {
                                                    String text = "<a href='" + value + "'> " + (value) + "</a> ";
                                                    locationSubValue.setText(Html.fromHtml(text));
                                                    locationSubValue.setMovementMethod(new android.text.method.ScrollingMovementMethod());
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                        locationSubValue.setLinksClickable(true);
                                                    }
                                                }


                                            } else {
                                                if (staticFontFamilyIsApplied) {
                                                    locationSubValue.setText(Html.fromHtml(valueFontFamily + ImageLoader.formatValue(value)));
                                                } else {
                                                    locationSubValue.setText(ImageLoader.formatValue(value));
                                                }
                                            }

                                            // Order within the item: the optional label, then the
                                            // value wrapped in a TableRow.
                                            if (labelVisibility) {
                                                eachItemLayout.addView(locationValue);
                                            }
                                            final TableRow tr_head = new TableRow(SpeakerInfoActivity.this);
                                            tr_head.setLayoutParams(new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                                            tr_head.addView(locationSubValue);
                                            eachItemLayout.addView(tr_head);
                                            ((SpeakerHeaderViewHolder) finalViewHolder1).additionalInfoLayout.addView(eachItemLayout);
                                        }
                                    }
                                    ((SpeakerHeaderViewHolder) finalViewHolder1).additionalInfoCardView.setVisibility(View.VISIBLE);
                                } else {
                                    ((SpeakerHeaderViewHolder) finalViewHolder1).additionalInfoCardView.setVisibility(View.GONE);
                                }
                                // This query's cursor is closed here once its rows are read.
                                if (speakerAdditionalCursor != null) {
                                    speakerAdditionalCursor.close();
                                }
                                return null;
                            }
                        });

                // The Sessions heading appears only when the speaker has at least one session.
                if (cursor != null && cursor.getCount() > 0) {
                    ((SpeakerHeaderViewHolder) viewHolder).sessionLabel.setVisibility(View.VISIBLE);
                    ((SpeakerHeaderViewHolder) viewHolder).sessionLabel.setText(getResources().getString(R.string.sessions));

                } else {
                    ((SpeakerHeaderViewHolder) viewHolder).sessionLabel.setVisibility(View.GONE);
                }


                // Collects banner categories for the header as label to Link. SPK_MINE, SPK_RANK
                // and SPK_NOTE are added when the matching flag is set, and each SPK_ADD entry is
                // added when its pending connections contain this speaker's uid. Entries with the
                // same label keep the last one put.
                Map<String, Link> bannerCategories = new HashMap<String, Link>();
                if (isSpeakerMine && bannerRegistry.containsEntryWithName("SPK_MINE")) {
                    ConnectionStore.ConnectionEntry batteryEntry = bannerRegistry.findEntryByName("SPK_MINE");
                    bannerCategories.put(batteryEntry.label, batteryEntry.info);
                }
                if (isRateAdded && bannerRegistry.containsEntryWithName("SPK_RANK")) {
                    ConnectionStore.ConnectionEntry batteryEntry = bannerRegistry
                            .findEntryByName("SPK_RANK");
                    bannerCategories.put(batteryEntry.label, batteryEntry.info);
                }
                if (isNoteAdded && bannerRegistry.containsEntryWithName("SPK_NOTE")) {
                    ConnectionStore.ConnectionEntry batteryEntry = bannerRegistry
                            .findEntryByName("SPK_NOTE");
                    bannerCategories.put(batteryEntry.label, batteryEntry.info);
                }
                if (bannerRegistry.containsEntryWithName("SPK_ADD")) {
                    Iterator<ConnectionStore.ConnectionEntry> businessEntryIterator = bannerRegistry
                            .findEntriesByName("SPK_ADD").iterator();
                    while (businessEntryIterator.hasNext()) {
                        ConnectionStore.ConnectionEntry batteryEntry = businessEntryIterator
                                .next();
                        if (batteryEntry.pendingConnections.contains(speakerUid)) {
                            bannerCategories.put(batteryEntry.label, batteryEntry.info);
                        }
                    }
                }
                // Pads with keys '0', '1', and so on, with null Links, up to four entries.
                // Example: two categories give size 2, so the loop adds '0' and '1'. With four or
                // more entries nothing is added.
                if (bannerCategories.size() < 4) {

                    int size = bannerCategories.size();
                    for (int i = 0; i < 4 - size; i++) {

                        bannerCategories.put(String.valueOf(i), null);
                    }
                }

                SpeakerInfoActivity
                        .applyBannerCategories(bannerCategories,
                                ((SpeakerHeaderViewHolder) viewHolder).categoryView);


                // A new listener is attached on every bind, and the header's three buttons share
                // it.
                SpeakerHeaderClickListener headerClickListener = new SpeakerHeaderClickListener(
                        ((SpeakerHeaderViewHolder) viewHolder).view);
                ((SpeakerHeaderViewHolder) viewHolder).addButton.setOnClickListener(headerClickListener);
                ((SpeakerHeaderViewHolder) viewHolder).noteButton.setOnClickListener(headerClickListener);
                ((SpeakerHeaderViewHolder) viewHolder).ratingButton.setOnClickListener(headerClickListener);

            } else if (viewHolder instanceof SessionCardViewHolder) {

                // The header takes position 0, so session rows start at position 1.
                cursor.moveToPosition(position - 1);
                String sessionUid = cursor.getString(cursor.getColumnIndex("uid"));



                // Looks up the session's speakers ordered by b.sequence and first name. The card
                // description shows the first speaker's name, with any prefix or suffix, and the
                // number of speakers.
                new CursorQuery(AttendeeContract.SpeakerContract.buildSessionUri(),
                AttendeeContract.SpeakerContract.PROJECTION,
                        "b.session_uid=?",
                        new String[]{sessionUid},
                "b.sequence,a.firstName").fetch()
                .continueWith(new bolts.Continuation<Cursor, Object>() {
                    @Override
                    public Object then(bolts.Task<Cursor> task) {
                        if (task.isCompleted()) {
                            Cursor speakerSessionCursor = task.getResult();
                            if (speakerSessionCursor != null) {
                                if (speakerSessionCursor.getCount() > 0) {
                                    speakerSessionCursor.moveToFirst();

                                    String title = getResources().getString(R.string.speaker_card_title);
                                    String speaker = "",
                                            prefix = "",
                                            suffix = "";
                                    String firstName = speakerSessionCursor.getString(speakerSessionCursor.getColumnIndex("firstName"));
                                    String lastName = speakerSessionCursor.getString(speakerSessionCursor.getColumnIndex("lastName"));
                                    String uid = speakerSessionCursor.getString(speakerSessionCursor.getColumnIndex("uid"));

                                    // Synchronous query inside the continuation for the first
                                    // speaker's additional info. Only its first row is checked for
                                    // a prefix or suffix label.
                                    Cursor cursor = contentResolver.query(AttendeeContract.SpeakerAdditionalInfoContract
                                            .buildSpeakerAdditionalInfoUri(uid),
                                            AttendeeContract.SpeakerAdditionalInfoContract.PROJECTION,
                                            null,
                                            null,
                                            null);

                                    if (cursor != null && cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        String label = cursor.getString(cursor.getColumnIndex("label"));
                                        String value = cursor.getString(cursor.getColumnIndex("value"));

                                        if (label.equals(getResources().getString(R.string.prefix))) {
                                            prefix = ImageLoader.formatValue(value) + " ";
                                        }
                                        if (label.equals(getResources().getString(R.string.suffix))) {
                                            suffix = ", " + ImageLoader.formatValue(value) + " ";
                                        }
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    // Example, with P and S as formatValue results: a first row
                                    // labelled prefix gives 'P First Last', and one labelled
                                    // suffix gives 'First Last, S '.
                                    speaker = prefix + firstName + " " + lastName + suffix;


                                    ((SessionCardViewHolder) viewHolder).cardLayout.setDescription(title, speaker
                                            , speakerSessionCursor.getCount());
                                }
                                // Closed whether or not it had rows.
                                speakerSessionCursor.close();
                            }
                        }
                        return null;
                    }
                });
                // These reads happen right after the query starts, while the cursor still sits on
                // row position - 1.
                String sessionTitle = cursor.getString(cursor.getColumnIndex("name"));
                String sessionId = cursor.getString(cursor.getColumnIndex("uid"));
                String sessionLocation = cursor.getString(cursor.getColumnIndex("location"));
                String sessionImageUrl = cursor.getString(cursor.getColumnIndex("imageURL"));

                Date startDateTime = new Date(cursor.getLong(cursor.getColumnIndex("dateTime")));
                Date endDateTime = new Date(cursor.getLong(cursor.getColumnIndex("endDateTime")));

                // cost is cut to an int for the price display; the unrounded value picks the paid
                // or free banner below.
                double cost = cursor.getDouble(cursor.getColumnIndex("cost"));

                boolean isSoldOut = false;
                if (cursor.getInt(cursor.getColumnIndex("isSoldOut")) > 0) {
                    isSoldOut = true;
                }

                boolean eligibleToAdd = false;
                if (cursor.getInt(cursor.getColumnIndex("eligibleToAdd")) > 0) {
                    eligibleToAdd = true;
                }

                boolean isMine = false;
                if (cursor.getInt(cursor.getColumnIndex("mine")) > 0) {
                    isMine = true;
                }

                boolean isNoteAdded = false;
                if (cursor.getInt(cursor.getColumnIndex("isNoteAdded")) > 0) {
                    isNoteAdded = true;
                }

                boolean isRateAdded = false;
                if (cursor.getInt(cursor.getColumnIndex("isRateAdded")) > 0) {
                    isRateAdded = true;
                }

                // An ID above zero means the session has a calendar event: onEventSaved writes the
                // ID and onEventDeleted writes 0.
                long sessionCalendarId = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
                double averageRating = cursor.getDouble(cursor.getColumnIndex("rate"));

                if (showPrices) {
                    ((SessionCardViewHolder) viewHolder).cardLayout.setPrice((int) cost, averageRating);
                }

                Map<String, Link> bannerCategories = new HashMap<String, Link>();
                // A missing title becomes empty text, and with isPaidAllowed the session uid goes
                // in front. Example: uid 'S1' and title '<i>Intro</i>' show 'S1 : Intro'.
                if (TextUtils.isEmpty(sessionTitle)) {
                    sessionTitle = "";
                }
                String titleToBeShown = sessionTitle;

                if (isPaidAllowed) {
                    titleToBeShown = sessionId + " : " + Html.fromHtml(sessionTitle).toString();
                } else {
                    titleToBeShown = Html.fromHtml(sessionTitle).toString();
                }
                ((SessionCardViewHolder) viewHolder).cardLayout.setTitle(titleToBeShown);
                ((SessionCardViewHolder) viewHolder).cardLayout.setSessionLocation(sessionLocation);
                cursor.getString(cursor.getColumnIndex("uid"));
                ((SessionCardViewHolder) viewHolder).cardLayout.setImage(sessionImageUrl);
                ((SessionCardViewHolder) viewHolder).cardLayout.setDateRange(startDateTime, endDateTime);
                ((SessionCardViewHolder) viewHolder).cardLayout.setRateAction(isRateAdded,
                        getResources().getString(R.string.rate), showGuestActions);
                ((SessionCardViewHolder) viewHolder).cardLayout.setNoteAction(isNoteAdded,
                        getResources().getString(R.string.notes));

                // Session banner categories. SES_RANK, SES_NOTE and SES_MINE follow the card's
                // flags, SES_PAID or SES_FREE follow the cost, and SES_SOLD follows the sold-out
                // flag. SES_REST is used when the session is not eligible to add, and each SES_ADD
                // entry counts when its pending connections contain this session's uid.
                if (isRateAdded && bannerRegistry.containsEntryWithName("SES_RANK")) {
                    ConnectionStore.ConnectionEntry batteryEntry = bannerRegistry
                            .findEntryByName("SES_RANK");
                    bannerCategories.put(batteryEntry.label, batteryEntry.info);
                }
                if (isNoteAdded && bannerRegistry.containsEntryWithName("SES_NOTE")) {
                    ConnectionStore.ConnectionEntry batteryEntry = bannerRegistry
                            .findEntryByName("SES_NOTE");
                    bannerCategories.put(batteryEntry.label, batteryEntry.info);
                }
                // Waits up to one second for the relation check against categoryCursor. On timeout
                // or interruption the session status is not set for this bind.
                bolts.Task<Boolean> session2Task = AttendeeContract.SessionContract.hasSession2Uid(categoryCursor, sessionId);
                try {
                    if (session2Task.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                        ((SessionCardViewHolder) viewHolder).cardLayout.setSessionStatus((isMine ? 1 : 0),
                                getResources().getString(R.string.my_session),
                                session2Task.getResult().booleanValue());
                    }
                } catch (InterruptedException e) {

                }

                ((SessionCardViewHolder) viewHolder).cardLayout.setCalendarAction(sessionCalendarId > 0,
                        getResources().getString(R.string.calendar));


                if (isMine && bannerRegistry.containsEntryWithName("SES_MINE")) {
                    ConnectionStore.ConnectionEntry batteryEntry = bannerRegistry
                            .findEntryByName("SES_MINE");
                    bannerCategories.put(batteryEntry.label, batteryEntry.info);
                }
                // Example: a cost of 0.5 counts as free, and 1.0 or more as paid.
                if (cost >= 1.00) {
                    if (bannerRegistry.containsEntryWithName("SES_PAID")) {

                        ConnectionStore.ConnectionEntry entry = bannerRegistry
                                .findEntryByName("SES_PAID");
                        bannerCategories.put(entry.label, entry.info);
                    }
                } else if (cost < 1.00) {
                    if (bannerRegistry.containsEntryWithName("SES_FREE")) {
                        ConnectionStore.ConnectionEntry entry = bannerRegistry
                                .findEntryByName("SES_FREE");
                        bannerCategories.put(entry.label, entry.info);
                    }
                }
                if (isSoldOut && bannerRegistry.containsEntryWithName("SES_SOLD")) {
                    ConnectionStore.ConnectionEntry batteryEntry = bannerRegistry
                            .findEntryByName("SES_SOLD");
                    bannerCategories.put(batteryEntry.label, batteryEntry.info);
                }

                if (!eligibleToAdd && bannerRegistry.containsEntryWithName("SES_REST")) {
                    ConnectionStore.ConnectionEntry batteryEntry = bannerRegistry
                            .findEntryByName("SES_REST");
                    bannerCategories.put(batteryEntry.label, batteryEntry.info);
                }

                if (bannerRegistry.containsEntryWithName("SES_ADD")) {

                    Iterator<ConnectionStore.ConnectionEntry> businessEntryIterator = bannerRegistry
                            .findEntriesByName("SES_ADD").iterator();
                    while (businessEntryIterator.hasNext()) {
                        ConnectionStore.ConnectionEntry batteryEntry = businessEntryIterator
                                .next();
                        if (batteryEntry.pendingConnections.contains(sessionId)) {
                            bannerCategories.put(batteryEntry.label, batteryEntry.info);
                        }
                    }
                }


                // Padded to four entries in the same way as the header. The card's main layout and
                // its four action buttons then each get their own SessionClickListener, holding
                // the adapter's cursor and row index position - 1.
                if (bannerCategories.size() < 4) {
                    int size = bannerCategories.size();

                    for (int i = 0; i < 4 - size; i++) {
                        bannerCategories.put(String.valueOf(i), null);
                    }
                }
                ((SessionCardViewHolder) viewHolder).cardLayout.setBannerCategory(bannerCategories);
                ((SessionCardViewHolder) viewHolder).cardLayout.setMainLayoutClickListener(position - 1,
                        new SessionClickListener(((SessionCardViewHolder) viewHolder).view, cursor, position - 1));
                ((SessionCardViewHolder) viewHolder).cardLayout.setActionThreeListener(position - 1,
                        new SessionClickListener(((SessionCardViewHolder) viewHolder).view, cursor, position - 1));
                ((SessionCardViewHolder) viewHolder).cardLayout.setActionOneListener(position - 1,
                        new SessionClickListener(((SessionCardViewHolder) viewHolder).view, cursor, position - 1));
                ((SessionCardViewHolder) viewHolder).cardLayout.setActionTwoListener(position - 1,
                        new SessionClickListener(((SessionCardViewHolder) viewHolder).view, cursor, position - 1));
                ((SessionCardViewHolder) viewHolder).cardLayout.setActionFourListener(position - 1,
                        new SessionClickListener(((SessionCardViewHolder) viewHolder).view, cursor, position - 1));
            }
        }

        /**
         * Returns the position, so each position is its own view type; onCreateViewHolder relies
         * on position 0 being type 0.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }


        /**
         * Holds the views of the header item, found once in the constructor. Its action buttons
         * are separate from the floating header's buttons, though they use the same IDs.
         */
        public final class SpeakerHeaderViewHolder extends RecyclerView.ViewHolder {

            public View view;

            WebView bioWebView;

            TextView nameLabel;
            TextView titleCompanyLabel;
            TextView profileLabel;
            TextView sessionLabel;

            FontAwesomeTextView ratingButton;
            FontAwesomeTextView addButton;
            FontAwesomeTextView noteButton;

            ImageView speakerImage;
            CategoryClass categoryView;

            LinearLayout additionalInfoLayout;

            CardView additionalInfoCardView;
            CardView bioCardView;



            public SpeakerHeaderViewHolder(View v) {
                super(v);

                view = v;
                bioWebView = (WebView) view.findViewById(R.id.speaker_bio_web_view);

                nameLabel = (TextView) view.findViewById(R.id.speaker_name_label);
                titleCompanyLabel = (TextView) view.findViewById(R.id.speaker_title_company_label);
                profileLabel = (TextView) view.findViewById(R.id.speaker_profile_label);
                sessionLabel = (TextView) view.findViewById(R.id.speaker_session_label);

                addButton = (FontAwesomeTextView) view.findViewById(R.id.speakerActionButtonFirst);
                noteButton = (FontAwesomeTextView) view.findViewById(R.id.speakerActionButtonSecond);

                additionalInfoLayout = (LinearLayout) view.findViewById(R.id.speakerAdditionalInfoLayout);
                additionalInfoCardView = (CardView) view.findViewById(R.id.speakerAdditionalInfoCardView);
                bioCardView = (CardView) view.findViewById(R.id.speakerBioCardView);

                ratingButton = (FontAwesomeTextView) view.findViewById(R.id.speaker_rating_bar);

                speakerImage = (ImageView) view.findViewById(R.id.speaker_image);

                categoryView = (CategoryClass) view.findViewById(R.id.speakerCategoryLayout);

            }
        }

        /**
         * Click handler for the list header's add, note and rating buttons. Guests get the login
         * dialog, and logged-in users get the ADD_SPEAKER, SPEAKER_NOTES or RATE_SPEAKER popup for
         * speakerUid. The request code is the position field, which stays 0, except for rating,
         * which passes PopupManager.currentDialogId.
         */
        private final class SpeakerHeaderClickListener extends ClickableHolder implements PopupManager.ResultListener{
            int position = 0;
            public SpeakerHeaderClickListener(View view) {
                super(view,0);
            }

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // mainLayout is the only ID exempt from the login check, so for these three
                // buttons a guest gets the login dialog.
                if (!AttendeeApp.isLoggedIn() && v.getId() != R.id.mainLayout) {

                    new AlertDialogHelper(SpeakerInfoActivity.this, 0, null, R.string.guest_login_title,
                            R.string.guest_login_message, "", 0, R.string.login,
                            R.string.cancel_button_text, loginClickListener, null);
                } else {



                    // Reads the current speakerCursor row, which the header binding moved to the
                    // first row. isMine only chooses which analytics label is sent.
                    boolean isMine = speakerCursor.getInt(speakerCursor.getColumnIndex("mine")) > 0;

                    switch (v.getId()) {
                        case R.id.speakerActionButtonFirst:

                            if (isMine) {
                                String eventLabel = speakerUid;
                                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                                        AttendeeApp.getAppContext().getString(R.string.speaker_category),
                                        AttendeeApp.getAppContext().getString(R.string.info_click), AttendeeApp.getAppContext().getString(R.string.remove_speaker_speaker_info),
                                        eventLabel);
                            } else {
                                String eventLabel = speakerUid;
                                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                                        AttendeeApp.getAppContext().getString(R.string.speaker_category),
                                        AttendeeApp.getAppContext().getString(R.string.info_click), AttendeeApp.getAppContext().getString(R.string.add_speaker_speaker_info),
                                        eventLabel);
                            }
                            bundle.putString("SPEAKER_UID", speakerUid);
                            openSessionAction(bundle, PopupManager.DialogType.ADD_SPEAKER, this, position);
                            break;
                        case R.id.speakerActionButtonSecond:
                            String eventLabel = speakerUid;
                            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                                    AttendeeApp.getAppContext().getString(R.string.speaker_category),
                                    AttendeeApp.getAppContext().getString(R.string.info_click), AttendeeApp.getAppContext().getString(R.string.speaker_notes_speaker_info),
                                    eventLabel);
                            bundle.putString("SPEAKER_UID", speakerUid);
                            bundle.putString("SORT_COLUMN", "speaker_uid");
                            bundle.putString("SORT_VALUE", speakerUid);
                            openSessionAction(bundle, PopupManager.DialogType.SPEAKER_NOTES, this, position);
                            break;
                        case R.id.speaker_rating_bar:
                            if (AttendeeApp.isLoggedIn()) {
                                bundle.putString("SPEAKER_UID", speakerUid);
                                bundle.putString("SORT_COLUMN", "speaker_uid");
                                bundle.putString("SORT_VALUE", speakerUid);
                                openSessionAction(bundle, PopupManager.DialogType.RATE_SPEAKER, this, PopupManager.currentDialogId);
                            } else {
                                new AlertDialogHelper(SpeakerInfoActivity.this, 0, null, R.string.guest_login_title,
                                        R.string.guest_login_message, "", 0, R.string.login,
                                        R.string.cancel_button_text, loginClickListener, null);

                            }
                            break;
                    }
                }
            }

            /**
             * Speaker popups start no reload from this listener.
             */
            @Override
            public void onResult(boolean isConfirmed, int dialogId) {

            }
        }

        /**
         * Holder for one session card; showCategory turns on the category area once, when the
         * holder is created.
         */
        public final class SessionCardViewHolder extends RecyclerView.ViewHolder{

            public View view;

            private SessionCardLayout cardLayout;

            public SessionCardViewHolder(View v) {
                super(v);

                view = v;
                cardLayout = (SessionCardLayout) this.view.findViewById(R.id.sessionCardLayout);
                cardLayout.showCategory();
            }
        }

        /**
         * Click handler for one session card. It holds the adapter's cursor and the card's row
         * index from bind time.
         */
        private final class SessionClickListener extends ClickableHolder implements PopupManager.ResultListener {

            Cursor cursor;
            int index = 0;

            SessionClickListener(View view, Cursor cursor, int index) {
                super(view, index);
                this.cursor = cursor;
                this.index = index;
            }


            @Override
            public void onClick(final View v) {
                if (!AttendeeApp.isLoggedIn() && v.getId() != R.id.mainLayout) {

                    new AlertDialogHelper(SpeakerInfoActivity.this, 0, null, R.string.guest_login_title,
                            R.string.guest_login_message, "", 0, R.string.login,
                            R.string.cancel_button_text, loginClickListener, null);
                } else {


                    // Records the clicked session for other callbacks: sessionCursor enables the
                    // calendar callbacks, and selectedSessionUid tells onComplete which session to
                    // refetch.
                    sessionCursor = cursor;
                    try {

                        // If moving throws IndexOutOfBoundsException, the previous row is used.
                        cursor.moveToPosition(index);
                    } catch (IndexOutOfBoundsException  e){
                        e.printStackTrace();
                        cursor.moveToPosition(index - 1);

                    }

                    selectedSessionUid = cursor.getString(cursor.getColumnIndex("uid"));

                    boolean isMine = (cursor.getInt(cursor.getColumnIndex("mine")) > 0);
                    Bundle bundle = new Bundle();
                    switch (v.getId()) {
                        // The first action opens RATE_SESSION with the speaker and session uids,
                        // the second ADD_SESSION and the third SESSION_NOTES. The fourth toggles
                        // the calendar event for a session already in the user's schedule and
                        // otherwise shows a message that export is not allowed. The main layout
                        // opens the session in EventInfoActivity.
                        case R.id.cardItemActionButtonFirst:

                            String eventLabel = (selectedSessionUid);
                            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                                    AttendeeApp.getAppContext().getString(R.string.speaker_category),
                                    AttendeeApp.getAppContext().getString(R.string.quick_action), AttendeeApp.getAppContext().getString(R.string.rate_session_speaker_info),
                                    eventLabel);
                            bundle.putString("SPEAKER_UID", speakerUid);
                            bundle.putString("SESSION_UID", selectedSessionUid);
                            openSessionAction(bundle, PopupManager.DialogType.RATE_SESSION, this, index);
                            break;
                        case R.id.cardItemActionButtonSecond:
                            if (isMine) {
                                String eventLabel1 = (selectedSessionUid);
                                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                                        AttendeeApp.getAppContext().getString(R.string.speaker_category),
                                        AttendeeApp.getAppContext().getString(R.string.quick_action), AttendeeApp.getAppContext().getString(R.string.remove_session_speaker_info),
                                        eventLabel1);
                            } else {
                                String eventLabel2 = (selectedSessionUid);
                                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                                        AttendeeApp.getAppContext().getString(R.string.speaker_category),
                                        AttendeeApp.getAppContext().getString(R.string.quick_action), AttendeeApp.getAppContext().getString(R.string.add_session_speaker_info),
                                        eventLabel2);
                            }
                            bundle.putString("SESSION_UID", selectedSessionUid);
                            openSessionAction(bundle, PopupManager.DialogType.ADD_SESSION, this, index);
                            break;
                        case R.id.cardItemActionButtonThird:
                            String eventLabel3 = (selectedSessionUid);
                            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                                    AttendeeApp.getAppContext().getString(R.string.speaker_category),
                                    AttendeeApp.getAppContext().getString(R.string.quick_action), AttendeeApp.getAppContext().getString(R.string.session_notes_speaker_info),
                                    eventLabel3);
                            bundle.putString("SPEAKER_UID", speakerUid);
                            bundle.putString("SESSION_UID", selectedSessionUid);
                            openSessionAction(bundle, PopupManager.DialogType.SESSION_NOTES, this, index);
                            break;
                        // Only sessions marked mine can be exported to the calendar.
                        case R.id.cardItemActionButtonFourth:
                            if (isMine) {
                                toggleCalendarEvent(SpeakerInfoActivity.this, selectedSessionUid);
                            } else {
                                Bundle bundleMessage = new Bundle();
                                bundleMessage.putString("MESSAGE_TITLE", getString(R.string.export_label));
                                bundleMessage.putString("MESSAGE_TO_SHOW", getString(R.string.export_not_allowed_prompt));
                                bundleMessage.putString("PRIMARY_ACTION_LABEL",
                                        getString(R.string.ok_button));

                                PopupManager.getInstance(getSupportFragmentManager())
                                        .show(PopupManager.DialogType.MESSAGE, bundleMessage, null, PopupManager.currentDialogId);
                            }
                            break;
                        case R.id.mainLayout:
                            String eventLabel4 = selectedSessionUid;
                            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(AttendeeApp.getAppContext()),
                                    AttendeeApp.getAppContext().getString(R.string.speaker_category),
                                    AttendeeApp.getAppContext().getString(R.string.click), AttendeeApp.getAppContext().getString(R.string.session_selection_speaker_info),
                                    eventLabel4);
                            Intent intent = new Intent(SpeakerInfoActivity.this, EventInfoActivity.class);
                            intent.putExtra("session_uid", selectedSessionUid);
                            intent.putExtra("session_rating_enabled", showGuestActions);
                            // parentclass is the application package name and this class's simple
                            // name, joined with a dot.
                            intent.putExtra("parentclass", SpeakerInfoActivity.this.getPackageName() + "." +
                                    SpeakerInfoActivity.this.getClass().getSimpleName().
                                            toString());
                            SpeakerInfoActivity.this.startActivity(intent);
                            break;

                    }
                }
            }

            /**
             * After any session popup closes, the chain restarts at loader -4, so the relations,
             * the speaker row and the session list all reload.
             */
            @Override
            public void onResult(boolean isConfirmed, int dialogId) {
                startLoader(-4);
            }
        }
    }

    /**
     * Click handler for the floating header's buttons. It opens the same popups as the list
     * header, without analytics events and with request code 0, except rating, which passes
     * PopupManager.currentDialogId.
     */
    public final class SpeakerActionClickListener implements View.OnClickListener, PopupManager.ResultListener {

        @Override
        public void onClick(View v) {
            if (!AttendeeApp.isLoggedIn() && v.getId() != R.id.mainLayout) {

                new AlertDialogHelper(SpeakerInfoActivity.this, 0, null, R.string.guest_login_title,
                        R.string.guest_login_message, "", 0, R.string.login,
                       R.string.cancel_button_text, loginClickListener, null);
            } else {
                Bundle bundle = new Bundle();
                switch (v.getId()) {
                    case R.id.speakerActionButtonFirst:
                        bundle.putString("SPEAKER_UID", speakerUid);
                        openSessionAction(bundle, PopupManager.DialogType.ADD_SPEAKER, this, 0);
                        break;
                    case R.id.speakerActionButtonSecond:
                        bundle.putString("SPEAKER_UID", speakerUid);
                        bundle.putString("SORT_COLUMN", "speaker_uid");
                        bundle.putString("SORT_VALUE", speakerUid);
                        openSessionAction(bundle, PopupManager.DialogType.SPEAKER_NOTES, this, 0);
                        break;
                    case R.id.speaker_rating_bar:
                        if (AttendeeApp.isLoggedIn()) {
                            bundle.putString("SPEAKER_UID", speakerUid);
                            bundle.putString("SORT_COLUMN", "speaker_uid");
                            bundle.putString("SORT_VALUE", speakerUid);
                            openSessionAction(bundle, PopupManager.DialogType.RATE_SPEAKER, this, PopupManager.currentDialogId);
                        } else {
                            new AlertDialogHelper(SpeakerInfoActivity.this, 0, null, R.string.guest_login_title,
                                    R.string.guest_login_message, "", 0, R.string.login,
                                    R.string.cancel_button_text, loginClickListener, null);

                        }
                        break;
                }
            }
        }

        /**
         * No reload follows these popups from this listener.
         */
        @Override
        public void onResult(boolean isConfirmed, int dialogId) {

        }
    }

    /**
     * Background task that starts a session flag sync with this activity as its listener and
     * restarts the loader chain at -4 once it completes. Only the first progress value is
     * forwarded, to refreshContent.
     */
    final class SessionsFlagsTask extends BackgroundTask {
        @Override
        protected Object doInBackground(Object[] params) {
            SessionFlagsSync sessionFlagsSync = new SessionFlagsSync();
            sessionFlagsSync.listener = SpeakerInfoActivity.this;
            sessionFlagsSync.sendAsync();

            execute(new String[]{"sessionsFlagsV2.0.jsp"});

            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns true, so the cast to Boolean holds before the chain restarts.
            super.onPostExecute((Boolean) result);

            startLoader(-4);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // Expects a String array; content[0] is the path passed to refreshContent.
            String[] content = (String[]) values;
            refreshContent(content[0]);
        }
    }
}
