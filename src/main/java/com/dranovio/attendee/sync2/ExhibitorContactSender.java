/*
 * Sends the uids of exhibitors marked for contact that have unsent changes, and clears their dirty
 * mark when the server confirms them. Each send first runs buildBody, which queries rows with
 * dirty=1 and contactME=1 and puts their uids under contactME. The base send is called only when
 * that produced a non-empty body. onResult reads the ids array of the reply, queues a dirty=0
 * update per uid and applies them in one batch.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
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

public final class ExhibitorContactSender extends LoginAction {

    /**
     * Updates for one ids array; applied and cleared as soon as that array has been read.
     */
    ArrayList<ContentProviderOperation> pendingOps = new ArrayList<ContentProviderOperation>();
    private final ContentResolver resolver;

    public ExhibitorContactSender() {
        super();
        action = "setExhContactME.jsp";
        parseJson = false;
        resolver = AttendeeApp.getAppContext().getContentResolver();
    }

    /**
     * bodyParams is replaced by a new map. When no row matches, the map stays empty, which both
     * send methods treat as nothing to send. The cursor is closed here once its uids are copied.
     */
    private void buildBody() {

        Map<String, Object> map = new HashMap<String, Object>();
        Cursor dirty = queryNonEmpty(
                ExhibitorContract.CONTENT_URI,
                ExhibitorColumns.PROJECTION,
                " dirty=1 AND contactME=1 ",
                new String[]{},
                null, resolver
        );

        if (dirty != null && dirty.getCount() > 0) {
            List<Object> list = new ArrayList<Object>(dirty.getCount());
            for (int i = 0; i < dirty.getCount(); i++) {
                if (dirty.moveToPosition(i)) {
                    list.add(dirty.getString(dirty.getColumnIndex("uid")));
                }
            }
            map.put("contactME", list);
        }

        if (dirty != null) {
            dirty.close();
        }
        Log.e("Exhibitor", "contact*****" + map.toString());
        bodyParams = map;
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

                    // Example: a reply of {"ids":["x","y"]} queues two updates, one for uid x and
                    // one for uid y, and applies both in a single batch.
                    if (fieldName.equals("ids")) {
                        while (jp.nextToken() != JsonToken.END_ARRAY) {

                            ContentValues values = new ContentValues();
                            // The lookup projects only the dirty column, and put then overwrites
                            // it. Each update therefore writes dirty=0 and nothing else, whether
                            // or not a row was found.
                            Cursor rev = queryByColumn(jp.getText(), "uid", ExhibitorContract.CONTENT_URI, new String[]{"dirty"}, resolver);
                            if (rev != null && rev.moveToFirst()) {
                                DatabaseUtils.cursorRowToContentValues(rev, values);
                            }
                            if (rev != null) {
                                rev.close();
                            }
                            values.put("dirty", false);
                            pendingOps.add(ContentProviderOperation.newUpdate(ExhibitorContract.buildUidPathUri(jp.getText())).
                                    withValues(values).
                                    build());
                        }

                        // The batch is applied inside the ids branch, as soon as that array ends,
                        // rather than after the whole reply has been read.
                        if (pendingOps.size() > 0) {
                            try {
                                resolver.applyBatch("com.dranovio.csattendee.e685a", pendingOps);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (OperationApplicationException e) {
                                e.printStackTrace();
                            }
                            pendingOps.clear();
                            // Observers of the exhibitor URI are notified once per applied batch,
                            // without asking for a network sync.
                            resolver.notifyChange(ExhibitorContract.CONTENT_URI, null, false);
                        }
                    }
                }
            } catch (IOException e) {
                // a malformed response is ignored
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
        buildBody();
        // Skipped when buildBody found no matching rows, since the body map is then empty.
        if (bodyParams.size() > 0) {
            super.sendAsync();
        }
    }

    @Override
    public final void sendSync() {
        buildBody();
        // Same build-then-check order as sendAsync, for the synchronous path.
        if (bodyParams.size() > 0) {
            super.sendSync();
        }
    }

}
