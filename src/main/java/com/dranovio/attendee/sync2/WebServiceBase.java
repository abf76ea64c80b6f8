/*
 * Base request for the sync web actions. The constructor fills shared query parameters from
 * ServerConfig: protocol version, event id and quoted show codes. Static helpers wrap
 * ContentResolver queries so that an empty result comes back as null. A lock-guarded counter
 * tracks running requests and broadcasts when updating starts and finishes, and a per-class last
 * update id is kept in shared preferences.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.model2.ServiceRequest;

public class WebServiceBase extends ServiceRequest {

    /**
     * Static and public, so a change affects every request built afterwards; each constructor
     * reads it once.
     */
    public static int protocolVersion = 5;

    static Object lock = new Object();
    private static int runningCount = 0;

    public WebServiceBase() {
        statusCode = 200;
        final ServerConfig serverConfig = ServerConfig.getInstance();
        parseJson = true;

        int version = WebServiceBase.protocolVersion;
        queryParams.put("protocolVersion", Integer.toString(version));
        baseUri = serverConfig.webServiceUri;
        setEventId(serverConfig.eventId);

        if (!TextUtils.isEmpty(serverConfig.showCodes)) {
            // Show codes "A,B" become the parameter 'A','B': each code is wrapped in quotes, the
            // codes are joined with commas, and the trailing comma is cut.
            String[] shows = serverConfig.showCodes.split("\\,");
            String newVal = "";
            for (int i = 0; i < shows.length; i++) {
                newVal += "'" + shows[i] + "',";
            }

            newVal = newVal.substring(0, newVal.length() - 1);
            queryParams.put("showCodes", newVal);
        }
    }

    /**
     * Returns null both when the provider returns null and when it returns no rows, closing the
     * empty cursor; a non-null result is still open, and the caller must close it.
     */
    public static Cursor queryNonEmpty(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, ContentResolver resolver) {
        final Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

            } else {
                cursor.close();
                return null;
            }
        }

        return cursor;
    }

    /**
     * Same contract as queryNonEmpty: an empty cursor is closed and null is returned, and any
     * other cursor is left for the caller to close.
     */
    public static Cursor queryNonEmptyByArgs(String[] arg, String where, Uri uri, String[] collumns, ContentResolver resolver) {
        Cursor information = resolver.query(uri, collumns, where, arg, null);

        if (information != null) {
            if (information.getCount() > 0) {

            } else {
                information.close();
                information = null;
            }
        }

        return information;
    }

    /**
     * The value is passed as a selection argument, and the cursor is closed here whenever it is
     * non-null.
     */
    public static boolean existsByColumn(String columnVal, String columnName, Uri uri, String[] collumns, ContentResolver resolver) {
        boolean exists = false;

        Cursor information = resolver.query(uri, collumns, columnName + "=?", new String[]{columnVal}, null);
        if (information != null) {
            exists = information.getCount() > 0;
            information.close();
        }

        return exists;
    }

    public static Cursor queryByColumn(String columnVal, String columnName, Uri uri, String[] collumns, ContentResolver resolver) {
        Cursor information = resolver.query(uri, collumns, columnName + "=?", new String[]{columnVal}, null);
        if (information != null) {
            if (information.getCount() > 0) {

            } else {
                information.close();
                information = null;
            }
        }

        return information;
    }

    /**
     * Keyed by the runtime class, e.g. com.dranovio.attendee.sync2.MapsWebAction_lastUpdateId, so
     * each subclass keeps its own id.
     */
    private String lastUpdateKey() {
        return this.getClass().getName() + "_lastUpdateId";
    }

    /**
     * The finished broadcast fires only when the count lands exactly on 0, so each
     * incrementRunning needs one matching call here.
     */
    public static void decrementRunning() {
        synchronized (lock) {
            runningCount--;
            Log.e("V3", "$$$$$$$ Decrement runningWebservicescount: " + runningCount);
            if (runningCount == 0) {
                final Intent intent = new Intent("com.dranovio.attendee.NOTIFY_FINISHED_UPDATING");
                AttendeeApp.sendLocalBroadcast(intent);
            }
        }
    }

    public static boolean isRunning() {
        synchronized (lock) {
            return runningCount > 0;
        }
    }

    /**
     * The start broadcast fires only on the change from 0 to 1; both counter methods synchronize
     * on lock.
     */
    public static void incrementRunning() {
        synchronized (lock) {
            if (runningCount == 0) {
                final Intent intent = new Intent("com.dranovio.attendee.NOTIFY_START_UPDATING");
                AttendeeApp.sendLocalBroadcast(intent);
            }

            runningCount++;
            Log.e("V3", "^^^^^ Increment runningWebservicescount: " + runningCount);
        }
    }

    public String getEventId() {
        return (String) queryParams.get("eventId");
    }

    public final String getLastUpdateId() {
        return (String) queryParams.get("lastUpdateId");
    }

    protected void setEventId(String eventCode) {
        queryParams.put("eventId", eventCode);
    }

    /**
     * Returns null when nothing has been saved for this class.
     */
    public final String loadLastUpdateId() {
        final SharedPreferences sharedPref = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
        return sharedPref.getString(lastUpdateKey(), null);
    }

    /**
     * A null leaves any earlier value in queryParams unchanged.
     */
    public final void setLastUpdateId(String lastUpdateId) {

        if (lastUpdateId != null)
            queryParams.put("lastUpdateId", lastUpdateId);
    }

    /**
     * Stores the id only when one was set; commit writes it before returning.
     */
    public final void saveLastUpdateId() {

        if (getLastUpdateId() != null) {
            final SharedPreferences sharedPref = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
            final SharedPreferences.Editor eprefs = sharedPref.edit();
            eprefs.putString(lastUpdateKey(), getLastUpdateId());
            eprefs.commit();
        }
    }
}
