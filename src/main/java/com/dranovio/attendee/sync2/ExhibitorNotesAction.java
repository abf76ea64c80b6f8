/*
 * Downloads exhibitor note changes and mirrors them into the local content provider. The
 * constructor sets the endpoint, restores the last update id and turns off built-in JSON parsing,
 * so onResult gets the raw stream and reads it token by token. Each object in the changes array
 * can yield an exhibitor flag update, and always yields a note insert or update. These go into the
 * operations list and are applied as one batch. After a successful batch, exhibitor and note
 * observers are notified and, once exhibitors are loaded, the response's updateId is saved for the
 * next request.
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
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorNoteColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorNoteContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.util.ArrayList;

public final class ExhibitorNotesAction extends LoginAction {

    /**
     * Pending provider operations for the response being handled; cleared after each batch attempt
     * and after a parse failure, so a later response starts from an empty list.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private final ContentResolver resolver;

    public ExhibitorNotesAction() {
        super();
        this.action = "exhibitorNotes.jsp";
        // Restoring the saved id here lets the request carry the point the last stored sync
        // reached.
        setLastUpdateId(loadLastUpdateId());
        // With parseJson off, the result passed to onResult is a response holder whose raw stream
        // is parsed below.
        parseJson = false;
        resolver = AttendeeApp.getAppContext().getContentResolver();

    }

    @Override
    public void onResult(Object result) {

        JsonWebServiceDao.ResponseHolder response = (JsonWebServiceDao.ResponseHolder) result;

        if (response.stream != null) {

            final JsonFactory cache = LocalDataStore.newInstance().getCache();
            // Stays empty unless an updateId field is read; whatever it holds is what gets stored
            // at the end.
            String updateId = "";
            try { // parse the returned file
                final JsonParser jp = cache.createParser(response.stream);

                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken(); // move to value
                    if (fieldName.equals("changes")) {
                        // Handles change objects one by one; the loop ends at the array end or at
                        // the first element that is not an object.
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            // Holds the trimmed uid; it stays empty for a change without a uid
                            // field.
                            String value = "";
                            ContentValues eValue = new ContentValues();
                            ContentValues nValue = new ContentValues();
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String subFieldName = jp.getCurrentName();
                                jp.nextToken(); // move to value
                                if (subFieldName.equals("uid")) {
                                    // The trimmed uid is both the note's exhibitorUid and the path
                                    // key for the exhibitor and note URIs below.
                                    value = jp.getText().trim();
                                    nValue.put("exhibitorUid", value);
                                } else if (subFieldName.equals("content")) {
                                    // The note flag is set only when the change carries content. A
                                    // change with just a uid sends no exhibitor update.
                                    eValue.put("isNoteAdded", true);
                                    nValue.put("body", jp.getText().trim());
                                }
                            }
                            // For each change, any exhibitor update comes before the note
                            // operation, so batch results follow the order of the entries.
                            if (eValue.size() > 0) {
                                operations.add(ContentProviderOperation.newUpdate(
                                        com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract.buildUidPathUri(value)).withValues(eValue).build());
                            }
                            // Chooses update or insert from the stored notes: for uid ABC with an
                            // existing note row, the note URI for ABC is updated, otherwise a new
                            // note row is inserted with exhibitorUid ABC.
                            boolean isExist = existsByColumn(value, "exhibitorUid",
                                    ExhibitorNoteContract.CONTENT_URI, ExhibitorNoteColumns.PROJECTION, resolver);
                            if (isExist) {
                                operations.add(ContentProviderOperation.newUpdate(
                                        ExhibitorNoteContract.buildExhibitorUidUri(value)).withValues(nValue)
                                        .build());
                            } else {
                                operations.add(ContentProviderOperation.newInsert(
                                        ExhibitorNoteContract.CONTENT_URI).withValues(nValue).build());
                            }
                        }
                    } else if (fieldName.equals("updateId")) {
                        // The id is read as a long and kept as its decimal text.
                        updateId = "" + jp.getLongValue();
                    }
                }

                // With no operations the provider is not touched and nothing is notified, but the
                // update id below can still advance.
                if (operations.size() > 0) {
                    try {
                        // A failed batch is logged and dropped, and the update id is kept so the
                        // changes are fetched again.
                        resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        operations.clear();
                        return;
                    }
                    operations.clear();
                    // Passing false for syncToNetwork lets observers refresh without asking for an
                    // upload of these changes.
                    resolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null, false);
                    resolver.notifyChange(ExhibitorNoteContract.CONTENT_URI, null, false);
                }

                // The update id is stored only when exhibitors are already loaded; otherwise the
                // next request again starts from the previously saved id.
                if (AttendeeApp.isExhibitorLoaded()) {
                    setLastUpdateId(updateId);
                    saveLastUpdateId();
                }

            } catch (IOException e) {
                // an unreadable response is dropped and the last update id is kept
                operations.clear();
            } finally {

                // Runs whether parsing succeeded, failed or returned early after a failed batch.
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
