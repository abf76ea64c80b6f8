/*
 * Reads a streamed JSON sync response for session filters and writes it into the content provider
 * through ContentProviderOperation batches. The constructor fills the inherited request fields.
 * onResult walks the parser token by token: "adds" holds filter groups, their filter masters, each
 * master's font, its session "matches" and its "displayValues", and "deletes" holds master and
 * group uids. Criteria rows and their links are written in small batches as soon as each is read.
 * Groups, masters, fonts, master-level session links and deletes are queued and written in one
 * final batch. The new update id is saved only if no tracked batch failed.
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

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.JsonFactory;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the session filter response (filter groups, filter masters, fonts and
 * filter criteria with their session matches) and stores it in the content provider.
 */
public final class SessionFilterSync extends WebServiceBase {

    /**
     * Operations held for the single final batch: font, master and group upserts, session links
     * from master "matches", and deletes from "deletes". A group is queued only after its object
     * closes, so its fonts and masters come before it in this list, and the batch runs them in
     * list order.
     */
    ArrayList<ContentProviderOperation> pendingOps = new ArrayList<>();
    /**
     * Operations for criteria rows and display-value links. This list is applied and cleared right
     * after each master match and each display value, so it never carries work from one of those
     * steps to the next.
     */
    ArrayList<ContentProviderOperation> updateOps = new ArrayList<>();
    /**
     * Holds one delete at a time. Each delete is applied and cleared at once, so old criteria rows
     * are gone before new rows for the same master or name are written.
     */
    ArrayList<ContentProviderOperation> deleteOps = new ArrayList<>();
    /**
     * Taken from the application context and used for every query, batch and change notice in
     * onResult.
     */
    private final ContentResolver resolver;

    /**
     * Static, so every instance shares it. The constructor sets it to false, and the finally block
     * in onResult sets it to true after closing the stream.
     */
    private static boolean hadError;


    /**
     * Fills the inherited request fields: the action, the event id from ServerConfig, and the
     * stored last update id when there is one.
     */
    public SessionFilterSync() {
        super();
        resolver = AttendeeApp.getAppContext().getContentResolver();
        action = "sessionFiltersV2.0.jsp";
        setEventId(ServerConfig.getInstance().eventId);
        // loadLastUpdateId is called twice. When it returns null, setLastUpdateId is not called
        // and the inherited value stays as it was.
        if (loadLastUpdateId() != null)
            setLastUpdateId(loadLastUpdateId());

        hadError = false;
        // parseJson is false because onResult reads response.stream with its own streaming parser.
        parseJson = false;
    }

