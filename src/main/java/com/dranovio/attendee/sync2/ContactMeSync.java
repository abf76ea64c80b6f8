/*
 * Starts from the last saved update id and reads the reply as a stream of JSON tokens. Each object
 * in the contactMEs array becomes one update of an exhibitor row, keyed by its id, that sets the
 * contact-me date, flag and match type. The updates of an array go to the provider as one batch
 * when the array ends. The reply's updateId is stored only after the whole reply has been read and
 * only if no batch failed, so a failed run asks again from the old id.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ContactMeSync extends LoginAction {

    private final ContentResolver contentResolver;
    /**
     * Operations for one contactMEs array; emptied after each batch so a later array starts fresh.
     */
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
    /**
     * Static, so one value is shared by every instance: each constructor resets it and parsing an
     * updateId field sets it.
     */
    private static boolean updateIdReceived;

    public ContactMeSync() {
        action = "exhContactME.jsp";
        // The stored id is loaded when the object is built, before any result arrives.
        setLastUpdateId(loadLastUpdateId());
        parseJson = false;
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        updateIdReceived = false;
    }

    @Override
    public void onResult(final Object result) {
        // A null result or a reply without a stream leaves the data and the stored update id as
        // they were.
        if (result == null) return;
        JsonWebServiceDao.ResponseHolder response = (JsonWebServiceDao.ResponseHolder) result;
        final InputStream responseStream = response.stream;

        if (responseStream == null) return;

        // onResult parses response.stream itself, token by token, with a parser made by this
        // factory.
        final JsonFactory factory = LocalDataStore.newInstance().getCache();

        try {
            final JsonParser parser = factory.createParser(responseStream);
            // A reply that is not a JSON object goes to the IOException handler, so nothing is
            // written and no id is saved.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }
            Long contactMeDate;
		    String id;
            ContentValues values;
            // Stays empty if the reply has no updateId field, and that empty value is what a
            // successful run saves.
            String updateId = "";
            // Set by either batch exception; its only effect is to stop the update id from being
            // saved.
            boolean batchFailed = false;
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                final String fieldName = parser.getCurrentName();
                // Move to value, or START_OBJECT/START_ARRAY
                parser.nextToken();

                if (fieldName.equals("contactMEs")) {
                    // Walks the array's elements; the loop also stops at the first element that is
                    // not an object.
                    while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                        // Reset for each element so values from the previous contact never reach
                        // the next update.
                        id = null;
                        values = new ContentValues();
                        contactMeDate = null;
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            final String innerFieldName = parser.getCurrentName();
                            // Move to value, or START_OBJECT/START_ARRAY
                            parser.nextToken();
                            if (innerFieldName.equals("id")) {
                                id = parser.getText();
                            } else if(innerFieldName.equals("date")) {
                                // The server date is converted with TimeUtils.toCentralTime before
                                // it is stored; the flag and match type are set only when a date
                                // is present, so an element without a date gives an update with no
                                // values.
                                contactMeDate = parser.getLongValue();
                                values.put("contactMeDate", TimeUtils.toCentralTime(contactMeDate));
                                values.put("contactMe", 1);
                                values.put("matchType", "S");
                            }
                        }
                        // One update per element, addressed by its exhibitor id; no row is
                        // inserted here.
                        pendingOperations.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(id)).withValues(values).build());
                    }
                    // A failed batch is logged and keeps the previous update id. The list is still
                    // cleared and observers are still notified.
                    if (pendingOperations.size() > 0) {
                        try {
                            // All updates of the array reach the provider in a single applyBatch
                            // call.
                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            batchFailed = true;
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                            batchFailed = true;
                        }
                        pendingOperations.clear();
                        // Observers of the exhibitor URI are told once per array rather than once
                        // per row.
                        contentResolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                    }
                } else if (fieldName.equals("updateId")) {
                    updateIdReceived = true;
                    // Read as a number and turned into text, since the last update id is handled
                    // as a string.
                    updateId = "" + parser.getLongValue();
                }
            }
            // Runs after the whole object is read, so updateId may come before or after contactMEs
            // in the reply.
            if (!batchFailed) {
                setLastUpdateId(updateId);
                saveLastUpdateId();
            }
        } catch (final IOException e) {
            // Parsing stops here; the streams are closed below
        } finally {
            try {
                responseStream.close();
                response.stream.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
