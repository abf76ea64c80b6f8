/*
 * Serves as the process-wide Application and a static hub of app state that the rest of the code
 * reads and writes. Event-level settings come from the current show's row in the content provider
 * through queryEventCursor; the row is chosen by getEventId, which depends on isLoggedIn and the
 * user profile. Per-user flags and values live in the "Settings" shared preferences. onCreate must
 * run before any static helper, because it sets appContext, loads server configuration from the
 * raw settings properties and string resources into ServerConfig, loads the stored token, starts
 * SDKs and beacon monitoring, and builds the map booth shapes on a background thread. The activity
 * lifecycle callbacks track the latest callback in lifecycleState and start or stop the chat
 * messenger and its service around HomeActivity.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.BeaconWebAction;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.ui.helpers.RoutingManager;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.ExceptionStackFormatter;
import com.dranovio.attendee.util.FeedsManager;
import com.dranovio.attendee.util.GcmRegistrationHelper;
import com.dranovio.attendee.util.MapPathFinder;
import com.dranovio.attendee.util.ReregisterTask;
import com.dranovio.attendee.util.QueueDecrementCallback;
import com.dranovio.attendee.util.SecondQueueDecrementCallback;
import com.dranovio.attendee.util.TwitterIdsCallback;
import com.dranovio.attendee.util.TwitterSyncCallback;
import com.dranovio.attendee.util.TwitterUtils;
import com.dranovio.csattendee.e685a.R;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttendeeApp extends android.support.multidex.MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AttendeeApp";
    /**
     * Rebuilt by setupTwitter whenever the consumer key or secret changes. It is volatile so a
     * thread reading it through getTwitterAuthClient sees the instance most recently written
     * there.
     */
    static volatile com.twitter.sdk.android.core.identity.TwitterAuthClient twitterAuthClient;
    /**
     * Built from the key and secret last passed to setupTwitter, and handed to Fabric along with
     * the Twitter kit. It stays null until the first setupTwitter call with keys that differ from
     * the empty defaults.
     */
    static TwitterAuthConfig twitterAuthConfig;
    /**
     * Held only in memory and null until setFavoriteIds runs. The add, remove and lookup helpers
     * below treat null as "no favorites" and change nothing in that case.
     */
    public static List<String> favoriteIds;
    /**
     * Set in onCreate to true when the installed version code is greater than the one stored under
     * appVersion, and null before that. Passing null to setNeedsUpdate is allowed because the
     * field is boxed.
     */
    public static Boolean needsUpdate;

    /**
     * Read and written only through getPendingSync and setPendingSync in this class.
     * setPendingSync takes a Boolean and unboxes it, so passing null throws NullPointerException.
     */
    public static boolean pendingSync;
    /**
     * Socket.IO client for chat. The constructor gives it a first instance, and onCreate replaces
     * it with a socket for the chat URL from resources, so code that runs before onCreate sees the
     * constructor's socket.
     */
    public static io.socket.client.Socket messenger;
    /**
     * In-memory login token, loaded from preferences in onCreate and replaced by setToken. A
     * non-null value on its own is enough for isLoggedIn to return true when no verification code
     * decides first.
     */
    private static String token;
    /**
     * Written by setAttendeeEventId alongside the preference. getAttendeeEventId reads the
     * preference and not this field.
     */
    private static String attendeeEventId;
    /**
     * Loaded in onCreate from the attendeeName preference, which keeps the field's current value
     * as the default. getAttendeeName reads the preference directly, so the two can differ only if
     * preferences change outside setAttendeeName.
     */
    private static String attendeeName;
    /**
     * setEmail stores the raw value here but a trimmed copy in preferences, and getEmail returns
     * the preference.
     */
    private static String email;
    /**
     * Set to this Application at the start of onCreate. Every static helper that reaches
     * preferences, resources, the content resolver or system services goes through getAppContext,
     * so calling one earlier fails with NullPointerException.
     */
    private static Context appContext;
    /**
     * Both fields start empty and are compared in setupTwitter to decide whether to rebuild the
     * Twitter setup. A first call with an empty key and an empty secret therefore skips
     * initialisation entirely.
     */
    private static String twitterConsumerKey = "";
    private static String twitterConsumerSecret = "";
    public static boolean debugEnabled = false;
    public static boolean verboseLogging = true;
    /** Whether the device can scan for beacons (Bluetooth LE); set in onCreate. */
    public static boolean beaconSupported;
    /**
     * Returned unchanged by isImageCachingEnabled and not persisted, so every process start begins
     * with true.
     */
    public static boolean imageCachingEnabled = true;
    /**
     * False on each process start. markDataReady only ever sets it to true, and nothing in this
     * class resets it.
     */
    private static boolean dataReady;
    private static boolean sessionActive;
    /**
     * Holds the state for the most recent lifecycle callback of any activity. With several
     * activities open it reflects only the last event, not the app as a whole.
     */
    private int lifecycleState = LIFECYCLE_PREINIT;
    /**
     * The values map callbacks as follows: created gives STARTED, started gives VISIBLE, resumed
     * gives LIVE, paused gives OBSCURED, stopped gives PEEKABOO and destroyed gives DEAD. PREINIT
     * is set in onCreate before the callbacks are registered.
     */
    private static final int LIFECYCLE_PREINIT = 0;
    private static final int LIFECYCLE_STARTED = 1;
    private static final int LIFECYCLE_VISIBLE = 2;
    private static final int LIFECYCLE_LIVE = 3;
    private static final int LIFECYCLE_OBSCURED = 4;
    private static final int LIFECYCLE_PEEKABOO = 5;
    private static final int LIFECYCLE_DEAD = 6;

    /**
     * Runs before onCreate, so messenger is non-null even for code that touches it before
     * onCreate. The forceNew option asks the socket library for a new connection manager instead
     * of sharing a cached one for the same address.
     */
    public AttendeeApp() {
        // Socket client used by the chat messenger
        try {
            io.socket.client.IO.Options options = new io.socket.client.IO.Options();
            options.forceNew = true;
            messenger = io.socket.client.IO.socket("http://chat.example:1744/", options);
        } catch (URISyntaxException e) {
            // A malformed socket address becomes an unchecked exception here, which stops the
            // Application from being constructed at all.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads friendRequestLimit from the current event row on a bolts background thread. The task's
     * result is null when there is no event row, so callers must check it before unboxing. The
     * cursor is closed in finally whether or not reading the column throws.
     */
    public static bolts.Task<Integer> observeFriendRequestLimit() {

        return bolts.Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() {
                Integer value = null;

                Cursor c = queryEventCursor();

                if (c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("friendRequestLimit"));
                    } finally {
                        c.close();
                    }
                }

                return value;
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, including the content provider query, and returns
     * 0 when there is no event row. Calling it from the main thread blocks that thread for the
     * query.
     */
    public static int getGamificationSuccessThreshold() {
        int value = 0;
        Cursor c = queryEventCursor();

        if (c != null) {
            try {
                value = c.getInt(c.getColumnIndex("gamificationSuccessThreshold"));
            } finally {
                c.close();
            }
        }

        return value;
    }

    /**
     * Background read of the event's name column. The task's result is null when there is no event
     * row, and also when the column itself holds no value.
     */
    public static bolts.Task<String> observeShowName() {

        return bolts.Task.callInBackground(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getString(c.getColumnIndex("name"));
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Any positive stored integer counts as true and 0 or below as false. The result is null only
     * when there is no event row, so null and false mean different things to a caller.
     */
    public static bolts.Task<Boolean> observeShouldPrependSessionUid() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("shouldPrependSessionUid")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Asynchronous twin of isContactMEEnabled below. It reads the same column but yields null
     * rather than false when there is no event row.
     */
    public static bolts.Task<Boolean> observeContactMEEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isContactMEEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Returns the stored long as it is, with no unit or time zone conversion. The task's result is
     * null when there is no event row.
     */
    public static bolts.Task<Long> observeShowStartDate() {

        return bolts.Task.callInBackground(new Callable<Long>() {
            @Override
            public Long call() {
                Long startDate = null;

                Cursor c = queryEventCursor();

                if (c != null) {
                    try {
                        startDate = c.getLong(c.getColumnIndex("showStartDate"));

                    } finally {

                        c.close();
                    }
                }

                return startDate;
            }
        });
    }

    /**
     * Synchronous counterpart of observeShowStartDate. The boxed result starts at 0, so a missing
     * event row gives 0 instead of null.
     */
    public static Long getShowStartDate() {
        Long startDate = 0l;

        Cursor c = queryEventCursor();

        if (c != null) {
            try {
                startDate = c.getLong(c.getColumnIndex("showStartDate"));

            } finally {

                c.close();
            }
        }

        return startDate;
    }

    /**
     * Background read of showEndDate. The result is null when there is no event row, unlike
     * getShowEndDate, which gives 0.
     */
    public static bolts.Task<Long> observeShowEndDate() {

        return bolts.Task.callInBackground(new Callable<Long>() {
            @Override
            public Long call() {
                Long endDate = null;

                Cursor c = queryEventCursor();

                if (c != null) {
                    try {
                        endDate = c.getLong(c.getColumnIndex("showEndDate"));
                    } finally {

                        c.close();
                    }
                }

                return endDate;
            }
        });
    }

    /**
     * Synchronous version that returns 0 when there is no event row, so a caller comparing dates
     * should treat 0 as "unknown".
     */
    public static Long getShowEndDate() {
        Long endDate = 0l;

        Cursor c = queryEventCursor();

        if (c != null) {
            try {
                endDate = c.getLong(c.getColumnIndex("showEndDate"));
            } finally {

                c.close();
            }
        }

        return endDate;
    }

    /**
     * True only when the stored integer is greater than 0. A missing event row gives false.
     */
    public static boolean isContactMEEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isContactMEEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /** Whether the show lists all registrants rather than only the user's connections. */
    public static boolean showsAllAttendees() {
        // Stays false when there is no event row, so the narrower list is the default.
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("listAllRegistrants")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Called from onCreate to decide whether to start beacon monitoring. There it runs a provider
     * query on the main thread, and it depends on the token that onCreate has already loaded,
     * through getEventId and isLoggedIn.
     */
    public static boolean isBeaconsEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isBeaconsEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Async form of isExhibitorMatchingEnabled. It gives null instead of false when the event row
     * is missing.
     */
    public static bolts.Task<Boolean> observeExhibitorMatchingEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isExhibitorMatchingEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Synchronous check of isExhibitorMatchingEnabled, where a positive integer means enabled and
     * a missing row means disabled.
     */
    public static boolean isExhibitorMatchingEnabled() {
        boolean enabled = false;
        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isExhibitorMatchingEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Returns the stored rssiValue as a long with no scaling, or 0 when there is no event row.
     */
    public static long getRssiValue() {
        long rssi = 0;
        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                rssi = c.getLong(c.getColumnIndex("rssiValue"));
            } finally {
                c.close();
            }
        }

        return rssi;
    }
    /**
     * Background read of appointmentStartDate, giving the raw stored long or null when there is no
     * event row.
     */
    public static bolts.Task<Long> observeAppointmentStartDate() {

        return bolts.Task.callInBackground(new Callable<Long>() {
            @Override
            public Long call() {
                Long value = null;

                Cursor c = queryEventCursor();

                if (c != null) {
                    try {
                        value = c.getLong(c.getColumnIndex("appointmentStartDate"));
                    } finally {
                        c.close();
                    }
                }

                return value;
            }
        });
    }

    /**
     * Background read of appointmentEndDate. It follows the same null-on-missing-row rule as the
     * start date.
     */
    public static bolts.Task<Long> observeAppointmentEndDate() {

        return bolts.Task.callInBackground(new Callable<Long>() {
            @Override
            public Long call() {
                Long value = null;

                Cursor c = queryEventCursor();

                if (c != null) {
                    try {
                        value = c.getLong(c.getColumnIndex("appointmentEndDate"));
                    } finally {
                        c.close();
                    }
                }

                return value;
            }
        });
    }

    /**
     * Positive integer in isSessionRankingEnabled means true. The result is null when there is no
     * event row.
     */
    public static bolts.Task<Boolean> observeSessionRankingEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isSessionRankingEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Same pattern as session ranking, but for isSpeakerRankingEnabled.
     */
    public static bolts.Task<Boolean> observeSpeakerRankingEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isSpeakerRankingEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Async twin of isLiteratureEnabled. It gives null instead of false when there is no event
     * row.
     */
    public static bolts.Task<Boolean> observeLiteratureEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isLiteratureEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Synchronous read of isLiteratureEnabled, giving false when there is no event row.
     */
    public static boolean isLiteratureEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isLiteratureEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * True only when isPressReleaseEnabled holds a positive integer in the current event row.
     */
    public static boolean isPressReleaseEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isPressReleaseEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * True only when isVideoEnabled holds a positive integer, and false when no event row exists.
     */
    public static boolean isVideoEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isVideoEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Background read of isScheduleExportEnabled. The result is null when there is no event row.
     */
    public static bolts.Task<Boolean> observeScheduleExportEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isScheduleExportEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Synchronous read of isPathTracingEnabled, giving false when no event row exists.
     */
    public static boolean isPathTracingEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isPathTracingEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Reads isExhibitorSearchingEnabled. isExhibitorSearchEnabled below reads the same column, so
     * both methods return the same answer.
     */
    public static boolean isExhibitorSearchingEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isExhibitorSearchingEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Synchronous read of isMyScheduleEnabled, giving false when no event row exists.
     */
    public static boolean isMyScheduleEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isMyScheduleEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Async form of isNPSEnabled. It gives null when the event row is missing.
     */
    public static bolts.Task<Boolean> observeNPSEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isNPSEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Synchronous form that gives false when the event row is missing.
     */
    public static boolean isNPSEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isNPSEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Reads sessionPurchaseEnabled, a column name without the "is" prefix the other flags use. The
     * result is null when no event row exists.
     */
    public static bolts.Task<Boolean> observeSessionPurchaseEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("sessionPurchaseEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Async form of isMyExhibitorsEnabled, giving null when no event row exists.
     */
    public static bolts.Task<Boolean> observeMyExhibitorsEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isMyExhibitorsEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Reads the isExhibitorSearchingEnabled column, the same one used by
     * isExhibitorSearchingEnabled above.
     */
    public static boolean isExhibitorSearchEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isExhibitorSearchingEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Synchronous read of isMyExhibitorsEnabled, giving false when no event row exists.
     */
    public static boolean isMyExhibitorsEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isMyExhibitorsEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Async form of isAppointmentsEnabled, giving null when no event row exists.
     */
    public static bolts.Task<Boolean> observeAppointmentsEnabled() {

        return bolts.Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Boolean value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getInt(c.getColumnIndex("isAppointmentsEnabled")) > 0;
                    } finally {
                        c.close();
                    }
                }
                return value;
            }
        });
    }

    /**
     * Synchronous read of isAppointmentsEnabled, giving false when no event row exists.
     */
    public static boolean isAppointmentsEnabled() {
        boolean enabled = false;

        Cursor c = queryEventCursor();

        if(c != null) {
            try {
                enabled = c.getInt(c.getColumnIndex("isAppointmentsEnabled")) > 0;
            } finally {
                c.close();
            }
        }

        return enabled;
    }

    /**
     * Background read of the event's description text. The result is null when there is no row or
     * when the column holds no value.
     */
    public static bolts.Task<String> observeDescription() {

        return bolts.Task.callInBackground(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                Cursor c = queryEventCursor();

                if (c != null) {
                    try {
                        value = c.getString(c.getColumnIndex("description"));
                    } finally {
                        c.close();
                    }
                }

                return value;
            }
        });
    }

    /**
     * Background read of showAppUrl, with the same null rules as observeDescription.
     */
    public static bolts.Task<String> observeShowAppUrl() {

        return bolts.Task.callInBackground(new Callable<String>() {
            @Override
            public String call() {
                String value = null;
                Cursor c = queryEventCursor();

                if(c != null) {
                    try {
                        value = c.getString(c.getColumnIndex("showAppUrl"));
                    } finally {
                        c.close();
                    }
                }

                return value;
            }
        });
    }

    /**
     * Returns the event row of the current event, positioned on its first row, or null if there is none.
     */
    private static Cursor queryEventCursor() {
        // The uid in the URI comes from getEventId, so the row read here can change once the user
        // logs in and a profile row with its own eventId exists.
        Cursor reference = null;
        Cursor wantedColumns = getAppContext().getContentResolver().query(
                AttendeeContract.ShowContract.buildUidUri(getEventId()),
                AttendeeContract.ShowContract.PROJECTION,
                null,
                null,
                null);

        // A cursor that is empty or cannot move to its first row is closed here, so callers only
        // need to close a non-null result. Every caller in this class does that in a finally
        // block.
        if(wantedColumns != null && wantedColumns.getCount() > 0 && wantedColumns.moveToFirst()) {
            reference = wantedColumns;

        } else if(wantedColumns != null) {
            wantedColumns.close();
        }

        return reference;
    }

    /**
     * Returns null until onCreate has compared the stored and installed version codes.
     */
    public static Boolean getNeedsUpdate() {
        return needsUpdate;
    }

    /**
     * Subtracts the offset that TimeUtils' zone reports for that instant. For a zone two hours
     * ahead of UTC, the offset is 7,200,000 ms, so 12:00 UTC becomes 10:00 UTC. Zones behind UTC
     * have negative offsets, so the result moves later instead.
     */
    public static Date adjustForTimeZone(Date dateTimeInMillis) {
        long timeInMillis = dateTimeInMillis.getTime();
        int adjustBy = TimeUtils.getTimeZone().getOffset(timeInMillis);
        Date adjustedDate = new Date(timeInMillis - adjustBy);

        return adjustedDate;
    }

    public static String getTimeZoneId() {
        return TimeUtils.loadTimeZoneId();
    }


    /**
     * Prefers the eventId stored in the current user's profile row. When the user is not logged
     * in, when there is no profile row, or when the stored value is empty, it falls back to the
     * eventId read from the settings properties in onCreate, which is null if that key is missing.
     */
    public static String getEventId() {
        String eventId = "";
        boolean loggedIn = isLoggedIn();

        if(loggedIn) {
            Cursor c = AttendeeContract.UserProfileContract.getCurrentUserProfile();

            if(c != null) {
                if(c.getCount() > 0) {
                    if(c.moveToFirst()) {
                        eventId = c.getString(c.getColumnIndex("eventId"));
                    }
                }
                c.close();
            }
        }

        return TextUtils.isEmpty(eventId) ?
                ServerConfig.getInstance().eventId : eventId;
    }

    /**
     * Passing 0 stores the coming local midnight instead. Called at 15:30 on the 4th, the calendar
     * is truncated to 00:00:00.000 on the 4th and then moved one day to 00:00 on the 5th.
     * isBeaconShownDue compares the current time against this stored value.
     */
    public static void setLastBeaconShownTime(long msTime) {
        // Save the last beacon shown time, defaulting to the coming midnight
        if(msTime == 0) {
            Calendar calendar = TimeUtils.getCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            calendar.add(Calendar.DATE, 1);

            msTime = calendar.getTimeInMillis();
        }

        // Most accessors open the Settings file with MODE_MULTI_PROCESS, which makes the platform
        // recheck the file on disk when another process may have changed it. The color getters and
        // setters and a few others open the same file with MODE_PRIVATE, which skips that recheck.
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastSavedBeaconShownTime", msTime);
        // commit writes synchronously and returns only after the file is written. The setters
        // below that use apply instead queue the disk write and return at once.
        editor.commit();
    }

    /**
     * Sent with sendBroadcast, not through LocalBroadcastManager, so any receiver registered for
     * this action, including those in other processes, gets it. The two longs are passed through
     * without conversion.
     */
    public static void broadcastShowDates(long showStartDate, long showEndDate) {
        Intent i = new Intent("com.dranovio.attendee.SCHEDULE_SHOW_START_END");
        i.putExtra("show_start_date", showStartDate);
        i.putExtra("show_end_date", showEndDate);

        getAppContext().sendBroadcast(i);
    }

    /**
     * Must be given the same receiver instance that was passed to registerLocalReceiver. Local
     * broadcasts never leave this process.
     */
    public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
        android.support.v4.content.LocalBroadcastManager
                .getInstance(getAppContext())
                .unregisterReceiver(receiver);

    }

    /**
     * Registers with the in-process LocalBroadcastManager, so only intents sent through
     * sendLocalBroadcast reach the receiver.
     */
    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        android.support.v4.content.LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, filter);
    }

    /**
     * Delivery happens asynchronously on the main thread to receivers registered through
     * registerLocalReceiver.
     */
    public static void sendLocalBroadcast(Intent intentToBeSend) {
        android.support.v4.content.LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intentToBeSend);

    }

    public static void setNeedsUpdate(Boolean isNeedUpdate) {
        needsUpdate = isNeedUpdate;
    }

    /**
     * The Long is unboxed by putLong, so passing null throws NullPointerException before anything
     * is written.
     */
    public static void setAttendeeDbSize(Long size) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("attendeeDbSize", size);
        editor.commit();
    }

    /**
     * The in-memory token is set first, so isLoggedIn and getToken see it at once. ReregisterTask
     * then starts on the shared background pool before the value is committed, so anything it
     * reads from preferences in that window may still be the old token.
     */
    public static void setToken(String value) {
        token = value;
        ReregisterTask reregisterTask = new ReregisterTask(AttendeeApp.getAppContext());
        reregisterTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});
        SharedPreferences sp = AttendeeApp.getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", value);
        editor.commit();
    }

    /**
     * Returns the event row's UUID column, or an empty string when there is no event row.
     */
    public static String getUuid() {
        String uuid = "";
        Cursor cursor = queryEventCursor();
        if (cursor != null) {
            try {
                uuid = cursor.getString(cursor.getColumnIndex("UUID"));
            } finally {
                cursor.close();
            }
        }

        return uuid;
    }

    /**
     * Rebuilds the Twitter kit only when the key or secret differs from the last pair used. After
     * that, if Fabric is initialised and a Twitter user session exists, it requests that user's
     * favorites and returns. Otherwise it starts a sync for each configured feed.
     */
    public static void setupTwitter(String consumerKey, String consumerSecret) {
        if (!twitterConsumerKey.equals(consumerKey)
                || !twitterConsumerSecret.equals(consumerSecret)) {
            Log.d(TAG, "Setting up twitter");

            twitterConsumerKey = consumerKey;
            twitterConsumerSecret = consumerSecret;

            twitterAuthConfig = new TwitterAuthConfig(consumerKey, consumerSecret);
            // Fabric.with needs appContext, so this method must run after onCreate.
            io.fabric.sdk.android.Fabric.with(appContext, new Twitter(twitterAuthConfig));
            twitterAuthClient = new com.twitter.sdk.android.core.identity.TwitterAuthClient();
        }
        FeedsManager feedsManager = FeedsManager.getInstance();
        // With an active Twitter session the favorites are listed
        if (io.fabric.sdk.android.Fabric.isInitialized()) {
            Twitter.getInstance();
            if (Twitter.getSessionManager().getActiveSession() != null) {
                TwitterSyncCallback callback = new TwitterSyncCallback(feedsManager);
                // This Gson, built with the Twitter SDK's SafeListAdapter and SafeMapAdapter
                // factories, is handed to TwitterIdsCallback together with the sync callback that
                // wraps feedsManager.
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder()
                        .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeListAdapter())
                        .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeMapAdapter())
                        .create();
                Twitter.getInstance();
                // The new client is also stored in TwitterUtils.favoritesClient, so other code can
                // reach the same session-bound client.
                TwitterUtils.FavoritesService service = (TwitterUtils.favoritesClient =
                        new TwitterUtils.FavoritesClient(Twitter.getSessionManager().getActiveSession())).getFavoritesService();
                Twitter.getInstance();
                // The session user's id, 200 and the other arguments are passed straight to
                // FavoritesService.list. The response goes to TwitterIdsCallback.
                service
                        .list(Twitter.getSessionManager().getActiveSession().getUserId(), null, 200, null, null, true, new TwitterIdsCallback(
                                gson, callback));
                // Returning here means the favorites path and the per-feed path never run in the
                // same call.
                return;
            }
        }

        // Otherwise each feed is synced as a hashtag search or a user timeline
        for (FeedsManager.TwitterFeed twitterFeed : new CopyOnWriteArrayList<FeedsManager.TwitterFeed>(feedsManager
                .twitterFeeds)) {
            // The queue count is raised once per feed before its request starts. Hashtag feeds go
            // to the search sync and all other feeds to the user timeline sync, each with its own
            // callback type holding feedsManager.
            feedsManager.incrementQueue();
            Log.e("FeedsManager", "$$$$ isHashTag(): " + twitterFeed.isHashtag);
            if (twitterFeed.isHashtag) {
                TwitterUtils.syncSearchTweets(twitterFeed, new QueueDecrementCallback(feedsManager));
            } else {
                TwitterUtils.syncUserTimeline(twitterFeed, new SecondQueueDecrementCallback(feedsManager));
            }
        }

    }

    /**
     * Stores the caller's list reference itself, so later changes by either side are shared. The
     * list must be mutable for addFavoriteId and removeFavoriteId to work.
     */
    public static void setFavoriteIds(List<String> ids) {
        favoriteIds = ids;
    }

    /**
     * The contains check keeps the list free of duplicates. When the list is null, nothing is
     * added.
     */
    public static void addFavoriteId(String id) {
        if (favoriteIds != null && !favoriteIds.contains(id)) {
            favoriteIds.add(id);
        }
    }

    /**
     * remove with a String argument calls List.remove(Object), which removes only the first
     * matching entry.
     */
    public static void removeFavoriteId(String id) {
        if (favoriteIds != null && favoriteIds.contains(id)) {
            favoriteIds.remove(id);
        }
    }

    /**
     * Returns false when the list is null or empty, and otherwise reports whether it contains the
     * id.
     */
    public static boolean isFavoriteId(String id) {
        return favoriteIds != null && favoriteIds.size() > 0 ? favoriteIds.contains(id) : false;
    }

    /**
     * Also reset to false by onCreate whenever the installed version code rises, including the
     * first run after install.
     */
    public static void setGcmRegistered(boolean value) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("gcmRegistered", value);
        editor.commit();

    }

    /**
     * Defaults to false, so a device that has never registered reports false.
     */
    public static boolean isGcmRegistered() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("gcmRegistered", false);
    }

    /**
     * Returns the field boxed as a Boolean, which is never null here because the field is a
     * primitive.
     */
    public static Boolean getPendingSync() {
        return pendingSync;
    }

    /**
     * Returns true when the EULA is accepted, the saved beacon shown time has passed
     * and beacons with messages are available.
     */
    public static boolean isBeaconShownDue() {
        boolean isDue = false;

        if(EulaHelper.isEulaAccepted(getAppContext())) {
            SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                    Context.MODE_MULTI_PROCESS);

            // The default of 0 means a time that was never saved always counts as already passed.
            long savedBeaconShownTimeMillis = sp.getLong("lastSavedBeaconShownTime", 0);

            if(System.currentTimeMillis() > savedBeaconShownTimeMillis) {
                // Both the beacon list and the beacon message list from BeaconWebAction must be
                // non-null and non-empty.
                if(BeaconWebAction.getBeacons() != null &&
                        BeaconWebAction.getBeacons().size() > 0 &&
                        BeaconWebAction.getBeaconMessages() != null &&
                        BeaconWebAction.getBeaconMessages().size() > 0) {
                    isDue = true;
                }
            }
        }

        return isDue;
    }

    /**
     * Returns an empty string when no etag was stored. onCreate's background task copies this
     * value into BlockDataSource.currentMapId.
     */
    public static String getMapEtag() {


        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getString("MAP_ETAG", "");


    }

    /**
     * Matches BeaconService by its fully qualified class name against every running service the
     * platform reports. On newer Android versions that list covers only this app's own services,
     * which still includes BeaconService.
     */
    public static boolean isBeaconServiceRunning() {
        boolean isBeaconServiceRunning = false;

        ActivityManager manager = (ActivityManager) getAppContext().getSystemService(
                ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if(BeaconService.class.getName().equals(service.service.getClassName())) {
                isBeaconServiceRunning = true;
                break;
            }
        }

        return isBeaconServiceRunning;
    }




    /**
     * Defaults to false until setExhibitor writes the flag.
     */
    public static boolean isExhibitor() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("isExhibitor", false);

    }

    /**
     * Returns an empty string, not null, when no exhibitor user was stored.
     */
    public static String getExhibUser() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("exhibUser", "");

    }

    /**
     * Returns an empty string when setExhibPassword has not been called.
     */
    public static String getExhibPassword() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("exhibPassword", "");

    }

    public static io.socket.client.Socket getMessenger() {
        return messenger;
    }

    /**
     * Reads the persisted token, which can differ from the in-memory one returned by getToken
     * while setToken's commit is pending or after onCreate's load.
     */
    public static String readStoredToken() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getString("token", "");
    }

    public static String getLastName() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("lastName", "");
    }

    /**
     * Defaults to null, unlike most string getters here, which default to an empty string.
     */
    public static String getGimbalKey() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("gimbal_key_android", null);
    }

    public static String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public static com.twitter.sdk.android.core.identity.TwitterAuthClient getTwitterAuthClient() {
        return twitterAuthClient;
    }

    /**
     * Starting happens only when the socket is not already connected.
     */
    public static void startMessenger() {
        startMessengerIfNeeded();

    }

    /**
     * Stops MessengerService and disconnects the socket without first checking whether it is
     * connected.
     */
    public static void stopMessenger() {
        Intent service = new Intent(getAppContext(), MessengerService.class);
        getAppContext().stopService(service);
        messenger.disconnect();

    }

    private static void startMessengerIfNeeded() {
        // Starting MessengerService on an already running service only delivers another start
        // command; it does not create a second instance.
        if(!messenger.connected()) {
            messenger.connect();
            Intent mIntent = new Intent(getAppContext(), MessengerService.class);
            getAppContext().startService(mIntent);
        }

    }

    /**
     * The lifecycle callbacks treat a null uid or the value "-1" as "no attendee" and then leave
     * the messenger alone.
     */
    public static void setAttendeeUid(String value) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("attendeeUid", value);
        editor.commit();
    }

    public static void setSessionActive(boolean isActive) {
        sessionActive = isActive;
    }

    /**
     * The FILTER flag defaults to false; setFilterEnabled writes it with apply.
     */
    public static boolean isFilterEnabled() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("FILTER", false);

    }

    /**
     * Read by shouldInvokeEditProfile, so turning it off stops the edit-profile prompt regardless
     * of whether a profile row exists.
     */
    public static boolean isProfileEnabled() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("PROFILE", false);

    }

    /**
     * apply returns at once and writes in the background. A read in the same process still sees
     * the new value immediately.
     */
    public static void setProfileEnabled(boolean isEnabled) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("PROFILE", isEnabled);
        editor.apply();

    }

    /**
     * The LIST flag defaults to false.
     */
    public static boolean isListEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("LIST", false);
    }

    public static void setListEnabled(boolean isEnabled) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("LIST", isEnabled);
        editor.apply();
    }

    /**
     * onActivityCreated checks this flag before starting the messenger, but onActivityDestroyed
     * does not check it before stopping.
     */
    public static boolean isChatEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("CHAT", false);
    }

    public static void setChatEnabled(boolean isEnabled) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("CHAT", isEnabled);
        editor.apply();
    }

    /**
     * The REQUEST flag defaults to false.
     */
    public static boolean isRequestEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("REQUEST", false);
    }

    public static void setRequestEnabled(boolean isEnabled) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("REQUEST", isEnabled);
        editor.apply();
    }

    /**
     * The SEARCH flag defaults to false.
     */
    public static boolean isSearchEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("SEARCH", false);
    }

    public static void setSearchEnabled(boolean isEnabled) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("SEARCH", isEnabled);
        editor.apply();
    }

    /**
     * The SCAN flag defaults to false.
     */
    public static boolean isScanEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("SCAN", false);
    }

    public static void setScanEnabled(boolean isEnabled) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("SCAN", isEnabled);
        editor.apply();
    }

    public static void setFilterEnabled(boolean isEnabled) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("FILTER", isEnabled);
        editor.apply();

    }

    /**
     * Only ever sets the flag to true; no method in this class clears it.
     */
    public static void markChatHistoryEnabled() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("chatHistory", true);
        editor.apply();

    }

    public static boolean isChatHistoryEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getBoolean("chatHistory", false);
    }

    /**
     * Defaults to true, so the community feature counts as on until setCommunityEnabled stores
     * false.
     */
    public static boolean isCommunityEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getBoolean("COMMUNITY", true);
    }

    public static void setCommunityEnabled(boolean isEnabled) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("COMMUNITY", isEnabled);
        editor.apply();
    }

    /**
     * Writes the key "AppCommunity", which is separate from the "COMMUNITY" key read by
     * isCommunityEnabled, so it does not change that method's result.
     */
    public static void setAppCommunityEnabled(boolean isEnabled) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("AppCommunity", isEnabled);
        editor.apply();
    }

    /**
     * Opens the file with MODE_PRIVATE and defaults to false. No setter for this key exists in
     * this class.
     */
    public static boolean isProductMoreInformationEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        return sp.getBoolean("productMoreInformation", false);
    }

    /**
     * The chat restart flag defaults to false; setChatRestartFlag writes it with apply.
     */
    public static boolean isChatRestartFlag() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("CHAT_RESTART_FLAG", false);
    }

    public static void setChatRestartFlag(boolean isSet) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("CHAT_RESTART_FLAG", isSet);
        editor.apply();
    }

    /**
     * Queries only the uid column at SessionContract.CONTENT_URI. It returns true when at least
     * one row exists and false when the query returns null.
     */
    public static boolean hasAttendeeRows() {
        boolean rows = false;
        Cursor c = getAppContext().getContentResolver().query(
                AttendeeContract.SessionContract.CONTENT_URI,
                new String[]{"uid"},
                null,
                null,
                null);

        if(c != null) {
            try {
                rows = c.getCount() > 0;
            } finally {
                c.close();
            }
        }

        return rows;
    }

    /**
     * Returns the trimmed value stored by setEmail, or null when none was stored.
     */
    public static String getEmail() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("email", null);

    }

    public static String getFacebookUserId() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("FACEBOOK_USER_ID", null);

    }

    /**
     * Returns null when no reset code was stored.
     */
    public static String getResetCode() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("resetCode", null);

    }

    /**
     * isLoggedIn calls this up to three times per check, and the literal value "verified" has
     * special meaning there.
     */
    public static String getVerificationCode() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("verificationCode", null);

    }

    public static boolean hasAckVerification() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("hasAckVerification", false);

    }

    /**
     * Sets the flag permanently to true; nothing here clears it.
     */
    public static void markAckVerification() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("hasAckVerification", true);
        editor.commit();

    }

    /**
     * Defaults to false, while isLoggedIn reads the same key with a default of true.
     */
    private static boolean isSecureLogin() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("secureLogin", false);
    }

    /**
     * Defaults to false until setExpressBarCodeEnabled writes the flag.
     */
    public static boolean isExpressBarCodeEnabled() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("exprsBarCode", false);
    }

    /**
     * Defaults to false until setGamificationEnabled writes the flag.
     */
    public static boolean isGamificationEnabled() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("gamificationEnabled", false);
    }

    /**
     * Once suppressUpdatePrompt has run, this stays true; no method here resets it.
     */
    public static boolean isDoNotShowUpdateEnabled() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("doNotShowUpdateEnabled", false);

    }

    public static void suppressUpdatePrompt() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("doNotShowUpdateEnabled", true);
        editor.commit();

    }

    /**
     * Defaults to true, and no setter for this key exists in this class.
     */
    public static boolean isNotificationSettingsEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("notification_settings", true);
    }

    public static boolean isImageCachingEnabled() {
        return imageCachingEnabled;
    }

    public static boolean isChatConnected() {
        return messenger != null && messenger.connected();
    }

    /**
     * The profile is to be edited when the profile feature is on for a logged-in user who has no
     * profile row yet.
     */
    public static boolean shouldInvokeEditProfile() {
        // Checks the cheap preference conditions first, so the profile query runs only for a
        // logged-in user with the profile feature on.
        if (!isLoggedIn() || !isProfileEnabled()) {
            return false;
        }
        Cursor profile = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        // A null cursor counts as a missing profile, just like an empty one.
        boolean missing = profile == null || profile.getCount() == 0;
        if (profile != null) {
            profile.close();
        }
        return missing;
    }

    /**
     * The exhibitor_loaded flag defaults to false and only ever becomes true through
     * markExhibitorLoaded.
     */
    public static boolean isExhibitorLoaded() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("exhibitor_loaded", false);
    }

    public static void markExhibitorLoaded() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("exhibitor_loaded", true);
        editor.commit();
    }

    public static boolean isDataReady() {
        return dataReady;
    }

    /**
     * Changes only the in-memory flag, so a new process starts with dataReady false again.
     */
    public static void markDataReady() {
        dataReady = true;
    }

    /**
     * Returns an empty string when nothing was stored.
     */
    public static String getReceiverIdRegisteredForToken() {
        SharedPreferences sp = AttendeeApp.getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);


        return sp.getString("receiverIdRegisteredForToken", "");

    }

    /**
     * Returns an empty string when no image URL was stored.
     */
    public static String getTwitterProfileImageUrl() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getString("TWITTER_PROFILE_IMAGE_URL", "");

    }

    /**
     * Only ever sets the flag to true; no getter for this key exists in this class.
     */
    public static void markLoginVersionUpdated() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("loginVersionUpdated", true);
        editor.commit();
    }

    /**
     * Defaults to true, so the tour shows until disableWayfindingTour stores false.
     */
    public static boolean isWayfindingTourEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("wayfindingTourEnabled", true);
    }

    public static void disableWayfindingTour() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("wayfindingTourEnabled", false);
        editor.commit();
    }

    /**
     * Defaults to true, so the tour shows until disableAppCommunityTour stores false.
     */
    public static boolean isAppCommunityTourEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("appCommunityTourEnabled", true);

    }

    public static void disableAppCommunityTour() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("appCommunityTourEnabled", false);
        editor.commit();
    }

    /**
     * Only ever sets the flag to true; no getter for this key exists in this class.
     */
    public static void markSponsorsLoaded() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("IS_SPONSORS_LOADED", true);
        editor.commit();
    }

    /**
     * Defaults to false until markMapsTourShown stores true.
     */
    public static boolean isMapsTourShown() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("IS_MAPS_TOUR_SHOWN", false);
    }

    public static void markMapsTourShown() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("IS_MAPS_TOUR_SHOWN", true);
        editor.commit();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Written with apply; getAttendeeDbCreationTime returns 0 until a time has been stored.
     */
    public static void setAttendeeDbCreationTime(long timeInMillis) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("ATTENDEE_DB_CREATION_TIME", timeInMillis);
        editor.apply();

    }

    public static void setPendingSync(Boolean isPending) {
        pendingSync = isPending;
    }

    /**
     * Updates the field and the preference. Readers use the preference through getAttendeeEventId.
     */
    public static void setAttendeeEventId(String value) {
        attendeeEventId = value;

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("attendeeEventId", attendeeEventId);
        editor.commit();
    }

    /**
     * Overrides the resource default that isWebpEnabled otherwise falls back to.
     */
    public static void setWebpEnabled(boolean isEnable) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("webpEnabled", isEnable);
        editor.commit();
    }

    /**
     * The ATTENDEE_DB_DOWNLOADED flag defaults to false; setAttendeeDbDownloaded writes it with
     * apply.
     */
    public static boolean isAttendeeDbDownloaded() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getBoolean("ATTENDEE_DB_DOWNLOADED", false);

    }

    /**
     * Only ever sets the flag to true, using apply.
     */
    public static void markAttendeeSessionEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ATTENDEE_SESSION_ENABLED", true);
        editor.apply();

    }

    /**
     * The ATTENDEE_SESSION_ENABLED flag defaults to false.
     */
    public static boolean isAttendeeSessionEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getBoolean("ATTENDEE_SESSION_ENABLED", false);

    }

    /**
     * Only ever sets the flag to true, using apply.
     */
    public static void markAttendeeProductEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ATTENDEE_PRODUCT_ENABLED", true);
        editor.apply();
    }

    /**
     * The ATTENDEE_PRODUCT_ENABLED flag defaults to false.
     */
    public static boolean isAttendeeProductEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getBoolean("ATTENDEE_PRODUCT_ENABLED", false);
    }

    /**
     * The ATTENDEE_DB_COPY flag defaults to false; setAttendeeDbCopy writes it with apply.
     */
    public static boolean isAttendeeDbCopy() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getBoolean("ATTENDEE_DB_COPY", false);

    }

    /**
     * Returns 0 when no creation time was stored.
     */
    public static long getAttendeeDbCreationTime() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getLong("ATTENDEE_DB_CREATION_TIME", 0);

    }

    /**
     * When no value is stored, the default comes from the boolean resource isWebPEnabled, so the
     * build's resources decide until setWebpEnabled writes a value.
     */
    public static boolean isWebpEnabled() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        Log.d("AttendeeApp-ShowInfo", "WebP : " + sp.getBoolean("webpEnabled", getAppContext().getResources().getBoolean(R.bool.isWebPEnabled)));
        return sp.getBoolean("webpEnabled", getAppContext().getResources().getBoolean(R.bool.isWebPEnabled));

    }

    /**
     * Returns an empty string when no home screen type was stored.
     */
    public static String getHomeScreen() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        return sp.getString("HOME_SCREEN", "");


    }

    public static void setHomeScreen(String homeScreenType) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("HOME_SCREEN", homeScreenType);
        editor.apply();
    }


    public static void setAttendeeDbDownloaded(boolean isDownloaded) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ATTENDEE_DB_DOWNLOADED", isDownloaded);
        editor.apply();

    }

    public static void setAttendeeDbCopy(boolean isCopy) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ATTENDEE_DB_COPY", isCopy);
        editor.apply();

    }

    /**
     * The default is built from the resource color. getColor returns an ARGB int, toHexString of
     * an opaque value such as 0xFF3F51B5 gives "ff3f51b5", and substring(2) drops the alpha
     * digits, giving "#3f51b5".
     */
    public static String getPrimaryColor() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        String defaultPrimaryColor = "#" + Integer.toHexString(getAppContext().getResources().getColor(R.color.primary_color)).substring(2);
        return sp.getString("primary_color", defaultPrimaryColor);
    }

    public static void setPrimaryColor(String hexcolor) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("primary_color", hexcolor);
        editor.commit();
    }

    /**
     * The default is derived from the accent_color resource in the same way as the primary color.
     */
    public static String getAccentColor() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        String defaultAccentColor = "#" + Integer.toHexString(getAppContext().getResources().getColor(R.color.accent_color)).substring(2);
        return sp.getString("accent_color", defaultAccentColor);
    }

    public static void setAccentColor(String hexcolor) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("accent_color", hexcolor);
        editor.commit();
    }

    /**
     * The default comes from the dashboard_bg_color resource, with its alpha digits removed as in
     * getPrimaryColor.
     */
    public static String getDashboardBgColor() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        String defaultBgColor = "#" + Integer.toHexString(getAppContext().getResources().getColor(R.color.dashboard_bg_color)).substring(2);
        return sp.getString("dashboard_bg_color", defaultBgColor);
    }

    public static void setDashboardBgColor(String hexcolor) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dashboard_bg_color", hexcolor);
        editor.commit();
    }

    public static String getDashboardIconColor() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        // With no stored icon color, this falls back to the accent color, which may itself be a
        // stored value or the resource default.
        String defaultIconColor = getAccentColor();
        return sp.getString("dashboard_icon_color", defaultIconColor);
    }

    public static void setDashboardIconColor(String hexcolor) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dashboard_icon_color", hexcolor);
        editor.commit();
    }

    /**
     * The default comes from the dashboard_selected_item_color resource, with its two alpha hex
     * digits removed.
     */
    public static String getDashboardSelectedItemColor() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        String defaultHighlightColor = "#" + Integer.toHexString(getAppContext().getResources().getColor(R.color.dashboard_selected_item_color)).substring(2);
        return sp.getString("dashboard_selected_item_color", defaultHighlightColor);
    }

    public static void setDashboardSelectedItemColor(String hexcolor) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("dashboard_selected_item_color", hexcolor);
        editor.commit();
    }

    /**
     * The default comes from the booth_highlight_color resource, formatted the same way.
     */
    public static String getBoothHighlightColor() {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        String defaultHighlightColor = "#" + Integer.toHexString(getAppContext().getResources().getColor(R.color.booth_highlight_color)).substring(2);
        return sp.getString("booth_highlight_color", defaultHighlightColor);
    }

    public static void setBoothHighlightColor(String hexcolor) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("booth_highlight_color", hexcolor);
        editor.commit();
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "!!! OnCreate of Application");

        // Set before anything else, because most steps below reach preferences, resources or the
        // content resolver through getAppContext.
        appContext = AttendeeApp.this;
        // Records whether the device reports Bluetooth LE support.
        beaconSupported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        ServerConfig appConfig = ServerConfig.getInstance();
        try {
            Log.i("V3", "###################################In settingsManager##############################");
            Resources resources = appContext.getResources();
            //Opening file stream and creating Properties to access the contents of Settings
            InputStream inputStream = resources.openRawResource(R.raw.settings);
            Properties properties = new Properties();
            properties.load(inputStream);

            // Setting URL and Show code values
            appConfig.webServiceUri = new URI(resources.getString(R.string.webServiceURL));
            appConfig.baseUrl = resources.getString(R.string.pushServletURL);
            appConfig.serverHost = resources.getString(R.string.resourceFetchBaseURL);
            appConfig.learnMoreUrl = resources.getString(R.string.learnMoreURL);
            appConfig.socketUri = new URI(resources.getString(R.string.chatURL));
            // Replaces the socket created in the constructor with one for the chat URL, created
            // without the forceNew option.
            messenger = io.socket.client.IO.socket(appConfig.socketUri);
            appConfig.eventId = properties.getProperty("eventID");
            try {
                // getProperty returns null for a missing key, and a null showCodes selects the
                // single-show branch further down.
                appConfig.showCodes = properties.getProperty("showCodes");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            appConfig.supportEmail = properties.getProperty("feedbackEmail");
            appConfig.serverUrl = new URL(properties.getProperty("mapURL"));
            // The beacon URL is built only when a resource fetch host is configured, by appending
            // the beacon path to getServerBaseUrl.
            if (!appConfig.serverHost.equals(""))
                appConfig.beaconUrl = new URL(appConfig.getServerBaseUrl() + "/beacon/beacon.json");
            appConfig.updateUrl = new URL(properties.getProperty("updateURL"));
            // dbConfigURL is optional, so an empty or missing value leaves dbConfigUrl as it was.
            if (!TextUtils.isEmpty(properties.getProperty("dbConfigURL"))) {
                appConfig.dbConfigUrl = new URL(properties.getProperty("dbConfigURL"));

            }

            // Multi-Show support. If no show codes are specified the single show properties are used.
            if (appConfig.showCodes != null) {
                // For showCodes "A,B", both arrays get length 2 and are filled from aboutShow_A,
                // twitterURL_A, aboutShow_B and twitterURL_B. For showCodes ",", split returns an
                // empty array, so each array gets one null entry.
                String[] showCodeArray = appConfig.showCodes.split(",");
                appConfig.descriptionCodes = new String[showCodeArray.length > 0 ? showCodeArray.length : 1];
                appConfig.twitterUrls = new String[showCodeArray.length > 0 ? showCodeArray.length : 1];
                if (showCodeArray.length > 0) {
                    for (int i = 0; i < showCodeArray.length; i++) {
                        appConfig.descriptionCodes[i] = properties.getProperty("aboutShow_" + showCodeArray[i]);
                        appConfig.twitterUrls[i] = properties.getProperty("twitterURL_" + showCodeArray[i]);
                    }
                }
            } else {
                appConfig.descriptionCodes = new String[1];
                appConfig.descriptionCodes[0] = properties.getProperty("aboutShow");
                appConfig.twitterUrls = new String[1];
                appConfig.twitterUrls[0] = properties.getProperty("twitterURL");
            }

            inputStream.close();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Initialises the Facebook SDK and then records an app activation event with its app event
        // logger.
        com.facebook.FacebookSdk.sdkInitialize(this.getApplicationContext());
        com.facebook.appevents.AppEventsLogger.activateApp(this);

        //Checking if Attendee App has been updated
        SharedPreferences prefs = getAppContext().getSharedPreferences("Settings",
                Context.MODE_PRIVATE);

        // Integer.MIN_VALUE as the default makes a first run count as an update. A downgrade
        // leaves needsUpdate false and the stored version unchanged.
        int previousVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = GcmRegistrationHelper.getAppVersion(appContext);

        needsUpdate = currentVersion > previousVersion;

        if (needsUpdate) {
            // Update the stored versionCode
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("appVersion", currentVersion);
            editor.commit();

            Log.e("AtttendeeToken", "***************update");

            // On updating the app set GCM Registration to False
            setGcmRegistered(false);

        }

        // The token must be loaded before isBeaconsEnabled runs below, because the event row it
        // reads is chosen through getEventId, which depends on isLoggedIn.
        prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);
        // The current field value is the default, which is null on a fresh process.
        attendeeName = prefs.getString("attendeeName", attendeeName);

        SplashSponsorsManager.getInstance().loadSplashes();

        // The analytics ExceptionReporter wraps the previously installed default handler, so
        // uncaught exceptions are reported and then passed on to it. ExceptionStackFormatter
        // formats each report.
        com.google.android.gms.analytics.ExceptionReporter logFileExceptionHandler = new com.google.android.gms.analytics.ExceptionReporter(AnalyticsHelper.getTracker(appContext), Thread.getDefaultUncaughtExceptionHandler(), appContext);

        Thread.setDefaultUncaughtExceptionHandler(logFileExceptionHandler);
        logFileExceptionHandler.setExceptionParser(new ExceptionStackFormatter());

        // increment app launch count
        int launchCount = prefs.getInt("launchCount", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("launchCount", launchCount + 1);
        editor.commit();

        // Beacon monitoring starts only when the current event row enables beacons. This reaches
        // the content provider on the main thread.
        if (isBeaconsEnabled()) {
            GimbalManager.getInstance();
            GimbalManager.startMonitoring();
        }

        // Reset before registering, so callbacks from the first activity move the state forward
        // from PREINIT.
        lifecycleState = LIFECYCLE_PREINIT;

        this.registerActivityLifecycleCallbacks(this);

        // Load the booth shapes of the maps from the database in the background
        bolts.Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                Log.e(TAG, "!!! OnCreate of Application:: call SaveDataFromDB");

                BlockDataSource dataSource = BlockDataSource.getInstance();
                try {
                    Log.e("BlockDataSrc", "!!! In saveDataFromDB");
                    long startMillisForMarker = System.currentTimeMillis();
                    String mapId = "";
                    String testExhibitColor = getAppContext().getResources().getString(R.string.mapBoothColor).replace("#", "");
                    HashSet<String> mapIds = new HashSet<>();
                    // Sentinel for "no booth seen yet", so the first row never triggers a flush of
                    // an empty booth.
                    String NOTNUMBERERDYET = "NOTNUMBERERDYET";
                    ArrayList<Float> xPath = new ArrayList<>();
                    ArrayList<Float> yPath = new ArrayList<>();
                    ArrayList<PointF> allCorners = new ArrayList<>();

                    String[] PROJECTION2 = new String[]{
                            "uid",
                            "b.map_name",
                            "org_id",
                            "color",
                            "booth_number",
                            "company",
                            "c.x",
                            "c.y"
                    };

                    String gotPathId = NOTNUMBERERDYET;
                    String gotBoothNumber = NOTNUMBERERDYET;

                    // The query gives no sort order, so grouping relies on the provider returning
                    // each booth's corners next to each other. Interleaved rows would produce
                    // several shapes for one booth.
                    Cursor pathCursor = getAppContext().getContentResolver()
                            .query(AttendeeContract.BoothContract.buildCornerPathUri(), PROJECTION2, "is_parent=?", new String[]{Integer.toString(2)}, null);

                    if (pathCursor != null && pathCursor.getCount() > 0) {
                        pathCursor.moveToFirst();
                        String orgId = null;
                        String gotCompany = "";
                        String mColor = "";
                        do {
                            String tempGetPathId = pathCursor.getString(pathCursor.getColumnIndex("uid"));
                            String gotBooth = pathCursor.getString(pathCursor.getColumnIndex("booth_number"));
                            if (!gotPathId.equals(tempGetPathId) || !gotBoothNumber.equals(gotBooth)) {
                                // Flushes the booth just finished before the company, org id,
                                // color and map id are overwritten below. That order makes the
                                // shape carry the previous booth's values and not the new row's.
                                if (!gotPathId.equals(NOTNUMBERERDYET) && allCorners.size() > 0) {
                                    // add exhibitor which was just passed
                                    RectF rectF = new RectF();
                                    // The y axis is flipped against 1500. Corners with x from 100
                                    // to 140 and y from 200 to 260 give the rectangle left 100,
                                    // top 1240, right 140, bottom 1300, and a corner (100, 200)
                                    // becomes the point (100, 1300).
                                    rectF.set(BlockDataSource.findMin(xPath), 1500 - BlockDataSource.findMax(yPath), BlockDataSource.findMax(xPath), 1500 - BlockDataSource.findMin(yPath));
                                    if (dataSource.boothsByMapId.get(mapId) == null)
                                        dataSource.boothsByMapId.put(mapId, new ArrayList<BlockDataSource.BoothShape>());
                                    dataSource.boothsByMapId.get(mapId).add(dataSource.new BoothShape(gotPathId, gotCompany, gotBoothNumber, orgId, rectF, allCorners.toArray(new PointF[allCorners.size()]), mColor));
                                    xPath = new ArrayList<>();
                                    yPath = new ArrayList<>();
                                    allCorners = new ArrayList<>();
                                }
                                gotCompany = pathCursor.getString(pathCursor.getColumnIndex("company"));
                                orgId = pathCursor.getString(pathCursor.getColumnIndex("org_id"));
                                mColor = pathCursor.getString(pathCursor.getColumnIndex("color"));
                                mapId = pathCursor.getString(pathCursor.getColumnIndex("map_name"));
                                // An empty color falls back to the mapBoothColor resource without
                                // its '#', so "#FF8800" becomes "FF8800".
                                if (TextUtils.isEmpty(mColor)) mColor = testExhibitColor;
                                if (!mapIds.contains(mapId)) mapIds.add(mapId);
                                gotBoothNumber = gotBooth;
                                gotPathId = tempGetPathId;
                            }
                            // Coordinates are stored as text. A value that is not a number throws
                            // NumberFormatException, which the catch below turns into a disabled
                            // BlockDataSource.
                            float x = Float.parseFloat(pathCursor.getString(pathCursor.getColumnIndex("x")));
                            float y = Float.parseFloat(pathCursor.getString(pathCursor.getColumnIndex("y")));
                            xPath.add(x);
                            yPath.add(y);
                            if (!gotPathId.equals(NOTNUMBERERDYET))
                                allCorners.add(new PointF(x, 1500 - y));
                        } while (pathCursor.moveToNext());


                        // The last booth never meets a changed uid, so it has to be flushed after
                        // the loop.
                        if (!gotPathId.equals(NOTNUMBERERDYET) && allCorners.size() > 0) {
                            // add in last exhibitor
                            RectF rectF = new RectF();
                            rectF.set(BlockDataSource.findMin(xPath), 1500 - BlockDataSource.findMax(yPath), BlockDataSource.findMax(xPath), 1500 - BlockDataSource.findMin(yPath));
                            if (dataSource.boothsByMapId.get(mapId) == null)
                                dataSource.boothsByMapId.put(mapId, new ArrayList<BlockDataSource.BoothShape>());
                            dataSource.boothsByMapId.get(mapId).add(dataSource.new BoothShape(gotPathId, gotCompany, gotBoothNumber, orgId, rectF, allCorners.toArray(new PointF[allCorners.size()]), mColor));
                        }

                        pathCursor.close();
                        // loadBooths runs only after every booth shape has been stored in
                        // boothsByMapId.
                        dataSource.loadBooths();
                        Log.e("BlockDataSource", "##### Exhibit Data size::::of: " + mapId + " is: " + dataSource.boothsByMapId.get(mapId).size());
                        Log.e("BlockDataSource", "##### ExhibitAddtionalData size::::: " + dataSource.boothDataById.size());
                        // Each distinct map name gets its own path finder in the routing manager.
                        for (String id : mapIds) {
                            RoutingManager.getInstance().registerRouter(id, new MapPathFinder(id));
                        }
                        // currentMapId comes from the stored map etag and is empty when none was
                        // saved.
                        BlockDataSource.getInstance().currentMapId = AttendeeApp.getMapEtag();

                        // Enabling comes last, so BlockDataSource reports enabled only when
                        // parsing, loading and router registration have all finished without an
                        // exception.
                        BlockDataSource.getInstance().setEnabled(true);

                        pathCursor.close();
                    } else if (null != pathCursor)
                        pathCursor.close();

                    long endMillsForMarker = System.currentTimeMillis();
                    Log.d("BLOCKDATASOURCE", "millis to get values from DB: " + (endMillsForMarker - startMillisForMarker));
                } catch (Exception e) {
                    e.printStackTrace();


                    // Any exception in the pass, including a missing column or a bad coordinate,
                    // leaves BlockDataSource disabled.
                    BlockDataSource.getInstance().setEnabled(false);
                }

                BlockDataSource.getInstance();
                // Runs whether the pass succeeded, failed or found no rows.
                BlockDataSource.cacheMapBitmaps();
                return null;
            }

        });

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Returns -1 if the package manager cannot find this app's own package.
     */
    public final int getVersionCode() {
        int version = -1;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
        }

        return version;
    }

    /**
     * Any activity's creation moves the state to STARTED. Only HomeActivity, matched by simple
     * class name, can start the messenger, and only when chat is on, the user is logged in and a
     * real attendee uid exists.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        lifecycleState = LIFECYCLE_STARTED;
        // Comparing simple names also matches a class with the same simple name in another
        // package.
        if(activity != null && activity.getClass() != null && activity.getClass().getSimpleName().equals(HomeActivity.class.getSimpleName())) {
            if(isChatEnabled() && isLoggedIn() && getAttendeeUid() != null && !getAttendeeUid().equals("-1")) {
                startMessengerIfNeeded();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Set on any activity's start, so the state is VISIBLE regardless of which activity
        // started.
        lifecycleState = LIFECYCLE_VISIBLE;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set on any activity's resume.
        lifecycleState = LIFECYCLE_LIVE;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Set on any activity's pause.
        lifecycleState = LIFECYCLE_OBSCURED;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Set on any activity's stop.
        lifecycleState = LIFECYCLE_PEEKABOO;
    }

    /**
     * Saving instance state leaves lifecycleState unchanged.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    /**
     * Destroying HomeActivity stops the messenger service and disconnects a connected socket when
     * a logged-in attendee has a real uid. The chat flag is not checked here, unlike in
     * onActivityCreated.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        lifecycleState = LIFECYCLE_DEAD;
        if(activity != null && activity.getClass() != null && activity.getClass().getSimpleName().equals(HomeActivity.class.getSimpleName())) {
            Log.e("DataUpdater", "*************************stop");
            if(isLoggedIn() && getAttendeeUid() != null && !getAttendeeUid().equals("-1")) {
                Intent service = new Intent(this, MessengerService.class);
                stopService(service);
                if(messenger.connected()) messenger.disconnect();
            }
        }
    }

    /**
     * Returns false when appContext is still null, when there is no active network, or when any
     * exception occurs. It returns true only when the active network is both available and
     * connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = null;
        try {
            if(appContext!=null)connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null
                    && connectivityManager.getActiveNetworkInfo().isAvailable()
                    && connectivityManager.getActiveNetworkInfo().isConnected()) {
                return true;
            } else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The raw value goes into the field and a trimmed copy into preferences. A null value throws
     * NullPointerException at trim, after the field has already been set.
     */
    public static void setEmail(String value) {
        email = value;

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("email", email.trim());
        editor.commit();
    }

    /**
     * The exprsBarCode key is read back by isExpressBarCodeEnabled.
     */
    public static void setExpressBarCodeEnabled(boolean isEnabled) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("exprsBarCode", isEnabled);
        editor.commit();
    }

    /**
     * The value is trimmed before storing, so null throws NullPointerException.
     */
    public static void setFacebookUserId(String value) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("FACEBOOK_USER_ID", value.trim());
        editor.commit();

    }

    /**
     * Written with commit, so the value is on disk before the method returns.
     */
    public static void setGamificationEnabled(boolean isEnabled) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("gamificationEnabled", isEnabled);
        editor.commit();
    }

    /**
     * The value is trimmed before storing, so null throws NullPointerException.
     */
    public static void setResetCode(String value) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("resetCode", value.trim());
        editor.commit();
    }

    /**
     * Read back by isExhibitor with a default of false.
     */
    public static void setExhibitor(boolean value) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isExhibitor", value);
        editor.commit();
    }

    /**
     * Whatever the stored secureLogin value, the result is true in three cases: secureLogin is set
     * and any verification code exists, the code equals "verified", or an in-memory token exists.
     * For example, secureLogin false, code "123" and no token give false, while code "verified"
     * gives true.
     */
    public static boolean isLoggedIn() {
        boolean isLof = false;

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);

        boolean isSecureLogin = sp.getBoolean("secureLogin", true);

        if(isSecureLogin) {
            if(isSecureLogin() && !TextUtils.isEmpty(getVerificationCode())) {
                isLof = true;

            } else if(!TextUtils.isEmpty(getVerificationCode()) && getVerificationCode().equals("verified")) {
                isLof = true;
            } else if(token != null) {
                isLof = true;

            } else {
                isLof = false;

            }
        } else {
            if(isSecureLogin() && !TextUtils.isEmpty(getVerificationCode())) {
                isLof = true;

            } else if(!TextUtils.isEmpty(getVerificationCode()) && getVerificationCode().equals("verified")) {
                isLof = true;
            } else if(token != null) {
                isLof = true;

            } else {
                isLof = false;

            }
        }

        return isLof;
    }

    /**
     * Returns the in-memory token, which is null until onCreate loads it or setToken sets it.
     */
    public static String getToken() {
        return token;
    }

    /**
     * A null name is ignored, leaving both the field and the preference unchanged.
     */
    public static void setAttendeeName(String value) {
        if (value != null) {
            attendeeName = value;

            SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("attendeeName", attendeeName);
            editor.commit();
        }
    }

    /**
     * Stored under hasPurchasedSMART; no getter for this key exists in this class.
     */
    public static void setHasPurchasedSmart(boolean value) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("hasPurchasedSMART", value);
        editor.commit();
    }

    /**
     * Reads the preference written by setAttendeeEventId and returns null when nothing was stored.
     */
    public static String getAttendeeEventId() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("attendeeEventId", null);

    }

    /**
     * Non-empty values are trimmed. A null value is stored with putString, which removes the key,
     * so isLoggedIn no longer counts a verification code.
     */
    public static void setVerificationCode(String value) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();

        if(!TextUtils.isEmpty(value)) {
            value = value.trim();
        }
        editor.putString("verificationCode", value);

        editor.commit();
    }

    /**
     * Returns null when no uid was stored. The lifecycle callbacks also treat "-1" as no attendee.
     */
    public static String getAttendeeUid() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("attendeeUid", null);

    }

    /**
     * The value is trimmed before storing, so null throws NullPointerException.
     */
    public static void setUniqueDeviceId(String value) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("uniqueDeviceId", value.trim());
        editor.commit();
    }

    /**
     * Reads the preference, not the attendeeName field, and returns null when nothing was stored.
     */
    public static String getAttendeeName() {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        return sp.getString("attendeeName", null);

    }

    /**
     * Read back by getReceiverIdRegisteredForToken, which defaults to an empty string.
     */
    public static void setReceiverIdRegisteredForToken(String receiverIdRegisteredForToken) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("receiverIdRegisteredForToken", receiverIdRegisteredForToken);
        editor.commit();
    }

    /**
     * Read back by getTwitterProfileImageUrl, which defaults to an empty string.
     */
    public static void setTwitterProfileImageUrl(String value) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("TWITTER_PROFILE_IMAGE_URL", value);
        editor.commit();
    }

    /**
     * Read back by getExhibUser, which defaults to an empty string.
     */
    public static void setExhibUser(String value) {

        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("exhibUser", value);
        editor.commit();

    }

    /**
     * Read back by getExhibPassword, which defaults to an empty string.
     */
    public static void setExhibPassword(String value) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("exhibPassword", value);
        editor.commit();

    }

    /**
     * Read back by getGimbalKey, which returns null when nothing was stored.
     */
    public static void setGimbalKey(String value) {
        SharedPreferences sp = getAppContext().getSharedPreferences("Settings",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("gimbal_key_android", value);
        editor.commit();
    }
}
