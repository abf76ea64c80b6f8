/*
 * Sends the device's dirty connection rows to the server and merges the server's reply back into
 * the local connection and chat tables. populateBody puts the current user's token and profile id
 * into queryParams and each dirty MyConnection row into bodyParams. The send methods call it
 * before handing off to the base request. onResult streams the JSON reply: "adds" rows are
 * upserted, "postResults" rows confirm what was sent, and "deletes" ids move chat lists to a new
 * list id. Queued operations share the operations list and run in one batch, and the returned
 * updateId is saved only after the whole reply has parsed.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.ChatListContract;
import com.dranovio.attendee.provider.AttendeeContract.ChatMessageContract;
import com.dranovio.attendee.provider.AttendeeContract.MyConnectionContract;
import com.dranovio.attendee.provider.AttendeeContract.UserProfileContract;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/*
Purpose: This class contains the implementation of the request that syncs the user's connections with the server
Effects: sends request to server, parses and stores json response, stores the returned "updateId" for the next sync
 */
public final class ConnectionListAction extends WebServiceBase {

    private final String logTag = "ConnectionListWebAction";
    /**
     * Resolved once from the application context when the action is created, then used for every
     * query, direct update and batch in onResult.
     */
    private final ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
    /**
     * Queue of provider operations filled while parsing. It is applied once after the connections
     * array and then cleared. It is also cleared when the batch fails, so a later onResult starts
     * with an empty queue.
     */
    private ArrayList<ContentProviderOperation> operations = new ArrayList<>();

/* Explanation of the constructor:
0. action: holds the location of the server file that generates the response to be parsed
1. restores the updateId of the last sync, if one was stored
2. parseJson: switched off
 */
    public ConnectionListAction() {
        action = "connectionsList.jsp";
        // A stored id is restored only when loadLastUpdateId returns non-null. An empty stored id
        // is restored too, and onResult treats it as a first sync when it picks chat event 120.
        if(loadLastUpdateId() != null) setLastUpdateId(loadLastUpdateId());
        // With this off, onResult reads the raw stream from the ResponseHolder itself, token by
        // token.
        parseJson = false;
    }

