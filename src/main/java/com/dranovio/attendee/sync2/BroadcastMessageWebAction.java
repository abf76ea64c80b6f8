/*
 * Syncs the show's broadcast messages into the content provider, asking only for changes since the
 * saved update id. The constructor builds the request and loads the last update id; a user who is
 * not logged in is sent with token "-1" and the configured event id. onResult streams the JSON and
 * turns each message into an update of the existing uid row or an insert. It applies these in one
 * batch, saves the new update id, then marks messages as loaded and calls decrementRunning.
 * messagesLoaded is static: each new instance resets it to false, and a response with a stream
 * sets it to true.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.BroadcastMessageContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class BroadcastMessageWebAction extends TokenWebServiceBase {
    private static boolean messagesLoaded;
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    private final ContentResolver contentResolver;


    public BroadcastMessageWebAction() {
        statusCode = 200;
        action = "broadcastMsgFromShow.jsp";
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        if(!AttendeeApp.isLoggedIn()) {
            setToken("-1");
            setEventId(ServerConfig.getInstance().eventId);
        }
        parseJson = false;
        // Seeds the request with the update id saved by the last completed sync.
        setLastUpdateId(loadLastUpdateId());
        messagesLoaded = false;
    }

    public static boolean isMessagesLoaded() {
        return messagesLoaded;
    }

    @Override
    public void onResult(Object holder) {
        // A null holder or a null stream skips everything, including messagesLoaded and
        // decrementRunning.
        if (holder!= null && ((JsonWebServiceDao.ResponseHolder) holder).stream != null) {
            InputStream inputStream = ((JsonWebServiceDao.ResponseHolder) holder).stream;
            if (inputStream != null) {
                com.fasterxml.jackson.core.JsonFactory jf = LocalDataStore.newInstance().getCache();
                try {
                    com.fasterxml.jackson.core.JsonParser jp = jf.createParser(inputStream);
                    if (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                        throw new IOException("Expected data to start with an Object");
                    }
                    // Stays empty if the response has no updateId key, and that empty value is
                    // then stored.
                    String updateId = "";
                    while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                        String attr = jp.getCurrentName();
                        jp.nextToken();
                        if(attr.equals("messages")){
                            // Then we have broadcast messages, pull them out
                            while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
                                if (jp.getCurrentToken() == com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                                    ContentValues cv = new ContentValues();
                                    String uid = "";
                                    while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                        final String item = jp.getCurrentName();
                                        jp.nextToken();
                                        if (item.equals("uid")) {
                                            uid=jp.getText();
                                            cv.put("uid", uid);
                                        } else if (item.equals("subject")) {
                                            cv.put("subject", jp.getText());
                                        } else if (item.equals("body")) {
                                            cv.put("body", jp.getText());
                                        } else if (item.equals("datetime")) {
                                            // The server time is converted by
                                            // TimeUtils.toCentralTime; dirty is set to false only
                                            // when a datetime is present.
                                            cv.put("dateTime", TimeUtils.toCentralTime(jp.getLongValue()));
                                            cv.put("dirty", Boolean.valueOf(false));
                                        } else if (item.equals("isRead")) {
                                            cv.put("read", jp.getBooleanValue());
                                        }
                                    }
                                    // Existing rows are matched by uid, and a message without a
                                    // uid is looked up with an empty uid. An update leaves
                                    // archived untouched, while a new row starts with archived
                                    // false.
                                    final boolean existingMessage = existsByColumn(uid, "uid", BroadcastMessageContract.CONTENT_URI, BroadcastMessageContract.PROJECTION, contentResolver);
                                    if (existingMessage) {
                                        pendingOperations.add(ContentProviderOperation.newUpdate(BroadcastMessageContract.buildUidUri(uid)).withValues(cv).build());
                                    } else{
                                        cv.put("archived", Boolean.valueOf(false));
                                        pendingOperations.add(ContentProviderOperation.newInsert(BroadcastMessageContract.CONTENT_URI).withValues(cv).build());
                                    }
                                }else break;
                            }
                        } else if(attr.equals("updateId")){
                            // Example: updateId 1234 is kept as the string "1234".
                            updateId = jp.getLongValue()+"";
                        }
                    }

                    if (pendingOperations.size() > 0) {
                        try {
                            // On failure the operations are cleared and the update id is not saved.
                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                        } catch (RemoteException | OperationApplicationException e) {
                            e.printStackTrace();
                            pendingOperations.clear();
                            throw new IOException(e);
                        }
                        pendingOperations.clear();
                        contentResolver.notifyChange(BroadcastMessageContract.CONTENT_URI, null, false);
                    }
                    // Runs only after a successful batch. A parse or batch IOException skips this,
                    // so the previous update id is kept.
                    setLastUpdateId(updateId);
                    saveLastUpdateId();
                } catch (IOException ignored) {
                }finally {
                    try {
                        ((JsonWebServiceDao.ResponseHolder) holder).stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after success and failure alike, so messagesLoaded is set and
            // decrementRunning runs even when the sync failed.
            messagesLoaded = true;
            decrementRunning();
        }

    }

    @Override
    public void setToken(String token) {
        // Puts the token straight into the query parameters.
        queryParams.put("token", token);
    }
}
