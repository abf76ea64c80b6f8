/*
 * Uploads note text for exhibitors marked noteDirty to the setExhibitorNotes.jsp action and clears
 * the dirty marks for the uids the server returns. sendAsync and sendSync call buildBody, which
 * pairs each noteDirty exhibitor with the first note row whose exhibitorUid matches it. The
 * request is sent only if bodyParams is non-empty. onResult streams the JSON reply and applies one
 * batch per "ids" array that resets the exhibitor and note dirty flags. It then notifies observers
 * of both tables.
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
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorNoteColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorNoteContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExhibitorNotesSync extends LoginAction{


    /**
     * Updates collected for one "ids" array. The list is cleared after each batch attempt and also
     * when the reply fails to parse.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private final ContentResolver resolver;

    public ExhibitorNotesSync() {
        this.action = "setExhibitorNotes.jsp";
        resolver = AttendeeApp.getAppContext().getContentResolver();
        parseJson = false;

    }

    /**
     * With at least one noteDirty exhibitor, "changes" is set even if no exhibitor has a note row.
     * The body can then be {"changes":[]} and a request is still made. With no such exhibitor the
     * map stays empty and nothing is sent.
     */
    private void buildBody() {

        Map<String, Object> jsonKeyValues = new HashMap<>();

        Cursor exhibitorCursor = queryNonEmpty(ExhibitorContract.CONTENT_URI, ExhibitorColumns.PROJECTION, " noteDirty=1 ", new String[]{}, null, resolver);

        if (exhibitorCursor != null && exhibitorCursor.getCount()>0) {
            List<Map<String, String>> jsonValues = new ArrayList<>();

            for (int i = 0; i < exhibitorCursor.getCount(); i++) {
                if (!exhibitorCursor.moveToPosition(i)) {
                    continue;
                }
                String exhibitorUId = exhibitorCursor.getString(exhibitorCursor.getColumnIndex("uid"));
                // Only the first matching note is sent, and an exhibitor without a note adds no
                // entry. For example, exhibitor "11" with body "Call back" becomes
                // {"uid":"11","content":"Call back"}.
                Cursor noteCursor = queryByColumn(exhibitorUId, "exhibitorUid", ExhibitorNoteContract.CONTENT_URI, ExhibitorNoteColumns.PROJECTION, resolver);
                if (noteCursor!=null && noteCursor.moveToFirst()) {

                    String noteBody = noteCursor.getString(noteCursor.getColumnIndex("body"));
                    Map<String, String> jsonValue = new HashMap<>();
                    jsonValue.put("uid", exhibitorUId);
                    jsonValue.put("content", noteBody);
                    jsonValues.add(jsonValue);

                }
                if (noteCursor!=null) {
                    noteCursor.close();
                }
            }
            jsonKeyValues.put("changes", jsonValues);
        }
        if (exhibitorCursor != null) {
            exhibitorCursor.close();
        }

        Log.e("Exhibitor", "notes*****" + jsonKeyValues.toString());
        this.bodyParams = jsonKeyValues;
    }

    @Override
    public final void sendAsync() {
        buildBody();
        // buildBody replaces bodyParams on each call, so this check reflects the notes that are
        // dirty right now.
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
        InputStream stream = ((JsonWebServiceDao.ResponseHolder)o).stream;
        if (stream != null) {

            JsonFactory cache = LocalDataStore.newInstance().getCache();

            try {
                JsonParser jn = cache.createParser(stream);
                String fieldname;
                if (jn.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                while (jn.nextToken() != JsonToken.END_OBJECT) {
                    fieldname = jn.getCurrentName();
                    jn.nextToken();  // move to value, or START_OBJECT/START_ARRAY
                    if (fieldname.equals("ids")) { //array
                        //{"changes":{"ids":["11","77"]},"eventId":"4"}
                        while(jn.nextToken() != JsonToken.END_ARRAY) {
                            ContentValues contentValues = new ContentValues();
                            ContentValues noteContentValues = new ContentValues();
                            // Each returned uid gets two updates. The exhibitor row clears dirty
                            // and noteDirty, and the note rows for that exhibitorUid clear dirty.
                            contentValues.put("dirty", false);
                            contentValues.put("noteDirty", false);
                            noteContentValues.put("dirty", false);
                            // Updates are added without first looking the uid up, unlike the flags
                            // sync.
                            operations.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(jn.getText()))
                                    .withValues(contentValues)
                                    .build());
                            operations.add(ContentProviderOperation.newUpdate(ExhibitorNoteContract.buildExhibitorUidUri(jn.getText()))
                                    .withValues(noteContentValues)
                                    .build());


                        }
                        // All updates for the array go in one batch. A failed batch is only logged
                        // and the list is still cleared. Rows that were not updated keep their
                        // flags, so buildBody sends them again.
                        if (operations.size()>0) {
                            try {
                                resolver.applyBatch(
                                        "com.dranovio.csattendee.e685a",
                                        operations);
                            } catch (RemoteException | OperationApplicationException e) {
                                e.printStackTrace();
                            }
                            operations.clear();

                            resolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                            resolver.notifyChange(ExhibitorNoteContract.CONTENT_URI, null, false);
                        }


                    } else if (fieldname.equals("error")) {
                        // Error fields are read as name/value pairs, and only "description" is
                        // logged.
                        while (jn.nextToken() != JsonToken.END_OBJECT) {
                            String errorKey = jn.getCurrentName();
                            jn.nextToken();
                            if (errorKey.equals("description")) {
                                Log.e("setExhibitorNotes", "Error Desc: " + jn.getText());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // unreadable response; the stream is closed below
                operations.clear();
            } finally {
                // The stream is closed once parsing ends, whether it succeeded or not.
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
