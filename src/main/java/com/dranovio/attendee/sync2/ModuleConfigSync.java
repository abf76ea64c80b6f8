/*
 * Fetches module configuration from a web service and mirrors it into two content provider tables,
 * user config and user display config. The constructor fills the request parameters, and onResult
 * reads the response stream token by token with a Jackson parser. Each added module becomes an
 * insert or update, each display entry under it becomes an insert or update in the display table,
 * and each deleted uid becomes a delete, all queued in pendingOps. The queue is applied as one
 * batch only after the stream was read without error, and then the server's update id is stored.
 * The syncFailed flag is shared by parsing and batch application and gates both steps.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.UserConfigContract;
import com.dranovio.attendee.provider.AttendeeContract.UserDisplayConfigContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.util.ArrayList;

public final class ModuleConfigSync extends WebServiceBase {
    private final ContentResolver resolver;
    private final String logTag = "A2AModuleConfigWeb";

    /**
     * Operations gathered during one onResult call; emptied at the start of each non-null result
     * and after a successful batch, but left in place when applyBatch throws.
     */
    private ArrayList<ContentProviderOperation> pendingOps = new ArrayList<ContentProviderOperation>();
    /**
     * Set by any parse, I/O or batch failure in the current onResult; it blocks the final batch
     * and the saving of the update id.
     */
    private boolean syncFailed = false;

    public ModuleConfigSync() {
        resolver = AttendeeApp.getAppContext().getContentResolver();
        action = "a2aModuleConfig.jsp";
        // The stored update id is only applied when debug mode is off, so a debug session does not
        // resume from the saved id here.
        if (loadLastUpdateId() != null && !AttendeeApp.debugEnabled) {
            setLastUpdateId(loadLastUpdateId());
        }
        if (AttendeeApp.isLoggedIn()) {
            queryParams.put("token", AttendeeApp.readStoredToken());
        } else {
            // Without a login the token parameter is sent as -1 instead of a stored token.
            queryParams.put("token", -1);
        }
        // A null or empty showCodes value is sent as an empty string, so the parameter is always
        // present.
        queryParams.put("showCode", (TextUtils.isEmpty(ServerConfig.getInstance().showCodes)) ? "" : ServerConfig.getInstance().showCodes);
        queryParams.put("eventId", AttendeeApp.getEventId());
        // With parseJson off, onResult casts the result to a ResponseHolder and parses its stream
        // itself.
        parseJson = false;
    }

    /**
     * Sends every queued operation in one applyBatch call and clears the queue only if the call
     * returns; on RemoteException or OperationApplicationException the queue stays and syncFailed
     * is set. It is also called in the middle of parsing by the debug reset, which flushes
     * whatever was queued up to that point.
     */
    private void applyPendingOps(){
        try {
            Log.e(logTag, "***Batch size: "+ pendingOps.size());
            resolver.applyBatch("com.dranovio.csattendee.e685a", pendingOps);
            pendingOps.clear();
        } catch (RemoteException e) {
            syncFailed = true;
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            syncFailed = true;
            e.printStackTrace();
        }
    }

    @Override
    public final void onResult(Object result) {
        // A null result skips all parsing and storage and goes straight to markSuccess.
        if (result != null) {
            pendingOps.clear();
            syncFailed = false;
            JsonParser jp = null;
            boolean changedData = false;
            boolean displayChanged = false;
            Long updateId = null;
            try {
                // Any response other than a JSON object fails here with an IOException, which the
                // catch below turns into syncFailed.
                jp = LocalDataStore.newInstance().getCache().createParser(((ResponseHolder)result).stream);
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                // Only success, updateId and modules are acted on at the top level; other field
                // names are read past without any action.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();

                    if (fieldName.equals("success")) {
                        Long success = jp.getValueAsLong();
                        // A success value of 1 while debug is enabled turns debug and all seven
                        // feature flags off and wipes both tables at once, before the rest of the
                        // response is read; with debug off, success has no effect.
                        if(success == 1L)
                        {
                            if(AttendeeApp.debugEnabled)
                            {
                                AttendeeApp.debugEnabled = false;
                                AttendeeApp.setChatEnabled(false);
                                AttendeeApp.setProfileEnabled(false);
                                AttendeeApp.setListEnabled(false);
                                AttendeeApp.setRequestEnabled(false);
                                AttendeeApp.setSearchEnabled(false);
                                AttendeeApp.setScanEnabled(false);
                                AttendeeApp.setFilterEnabled(false);
                                pendingOps.add(ContentProviderOperation.newDelete(UserConfigContract.CONTENT_URI).build());
                                pendingOps.add(ContentProviderOperation.newDelete(UserDisplayConfigContract.CONTENT_URI).build());
                                applyPendingOps();
                            }
                        }

                    } else if (fieldName.equals("updateId")) {
                        // Kept in a local and only saved after the whole response was handled
                        // without failure.
                        updateId = jp.getValueAsLong();
                        Log.e("A2A", "______UpdateId: "+updateId);
                    } else if (fieldName.equals("modules")) {
                        // modules is an array of objects; the loop stops at the array end or at
                        // the first element that is not an object.
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String fieldNameModule = jp.getCurrentName();
                                jp.nextToken();

                                if (fieldNameModule.equals("eventId")) {
                                    // The module's eventId is read but not used.
                                    jp.getText();
                                } else if (fieldNameModule.equals("adds")) {
                                    // Each object in adds becomes one row for the user config
                                    // table.
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        String uid = "";
                                        changedData = true;
                                        ContentValues contentValues = new ContentValues();
                                        // uidDisplay lives for the whole add entry, so a display
                                        // object without its own uid reuses the uid of the
                                        // previous display object in this entry.
                                        String uidDisplay = "";
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String fieldNameAdd = jp.getCurrentName();
                                            jp.nextToken();
                                            Log.e("A2A", "______fieldName: "+fieldNameAdd);
                                            if (fieldNameAdd.equals("uid")) {
                                                uid = jp.getText();
                                                // If uid is the first field, only uid is set and
                                                // later fields fill the rest. If fields came before
                                                // it, the missing columns get defaults: with only
                                                // name seen, the row gains status false, empty
                                                // fieldName and fieldValue, and both dates as
                                                // TimeUtils.toCentralTime(0); fields after uid still
                                                // overwrite these defaults.
                                                if (contentValues.keySet().size() == 0) {
                                                    contentValues.put("uid", jp.getText());
                                                } else {
                                                    contentValues.put("uid", jp.getText());
                                                    if (!contentValues.containsKey("name")) contentValues.put("name", "");
                                                    if (!contentValues.containsKey("status")) contentValues.put("status", false);
                                                    if (!contentValues.containsKey("fieldName")) contentValues.put("fieldName", "");
                                                    if (!contentValues.containsKey("fieldValue")) contentValues.put("fieldValue", "");
                                                    if (!contentValues.containsKey("startDate")) contentValues.put("startDate", TimeUtils.toCentralTime(0));
                                                    if (!contentValues.containsKey("endDate")) contentValues.put("endDate", TimeUtils.toCentralTime(0));
                                                }
                                            } else if (fieldNameAdd.equals("name")) {
                                                contentValues.put("name", jp.getText());

                                            } else if (fieldNameAdd.equals("status")) {
                                                contentValues.put("status", jp.getBooleanValue());

                                            } else if (fieldNameAdd.equals("startDate")) {
                                                contentValues.put("startDate", TimeUtils.toCentralTime(jp.getLongValue()));

                                            } else if (fieldNameAdd.equals("endDate")) {
                                                contentValues.put("endDate", TimeUtils.toCentralTime(jp.getLongValue()));

                                            } else if (fieldNameAdd.equals("fieldName")) {
                                                contentValues.put("fieldName", jp.getText());

                                            } else if (fieldNameAdd.equals("fieldValue")) {
                                                contentValues.put("fieldValue", jp.getText());
                                            }
                                            // A plain if rather than else-if; displayValues is an
                                            // object with adds and deletes members.
                                            if (fieldNameAdd.equals("displayValues")) {
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    String fieldNameDisplay = jp.getCurrentName();
                                                    jp.nextToken();
                                                    if (fieldNameDisplay.equals("adds")) {
                                                        // The display adds object is keyed by connection
                                                        // group; each recognised key holds an array of
                                                        // display entries.
                                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                            String connectionKey = jp.getCurrentName();
                                                            jp.nextToken();
                                                            // Unrecognised group keys have their whole value
                                                            // skipped with skipChildren so the parser stays in
                                                            // step.
                                                            if (connectionKey.equals("Both") || connectionKey.equals("connections") || connectionKey.equals("non-connections")) {
                                                                // 3 = both, 2 = non-connections, 1 = connections
                                                                int connectionType = 1;
                                                                if (connectionKey.equals("Both")) {
                                                                    connectionType = 3;
                                                                } else if (connectionKey.equals("non-connections")) {
                                                                    connectionType = 2;
                                                                }
                                                                while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                    ContentValues displayConfig = new ContentValues();
                                                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                        String fieldLabel = jp.getCurrentName();
                                                                        jp.nextToken();

                                                                        // The current name can be null, so it is checked
                                                                        // before comparing.
                                                                        if (fieldLabel != null) {
                                                                            if (fieldLabel.equals("uid")) {
                                                                                uidDisplay = jp.getText();
                                                                                displayConfig.put("uid", uidDisplay);
                                                                                // connectionType is only stored when the entry has a
                                                                                // uid, taking the value of the group being read, for
                                                                                // example 2 for non-connections.
                                                                                displayConfig.put("connectionType", connectionType);

                                                                            } else if (fieldLabel.equals("label")) {
                                                                                displayConfig.put("label", jp.getText());

                                                                            } else if (fieldLabel.equals("sequence")) {
                                                                                displayConfig.put("sequence", jp.getValueAsInt());

                                                                            } else if (fieldLabel.equals("fieldName")) {
                                                                                displayConfig.put("fieldName", jp.getText());
                                                                            }
                                                                        }


                                                                    }
                                                                    // configUid links the display row to the parent
                                                                    // module uid, which is only known here if uid came
                                                                    // before displayValues in the add object; otherwise
                                                                    // it is still the empty string.
                                                                    if (!existsByColumn(uidDisplay, "uid", UserDisplayConfigContract.CONTENT_URI, new String[]{"uid"}, resolver)) {
                                                                        Log.e(logTag, "UserdisplayConfig insert added to batch");
                                                                        displayConfig.put("configUid", uid);
                                                                        // Inserts and updates carry the sync adapter flag;
                                                                        // updates address the single row by its display uid.
                                                                        pendingOps.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(UserDisplayConfigContract.CONTENT_URI)).withValues(displayConfig).build());
                                                                    } else {
                                                                        Log.e(logTag, "UserDisplayConfig update added to batch");
                                                                        displayConfig.put("configUid", uid);
                                                                        pendingOps.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(
                                                                                UserDisplayConfigContract.buildUserDisplayConfigUri(displayConfig
                                                                                        .getAsString("uid")))).withValues(displayConfig).build());

                                                                    }
                                                                }
                                                            } else {
                                                                jp.skipChildren();
                                                            }
                                                        }
                                                    } else if (fieldNameDisplay.equals("deletes")) {
                                                        // deletes is an array of uid strings; displayChanged
                                                        // is set for every element, even when no matching
                                                        // row exists.
                                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                            displayChanged = true;
                                                            String uidLabel = jp.getText();
                                                            if (existsByColumn(uidLabel, "uid", UserDisplayConfigContract.CONTENT_URI, UserDisplayConfigContract.PROJECTION, resolver)) {
                                                                // Only uids already present in the display table get
                                                                // a delete operation; this URI is built without the
                                                                // sync adapter flag.
                                                                pendingOps.add(ContentProviderOperation.newDelete(UserDisplayConfigContract.CONTENT_URI.buildUpon().appendPath(uidLabel).build()).build());
                                                            }
                                                        }

                                                    }
                                                }

                                            }
                                        }
                                        // The existence check uses the uid read from this add
                                        // object; with no uid field it is checked as the empty
                                        // string.
                                        if (!existsByColumn(uid, "uid", AttendeeContract.UserConfigContract.CONTENT_URI, new String[]{"uid"}, resolver)) {
                                            Log.e(logTag, "UserConfig insert added to batch");
                                            pendingOps.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(UserConfigContract.CONTENT_URI)).withValues(contentValues).build());
                                        } else {
                                            Log.e(logTag, "UserConfig update added to batch");
                                            pendingOps.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(
                                                    UserConfigContract.buildUserConfigUri(contentValues
                                                            .getAsString("uid")))).withValues(contentValues).build());


                                        }
                                    }
                                } else if (fieldNameModule.equals("deletes")) {
                                    // Module deletes are queued for every listed uid without an
                                    // existence check, and their URIs lack the sync adapter flag.
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        changedData = true;
                                        String uid = jp.getText();
                                        Uri uri = UserConfigContract.CONTENT_URI.buildUpon().appendPath(uid).build();
                                        pendingOps.add(ContentProviderOperation.newDelete(uri).build());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JsonParseException e) {
                // Both failure kinds only set syncFailed; whatever was queued before the error is
                // not applied below.
                syncFailed = true;
                e.printStackTrace();
            } catch (IOException e) {
                syncFailed = true;
                e.printStackTrace();
            } finally {
                // The response stream is closed on every path, including after a parse error.
                try {
                    ((ResponseHolder)result).stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // The batch is applied only when some add or delete was seen and the stream was read
            // without error. Observers of both tables
            // are notified with syncToNetwork false, so the refresh does not ask for an upload.
            if ((changedData || displayChanged) && !syncFailed) {
                applyPendingOps();
                // applyPendingOps can fail and set syncFailed, yet both tables are still notified
                // afterwards.
                resolver.notifyChange(UserConfigContract.CONTENT_URI, null, false);
                resolver.notifyChange(UserDisplayConfigContract.CONTENT_URI, null, false);
            }
            // The update id is saved whenever the response carried one and was handled without
            // error, even if nothing changed.
            // The constructor sends it back on the next request unless debug is on.
            if (updateId != null && !syncFailed) {
                // syncFailed is checked after the final batch, so a failed batch at that point
                // also prevents the id from being saved and the same changes are requested again.
                setLastUpdateId(String.valueOf(updateId));
                saveLastUpdateId();
            }
        }

        // Called for every result, including a null result or one that failed to parse or apply.
        markSuccess();
    }
}
