/*
 * Sends the exhibitor and session flag changes that are still marked dirty to the
 * setExhibitorFlags.jsp action, then clears the dirty marks the server confirms. sendAsync or
 * sendSync first calls buildBody, which reads dirty exhibitor rows and dirty gamification-added
 * session rows into one "changes" list in bodyParams. The inherited send is called only when that
 * map is non-empty. onResult then streams the JSON reply and matches each uid in "ids" against
 * exhibitors first and sessions second. The matched rows get dirty=false in one batch, and
 * observers of the touched tables are notified.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionColumns;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExhibitorFlagsSync extends LoginAction{

    /**
     * Pending provider updates for the current "ids" array, filled by onResult and cleared after
     * each batch attempt whether or not applyBatch succeeds.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private final ContentResolver resolver;

    /**
     * parseJson is false here, and onResult parses the raw stream from the ResponseHolder with
     * Jackson.
     */
    public ExhibitorFlagsSync() {
        this.action = "setExhibitorFlags.jsp";
        parseJson = false;
        resolver = AttendeeApp.getAppContext().getContentResolver();

    }

    /**
     * Builds {"changes":[...]} from every dirty exhibitor followed by every dirty session with
     * isGamificationAdded=1. When both cursors are null or empty the map stays empty, which is
     * what sendAsync and sendSync test to skip the request.
     */
    private void buildBody() {


        Map<String, Object> jsonKeyValues = new HashMap<>();

        Cursor exhibitorCursor = queryNonEmpty(ExhibitorContract.CONTENT_URI, ExhibitorColumns.PROJECTION, " dirty=1 ", new String[]{}, "name", resolver);

        Cursor sessionCoursor = queryNonEmpty(SessionContract.CONTENT_URI, SessionColumns.PROJECTION, " dirty=1  AND isGamificationAdded=1 ", new String[]{}, "name", resolver);

        List<Map<String, Object>> jsonValues = new ArrayList<>();

        if (exhibitorCursor != null) {
            int size = exhibitorCursor.getCount();
            if (size > 0) {
                for (int i = 0; i < exhibitorCursor.getCount(); i++) {
                    if (!exhibitorCursor.moveToPosition(i)) {
                        continue;
                    }

                    int mine = exhibitorCursor.getInt(exhibitorCursor.getColumnIndex("mine"));
                    long visited = exhibitorCursor.getLong(exhibitorCursor.getColumnIndex("visited"));
                    String uid = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid"));
                    String matchType = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("matchType"));

                    // Only the sign of visited matters: 0 gives "N" and 5 gives "Y".
                    String visitedStatus = visited > 0 ? "Y" : "N";

                    Map<String, Object> jsonValue = new HashMap<>();
                    jsonValue.put("uid", uid);
                    jsonValue.put("mine", mine);
                    jsonValue.put("visited", visitedStatus);
                    jsonValue.put("matchType", matchType);

                    // A null or empty matchType is sent as "S", replacing the value put just
                    // above.
                    if (TextUtils.isEmpty(matchType)){
                        jsonValue.put("matchType", "S");
                    }
                    jsonValues.add(jsonValue);
                }

            }
            exhibitorCursor.close();
        }

        if (sessionCoursor != null) {
            int size = sessionCoursor.getCount();
            if (size > 0) {
                for (int i = 0; i < sessionCoursor.getCount(); i++) {
                    if (!sessionCoursor.moveToPosition(i)) {
                        continue;
                    }
                    // Session entries reuse the exhibitor entry shape. visited comes from
                    // isGamificationAdded (1 gives "Y", anything else "N"), and matchType is fixed
                    // to "G", which is what tells the two kinds apart in the request.
                    int isSessionMine = sessionCoursor.getInt(sessionCoursor.getColumnIndex("isGamificationAdded"));
                    String uid = sessionCoursor.getString(sessionCoursor.getColumnIndex("uid"));
                    String visitedStatus = isSessionMine == 1 ? "Y" : "N";
                    int mine = sessionCoursor.getInt(sessionCoursor.getColumnIndex("mine"));

                    Map<String, Object> jsonValue = new HashMap<>();
                    jsonValue.put("uid", uid);
                    jsonValue.put("mine", mine);
                    jsonValue.put("visited", visitedStatus);
                    jsonValue.put("matchType", "G");
                    jsonValues.add(jsonValue);
                }

            }
            sessionCoursor.close();
        }
        // An empty changes list is left out so that bodyParams stays empty and no request is made.
        if (!jsonValues.isEmpty()) {
            jsonKeyValues.put("changes", jsonValues);
        }
        Log.e("Exhibitor", "set flags*****" + jsonKeyValues.toString());
        this.bodyParams = jsonKeyValues;
    }

    @Override
    public final void sendAsync() {
        // buildBody must run first: it replaces bodyParams on every call, so the size check sees
        // this call's dirty rows.
        buildBody();
        if (bodyParams.size()>0){
            super.sendAsync();
        }

    }

    @Override
    public final void sendSync() {
        buildBody();
        if (bodyParams.size()>0){
            super.sendSync();
        }
    }

    @Override
    public final void onResult(Object o) {
        // The result must be a ResponseHolder. A null stream means there is no body, and no row is
        // changed.
        InputStream stream = ((JsonWebServiceDao.ResponseHolder)o).stream;
        if (stream != null) {


            JsonFactory cache = LocalDataStore.newInstance().getCache();

            try {
                JsonParser jn = cache.createParser(stream);
                String fieldname;
                // A reply that is not a JSON object goes to the IOException handler, which leaves
                // every row dirty.
                if (jn.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                while (jn.nextToken() != JsonToken.END_OBJECT) {
                    fieldname = jn.getCurrentName();
                    jn.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                    if (fieldname.equals("ids")) { //array
                        /*{"changes":{"ids":["141","108"]},"eventId":"76"}*/
                        boolean isSession = false;
                        // Each uid string in the "ids" array is handled in order until END_ARRAY.
                        while (jn.nextToken() != JsonToken.END_ARRAY) {
                            ContentValues contentValues = new ContentValues();

                            Log.e("ExhibitorFlags", "******"+jn.getText());
                            // The uid is looked up in exhibitors first. Only the dirty column is
                            // projected because the cursor just tests whether the row exists.
                            Cursor cursor = queryByColumn(jn.getText(), "uid", ExhibitorContract.CONTENT_URI, new String[]{"dirty"}, resolver);

                            if (cursor == null || cursor.getCount() == 0){

                                if (cursor!=null) {
                                    cursor.close();
                                }

                                // When no exhibitor has this uid the session table is tried, and a
                                // uid found in neither table adds no update.
                                cursor = queryByColumn(jn.getText(), "uid", SessionContract.CONTENT_URI, new String[]{"dirty"}, resolver);


                                if (cursor != null && cursor.getCount() > 0){
                                    contentValues.put("dirty", false);
                                    operations.add(ContentProviderOperation.newUpdate(SessionContract.buildUidUri(jn.getText()))
                                            .withValues(contentValues)
                                            .build());
                                }
                                if (cursor != null) {
                                    cursor.close();
                                }
                                // set whenever the uid is not an exhibitor
                                isSession = true;
                                continue;
                            }
                            cursor.close();

                            contentValues.put("dirty", false);
                            // Matched exhibitor rows are updated through their uid path URI with
                            // dirty=false, so buildBody stops sending them.
                            operations.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(jn.getText()))
                                    .withValues(contentValues)
                                    .build());




                        }
                        // All updates for one "ids" array go in a single batch. A failed batch is
                        // only logged, and operations are cleared anyway. Rows not updated keep
                        // dirty=1, so the next buildBody call picks them up again.
                        if (operations.size()>0) {
                            try {

                                resolver.applyBatch(
                                        "com.dranovio.csattendee.e685a",
                                        operations);
                            } catch (RemoteException | OperationApplicationException e) {
                                e.printStackTrace();
                            }
                            operations.clear();

                            // Sessions are notified only when some uid was not an exhibitor.
                            // Exhibitor observers are notified after every non-empty batch.
                            if (isSession) resolver.notifyChange(SessionContract.CONTENT_URI, null, false);
                            resolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                        }


                    } else if (fieldname.equals("error")) {
                        // The error object is read as name/value pairs. Only "description" is
                        // logged, and no rows are changed.
                        while (jn.nextToken() != JsonToken.END_OBJECT) {
                            String errorKey = jn.getCurrentName();
                            jn.nextToken();
                            if (errorKey.equals("description")) {
                                Log.e("setExhibitorFlags", "Error Desc: " + jn.getText());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // unreadable response; the stream is closed below
            } finally {
                // The stream is closed on every path, including after a parse failure.
                try {
                    stream.close();
                    ((JsonWebServiceDao.ResponseHolder)o).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