    /**
     * Parses the response, writes the rows, and saves the update id when no tracked batch failed.
     * markSuccess is called at the end in every case, even when the stream is null or parsing
     * throws.
     */
    @Override
    public final void onResult(final Object result) {

        // The result must be a ResponseHolder, or this cast throws ClassCastException before any
        // parsing starts.
        ResponseHolder response = (ResponseHolder) result;

        // A null stream skips all parsing and storage, and control goes straight to markSuccess.
        InputStream in = response.stream;
        if (in != null) {

            // The JsonFactory comes from LocalDataStore. Its parser reads one token at a time and
            // builds no tree, so each value is handled as soon as it is reached.
            JsonFactory cache = LocalDataStore.newInstance().getCache();

            try{

                JsonParser jp = cache.createParser(in);
                // The root must be an object. Any other first token throws an IOException, which
                // the catch below absorbs, so nothing from this response is stored.
                JsonToken token = jp.nextToken();
                if (token != JsonToken.START_OBJECT)
                    throw new IOException("Expected data to start with an Object");

                // Stays "" if the response has no "updateId" field. In that case "" is what gets
                // saved when no batch fails.
                String nextLastUpdateId = "";
                // Set by a failed batch; keeps the update id below from being saved.
                boolean batchFailed = false;

                // The same pattern repeats at every level: the current token is a field name,
                // getCurrentName reads it, and the following nextToken moves onto its value. The
                // loop ends at the closing brace of that level.
                while (jp.nextToken() != JsonToken.END_OBJECT) {

                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    // "adds" is read only when its value is an object. Other shapes are not
                    // entered here.
                    if (fieldName.equals("adds")){
                        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String addsFieldName = jp.getCurrentName();
                                jp.nextToken();
                                if (addsFieldName.equals("filterGroup")) {
                                    // The value is taken to be an array. The loop runs until
                                    // END_ARRAY, and any element that is not an object ends it
                                    // early.
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {

                                        if (jp.getCurrentToken() != JsonToken.START_OBJECT)
                                            break;

                                        // Collects the group's columns. They are written only
                                        // after the whole group object, including its masters, has
                                        // been read.
                                        ContentValues cvFilterGroup = new ContentValues();
                                        String groupUid = "";


                                        while (jp.nextToken() != JsonToken.END_OBJECT) {

                                            String fieldName2 = jp.getCurrentName();
                                            jp.nextToken();

                                            if (fieldName2.equals("uid")) {
                                                groupUid = jp.getText();
                                                cvFilterGroup.put("uid", groupUid);
                                                // eventId is added only together with uid, so a
                                                // group without "uid" has no eventId column either.
                                                cvFilterGroup.put("eventId", ServerConfig.getInstance().eventId);

                                            } else if (fieldName2.equals("name")) {
                                                cvFilterGroup.put("name", jp.getText());

                                            } else if (fieldName2.equals("sequence")) {
                                                cvFilterGroup.put("sequence", jp.getIntValue());
                                                // showCode is added only when "sequence" is present.
                                                cvFilterGroup.put("showCode", ServerConfig.getInstance().showCodes);

                                            } else if (fieldName2.equals("filterMaster")) {

                                                while (jp.nextToken() != JsonToken.END_ARRAY) {

                                                    if (jp.getCurrentToken() != JsonToken.START_OBJECT)
                                                        break;

                                                    // masterUid is read by "matches", "displayValues"
                                                    // and "font". Those fields see "" unless "uid" comes
                                                    // earlier in the same master object.
                                                    ContentValues cvFilterMaster = new ContentValues();
                                                    ContentValues cvFont = new ContentValues();
                                                    String masterUid = "";
                                                    while (jp.nextToken() != JsonToken.END_OBJECT) {

                                                        String fieldName3 = jp.getCurrentName();
                                                        jp.nextToken();

                                                        switch (fieldName3) {
                                                            case "uid":
                                                                masterUid = jp.getText();
                                                                cvFilterMaster.put("uid", jp.getText());
                                                                break;

                                                            case "name":
                                                                cvFilterMaster.put("name", jp.getText());
                                                                break;

                                                            case "sequence":
                                                                cvFilterMaster.put("sequence", jp.getIntValue());
                                                                // groupUid is whatever the enclosing group has read
                                                                // so far. For a group shaped like
                                                                // {"filterMaster":[…],"uid":"g1"}, its masters get
                                                                // groupUid "".
                                                                cvFilterMaster.put("groupUid", groupUid);
                                                                break;

                                                            case "isDrillDown":
                                                                cvFilterMaster.put("isDrillDown", jp.getBooleanValue());
                                                                break;

                                                            case "isBanner":
                                                                cvFilterMaster.put("isBanner", jp.getBooleanValue());
                                                                break;

                                                            case "filterType":
                                                                cvFilterMaster.put("type", jp.getText());
                                                                break;

                                                            case "matches":
                                                                //drop the criteria stored for this master before adding its matches
                                                                Cursor checkMasterCriteria = queryNonEmpty(AttendeeContract.SessionFilterCriteriaContract.buildMasterUri(masterUid),
                                                                        AttendeeContract.SessionFilterCriteriaContract.PROJECTION, null, null, null, resolver);
                                                                // A null cursor skips the delete. The delete is
                                                                // added only when rows exist, and it runs at once,
                                                                // so this master's old criteria are removed before
                                                                // the matches below write new ones.
                                                                if (checkMasterCriteria != null) {
                                                                    if (checkMasterCriteria.getCount() > 0) {
                                                                        deleteOps.add(ContentProviderOperation.newDelete(AttendeeContract.SessionFilterCriteriaContract.buildMasterUri(masterUid)).build());
                                                                        if (deleteOps.size() > 0) {
                                                                            try {
                                                                                resolver.applyBatch("com.dranovio.csattendee.e685a", deleteOps);
                                                                            } catch (RemoteException | OperationApplicationException e) {
                                                                                // A failed delete is only printed. batchFailed is
                                                                                // not set, so the update id can still be saved.
                                                                                e.printStackTrace();
                                                                            }
                                                                            deleteOps.clear();
                                                                            resolver.notifyChange(AttendeeContract.SessionFilterCriteriaContract.CONTENT_URI, null, false);
                                                                        }
                                                                    }
                                                                    checkMasterCriteria.close();
                                                                }

                                                                // Counts every element, including sessions skipped
                                                                // below. For matches ["s1","s2","s3"] where only s1
                                                                // and s3 are stored locally, the criteria rows
                                                                // written get sequence 1 and then 3.
                                                                int matchSequence = 0;
                                                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                                    matchSequence = matchSequence + 1;
                                                                    // Each array element's text is taken as a session
                                                                    // uid.
                                                                    String sessionUid = jp.getText();
                                                                    //only link sessions that are stored locally
                                                                    if (existsByColumn(sessionUid, "uid",
                                                                            AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION, resolver)) {
                                                                        // One criteria row is keyed by the master uid, with
                                                                        // an empty name and this match's sequence. Each
                                                                        // stored match writes that same row again.
                                                                        ContentValues cvCriteria = new ContentValues();
                                                                        cvCriteria.put("uid", masterUid);
                                                                        cvCriteria.put("name", "");
                                                                        cvCriteria.put("sequence", matchSequence);

                                                                        // Updates the criteria row when existsByColumn
                                                                        // reports one with this uid, and inserts it
                                                                        // otherwise.
                                                                        if (existsByColumn(masterUid, "uid",
                                                                                AttendeeContract.SessionFilterCriteriaContract.CONTENT_URI, AttendeeContract.SessionFilterCriteriaContract.PROJECTION, resolver))
                                                                            updateOps.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionFilterCriteriaContract
                                                                                    .buildUidUri(masterUid)).withValues(cvCriteria).build());
                                                                        else
                                                                            updateOps.add(ContentProviderOperation.newInsert(
                                                                                    AttendeeContract.SessionFilterCriteriaContract.CONTENT_URI).withValues(cvCriteria).build());

                                                                        // The session-to-criteria link is only queued here.
                                                                        // It is written in the final batch, after the
                                                                        // criteria row has already been applied just below.
                                                                        ContentValues cvMatches = new ContentValues();
                                                                        cvMatches.put("session_uid", sessionUid);
                                                                        cvMatches.put("filterCriteria_uid", masterUid);
                                                                        pendingOps.add(ContentProviderOperation.newInsert(
                                                                                AttendeeContract.SessionXSessionFilterCriteriaContract.CONTENT_URI).withValues(cvMatches).build());

                                                                        // The criteria row is applied once per match. On
                                                                        // failure, the link just queued is removed so no
                                                                        // link is written for that row, and batchFailed
                                                                        // blocks saving the update id.
                                                                        if (updateOps.size() > 0) {
                                                                            try {
                                                                                resolver.applyBatch("com.dranovio.csattendee.e685a", updateOps);
                                                                            } catch (RemoteException | OperationApplicationException e) {
                                                                                e.printStackTrace();
                                                                                pendingOps.remove(pendingOps.size() - 1);
                                                                                batchFailed = true;
                                                                            }
                                                                            updateOps.clear();
                                                                            resolver.notifyChange(AttendeeContract.SessionFilterCriteriaContract.CONTENT_URI, null, false);
                                                                        }
                                                                    }
                                                                }
                                                                break;

                                                            case "displayValues":

                                                                // Counts display value objects in array order, so
                                                                // the first gets 1 and the second gets 2. The count
                                                                // is stored as each name row's sequence.
                                                                int nameSequence = 0;
                                                                while (jp.nextToken() != JsonToken.END_ARRAY) {

                                                                    if (jp.getCurrentToken() != JsonToken.START_OBJECT)
                                                                        break;

                                                                    nameSequence =  nameSequence + 1;

                                                                    ContentValues cvName = new ContentValues();
                                                                    // The "matches" lookups below read nameUid, so they
                                                                    // see "" unless "uid" comes earlier in the display
                                                                    // value object.
                                                                    String nameUid = "";
                                                                    while (jp.nextToken() != JsonToken.END_OBJECT) {

                                                                        String fieldName4 = jp.getCurrentName();
                                                                        jp.nextToken();

                                                                        if (fieldName4.equals("uid")) {
                                                                            nameUid = jp.getText();
                                                                            cvName.put("uid", jp.getText());
                                                                            cvName.put("filterMasterUid", masterUid);

                                                                        } else if (fieldName4.equals("matches")) {
                                                                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                                                String sessionUid = jp.getText();
                                                                                //check if name matches already exist
                                                                                String selection = "session_uid=? AND filterCriteria_uid=? AND filterCriteria_masterUid=?";
                                                                                // A link is identified by session, criteria name uid
                                                                                // and master uid together.
                                                                                String[] args = new String[]{sessionUid, nameUid, masterUid};
                                                                                Cursor checkNameMatches = resolver.query(AttendeeContract.SessionXSessionFilterCriteriaContract.CONTENT_URI,
                                                                                        AttendeeContract.SessionXSessionFilterCriteriaContract.PROJECTION, selection, args, null);
                                                                                // The link counts as existing only when rows are
                                                                                // found and nameUid is not empty. An empty nameUid
                                                                                // always leads to an insert.
                                                                                boolean nameMatchExist = (checkNameMatches != null && checkNameMatches.getCount() > 0 && !TextUtils.isEmpty(nameUid)) ? true : false;

                                                                                if (checkNameMatches != null)
                                                                                    checkNameMatches.close();

                                                                                ContentValues cvMatches = new ContentValues();
                                                                                cvMatches.put("session_uid", sessionUid);
                                                                                cvMatches.put("filterCriteria_uid", nameUid);
                                                                                cvMatches.put("filterCriteria_masterUid", masterUid);

                                                                                // These link operations go into updateOps, not
                                                                                // pendingOps. They are applied together with this
                                                                                // display value's name row when the object closes.
                                                                                if (nameMatchExist) {
                                                                                    updateOps.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionXSessionFilterCriteriaContract
                                                                                            .buildSessionFilterCriteriaUri(sessionUid, nameUid)).withValues(cvMatches).build());
                                                                                } else {
                                                                                    updateOps.add(ContentProviderOperation.newInsert(
                                                                                            AttendeeContract.SessionXSessionFilterCriteriaContract.CONTENT_URI).withValues(cvMatches).build());
                                                                                }


                                                                            }

                                                                        } else if (fieldName4.equals("name")) {
                                                                            cvName.put("name", jp.getText());
                                                                            // The sequence is this display value's position in
                                                                            // the displayValues array.
                                                                            cvName.put("sequence", nameSequence);


                                                                            // A non-empty name first removes any stored criteria
                                                                            // with the same name under this master. That delete
                                                                            // runs at once, before the name row is written
                                                                            // below.
                                                                            if(!TextUtils.isEmpty(jp.getText())){
                                                                                //delete stored criteria with this name under this master
                                                                                Uri checkNameExistUri = AttendeeContract.SessionFilterCriteriaContract.buildNameMasterUri(jp.getText(), masterUid);
                                                                                Cursor checkNameExist = queryNonEmpty(checkNameExistUri, AttendeeContract.SessionFilterCriteriaContract.PROJECTION, null, null, null, resolver);
                                                                                if (checkNameExist != null){
                                                                                    if(checkNameExist.getCount() > 0) {
                                                                                        deleteOps.add(ContentProviderOperation.newDelete(AttendeeContract.SessionFilterCriteriaContract.buildNameMasterUri(jp.getText(), masterUid)).build());
                                                                                        if(deleteOps.size()>0){
                                                                                            try {
                                                                                                resolver.applyBatch("com.dranovio.csattendee.e685a", deleteOps);
                                                                                            } catch (RemoteException | OperationApplicationException e) {
                                                                                                // Like the other immediate deletes, a failure here
                                                                                                // is only printed and does not set batchFailed.
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                            deleteOps.clear();
                                                                                            resolver.notifyChange(AttendeeContract.SessionFilterCriteriaContract.CONTENT_URI, null, false);
                                                                                        }
                                                                                    }
                                                                                    checkNameExist.close();
                                                                                }
                                                                            }

                                                                        }
                                                                    }


                                                                    // Once the display value object has closed, the name
                                                                    // row is updated if a row with this uid and master
                                                                    // exists, and inserted otherwise.
                                                                    String selection = "uid=? AND filterMasterUid=?";
                                                                    String[] args = new String[]{nameUid, masterUid};
                                                                    Cursor checkNameExistInitial = resolver.query(AttendeeContract.SessionFilterCriteriaContract.CONTENT_URI,
                                                                            AttendeeContract.SessionFilterCriteriaContract.PROJECTION, selection, args, null);
                                                                    boolean nameExistInitial = (checkNameExistInitial != null && checkNameExistInitial.getCount() > 0) ? true : false;

                                                                    if (checkNameExistInitial != null)
                                                                        checkNameExistInitial.close();

                                                                    if (nameExistInitial) {
                                                                        updateOps.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionFilterCriteriaContract
                                                                                .buildUidMasterUri(nameUid, masterUid)).withValues(cvName).build());
                                                                    } else {
                                                                        updateOps.add(ContentProviderOperation.newInsert(
                                                                                AttendeeContract.SessionFilterCriteriaContract.CONTENT_URI).withValues(cvName).build());
                                                                    }

                                                                    // This batch holds the display value's links
                                                                    // followed by its name row. A failure is only
                                                                    // printed and leaves batchFailed unchanged, so the
                                                                    // update id may still be saved.
                                                                    if (updateOps.size() > 0) {
                                                                        try {
                                                                            resolver.applyBatch("com.dranovio.csattendee.e685a", updateOps);
                                                                        } catch (RemoteException | OperationApplicationException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        updateOps.clear();
                                                                        resolver.notifyChange(AttendeeContract.SessionFilterCriteriaContract.CONTENT_URI, null, false);
                                                                    }
                                                                }
                                                                break;



                                                            case "font":
                                                                //read font object
                                                                String fontUid = "";
                                                                // Reads the font object's fields. The font row is
                                                                // built in cvFont, and fontUid is also copied onto
                                                                // the master row.
                                                                while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                    String fieldName4 = jp.getCurrentName();
                                                                    jp.nextToken();

                                                                    if (fieldName4.equals("uid")) {
                                                                        fontUid = jp.getText();
                                                                        // An empty uid skips the rest of this iteration,
                                                                        // including the masterUid put below. It also leaves
                                                                        // fontUid empty, so no font operation is queued.
                                                                        if (fontUid.equals(""))
                                                                            continue;
                                                                        else {
                                                                            cvFilterMaster.put("fontUid", jp.getText());
                                                                            cvFont.put("uid", jp.getText());
                                                                        }

                                                                    } else if (fieldName4.equals("fontAwesomeCode")) {
                                                                        cvFont.put("fontAwesomeCode", jp.getText());

                                                                    } else if (fieldName4.equals("colorCode")) {
                                                                        cvFont.put("colorCode", jp.getText());

                                                                    }

                                                                    // Runs after each font field, so the font row
                                                                    // carries the master uid read so far, which is "" if
                                                                    // the master's "uid" came later.
                                                                    cvFont.put("masterUid", masterUid);

                                                                }

                                                                // A font is queued only when it has a non-empty uid.
                                                                // It goes into pendingOps before its master, whose
                                                                // operation is added when the master object closes.
                                                                if (!fontUid.equals("")) {
                                                                    if (existsByColumn(fontUid, "uid",
                                                                            AttendeeContract.FilterFontContract.CONTENT_URI, AttendeeContract.FilterFontColumns.PROJECTION, resolver))
                                                                        pendingOps.add(ContentProviderOperation.newUpdate(AttendeeContract.FilterFontContract.buildFontUidUri(fontUid)).withValues(cvFont).build());
                                                                    else
                                                                        pendingOps.add(ContentProviderOperation.newInsert(AttendeeContract.FilterFontContract.CONTENT_URI).withValues(cvFont).build());

                                                                }
                                                                break;
                                                        }
                                                    }

                                                    // The master row is queued after all of its fields
                                                    // are read. It is updated when existsByColumn finds
                                                    // its uid, and inserted otherwise.
                                                    if (existsByColumn(masterUid, "uid",
                                                            AttendeeContract.FilterMasterContract.CONTENT_URI, AttendeeContract.FilterMasterColumns.PROJECTION, resolver))
                                                        pendingOps.add(ContentProviderOperation.newUpdate(AttendeeContract.FilterMasterContract.buildFilterMasterUidUri(masterUid)).withValues(cvFilterMaster).build());
                                                    else
                                                        pendingOps.add(ContentProviderOperation.newInsert(AttendeeContract.FilterMasterContract.CONTENT_URI).withValues(cvFilterMaster).build());

                                                }//master array

                                            }//filterMaster
                                        }


