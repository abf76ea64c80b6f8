package com.dranovio.attendee;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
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
import android.widget.RelativeLayout;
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
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class EventInfoActivity extends BaseToolbarActivity implements android.support.v4.app.LoaderManager.LoaderCallbacks, CalendarListener, ResultListener {

    /**
     * Key looked up in the adapter's cursorsByTag. When it maps to a non-null cursor, a card's tag
     * label shows the parent-session string instead of the tag chosen by position.
     */
    private final String parentSessionKey = "parentsession_false";
    private final int minRowCount = 10;
    private final int maxRowCount = 10;
    private final int columnWidth = 20;
    private final int columnHeight = 20;
    private final int padding = 5;
    private final int defaultOffset = 0;
    /**
     * Compact row of rating, add, notes and calendar actions. onCreate inflates it and adds it to
     * the app bar hidden, and the scroll listener shows it once the full header's action table has
     * left the screen.
     */
    private View headerView;
    /**
     * Cart button layout and its badge. Loader -5 writes the number of sessions with inCart=1 into
     * the badge and hides the whole layout when that number is zero.
     */
    private RelativeLayout fabLayout;
    private TextView fabCount;
    private FloatingActionButton fab;
    private RelativeLayout progressLayout;
    /**
     * Provider operations waiting for applyPendingOperations. onEventSaved and onEventDeleted each
     * clear the list, add one update and apply it right away, so those callers queue a single
     * calendar-id write at a time.
     */
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Set once a non-empty batch has been sent. After that, both the back key and the home item
     * return RESULT_OK to the calling screen.
     */
    private boolean resultChanged = false;
    /**
     * Comes from the should_prepend_uid extra. When true, header and card titles read the uid,
     * then " : ", then the name with its HTML removed, for example S12 : Keynote.
     */
    private boolean prependUid = false;
    /**
     * Sponsor banner view. showBanner fills or hides it, and the orientation code sets its scale
     * type.
     */
    ImageView adImageView = null;

    /**
     * Fills up to four category slots from connectionList in the map's own key iteration order:
     * the first key goes to setOne, the second to setTwo, and so on, and keys past the fourth are
     * ignored. A key mapped to null passes the fixed string #0B365E where a Link's url would go
     * and a null image url; this is how the null placeholder keys that the binders add are drawn.
     */
    public static void applyCategoryColors(Map<String, Link> connectionList, CategoryClass categoryLayout) {

        int i = 1;

        for (String key : connectionList.keySet()) {
            switch (i) {
                case 1: {
                    categoryLayout.setOne(key, (connectionList.get(key) == null ? "#0B365E" : connectionList.get(key).url), (connectionList.get(key) == null ? null : connectionList.get(key).imageUrl));
                    break;
                }
                case 2: {
                    categoryLayout.setTwo(key, (connectionList.get(key) == null ? "#0B365E" : connectionList.get(key).url), (connectionList.get(key) == null ? null : connectionList.get(key).imageUrl));
                    break;
                }
                case 3: {
                    categoryLayout.setThree(key, (connectionList.get(key) == null ? "#0B365E" : connectionList.get(key).url), (connectionList.get(key) == null ? null : connectionList.get(key).imageUrl));
                    break;
                }
                case 4: {
                    categoryLayout.setFour(key, (connectionList.get(key) == null ? "#0B365E" : connectionList.get(key).url), (connectionList.get(key) == null ? null : connectionList.get(key).imageUrl));
                    break;
                }
                default:
                    break;
            }

            i++;
        }
    }

    /**
     * Positive action of the guest-login prompt. It logs an analytics event tagged with the
     * current sessionUid, then starts LoginActivity with NEW_TASK and CLEAR_TOP, so any activities
     * above an existing login screen in that task are cleared.
     */
    private DialogInterface.OnClickListener loginClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String sessionId = sessionUid;
            Context context = AttendeeApp.getAppContext();
            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.session_category), context.getString(R.string.info_click), context.getString(R.string.login_button_session_info), sessionId);

            Intent intent = new Intent(EventInfoActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    SpeakerListAdapter adapter;
    /**
     * Category entries merged from loader -2 (types matching SES_) and loader -3 (types matching
     * SPK_). The binders look entries up by type names such as SES_MINE or SES_PAID to choose
     * which banner categories a session shows.
     */
    ConnectionStore categories;
    /**
     * Runnable that the rotation TimerTask posts to the UI thread. onPause sets it to null, so a
     * tick that is already running posts nothing.
     */
    Runnable bannerRunnable = null;
    /**
     * Non-null while banner rotation runs. startBannerRotation starts no second timer while it is
     * set, and onPause cancels it and resets it to null.
     */
    Timer bannerTimer;
    /**
     * Read once in onCreate from the session-purchase flag. It gates the price line in the header
     * and setPrice on the cards, and stays false when the flag is not ready within one second.
     */
    private boolean pricesEnabled;

    /**
     * Buttons of the compact headerView, not of the adapter's rows. updateHeaderActions sets their
     * symbols, and HeaderClickListener handles their taps.
     */
    FontAwesomeTextView ratingButton;
    FontAwesomeTextView addButton;
    FontAwesomeTextView notesButton;
    FontAwesomeTextView calendarButton;

    /**
     * True between onResume and onPause. onComplete dismisses the open popup only while it is
     * true.
     */
    boolean resumed;
    /**
     * Uid of the session shown. It is read from the session_uid extra in onCreate and again in
     * onNewIntent, and loaders -1 and -4, analytics events and the login prompt use it.
     */
    String sessionUid;
    /**
     * Current session row, shared by updateHeaderActions, the header binding, HeaderClickListener
     * and onPrepareOptionsMenu. Loader -1, onComplete and CardClickListener each replace it, and
     * readers use whatever row it is on at that moment.
     */
    Cursor sessionCursor;
    /**
     * Row re-read by onComplete after a schedule request. It is kept so that the previous re-read
     * cursor can be closed when the next one replaces it.
     */
    Cursor requestSessionCursor;
    /**
     * Result of loader -6. It is passed to SessionContract.hasSession2Uid whenever an add button's
     * symbol is chosen.
     */
    Cursor myScheduleCursor;
    /**
     * Speakers of this session from loader -4, ordered by sequence and then first name. It is only
     * replaced when a new result has at least one row.
     */
    Cursor speakersCursor;
    boolean speakerRatingEnabled;
    boolean sessionRatingEnabled;
    /**
     * Shows the string stored under the toastMessage key of a message's data as a long toast
     * centered on screen, then invalidates the options menu so onPrepareOptionsMenu runs again.
     */
    final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            String toastMessage = message.getData().getString("toastMessage");
            Toast toast = Toast.makeText(EventInfoActivity.this, toastMessage, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            supportInvalidateOptionsMenu();
        }
    };
    /**
     * Resolver of the application context, used for the background batch and for the child-session
     * query in onLoadFinished.
     */
    ContentResolver contentResolver;
    AlertDialogHelper pendingDialog;
    AlertDialogHelper guestDialog = null;
    ProgressDialog progressDialog;

    /**
     * Sends pendingOperations as one batch to the app's provider authority. It takes the
     * operations out of the list before the batch runs, so nothing is retried even when the
     * batch fails. Then it notifies MyConnectionContract observers.
     */
    final void applyPendingOperations() {
        // Copying before clearing hands the background task its own list, so operations added
        // after this call go into a later batch.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>(pendingOperations);
        pendingOperations.clear();
        // callInBackground runs the batch off the UI thread. Nothing waits for its result, and a
        // failed batch only prints its stack trace.
        bolts.Task.callInBackground(new Callable() {
            private Void applyOperations() {
                if (batch.size() > 0) {
                    // The flag is set before applyBatch runs, so it stays set even when the batch
                    // throws.
                    resultChanged = true;
                    try {
                        contentResolver.applyBatch("com.dranovio.csattendee.e685a", batch);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    batch.clear();
                    // The final false asks the resolver not to request a network sync for this
                    // change.
                    contentResolver.notifyChange(AttendeeContract.MyConnectionContract.CONTENT_URI, null, false);
                }

                return null;

            }

            @Override
            public final Object call() {
                return applyOperations();
            }
        });
    }

    /**
     * Loads the current sponsor's image into adImageView through ImageLoader, or hides the view
     * when there is no sponsor. The rotation runnable calls it on each tick.
     */
    final void showBanner() {
        if (sponsor != null) {
            adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(sponsor.imageUrl, adImageView);
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    // Shows the current banner and rotates through further banners on a timer.
    private void startBannerRotation() {
        SponsorManager.getInstance();
        // The first nextSponsor call picks the banner shown now. A null result means there is
        // nothing to show, so the view is hidden and no timer is set up.
        sponsor = SponsorManager.nextSponsor();
        if (sponsor != null) {
            bannerRunnable = new Runnable() {
                @Override
                public void run() {
                    sponsor = SponsorManager.nextSponsor();
                    showBanner();
                }
            };
            // Timer runs its tasks on its own thread, so the task only posts bannerRunnable to the
            // UI thread. Copying the field into a local first keeps a null written by onPause
            // between the check and the post from being passed on.
            TimerTask rotationTask = new TimerTask() {
                @Override
                public void run() {
                    Runnable runnable = bannerRunnable;
                    if (runnable != null) {
                        runOnUiThread(runnable);
                    }
                }
            };
            SponsorManager.getInstance();
            // Rotation needs at least two sponsors; with just one, the banner is shown once and
            // stays.
            if (SponsorManager.getSponsorCount() > 1) {
                // When a timer already exists, the method returns here without calling showBanner
                // and leaves the running timer to update the banner.
                if (bannerTimer != null) {
                    return;
                }
                bannerTimer = new Timer();
                // An initial delay of 0 makes the first tick fire at once, which already moves on
                // to the next sponsor. Later ticks repeat every banner_rotation_duration
                // milliseconds, read from an integer resource.
                bannerTimer.schedule(rotationTask, 0L, getResources().getInteger(R.integer.banner_rotation_duration));
            }
            showBanner();
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    // Updates the collapsed header action icons from the current session row.
    private void updateHeaderActions() {
        // Reads the row the cursor is on now, so callers must have positioned it first, as
        // onLoadFinished and onComplete do with moveToFirst.
        if (sessionCursor != null) {
            String uid = sessionCursor.getString(sessionCursor.getColumnIndex("uid"));
            boolean isMine = sessionCursor.getInt(sessionCursor.getColumnIndex("mine")) > 0;
            boolean isRated = sessionCursor.getInt(sessionCursor.getColumnIndex("isRateAdded")) > 0;
            boolean isNoted = sessionCursor.getInt(sessionCursor.getColumnIndex("isNoteAdded")) > 0;
            long calendarEventId = sessionCursor.getLong(sessionCursor.getColumnIndex("calendarEventId"));
            // hasSession2Uid returns a task, and the UI thread waits up to one second for it. On a
            // timeout or an interruption the add button keeps its previous symbol and text.
            bolts.Task<Boolean> resultMine = AttendeeContract.SessionContract.hasSession2Uid(myScheduleCursor, uid);
            try {
                if (resultMine.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                    // A session that is not mine but for which the task reports true gets the
                    // alert symbol and the conflicted label. Otherwise the symbol shows remove or
                    // add, under the my-session label.
                    if (!isMine && resultMine.getResult().booleanValue()) {
                        addButton.setSymbol(getResources().getString(R.string.fa_alert));
                        addButton.setText("\n" + getResources().getString(R.string.conflicted));
                    } else {
                        if (isMine) {
                            addButton.setSymbol(getResources().getString(R.string.fa_remove));
                        } else {
                            addButton.setSymbol(getResources().getString(R.string.fa_add));
                        }
                        addButton.setText("\n" + getResources().getString(R.string.my_session));
                    }
                }
            } catch (InterruptedException ignored) {
            }
            // With session rating disabled the button is hidden. Otherwise only its symbol
            // changes, so its visibility stays as onCreate left it.
            if (sessionRatingEnabled) {
                if (isRated) {
                    ratingButton.setSymbol(getResources().getString(R.string.fa_rate_on));
                } else {
                    ratingButton.setSymbol(getResources().getString(R.string.fa_rate_off));
                }
            } else {
                ratingButton.setVisibility(View.GONE);
            }
            if (isNoted) {
                notesButton.setSymbol(getResources().getString(R.string.fa_note));
            } else {
                notesButton.setSymbol(getResources().getString(R.string.fa_notes_hollow));
            }
            // A stored calendarEventId above 0 means an event exists, so the button offers
            // removal; 0 offers adding.
            if (calendarEventId > 0L) {
                calendarButton.setSymbol(getResources().getString(R.string.fa_remove_from_calendar));
            } else {
                calendarButton.setSymbol(getResources().getString(R.string.fa_add_to_calendar));
            }
        }
    }

    // Asks for the calendar permission, or adds/removes the session's calendar event.
    private void exportToCalendar(final String uid) {
        // Without WRITE_CALENDAR this call only requests the permission with request code 112 and
        // exports nothing; both branches make the same request.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_CALENDAR") != PackageManager.PERMISSION_GRANTED) {
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_CALENDAR")) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_CALENDAR"}, 112);
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_CALENDAR"}, 112);
            }
        } else {
            // Re-reads the session row by uid instead of using sessionCursor, so the event id and
            // times come from the provider's current data.
            new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, "uid=?", new String[]{uid}, null)
                    .fetch()
                    .continueWith(new bolts.Continuation() {
                        @Override
                        public final Object then(bolts.Task task) {
                            Cursor cursor = (Cursor) task.getResult();
                            if (cursor == null) {
                                return null;
                            }
                            try {
                                // When no row matches, nothing changes; the finally block still
                                // closes the cursor.
                                if (!cursor.moveToFirst()) {
                                    return null;
                                }
                                ContentResolver resolver = getContentResolver();
                                long eventId = cursor.getLong(cursor.getColumnIndex("calendarEventId"));
                                // An existing event is deleted and the toggle ends there.
                                // onEventDeleted then writes 0 back to the session row, so the
                                // next tap adds an event again.
                                if (eventId > 0L) {
                                    resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onEventDeleted(uid);
                                        }
                                    });
                                    return null;
                                }
                                // The first row of the Calendars table is the target calendar.
                                // With no calendars, calendarId stays -1, nothing is inserted, and
                                // onSaveFailed reports the failure.
                                long calendarId = -1L;
                                Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null, null);
                                if (calendars != null) {
                                    if (calendars.moveToFirst()) {
                                        calendarId = calendars.getLong(0);
                                    }
                                    calendars.close();
                                }
                                Uri eventUri = null;
                                if (calendarId >= 0L) {
                                    ContentValues values = new ContentValues();
                                    values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
                                    // Html.fromHtml strips the markup from the stored name, so a
                                    // name like <b>Keynote</b> becomes the title Keynote.
                                    values.put(CalendarContract.Events.TITLE, Html.fromHtml(cursor.getString(cursor.getColumnIndex("name"))).toString());
                                    values.put(CalendarContract.Events.EVENT_LOCATION, cursor.getString(cursor.getColumnIndex("location")));
                                    values.put(CalendarContract.Events.DTSTART, cursor.getLong(cursor.getColumnIndex("dateTime")));
                                    values.put(CalendarContract.Events.DTEND, cursor.getLong(cursor.getColumnIndex("endDateTime")));
                                    // Start and end are epoch milliseconds taken from dateTime and
                                    // endDateTime, with the event time zone id from TimeUtils.
                                    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeUtils.getTimeZone().getID());
                                    eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                                }
                                // insert returns null when the provider does not create the row.
                                // That case is reported the same way as having no calendar.
                                if (eventUri == null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onSaveFailed();
                                        }
                                    });
                                } else {
                                    // The new event id is the last path segment of the returned
                                    // uri. onEventSaved stores it, so the next tap on this session
                                    // deletes this event.
                                    final long newEventId = ContentUris.parseId(eventUri);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            onEventSaved(newEventId, uid);
                                        }
                                    });
                                }
                            } finally {
                                // Closing in finally also covers the early returns above.
                                cursor.close();
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * Handles taps on the compact header buttons, reading uid and the mine flag from the
     * activity's current sessionCursor row, which must be open and positioned. Guests get the
     * login prompt unless the tapped view is mainLayout. Logged-in users get the add dialog only
     * when a network is available, the notes dialog, the rating dialog, or calendar export; export
     * is allowed only for sessions already marked mine, and other sessions get an explanatory
     * message instead.
     */
    public final class HeaderClickListener implements View.OnClickListener, PopupManager.ResultListener {

        @Override
        public final void onClick(View v) {
            String uid = sessionCursor.getString(sessionCursor.getColumnIndex("uid"));
            boolean session_is_mine = sessionCursor.getInt(sessionCursor.getColumnIndex("mine")) > 0;
            if (AttendeeApp.isLoggedIn() || v.getId() == R.id.mainLayout) {
                Bundle b = new Bundle();
                switch (v.getId()) {

                    case R.id.session_header_add_button: {
                        if (AttendeeApp.isNetworkAvailable()) {
                            b.putString("SESSION_UID", uid);
                            // The add dialog is shown with identifier 0; offline taps on this
                            // button do nothing here.
                            showDialog(b, PopupManager.DialogType.ADD_SESSION, this, 0);
                        }
                        break;
                    }

                    case R.id.session_header_notes_button: {
                        b.putString("SESSION_UID", uid);
                        showDialog(b, PopupManager.DialogType.SESSION_NOTES, this, 0);

                        break;
                    }

                    case R.id.session_header_rating_bar: {
                        b.putString("SESSION_UID", uid);
                        // Rating uses PopupManager.currentDialogId as its identifier instead of a
                        // fixed number.
                        showDialog(b, PopupManager.DialogType.RATE_SESSION, this, PopupManager.currentDialogId);
                        break;
                    }

                    case R.id.session_header_calendar_button: {
                        if (!session_is_mine) {
                            b.putString("MESSAGE_TITLE", EventInfoActivity.this.getString(R.string.export_label));
                            b.putString("MESSAGE_TO_SHOW", EventInfoActivity.this.getString(R.string.export_not_allowed_prompt));
                            b.putString("PRIMARY_ACTION_LABEL", EventInfoActivity.this.getString(R.string.ok_button));

                            PopupManager popupManager = PopupManager.getInstance(EventInfoActivity.this.getSupportFragmentManager());
                            popupManager.show(PopupManager.DialogType.MESSAGE, b, null, PopupManager.currentDialogId);
                        } else {
                            exportToCalendar(uid);
                        }
                        break;
                    }

                    default:
                        break;
                }
            } else {
                new AlertDialogHelper(EventInfoActivity.this, 0, null, R.string.guest_login_title,
                        R.string.guest_login_message, "", 0, R.string.login,
                        R.string.cancel_button_text, loginClickListener, null);
            }
        }

        @Override
        public final void onResult(boolean isPressedOk, int dialogId) {

        }
    }

    /**
     * Looks up the PopupManager bound to this activity's fragment manager and shows a popup. The
     * second argument is the dialog type, and the fourth is passed on as the last argument of
     * PopupManager.show.
     */
    public final void showDialog(Bundle bundle, int dialogId, PopupManager.ResultListener listener, int dialogIdentifier) {
        PopupManager popupManager = PopupManager.getInstance(getSupportFragmentManager());
        popupManager.show(dialogId, bundle, listener, dialogIdentifier);
    }

    /**
     * Downloads one URL into a file named after the URL's last path segment, in a folder named
     * after app_name on external storage, holding a partial wake lock and the shared
     * progressDialog for the whole run. The result string is the absolute file path, a text
     * starting with Error:, or Server returned HTTP followed by the code and message, and
     * onPostExecute picks the viewer from it. progressDialog must be assigned before execution,
     * since onPreExecute shows it.
     */
    private final class PdfDownloadTask extends BackgroundTask {
        private Context context;
        private PowerManager.WakeLock wakeLock;
        private String downloadUrl;

        public PdfDownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Only sUrl[0] is used; it is also kept in downloadUrl for onPostExecute and onCancelled.
         */
        private String download(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {

                this.downloadUrl = sUrl[0];

                URL url = new URL(downloadUrl);

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // Any status other than 200 ends the download with a text made of Server returned
                // HTTP, the code and the server's reason phrase.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }

                // getContentLength is -1 when the server sends no length; progress is then never
                // published and the dialog stays indeterminate.
                int fileLength = connection.getContentLength();

                input = connection.getInputStream();
                File dirPath = new File(Environment.getExternalStorageDirectory(), File.separatorChar + context.getString(R.string.app_name));

                // For a URL whose last segment is guide.pdf, the relative path is the separator,
                // app_name, the separator, then guide.pdf, resolved under the external storage
                // root.
                String relativePath = File.separatorChar + context.getString(R.string.app_name) + File.separatorChar + sUrl[0].substring(sUrl[0].lastIndexOf('/') + 1, sUrl[0].length());

                File outputFile = new File(Environment.getExternalStorageDirectory(), relativePath);

                Log.d("MapsListFragment", "::pdfFilePath:" + relativePath);
                // createNewFile throws when the app_name folder does not exist yet, so the catch
                // creates the folders and tries once more; a second failure is returned as an
                // Error: string.
                if (!outputFile.exists()) {
                    try {
                        outputFile.createNewFile();
                    } catch (IOException ex) {
                        dirPath.mkdirs();
                        try {
                            outputFile.createNewFile();
                        } catch (Exception ex1) {
                            return "Error:" + ex1.toString();
                        }
                    }
                }

                output = new FileOutputStream(outputFile);

                // Copies in 4 KB chunks and checks the cancel flag before writing each chunk. On
                // cancel it returns null, and the partial file is left for onCancelled to delete.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (cancelled.get()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // Percent done, for example 2048 of 8192 bytes gives 2048*100/8192 = 25. total
                    // is a long, so the product is computed in long arithmetic.
                    if (fileLength > 0)
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                    output.write(data, 0, count);
                }
                return outputFile.getAbsolutePath();

            } catch (Exception e) {
                // Any exception, such as a malformed URL or a failed write, is returned as Error:
                // plus the exception text instead of being thrown.
                return "Error:" + e.toString();
            } finally {
                // Streams are closed and the connection is dropped on every exit path, the cancel
                // return included.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return download((String[]) params);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock keeps the CPU running while the screen may turn off, so a long
            // download keeps going; onPostExecute releases the lock.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected final void onProgressUpdate(Object[] progress) {
            // The first progress value switches the dialog from indeterminate to a 0 to 100 bar.
            Integer[] percentages = (Integer[]) progress;
            super.onProgressUpdate(percentages);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(percentages[0]);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Intent intent;
            String pathOrError = (String) result;

            // The wake lock is released and the dialog dismissed before the result is examined, on
            // every outcome.
            wakeLock.release();
            progressDialog.dismiss();

            // Results ending in pdf open OpenPDFActivity with the original URL as data and the
            // application/pdf type; a clean local path goes in the EXTRA_PATH_IN_SD extra along
            // with a short toast.
            if (pathOrError.endsWith("pdf")) {
                intent = new Intent(EventInfoActivity.this, OpenPDFActivity.class);
                intent.setDataAndType(Uri.parse(downloadUrl), "application/pdf");

                if (pathOrError.contains("Error:")) {
                    Toast.makeText(context, "Download error: " + pathOrError, Toast.LENGTH_LONG).show();
                } else {
                    intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", pathOrError);
                    Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
                }
            } else if (pathOrError.startsWith("Error:") || pathOrError.startsWith("Server returned")) {
                // Plain error texts stop here with a long toast, and no activity is started.
                Toast.makeText(context, "Download error: " + pathOrError, Toast.LENGTH_LONG).show();
                return;
            } else {
                intent = new Intent(EventInfoActivity.this, OpenWebViewActivity.class);
                intent.putExtra("URL", "file:///" + pathOrError);
                intent.putExtra("TITLE", "");
                intent.putExtra("address", "");
            }

            startActivity(intent);

        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            // Rebuilds the same relative path as download; 47 is the char code of '/', so the file
            // name is the URL's last segment.
            String path = getString(R.string.app_name) + File.separatorChar + downloadUrl.substring(downloadUrl.lastIndexOf(47) + 1, downloadUrl.length());

            File file = new File(Environment.getExternalStorageDirectory(), File.separatorChar + path);
            // Only an existing file is deleted, so a cancel before the file was created removes
            // nothing.
            if (file.exists()) {
                file.delete();
                Log.e("PDF file deleted", "*****************");
            }
        }
    }

    /**
     * Adapter for the detail list. Position 0 is the full session header, bound from the
     * activity's sessionCursor, and positions 1 to itemCount-1 are cards for rows 0 to itemCount-2
     * of the adapter's own sessionCursor. onLoadFinished replaces the child cursor, banners and
     * cursorsByTag and sets itemCount to the number of children plus one. Speaker, handout and
     * credit blocks go into the header row when there are no cards (itemCount 1) and into the
     * cards otherwise.
     */
    public final class SpeakerListAdapter extends RecyclerView.Adapter {

        /**
         * Only consulted for parentSessionKey in bindSession; onLoadFinished resets it to a new
         * empty map.
         */
        Map<String, Cursor> cursorsByTag;
        /**
         * Tag strings indexed by position. onLoadFinished sets it to {"session"}, so position 0
         * reads session and later positions fall back to the last entry.
         */
        String[] banners;
        /**
         * Cursor whose first row's name fills the part-of text; when it is null or has no rows,
         * that text is empty.
         */
        Cursor speakerCursor;
        /**
         * Child sessions of the session shown. Inside the adapter this field hides the activity's
         * field of the same name, so card code reads this cursor while the header row reads
         * EventInfoActivity.this.sessionCursor explicitly.
         */
        Cursor sessionCursor;
        /**
         * Number of rows: one header plus one card per child session; 0 until loader -1 finishes.
         */
        int itemCount = 0;
        /**
         * Uid of the header session, set when position 0 binds. Handout and credit lookups use it
         * from both the header and the cards.
         */
        private String currentUid = "";

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            // View type 0, which only position 0 has, gets the session_detail_header layout; every
            // other type gets the card layout.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_detail_header, parent, false);
                viewHolder = new SpeakerViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_detail_card_layout, parent, false);
                viewHolder = new SpeakerHeaderHolder(view);

            }
            return viewHolder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            // The header row is a SpeakerViewHolder; cards are SpeakerHeaderHolder and go to
            // bindSession.
            if (viewHolder instanceof SpeakerViewHolder) {

                Map<String, Link> connectionList = new HashMap<String, Link>();
                String imageUrl;
                String desc;
                String speakerName;
                String name;
                String date;
                String evaluation;
                String location;
                String tag;
                int isRated;
                int isNoted;
                boolean sold;
                boolean isParent;
                boolean rest;
                boolean session_is_mine;
                double rate;
                double price;
                long calendarEventId;
                String parentSessionUid;
                // With banners set to {"session"} by onLoadFinished, the header's tag text is
                // session.
                tag = banners[0];
                // The header always reads the activity's cursor, which onLoadFinished and
                // onComplete leave on its first row.
                Cursor headerCursor = EventInfoActivity.this.sessionCursor;

                // When the activity cursor is closed or empty nothing is bound, and the row keeps
                // whatever it showed before.
                if (!headerCursor.isClosed() && headerCursor != null && headerCursor.getCount() > 0) {
                    name = headerCursor.getString(headerCursor.getColumnIndex("name"));
                    date = headerCursor.getString(headerCursor.getColumnIndex("dateString"));
                    evaluation = headerCursor.getString(headerCursor.getColumnIndex("sessionEval"));
                    long time = headerCursor.getLong(headerCursor.getColumnIndex("dateTime"));
                    long endTime = headerCursor.getLong(headerCursor.getColumnIndex("endDateTime"));
                    location = headerCursor.getString(headerCursor.getColumnIndex("location"));
                    parentSessionUid = headerCursor.getString(headerCursor.getColumnIndex("uid"));
                    isRated = headerCursor.getInt(headerCursor.getColumnIndex("isRateAdded")) > 0 ? 1 : 0;
                    isNoted = headerCursor.getInt(headerCursor.getColumnIndex("isNoteAdded")) > 0 ? 1 : 0;
                    session_is_mine = headerCursor.getInt(headerCursor.getColumnIndex("mine")) > 0;
                    isParent = headerCursor.getInt(headerCursor.getColumnIndex("isParent")) > 0;
                    calendarEventId = headerCursor.getLong(headerCursor.getColumnIndex("calendarEventId"));
                    desc = headerCursor.getString(headerCursor.getColumnIndex("desc"));
                    price = headerCursor.getDouble(headerCursor.getColumnIndex("cost"));
                    rate = headerCursor.getDouble(headerCursor.getColumnIndex("rate"));
                    sold = headerCursor.getInt(headerCursor.getColumnIndex("isSoldOut")) > 0;
                    rest = headerCursor.getInt(headerCursor.getColumnIndex("eligibleToAdd")) > 0;


                    // A part-of name is only taken for sessions that are not parents; parents get
                    // an empty name.
                    if (speakerCursor != null && speakerCursor.getCount() > 0 && speakerCursor.moveToFirst() && !isParent) {
                        speakerName = speakerCursor.getString(speakerCursor.getColumnIndex("name"));
                        speakerName = TextUtils.isEmpty(speakerName) ? "" : speakerName;
                    } else {
                        speakerName = "";
                    }

                    // The price line shows only when the cost column equals exactly 1, rate is
                    // positive and purchases are enabled. For example, cost 1 with rate 25.0 gives
                    // Price: $25.0, while any other cost hides the line.
                    if (price == 1 && rate > 0 && pricesEnabled)
                        ((SpeakerViewHolder) viewHolder).priceView.setText("Price: $" + rate);
                    ((SpeakerViewHolder) viewHolder).priceView.setVisibility(price == 1 && rate > 0 && pricesEnabled ? View.VISIBLE : View.GONE);

                    // A blank name leaves the previous title in place; with prependUid the uid
                    // comes first, as in S12 : Keynote.
                    if (!TextUtils.isEmpty(name)) {
                        String sessionName = prependUid ? parentSessionUid + " : " + Html.fromHtml(name).toString() : Html.fromHtml(name).toString();
                        ((SpeakerViewHolder) viewHolder).nameView.setText(sessionName);
                    }

                    if (!TextUtils.isEmpty(tag)) {
                        ((SpeakerViewHolder) viewHolder).partOfView.setText(tag);
                    }

                    if (!TextUtils.isEmpty(date)) {
                        ((SpeakerViewHolder) viewHolder).dateView.setText(date);
                    }

                    // The evaluation card shows only for logged-in users. The stored value is
                    // href|label split on a literal pipe, so A|Survey becomes a link reading
                    // Survey that points to A. The value must contain a pipe, because allSplit[1]
                    // is read.
                    if (AttendeeApp.isLoggedIn() && !TextUtils.isEmpty(evaluation)) {

                        ((SpeakerViewHolder) viewHolder).evaluationView.setVisibility(View.VISIBLE);
                        ((SpeakerViewHolder) viewHolder).evaluationCard.setVisibility(View.VISIBLE);

                        String[] allSplit = evaluation.split(Pattern.quote("|"));
                        String finalHTML = "<a href=\"" + allSplit[0] + "\">" + allSplit[1] + "</a>";

                        ((SpeakerViewHolder) viewHolder).evaluationView.setText(Html.fromHtml(String.valueOf(finalHTML)));
                        ((SpeakerViewHolder) viewHolder).evaluationView.setMovementMethod(LinkMovementMethod.getInstance());

                    } else {
                        ((SpeakerViewHolder) viewHolder).evaluationCard.setVisibility(View.GONE);
                    }

                    // The calendar only serves to compare the days of month of start and end. Both
                    // times are formatted in the event time zone, the dates with the pattern E,
                    // MMM dd, yyyy in US English.
                    Calendar calendar = TimeUtils.getCalendar();

                    calendar.setTimeInMillis(time);


                    String timeHeader = TimeUtils.formatTime(AttendeeApp.getAppContext(), time);
                    int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

                    SimpleDateFormat format = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
                    format.setTimeZone(TimeUtils.getTimeZone());
                    String dateHeader = format.format(time);
                    String endTimeHeader;
                    calendar.setTimeInMillis(endTime);
                    endTimeHeader = TimeUtils.formatTime(AttendeeApp.getAppContext(), endTime);

                    // When the days of month differ, start and end each get their own line. When
                    // they match, one line holds the date, the start time, a hyphen and the end
                    // time, and the end line is hidden.
                    if (currentDay != calendar.get(Calendar.DAY_OF_MONTH)) {
                        String endDateHeader = format.format(endTime);
                        ((SpeakerViewHolder) viewHolder).dateView.setText(dateHeader + " " + timeHeader);
                        ((SpeakerViewHolder) viewHolder).endDateView.setText(endDateHeader + " " + endTimeHeader);
                    } else {
                        ((SpeakerViewHolder) viewHolder).dateView.setText(dateHeader + " " + timeHeader + "-" + endTimeHeader);
                        ((SpeakerViewHolder) viewHolder).endDateView.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(location)) {
                        ((SpeakerViewHolder) viewHolder).locationView.setText(location);
                        ((SpeakerViewHolder) viewHolder).locationView.setVisibility(View.VISIBLE);
                    } else {
                        ((SpeakerViewHolder) viewHolder).locationView.setVisibility(View.GONE);
                    }

                    // Stored for the loadHandouts and loadCredits calls made by both header and
                    // card binds.
                    currentUid = parentSessionUid;
                    // Only a child tag shows the part-of line; with the session tag set by
                    // onLoadFinished the line is hidden.
                    if (banners[0].equals("child")) {
                        if (!TextUtils.isEmpty(speakerName)) {
                            ((SpeakerViewHolder) viewHolder).partOfView.setText(getResources().getString(R.string.part_of) + " " + speakerName.toUpperCase());
                            ((SpeakerViewHolder) viewHolder).partOfView.setVisibility(View.VISIBLE);
                        } else {
                            ((SpeakerViewHolder) viewHolder).partOfView.setVisibility(View.GONE);
                        }
                    } else {
                        ((SpeakerViewHolder) viewHolder).partOfView.setVisibility(View.GONE);
                    }

                    // Rated and noted icons use the app accent color, and unrated or unnoted ones
                    // use the plain icon color, so state shows by color as well as by symbol.
                    if (sessionRatingEnabled) {
                        ((SpeakerViewHolder) viewHolder).ratingButton.setVisibility(View.VISIBLE);
                        if (isRated == 1) {
                            ((SpeakerViewHolder) viewHolder).ratingButton.setSymbol(getString(R.string.fa_rate_on));
                            ((SpeakerViewHolder) viewHolder).ratingButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                        } else {
                            ((SpeakerViewHolder) viewHolder).ratingButton.setSymbol(getString(R.string.fa_rate_off));
                            ((SpeakerViewHolder) viewHolder).ratingButton.setTextColor(getResources().getColor(R.color.icon_color));
                        }
                    } else {
                        ((SpeakerViewHolder) viewHolder).ratingButton.setVisibility(View.GONE);
                    }

                    if (isNoted == 1) {
                        ((SpeakerViewHolder) viewHolder).notesButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                        ((SpeakerViewHolder) viewHolder).notesButton.setSymbol(getResources().getString(R.string.fa_note));
                    } else {
                        ((SpeakerViewHolder) viewHolder).notesButton.setTextColor(getResources().getColor(R.color.icon_color));
                        ((SpeakerViewHolder) viewHolder).notesButton.setSymbol(getResources().getString(R.string.fa_notes_hollow));
                    }
                    // Same one-second wait and three-way choice as updateHeaderActions. The alert
                    // symbol takes the plain icon color, and add or remove takes the accent color.
                    bolts.Task<Boolean> resultMine = AttendeeContract.SessionContract.hasSession2Uid(myScheduleCursor, parentSessionUid);

                    try {
                        if (resultMine.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {

                            if (!session_is_mine && resultMine.getResult().booleanValue()) {
                                ((SpeakerViewHolder) viewHolder).addButton.setSymbol(getResources().getString(R.string.fa_alert));
                                ((SpeakerViewHolder) viewHolder).addButton.setTextColor(getResources().getColor(R.color.icon_color));
                                ((SpeakerViewHolder) viewHolder).addButton.setText("\n" + getResources().getString(R.string.conflicted));
                            } else {
                                if (session_is_mine) {
                                    ((SpeakerViewHolder) viewHolder).addButton.setSymbol(getResources().getString(R.string.fa_remove));
                                    ((SpeakerViewHolder) viewHolder).addButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                                } else {
                                    ((SpeakerViewHolder) viewHolder).addButton.setSymbol(getResources().getString(R.string.fa_add));
                                    ((SpeakerViewHolder) viewHolder).addButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                                }
                                ((SpeakerViewHolder) viewHolder).addButton.setText("\n" + getResources().getString(R.string.my_session));
                            }
                        }
                    } catch (InterruptedException ignored) {
                    }
                    if (calendarEventId > 0) {
                        ((SpeakerViewHolder) viewHolder).calendarButton.setTextColor(Color.parseColor(AttendeeApp.getAccentColor()));
                        ((SpeakerViewHolder) viewHolder).calendarButton.setSymbol(getResources().getString(R.string.fa_remove_from_calendar));
                    } else {
                        ((SpeakerViewHolder) viewHolder).calendarButton.setTextColor(getResources().getColor(R.color.icon_color));
                        ((SpeakerViewHolder) viewHolder).calendarButton.setSymbol(getResources().getString(R.string.fa_add_to_calendar));
                    }

                    // The description is HTML loaded into a WebView. An empty one hides the
                    // WebView, its label and its card.
                    if (!TextUtils.isEmpty(desc)) {
                        ((SpeakerViewHolder) viewHolder).bioWebView.loadData(desc, "text/html", "utf-8");
                        ((SpeakerViewHolder) viewHolder).bioWebView.setVisibility(View.VISIBLE);
                        ((SpeakerViewHolder) viewHolder).descriptionView.setVisibility(View.VISIBLE);
                    } else {
                        ((SpeakerViewHolder) viewHolder).bioWebView.setVisibility(View.GONE);
                        ((SpeakerViewHolder) viewHolder).descriptionView.setVisibility(View.GONE);
                        ((SpeakerViewHolder) viewHolder).descriptionCard.setVisibility(View.GONE);
                    }

                    // Without an image url the header image is hidden; otherwise ImageLoader fills
                    // it.
                    imageUrl = headerCursor.getString(headerCursor.getColumnIndex("imageURL"));
                    if (!TextUtils.isEmpty(imageUrl)) {
                        ImageView imageView = ((SpeakerViewHolder) viewHolder).imageView;
                        headerCursor.getString(headerCursor.getColumnIndex("uid"));
                        ImageLoader.loadImage(imageUrl, imageView);
                    } else {
                        ((SpeakerViewHolder) viewHolder).imageView.setVisibility(View.GONE);
                    }


                    // Each SES_ entry found in categories adds its label and Link when the session
                    // matches: SES_MINE if mine, SES_RANK if rated, SES_NOTE if noted, SES_PAID if
                    // cost is 1 or more or else SES_FREE, SES_SOLD if sold out, SES_REST if not
                    // eligible to add. Labels are map keys, so two entries with the same label
                    // keep only the later one.
                    if (session_is_mine && categories.containsEntryWithName("SES_MINE")) {

                        ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_MINE");
                        connectionList.put(entry.label, entry.info);


                    }

                    if (isRated == 1 && categories.containsEntryWithName("SES_RANK")) {

                        ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_RANK");
                        connectionList.put(entry.label, entry.info);
                    }

                    if (isNoted == 1 && categories.containsEntryWithName("SES_NOTE")) {
                        ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_NOTE");
                        connectionList.put(entry.label, entry.info);

                    }

                    if (price >= 1 && categories.containsEntryWithName("SES_PAID")) {
                        ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_PAID");
                        connectionList.put(entry.label, entry.info);

                    } else if (price < 1 && categories.containsEntryWithName("SES_FREE")) {
                        ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_FREE");
                        connectionList.put(entry.label, entry.info);

                    }


                    if (sold && categories.containsEntryWithName("SES_SOLD")) {

                        ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_SOLD");
                        connectionList.put(entry.label, entry.info);

                    }
                    if (!rest && categories.containsEntryWithName("SES_REST")) {

                        ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_REST");
                        connectionList.put(entry.label, entry.info);

                    }

                    // SES_ADD entries are matched per session: each one whose pendingConnections
                    // holds this uid is added.
                    if (categories.containsEntryWithName("SES_ADD")) {
                        for (ConnectionStore.ConnectionEntry iter : categories.findEntriesByName("SES_ADD")) {
                            if (iter.pendingConnections.contains(parentSessionUid)) {
                                connectionList.put(iter.label, iter.info);

                            }
                        }
                    }
                    // Pads the map to four with keys 0, 1 and so on, all mapped to null: with one
                    // real entry, keys 0, 1 and 2 are added, making four. Maps that already hold
                    // four or more are left as they are.
                    if (connectionList.size() < 4) {
                        int total = connectionList.size();
                        for (int i = 0; i < 4 - total; i++) {
                            connectionList.put(String.valueOf(i), null);
                        }

                    }

                    // Same slot assignment as applyCategoryColors, in HashMap iteration order, so
                    // real entries and placeholders can land in any of the four slots.
                    int index = 1;

                    for (String key : connectionList.keySet()) {
                        switch (index) {
                            case 1: {
                                ((SpeakerViewHolder) viewHolder).categoryLayout.setOne(key, (connectionList.get(key) == null ? "#0B365E" : connectionList.get(key).url), (connectionList.get(key) == null ? null : connectionList.get(key).imageUrl));
                                break;
                            }
                            case 2: {
                                ((SpeakerViewHolder) viewHolder).categoryLayout.setTwo(key, (connectionList.get(key) == null ? "#0B365E" : connectionList.get(key).url), (connectionList.get(key) == null ? null : connectionList.get(key).imageUrl));
                                break;
                            }
                            case 3: {
                                ((SpeakerViewHolder) viewHolder).categoryLayout.setThree(key, (connectionList.get(key) == null ? "#0B365E" : connectionList.get(key).url), (connectionList.get(key) == null ? null : connectionList.get(key).imageUrl));
                                break;
                            }
                            case 4: {
                                ((SpeakerViewHolder) viewHolder).categoryLayout.setFour(key, (connectionList.get(key) == null ? "#0B365E" : connectionList.get(key).url), (connectionList.get(key) == null ? null : connectionList.get(key).imageUrl));
                                break;
                            }
                            default:
                                break;
                        }

                        index++;
                    }


                    // Only when the list has no cards does the header carry the speaker, handout
                    // and credit blocks; clearing othersLayout first keeps a rebind from adding
                    // the speaker rows twice.
                    if (itemCount == 1) {
                        ((SpeakerViewHolder) viewHolder).othersLayout.removeAllViews();
                        loadSpeakerNames(viewHolder, position);

                        // Handouts need a logged-in user and a session marked mine; credits are
                        // shown in any case.
                        if (AttendeeApp.isLoggedIn() && session_is_mine) {
                            loadHandouts(viewHolder, currentUid, position);
                        }
                        loadCredits(viewHolder, currentUid, position);


                    }
                    // One listener serves all four header buttons; position 0 makes
                    // CardClickListener use row 0 of the header cursor.
                    CardClickListener listener = new CardClickListener(((SpeakerViewHolder) viewHolder).itemView, headerCursor, position);
                    ((SpeakerViewHolder) viewHolder).addButton.setOnClickListener(listener);
                    ((SpeakerViewHolder) viewHolder).notesButton.setOnClickListener(listener);
                    ((SpeakerViewHolder) viewHolder).calendarButton.setOnClickListener(listener);
                    ((SpeakerViewHolder) viewHolder).ratingButton.setOnClickListener(listener);


                }


            } else if (viewHolder instanceof SpeakerHeaderHolder) {

                bindSession(viewHolder, position);


            }

        }

        /**
         * Binds card position n to row n-1 of the adapter's child cursor: title, tag, part-of
         * text, location, date range, price, speakers, action states, child list for parent
         * sessions, banner categories and the extra blocks. If that row cannot be reached, the
         * card keeps what it showed before.
         */
        private void bindSession(final RecyclerView.ViewHolder viewHolder, int position) {
            String uid;
            String sessionName;
            String location;
            Date date;
            Date endDate;
            double price;
            double rate;
            boolean hasNote;
            boolean isRated;
            int isParent;
            int isMine;
            int soldOut;
            int eligibleToAdd;
            String tag;
            String speakerName;
            long calendarEventId;
            // The position-1 offset accounts for the header at position 0.
            if (sessionCursor != null && sessionCursor.getCount() > 0 && sessionCursor.moveToPosition(position - 1)) {
                uid = sessionCursor.getString(sessionCursor.getColumnIndex("uid"));
                sessionName = sessionCursor.getString(sessionCursor.getColumnIndex("name"));
                location = sessionCursor.getString(sessionCursor.getColumnIndex("location"));
                date = new Date(sessionCursor.getLong(sessionCursor.getColumnIndex("dateTime")));
                endDate = new Date(sessionCursor.getLong(sessionCursor.getColumnIndex("endDateTime")));
                price = sessionCursor.getDouble(sessionCursor.getColumnIndex("cost"));
                rate = sessionCursor.getDouble(sessionCursor.getColumnIndex("rate"));
                calendarEventId = sessionCursor.getLong(sessionCursor.getColumnIndex("calendarEventId"));
                isParent = sessionCursor.getInt(sessionCursor.getColumnIndex("isParent")) > 0 ? 1 : 0;
                isMine = sessionCursor.getInt(sessionCursor.getColumnIndex("mine")) > 0 ? 1 : 0;
                soldOut = sessionCursor.getInt(sessionCursor.getColumnIndex("isSoldOut")) > 0 ? 1 : 0;
                eligibleToAdd = sessionCursor.getInt(sessionCursor.getColumnIndex("eligibleToAdd")) > 0 ? 1 : 0;
                isMine = sessionCursor.getInt(sessionCursor.getColumnIndex("mine")) > 0 ? 1 : 0;
                isRated = sessionCursor.getInt(sessionCursor.getColumnIndex("isRateAdded")) > 0 ? true : false;
                hasNote = sessionCursor.getInt(sessionCursor.getColumnIndex("isNoteAdded")) > 0 ? true : false;
                // Tag fallback, traced: with banners {"session"} and position 2, banners.length is
                // 1, so the last banner, session, is used.
                tag = banners.length > position && banners[position] != null ? banners[position] : banners[banners.length - 1];

                if (speakerCursor != null && speakerCursor.getCount() > 0 && speakerCursor.moveToFirst()) {
                    speakerName = speakerCursor.getString(speakerCursor.getColumnIndex("name"));
                    speakerName = TextUtils.isEmpty(speakerName) ? "" : speakerName;
                } else {
                    speakerName = "";
                }
                String prependedUid = prependUid ? uid + " : " + Html.fromHtml(sessionName).toString() : Html.fromHtml(sessionName).toString();

                if (!TextUtils.isEmpty(tag)) {
                    ((SpeakerHeaderHolder) viewHolder).tagNameView.setText(tag);
                }

                // tagText is only set for positions inside banners. With a one-element banners
                // array it stays null for every card, so the tag view is hidden unless
                // parentSessionKey maps to a cursor.
                String tagText = null;
                if (position < banners.length && banners[position] != null) {
                    tagText = banners[position];
                }

                // The parent-session label takes precedence over the position's tag. The others
                // tag shows a more-from line with the speaker name in upper case, and the session
                // tag shows the session label.
                if (cursorsByTag.get(parentSessionKey) != null && cursorsByTag.containsKey(parentSessionKey)) {
                    ((SpeakerHeaderHolder) viewHolder).tagNameView.setText(getResources().getString(R.string.parent_session));
                } else if (tagText != null && tagText.equals("others")) {
                    ((SpeakerHeaderHolder) viewHolder).tagNameView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(speakerName)) {
                        ((SpeakerHeaderHolder) viewHolder).tagNameView.setText(getResources().getString(R.string.more_from) + " " + speakerName.toUpperCase());
                    }
                } else if (tagText != null && tagText.equals("session")) {
                    ((SpeakerHeaderHolder) viewHolder).tagNameView.setVisibility(View.VISIBLE);
                    ((SpeakerHeaderHolder) viewHolder).tagNameView.setText(getResources().getString(R.string.session));
                } else {
                    ((SpeakerHeaderHolder) viewHolder).tagNameView.setVisibility(View.GONE);
                }

                String imageUrl = sessionCursor.getString(sessionCursor.getColumnIndex("imageURL"));
                SessionCardLayout cardLayout = ((SpeakerHeaderHolder) viewHolder).cardLayout;
                sessionCursor.getString(sessionCursor.getColumnIndex("uid"));
                cardLayout.setImage(imageUrl);
                ((SpeakerHeaderHolder) viewHolder).cardLayout.setTitle(prependedUid);

                // Part-of text, in dark green, only appears for non-parent sessions with a speaker
                // name.
                if (!TextUtils.isEmpty(speakerName) && !((isParent) == 1)) {
                    ((SpeakerHeaderHolder) viewHolder).cardLayout.setSecondaryTextColored(getResources().getString(R.string.part_of) + " " + speakerName.toUpperCase(), getResources().getColor(R.color.dark_green));
                }

                ((SpeakerHeaderHolder) viewHolder).cardLayout.setSessionLocation(location);

                ((SpeakerHeaderHolder) viewHolder).cardLayout.setDateRange(date, endDate);

                // setPrice gets the cost truncated to an int, plus the rate, and is skipped
                // entirely when purchases are off.
                if (pricesEnabled)
                    ((SpeakerHeaderHolder) viewHolder).cardLayout.setPrice(((int) price), rate);

                // Speakers for each card come from their own query, ordered by sequence and first
                // name. The card shows the first speaker's full name and the total count, or hides
                // the speakers line when the result is empty or null, and the cursor is closed
                // once read.
                new CursorQuery(AttendeeContract.SpeakerContract.buildSessionUri(), AttendeeContract.SpeakerContract.PROJECTION, "b.session_uid=?", new String[]{uid}, "b.sequence,a.firstName").fetch().continueWithTask(new bolts.Continuation() {
                    @Override
                    public final Object then(bolts.Task task) {
                        if (task.isCompleted()) {
                            Cursor c = (Cursor) task.getResult();
                            if (c != null) {
                                if (c.getCount() > 0) {
                                    c.moveToFirst();
                                    String firstName, lastName;
                                    firstName = c.getString(c.getColumnIndex("firstName"));
                                    lastName = c.getString(c.getColumnIndex("lastName"));

                                    String speakers = firstName + " " + lastName;
                                    ((SpeakerHeaderHolder) viewHolder).cardLayout.setSpeakers(getResources().getString(R.string.speakers_label), speakers, c.getCount());
                                } else {
                                    ((SpeakerHeaderHolder) viewHolder).cardLayout.hideSpeakers();
                                }
                                c.close();
                            } else {
                                ((SpeakerHeaderHolder) viewHolder).cardLayout.hideSpeakers();
                            }

                        }
                        return null;
                    }

                });
                ((SpeakerHeaderHolder) viewHolder).cardLayout.setRateAction(isRated, getResources().getString(R.string.rate), sessionRatingEnabled);
                ((SpeakerHeaderHolder) viewHolder).cardLayout.setNoteAction(hasNote, getResources().getString(R.string.notes));
                // Same one-second wait as the header; on a timeout the my-schedule action is not
                // set during this bind.
                bolts.Task<Boolean> resultMine = AttendeeContract.SessionContract.hasSession2Uid(myScheduleCursor, uid);

                try {
                    if (resultMine.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                        ((SpeakerHeaderHolder) viewHolder).cardLayout.setMyScheduleAction(isMine != 0 ? 1 : 0, getResources().getString(R.string.my_session), resultMine.getResult().booleanValue());

                    }
                } catch (InterruptedException ignored) {

                }
                ((SpeakerHeaderHolder) viewHolder).cardLayout.setCalendarAction(calendarEventId > 0, getResources().getString(R.string.calendar));

                // Parent sessions also list their children: rows whose parentUid contains this uid
                // anywhere, sorted by name, are passed to bindAttendees with the cursor on its
                // first row.
                if (isParent == 1) {

                    new CursorQuery(AttendeeContract.SessionContract.CONTENT_URI,
                            AttendeeContract.SessionContract.PROJECTION,
                            "parentUid LIKE ?",
                            new String[]{"%" + uid + "%"}, "name").fetch().continueWithTask(new bolts.Continuation() {
                        @Override
                        public final Object then(bolts.Task task) {
                            if (task.isCompleted()) {
                                Cursor c = (Cursor) task.getResult();
                                if (c != null && c.getCount() > 0) {
                                    c.moveToFirst();
                                    ((SpeakerHeaderHolder) viewHolder).cardLayout.bindAttendees(c, EventInfoActivity.this);
                                }
                            }
                            return null;
                        }
                    });

                }

                // Banner categories follow the same rules and padding as the header row, and then
                // go to the card's setBannerCategory.
                Map<String, Link> connectionList = new HashMap<String, Link>();


                if (isMine == 1 && categories.containsEntryWithName("SES_MINE")) {
                    ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_MINE");
                    connectionList.put(entry.label, entry.info);
                }

                if (isRated && categories.containsEntryWithName("SES_RANK")) {

                    ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_RANK");
                    connectionList.put(entry.label, (entry.info));
                }

                if (hasNote && categories.containsEntryWithName("SES_NOTE")) {
                    ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_NOTE");
                    connectionList.put(entry.label, (entry.info));

                }
                if (price >= 1 && categories.containsEntryWithName("SES_PAID")) {
                    ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_PAID");
                    connectionList.put(entry.label, (entry.info));

                } else if (price < 1 && categories.containsEntryWithName("SES_FREE")) {
                    ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_FREE");
                    connectionList.put(entry.label, (entry.info));

                }
                if (soldOut == 1 && categories.containsEntryWithName("SES_SOLD")) {
                    ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_SOLD");
                    connectionList.put(entry.label, (entry.info));

                }
                if (eligibleToAdd == 0 && categories.containsEntryWithName("SES_REST")) {
                    ConnectionStore.ConnectionEntry entry = categories.findEntryByName("SES_REST");
                    connectionList.put(entry.label, (entry.info));

                }

                if (categories.containsEntryWithName("SES_ADD")) {
                    for (ConnectionStore.ConnectionEntry iter : categories.findEntriesByName("SES_ADD")) {
                        if (iter.pendingConnections.contains(uid)) {
                            connectionList.put(iter.label, iter.info);

                        }
                    }
                }

                if (connectionList.size() < 4) {
                    int total = connectionList.size();
                    for (int i = 0; i < 4 - total; i++) {
                        connectionList.put(String.valueOf(i), null);
                    }

                }

                ((SpeakerHeaderHolder) viewHolder).cardLayout.setBannerCategory(connectionList);
                ((SpeakerHeaderHolder) viewHolder).othersLayout.removeAllViews();
                // Cards always rebuild their own extra blocks after othersLayout is cleared;
                // handouts again need a login and a session marked mine.
                loadSpeakerNames(viewHolder, position);
                // Handouts and credits are looked up for currentUid, the header session's uid that
                // position 0's bind stored, not for this card's uid.
                if (AttendeeApp.isLoggedIn() && isMine != 0) {
                    loadHandouts(viewHolder, currentUid, position);
                }

                // The four actions and the card body then each get a CardClickListener holding the
                // adapter's child cursor and this position, so a tap moves to row position-1 of
                // that cursor.
                loadCredits(viewHolder, currentUid, position);


                (((SpeakerHeaderHolder) viewHolder).cardLayout).setActionOneListener(position, new CardClickListener(((SpeakerHeaderHolder) viewHolder).itemView, sessionCursor, position));
                (((SpeakerHeaderHolder) viewHolder).cardLayout).setActionTwoListener(position, new CardClickListener(((SpeakerHeaderHolder) viewHolder).itemView, sessionCursor, position));
                (((SpeakerHeaderHolder) viewHolder).cardLayout).setActionThreeListener(position, new CardClickListener(((SpeakerHeaderHolder) viewHolder).itemView, sessionCursor, position));
                (((SpeakerHeaderHolder) viewHolder).cardLayout).setActionFourListener(position, new CardClickListener(((SpeakerHeaderHolder) viewHolder).itemView, sessionCursor, position));
                (((SpeakerHeaderHolder) viewHolder).cardLayout).setMainLayoutClickListener(position, new CardClickListener(((SpeakerHeaderHolder) viewHolder).itemView, sessionCursor, position));

            }
        }

        /**
         * Appends one row per speaker to the holder's othersLayout, showing first and last name,
         * and wires a SpeakerClickListener to the row body and to whichever rate, add and note
         * buttons the layout has. speakersTask is already complete, so the continuation runs at
         * once on the calling thread and the rows are added during the bind. With no speakers,
         * nothing is added.
         */
        private void loadSpeakerNames(final RecyclerView.ViewHolder viewHolder, final int position) {
            Log.e("EventInfo:", "generateSpeakersName");
            if (speakersCursor != null && speakersCursor.getCount() > 0) {
                Log.e("EventInfo:", "generateSpeakersName-" + speakersCursor.getCount());
                bolts.Task speakersTask = bolts.Task.forResult((Object) null);
                final bolts.Task doneTask = bolts.Task.forResult((Object) null);

                // The loop moves the shared speakersCursor and leaves it past its last row.
                speakersCursor.moveToFirst();

                speakersTask.continueWithTask(new bolts.Continuation() {
                    @Override
                    public final Object then(bolts.Task task) {
                        // The same method serves the header and the cards, so it picks the
                        // othersLayout of whichever holder type it was given.
                        LinearLayout othersLayout = viewHolder instanceof SpeakerViewHolder
                                ? ((SpeakerViewHolder) viewHolder).othersLayout
                                : ((SpeakerHeaderHolder) viewHolder).othersLayout;
                        do {
                            String speakerUid = speakersCursor.getString(speakersCursor.getColumnIndex("uid"));
                            String speakerName = speakersCursor.getString(speakersCursor.getColumnIndex("firstName")) + " "
                                    + speakersCursor.getString(speakersCursor.getColumnIndex("lastName"));
                            View speakerView = LayoutInflater.from(EventInfoActivity.this).inflate(R.layout.event_info_additional_view, null);
                            TextView label = (TextView) speakerView.findViewById(R.id.session_detail_other_tag);
                            label.setText(speakerName);
                            label.setVisibility(View.VISIBLE);
                            SpeakerClickListener listener = new SpeakerClickListener(speakerView, position, speakerUid);
                            // findViewById returns null for ids the row layout does not have, so
                            // only the buttons that are found get the listener.
                            for (int id : new int[]{R.id.card_info_main_layout, R.id.speaker_rateButton, R.id.speaker_addButton, R.id.speaker_noteButton}) {
                                View button = speakerView.findViewById(id);
                                if (button != null) {
                                    button.setOnClickListener(listener);
                                }
                            }
                            othersLayout.addView(speakerView);
                        }
                        while (speakersCursor.moveToNext());
                        return doneTask;
                    }
                }).continueWith(new bolts.Continuation() {
                    @Override
                    public final Object then(bolts.Task task) {
                        return null;
                    }
                });

            }
        }

        /**
         * Builds a Credit hours block from the SessionCreditHours rows of the given session, one
         * row per label and value, and places it as described below. A null or empty result adds
         * nothing.
         */
        private void loadCredits(final RecyclerView.ViewHolder viewHolder, final String uid, final int position) {
            bolts.Task resultCredit = bolts.Task.forResult((Object) null);
            bolts.Task.forResult((Object) null);
            resultCredit.continueWithTask(new bolts.Continuation() {
                @Override
                public final Object then(bolts.Task task) {
                    // The query runs in the second stage, and the third stage reads its cursor and
                    // builds the block.
                    return new CursorQuery(AttendeeContract.SessionCreditHoursContract.CONTENT_URI, AttendeeContract.SessionCreditHoursContract.PROJECTION, "session_id=?", new String[]{uid}, null).fetch();
                }
            }).continueWith(new bolts.Continuation() {
                @Override
                public final Object then(bolts.Task task) {
                    if (task.isCompleted()) {
                        Cursor creditCursor = (Cursor) task.getResult();
                        if (creditCursor != null) {
                            if (creditCursor.getCount() > 0) {
                                String creditLabel;
                                String creditValue;
                                LinearLayout creditLayout;
                                View layout;
                                RelativeLayout relativeLayout;
                                int i = 0;
                                LayoutInflater layoutInflater = (LayoutInflater) EventInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                layout = layoutInflater.inflate(R.layout.event_info_additional_view, null);
                                creditLayout = (LinearLayout) layout.findViewById(R.id.event_info_additonal_detail_layout);
                                relativeLayout = (RelativeLayout) layout.findViewById(R.id.card_info_main_layout);
                                TableRow tableRow = (TableRow) layout.findViewById(R.id.session_action_layout);
                                TextView label = (TextView) layout.findViewById(R.id.session_detail_other_tag);
                                label.setText(getResources().getString(R.string.credit_hours));
                                label.setVisibility(View.VISIBLE);
                                // The block reuses the speaker row layout, so its action row and
                                // clickable body are hidden and only the label and the credit rows
                                // remain.
                                tableRow.setVisibility(View.GONE);
                                relativeLayout.setVisibility(View.GONE);
                                creditCursor.moveToFirst();

                                do {

                                    creditLabel = creditCursor.getString(creditCursor.getColumnIndex("credit_label"));
                                    creditValue = creditCursor.getString(creditCursor.getColumnIndex("credit_value"));

                                    TextView labelText = new TextView(EventInfoActivity.this);
                                    TextView valueText = new TextView(EventInfoActivity.this);
                                    LinearLayout linearLayout = new LinearLayout(EventInfoActivity.this);
                                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Label and value each get weight 1, so they split the row
                                    // width evenly, the label left-aligned and the value
                                    // right-aligned.
                                    LinearLayout.LayoutParams column = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);


                                    linearLayout.setLayoutParams(linearLayoutParams);
                                    // Margins set after setLayoutParams still apply, because the
                                    // view keeps a reference to this same params object.
                                    linearLayoutParams.setMargins(10, 20, 10, 5);


                                    labelText.setLayoutParams(column);
                                    labelText.setTextSize(16);
                                    labelText.setGravity(Gravity.LEFT);
                                    labelText.setTextColor(getResources().getColor(R.color.black));
                                    labelText.setText(creditLabel);

                                    valueText.setLayoutParams(column);
                                    valueText.setTextSize(16);
                                    valueText.setGravity(Gravity.RIGHT);
                                    valueText.setTextColor(getResources().getColor(R.color.black));
                                    valueText.setText(creditValue);


                                    View lineView = new View(EventInfoActivity.this);
                                    LinearLayout.LayoutParams view_Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                                    lineView.setBackgroundColor(getResources().getColor(R.color.gray));
                                    view_Params.setMargins(10, 0, 10, 20);
                                    lineView.setLayoutParams(view_Params);

                                    // A gray divider goes before every row except the first: three
                                    // credit rows give dividers before rows two and three.
                                    if (i != creditCursor.getCount() && i != 0) {
                                        creditLayout.addView(lineView);
                                    }

                                    i++;

                                    linearLayout.addView(labelText);
                                    linearLayout.addView(valueText);
                                    creditLayout.addView(linearLayout);

                                }
                                while (creditCursor.moveToNext());

                                // With no cards the block goes into the header row. Otherwise it
                                // goes into this card and is visible only on the last card, for
                                // example position 2 when itemCount is 3.
                                if (itemCount == 1)
                                    ((SpeakerViewHolder) viewHolder).othersLayout.addView(layout);
                                else {
                                    ((SpeakerHeaderHolder) viewHolder).othersLayout.addView(layout);
                                    if (position == itemCount - 1) {
                                        layout.setVisibility(View.VISIBLE);
                                    } else {
                                        layout.setVisibility(View.GONE);
                                    }
                                }
                            }
                            // The cursor is closed whether or not any rows were found.
                            creditCursor.close();
                        }
                    }
                    return null;
                }
            });

        }

        /**
         * Builds a handouts block from SessionHandout rows of the given session. Each handout name
         * is a blue, clickable line that opens the handout through HandoutClickListener.
         */
        private void loadHandouts(final RecyclerView.ViewHolder viewHolder, final String uid, final int position) {

            bolts.Task resultHandouts = bolts.Task.forResult((Object) null);
            final bolts.Task handouts = bolts.Task.forResult((Object) null);

            resultHandouts.continueWithTask(new bolts.Continuation() {
                @Override
                public final Object then(bolts.Task task) {
                    // An empty uid skips the query and passes on a completed task with a null
                    // result, so no block is built.
                    return !TextUtils.isEmpty(uid) ?
                            new CursorQuery(AttendeeContract.SessionHandoutContract.CONTENT_URI, AttendeeContract.SessionHandoutContract.PROJECTION,
                                    "session_uid=?", new String[]{uid}, null).fetch()

                            : handouts;
                }
            })
                    .continueWith(new bolts.Continuation() {
                        @Override
                        public final Object then(bolts.Task task) {
                            if (task.isCompleted()) {
                                Cursor handoutCursor = (Cursor) task.getResult();
                                if (handoutCursor != null) {
                                    Log.e("EventInfo", "sessionUid: " + uid + " handout count: " + handoutCursor.getCount());
                                    int i = 0;
                                    // The block is built only when at least one handout exists;
                                    // the cursor is closed in either case.
                                    if (handoutCursor.getCount() > 0) {

                                        String handoutName;
                                        String handoutTarget;

                                        LayoutInflater layoutInflater = (LayoutInflater) EventInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View view = layoutInflater.inflate(R.layout.event_info_additional_view, null);
                                        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.event_info_additonal_detail_layout);
                                        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.card_info_main_layout);
                                        TextView label = (TextView) view.findViewById(R.id.session_detail_other_tag);
                                        label.setText(getResources().getString(R.string.session_handouts));
                                        TableRow tableRow = (TableRow) view.findViewById(R.id.session_action_layout);

                                        label.setVisibility(View.VISIBLE);
                                        tableRow.setVisibility(View.GONE);
                                        relativeLayout.setVisibility(View.GONE);

                                        handoutCursor.moveToFirst();
                                        do {
                                            TextView handoutView = new TextView(EventInfoActivity.this);
                                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            linearLayoutParams.setMargins(10, 20, 10, 5);
                                            handoutView.setLayoutParams(linearLayoutParams);
                                            handoutView.setTextSize(16);
                                            handoutView.setTextColor(Color.BLUE);
                                            handoutName = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
                                            handoutView.setText(handoutName);
                                            View lineView = new View(EventInfoActivity.this);
                                            LinearLayout.LayoutParams view_Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                                            lineView.setBackgroundColor(getResources().getColor(R.color.gray));
                                            view_Params.setMargins(10, 0, 10, 20);
                                            lineView.setLayoutParams(view_Params);

                                            if (i != handoutCursor.getCount() && i != 0) {
                                                linearLayout.addView(lineView);
                                            }

                                            i++;
                                            linearLayout.addView(handoutView);
                                            handoutName = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
                                            handoutTarget = handoutCursor.getString(handoutCursor.getColumnIndex("target"));
                                            // i has already been incremented here, so listeners
                                            // get 1-based indexes; the name is read again from the
                                            // same row.
                                            handoutView.setOnClickListener(new HandoutClickListener(i, handoutName, handoutTarget));

                                        }
                                        while (handoutCursor.moveToNext());
                                        // Placement differs from loadCredits: position 0, the
                                        // header row, takes the block directly.
                                        if (position == 0)
                                            ((SpeakerViewHolder) viewHolder).othersLayout.addView(view);
                                        else {
                                            ((SpeakerHeaderHolder) viewHolder).othersLayout.addView(view);
                                            // On cards the block is visible only on the last card,
                                            // as with credits.
                                            if (position == itemCount - 1) {
                                                view.setVisibility(View.VISIBLE);
                                            } else {
                                                view.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                    handoutCursor.close();
                                }
                            }
                            return null;
                        }
                    });
        }

        @Override
        public final int getItemCount() {
            int count = itemCount;
            return count;
        }

        /**
         * Each position is its own view type. onCreateViewHolder only tells 0 from the rest, so
         * the header never reuses a card holder.
         */
        @Override
        public final int getItemViewType(int position) {
            int i = position;

            return i;
        }

        /**
         * Click handler for the header buttons and the card actions. It remembers the cursor and
         * adapter position it was built with, and on each tap makes that cursor the activity's
         * sessionCursor, which updateHeaderActions, HeaderClickListener and the options menu then
         * read.
         */
        private final class CardClickListener extends ClickableHolder implements PopupManager.ResultListener {

            private Cursor cursor;
            private int position;

            CardClickListener(View itemView, Cursor cursor, int position) {
                super(itemView, position);
                this.cursor = cursor;
                this.position = position;
            }

            @Override
            public final void onResult(boolean isPressedOk, int dialogId) {

            }

            @Override
            public final void onClick(View v) {

                // Guests get the login prompt for every view except the mainLayout body.
                if (!AttendeeApp.isLoggedIn() && v.getId() != R.id.mainLayout) {
                    new AlertDialogHelper(EventInfoActivity.this, 0, null, R.string.guest_login_title,
                            R.string.guest_login_message, "", 0, R.string.login,
                            R.string.cancel_button_text, loginClickListener, null);
                } else {
                    // This assignment replaces the shared activity field; the old cursor is not
                    // closed here.
                    EventInfoActivity.this.sessionCursor = cursor;
                    Log.e("EventInfo", "~~~Position clicked: " + position);
                    if (!EventInfoActivity.this.sessionCursor.isClosed()) {
                        // Position 0 is the header and maps to row 0; card position n maps to row
                        // n-1.
                        EventInfoActivity.this.sessionCursor.moveToPosition(position == 0 ? 0 : position - 1);
                        Bundle b = new Bundle();

                        String sessionUid = EventInfoActivity.this.sessionCursor.getString(EventInfoActivity.this.sessionCursor.getColumnIndex("uid"));
                        switch (v.getId()) {

                            case R.id.cardItemActionButtonSecond:
                            case R.id.session_header_add_button: {
                                // The header add button and the card's second action open the same
                                // add dialog, under this listener's position.
                                if (AttendeeApp.isNetworkAvailable()) {
                                    b.putString("SESSION_UID", sessionUid);
                                    showDialog(b, PopupManager.DialogType.ADD_SESSION, this, position);
                                } else {
                                    // Offline, a dialog with a do-not-show-again choice appears
                                    // unless the doNotShowNoConnectionMessage setting is already
                                    // true; the user's choice is written back with commit.
                                    SharedPreferences settings = EventInfoActivity.this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                                    if (!settings.getBoolean("doNotShowNoConnectionMessage", false)) {
                                        final SharedPreferences.Editor editor = settings.edit();
                                        new DoNotShowAgainDialog(EventInfoActivity.this, R.string.no_connectivity_message, new DoNotShowAgainDialog.OnResultListener() {
                                            @Override
                                            public final void onResult(boolean isPressedOk) {
                                                editor.putBoolean("doNotShowNoConnectionMessage", isPressedOk);
                                                editor.commit();
                                            }
                                        });
                                    }
                                }
                                break;
                            }

                            case R.id.cardItemActionButtonThird:
                            case R.id.session_header_notes_button: {
                                Context context = AttendeeApp.getAppContext();
                                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.session_category), context.getString(R.string.info_click), context.getString(R.string.session_notes_session_info), sessionUid);

                                b.putString("SESSION_UID", sessionUid);
                                showDialog(b, PopupManager.DialogType.SESSION_NOTES, this, position);

                                break;
                            }

                            // The header rating button passes PopupManager.currentDialogId as the
                            // identifier, while the card's first action passes the position.
                            case R.id.session_header_rating_bar: {
                                b.putString("SESSION_UID", sessionUid);
                                showDialog(b, PopupManager.DialogType.RATE_SESSION, this, PopupManager.currentDialogId);
                                break;
                            }

                            case R.id.cardItemActionButtonFirst: {
                                b.putString("SESSION_UID", sessionUid);
                                showDialog(b, PopupManager.DialogType.RATE_SESSION, this, position);
                                break;
                            }
                            case R.id.cardItemActionButtonFourth:
                            case R.id.session_header_calendar_button: {

                                // Calendar export is only allowed for sessions marked mine in the
                                // row just selected; others get the export-not-allowed message.
                                if (EventInfoActivity.this.sessionCursor.getInt(EventInfoActivity.this.sessionCursor.getColumnIndex("mine")) > 0) {
                                    exportToCalendar(sessionUid);
                                } else {
                                    b.putString("MESSAGE_TITLE", EventInfoActivity.this.getString(R.string.export_label));
                                    b.putString("MESSAGE_TO_SHOW", EventInfoActivity.this.getString(R.string.export_not_allowed_prompt));
                                    b.putString("PRIMARY_ACTION_LABEL", EventInfoActivity.this.getString(R.string.ok_button));

                                    PopupManager popupManager = PopupManager.getInstance(EventInfoActivity.this.getSupportFragmentManager());
                                    popupManager.show(PopupManager.DialogType.MESSAGE, b, null, PopupManager.currentDialogId);
                                }
                                break;
                            }

                            // Tapping a card body finishes this screen and opens a new
                            // EventInfoActivity for that session, carrying over the session-rating
                            // flag but not should_prepend_uid.
                            case R.id.mainLayout: {
                                Context context = AttendeeApp.getAppContext();
                                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.session_category), context.getString(R.string.click), context.getString(R.string.session_selection_session_info), sessionUid);
                                EventInfoActivity.this.finish();
                                Intent intent = new Intent(EventInfoActivity.this, EventInfoActivity.class);
                                intent.putExtra("session_uid", sessionUid);
                                intent.putExtra("session_rating_enabled", sessionRatingEnabled);
                                EventInfoActivity.this.startActivity(intent);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }
            }

        }

        /**
         * Click handler for speaker rows. Guests may only open the speaker screen. Logged-in users
         * can also open the add, notes and rating dialogs, whose bundles carry SPEAKER_UID and,
         * for notes and rating, SORT_COLUMN speaker_uid with SORT_VALUE equal to that uid.
         */
        final class SpeakerClickListener extends ClickableHolder implements PopupManager.ResultListener {
            private int position;
            private String speakerUid;

            SpeakerClickListener(View itemView, int position, String speakerUid) {
                super(itemView, position);
                this.speakerUid = speakerUid;
            }

            @Override
            public final void onResult(boolean isPressedOk, int dialogId) {

            }

            @Override
            public final void onClick(View v) {
                if (AttendeeApp.isLoggedIn() || v.getId() == R.id.card_info_main_layout) {
                    Bundle b = new Bundle();
                    speakersCursor.moveToPosition(position);
                    Log.e("SPEAKER_", speakerUid);
                    switch (v.getId()) {

                        case R.id.speaker_addButton: {
                            b.putString("SPEAKER_UID", speakerUid);
                            showDialog(b, PopupManager.DialogType.ADD_SPEAKER, this, position);

                            break;
                        }

                        case R.id.speaker_noteButton: {
                            b.putString("SPEAKER_UID", speakerUid);

                            b.putString("SORT_COLUMN", "speaker_uid");
                            b.putString("SORT_VALUE", speakerUid);

                            showDialog(b, PopupManager.DialogType.SPEAKER_NOTES, this, position);
                            break;
                        }

                        case R.id.speaker_rateButton: {
                            b.putString("SPEAKER_UID", speakerUid);

                            b.putString("SORT_COLUMN", "speaker_uid");
                            b.putString("SORT_VALUE", speakerUid);

                            showDialog(b, PopupManager.DialogType.RATE_SPEAKER, this, position);
                            break;
                        }
                        case R.id.card_info_main_layout: {

                            String speakerID = speakerUid;
                            Context context = AttendeeApp.getAppContext();
                            AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.session_category), context.getString(R.string.click), context.getString(R.string.speaker_selection_session_info), speakerID);

                            Intent intent;
                            // The speaker screen gets the speaker uid and the speaker-rating flag
                            // read in onCreate.
                            intent = new Intent(EventInfoActivity.this, SpeakerInfoActivity.class);
                            intent.putExtra("speaker_rating_enabled", speakerRatingEnabled);
                            intent.putExtra("uid", speakerUid);
                            EventInfoActivity.this.startActivity(intent);
                            break;
                        }

                        default:
                            break;
                    }
                } else {
                    new AlertDialogHelper(EventInfoActivity.this, 0, null, R.string.guest_login_title,
                            R.string.guest_login_message, "", 0, R.string.login,
                            R.string.cancel_button_text, loginClickListener, null);
                }
            }
        }

        /**
         * Opens a handout. A non-empty file named after the target's last path segment, inside the
         * app_name folder on external storage, counts as a cached copy.
         */
        private final class HandoutClickListener implements View.OnClickListener {
            int index;
            String name;
            String target;


            HandoutClickListener(int position, String name, String target) {
                this.index = position;
                this.name = name;
                this.target = target;
            }

            @Override
            public final void onClick(View v) {
                String sessionId = sessionUid;
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.session_category), context.getString(R.string.info_click), context.getString(R.string.handouts_session_info), sessionId);

                // Same path scheme as PdfDownloadTask; 47 is the char code of '/'.
                String path = getString(R.string.app_name) + File.separatorChar + this.target.substring(this.target.lastIndexOf(47) + 1, this.target.length());

                File file = new File(Environment.getExternalStorageDirectory(), File.separatorChar + path);
                String filePath = "";
                // A zero-length file counts as missing, so an empty file left by an earlier
                // attempt is downloaded again.
                if (file.exists() && file.length() > 0) {
                    filePath = file.getAbsolutePath();
                }
                // Uncached pdf, png and jpg targets are downloaded first, and PdfDownloadTask
                // opens them when it finishes.
                if (TextUtils.isEmpty(filePath) && (this.target.endsWith("pdf") || this.target.endsWith("png") || this.target.endsWith("jpg"))) {
                    // progressDialog is assigned before the task starts, since the task's
                    // onPreExecute shows it.
                    progressDialog = new ProgressDialog(EventInfoActivity.this);
                    progressDialog.setMessage("Downloading PDF..");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(true);
                    final PdfDownloadTask downloadTask = new PdfDownloadTask(EventInfoActivity.this);
                    downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{target});
                    Log.d("MapsListFragment", "::Handout Download URL::" + target);

                    // Cancelling or dismissing the dialog cancels the task, which stops between
                    // chunks; onCancelled then deletes the partial file.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            downloadTask.cancel();
                        }
                    });

                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            downloadTask.cancel();
                        }
                    });

                } else if (this.target.endsWith("pdf")) {
                    // A cached pdf opens from its local path, with the original URL as data.
                    Log.d("EventInfoActivity", "Loading Local Cache : " + filePath);

                    Intent intent = new Intent(EventInfoActivity.this, OpenPDFActivity.class);
                    intent.setDataAndType(Uri.parse(target), "application/pdf");
                    intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", filePath);
                    startActivity(intent);
                } else if (this.target.endsWith("png") || this.target.endsWith("jpg")) {

                    Intent intent;

                    Log.d("EventInfoActivity", "Loading Local Cache : " + filePath);

                    // Cached images open as a file URL in the web view, titled with the handout
                    // name or with an empty title.
                    intent = new Intent(EventInfoActivity.this, OpenWebViewActivity.class);
                    intent.putExtra("URL", "file:///" + filePath);
                    intent.putExtra("TITLE", (this.name == null ? "" : this.name));
                    intent.putExtra("address", this.target);
                    EventInfoActivity.this.startActivity(intent);

                } else {
                    Intent intent;

                    // Any other target, such as a web page, is loaded directly by its URL with the
                    // load_progress extra set to true.
                    intent = new Intent(EventInfoActivity.this, OpenWebViewActivity.class);
                    intent.putExtra("URL", this.target);
                    intent.putExtra("TITLE", (this.name == null ? "" : this.name));
                    intent.putExtra(getResources().getString(R.string.load_progress), true);
                    EventInfoActivity.this.startActivity(intent);
                }


            }
        }

        /**
         * Views of the full header row, looked up once by id when the holder is created.
         */
        public final class SpeakerViewHolder extends RecyclerView.ViewHolder {

            public View itemView;
            TextView nameView;
            TextView priceView;
            TextView partOfView;
            FontAwesomeTextView dateView;
            FontAwesomeTextView endDateView;
            FontAwesomeTextView locationView;
            TextView evaluationView;
            TextView descriptionView;
            WebView bioWebView;
            TextView speakerLabelView;
            FontAwesomeTextView addButton;
            FontAwesomeTextView notesButton;
            FontAwesomeTextView calendarButton;
            FontAwesomeTextView ratingButton;
            LinearLayout othersLayout;
            ImageView imageView;
            CardView evaluationCard;
            CardView descriptionCard;
            TableLayout tableLayout;
            RelativeLayout headerLayout;
            CategoryClass categoryLayout;


            public SpeakerViewHolder(View view) {
                super(view);

                itemView = view;
                nameView = (TextView) view.findViewById(R.id.session_header_name);
                priceView = (TextView) view.findViewById(R.id.rate_txt);
                partOfView = (TextView) view.findViewById(R.id.session_header_part_of_session);
                dateView = (FontAwesomeTextView) view.findViewById(R.id.session_header_date);
                endDateView = (FontAwesomeTextView) view.findViewById(R.id.session_header_end_date);
                locationView = (FontAwesomeTextView) view.findViewById(R.id.session_header_location);
                evaluationView = (TextView) view.findViewById(R.id.session_header_evaluation);
                descriptionView = (TextView) view.findViewById(R.id.session_header_desription);
                bioWebView = (WebView) view.findViewById(R.id.session_bio_web_view);
                speakerLabelView = (TextView) view.findViewById(R.id.speaker_session_label);
                addButton = (FontAwesomeTextView) view.findViewById(R.id.session_header_add_button);
                notesButton = (FontAwesomeTextView) view.findViewById(R.id.session_header_notes_button);
                calendarButton = (FontAwesomeTextView) view.findViewById(R.id.session_header_calendar_button);
                ratingButton = (FontAwesomeTextView) view.findViewById(R.id.session_header_rating_bar);
                othersLayout = (LinearLayout) view.findViewById(R.id.session_header_detail_others);
                imageView = (ImageView) view.findViewById(R.id.session_header_image);
                evaluationCard = (CardView) view.findViewById(R.id.sessionEvalCardView);
                descriptionCard = (CardView) view.findViewById(R.id.sessionDescriptionCardView);
                tableLayout = (TableLayout) view.findViewById(R.id.header_table_layout);
                headerLayout = (RelativeLayout) view.findViewById(R.id.header_relative_layout);
                categoryLayout = (CategoryClass) view.findViewById(R.id.sessionCategoryLayout);

            }
        }

        public final class SpeakerHeaderHolder extends RecyclerView.ViewHolder {

            public View itemView;
            private SessionCardLayout cardLayout;
            LinearLayout othersLayout;
            private TextView tagNameView;


            public SpeakerHeaderHolder(View view) {
                super(view);

                itemView = view;
                cardLayout = (SessionCardLayout) view.findViewById(R.id.sessionCardLayout);
                othersLayout = (LinearLayout) view.findViewById(R.id.session_detail_others);
                tagNameView = (TextView) view.findViewById(R.id.session_detail_tag_name);
                // showCategory is called once per holder, so the category strip is shown on every
                // card.
                cardLayout.showCategory();

            }
        }

    }

    /**
     * Builds the loader for each id in the chain. The hex ids are the int values -1 to -6
     * (0xffffffff is -1). -1 is the session row by uid, -2 and -3 banner categories for session
     * and speaker types, -4 this session's speakers, -5 the uids of sessions in the cart, and -6
     * all rows of the session-to-session relation. Any other id returns null.
     */
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        android.support.v4.content.Loader<Cursor> loader = null;
        String whereClause = "";
        if (loaderId == 0xffffffff) {
            loader = new android.support.v4.content.CursorLoader(
                    EventInfoActivity.this,
                    AttendeeContract.SessionContract.CONTENT_URI,
                    AttendeeContract.SessionContract.PROJECTION,
                    "uid=?",
                    new String[]{sessionUid},
                    null);
        } else if (loaderId == 0xfffffffe) {

            // Traced for a guest, the selection becomes  WHERE (a.isBanner=1 AND a.type LIKE
            // '%SES_%') AND (a.type NOT IN ('SES_MINE','SES_NOTE','SES_RANK')) AND eventId=?, with
            // eventId bound from ServerConfig and rows sorted by sequence.
            String bannerClause = "a.isBanner=1 AND a.type" + " LIKE '%SES_%'";

            // The guest branch leaves out the mine, note and rank categories, since those depend
            // on the user's own data.
            if (AttendeeApp.isLoggedIn()) {
                whereClause += "a.type" + " NOT IN (";

            } else {
                whereClause += "a.type" + " NOT IN ('SES_MINE','SES_NOTE','SES_RANK'";
            }


            whereClause += ")";

            String whereData = "";
            // Both parts are non-empty here, so the AND form is the one taken.
            if (bannerClause.length() > 0) {
                whereData = " WHERE (" + bannerClause + ")";
            }

            if (whereClause.length() > 0) {
                if (whereData.length() > 0) {

                    whereData = whereData + " AND (" + whereClause + ")";
                } else {
                    whereData = whereData + " WHERE (" + whereClause + ")";
                }

            }

            // The selection carries its own WHERE keyword and is passed as-is to the group uid
            // uri.
            loader = new android.support.v4.content.CursorLoader(this, AttendeeContract.FilterMasterContract.buildGroupUidUri(), AttendeeContract.FilterMasterColumns.PROJECTION, whereData + " AND eventId=?", new String[]{ServerConfig.getInstance().eventId}, "sequence");

        } else if (loaderId == 0xfffffffd) {

            // Same shape for speaker types; guests leave out SPK_MINE, SPK_NOTE and SPK_RANK.
            String bannerClause = "a.isBanner=1 AND a.type" + " LIKE '%SPK_%'";

            if (AttendeeApp.isLoggedIn()) {
                whereClause += "a.type" + " NOT IN (";

            } else {
                whereClause += "a.type" + " NOT IN ('SPK_MINE','SPK_NOTE','SPK_RANK'";
            }


            whereClause += ")";

            String whereData = "";
            if (bannerClause.length() > 0) {
                whereData = " WHERE (" + bannerClause + ")";
            }

            if (whereClause.length() > 0) {
                if (whereData.length() > 0) {

                    whereData = whereData + " AND (" + whereClause + ")";
                } else {
                    whereData = whereData + " WHERE (" + whereClause + ")";
                }

            }

            loader = new android.support.v4.content.CursorLoader(this, AttendeeContract.FilterMasterContract.buildGroupUidUri(), AttendeeContract.FilterMasterColumns.PROJECTION, whereData + " AND eventId=?", new String[]{ServerConfig.getInstance().eventId}, "sequence");

        } else if (loaderId == 0xfffffffc) {
            loader = new android.support.v4.content.CursorLoader(
                    EventInfoActivity.this,
                    AttendeeContract.SpeakerContract.buildSessionUri(),
                    AttendeeContract.SpeakerContract.PROJECTION,
                    "b.session_uid=?",
                    new String[]{sessionUid},
                    "b.sequence,a.firstName");
        } else if (loaderId == 0xfffffffb) {
            // Only the uid column is needed, because loader -5 just counts the rows for the cart
            // badge.
            loader = new android.support.v4.content.CursorLoader(EventInfoActivity.this, AttendeeContract.SessionContract.CONTENT_URI,
                    new String[]{"uid"},
                    "inCart=?",
                    new String[]{"1"}, null);
        } else if (loaderId == 0xfffffffa) {
            // No projection, selection or order: every column and row of the relation is loaded
            // and stored as myScheduleCursor.
            loader = new android.support.v4.content.CursorLoader(EventInfoActivity.this, AttendeeContract.SessionXSessionRelationContract.buildSessionUri(), null, null, null, null);

        }

        return loader;
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader loader) {
    }

    /**
     * Does nothing once the activity is finishing. An existing loader that is not reset is
     * restarted, which runs onCreateLoader again with current values such as sessionUid; otherwise
     * the loader is created. forceLoad starts the load right away.
     */
    public final void restartLoader(int loaderId) {
        if (!isFinishing()) {
            android.support.v4.content.Loader genericLoader = getSupportLoaderManager().getLoader(loaderId);
            if (genericLoader != null && !genericLoader.isReset()) {
                getSupportLoaderManager().restartLoader(loaderId, null, this).forceLoad();
            } else {
                getSupportLoaderManager().initLoader(loaderId, null, this).forceLoad();
            }
        }
    }

    @Override
    public final void onLoadFinished(android.support.v4.content.Loader loader, Object data) {

        final Cursor cursor = (Cursor) data;

        // Each id hands on to the next: -2 then -3, -4, -6 and -1, and -1 also starts -5; onResume
        // starts the chain at -2.
        int loaderId = loader.getId();

        if (loaderId == -1) {

            // -5 starts before the session row is checked, so the cart badge refreshes even when
            // the session is not found.
            restartLoader(-5);

            // An empty result leaves the previous sessionCursor and adapter untouched.
            if (cursor != null && cursor.getCount() > 0) {
                sessionCursor = cursor;

                sessionCursor.moveToFirst();

                final String parentSessionUid = sessionCursor.getString(sessionCursor.getColumnIndex("uid"));


                // Child sessions, meaning rows whose parentUid contains this uid, are queried off
                // the UI thread and sorted by name; the adapter is updated on the UI thread.
                bolts.Task.callInBackground(new Callable<Cursor>() {
                    @Override
                    public Cursor call() {

                        return contentResolver.query(AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION,
                                "parentUid LIKE ?", new String[]{"%" + parentSessionUid + "%"}, "name");
                    }
                }).continueWith(new bolts.Continuation() {
                    @Override
                    public final Object then(bolts.Task task) {
                        Cursor sessions = (Cursor) task.getResult();

                        // The old child cursor is closed unless it is the new result or the same
                        // object as the activity's sessionCursor, which a card click can make it.
                        if (adapter.sessionCursor != null && adapter.sessionCursor != sessions && adapter.sessionCursor != sessionCursor) {
                            adapter.sessionCursor.close();
                        }
                        adapter.sessionCursor = sessions;
                        adapter.cursorsByTag = new HashMap<>();
                        adapter.banners = new String[]{"session"};
                        // One header row plus one card per child; a null query result gives the
                        // header alone.
                        adapter.itemCount = (sessions == null ? 0 : sessions.getCount()) + 1;
                        // This runs on the UI thread after sessionCursor was moved to its first
                        // row, so the compact actions see the fresh row.
                        updateHeaderActions();
                        adapter.notifyDataSetChanged();
                        return null;
                    }
                }, bolts.Task.UI_THREAD_EXECUTOR);
            }

        } else if (loaderId == -2) {
            // Entries are merged off the UI thread; banner rotation starts and -3 is requested
            // only after -2's entries are in.
            bolts.Task.callInBackground(new Callable<Void>() {
                @Override
                public final Void call() {
                    if (cursor != null && cursor.getCount() > 0) {
                        categories.addEntries(cursor);
                    }
                    return null;
                }
            }).continueWith(new bolts.Continuation() {
                @Override
                public final Object then(bolts.Task task) {
                    startBannerRotation();
                    restartLoader(-3);
                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
        } else if (loaderId == -3) {
            // Speaker-type categories are merged the same way before -4 is requested.
            bolts.Task.callInBackground(new Callable<Void>() {
                @Override
                public final Void call() {
                    if (cursor != null && cursor.getCount() > 0) {
                        categories.addEntries(cursor);
                    }
                    return null;
                }
            }).continueWith(new bolts.Continuation() {
                @Override
                public final Object then(bolts.Task task) {
                    restartLoader(-4);
                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);

        } else if (loaderId == -4) {
            // An empty speaker result keeps any earlier speakersCursor.
            if (cursor != null && cursor.getCount() > 0) {
                speakersCursor = cursor;
            }
            restartLoader(-6);
        } else if (loaderId == -5) {
            // The badge shows the row count, for example 3 when three sessions are in the cart.
            if (cursor != null && cursor.getCount() > 0) {


                fabCount.setText(String.valueOf(cursor.getCount()));

                fabLayout.setVisibility(View.VISIBLE);

            } else {

                fabLayout.setVisibility(View.GONE);
            }
            // Only the count is used, so the cursor is closed right after reading it.
            if (cursor != null)
                cursor.close();
        } else if (loaderId == -6) {
            // -6 stores the schedule cursor before -1 runs, so updateHeaderActions and the binders
            // have it when the session row arrives.
            myScheduleCursor = cursor;
            restartLoader(-1);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Resources resources = getResources();
        getSupportActionBar().setTitle(resources.getString(R.string.event_info));

        contentResolver = AttendeeApp.getAppContext().getContentResolver();

        // Both flags come from the launching intent and default to false.
        sessionRatingEnabled = getIntent().getBooleanExtra("session_rating_enabled", false);
        prependUid = getIntent().getBooleanExtra("should_prepend_uid", false);
        // Each feature flag is awaited for at most one second on the UI thread. A null result sets
        // the field to false, and a timeout or interruption leaves it at its default false.
        bolts.Task<Boolean> speakerResult = AttendeeApp.observeSpeakerRankingEnabled();
        try {
            if (speakerResult.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                if (speakerResult.getResult() != null)
                    speakerRatingEnabled = speakerResult.getResult().booleanValue();
                else
                    speakerRatingEnabled = false;
            }
        } catch (InterruptedException e) {
        }

        bolts.Task<Boolean> priceResult = AttendeeApp.observeSessionPurchaseEnabled();

        try {
            if (priceResult.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                if (priceResult.getResult() != null)
                    pricesEnabled = priceResult.getResult().booleanValue();
                else
                    pricesEnabled = false;
            }
        } catch (InterruptedException e) {
        }


        adImageView = (ImageView) findViewById(R.id.ad_imageview);


        // sessionUid is read before any loader starts, since onResume's chain queries by it.
        sessionUid = getIntent().getStringExtra("session_uid");

        // Landscape centers the banner inside its view; onConfigurationChanged applies the same
        // rule on later rotations.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.event_info_recycler_view);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);


        categories = new ConnectionStore();
        // scrollBounds starts as the list's hit rect and is then reused by the scroll listener for
        // each getLocalVisibleRect call.
        final Rect scrollBounds = new Rect();
        recyclerView.getHitRect(scrollBounds);

        fabLayout = (RelativeLayout) findViewById(R.id.fab_layout);
        fabCount = (TextView) findViewById(R.id.fab_count);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The fab takes the app's primary color as background, ripple and tint.
        if (fab != null) {
            fab.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            fab.setRippleColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AttendeeApp.getPrimaryColor())));
        }

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        // The compact header actions are inflated without a parent, all colored white, start
        // hidden in the app bar, and share one HeaderClickListener.
        headerView = LayoutInflater.from(this).inflate(R.layout.session_header_action, null, false);
        ratingButton = (FontAwesomeTextView) headerView.findViewById(R.id.session_header_rating_bar);
        addButton = (FontAwesomeTextView) headerView.findViewById(R.id.session_header_add_button);

        notesButton = (FontAwesomeTextView) headerView.findViewById(R.id.session_header_notes_button);
        calendarButton = (FontAwesomeTextView) headerView.findViewById(R.id.session_header_calendar_button);
        // The cart opens only when purchases are enabled at tap time, checked again with a
        // one-second wait; a timeout or interruption counts as disabled.
        fabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                bolts.Task<Boolean> priceResult = AttendeeApp.observeSessionPurchaseEnabled();
                boolean pricesEnabled;
                try {
                    if (priceResult.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                        pricesEnabled = priceResult.getResult().booleanValue();
                    } else {
                        pricesEnabled = false;
                    }
                } catch (InterruptedException e) {
                    pricesEnabled = false;
                }
                if (pricesEnabled) {
                    startActivity(new Intent(EventInfoActivity.this, CartActivity.class));
                }

            }
        });

        // At creation the compact rating button follows speakerRatingEnabled; updateHeaderActions
        // hides it later when session rating is off.
        if (speakerRatingEnabled) {
            ratingButton.setVisibility(View.VISIBLE);
        } else {
            ratingButton.setVisibility(View.GONE);
        }

        ratingButton.setTextColor(resources.getColor(R.color.white));
        addButton.setTextColor(resources.getColor(R.color.white));
        notesButton.setTextColor(resources.getColor(R.color.white));
        calendarButton.setTextColor(resources.getColor(R.color.white));

        HeaderClickListener listener = new HeaderClickListener();
        ratingButton.setOnClickListener(listener);
        addButton.setOnClickListener(listener);
        notesButton.setOnClickListener(listener);
        calendarButton.setOnClickListener(listener);
        headerView.setVisibility(View.GONE);
        getAppBarLayout().addView(headerView);
        // The adapter starts with itemCount 0, so the list stays empty until loader -1 fills it.
        adapter = new SpeakerListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Shows the compact header actions once the full header has scrolled out of view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only the first visible child is checked. Once it is no longer the header row,
                // which is the only row with header_table_layout, the method returns and the
                // compact header keeps its current state.
                if (recyclerView != null && recyclerView.getChildAt(0) != null) {
                    View targetView = recyclerView.getChildAt(0);
                    if (targetView == null || targetView.findViewById(R.id.header_table_layout) == null) {
                        return;
                    }
                    View view = targetView.findViewById(R.id.header_table_layout);

                    if (view != null) {

                        // Any visible part of the header's action table means rectVisible is
                        // false, which hides a visible compact header with a 300 ms fade-out that
                        // starts after a 1000 ms offset.
                        if (view.getLocalVisibleRect(scrollBounds)) {
                            boolean rectVisible = false;

                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setInterpolator(new DecelerateInterpolator());
                            fadeIn.setDuration(300);

                            Animation fadeOut = new AlphaAnimation(1, 0);
                            fadeOut.setInterpolator(new AccelerateInterpolator());
                            fadeOut.setStartOffset(1000);
                            fadeOut.setDuration(300);

                            AnimationSet animation = new AnimationSet(false);
                            animation.addAnimation(fadeIn);
                            animation.addAnimation(fadeOut);
                            if (rectVisible && headerView.getVisibility() == View.GONE) {
                                headerView.setAnimation(fadeIn);
                                headerView.setVisibility(View.VISIBLE);
                            } else if (!rectVisible && headerView.getVisibility() == View.VISIBLE) {
                                headerView.setAnimation(fadeOut);
                                headerView.setVisibility(View.GONE);
                            }
                        } else {
                            // With the table entirely off screen, a hidden compact header fades in
                            // over 300 ms.
                            boolean rectVisible = true;

                            Animation fadeIn = new AlphaAnimation(0, 1);
                            fadeIn.setInterpolator(new DecelerateInterpolator());
                            fadeIn.setDuration(300);

                            Animation fadeOut = new AlphaAnimation(1, 0);
                            fadeOut.setInterpolator(new AccelerateInterpolator());
                            fadeOut.setStartOffset(1000);
                            fadeOut.setDuration(300);

                            AnimationSet animation = new AnimationSet(false);
                            animation.addAnimation(fadeIn);
                            animation.addAnimation(fadeOut);
                            if (rectVisible && headerView.getVisibility() == View.GONE) {
                                headerView.setAnimation(fadeIn);
                                headerView.setVisibility(View.VISIBLE);
                            } else if (!rectVisible && headerView.getVisibility() == View.VISIBLE) {
                                headerView.setAnimation(fadeOut);
                                headerView.setVisibility(View.GONE);
                            }
                        }

                    }

                }

            }
        });

    }

    /**
     * Each resume reruns the whole loader chain from -2, so changes made on other screens are
     * reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        restartLoader(-2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resumed = false;
        // The session and schedule cursors are closed here, and the PopupManager tied to this
        // fragment manager is destroyed.
        if (sessionCursor != null) {
            sessionCursor.close();
        }

        if (myScheduleCursor != null) {
            myScheduleCursor.close();
        }
        PopupManager.getInstance(getSupportFragmentManager()).destroy();
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.event_info;
    }

    /**
     * A changed result is reported to the caller before the normal back handling.
     */
    @Override
    public void onBackPressed() {
        if (resultChanged) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // Once the firstAuthSessionCall setting is true, the add or remove item matching the
            // current mine flag is hidden. A NullPointerException, such as one from a null
            // sessionCursor or a missing menu item, is caught, and the remaining steps are
            // skipped.
            if (AttendeeApp.getAppContext().getSharedPreferences("Settings", MODE_PRIVATE).getBoolean("firstAuthSessionCall", false)) {
                boolean session_is_mine = sessionCursor.getInt(sessionCursor.getColumnIndex("mine")) > 0;
                menu.findItem(session_is_mine ? R.id.remove_from_myschedule_menu_item : R.id.add_to_myschedule_menu_item).setVisible(false);
            }
            if (AttendeeApp.isLoggedIn()) {
                menu.findItem(R.id.settings_menu_item).setVisible(true);
            }
            menu.findItem(R.id.icon_help_menu_item).setVisible(true);
        } catch (NullPointerException e) {

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            // Up navigation finishes with RESULT_OK when a batch was sent, as the back key does.
            case android.R.id.home: {
                if (resultChanged)
                    setResult(RESULT_OK);
                finish();
                break;
            }
            case R.id.settings_menu_item: {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }

            // The help screen receives the drawable id of this screen's icon guide.
            case R.id.icon_help_menu_item: {
                intent = new Intent(this, IconsHelpActivity.class);
                intent.putExtra("resourceId", R.drawable.img_help_event_details);
                startActivity(intent);
                break;
            }

            default:
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Clearing bannerRunnable before cancelling means a tick already in flight posts nothing,
        // and resetting bannerTimer lets the next startBannerRotation schedule a new timer.
        bannerRunnable = null;
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onStart() {
        // The screen view is logged with the session uid as a dimension before the base class's
        // onStart runs.
        AnalyticsHelper.sendScreenWithDimension(getTracker(), getString(R.string.session_info_screen), sessionUid);
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape centers the banner inside its view and portrait stretches it to fill; other
        // orientations change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            adImageView.setScaleType(ImageView.ScaleType.FIT_XY);


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only sessionUid is updated here; the new session appears when onResume restarts the
        // loaders.
        sessionUid = getIntent().getStringExtra("session_uid");
    }

    /**
     * Called on the UI thread by exportToCalendar when there is no calendar or the insert fails.
     */
    @Override
    public final void onSaveFailed() {
        Toast toast = Toast.makeText(this, R.string.unable_to_find_calendar, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        supportInvalidateOptionsMenu();
    }

    /**
     * Called on the UI thread after an event was inserted. It logs the add, shows a short toast
     * and queues the new event id for the session row.
     */
    @Override
    public final void onEventSaved(long calendarEventId, String sessionUid) {
        Context context = AttendeeApp.getAppContext();
        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.session_category), context.getString(R.string.info_click), context.getString(R.string.add_to_calendar_session_info), sessionUid);

        Toast toast = Toast.makeText(this, R.string.toast_session_added_to_calendar, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();

        ContentValues values = new ContentValues();
        // The id goes through the batch path, which also sets resultChanged and notifies
        // observers.
        values.put("calendarEventId", Long.valueOf(calendarEventId));
        pendingOperations.clear();
        pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(sessionUid)).withValues(values).build());
        applyPendingOperations();
    }

    @Override
    public final void onEventDeleted(String sessionId) {
        Context context = AttendeeApp.getAppContext();
        AnalyticsHelper.sendEventWithDimension(AnalyticsHelper.getTracker(context), context.getString(R.string.session_category), context.getString(R.string.info_click), context.getString(R.string.remove_from_calendar_session_info), sessionId);

        Toast toast = Toast.makeText(this, R.string.toast_session_removed_from_calendar, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
        ContentValues values = new ContentValues();
        // 0 marks no event, which updateHeaderActions and the binders show as add-to-calendar.
        values.put("calendarEventId", Integer.valueOf(0));
        pendingOperations.clear();
        pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(sessionId)).withValues(values).build());
        applyPendingOperations();
    }

    /**
     * Listener callback for finished service requests. A SessionFlagsSync reloads the schedule
     * chain, and any other request re-reads this session row, shows the schedule toast and
     * refreshes the header and list.
     */
    @Override
    public final void onComplete(ServiceRequest request) {

        // The popup is dismissed only while the activity is resumed.
        if (resumed) {
            PopupManager.getInstance(getSupportFragmentManager()).dismiss();
        }

        // A finished flags sync reloads from -6, which chains on to -1 and -5.
        if (request instanceof SessionFlagsSync && !isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    restartLoader(-6);
                }
            });
        } else
            bolts.Task.forResult((Object) null)
                    .continueWithTask(new bolts.Continuation() {
                        @Override
                        public final Object then(bolts.Task task) {
                            // Any other request re-reads this session by uid; the steps after this
                            // run on the UI thread.
                            return new CursorQuery(AttendeeContract.SessionContract.buildUidUri(sessionUid), AttendeeContract.SessionContract.PROJECTION, null, null, null)
                                    .fetch();
                        }
                    })
                    .continueWithTask(new bolts.Continuation() {
                        @Override
                        public final Object then(bolts.Task task) {
                            Cursor cursor = (Cursor) task.getResult();
                            showScheduleResult(EventInfoActivity.this, request, cursor);
                            if (cursor != null && cursor.getCount() > 0) {
                                // The previous re-read cursor is closed unless it is the same
                                // object, and the new one becomes sessionCursor, moved to its
                                // first row for the header.
                                if (requestSessionCursor != null && requestSessionCursor != cursor) {
                                    requestSessionCursor.close();
                                }
                                requestSessionCursor = cursor;
                                sessionCursor = cursor;
                                sessionCursor.moveToFirst();
                                updateHeaderActions();
                                adapter.notifyDataSetChanged();
                            }
                            return null;
                        }
                    }, bolts.Task.UI_THREAD_EXECUTOR);

    }

    @Override
    public final void refreshContent(String info) {

        super.refreshContent(info);
    }

    /**
     * After a schedule change (SetSessionFlags) the user sees the server's error message for the
     * session, or that it was added to or removed from the schedule (the re-read row's mine flag).
     */
    public static void showScheduleResult(Context context, ServiceRequest request, Cursor cursor) {
        // Example: with no error text for the uid and mine equal to 1, the toast shows the
        // added-to-schedule string; any other request type or a failed request shows nothing.
        if (request instanceof com.dranovio.attendee.sync2.SetSessionFlags && request.isSuccessful() && cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            String message = ((com.dranovio.attendee.sync2.SetSessionFlags) request).getErrorMessage(cursor.getString(cursor.getColumnIndex("uid")));
            Toast.makeText(context, !TextUtils.isEmpty(message) ? message : context.getString(cursor.getInt(cursor.getColumnIndex("mine")) > 0 ? R.string.toast_session_added_to_schedule : R.string.toast_session_removed_from_schedule), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Background task that starts a SessionFlagsSync reporting to this activity's onComplete,
     * publishes the sessionsFlagsV2.0.jsp name to refreshContent, and reloads from loader -6 when
     * it finishes.
     */
    final class SessionFlagsTask extends BackgroundTask {
        private SessionFlagsTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            SessionFlagsSync sync = new SessionFlagsSync();
            sync.listener = EventInfoActivity.this;
            sync.sendAsync();
            publishProgress(new String[]{"sessionsFlagsV2.0.jsp"});
            return true;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The reload from -6 chains on to -1 and -5, refreshing the schedule cursor, the
            // session row and the cart badge.
            super.onPostExecute((Boolean) result);
            restartLoader(-6);
        }

        @Override
        protected final void onProgressUpdate(Object[] progress) {
            String[] messages = (String[]) progress;
            refreshContent(messages[0]);
        }
    }
}
