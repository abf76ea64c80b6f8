/*
 * Reports read flags of broadcast messages that changed locally and clears their dirty mark once
 * the server confirms them. buildBroadcastPayload queries rows with dirty=1, turns each into a uid
 * and isRead pair under changes, and stores the row count in changeCount. The constructor runs it
 * once so the count is known before a send, and each send runs it again to include later changes.
 * onResult reads the ids array of the reply and marks each listed uid clean in one batch.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract.BroadcastMessageContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BroadcastFlagUpdater extends LoginAction {

    /**
     * Updates collected from one reply; they are cleared after being applied, and after a
     * malformed reply, so nothing carries over to a later response.
     */
    ArrayList<ContentProviderOperation> pendingOps = new ArrayList<ContentProviderOperation>();
    /**
     * The dirty-row count, read when the updater is created and again by buildBroadcastPayload.
     * sendAsync and sendSync send nothing while it is 0.
     */
    public int changeCount = 0;

    public static BroadcastFlagUpdater newInstance() {
        return new BroadcastFlagUpdater();
    }

    private final ContentResolver resolver;

    /**
     * The empty changes array set here is replaced at once by the buildBroadcastPayload call at
     * the end.
     */
    public BroadcastFlagUpdater() {
        super();
        action = "setBroadcastMsgFlags.jsp";
        resolver = AttendeeApp.getAppContext().getContentResolver();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("changes", new Object[0]);
        bodyParams = map;
        buildBroadcastPayload();
    }

    @Override
    public final void onResult(Object holderObject) {

        InputStream content = ((com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder) holderObject).stream;

        if (content != null) {

            JsonFactory f = LocalDataStore.newInstance().getCache();
            JsonParser jp = null;
            try {
                jp = f.createParser(content);

                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                // walk the top-level fields of the response
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                    // Each id becomes one dirty=0 update addressed by uid; an id with no local row
                    // changes nothing. Any other top-level field is skipped whole with
                    // skipChildren.
                    if (fieldName.equals("ids")) {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            ContentValues values = new ContentValues();
                            values.put("dirty", false);
                            pendingOps.add(ContentProviderOperation.newUpdate(BroadcastMessageContract.buildUidUri(jp.getText())).
                                    withValues(values).
                                    build());
                        }
                    } else {
                        jp.skipChildren();
                    }
                }

                if (pendingOps.size() > 0) {
                    try {

                        resolver.applyBatch("com.dranovio.csattendee.e685a", pendingOps);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    pendingOps.clear();
                    // Observers of the broadcast-message URI are notified once for each applied
                    // batch, without asking for a network sync.
                    resolver.notifyChange(BroadcastMessageContract.CONTENT_URI, null, false);

                }
            } catch (IOException e) {
                // a malformed response is ignored
                pendingOps.clear();
            } finally {
                try {
                    content.close();
                    ((com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder) holderObject).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void sendAsync() {
        // The gate uses the count from the last build, which for the first send is the one taken
        // at construction. The payload is then rebuilt, so rows dirtied since then are included.
        if (changeCount > 0) {
            buildBroadcastPayload();
            super.sendAsync();
        }
    }

    @Override
    public final void sendSync() {
        if (changeCount > 0) {
            buildBroadcastPayload();
            super.sendSync();
        }
    }


    /**
     * Re-queries dirty rows and rebuilds bodyParams from scratch. If the query gives null,
     * changeCount keeps its earlier value. With no rows the body is an empty map without a changes
     * key. Example: two dirty rows give changeCount 2 and two {uid, isRead} entries, with isRead
     * taken from the integer read column.
     */
    public final void buildBroadcastPayload() {
        Map<String, Object> map = new HashMap<String, Object>();

        List<Object> changes = new ArrayList<Object>();

        Cursor dirty = queryNonEmpty(
                BroadcastMessageContract.CONTENT_URI,
                BroadcastMessageContract.PROJECTION,
                "dirty=1",
                new String[]{},
                null, resolver
        );

        if (dirty != null) {
            changeCount = dirty.getCount();
            for (int i = 0; i < dirty.getCount(); i++) {
                if (dirty.moveToPosition(i)) {
                    Map<String, Object> entry = new HashMap<String, Object>();
                    entry.put("uid", dirty.getString(dirty
                            .getColumnIndex("uid")));
                    entry.put("isRead",
                            dirty.getInt(dirty.getColumnIndex("read")));

                    changes.add(entry);
                }
            }
            // The cursor is read fully and closed here, so nothing stays open between building and
            // sending.
            dirty.close();
        }
        if (changes.size() > 0) {
            map.put("changes", changes);
        }
        bodyParams = map;
    }


}
