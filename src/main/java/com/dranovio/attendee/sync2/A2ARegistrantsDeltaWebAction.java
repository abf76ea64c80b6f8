/*
 * Pulls registrant changes from the server and writes them into the local attendee content
 * provider. One constructor builds a delta request from eventId, showCode and a stored last update
 * id. The other asks for a single missing registrant by uid and/or token and raises the shared
 * static missingMode flag, which onResult clears. onResult streams the JSON response with Jackson
 * and turns each session, demographic, product-interest, category and contact entry into an
 * insert, update or delete operation, choosing insert or update by looking the row up as each
 * entry is read. It applies the queued operations in one applyBatch call, removing duplicate guest
 * contact rows directly beforehand. It then starts a TableIndexWebAction, stores the response's
 * updateId only when reading and applying succeeded, and marks the request successful unless
 * reading failed.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.TimeUtils;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Web Service Request for ContactDetails
 */
public final class A2ARegistrantsDeltaWebAction extends WebServiceBase {

    /**
     * Tag for the Log.e calls in the session and contact branches of onResult; the constructors
     * and the timing logs use their own literal tags.
     */
    private final String logTag = "A2ARegistrantsWebAction";
    /**
     * Returned by getListName; no other method in this class reads it.
     */
    private final String listName = "A2ARegistrantsListDelta";
    /**
     * Content resolver of the application context, fetched in each constructor and used by
     * onResult for the batch, the existence checks and the change notifications.
     */
    private final ContentResolver resolver;
    /**
     * Operations queued while onResult reads the response. The list is emptied only after an apply
     * attempt, so operations queued before a read error stay in this instance's list.
     */
    ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();
    /**
     * Static, so one value is shared by every instance; each onResult call sets it to true before
     * doing anything else.
     */
    private static boolean processed = false;
    /**
     * Static and shared across instances: the missing-registrant constructor sets it, and any
     * instance's onResult clears it, so isMissingMode reports true only between building such a
     * request and the next result arriving.
     */
    private static boolean missingMode = false;

    /**
     * Delta constructor: targets a2aRegistrantsListDelta.jsp with eventId, showCode and the last
     * update id, and leaves missingMode untouched.
     */
    public A2ARegistrantsDeltaWebAction() {
        this.resolver = AttendeeApp.getAppContext().getContentResolver();
        action = "a2aRegistrantsListDelta.jsp";
        queryParams.put("eventId", ServerConfig.getInstance().eventId);
        Log.e("Delta", "Initialize ******************************s");
        // With no stored id, the attendee database creation time is sent instead; for example, a
        // creation time of 1700 becomes the id "1700". With no stored id and no positive creation
        // time, setLastUpdateId is not called here at all.
        if (loadLastUpdateId() == null && AttendeeApp.getAttendeeDbCreationTime() > 0) {
            setLastUpdateId("" + AttendeeApp.getAttendeeDbCreationTime());
        } else
        if (loadLastUpdateId() != null) {
            setLastUpdateId(loadLastUpdateId());
        }
        // TextUtils.isEmpty is true for null as well as for "", so a missing showCodes value is
        // sent as an empty string rather than null.
        queryParams.put("showCode", TextUtils.isEmpty(ServerConfig.getInstance().showCodes) ? "" : ServerConfig.getInstance().showCodes);
        // Puts eventId a second time, now taken from AttendeeApp.getEventId(); as the later put
        // under the same key, this is the value a map keeps.
        queryParams.put("eventId", AttendeeApp.getEventId());
        // onResult reads the raw response itself: it casts result to
        // JsonWebServiceDao.ResponseHolder and streams its stream field through a Jackson parser.
        parseJson = false;
    }

    /**
     * Missing-registrant constructor for a2aGetMissingRegistrant.jsp. uid and token must not be
     * null, because length() is called on both; an empty value is simply not sent, so ("", "T1")
     * queries by token alone. This request gets no showCode and no last update id.
     */
    public A2ARegistrantsDeltaWebAction(String uid,String token) {
            this.resolver = AttendeeApp.getAppContext().getContentResolver();
            action = "a2aGetMissingRegistrant.jsp";

            queryParams.put("eventId", ServerConfig.getInstance().eventId);

        if(token.length()>0) {
                queryParams.put("missingToken", token);
            }
        if(uid.length()>0) {
                queryParams.put("missingUid", uid);
            }

            // Setting the static flag affects every instance until some onResult call clears it.
            missingMode=true;
            parseJson = false;
            Log.e("Missing","WebAction calling *******************");
    }

