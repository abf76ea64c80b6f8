/*
 * Writes appointments and sessions into the device calendar through the calendar content provider,
 * and reports each outcome to a CalendarListener. addEvent and removeEvent look the row up in the
 * app's appointment table, fall back to the session table, and hand off to addToCalendar or
 * deleteEvent. addToCalendar shifts the times, then saves straight into the device's only calendar
 * or shows a chooser of calendars. saveEvent inserts or updates the event row. The fields
 * startMillis, endMillis, eventId and calendarKey carry one add from addToCalendar into the
 * chooser's click handler and the listener calls.
 */
package com.dranovio.attendee.calendar;

import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;

import java.util.Calendar;
import java.util.TimeZone;

public final class CalendarManager {

    private final Context context;

    /**
     * May be null; every call site checks it before reporting.
     */
    public CalendarListener listener = null;

    /**
     * Icon set on the calendar chooser dialog.
     */
    public Drawable icon = null;

    /**
     * Start time after toAdjustedTime, kept so that the chooser's click handler can save it later.
     */
    long startMillis;

    long endMillis;

    /**
     * Result of the last saveEvent: a new event id after an insert, 1 after an update, negative on
     * failure.
     */
    long eventId;

    /**
     * Key passed to onEventSaved and onEventDeleted; after a direct save it also selects the
     * appointment row that gets the calendarEventId.
     */
    String calendarKey;

    public CalendarManager(final Context context) {
        this.context = context;
    }

    /**
     * Shifts an instant by the difference between fromTZ's offset and the offset of
     * TimeUtils.getTimeZone(), with both offsets taken at that instant so that daylight saving
     * applies.
     */
    public static long toAdjustedTime(final long timeInMillis, final TimeZone fromTZ) {

        final Calendar aCal = Calendar.getInstance(fromTZ);
        aCal.setTimeInMillis(timeInMillis);

        /*
         * To get a proper adjustment to milliseconds, the day of year and
         * hour/minute/second should be taken into account
		 */
        final long fromOffset = fromTZ.getOffset(aCal.getTimeInMillis()) - TimeUtils.getTimeZone().getOffset(aCal.getTimeInMillis());

        Log.d("V3","--cal strat : " + aCal.get(Calendar.YEAR) + "/" + aCal.get(Calendar.DAY_OF_MONTH) + "/" + aCal.get(Calendar.HOUR) + "/" + aCal.get(Calendar.MINUTE));

        // Example: fromTZ at UTC+2 and the app zone at UTC give fromOffset 7,200,000, so the
        // result is two hours earlier than the input.
        aCal.setTimeInMillis(aCal.getTimeInMillis()-fromOffset);

        Log.d("V3","--cal after : "+aCal.get(Calendar.YEAR)+"/"+aCal.get(Calendar.DAY_OF_MONTH)+"/"+aCal.get(Calendar.HOUR)+"/"+aCal.get(Calendar.MINUTE));

        return aCal.getTimeInMillis();
    }

    /**
     * Returns the _id of the first event row matching the selection. It returns -1 when no
     * provider client can be acquired (after onSaveFailed), -4 when the query finds no rows, and 0
     * when the cursor is null or any exception is thrown.
     */
    private long queryEventId(final String selection, final String[] args) {
        try {
            long eventId = 0;
            final Uri uri = getEventsUri();

            final ContentProviderClient providerClient = context.getContentResolver().acquireContentProviderClient(uri);

            if(providerClient == null) {
                if (listener != null)
                    listener.onSaveFailed();
                return -1;
            }
            // The client is acquired only to check that the calendar provider exists; it is
            // released before the query, which goes through the resolver.
            providerClient.release();

            final String[] projection = new String[] {
                    "_id",
            };
            final Cursor cursor = context.getContentResolver().query(uri, projection, selection, args, null);


            if (cursor != null) {
                if (cursor.moveToFirst())
                    eventId = cursor.getLong(0);
                else
                    eventId = -4;

                try {
                    cursor.close();
                }
                catch (final Exception ignored) {

                }
            }

            return eventId;
        }
        catch (final Exception ignored) {
            return 0;
        }
    }

    /**
     * The provider authority is "com.android.calendar" when SDK_INT is above 7 and "calendar"
     * below that; getEventsUri makes the same choice.
     */
    public static Uri getCalendarsUri() {
        return Uri.parse(String.format("content://%s/calendars", ((Build.VERSION.SDK_INT > 7) ? "com.android.calendar" : "calendar")));
    }

    private static Uri getEventsUri() {
        return Uri.parse(String.format("content://%s/events", ((Build.VERSION.SDK_INT > 7) ? "com.android.calendar" : "calendar")));
    }

