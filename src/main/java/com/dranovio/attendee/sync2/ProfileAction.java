/*
 * Downloads exhibitor and nps category lists and upserts them into the category table, keyed by
 * uid together with a type of "exh" or "nps". onResult streams the JSON reply: each "categories"
 * object and each "npsCategories" add becomes an update when a row with that uid and type exists,
 * and an insert otherwise. Each nps delete becomes a delete operation. Operations gather in the
 * shared operations list and are applied as a batch at the end of each array, so arrays already
 * committed stay committed if a later one fails. The returned updateId is saved only after the
 * whole reply parses.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract.CategoryColumns;
import com.dranovio.attendee.provider.AttendeeContract.CategoryContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ProfileAction extends WebServiceBase {

    private final ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
    /**
     * Shared by every array in onResult. Each batch clears it on success and on failure, so one
     * array's operations never carry into the next.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

/* Explanation of the constructor:
0. parseJson: switched off
1. action: holds the location of the server file that generates the response to be parsed
2. restores the updateId of the last sync unless an update is needed
 */
    public ProfileAction() {
        // With this off, onResult reads the raw response stream itself.
        parseJson = false;
        action = "exhibitorCategories.jsp";

        // The last id is restored only when getNeedsUpdate is non-null and false. When an update
        // is needed, or the flag is null, no id is restored here.
        if (AttendeeApp.getNeedsUpdate() != null && !AttendeeApp.getNeedsUpdate()) {
            setLastUpdateId(loadLastUpdateId());
        }
    }