    /*
    Explanation:
    1. builds the request to the server
     */
    private void populateBody() {

        // The finished body has the shape
        // {"connections":[{"eventId":..,"showCode":..,"adds":[...]}]}, with exactly one element in
        // the connections list.
        Map<String, Object> body = new HashMap<>();                 // Object that will be written to the request
        List<Map<String, Object>> connections = new ArrayList<>();
        Map<String, Object> connection = new HashMap<>();
        List<Map<String, Object>> adds = new ArrayList<>();

        /** Collect the current user and the connections that still need syncing **/
        {
            {
                // Every connection row is read in uid order, but only rows flagged dirty end up in
                // adds.
                Uri uri = MyConnectionContract.CONTENT_URI;
                Cursor incomingCursor = AttendeeApp.getAppContext().getContentResolver()
                        .query(uri, MyConnectionContract.PROJECTION, null, null, "uid");

                // Falls back to the default profile when there is no current one. If both are
                // null, neither token nor userProfileId is put into queryParams.
                Cursor userCursor = UserProfileContract.getCurrentUserProfile();
                if (userCursor == null) userCursor = UserProfileContract.getDefaultUserProfile();
                if(userCursor != null) {
                    if (userCursor.getCount() > 0) {

                /** Get ServerUserId **/
                        if (userCursor.moveToFirst()) {
                            String userProfileId = userCursor.getString(userCursor.getColumnIndex("uid"));
                            // With no stored token the request still carries the token "-1".
                            if (!TextUtils.isEmpty(AttendeeApp.readStoredToken())) {
                                queryParams.put("token", AttendeeApp.readStoredToken());
                            } else {
                                queryParams.put("token", "-1");
                            }
                            // An empty uid or a uid of "-1" means userProfileId is left out of the
                            // query parameters.
                            if (!TextUtils.isEmpty(userProfileId) && !userProfileId.equals("-1")) {
                                queryParams.put("userProfileId", userProfileId);
                            }
                        }
                    }
                    // Closed on every non-null path, including an empty cursor.
                    userCursor.close();
                }

                // A null or empty cursor yields an empty adds list, but eventId, showCode and the
                // body are still built.
                if (incomingCursor != null && incomingCursor.getCount() > 0) {

                    incomingCursor.moveToFirst();
                    do {

                        Map<String, Object> add = new HashMap<>();

                        // isDirty is stored as an integer, and any value above 0 counts as dirty:
                        // 1 sends the row, 0 skips it.
                        boolean isDirty = (incomingCursor.getInt(incomingCursor.getColumnIndex("isDirty")) > 0 ? true : false);

                        if (isDirty) {

                            String uid = incomingCursor.getString(incomingCursor.getColumnIndex("uid"));
                            String connectionUid = incomingCursor.getString(incomingCursor.getColumnIndex("connectionUid"));

                            // uid and connectionUid are put only when non-empty. Token and status
                            // are always put, as null if the column is null.
                            if(!TextUtils.isEmpty(uid)) add.put("uid", uid);
                            if(!TextUtils.isEmpty(connectionUid)) add.put("connectionUid", connectionUid);
                            add.put("token", incomingCursor.getString(incomingCursor.getColumnIndex("token")));
                            add.put("status", incomingCursor.getString(incomingCursor.getColumnIndex("status")));
                            // onResult stores requestDate after TimeUtils.toCentralTime, and here
                            // it is converted with fromCentralTime before it goes into the body.
                            add.put("requestDate", TimeUtils.fromCentralTime(incomingCursor.getLong(incomingCursor.getColumnIndex("requestDate"))));

                            adds.add(add);
                        }

                    } while (incomingCursor.moveToNext());

                    incomingCursor.close();
                } else if(incomingCursor != null) {
                    incomingCursor.close();
                }

                // eventId goes both into the query parameters and into the body's connection
                // object.
                queryParams.put("eventId", AttendeeApp.getEventId());
                connection.put("eventId", AttendeeApp.getEventId());
                // A null or empty showCodes becomes "", so the showCode key is always present.
                connection.put("showCode", TextUtils.isEmpty(ServerConfig.getInstance().showCodes) ? "" : ServerConfig.getInstance().showCodes);
                connection.put("adds", adds);
                connections.add(connection);
                body.put("connections", connections);
            }
        }
        /**  Debugging **/
        Log.e(logTag, "POST_RESULT:" + body);
        // Replaces any body from a previous call, so each send carries a fresh snapshot of the
        // dirty rows.
        bodyParams = body;
    }

