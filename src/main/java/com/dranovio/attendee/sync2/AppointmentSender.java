/*
 * Uploads locally changed appointments and records the server's answer. newInstance opens two
 * cursors over rows with dirty=1: one for rows without a uid and one for rows that have one.
 * sendAsync or sendSync turns those cursors into an adds list and an updates list in bodyParams,
 * then the base class sends the request. onResult reads the JSON reply and matches the returned
 * uids back to rows. It queues updates in batchOps, applies them in one batch and closes both
 * cursors, so the cursors must stay open and keep their row order from creation until onResult
 * runs.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.AppointmentColumns;
import com.dranovio.attendee.provider.AttendeeContract.AppointmentContract;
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

public final class AppointmentSender extends LoginAction {

    private final ContentResolver resolver;
    /**
     * Update operations collected while reading one reply; onResult applies them together and then
     * empties the list.
     */
    ArrayList<ContentProviderOperation> batchOps = new ArrayList<ContentProviderOperation>();

    /**
     * Defaults that hold until buildAppointmentPayload replaces bodyParams: empty adds and updates
     * arrays. The resolver comes from the application context, so the sender does not depend on
     * any activity.
     */
    public AppointmentSender() {
        super();
        action = "setAppointments.jsp";
        parseJson = false;
        bodyParams.put("adds", new Object[0]);
        bodyParams.put("updates", new Object[0]);
        this.resolver = AttendeeApp.getAppContext().getContentResolver();
    }

    /**
     * Rows in the order the adds list was built; onResult relies on that same order to give each
     * returned uid to the row at the same position.
     */
    private Cursor dirtyCursor;
    private Cursor updatedCursor;

    /**
     * Either cursor may be null when its query gives nothing, so each is checked on its own.
     */
    private void closeCursors() {
        if (dirtyCursor != null) {
            dirtyCursor.close();
        }
        if (updatedCursor != null) {
            updatedCursor.close();
        }
    }

    /**
     * Returns a sender holding both cursors open. In this class they are closed by onResult, or
     * when there is nothing to send.
     */
    public static AppointmentSender newInstance() {

        AppointmentSender af = new AppointmentSender();

        Log.e("Appointment", "***************Set Appointments");

        // new items: changed locally and not yet assigned a uid
        af.dirtyCursor = AttendeeContract.queryOrNull(
                AppointmentContract.CONTENT_URI,
                AppointmentColumns.PROJECTION,
                "dirty=? AND uid IS NULL",
                new String[]{"1"},
                null
        );

        // existing items: changed locally and already assigned a uid
        af.updatedCursor = AttendeeContract.queryOrNull(
                AppointmentContract.CONTENT_URI,
                AppointmentColumns.PROJECTION,
                "dirty=? AND uid IS NOT NULL",
                new String[]{"1"},
                null
        );
        Log.e("Appointment", "***************" + (af.dirtyCursor != null ? af.dirtyCursor.getCount() : 0));
        Log.e("Appointment", "***************" + (af.updatedCursor != null ? af.updatedCursor.getCount() : 0));

        return af;
    }

    /**
     * Walks each cursor by position from 0 to getCount()-1 and skips positions that cannot be
     * reached. The new map replaces bodyParams entirely, so a list whose cursor is null or empty
     * is left out of the body rather than sent as an empty array.
     */
    private void buildAppointmentPayload() {

        Map<String, Object> map = new HashMap<String, Object>();
        if (dirtyCursor != null && dirtyCursor.getCount() > 0) {
            List<Object> adds = new ArrayList<Object>(dirtyCursor.getCount());
            for (int i = 0; i < dirtyCursor.getCount(); i++) {
                if (dirtyCursor.moveToPosition(i)) {

                    Map<String, Object> entry = new HashMap<String, Object>();
                    final String type = dirtyCursor.getString(dirtyCursor.getColumnIndex("type"));
                    final String ptitle = dirtyCursor.getString(dirtyCursor.getColumnIndex("title"));
                    final String puid = dirtyCursor.getString(dirtyCursor.getColumnIndex("exhibitorUid"));

                    // New entries send an empty location rather than the row's location column.
                    entry.put("location", "");
                    // Only one of title or exhibitor is sent: the row's title for type "p",
                    // otherwise its exhibitorUid. A null type falls to the exhibitor branch
                    // because "p".equals(null) is false.
                    entry.put(
                            ("p".equals(type)) ?
                                    "title" : "exhibitor",
                            ("p".equals(type)) ?
                                    ptitle : puid
                    );

                    entry.put("apptType", type);
                    // New rows send both times unconditionally, converted through
                    // TimeUtils.fromCentralTime; update entries below send them only when
                    // positive.
                    entry.put("end_date", TimeUtils.fromCentralTime(dirtyCursor.getLong(dirtyCursor.getColumnIndex("endDateTime"))));
                    entry.put("start_date", TimeUtils.fromCentralTime(dirtyCursor.getLong(dirtyCursor.getColumnIndex("dateTime"))));
                    entry.put("status", dirtyCursor.getInt(dirtyCursor.getColumnIndex("status")));
                    entry.put("desc", dirtyCursor.getString(dirtyCursor.getColumnIndex("description")));

                    adds.add(entry);

                }
            }
            map.put("adds", adds);
        }

        if (updatedCursor != null && updatedCursor.getCount() > 0) {
            List<Object> updates = new ArrayList<Object>(updatedCursor.getCount());

            for (int i = 0; i < updatedCursor.getCount(); i++) {
                if (updatedCursor.moveToPosition(i)) {
                    Map<String, Object> entry = new HashMap<String, Object>();
                    int status = updatedCursor.getInt(updatedCursor.getColumnIndex("status"));
                    final String type = updatedCursor.getString(updatedCursor.getColumnIndex("type"));
                    final String ptitle = updatedCursor.getString(updatedCursor.getColumnIndex("title"));
                    final String puid = updatedCursor.getString(updatedCursor.getColumnIndex("exhibitorUid"));

                    // The uid names the server record being changed, and location here comes from
                    // the row itself.
                    entry.put("uid", updatedCursor.getString(updatedCursor.getColumnIndex("uid")));
                    entry.put("location", updatedCursor.getString(updatedCursor.getColumnIndex("location")));

                    // With a null type, none of title, exhibitor or apptType is put, so only the
                    // remaining fields are sent for that row.
                    if (type != null) {
                        entry.put((type.equals("p") ?
                                "title" : "exhibitor"),
                                (type.equals("p") ?
                                        ptitle : puid));

                        entry.put("apptType", type);
                    }


                    // A time of 0 or less is treated as unset and left out of the entry.
                    if (updatedCursor.getLong(updatedCursor.getColumnIndex("endDateTime")) > 0)
                        entry.put("end_date", TimeUtils.fromCentralTime(updatedCursor.getLong(updatedCursor.getColumnIndex("endDateTime"))));
                    if (updatedCursor.getLong(updatedCursor.getColumnIndex("dateTime")) > 0)
                        entry.put("start_date", TimeUtils.fromCentralTime(updatedCursor.getLong(updatedCursor.getColumnIndex("dateTime"))));

                    entry.put("status", status);
                    entry.put("desc", updatedCursor.getString(updatedCursor.getColumnIndex("description")));

                    updates.add(entry);
                }
            }

            map.put("updates", updates);
        }

        this.bodyParams = map;
    }

    /**
     * Builds and sends only when at least one cursor has rows. The payload is built just before
     * the send so that bodyParams matches the still-open cursors that onResult reads. With nothing
     * to send, the cursors are closed here instead.
     */
    @Override
    public final void sendAsync() {
        if ((dirtyCursor != null && dirtyCursor.getCount() > 0) ||
                (updatedCursor != null && updatedCursor.getCount() > 0)) {
            buildAppointmentPayload();
            super.sendAsync();
        } else {
            closeCursors();
        }
    }

    /**
     * Same gate and order as sendAsync, for the synchronous path.
     */
    @Override
    public final void sendSync() {
        if ((dirtyCursor != null && dirtyCursor.getCount() > 0) ||
                (updatedCursor != null && updatedCursor.getCount() > 0)) {
            buildAppointmentPayload();
            super.sendSync();
        } else {
            closeCursors();
        }
    }

    @Override
    public final void onResult(Object holderObject) {

        // The holder must be a ResponseHolder; its stream carries the server's JSON reply.
        InputStream content = ((com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder) holderObject).stream;

        // Without a reply body nothing is marked clean, so every row keeps dirty=1 and is selected
        // again by the next newInstance.
        if (content == null) {
            closeCursors();
        }
        if (content != null) {

            JsonFactory f = LocalDataStore.newInstance().getCache();
            JsonParser jp = null;
            try {
                jp = f.createParser(content);

                // A reply that does not open with an object goes to the IOException handler, and
                // the finally block still closes the cursors and the stream.
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                // walk the top-level fields of the response
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

                    // adds is an array of uid strings in the order the adds entries were sent.
                    // Example: with three pending rows and a reply of ["a","b"], rows 0 and 1 get
                    // uids a and b. Row 2 keeps a null uid and dirty=1 and is sent again as an add
                    // later. Extra uids beyond the row count are dropped by the j check.
                    if (fieldName.equals("adds")) {
                        int addIndex = 0;
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            String newUid = jp.getText();

                            // each returned uid is written to the pending new row at the same position
                            if (dirtyCursor != null) {
                                int j = addIndex++;
                                if (j < dirtyCursor.getCount()) {
                                    if (dirtyCursor.moveToPosition(j)) {
                                        int id = dirtyCursor.getInt(dirtyCursor.getColumnIndex("_id"));
                                        int status = dirtyCursor.getInt(dirtyCursor.getColumnIndex("status"));
                                        ContentValues values = new ContentValues();
                                        values.put("uid", newUid);
                                        // Setting a uid and clearing dirty takes the row out of
                                        // both newInstance queries.
                                        values.put("dirty", false);

                                        batchOps.add(ContentProviderOperation.newUpdate(AppointmentContract.buildIdUri(String.valueOf(id))).
                                                withValues(values).
                                                build());

                                        // Rows whose status is 2 also trigger an
                                        // ACTION_NEW_APPOINTMENT_ADDED broadcast with the uid,
                                        // title, and stored start and end times. The parser still
                                        // sits on the uid token, so jp.getText() equals newUid.
                                        if (status == 2) {
                                            Intent intent = new Intent("com.dranovio.attendee.ACTION_NEW_APPOINTMENT_ADDED");
                                            intent.putExtra("com.dranovio.attendee.extra.EVENT_ID", jp.getText());
                                            intent.putExtra("com.dranovio.attendee.extra.EVENT_TITLE",
                                                    dirtyCursor.getString(dirtyCursor.getColumnIndex("title")));
                                            intent.putExtra("com.dranovio.attendee.extra.EVENT_START",
                                                    dirtyCursor.getLong(dirtyCursor.getColumnIndex("dateTime")));
                                            intent.putExtra("com.dranovio.attendee.extra.EVENT_END",
                                                    dirtyCursor.getLong(dirtyCursor.getColumnIndex("endDateTime")));
                                            AttendeeApp.getAppContext().sendBroadcast(intent);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (fieldName.equals("updates")) {
                        // updates lists uids that the server accepted. Each uid is looked up by
                        // value through the resolver rather than by cursor position, so the
                        // reply's order does not matter. updatedCursor only gates this work by
                        // being non-null and non-empty.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {

                            String newUid = jp.getText();
                            if (updatedCursor != null) {
                                if (updatedCursor.getCount() > 0) {
                                    if (newUid != null) {
                                        // A uid with no matching local row produces no operation.
                                        Cursor rev = queryByColumn(newUid, "uid", AppointmentContract.CONTENT_URI, AppointmentColumns.PROJECTION, resolver);
                                        if (rev != null && rev.getCount() > 0) {
                                            if (rev.moveToFirst()) {

                                                ContentValues values = new ContentValues();
                                                values.put("dirty", false);
                                                int status = rev.getInt(rev.getColumnIndex("status"));

                                                batchOps.add(ContentProviderOperation.newUpdate(AppointmentContract.buildUidUri(newUid)).
                                                        withValues(values).
                                                        build());

                                                // The same status-2 broadcast as for adds, built
                                                // from the freshly queried row.
                                                if (status == 2) {
                                                    Intent intent = new Intent("com.dranovio.attendee.ACTION_NEW_APPOINTMENT_ADDED");
                                                    intent.putExtra("com.dranovio.attendee.extra.EVENT_ID", newUid);
                                                    intent.putExtra("com.dranovio.attendee.extra.EVENT_TITLE",
                                                            rev.getString(rev.getColumnIndex("title")));
                                                    intent.putExtra("com.dranovio.attendee.extra.EVENT_START",
                                                            rev.getLong(rev.getColumnIndex("dateTime")));
                                                    intent.putExtra("com.dranovio.attendee.extra.EVENT_END",
                                                            rev.getLong(rev.getColumnIndex("endDateTime")));
                                                    Log.e("V3", "HERE dont schedule all of them!! " + intent.getAction());
                                                    AttendeeApp.getAppContext().sendBroadcast(intent);
                                                }
                                            }
                                        }
                                        // rev is closed whenever it was opened, including when it
                                        // matched no rows.
                                        if (rev != null) {
                                            rev.close();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // All updates are applied after the whole response has been read. Failures are
                // only logged and the list is cleared either way. Rows that were not updated keep
                // dirty=1 and match the next newInstance query.
                if (batchOps.size() > 0) {
                    try {
                        resolver.applyBatch("com.dranovio.csattendee.e685a", batchOps);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    batchOps.clear();

                    // Observers of the appointment URI are notified once after the batch, without
                    // asking for a network sync.
                    resolver.notifyChange(AppointmentContract.CONTENT_URI, null, false);
                }
            } catch (IOException e) {
                // a malformed response is ignored
            } finally {
                // This runs for both good and malformed replies. Once it runs, the cursors cannot
                // be used again, so each send needs a fresh instance from newInstance.
                try {
                    if (dirtyCursor != null) {
                        dirtyCursor.close();
                    }

                    if (updatedCursor != null) {
                        updatedCursor.close();
                    }
                    content.close();
                    ((com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder) holderObject).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