    /**
     * Adds the appointment with this _id and uid to the calendar, keyed by the id; the outcome goes
     * to the listener.
     */
    public void addEvent(String appointmentId, String uid) {
        // If this first query returns a null cursor, the session fallback is skipped and the save
        // fails below.
        Cursor c = context.getContentResolver().query(AttendeeContract.AppointmentContract.CONTENT_URI,
                AttendeeContract.AppointmentContract.PROJECTION, "_id=?", new String[]{appointmentId}, null);
        String key = appointmentId;
        String titleColumn = "title";
        // A session card passes its session row's _id and uid: with no such appointment (none with
        // that _id, or one with another uid), the session is added, keyed by its uid, under which
        // onEventSaved looks sessions up.
        if (c != null && (!c.moveToFirst() || uid != null && !uid.equals(c.getString(c.getColumnIndex("uid"))))) {
            c.close();
            c = context.getContentResolver().query(AttendeeContract.SessionContract.CONTENT_URI,
                    AttendeeContract.SessionContract.PROJECTION, "_id=?", new String[]{appointmentId}, null);
            key = null;
            titleColumn = "name";
        }
        // This is reached when the chosen table has no row with that _id, so onSaveFailed is sent
        // and nothing is written.
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            if (listener != null) {
                listener.onSaveFailed();
            }
            return;
        }
        try {
            // The stored calendar event id becomes saveEvent's eventId: a positive value updates
            // that event, while 0 or less inserts a new one.
            long calendarEventId = c.getLong(c.getColumnIndex("calendarEventId"));
            // Appointments are keyed by appointmentId and sessions by their uid; the description
            // is empty, there is no outer dialog, and the times are read in the zone from
            // AttendeeApp.getTimeZoneId().
            addToCalendar(key != null ? key : c.getString(c.getColumnIndex("uid")), c.getString(c.getColumnIndex(titleColumn)), "",
                    c.getString(c.getColumnIndex("location")), c.getLong(c.getColumnIndex("dateTime")),
                    c.getLong(c.getColumnIndex("endDateTime")), TimeZone.getTimeZone(AttendeeApp.getTimeZoneId()),
                    null, calendarEventId);
        } finally {
            // addToCalendar has copied every value it needs before returning, so closing here does
            // not affect the chooser, which reads only the calendars cursor.
            c.close();
        }
    }

    /** Removes the calendar event of the appointment with this _id and uid. */
    public int removeEvent(String appointmentId, String uid) {
        // Returns deleteEvent's result: 1 if the calendar event was deleted, -3 otherwise. If no
        // matching row is found, calendarEventId stays 0 and is passed on as the id.
        Cursor c = context.getContentResolver().query(AttendeeContract.AppointmentContract.CONTENT_URI,
                AttendeeContract.AppointmentContract.PROJECTION, "_id=?", new String[]{appointmentId}, null);
        String key = appointmentId;
        // A session card's _id and uid, as in addEvent.
        if (c != null && (!c.moveToFirst() || uid != null && !uid.equals(c.getString(c.getColumnIndex("uid"))))) {
            c.close();
            c = context.getContentResolver().query(AttendeeContract.SessionContract.CONTENT_URI,
                    AttendeeContract.SessionContract.PROJECTION, "_id=?", new String[]{appointmentId}, null);
            key = null;
        }
        long calendarEventId = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                calendarEventId = c.getLong(c.getColumnIndex("calendarEventId"));
                if (key == null) {
                    key = c.getString(c.getColumnIndex("uid"));
                }
            }
            c.close();
        }
        return deleteEvent(calendarEventId, key);
    }

    /**
     * Deletes only an event whose row exists and is not marked deleted=1. Every failure of
     * queryEventId (0, -1 or -4), and a delete that removes no rows, comes back as -3.
     */
    public int deleteEvent(final long eventId,String key) {
        final Uri uri = getEventsUri();

        this.calendarKey = key;

        final long deletedEventId = queryEventId("deleted!=1 AND _id=?", new String[] { Long.toString(eventId) });

        if (deletedEventId > 0) {
            final Uri eUri = ContentUris.withAppendedId(uri, deletedEventId);

            final int deletedRows = (deletedEventId != 0) ? context.getContentResolver().delete(eUri, null, null) : 0;

            if (deletedRows > 0) {
                if (listener != null)
                    listener.onEventDeleted(calendarKey);
                return 1;
            }

            return -3;
        }

        return -3;
    }

    /**
     * Inserts a new event when eventId is 0 or less and returns its id, or -2 if the insert
     * returns null. Otherwise it updates events/eventId and returns 1, or -2 if no row changed;
     * the update path returns 1, not the event id.
     */
    public long saveEvent(final String calendarId,
                          final String title,
                          final String description,
                          final String eventLocation,
                          final long startMillis,
                          final long endMillis,
                          final TimeZone timeZone,
                          final long eventId) {
        final Uri uri = getEventsUri();

        if (eventId <= 0) {
            final ContentValues m = new ContentValues();

            m.put("calendar_id", calendarId);
            m.put("title", title);
            m.put("description", description);
            m.put("eventLocation", eventLocation);
            // The transparency column is written only when SDK_INT is below 14.
            if (Build.VERSION.SDK_INT < 14)
                m.put("transparency", 0);
            m.put("dtstart", startMillis);
            m.put("dtend", endMillis);

            Log.v("V3","Calendar startTime: "+startMillis);
            Log.v("V3","Calendar endTime: "+endMillis);
            m.put("eventTimezone", timeZone.getID());
            final Uri savedEvent = context.getContentResolver().insert(uri, m);

            if (savedEvent == null)
                return -2;
            Log.d("CALDEBUG", savedEvent.toString());
            // The new row id is the last path segment of the returned URI; for example,
            // .../events/42 gives 42.
            long earlyEventId = Long.parseLong(savedEvent.getLastPathSegment());
            Log.d("CALDEBUG", "EventId: " + earlyEventId);
            return earlyEventId;
        }
        else {
            final Uri eUri = ContentUris.withAppendedId(uri, eventId);

            final ContentValues m = new ContentValues();

            m.put("calendar_id", calendarId);
            m.put("title", title);
            m.put("description", description);
            m.put("eventLocation", eventLocation);
            if (Build.VERSION.SDK_INT < 14)
                m.put("transparency", 0);
            m.put("dtstart", startMillis);
            m.put("dtend", endMillis);

            Log.v("V3","Calendar startTime: "+startMillis);
            Log.v("V3","Calendar endTime: "+endMillis);
            m.put("eventTimezone", timeZone.getID());

            final int updatedEvent = context.getContentResolver().update(eUri, m, null, null);

            if (updatedEvent <= 0)
                return -2;
            Log.d("CALDEBUG", eUri.toString());
            return 1;
        }
    }

    /**
     * Shifts both times with toAdjustedTime and stores them with the key in fields, then lists the
     * device calendars. With exactly one calendar it saves at once and returns saveEvent's result;
     * otherwise it shows a chooser and returns before any save.
     */
    public long addToCalendar(String key, final String title, final String description,
                              final String location, final long startTime, final long endTime,
                              final TimeZone timeZone, final AlertDialog dialog, long eventId) {
        startMillis = toAdjustedTime(startTime, timeZone);
        endMillis = toAdjustedTime(endTime, timeZone);
        calendarKey = key;
        final Uri uri = getCalendarsUri();
        // Below SDK 14 the calendar name column is displayName; from SDK 14 on it is
        // calendar_displayName.
        final String displayName = (android.os.Build.VERSION.SDK_INT < 14) ? "displayName" : "calendar_displayName";
        final String[] projection = new String[] { "_id", displayName };

        //noinspection UnclosedCloseable
        final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        // The cursor stays open while the chooser list below reads its rows; dismissing the
        // chooser closes it.
        if (cursor == null) {
            if (listener != null)
                listener.onSaveFailed();

            return -1;
        }
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            String calId = cursor.getString(cursor.getColumnIndex("_id"));
            cursor.close();
            // The passed eventId decides between update and insert.
            this.eventId = saveEvent(calId, title, description, location, startMillis, endMillis, timeZone, eventId);
            // A result of 0 triggers neither callback, and every callback here requires a
            // listener.
            if(listener!=null && this.eventId < 0)
                listener.onSaveFailed();
            else if(listener!=null && this.eventId>0) {
                listener.onEventSaved(this.eventId, calendarKey);
                // Writing calendarEventId back to the appointment row happens only on this direct
                // path with a listener set, and on a separate thread. It stores the field's value
                // at the time the thread runs.
                final Thread updateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        values.put("calendarEventId", CalendarManager.this.eventId);
                        AttendeeApp.getAppContext().getContentResolver().update(AttendeeContract.AppointmentContract.buildUidUri(calendarKey), values, null, null);
                    }
                });
                updateThread.start();
            }
            return this.eventId;

        } else { // No single calendar: let the user choose one
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(icon);
            builder.setInverseBackgroundForced(true).setTitle("Choose Calendar To Add To");

            // Final copy of the passed event id for the click handler, so that the saved event is
            // updated when the id is positive.
            final long eventId3 = eventId;

            // The rows of the calendars cursor are the choices, labelled by the display name
            // column, with none preselected (-1).
            builder.setSingleChoiceItems(cursor, -1, displayName, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    // which is the row position of the clicked item, so moving the cursor there
                    // selects that calendar's _id.
                    cursor.moveToPosition(which);
                    final int idCol = cursor.getColumnIndex("_id");
                    final String id = cursor.getString(idCol);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // The id is read before this dismiss, because dismissing runs onDismiss, which
                    // closes the cursor.
                    dialogInterface.dismiss();
                    CalendarManager.this.eventId = saveEvent(id, title, description, location, startMillis, endMillis, timeZone, eventId3);

                    if(listener!=null && CalendarManager.this.eventId < 0)
                        listener.onSaveFailed();
                    else if(listener!=null && CalendarManager.this.eventId>0) {
                        listener.onEventSaved(CalendarManager.this.eventId, calendarKey);
                    }
            }
            });

            final AlertDialog calendarDialog = builder.create();
            calendarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    // Closes the calendars cursor whether the user picked a calendar or cancelled.
                    cursor.close();
                }
            });
            calendarDialog.show();

            // This returns before the user picks, so the value comes from an earlier save (0 if
            // none); the outcome of this save reaches only the listener.
            return this.eventId;
        }


    }





}
