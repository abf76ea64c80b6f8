/*
 * Downloads the exhibitors the user has visited and writes each visit onto the matching exhibitor
 * row. For each object in the visits array, the stored exhibitor row is copied into a
 * ContentValues, the visit date and flags are merged in, and the whole row is queued as an update
 * keyed by uid. With parseJson off, the raw stream is parsed here. The queued updates run as one
 * batch. Exhibitor observers are notified only after it succeeds, and the response's updateId is
 * then saved if exhibitors are loaded.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public final class ExhibitorVisitsAction extends LoginAction {
    /**
     * Pending exhibitor updates for the response being handled; cleared after each batch attempt.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    private final ContentResolver resolver;

    public ExhibitorVisitsAction() {
        super();
        this.action = "exhibitorVisits.jsp";
        // Restoring the saved id lets the request carry the point the last stored sync reached.
        setLastUpdateId(loadLastUpdateId());
        parseJson = false;

        resolver = AttendeeApp.getAppContext().getContentResolver();

    }

    @Override
    public void onResult(Object result) {

        JsonWebServiceDao.ResponseHolder response = (JsonWebServiceDao.ResponseHolder) result;

        if (response.stream != null) {
            final JsonFactory cache = LocalDataStore.newInstance().getCache();
            Log.e("Exhibitor", " visits*****response");
            // Stays empty unless an updateId field is read.
            String updateId = "";
            try { // parse the returned file
                final JsonParser jp = cache.createParser(response.stream);
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                while (jp.nextToken() != JsonToken.END_OBJECT) { // Get the visit from the response
                    String fieldName = jp.getCurrentName();
                    jp.nextToken(); // move to value
                    if (fieldName.equals("visits")) {
                        // Each visit object is handled in turn; the loop ends at the array end or
                        // at the first element that is not an object.
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            // cv starts as a copy of the stored exhibitor row, so the queued
                            // update writes all of that row's columns back along with the merged
                            // visit fields.
                            ContentValues cv = new ContentValues();
                            String value = "";

                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String subFieldName = jp.getCurrentName();
                                jp.nextToken(); // move to value
                                if (subFieldName.equals("id")) {
                                    value = jp.getText();
                                    Log.e("Exhibitor", " visits*****" + value);

                                    // Looks up the exhibitor by uid; when no row matches, cv stays
                                    // empty and only the fields set below are written.
                                    Cursor c = queryByColumn(value, "uid", AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorColumns.PROJECTION, resolver);

                                    if (c != null) {
                                        if (c.moveToFirst()) {
                                            DatabaseUtils.cursorRowToContentValues(c, cv);
                                        }
                                    }
                                    if (c != null) {
                                        c.close();
                                    }

                                }
                                // The date merge works on the row copied for the id, so id must
                                // come before date in each visit object.
                                if (subFieldName.equals("date")) {
                                    // The server time is converted to central time before it is
                                    // compared or stored.
                                    Date currentDate = TimeUtils.toZonedDate(TimeUtils.toCentralTime(jp.getLongValue()));
                                    // visited only moves later: a stored 10:00 visit with an
                                    // incoming 11:00 is replaced, an incoming 09:00 is ignored. A
                                    // row without a visited value gets none here.
                                    if (cv.containsKey("visited") && cv.get("visited") != null) {
                                        Date existDate = TimeUtils.toZonedDate(cv.getAsLong("visited"));
                                        if (existDate == null || currentDate.after(existDate)) {
                                            cv.put("visited", TimeUtils.toCentralTime(jp.getLongValue()));
                                        }
                                    }
                                    // An empty or missing match type defaults to S; a stored one
                                    // is kept.
                                    if (TextUtils.isEmpty(cv.getAsString("matchType"))) {
                                        cv.put("matchType", "S");
                                    }
                                    cv.put("contactMe", true);

                                }
                            }
                            // dirty is set false on every queued update, including visits that
                            // carried no date.
                            cv.put("dirty", false);
                            // The update is keyed by the id read above; a visit without an id uses
                            // an empty uid in the path.
                            operations.add(ContentProviderOperation.newUpdate(AttendeeContract.ExhibitorContract.buildUidPathUri(value)).withValues(cv).build());
                        }
                    } else if (fieldName.equals("updateId")) {
                        updateId = "" + jp.getLongValue();
                    }
                }
                // An empty list skips the batch and the notification, but the update id can still
                // advance below.
                if (operations.size() > 0) {
                    try {
                        // A failed batch is logged and the list cleared. The stored update id is
                        // left as it was.
                        resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        operations.clear();
                        return;
                    }
                    operations.clear();
                    resolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null, false);
                }
                // Stored only when exhibitors are loaded; otherwise the saved id is unchanged.
                if (AttendeeApp.isExhibitorLoaded()) {
                    setLastUpdateId(updateId);
                    saveLastUpdateId();
                }

            } catch (IOException e) {
                // an unreadable response is dropped and the last update id is kept
            } finally {

                // Closes the stream whatever the parse outcome.
                try {
                    response.stream.close();
                    response.stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