    /**
     * Sets and persists an empty update id, which onResult treats as a first sync when it chooses
     * the chat event type.
     */
    public final void resetUpdateId(){
        setLastUpdateId("");
        saveLastUpdateId();
    }


/*Explanation:
1.  populate body for request
2.  call superclass to make request
*/
    @Override
    public final void sendAsync() {
        // populateBody runs before the superclass send so that queryParams and bodyParams hold the
        // current dirty rows.
        populateBody();
        if(bodyParams.size() > 0) super.sendAsync();
    }

/*Explanation:
1.  populate body for request
2.  call superclass to make request
*/
    @Override
    public final void sendSync() {
        // Same order as sendAsync: the body is rebuilt before the blocking request.
        populateBody();
        if(bodyParams.size() > 0) super.sendSync();
    }

/*Explanation: What to do on Result of the asynchronous/synchronous request.
1.  Get the inputstream from the result
2.  parse the "connections" object: store the added connections and the post results, move chat lists of deleted ids
3.  notify the chat screens and sync the attendees that are missing
4.  store the returned "updateId"
5.  finish the request and close the stream
*/
    @Override
    public final void onResult(final Object result) {

        // The result is always cast to ResponseHolder. A null stream skips parsing, saving the id
        // and markSuccess.
        InputStream input = ((JsonWebServiceDao.ResponseHolder)result).stream;
        // Stays empty unless the reply has an updateId field, and in that case the empty value is
        // what gets saved.
        String lastUpdateId = "";
        if (input != null) {
            JsonFactory cache = LocalDataStore.newInstance().getCache();
            try {
                JsonParser jp = cache.createParser(input);						// jp JSON parsing object

                // The reply must be a JSON object. Anything else goes straight to the catch, so
                // nothing is stored and the previous update id stays.
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                // Hold every connectionUid and token seen in adds, including the "" defaults, for
                // MissingAttendeeSync after the batch.
                HashSet<String> attendeeUids = new HashSet<>();
                HashSet<String> tokens = new HashSet<>();
                // Iterating the fields in the response object
                while (jp.nextToken() != JsonToken.END_OBJECT) {

                    String fieldName = jp.getCurrentName();						// name of the current field
                    jp.nextToken(); // move to value
                    // The connections value is an array of objects read field by field. eventId
                    // and showCode are scalar values that are passed over without use.
                    if (fieldName.equals("connections")) {

                        // The loop stops at the end of the array or at any element that is not an
                        // object.
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String jsonField2 = jp.getCurrentName();

                                jp.nextToken(); // move to value

                                if (jsonField2.equals("eventId")) {
                                } else if (jsonField2.equals("showCode")) {
                                } else if (jsonField2.equals("adds")) {
                                    // Each adds element describes one connection row. When a field
                                    // is absent, the locals keep their defaults ("" or 0), and
                                    // those defaults are stored.
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        String token = "";
                                        String connectionUid = "";
                                        String status = "";
                                        String uid = "";
                                        String listId = "";
                                        long connectionRequestDate = 0;
                                        long lastUpdate = 0;
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String jsonField3 = jp.getCurrentName();
                                            Log.e(logTag, "ADDS-" + jsonField3);
                                            jp.nextToken(); // move to value

                                            if (jsonField3.equals("uid")) {
                                                uid = jp.getText();
                                                // The chat list id for this connection is derived
                                                // from its uid by ImageLoader.encodeListId, and both
                                                // the deletes handling and the chat list insert
                                                // below use it.
                                                listId = ImageLoader.encodeListId(uid);
                                            } else if (jsonField3.equals("modDate")) {
                                                // modDate and requestDate arrive as longs and are
                                                // converted with TimeUtils.toCentralTime before
                                                // storage.
                                                lastUpdate = TimeUtils.toCentralTime(jp.getLongValue());
                                            }
                                            else if (jsonField3.equals("status")) {
                                                status = jp.getText();
                                            } else if (jsonField3.equals("token")) {
                                                token = jp.getText();
                                            } else if (jsonField3.equals("requestDate")) {
                                                connectionRequestDate = TimeUtils.toCentralTime(jp.getLongValue());
                                            } else if (jsonField3.equals("connectionUid")) {
                                                connectionUid = jp.getText();
                                            }
                                            else if (jsonField3.equals("deletes"))
                                            {
                                                // move the chat list and its messages of each deleted id to the new list id
                                                while (jp.nextToken() != JsonToken.END_ARRAY)
                                                {
                                                    // Each deleted id is encoded the same way. Its chat
                                                    // list row, if one exists, is updated at once rather
                                                    // than through the batch, so the move stays written
                                                    // even if the later batch fails. listId is the value
                                                    // derived from uid only if uid came earlier in this
                                                    // object; otherwise it is still "".
                                                    String oldListId = ImageLoader.encodeListId(jp.getText());
                                                    Cursor listCursor = queryNonEmpty(ChatListContract.CONTENT_URI, ChatListContract.PROJECTION, "listId=? ", new String[]{oldListId}, null, contentResolver);
                                                    if (listCursor != null && listCursor.getCount() > 0 && listCursor.moveToFirst()) {
                                                        ContentValues ccv = new ContentValues();
                                                        // The update carries the row's _id, the new listId
                                                        // and the old list id as oldRoom, and its Uri is
                                                        // built from the new listId.
                                                        ccv.put("_id", listCursor.getInt(listCursor.getColumnIndex("_id")));
                                                        ccv.put("listId", listId);
                                                        ccv.put("oldRoom", oldListId);
                                                        Log.e("ConnectionList", "del update  result" + contentResolver.update(ChatListContract.buildIdUri(listId), ccv, null, new String[0]));
                                                        Log.e("ConnectionList", "old " + oldListId + " replaced with " + listId);
                                                        // Messages of the old list are re-pointed by chatId
                                                        // through queued updates, so they move only when the
                                                        // batch succeeds.
                                                        Cursor cursor = queryNonEmpty(ChatMessageContract.CONTENT_URI, ChatMessageContract.PROJECTION, "listId=? ", new String[]{oldListId}, null, contentResolver);
                                                        if (cursor != null && cursor.getCount() > 0) {
                                                            for (int i = 0; i < cursor.getCount(); i++) {
                                                                if (cursor.moveToPosition(i)) {
                                                                    String chatId = cursor.getString(cursor.getColumnIndex("chatId"));
                                                                    ContentValues cv = new ContentValues();
                                                                    cv.put("listId", listId);
                                                                    if (cv.size() > 0)
                                                                        operations.add(ContentProviderOperation.newUpdate(ChatMessageContract.buildChatIdUri(chatId)).withValues(cv).build());
                                                                }
                                                            }
                                                        }
                                                        if (cursor != null)
                                                            cursor.close();
                                                    }
                                                    if (listCursor != null)
                                                        listCursor.close();
                                                }
                                            }
                                        }

                                        // create the chat list of this connection if it does not exist yet
                                        Cursor cursor = queryNonEmpty(ChatListContract.CONTENT_URI, ChatListContract.PROJECTION, "listId=? ", new String[]{listId}, null, contentResolver);
                                        // A list is inserted only when the query returned a cursor
                                        // with zero rows, so a null cursor inserts nothing. New
                                        // lists start with status 1.
                                        if (cursor != null && cursor.getCount() == 0) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("listId", listId);
                                            cv.put("status", 1);
                                            operations.add(ContentProviderOperation.newInsert(ChatListContract.buildListIdUri(listId)).withValues(cv).build());
                                        }
                                        if (cursor != null)
                                            cursor.close();

                                        attendeeUids.add(connectionUid);
                                        tokens.add(token);

                                        Log.e(logTag, "ADDS-" + uid + "_" + connectionUid + "_" + token + "_" + status + "_" + connectionRequestDate);
                                        // Match order is uid first, then token if the token is not
                                        // "-1", then connectionUid if the token is "-1", and the
                                        // update Uri follows the last lookup tried. Example: uid
                                        // "u7" is missing and token "t3" is found, so the row is
                                        // updated through buildTokenUri("t3"). If uid "u7" is
                                        // missing, the token is "-1" and connectionUid "c2" is
                                        // found, buildConnectionUidUri("c2") is used. If nothing
                                        // matches, a new row is inserted.
                                        Uri updateUri = MyConnectionContract.buildUidUri(uid);
                                        // isNewContact is true when a matching row already exists,
                                        // and then the update branch is taken.
                                        boolean isNewContact = existsByColumn(uid, "uid", MyConnectionContract.CONTENT_URI, MyConnectionContract.PROJECTION, contentResolver);
                                        if (!isNewContact && !token.equals("-1")) {
                                            isNewContact = existsByColumn(token, "token", MyConnectionContract.CONTENT_URI, MyConnectionContract.PROJECTION, contentResolver);
                                            updateUri = MyConnectionContract.buildTokenUri(token);
                                        }
                                        if (!isNewContact && token.equals("-1")) {
                                            isNewContact = existsByColumn(connectionUid, "connectionUid", MyConnectionContract.CONTENT_URI, MyConnectionContract.PROJECTION, contentResolver);
                                            updateUri = MyConnectionContract.buildConnectionUidUri(connectionUid);
                                        }

                                        ContentValues cv = new ContentValues();
                                        cv.put("uid", uid);
                                        cv.put("connectionUid", connectionUid);
                                        cv.put("token", token);
                                        cv.put("status", status);
                                        cv.put("requestDate", connectionRequestDate);
                                        cv.put("modDate", lastUpdate);
                                        // Clearing isDirty keeps populateBody from putting this
                                        // row into adds on the next send.
                                        cv.put("isDirty", false);

                                        // A match updates the row by the column it was found by;
                                        // otherwise a new row is inserted.
                                        if (isNewContact) {
                                            operations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(updateUri)).withValues(cv).build());
                                        } else {
                                            operations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(MyConnectionContract.CONTENT_URI)).withValues(cv).build());
                                        }
                                    }
                                } else if (jsonField2.equals("postResults")) {
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        Log.e(logTag, "POST_RESULTS");
                                        // Each post result echoes a row the device sent, and all
                                        // four fields default to "" when absent.
                                        String postResultUid = "", postResultConnectionUid = "", postResultStatus = "", postResultToken = "";
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String jsonField3 = jp.getCurrentName();
                                            jp.nextToken(); // move to value
                                            Log.e(logTag, "POST_RESULTS-" + jsonField3);
                                            if (jsonField3.equals("uid")) {
                                                postResultUid = jp.getText();
                                            } else if (jsonField3.equals("connectionUid")) {
                                                postResultConnectionUid = jp.getText();
                                            } else if (jsonField3.equals("status")) {
                                                postResultStatus = jp.getText();
                                            } else if (jsonField3.equals("token")) {
                                                postResultToken = jp.getText();
                                            }
                                        }

                                        // The lookup order differs from adds: uid first, then
                                        // connectionUid when the token is "-1", otherwise token.
                                        boolean isNewContact = existsByColumn(postResultUid, "uid", MyConnectionContract.CONTENT_URI, MyConnectionContract.PROJECTION, contentResolver);
                                        if (!isNewContact && postResultToken.equals("-1")) {
                                            isNewContact = existsByColumn(postResultConnectionUid, "connectionUid", MyConnectionContract.CONTENT_URI, MyConnectionContract.PROJECTION, contentResolver);
                                        }
                                        if (!isNewContact && !postResultToken.equals("-1")) {
                                            isNewContact = existsByColumn(postResultToken, "token", MyConnectionContract.CONTENT_URI, MyConnectionContract.PROJECTION, contentResolver);
                                        }

                                        Log.e(logTag, postResultUid + "_" + postResultConnectionUid + "_" + postResultToken + "_" + postResultStatus);

                                        ContentValues cv = new ContentValues();
                                        cv.put("uid", postResultUid);
                                        cv.put("connectionUid", postResultConnectionUid);
                                        cv.put("token", postResultToken);
                                        cv.put("status", postResultStatus);
                                        cv.put("isDirty", false);

                                        // The update Uri depends only on the token, not on which
                                        // lookup matched. A row found by uid is still updated
                                        // through the token Uri, or through the connectionUid Uri
                                        // when the token is "-1". No requestDate or modDate is
                                        // written here.
                                        if (isNewContact) {
                                            if (postResultToken.equals("-1")) {
                                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(MyConnectionContract.buildConnectionUidUri(postResultConnectionUid))).withValues(cv).build());
                                            } else {
                                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(MyConnectionContract.buildTokenUri(postResultToken))).withValues(cv).build());
                                            }
                                        } else {
                                            operations.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(MyConnectionContract.CONTENT_URI)).withValues(cv).build());
                                        }
                                    }
                                }
                            }

                        }
                        // All queued operations run in one batch. A failure clears the list and
                        // ends parsing, so the previous id is kept.
                        if (operations.size() > 0) {
                            try {
                                contentResolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                            } catch (RemoteException | OperationApplicationException e) {
                                e.printStackTrace();
                                operations.clear();
                                throw new IOException(e);
                            }
                            operations.clear();
                            // Observers of the connection table are notified only when at least
                            // one operation was applied.
                            contentResolver.notifyChange(MyConnectionContract.CONTENT_URI, null, false);
                        }

                        // getLastUpdateId still holds the id restored in the constructor, because
                        // the new one is set only after the whole reply. A null or empty id gives
                        // chat event 120, any other id gives 118; for example, the first reply
                        // after resetUpdateId broadcasts 120.
                        if(getLastUpdateId() == null || (getLastUpdateId() != null && getLastUpdateId().length() == 0) ){
                            Intent intent = new Intent("com.dranovio.attendee.CHAT_EVENTS");
                            intent.putExtra("chatEventType", 120);
                            AttendeeApp.sendLocalBroadcast(intent);
                        }else {
                            Intent intent = new Intent("com.dranovio.attendee.CHAT_EVENTS");
                            intent.putExtra("chatEventType", 118);
                            AttendeeApp.sendLocalBroadcast(intent);
                        }

                        // Runs whenever the connections field is present, even with no adds, using
                        // whatever uids and tokens were collected, possibly none.
                        new MissingAttendeeSync(attendeeUids,tokens).syncMissing();

                    } else if (fieldName.equals("updateId")) {
                        // The id arrives as a number and is kept as its decimal string, so 1542
                        // becomes "1542".
                        lastUpdateId = "" + jp.getLongValue();
                    }
                }
                // Reached only when parsing finished without an IOException. A reply without
                // updateId saves an empty id, the same as resetUpdateId.
                setLastUpdateId(lastUpdateId);
                saveLastUpdateId();
            } catch (IOException e) {
                // unreadable response: only the cleanup below runs
            } finally {
                // markSuccess runs on both success and failure, before the stream is closed.
                markSuccess();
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
