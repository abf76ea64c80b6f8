/*
 * Marks exhibitors as having purchased lead retrieval, based on a streamed JSON response. Each
 * string in "orderHolders" is a comma-separated list of exhibitor uids, and each uid becomes an
 * update setting purchasedLeadRetrieval to true. The updates are applied as one batch, after which
 * the exhibitor URI is notified and the update id from "updateId" is stored. A failed batch or a
 * parse error returns early without storing the id, and the finally block closes the stream in
 * every case.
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

public final class LeadRetrievalSync extends LoginAction {
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    private final ContentResolver resolver;

    public LeadRetrievalSync() {
        action = "exhLeadRetrievalTracking.jsp";
        setLastUpdateId(loadLastUpdateId());
        parseJson = false;
        resolver = AttendeeApp.getAppContext().getContentResolver();
    }

    @Override
    public final void onResult(Object response) {
        InputStream data = ((JsonWebServiceDao.ResponseHolder)response).stream;

        if (data != null) {
            JsonFactory cache = LocalDataStore.newInstance().getCache();
            try {
                JsonParser p = cache.createParser(data);

                if (p.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                String key;
                String updateId = "";

                while (p.nextToken() != JsonToken.END_OBJECT) {
                    key = p.getCurrentName();
                    p.nextToken(); // move to value

                    // A new set is made for each top-level field, and all updates built from
                    // "orderHolders" share it, since it holds only the one flag.
                    ContentValues values = new ContentValues();

                    if (key.equals("orderHolders")) {
                        while (p.nextToken() != JsonToken.END_ARRAY) {
                            String concatenated = p.getText();
                            // For example, "E1,E2" gives two updates, on E1 and E2. Items are not
                            // trimmed, so "E1, E2" yields " E2" with its leading space.
                            String[] items = concatenated.split("\\,");
                            for (int i = 0; i < items.length; i++) {
                                values.put("purchasedLeadRetrieval", true);
                                String exhibitorUid = items[i];

                                // Only updates are queued, and no exhibitor row is ever inserted
                                // here.
                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.ExhibitorContract.buildUidPathUri(exhibitorUid)).withValues(values).build());
                            }
                        }
                    } else if (key.equals("updateId")) {
                        updateId = "" + p.getLongValue();
                    }
                }

                if (operations.size() > 0) {
                    try {
                        resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        operations.clear();
                        // Returns before the update id is saved, so that id stays as it was.
                        return;
                    }

                    operations.clear();

                    resolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null, false);
                }

                // The update id is saved only if applyBatch succeeded or had nothing to apply.
                setLastUpdateId(updateId);
                // Unlike ExhibitorFlagsSync2, this saves without checking whether exhibitors are
                // loaded.
                saveLastUpdateId();


            } catch (IOException e) {
                // Parse errors, including a top level that is not an object, end processing
                // without saving an update id.
                return;
            } finally {
                try {
                    data.close();
                    ((JsonWebServiceDao.ResponseHolder)response).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
