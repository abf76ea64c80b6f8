/*
 * Parses a streamed JSON response of flag changes and applies them as one content-provider batch.
 * Each change entry goes to the exhibitor row with its uid, or, when no exhibitor has that uid, to
 * the session with that uid instead. onResult reads the top-level "changes" and "updateId" fields,
 * queues updates in the instance list, applies them and notifies observers. It stores the new
 * update id only once AttendeeApp reports exhibitors as loaded. The finally block closes the
 * stream and sets both ExhibitorFilterSync.syncComplete and this class's done flag.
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
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ExhibitorFlagsSync2 extends LoginAction {
    /**
     * Filled by onResult and cleared after every batch attempt, whether it succeeds or fails, so
     * queued operations never carry into the next response.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    private final ContentResolver resolver;
    /**
     * Static, so it is shared by all instances: each constructor resets it to false, and onResult
     * sets it to true once a non-null stream has been handled, even if parsing failed.
     */
    private static boolean done;


    public ExhibitorFlagsSync2() {
        action = "exhibitorFlags.jsp";
        // Starts from the persisted update id; onResult replaces it only on the success path
        // below.
        setLastUpdateId(loadLastUpdateId());
        parseJson = false;
        done = false;
        resolver = AttendeeApp.getAppContext().getContentResolver();
    }

    @Override
    public final void onResult(Object response) {
        // The response must be a JsonWebServiceDao.ResponseHolder; onResult parses its raw stream
        // itself with Jackson's streaming parser.
        InputStream data = ((JsonWebServiceDao.ResponseHolder)response).stream;
        // Set when any entry was routed to a session, so that the session URI is notified only in
        // that case.
        boolean notifySessions = false;
        if (data != null) {
            JsonFactory cache = LocalDataStore.newInstance().getCache();
            try {
                JsonParser p = cache.createParser(data);

                // A body whose top level is not an object throws here. The catch below then
                // returns without saving an update id, while the finally block still closes the
                // stream.
                if (p.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                String key;
                String updateId = "";

                while (p.nextToken() != JsonToken.END_OBJECT) {
                    key = p.getCurrentName();
                    p.nextToken(); // move to value

                    // Declared per top-level field rather than per change entry, so inside
                    // "changes" it holds the most recent uid read from any entry.
                    String uid = "";

                    if (key != null && key.equals("changes")) {
                        // Stops at the end of the array or at the first element that is not an
                        // object.
                        while (p.nextToken() != JsonToken.END_ARRAY && p.getCurrentToken() == JsonToken.START_OBJECT) {
                            // Read the object

                            ContentValues values = new ContentValues();
                            boolean skip = false;

                            while (p.nextToken() != JsonToken.END_OBJECT) {
                                key = p.getCurrentName();
                                p.nextToken();  // move to value

                                // skip is known only after uid is read, so fields that come before
                                // uid are always stored. For {"mine":true,"uid":"x"} with no
                                // exhibitor "x", "mine" goes into the session update along with
                                // isGamificationAdded.
                                if (key.equals("uid")) {
                                    uid = p.getText();

                                    // Not a known exhibitor: the entry updates the session with this uid instead
                                    if (!existsByColumn(uid, "uid", AttendeeContract.ExhibitorContract.CONTENT_URI, new String[]{"uid"}, resolver)) {
                                        skip = true;
                                        notifySessions = true;
                                        values.put("isGamificationAdded", true);
                                    } else {
                                        values.put("uid", uid);
                                    }
                                } else if (key.equals("matchType")) {
                                    if (!skip) {
                                        values.put("matchType", p.getText());
                                    }
                                } else if (key.equals("prematched")) {
                                    if (!skip) {
                                        values.put("prematched", p.getBooleanValue());
                                    }
                                } else if (key.equals("mine")) {
                                    if (!skip) {
                                        values.put("mine", p.getBooleanValue());
                                    }
                                }
                            }

                            // For example, an entry with uid "x" becomes an update on
                            // SessionContract.buildUidUri("x") when x is not an exhibitor, and on
                            // ExhibitorContract.buildUidPathUri("x") when it is.
                            if (skip) {
                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(uid)).withValues(values).build());
                            } else {
                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.ExhibitorContract.buildUidPathUri(uid)).withValues(values).build());
                            }
                        }
                    } else if (key != null && key.equals("updateId")) {
                        updateId = "" + p.getLongValue();
                    }
                }

                if (operations.size() > 0) {
                    try {
                        // All queued operations go in one call. On failure the error is printed,
                        // the list is cleared and the method returns before the update id is
                        // saved.
                        resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        operations.clear();
                        return;
                    }

                    operations.clear();

                    // Observers are notified only after the batch has been applied, and with
                    // syncToNetwork set to false.
                    if (notifySessions){
                        resolver.notifyChange(AttendeeContract.SessionContract.CONTENT_URI, null, false);
                    }
                    resolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null, false);
                }


                // If exhibitors are not loaded yet, the previous update id is kept.
                // ExhibitorListSync calls markExhibitorLoaded after its own successful run.
                if (AttendeeApp.isExhibitorLoaded()) {
                    setLastUpdateId(updateId);
                    saveLastUpdateId();
                }

            } catch (IOException e) {
                // Parse errors, including a non-object top level, end processing silently.
                return;
            } finally {
                try {
                    data.close();
                    ((JsonWebServiceDao.ResponseHolder)response).stream.close();
                    // Set on every path that reaches here, failures included, unless closing the
                    // stream throws first.
                    ExhibitorFilterSync.syncComplete = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.done = true;
            }
        }
    }

}
