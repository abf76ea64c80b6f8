/*
 * Downloads profile-flag changes for the event and applies them to attendee rows in the content
 * provider. The constructor builds the request with the configured event id and any saved update
 * id. onResult streams the JSON: under profileFlags, each entry has an eventId, a showCode and an
 * adds list. Each add becomes a delete or an update of an attendee row, found by token, or by uid
 * when the token is "-1". Pending operations are applied after each top-level key. Only a fully
 * read response saves the update id and calls markSuccess; an IOException sets statusCode to 1
 * instead.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.AttendeeDataContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class CommunityFlagsWebAction extends WebServiceBase {

    private String listName = "CommunityFlagsList";
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    private final ContentResolver contentResolver;
    /**
     * Set true after every response that has a stream, whether or not it succeeded.
     */
    private static boolean flagsLoaded = false;

    public CommunityFlagsWebAction() {
        contentResolver = AttendeeApp.getAppContext().getContentResolver();

        action = "communityFlagsList.jsp";
        queryParams.put("eventId", ServerConfig.getInstance().eventId);
        parseJson = false;
        // A saved update id, if there is one, is sent with the request; otherwise none is set.
        if(loadLastUpdateId() != null) setLastUpdateId(loadLastUpdateId());
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    @Override
    public void onResult(Object holder) {
        InputStream inputStream = ((JsonWebServiceDao.ResponseHolder) holder).stream;
        // A null stream skips parsing, markSuccess and flagsLoaded.
        if (inputStream != null) {
            com.fasterxml.jackson.core.JsonFactory jf = LocalDataStore.newInstance().getCache();
        try {
            com.fasterxml.jackson.core.JsonParser jp = jf.createParser(inputStream);
            if (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }
            String updateId = "";
            while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                String attr = jp.getCurrentName();
                jp.nextToken();
                if(attr.equals("profileFlags")) {
                    // Loop over the profile flag entries and the attendees added to them.
                    String eventId = "", showCode = "";
                    while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
                        if (jp.getCurrentToken() == com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                            while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                String item = jp.getCurrentName();
                                jp.nextToken();
                                if (item.equals("eventId")) {
                                    eventId = jp.getText();
                                } else if (item.equals("showCode")) {
                                    showCode = jp.getText();
                                }else if(item.equals("adds")){
                                    while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
                                        if (jp.getCurrentToken() == com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                                            ContentValues cv = new ContentValues();
                                            ContentValues cvDel = new ContentValues();
                                            String uid = "", token = "";
                                            boolean disable = false;
                                            while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                final String item2 = jp.getCurrentName();
                                                jp.nextToken();
                                                // Put on every field, so even an add that has only
                                                // disableFlag carries eventId and showCode.
                                                cv.put("eventId", eventId);
                                                cv.put("showCode", showCode);
                                                if (item2.equals("uid")) {
                                                    uid = jp.getText();
                                                    cv.put("uid", uid);
                                                } else if (item2.equals("token")) {
                                                    token = jp.getText();
                                                    cv.put("token", token);
                                                } else if (item2.equals("disableFlag")) {
                                                    // Fields are read in order, so only a uid and token
                                                    // that come before disableFlag are seen when it is
                                                    // read.
                                                    disable = jp.getBooleanValue();
                                                    if (disable) {
                                                        cvDel.put("uid", uid);
                                                        cvDel.put("token", token);
                                                    }
                                                } else if (item2.equals("optInFlag")) {
                                                    cv.put("optInFlag", jp.getBooleanValue());
                                                } else if (item2.equals("shareContactInfoFlag")) {
                                                    cv.put("shareContactInfoFlag", jp.getBooleanValue());
                                                }
                                            }
                                            Uri uri;
                                            // Example: token "-1" targets the row by uid. Any
                                            // other token, including the empty string when the
                                            // field is missing, targets the row by token.
                                            if(!token.equals("-1"))
                                                uri = AttendeeContract.appendSyncAdapterFlag(AttendeeDataContract.buildTokenUri(token));
                                            else
                                                uri = AttendeeContract.appendSyncAdapterFlag(AttendeeDataContract.buildUidUri(uid));

                                            // disableFlag true deletes the attendee row. Otherwise
                                            // the parsed fields update it, and an attendee with no
                                            // existing row gets no insert.
                                            if(disable){
                                                pendingOperations.add(ContentProviderOperation.newDelete(AttendeeContract.appendSyncAdapterFlag(uri)).build());
                                            }else
                                                pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(uri)).withValues(cv).build());
                                        }else break;
                                    }
                                }
                            }
                        }else break;
                    }
                } else if(attr.equals("success")){
                    // Do nothing yet
                } else if(attr.equals("updateId")){
                    // Example: updateId 77 is kept as "77"; without the key, the empty string is
                    // saved.
                    updateId = jp.getLongValue()+"";
                }

                // Runs once per top-level key, so operations are applied after each key. The update
                // id is saved only once the whole response has been read.
                if (pendingOperations.size() > 0) {
                    try {
                        contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        pendingOperations.clear();
                        // The rethrown exception ends parsing in the catch below, so the update id
                        // is not saved.
                        throw new IOException(e);
                    }
                    pendingOperations.clear();
                    contentResolver.notifyChange(AttendeeDataContract.CONTENT_URI, null, false);
                }
            }
            setLastUpdateId(updateId);
            saveLastUpdateId();
            markSuccess();
        } catch (IOException e) {
            e.printStackTrace();
            // The sync is reported as failed and the update id is kept.
            statusCode = 1;
        } finally {
            try {
                inputStream.close();
                ((JsonWebServiceDao.ResponseHolder) holder).stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            flagsLoaded = true;
        }
        }
    }
}