                                        // The group row is queued after all of its masters. A
                                        // group without "uid" is checked and written with groupUid
                                        // "".
                                        if (existsByColumn(groupUid, "uid",
                                                AttendeeContract.FilterGroupContract.CONTENT_URI, AttendeeContract.FilterGroupColumns.PROJECTION, resolver))
                                            pendingOps.add(ContentProviderOperation.newUpdate(AttendeeContract.FilterGroupContract.buildFilterGroupUidUri(groupUid)).withValues(cvFilterGroup).build());
                                        else
                                            pendingOps.add(ContentProviderOperation.newInsert(AttendeeContract.FilterGroupContract.CONTENT_URI).withValues(cvFilterGroup).build());

                                    }//group array

                                }//filterGroup
                            }//add object end
                        }
                    }else if(fieldName.equals("deletes")){
                        // Each uid in the "deletes" arrays becomes a delete in pendingOps. These
                        // deletes share the final batch with the upserts from "adds", so their
                        // order in the JSON decides which runs first.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            String deletesFieldName = jp.getCurrentName();
                            jp.nextToken();

                            if(deletesFieldName.equals("filterMaster")){
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    String filterMasterUid = jp.getText();
                                    pendingOps.add(ContentProviderOperation.newDelete(AttendeeContract.FilterMasterContract.buildUidUri(filterMasterUid)).build());
                                }

                            }else if(deletesFieldName.equals("filterGroup")){
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    String filterGroupUid = jp.getText();
                                    pendingOps.add(ContentProviderOperation.newDelete(AttendeeContract.FilterGroupContract.buildUidUri(filterGroupUid)).build());
                                }
                            }

                        }
                    }
                    else if (fieldName.equals("updateId"))
                        nextLastUpdateId = "" + jp.getLongValue();
                }

                // A failed batch is printed and keeps the update id below from being saved. The
                // list is still cleared and observers are still notified.
                if (pendingOps.size() > 0) {
                    try {
                        // All queued group, master, font, link and delete operations are applied
                        // here in one call.
                        resolver.applyBatch("com.dranovio.csattendee.e685a", pendingOps);
                    } catch (RemoteException |OperationApplicationException e) {
                        e.printStackTrace();
                        batchFailed = true;
                    }
                    pendingOps.clear();
                    // Criteria observers were already notified by the immediate batches, so only
                    // groups, masters and fonts are notified here.
                    resolver.notifyChange(AttendeeContract.FilterGroupContract.CONTENT_URI, null, false);
                    resolver.notifyChange(AttendeeContract.FilterMasterContract.CONTENT_URI, null, false);
                    resolver.notifyChange(AttendeeContract.FilterFontContract.CONTENT_URI, null, false);
                }


                // Only a failed per-match criteria batch or a failed final batch blocks this.
                // Failed deletes and failed display-value batches do not.
                if (!batchFailed) {
                    setLastUpdateId(nextLastUpdateId);
                    saveLastUpdateId();
                }

            }catch (IOException e){
                // a malformed response stops parsing; the stream is closed below
            } finally {
                // in and response.stream are the same stream, so it is closed twice. hadError is
                // set to true whenever both closes succeed, whatever the parse outcome was.
                try {
                    in.close();
                    response.stream.close();
                    hadError = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after any result: a null stream, an IOException during parsing, or a completed
        // parse.
        markSuccess();

    }

}