    // When more than one row matches the uid or token, the guest row (token "-1") is deleted.
    private static boolean findExistingContact(String uid, String token) {
        // Only a real token with a uid is checked: an empty uid or the guest token "-1" skips the
        // lookup. The OR selection finds rows sharing either value, so a guest row with this uid
        // and a registered row with this token come back together.
        if(!TextUtils.isEmpty(uid) && !token.equals("-1")) {

            String mSelectionClause = "uid=? OR " +
                    "token=? ";
            String[] mSelectionArgs = {uid, token};



            Cursor cursor = AttendeeApp.getAppContext().getContentResolver().query(
                    AttendeeContract.AttendeeDataContract.CONTENT_URI,
                    AttendeeContract.AttendeeDataContract.PROJECTION,
                    mSelectionClause,
                    mSelectionArgs,
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // With exactly one matching row nothing is deleted; duplicates are resolved
                    // only when two or more rows match.
                    if (cursor.getCount() > 1) {
                        cursor.moveToFirst();
                        do {
                            String rowUid = cursor.getString(cursor.getColumnIndex("uid"));
                            String rowToken = cursor.getString(cursor.getColumnIndex("token"));
                            // Only the first guest row in cursor order is deleted, and the delete
                            // matches that row's own uid and token. The method returns straight
                            // after, leaving any further guest rows in place.
                            if (rowToken.equals("-1")) {
                                String guestSelection = "uid=? AND " +
                                        "token=?";
                                String[] guestSelectionArgs = {rowUid, rowToken};
                                AttendeeApp.getAppContext().getContentResolver().delete(AttendeeContract.AttendeeDataContract.CONTENT_URI, guestSelection, guestSelectionArgs);
                                cursor.close();
                                // Inside this branch uid is non-empty and token is not "-1", so
                                // this expression is false; the caller still goes on to update or
                                // insert the incoming contact once the guest row is gone.
                                return TextUtils.isEmpty(uid) || token.equals("-1");
                            }
                        } while (cursor.moveToNext());
                    }
                }
                cursor.close();
            }
        }
        // Reached for a null cursor, no rows, a single row, or several rows with no guest among
        // them.
        return false;
    }


    public String getListName() {
        return listName;
    }

    /**
     * Reads the static flag, so the answer reflects whichever instance last changed it.
     */
    public static boolean isMissingMode() {
        return missingMode;
    }


    /**
     * A null result skips reading, applying, the table index request and the update id. In that
     * case only the current statusCode decides whether markSuccess runs.
     */
    @Override
    public final void onResult(Object result) {
        processed= true;
        // Cleared before reading begins, so isMissingMode already reports false while this result
        // is processed, whatever request produced it.
        missingMode = false;
        if (result != null){
           // Measures reading, applying and starting the table index request; the elapsed time is
           // logged after execute.
           long startTime = System.currentTimeMillis();
            Log.e("Delta","RESULT******************************s");
            // The response is read token by token rather than mapped to objects, so each nested
            // loop below must consume exactly its own object or array for the parser to stay
            // aligned.
            JsonFactory mapper = LocalDataStore.newInstance().getCache();
            // Declared outside the try so that the handler below can drop it.
            Long updateId = null;
        try {
            Long cdSuccess = null, cdUpdateInterval = null;
            // result must be a ResponseHolder; any other non-null type throws ClassCastException,
            // which the IOException handler below does not catch.
            JsonParser jp = mapper.createParser(((JsonWebServiceDao.ResponseHolder) result).stream);
            // A body that does not open with an object is handled like a read error: the catch
            // marks the request failed and drops updateId.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }
            // Top-level fields are taken in arrival order. A contact whose modDate is JSON null
            // falls back to updateId only if updateId came before registrants, because the
            // fallback reads the variable as it stands at that moment.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                if (fieldName.equals("success")) {
                    cdSuccess = jp.getValueAsLong();
                } else if (fieldName.equals("updateId")) {
                    updateId = jp.getValueAsLong();
                } else if (fieldName.equals("updateInterval")) {
                    cdUpdateInterval = jp.getValueAsLong();
                } else if (fieldName.equals("hasUpdates")) {
                    // hasUpdates is read and discarded; registrants are processed whatever its
                    // value.
                    jp.getValueAsBoolean();
                } else if (fieldName.equals("registrants")) { //If registrants

                    // The loop ends at the close of the array or at the first element that is not
                    // an object.
                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {


                        // A registrant object may hold eventId, sessions, demographics,
                        // productInterests and contactDetails, in any order; eventId is read but
                        // not stored.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            fieldName = jp.getCurrentName();
                            jp.nextToken();
                            if(fieldName.equals("eventId")) {
                                jp.getText();
                            } else
                            if (fieldName.equals("sessions")) {   //if sessions
                                // sessions is an array of objects, each naming one registrant
                                // token together with session ids to add and to delete.
                                while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                    String tokenSession = "";
                                    ContentValues sessionValues;
                                    // token must come before adds and deletes within the object,
                                    // because tokenSession is read as each id is handled; ids read
                                    // before the token use the empty string.
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        fieldName = jp.getCurrentName();
                                        jp.nextToken();
                                        if (fieldName.equals("token")) {
                                            tokenSession = jp.getText();
                                        } else
                                        if (fieldName.equals("adds")) {
                                            // Each added session id becomes one operation. Update
                                            // or insert is decided by hasRxOrder when the id is
                                            // read, before any queued operation is applied, so the
                                            // same new id listed twice in one response yields two
                                            // inserts.
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                sessionValues = new ContentValues();
                                                sessionValues.put("token", tokenSession);
                                                String sessionId = jp.getText();
                                                Uri updateSessionUri;
                                                if (AttendeeContract.RxOrderContract.hasRxOrder(tokenSession,sessionId)) {

                                                     updateSessionUri = AttendeeContract.RxOrderContract.buildRxOrderUri(tokenSession,sessionId);
                                                    updateSessionUri = AttendeeContract.appendSyncAdapterFlag(updateSessionUri);
                                                    ContentProviderOperation operation =
                                                            ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(updateSessionUri))
                                                                    .withValues(sessionValues)
                                                                    .build();
                                                    batchOperations.add(operation);
                                                    Log.e(logTag,"session update");
                                                } else {
                                                    Log.e(logTag,"session insert");
                                                    ContentProviderOperation operation =
                                                            ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.RxOrderContract.CONTENT_URI))
                                                                    .withValues(sessionValues)
                                                                    .build();
                                                    batchOperations.add(operation);
                                                }
                                            }
                                        } else
                                        if (fieldName.equals("deletes")) {
                                            Uri deleteSessionUri;
                                            // Each deleted session id queues a delete on the
                                            // RxOrder URI for this token and id, without first
                                            // checking that a row exists.
                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                deleteSessionUri = AttendeeContract.RxOrderContract.buildRxOrderUri(tokenSession,jp.getText());
                                                deleteSessionUri = AttendeeContract.appendSyncAdapterFlag(deleteSessionUri);
                                                ContentProviderOperation operation =
                                                        ContentProviderOperation.newDelete(AttendeeContract.appendSyncAdapterFlag(deleteSessionUri))
                                                                .build();
                                                batchOperations.add(operation);
                                            }
                                        }
                                    }
                                }
                            } else
                            if (fieldName.equals("demographics")) {  //if demographics
                                Uri updateRxdUri;
                                // demographics is an array of question objects. qId and filterId
                                // must precede rxd in each object, since every answer row copies
                                // their current values, which are null if not yet read.
                                while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                    String qId  = null,filterId = null;
                                    ContentValues rxdValues;
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        fieldName = jp.getCurrentName();
                                        jp.nextToken();
                                        if (fieldName.equals("qId")) {
                                            qId = jp.getText();
                                        } else
                                        if (fieldName.equals("filterId")) {
                                            filterId = jp.getText();
                                        } else
                                            if (fieldName.equals("rxd")) {
                                            // rxd lists the answers per registrant: each entry
                                            // holds a token and an array of aId values.
                                            while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                String tokenId = "";
                                                // token must precede aId in each entry; tokenId
                                                // starts as the empty string for every rxd entry.
                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                    fieldName = jp.getCurrentName();
                                                    jp.nextToken();
                                                    if (fieldName.equals("aId")) {
                                                        // One operation is queued per answer id. hasRxDetail
                                                        // is keyed only on token and filterId, so two aId
                                                        // values for a token that already has a row give two
                                                        // updates on the same URI, applied in list order.
                                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                            rxdValues = new ContentValues();
                                                            rxdValues.put("filterId", filterId);
                                                            rxdValues.put("qId", qId);
                                                            rxdValues.put("token", tokenId);
                                                            rxdValues.put("aId", jp.getText());
                                                            if (AttendeeContract.RxDetailContract.hasRxDetail(tokenId,filterId)) {
                                                                updateRxdUri = AttendeeContract.RxDetailContract.buildRxDetailUri(tokenId,filterId);
                                                                updateRxdUri = AttendeeContract.appendSyncAdapterFlag(updateRxdUri);
                                                                ContentProviderOperation operation =
                                                                        ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(updateRxdUri))
                                                                                .withValues(rxdValues)
                                                                                .build();
                                                                batchOperations.add(operation);
                                                            } else {
                                                                ContentProviderOperation operation =
                                                                        ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.RxDetailContract.CONTENT_URI))
                                                                                .withValues(rxdValues)
                                                                                .build();
                                                                batchOperations.add(operation);
                                                            }
                                                        }
                                                    } else
                                                    if (fieldName.equals("token")) {
                                                        tokenId = jp.getText();
                                                    }
                                                }
                                            }

                                        }
                                    }

                                }
                            } else
                            if (fieldName.equals("productInterests")) { //if productInterests
                                // productInterests is a single object, not an array. filterId must
                                // precede categories, or the rows built for categories read before
                                // it carry the empty string.
                                String tokenId = "";
                                String filterId = "";
                                ContentValues piUpdateValues;

                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    fieldName = jp.getCurrentName();
                                    jp.nextToken();
                                    if (fieldName.equals("filterId")) {
                                        filterId = jp.getText();
                                    } else
                                    if (fieldName.equals("categories")) {
                                        // categories is an array of objects, each with a token and
                                        // optionally an adds array of uids.
                                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                fieldName = jp.getCurrentName();
                                                jp.nextToken();
                                                // Each category token yields one RxDetail row
                                                // pairing it with the interest filterId. Update or
                                                // insert is chosen as for demographics, but the
                                                // values hold no qId or aId.
                                                if (fieldName.equals("token")) {
                                                    tokenId = jp.getText();
                                                    piUpdateValues = new ContentValues();
                                                    piUpdateValues.put("filterId", filterId);
                                                    piUpdateValues.put("token", tokenId);
                                                    if (AttendeeContract.RxDetailContract.hasRxDetail(tokenId,filterId)) {
                                                        Uri updatePiUri = AttendeeContract.RxDetailContract.buildRxDetailUri(tokenId,filterId);
                                                        updatePiUri = AttendeeContract.appendSyncAdapterFlag(updatePiUri);
                                                        ContentProviderOperation operation =
                                                                ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(updatePiUri))
                                                                        .withValues(piUpdateValues)
                                                                        .build();
                                                        batchOperations.add(operation);
                                                    } else {
                                                        ContentProviderOperation operation =
                                                                ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.RxDetailContract.CONTENT_URI))
                                                                        .withValues(piUpdateValues)
                                                                        .build();
                                                        batchOperations.add(operation);
                                                    }
                                                } else
                                                if (fieldName.equals("adds")) {
                                                    Uri updateCategoryUri;
                                                    ContentValues categoryValues;
                                                    // The uids listed here go to the category table with
                                                    // type "exh"; existsByColumn looks each uid up
                                                    // through the resolver as it is read to choose
                                                    // update or insert.
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        categoryValues = new ContentValues();
                                                        String uid = jp.getText();
                                                        categoryValues.put("uid", jp.getText());
                                                        categoryValues.put("type", "exh");
                                                        if (existsByColumn(uid, "uid", AttendeeContract.CategoryContract.CONTENT_URI, AttendeeContract.CategoryContract.PROJECTION, resolver)) {
                                                            updateCategoryUri = AttendeeContract.CategoryContract.buildUidUri(uid);
                                                            updateCategoryUri = AttendeeContract.appendSyncAdapterFlag(updateCategoryUri);
                                                            ContentProviderOperation operation =
                                                                    ContentProviderOperation.newUpdate(updateCategoryUri)
                                                                            .withValues(categoryValues)
                                                                            .build();
                                                            batchOperations.add(operation);
                                                        } else {
                                                            ContentProviderOperation operation =
                                                                    ContentProviderOperation.newInsert(AttendeeContract.CategoryContract.CONTENT_URI)
                                                                            .withValues(categoryValues)
                                                                            .build();
                                                            batchOperations.add(operation);
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }

                                }
                            } else
                            if (fieldName.equals("contactDetails")) { //if contactDetails
                                // contactDetails is an object whose adds, deletes and deletesGuest
                                // arrays may come in any order; all feed the same batch, so their
                                // operations run in the order they appear.
                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                    fieldName = jp.getCurrentName();
                                    jp.nextToken();
                                    if (fieldName.equals("adds")) {

                                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                            Uri updateUri;
                                            String uid = "";
                                            String contactToken = "";
                                            ContentValues cdUpdateValues = new ContentValues();
                                            // Collects one contact into column values. JSON names
                                            // are mapped to table columns, for example firstName
                                            // to name_first and ln to linkedIn_username, and names
                                            // the switch does not list are ignored.
                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                String contactField = jp.getCurrentName();
                                                jp.nextToken();

                                                // eventId is stored as the empty string. It is put
                                                // once per field, so it is present whenever the
                                                // contact object has at least one field.
                                                cdUpdateValues.put("eventId", "");

                                                switch (contactField) {
                                                    case "uid":
                                                        uid = jp.getText();
                                                        cdUpdateValues.put("uid", jp.getText());
                                                        break;
                                                    case "token":
                                                        contactToken = jp.getText();
                                                        cdUpdateValues.put("token", contactToken);
                                                        break;
                                                    case "firstName":
                                                        cdUpdateValues.put("name_first", jp.getText());
                                                        break;
                                                    case "lastName":
                                                        cdUpdateValues.put("name_last", jp.getText());
                                                        break;
                                                    case "alias":
                                                        cdUpdateValues.put("name_alias", jp.getText());
                                                        break;
                                                    case "email":
                                                        cdUpdateValues.put("email", jp.getText());
                                                        break;
                                                    case "title":
                                                        cdUpdateValues.put("title", jp.getText());
                                                        break;
                                                    case "company":
                                                        cdUpdateValues.put("company", jp.getText());
                                                        break;
                                                    case "city":
                                                        cdUpdateValues.put("city", jp.getText());
                                                        break;
                                                    case "state":
                                                        cdUpdateValues.put("state", jp.getText());
                                                        break;
                                                    case "country":
                                                        cdUpdateValues.put("country", jp.getText());
                                                        break;
                                                    case "photoURL":
                                                        cdUpdateValues.put("comm_photo_url", jp.getText());
                                                        break;
                                                    case "bio":
                                                        cdUpdateValues.put("comm_profile_text", jp.getText());
                                                        break;
                                                    case "reg2_evtcode":
                                                        cdUpdateValues.put("reg2_evtcode", jp.getText());
                                                        break;
                                                    case "reg3_evtcode":
                                                        cdUpdateValues.put("reg3_evtcode", jp.getText());
                                                        break;
                                                    case "reg4_evtcode":
                                                        cdUpdateValues.put("reg4_evtcode", jp.getText());
                                                        break;
                                                    case "reg5_evtcode":
                                                        cdUpdateValues.put("reg5_evtcode", jp.getText());
                                                        break;
                                                    case "reg6_evtcode":
                                                        cdUpdateValues.put("reg6_evtcode", jp.getText());
                                                        break;
                                                    case "reg_evtcode":
                                                        cdUpdateValues.put("reg_evtcode", jp.getText());
                                                        break;
                                                    case "reg_type_code":
                                                        cdUpdateValues.put("reg_type_code", jp.getText());
                                                        break;
                                                    case "regtype_evtcode":
                                                        cdUpdateValues.put("regtype_evtcode", jp.getText());
                                                        break;
                                                    case "ln":
                                                        cdUpdateValues.put("linkedIn_username", jp.getText());
                                                        break;
                                                    case "fb":
                                                        cdUpdateValues.put("facebook_username", jp.getText());
                                                        break;
                                                    case "twitter":
                                                        cdUpdateValues.put("twitter_username", jp.getText());
                                                        break;
                                                    case "instagram":
                                                        cdUpdateValues.put("instagram_username", jp.getText());
                                                        break;
                                                    case "shareContactInfoFlag":
                                                        cdUpdateValues.put("shareContactInfoFlag", jp.getValueAsBoolean());
                                                        break;
                                                    case "optInFlag":
                                                        cdUpdateValues.put("optInFlag", jp.getValueAsBoolean());
                                                        break;
                                                    case "membershipFlag":
                                                        cdUpdateValues.put("membershipFlag", jp.getValueAsBoolean());
                                                        break;
                                                    case "modDate":
                                                        // A JSON null falls back to the response's updateId
                                                        // if that has already been read; a contact with no
                                                        // modDate field gets no modDate value at all. Any
                                                        // value found is stored after
                                                        // TimeUtils.toCentralTime converts it.
                                                        Long cdLastUpdate = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getValueAsLong();
                                                        if (cdLastUpdate == null) {
                                                            cdLastUpdate = updateId;
                                                        }
                                                        if (cdLastUpdate != null) {
                                                            cdUpdateValues.put("modDate", TimeUtils.toCentralTime(cdLastUpdate));
                                                        }
                                                        break;
                                                }
                                            }

                                                // findExistingContact returns false on each of its
                                                // paths, so every contact reaches this branch. Its
                                                // effect is to delete a duplicate guest row first,
                                                // and that delete runs at once, outside the batch.
                                                if (!findExistingContact(uid, contactToken)) {
                                                    // Picks the lookup URI. A real token with a uid
                                                    // matches on both: uid "U1" and token "T1" give
                                                    // buildTokenUidUri("T1", "U1"). The guest token "-1"
                                                    // matches on uid alone, and a real token without a
                                                    // uid matches on token alone.
                                                    if (!TextUtils.isEmpty(uid) && !contactToken.equals("-1")) {
                                                        updateUri = AttendeeContract.AttendeeDataContract.buildTokenUidUri(contactToken, uid);
                                                    } else if (contactToken.equals("-1")) {
                                                        updateUri = AttendeeContract.AttendeeDataContract.buildUidUri(uid);

                                                    } else
                                                        updateUri = AttendeeContract.AttendeeDataContract.buildTokenUri(contactToken);

                                                    updateUri = AttendeeContract.appendSyncAdapterFlag(updateUri);
                                                    Log.e("WA", "currentToken::: " + contactToken);
                                                    // A null cursor or one with no rows sends the
                                                    // contact to the insert branch below.
                                                    Cursor cursor = queryNonEmpty(updateUri, AttendeeContract.AttendeeDataContract.PROJECTION, null, null, null, resolver);
                                                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) { //if updates are there
                                                            Long incomingModDate = cdUpdateValues.getAsLong("modDate");
                                                            Long storedModDate;
                                                            cursor.moveToFirst();
                                                            // For a guest record, token and storedModDate end up holding the
                                                            // values of the last row the cursor returns.
                                                            if (contactToken.equals("-1")) {
                                                                String token;
                                                                do {
                                                                    token = cursor.getString(cursor.getColumnIndex("token"));
                                                                    storedModDate = cursor.getLong(cursor.getColumnIndex("modDate"));
                                                                } while (cursor.moveToNext());
                                                                // a guest entry is skipped when the stored row already has a real token
                                                                if (!TextUtils.isEmpty(token) && !token.equals("-1")
                                                                        && contactToken.equals("-1")) {
                                                                    // continue moves on to the next contact in adds, so
                                                                    // guest data is neither inserted nor used to
                                                                    // overwrite the registered row.
                                                                    cursor.close();
                                                                    continue;
                                                                }
                                                            } else {
                                                                // When several rows match, only the last row's
                                                                // modDate is kept for the comparison.
                                                                cursor.moveToFirst();
                                                                do {
                                                                    storedModDate = cursor.getLong(cursor.getColumnIndex("modDate"));
                                                                } while (cursor.moveToNext());

                                                            }
                                                            cursor.close();
                                                            // Only strictly newer data is written: stored 1000
                                                            // and incoming 2000 queue an update, while equal
                                                            // values or a contact without modDate queue nothing.
                                                            // A contact that matched rows is never inserted,
                                                            // even when no update is queued.
                                                            if (incomingModDate != null && incomingModDate > storedModDate) {
                                                                Log.e(logTag, "ContactDetail update");

                                                                ContentProviderOperation operation =
                                                                        ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(updateUri)).withValues(cdUpdateValues).build();

                                                                batchOperations.add(operation);
                                                            }
                                                    } else { //create contact(if no updates ie, if new contact data sis there)
                                                        // Reached when the lookup found no rows; the insert
                                                        // carries every value collected for the contact,
                                                        // including any converted modDate.
                                                        Log.e(logTag, "ContactDetail insert");
                                                        ContentProviderOperation operation =
                                                                ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.AttendeeDataContract.CONTENT_URI)).withValues(cdUpdateValues).build();
                                                        batchOperations.add(operation);

                                                    }
                                                }
                                            }
                                    } else
                                    if (fieldName.equals("deletes")) {
                                        Uri deleteUri;
                                        // deletes lists registrant tokens; each queues a delete on
                                        // the token URI.
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            deleteUri = AttendeeContract.AttendeeDataContract.buildTokenUri(jp.getText());
                                            deleteUri = AttendeeContract.appendSyncAdapterFlag(deleteUri);
                                            ContentProviderOperation operation =
                                                    ContentProviderOperation.newDelete(AttendeeContract.appendSyncAdapterFlag(deleteUri)).build();
                                            batchOperations.add(operation);
                                        }
                                    } else if (fieldName.equals("deletesGuest")) {
                                        Uri deleteUri;
                                        // deletesGuest lists uids; each queues a delete on the uid
                                        // URI, the same URI used to look up guest contacts above.
                                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                                            deleteUri = AttendeeContract.AttendeeDataContract.buildUidUri(jp.getText());
                                            deleteUri = AttendeeContract.appendSyncAdapterFlag(deleteUri);
                                            ContentProviderOperation operation =
                                                    ContentProviderOperation.newDelete(AttendeeContract.appendSyncAdapterFlag(deleteUri)).build();
                                            batchOperations.add(operation);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An empty list means nothing is applied or notified; the guest-row deletes made by
            // findExistingContact have already taken effect regardless.
            if (batchOperations.size() > 0) {
                try {
                    // On failure the error is only printed and the queued operations are dropped.
                    // The updateId from this response is then not saved, so the range is requested again.
                    resolver.applyBatch("com.dranovio.csattendee.e685a", batchOperations);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                    updateId = null;
                }
                batchOperations.clear();
                // These three tables are notified after every apply attempt, even a failed one,
                // while the category table is not notified here. The false argument tells the
                // resolver not to request a sync of the change to the network.
                resolver.notifyChange(AttendeeContract.RxOrderContract.CONTENT_URI, null, false);
                resolver.notifyChange(AttendeeContract.RxDetailContract.CONTENT_URI, null, false);
                resolver.notifyChange(AttendeeContract.AttendeeDataContract.CONTENT_URI, null, false);
            }
        } catch (IOException e) {
            // A response cut off or malformed part way is reported as failed, and its updateId is
            // not saved, so the range is requested again.
            updateId = null;
            statusCode = 1;
        }
            // Runs after every non-null result that reaches this point, including one whose
            // reading or batch failed, and in missing mode as well.
            TableIndexWebAction tableIndexAction = new TableIndexWebAction();
            // It receives the id this action already held; this response's updateId is stored only
            // afterwards, once execute has been called.
            tableIndexAction.setLastUpdateId(getLastUpdateId());
            tableIndexAction.execute();


            Log.e("TableIndex", "A2A time Taken********" + (System.currentTimeMillis()-startTime));

            // Only a positive id from a response that was fully read and applied is stored. Zero,
            // negative or dropped ids leave the stored value as it was, so the next delta request
            // starts from the old point.
            if(updateId != null && updateId > 0) {
            setLastUpdateId(String.valueOf(updateId));
            saveLastUpdateId();
        }


        }
        // Reached for null results as well; a response cut off part way stays failed.
        if (statusCode != 1) {
            // Only a read error sets statusCode to 1 here. A failed applyBatch leaves statusCode
            // unchanged, so such a response can still be marked successful even though its
            // updateId is not saved.
            markSuccess();
        }
    }

}