/*Explanation: What to do on Result of the asynchronous/synchronous request.
1.  Get the inputstream from the result
2.  store the exhibitor categories from "categories"
3.  store the added nps categories and delete the deleted ones from "npsCategories"
4.  store the returned "updateId"
5.  close the stream
*/
    @Override
    public final void onResult(final Object result) {

        // A null stream skips parsing and saving the update id.
        InputStream input = ((JsonWebServiceDao.ResponseHolder)result).stream;

        // Stays empty unless an updateId field arrives, and then an empty id is saved.
        String lastUpdateId = "";

        if (input != null) {
            long start = System.currentTimeMillis();

            JsonFactory cache = LocalDataStore.newInstance().getCache();
            try {

                JsonParser jp = cache.createParser(input);
                // A reply that is not a JSON object ends in the catch, leaving the stored id and
                // the tables untouched.
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken(); // move to value
                    // categories holds an array of exhibitor category objects. Only id and name
                    // are read.
                    if (fieldName.equals("categories")) {
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {

                            ContentValues cv = new ContentValues();

                            String fId = "";
                            while (jp.nextToken() != JsonToken.END_OBJECT) {

                                String jsonField2 = jp.getCurrentName();
                                jp.nextToken(); // move to value

                                if (jsonField2.equals("id")) {
                                    fId = jp.getText();
                                    // The id becomes the uid and fixes the type as "exh". An
                                    // object without id leaves fId empty, so the lookup uses an
                                    // empty uid and the values carry no uid or type.
                                    cv.put("uid", fId);
                                    cv.put("type", "exh");
                                } else if (jsonField2.equals("name")) {
                                    cv.put("name", jp.getText());
                                }
                            }

                            // One query per category decides between update and insert. Example:
                            // id "42" already stored with type "exh" gives an update through
                            // buildCategoryTypeUri("42","exh"), while an unknown id gives an
                            // insert on CONTENT_URI.
                            Cursor cursor =contentResolver.query(CategoryContract.CONTENT_URI, CategoryColumns.PROJECTION, "uid=? AND type=? ", new String[]{fId, "exh"}, null);
                            if(cursor != null && cursor.getCount() > 0){
                                operations.add(ContentProviderOperation.newUpdate(CategoryContract.buildCategoryTypeUri(fId,"exh")).withValues(cv).build());
                            }else {
                                operations.add(ContentProviderOperation.newInsert(CategoryContract.CONTENT_URI).withValues(cv).build());
                            }
                            if(cursor != null) cursor.close();
                        }
                        // All exhibitor categories run as one batch after the array. A failure
                        // ends parsing, so the previous update id is kept.
                        if(operations.size() > 0){
                            try {
                                contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                            } catch (RemoteException | OperationApplicationException e) {
                                e.printStackTrace();
                                operations.clear();
                                throw new IOException(e);
                            }
                            operations.clear();
                            // Observers are notified only when a batch was applied.
                            contentResolver.notifyChange(CategoryContract.CONTENT_URI, null, false);
                        }
                    }else if (fieldName.equals("npsCategories")) {
                        // npsCategories is an object whose adds and deletes arrays are handled in
                        // the order they appear, each committed in its own batch.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String jsonField2 = jp.getCurrentName();
                            jp.nextToken(); // move to value

                            if (jsonField2.equals("adds")) {
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {

                                        ContentValues cv = new ContentValues();
                                        String fId = "";
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String jsonField3 = jp.getCurrentName();
                                            jp.nextToken(); // move to value

                                            if (jsonField3.equals("uid")) {
                                                fId = jp.getText();
                                                cv.put("uid", fId);
                                                cv.put("type", "nps");
                                            } else if (jsonField3.equals("name")) {
                                                cv.put("name", jp.getText());
                                            } else if (jsonField3.equals("sequence")) {
                                                // sequence is stored as an int only for nps
                                                // categories; the exhibitor rows above get no
                                                // sequence value.
                                                cv.put("sequence", jp.getIntValue());
                                            }
                                        }

                                        // The same upsert rule as for exhibitor categories, keyed
                                        // by uid with type "nps".
                                        Cursor cursor = contentResolver.query(CategoryContract.CONTENT_URI, CategoryColumns.PROJECTION, "uid=? AND type=?", new String[]{fId, "nps"}, null);
                                        if (cursor != null && cursor.getCount() > 0) {
                                            operations.add(ContentProviderOperation.newUpdate(CategoryContract.buildCategoryTypeUri(fId,"nps")).withValues(cv).build());
                                        } else {
                                            operations.add(ContentProviderOperation.newInsert(CategoryContract.CONTENT_URI).withValues(cv).build());
                                        }
                                        if(cursor != null) cursor.close();
                                    }

                                // Adds run as one batch once their array ends, with the same
                                // failure handling.
                                if(operations.size() > 0){
                                    try {
                                        contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                                    } catch (RemoteException | OperationApplicationException e) {
                                        e.printStackTrace();
                                        operations.clear();
                                        throw new IOException(e);
                                    }
                                    operations.clear();
                                    contentResolver.notifyChange(CategoryContract.CONTENT_URI, null, false);
                                }
                            } else if (jsonField2.equals("deletes")) {
                                // Each element of deletes is read as a uid in text form, and the
                                // delete Uri is built from it together with the type "nps".
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    operations.add(ContentProviderOperation.newDelete(CategoryContract.buildCategoryTypeUri(jp.getText(), "nps")).build());
                                }
                                // Deletes commit in their own batch. A failure here ends parsing
                                // after any categories and adds batches have already been applied.
                                if(operations.size() > 0){
                                    try {
                                        contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                                    } catch (RemoteException | OperationApplicationException e) {
                                        e.printStackTrace();
                                        operations.clear();
                                        throw new IOException(e);
                                    }
                                    operations.clear();
                                    contentResolver.notifyChange(CategoryContract.CONTENT_URI, null, false);
                                }
                            }
                        }
                    } else if (fieldName.equals("updateId")) {
                        lastUpdateId = "" + jp.getLongValue();
                    }
                }

                // Logs how long parsing and storing took, in milliseconds measured with
                // System.currentTimeMillis.
                Log.e("TableIndex", "Category time Taken********" + (System.currentTimeMillis() - start));

                // Reached only after the whole reply has parsed. A reply without updateId saves an
                // empty id.
                setLastUpdateId(lastUpdateId);
                saveLastUpdateId();
            } catch (IOException e) {
                // unreadable response: only the cleanup below runs
            } finally {
                // The stream is closed whether parsing succeeded or failed, and a close error is
                // only printed.
                try {
                    input.close();
                    ((JsonWebServiceDao.ResponseHolder)result).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
