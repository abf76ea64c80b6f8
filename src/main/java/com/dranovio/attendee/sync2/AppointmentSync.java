/*
 * Mirrors the attendee's appointment list from a streamed JSON response into the local content
 * provider. onResult walks the top-level object with a Jackson parser. exhAppt entries become
 * appointment inserts or updates, plus an inbox message when the status changes to a value from 2
 * through 6. psnAppt entries become appointment inserts or updates only. Each of those two arrays
 * is written with one applyBatch call and change notifications, using the shared operations list,
 * which is emptied after each batch. Once the whole object is read, the new update id is stored,
 * and a broadcast goes out if any appointment object was parsed.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.model.AppointmentStatus;
import com.dranovio.attendee.provider.AttendeeContract.AppointmentColumns;
import com.dranovio.attendee.provider.AttendeeContract.AppointmentContract;
import com.dranovio.attendee.provider.AttendeeContract.BroadcastMessageContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class AppointmentSync extends LoginAction {

    /**
     * Pending provider operations for the array section being parsed. The list is cleared after
     * each applyBatch, whether it succeeds or fails, so one section's rows never carry into the
     * next batch.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private final ContentResolver resolver;

    /**
     * Static, so every instance shares it. The constructor sets it false, and onResult sets it
     * true at its end, including when the result is null.
     */
    private static boolean processed;
    /**
     * Static and shared by all instances. It is reset to false at the start of every exhAppt
     * object and set when that object's status differs from the stored one.
     */
    private static boolean notifyStatusChanges;

    /**
     * Sets up the request: the appointmentsList.jsp action, the stored update id and parseJson
     * off. onResult then reads the response stream out of a ResponseHolder itself.
     */
    public AppointmentSync() {
        resolver = AttendeeApp.getAppContext().getContentResolver();
        this.action = "appointmentsList.jsp";
        setLastUpdateId(loadLastUpdateId());
        parseJson = false;
        this.processed = false;
    }

    /**
     * Expects a ResponseHolder whose stream holds one JSON object with updateId, adds, exhAppt and
     * psnAppt fields; other names fall through the switch. Any IOException, including a failed
     * batch, stops parsing and leaves the stored update id unchanged, but a section already
     * applied stays written. The stream is closed in the finally block.
     */
    @Override
    public final void onResult(final Object object) {

        if (object != null) {
            boolean exhAppointmentsProcessed = false;
            boolean attendeeSessionsProcessed = false;
            // These times are declared outside the per-object loops. An appointment without
            // start_date or end_date therefore reuses the previous object's value in its inbox
            // message, and psnAppt also overwrites startDateTimeZone.
            long startDateTimeZone = 0L;
            long endDateTimeZone = 0L;
            final JsonFactory factory = LocalDataStore.newInstance().getCache();
            try {
                final JsonParser jp = factory.createParser(((ResponseHolder) object).stream);
                //load a new UpdateId as we parse
                String newUpdateId = "";
                // Anything other than an object at the top, including an empty stream, ends in an
                // IOException caught below. In that case no rows are written and the update id
                // stays as it was.
                if(jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                // Each pass reads a FIELD_NAME, and one nextToken moves onto its value. Each case
                // must leave the parser on the last token of that value, so the next nextToken
                // lands on the following field name.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken(); // move from field name to field value
                    switch (fieldName) {
                        case "updateId":
                            // The id is read as a number and kept as text, e.g. 42 becomes "42".
                            // If the field is absent, newUpdateId stays empty, and that empty
                            // value is what gets stored.
                            final int n = jp.getIntValue();
                            newUpdateId = "" + n;
                            break;
                        // The adds array is read past without use. The loop stops at the first
                        // END_ARRAY token, so it consumes a flat array of values.
                        case "adds":
                            // skip the array contents
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                            }
                            break;
                        case "exhAppt":
                            // Reads one appointment object per pass. The loop ends at the closing
                            // bracket or at the first element that is not an object.
                            while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                final ContentValues appointmentValues = new ContentValues();
                                // Each appointment is assumed new until the uid lookup finds a
                                // stored row. existingStatus stays 0 unless that row is found.
                                boolean isNewExhibitorAppointment = true;
                                String appointmentUid = null;
                                String dateString = null;
                                int status = 0;
                                int existingStatus = 0;
                                String exhibitorUid = null;
                                notifyStatusChanges = false;
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    // Set on the first field of any object, so an empty {} does
                                    // not count here. It still leads to an insert with no values.
                                    exhAppointmentsProcessed = true;
                                    final String identifierName = jp.getCurrentName();
                                    jp.nextToken();
                                    switch(identifierName) {
                                        case "uid":
                                            appointmentUid = jp.getText();
                                            appointmentValues.put("uid",appointmentUid);
                                            // The lookup runs when uid is read, so
                                            // isNewExhibitorAppointment and existingStatus only
                                            // hold for fields that come after it. A status parsed
                                            // before uid is compared against 0.
                                            final Cursor c = queryByColumn(appointmentUid,"uid", AppointmentContract.CONTENT_URI, AppointmentColumns.PROJECTION, resolver);
                                            if(c != null) {
                                                if(c.getCount() > 0 && c.moveToFirst()) {
                                                    existingStatus = c.getInt(c.getColumnIndex("status"));
                                                    isNewExhibitorAppointment = false;
                                                }
                                                c.close();
                                            }
                                            appointmentValues.put("dirty",false);
                                            break;
                                        case "exhibitor":
                                            exhibitorUid = jp.getText();
                                            appointmentValues.put("exhibitorUid",exhibitorUid);
                                            break;
                                        case "apptType":
                                            appointmentValues.put("type",jp.getText());
                                            break;
                                        case "start_date":
                                            // The epoch-millis value passes through
                                            // TimeUtils.toCentralTime before it is stored.
                                            // getValueAsLong yields 0 for a value it cannot read
                                            // as a long, rather than throwing.
                                            startDateTimeZone = TimeUtils.toCentralTime(jp.getValueAsLong());
                                            appointmentValues.put("dateTime",startDateTimeZone);
                                            Date startDate = TimeUtils.toZonedDate(startDateTimeZone);
                                            // A new formatter is made per value and set to the
                                            // TimeUtils zone, so the stored day text matches the
                                            // stored time. Locale.US with this pattern gives a
                                            // short weekday, short month, two-digit day and
                                            // four-digit year.
                                            SimpleDateFormat formatter = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
                                            formatter.setTimeZone(TimeUtils.getTimeZone());
                                            dateString = formatter.format(startDate);
                                            appointmentValues.put("dateString", dateString);
                                            break;
                                        case "end_date":
                                            endDateTimeZone = TimeUtils.toCentralTime(jp.getValueAsLong());
                                            appointmentValues.put("endDateTime",endDateTimeZone);
                                            break;
                                        case "location":
                                            appointmentValues.put("location",jp.getText());
                                            break;
                                        case "status":
                                            // The literal UNKNOWN, in any case, leaves status out
                                            // of the values, so an update keeps the stored status
                                            // and no message is made. Any other non-numeric text
                                            // throws NumberFormatException, which the IOException
                                            // handler below does not catch.
                                            if(!jp.getText().equalsIgnoreCase("UNKNOWN")) {
                                                status = Integer.parseInt(jp.getText());
                                                // For a new appointment existingStatus is 0, so any
                                                // nonzero status counts as a change and clears
                                                // hidden and read.
                                                if (existingStatus != status) {
                                                    // set hidden and read to false if the status changes
                                                    appointmentValues.put("hidden", false);
                                                    appointmentValues.put("read", false);
                                                    // and announce the new status in the inbox below
                                                    notifyStatusChanges = true;
                                                }
                                                appointmentValues.put("status", status);
                                            }
                                            break;
                                    }
                                }
                                // An object with no uid field is inserted, because the lookup
                                // never ran. An update targets the uid-based URI, so only the
                                // matching row changes.
                                if(isNewExhibitorAppointment) {
                                    operations.add(ContentProviderOperation.newInsert(AppointmentContract.CONTENT_URI).withValues(appointmentValues).build());
                                    Log.e("Appointments","Adding new exh appt: "+appointmentUid);
                                } else {
                                    operations.add(ContentProviderOperation.newUpdate(AppointmentContract.buildUidUri(appointmentUid)).withValues(appointmentValues).build());
                                }
                                // Add a notification message to the inbox for appointment status updates
                                if ( notifyStatusChanges && status >= 2 && status <= 6 ) {
                                    // Reached only for a status from 2 through 6 that changed in
                                    // this object. For example, stored 1 with incoming 3
                                    // qualifies, while incoming 3 over stored 3 does not.
                                    final ContentValues broadcastMessageValues = new ContentValues();
                                    // The message uid joins the appointment uid and the status,
                                    // e.g. A12 with status 3 gives A123. Each status of an
                                    // appointment thus has one message, and a repeat of that
                                    // status updates it instead of adding another.
                                    broadcastMessageValues.put("uid",appointmentUid + status);
                                    broadcastMessageValues.put("subject","Appointment Status Update");
                                    String exhibitorName = "";
                                    // The exhibitor name comes from the local exhibitor table.
                                    // With no exhibitor field or no matching row, the name stays
                                    // empty.
                                    final Cursor c = queryByColumn(exhibitorUid,"uid", ExhibitorContract.CONTENT_URI, ExhibitorContract.PROJECTION, resolver);
                                    if(c != null) {
                                        if (c.getCount() > 0 && c.moveToFirst()) {
                                            exhibitorName = c.getString(c.getColumnIndex("name"));
                                        }
                                        c.close();
                                    }
                                    final StringBuilder body = new StringBuilder();
                                    // The body joins exhibitor name, date text, time range with
                                    // zone name, and status text, separated by <br/>. If the
                                    // object had no start_date, dateString is null and append
                                    // writes the text null.
                                    body.append(exhibitorName).append("<br/>").append(dateString).append("<br/>");
                                    body.append(TimeUtils.formatTime(AttendeeApp.getAppContext(), startDateTimeZone)).append(" - ").append(TimeUtils.formatTime(AttendeeApp.getAppContext(), endDateTimeZone)).append(" " + TimeUtils.getZoneDisplayName(startDateTimeZone)).append("<br/>");
                                    body.append(AppointmentStatus.getStatusText(status));
                                    broadcastMessageValues.put("body",body.toString());
                                    broadcastMessageValues.put("dateTime",startDateTimeZone);
                                    broadcastMessageValues.put("read",false);
                                    // Each message is marked unread and dirty. archived is only
                                    // set on insert, so an existing message keeps its archived
                                    // flag.
                                    broadcastMessageValues.put("dirty",true);
                                    if(existsByColumn(appointmentUid + status,"uid", BroadcastMessageContract.CONTENT_URI, BroadcastMessageContract.PROJECTION, resolver)) {
                                        operations.add(ContentProviderOperation.newUpdate(BroadcastMessageContract.buildUidUri(appointmentUid + status)).withValues(broadcastMessageValues).build());
                                    } else {
                                        broadcastMessageValues.put("archived",false);
                                        operations.add(ContentProviderOperation.newInsert(BroadcastMessageContract.CONTENT_URI).withValues(broadcastMessageValues).build());
                                    }

                                }
                            }
                            // Runs once per array section. A failed batch ends parsing, so the
                            // previous update id is kept.
                            if(operations.size() > 0) {
                                try {
                                    // Every queued operation goes to the provider authority in one
                                    // applyBatch call. On success the list is cleared, and
                                    // observers of the exhibitor and appointment tables are
                                    // notified with syncToNetwork false.
                                    resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                                } catch (RemoteException|OperationApplicationException ex) {
                                    ex.printStackTrace();
                                    // The list is cleared before rethrowing, so a failed batch
                                    // leaves nothing queued for later use of this instance.
                                    operations.clear();
                                    throw new IOException(ex);
                                }
                                operations.clear();
                                resolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                                resolver.notifyChange(AppointmentContract.CONTENT_URI, null, false);
                            }
                            break;
                        case "psnAppt":
                            // Personal appointments are handled like exhAppt ones but without
                            // status-change tracking or inbox messages. Here the stored row is
                            // looked up only after the whole object has been read.
                            while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                // Set as soon as an object starts, so even an empty object counts
                                // toward the broadcast.
                                attendeeSessionsProcessed = true;
                                final ContentValues appointmentValues = new ContentValues();
                                // Starts empty rather than null, so an object with no uid is
                                // looked up by an empty uid.
                                String appointmentUid = "";
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    final String appointmentField = jp.getCurrentName();
                                    jp.nextToken();
                                    switch (appointmentField) {
                                        case "uid":
                                            appointmentUid = jp.getText();
                                            appointmentValues.put("uid",appointmentUid);
                                            // N/A is written as the location alongside every uid,
                                            // since no location field is read in this section.
                                            appointmentValues.put("location","N/A");
                                            appointmentValues.put("dirty",false);
                                            break;
                                        case "title":
                                            appointmentValues.put("title",jp.getText());
                                            break;
                                        case "desc":
                                            appointmentValues.put("description",jp.getText());
                                            break;
                                        case "status":
                                            if(!jp.getText().equalsIgnoreCase("UNKNOWN")) {
                                                // Same rule as in exhAppt: UNKNOWN leaves status
                                                // out, and other non-numeric text throws
                                                // NumberFormatException, which is not caught as an
                                                // IOException.
                                                appointmentValues.put("status", Integer.parseInt(jp.getText()));
                                            }
                                            break;
                                        case "start_date":
                                            // getLongValue, unlike the getValueAsLong used in
                                            // exhAppt, throws a parse error for a non-numeric
                                            // token. That error is an IOException and ends the
                                            // whole sync.
                                            startDateTimeZone = TimeUtils.toCentralTime(jp.getLongValue());
                                            appointmentValues.put("dateTime",startDateTimeZone);
                                            Date startDate = TimeUtils.toZonedDate(startDateTimeZone);
                                            SimpleDateFormat formatter = new SimpleDateFormat("E, MMM dd, yyyy", Locale.US);
                                            formatter.setTimeZone(TimeUtils.getTimeZone());
                                            appointmentValues.put("dateString", formatter.format(startDate));
                                            break;
                                        case "end_date":
                                            appointmentValues.put("endDateTime",TimeUtils.toCentralTime(jp.getLongValue()));
                                            break;
                                        case "apptType":
                                            appointmentValues.put("type",jp.getText());
                                            break;
                                    }
                                }
                                //check if we have this appointment locally first
                                boolean newAppointment = false;
                                // A missing cursor or zero rows both lead to an insert. One or
                                // more matching rows lead to an update by uid.
                                final Cursor c = queryByColumn(appointmentUid,"uid", AppointmentContract.CONTENT_URI, AppointmentColumns.PROJECTION, resolver);
                                if(c != null) {
                                    if (c.getCount() > 0) {
                                        operations.add(ContentProviderOperation.newUpdate(AppointmentContract.buildUidUri(appointmentUid)).withValues(appointmentValues).build());
                                    } else {
                                        newAppointment = true;
                                    }
                                    c.close();
                                } else {
                                    newAppointment = true;
                                }
                                if(newAppointment) {
                                    operations.add(ContentProviderOperation.newInsert(AppointmentContract.CONTENT_URI).withValues(appointmentValues).build());
                                }
                            }
                            if(operations.size() > 0) {
                                try {
                                    resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                                } catch (RemoteException|OperationApplicationException ex) {
                                    ex.printStackTrace();
                                    operations.clear();
                                    throw new IOException(ex);
                                }
                                operations.clear();
                                // Only the appointment table is notified here, as this section
                                // writes no exhibitor or message rows.
                                resolver.notifyChange(AppointmentContract.CONTENT_URI, null, false);
                            }
                            break;
                    }
                }
                // Reached only if every section parsed and applied without an IOException. An
                // empty newUpdateId is stored as is.
                setLastUpdateId(newUpdateId);
                saveLastUpdateId();
            } catch (IOException e) {
                // unreadable response; the stream is closed below
            } finally {
                try {
                    ((ResponseHolder) object).stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The flags are read after the try, so a broadcast goes out even when a later section
            // failed, as long as an earlier object was parsed.
            if(exhAppointmentsProcessed || attendeeSessionsProcessed) {
                AttendeeApp.getAppContext().sendBroadcast(new Intent("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED"));
            }
        }
        // Also runs for a null result or a failed parse. A NumberFormatException from a status
        // skips this line, because it propagates out of the method.
        this.processed = true;
    }
}
