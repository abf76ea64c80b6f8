/*
 * Syncs exhibitor filters from a streamed JSON reply into several provider tables. The adds object
 * nests filter groups, their filter masters, each master's font and the master's match lists.
 * Groups, masters and fonts are queued as inserts or updates in pendingOperations. Criteria rows,
 * criteria-to-exhibitor link rows and categories built from matches go to matchOperations, which
 * is mostly flushed at once. The deletes object queues removals of masters and groups. After the
 * reply is read, what is left in matchOperations joins one final batch, the update id is saved if
 * that batch succeeded, and the static syncComplete flag marks the end of the run.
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
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.CategoryColumns;
import com.dranovio.attendee.provider.AttendeeContract.CategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorCategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorFilterCriteriaXExhibitorColumns;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorFilterCriteriaXExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorFilterCriteriaColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterGroupColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterGroupContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ExhibitorFilterSync extends WebServiceBase {
    /**
     * Static and public, so shared by all instances: cleared by each constructor and set again
     * when onResult returns on a missing stream or closes the streams cleanly; isSyncComplete
     * reads it.
     */
    public static boolean syncComplete = true;
    private final String actionName = "ExhFilterWebAction";
    /**
     * Matched with contains, not startsWith, so any filter type holding this text anywhere takes
     * the map path in the matches handling.
     */
    private static String mapsPrefix = "MAPS_";
    /**
     * Group, master, font and delete operations. They are applied only in the final batch at the
     * end of onResult, in the order they were queued.
     */
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
    /**
     * Criteria, link and category operations; most are applied as soon as they are queued, and
     * whatever is left joins the final batch.
     */
    ArrayList<ContentProviderOperation> matchOperations = new ArrayList<ContentProviderOperation>();
    private final ContentResolver contentResolver;

    public ExhibitorFilterSync() {
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        parseJson = false;
        action = "exhibitorFiltersV2.0.jsp";
        // A stored id is applied only when one exists; otherwise the last update id is left as it
        // was.
        if (loadLastUpdateId() != null) {
            setLastUpdateId(loadLastUpdateId());
        }
        // Reset here, so isSyncComplete reports false from construction until onResult finishes.
        syncComplete = false;
        // Goes through the override below, so the configured event id is sent as the eventId query
        // parameter.
        setEventId(ServerConfig.getInstance().eventId);
    }
    @Override
    public void setEventId(final String eventId) {
        queryParams.put("eventId", eventId);
    }

    public static boolean isSyncComplete() {
        return syncComplete;
    }

    @Override
    public void onResult(final Object result) {
        // The result is taken as a ResponseHolder whose stream holds the raw JSON reply that this
        // method parses token by token.
        JsonWebServiceDao.ResponseHolder response = (JsonWebServiceDao.ResponseHolder) result;
        final InputStream responseStream = response.stream;
        // Without a stream nothing is written and the stored update id is kept, but the run still
        // counts as complete.
        if (responseStream == null) {
            syncComplete = true;
            return;
        }

        final JsonFactory factory = LocalDataStore.newInstance().getCache();

        try {
            // Empty unless the reply carries updateId; a successful run saves whatever it holds.
            String updateId = "";
            String fontUid;
            String fieldName;
            final JsonParser parser = factory.createParser(responseStream);
            // A reply that is not a JSON object goes to the IOException handler: nothing is
            // written and no update id is saved, but syncComplete still becomes true when the
            // streams close.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }

            // Top-level fields are handled in the reply's order. Nothing in pendingOperations
            // reaches the provider until this loop ends, while match operations may be flushed
            // during it.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                fieldName = parser.getCurrentName();
                // Move to value, or START_OBJECT/START_ARRAY
                parser.nextToken();

                // adds is handled only when its value is an object, and filterGroup is the only
                // key inside it that is acted upon.
                if (fieldName.equals("adds")) {
                    if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
                        while (parser.nextToken() != JsonToken.END_OBJECT) {
                            final String insertType = parser.getCurrentName();
                            parser.nextToken();
                            if (insertType.equals("filterGroup")) {
                                // Each filterGroup element is one group object; the loop stops at
                                // the array end or at the first element that is not an object.
                                while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                                    final ContentValues values = new ContentValues();
                                    // Starts empty, so masters read before the group's uid get an
                                    // empty groupUid: the group object must list uid ahead of
                                    // filterMaster.
                                    String fgUid = "";
                                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                                        final String innerFieldName = parser.getCurrentName();
                                        parser.nextToken();
                                        if (innerFieldName.equals("uid")) {
                                            fgUid = parser.getText();
                                            // eventId is stored only together with a uid field,
                                            // and showCode only together with a sequence field.
                                            values.put("uid",fgUid);
                                            values.put("eventId", getEventId());
                                        } else if (innerFieldName.equals("name")) {
                                            values.put("name", parser.getText());
                                        } else if (innerFieldName.equals("sequence")) {
                                            values.put("sequence", parser.getIntValue());
                                            values.put("showCode", ServerConfig.getInstance().showCodes);
                                        } else if (innerFieldName.equals("filterMaster")) {
                                            // Masters of this group. Each one gets its own value
                                            // sets, and its row is queued only after all its
                                            // fields, its font and its matches have been handled.
                                            while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                                                final ContentValues filterValues = new ContentValues();
                                                final ContentValues fontValues = new ContentValues();
                                                // Read by later fields of the same master: font,
                                                // matches and displayValues use the uid and filter
                                                // type seen so far. For example, if matches comes
                                                // before filterType, filterType is still empty and
                                                // every match takes the non-map path.
                                                String fmUid = "";
                                                String filterType= "";
                                                while (parser.nextToken() != JsonToken.END_OBJECT) {
                                                    final String innerFieldName1 = parser.getCurrentName();
                                                    parser.nextToken();
                                                    switch (innerFieldName1) {
                                                        case "uid":
                                                            fmUid = parser.getText();
                                                            filterValues.put("uid", parser.getText());
                                                            break;
                                                        case "name":
                                                            filterValues.put("name", parser.getText());
                                                            break;
                                                        case "sequence":
                                                            filterValues.put("sequence", parser.getIntValue());
                                                            // groupUid is written with the sequence and takes
                                                            // the group uid as known at this point.
                                                            filterValues.put("groupUid", fgUid);
                                                            break;
                                                        case "font":
                                                            fontUid = "";
                                                            // Walks the font object's fields; masterUid is
                                                            // written after each field and holds the master uid
                                                            // read before the font.
                                                            while (parser.nextToken() != JsonToken.END_OBJECT) {
                                                                final String innerFieldName2 = parser.getCurrentName();
                                                                parser.nextToken();
                                                                if (innerFieldName2.equals("uid")) {
                                                                    fontUid = parser.getText();
                                                                    filterValues.put("fontUid", parser.getText());
                                                                    fontValues.put("uid", parser.getText());
                                                                } else if (innerFieldName2.equals("fontAwesomeCode")) {
                                                                    fontValues.put("fontAwesomeCode", parser.getText());
                                                                } else if (innerFieldName2.equals("colorCode")) {
                                                                    fontValues.put("colorCode", parser.getText());
                                                                }
                                                                fontValues.put("masterUid", fmUid);
                                                            }
                                                            // Fonts without a uid are skipped. The existence
                                                            // check reads stored rows, not the queue, so a font
                                                            // that is not yet stored and appears twice in one
                                                            // reply is queued as two inserts.
                                                            if (!TextUtils.isEmpty(fontUid)) {
                                                                if (existsByColumn(fontUid, "uid", FilterFontContract.CONTENT_URI, FilterFontColumns.PROJECTION, contentResolver)) {
                                                                    // Font operations are queued ahead of the master
                                                                    // that refers to them, so in the final batch the
                                                                    // font row is written first.
                                                                    pendingOperations.add(ContentProviderOperation.newUpdate(FilterFontContract.buildFontUidUri(fontUid)).withValues(fontValues).build());
                                                                } else {
                                                                    pendingOperations.add(ContentProviderOperation.newInsert(FilterFontContract.CONTENT_URI).withValues(fontValues).build());
                                                                }
                                                            }
                                                            break;
                                                        case "isBanner":
                                                            // isBanner and isDrillDown are read with
                                                            // getBooleanValue, so a non-boolean token raises an
                                                            // IOException that ends the whole parse.
                                                            boolean isBanner = parser.getBooleanValue();
                                                            filterValues.put("isBanner", isBanner);
                                                            break;
                                                        case "isDrillDown":
                                                            boolean isDrillDown = parser.getBooleanValue();
                                                            filterValues.put("isDrillDown", isDrillDown);
                                                            break;
                                                        case "filterType":
                                                            filterType =parser.getText();
                                                            filterValues.put("type", parser.getText());
                                                            break;
                                                        case "matches":
                                                            // Counts every array element, skipped ones included,
                                                            // so sequence is the element's 1-based position in
                                                            // matches.
                                                            int sequence = 0;
                                                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                                                final String exhibitorUid = parser.getText();
                                                                sequence++;
                                                                boolean insFlag = true;
                                                                // Map filters never take the per-exhibitor criteria
                                                                // path; other filters take it only when the
                                                                // exhibitor row already exists.
                                                                if(filterType.contains(mapsPrefix)){
                                                                    insFlag = false;
                                                                }else if(!existsByColumn(exhibitorUid, "uid", ExhibitorContract.CONTENT_URI, ExhibitorColumns.PROJECTION, contentResolver)) {
                                                                    insFlag = false;
                                                                }

                                                                if (insFlag) {
                                                                    // One criteria row per master, keyed by the master
                                                                    // uid, with an empty name and the sequence of the
                                                                    // match being handled.
                                                                    final ContentValues vals = new ContentValues();
                                                                    vals.put("filterMasterUid", fmUid);
                                                                    vals.put("uid", fmUid);
                                                                    vals.put("name", "");
                                                                    vals.put("sequence", sequence);
                                                                    // Each match is flushed below before the next is
                                                                    // read, so once the first qualifying match has
                                                                    // inserted this row, later ones update it. For
                                                                    // matches [e1, e2] with both exhibitors stored, e1
                                                                    // inserts it with sequence 1 and e2 updates it to
                                                                    // sequence 2.
                                                                    if (existsByColumn(fmUid, "uid", ExhibitorFilterCriteriaContract.CONTENT_URI, ExhibitorFilterCriteriaColumns.PROJECTION, contentResolver)) {
                                                                        matchOperations.add(ContentProviderOperation.newUpdate(ExhibitorFilterCriteriaContract.buildFilterUidUri(fmUid)).withValues(vals).build());
                                                                    } else {
                                                                        matchOperations.add(ContentProviderOperation.newInsert(ExhibitorFilterCriteriaContract.CONTENT_URI).withValues(vals).build());
                                                                    }
                                                                    final String selectionInsertCheck3 = "filterCriteria_id=? AND exhibitor_id=?";
                                                                    // Link row between this criteria and the exhibitor,
                                                                    // added only if that pair is not stored yet, so a
                                                                    // repeated sync does not add it twice. A null cursor
                                                                    // counts as no match.
                                                                    final Cursor cInsertCheck3 = queryNonEmptyByArgs(new String[]{fmUid,exhibitorUid}, selectionInsertCheck3, ExhibitorFilterCriteriaXExhibitorContract.CONTENT_URI, ExhibitorFilterCriteriaXExhibitorColumns.PROJECTION, contentResolver);
                                                                    if (cInsertCheck3 == null || (cInsertCheck3 != null && cInsertCheck3.getCount() <= 0)) {
                                                                        final ContentValues value_cs = new ContentValues();
                                                                        value_cs.put("filterCriteria_id", fmUid);
                                                                        value_cs.put("exhibitor_id", exhibitorUid);
                                                                        matchOperations.add(ContentProviderOperation.newInsert(ExhibitorFilterCriteriaXExhibitorContract.CONTENT_URI).withValues(value_cs).build());
                                                                    }

                                                                    if (cInsertCheck3 != null) {
                                                                        cInsertCheck3.close();
                                                                    }
                                                                    // Flushed per match so later existence checks see
                                                                    // these rows; the flush also applies any map
                                                                    // operations still waiting in matchOperations.
                                                                    // Exceptions are only logged and the list is cleared
                                                                    // anyway, so a failed flush is not retried and does
                                                                    // not stop the update id from being saved.
                                                                    if (matchOperations.size() > 0) {
                                                                        try {
                                                                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", matchOperations);
                                                                        } catch (RemoteException e) {
                                                                            e.printStackTrace();
                                                                        } catch (OperationApplicationException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        matchOperations.clear();
                                                                        contentResolver.notifyChange(ExhibitorFilterCriteriaContract.CONTENT_URI, null, false);
                                                                        contentResolver.notifyChange(ExhibitorFilterCriteriaXExhibitorContract.CONTENT_URI, null, false);
                                                                    }

                                                                }

                                                                // For map filters the exhibitor uid goes into the
                                                                // criteria name. These operations are only queued
                                                                // here; they reach the provider with the next
                                                                // matchOperations flush or with the final batch.
                                                                if(filterType.contains(mapsPrefix)) {
                                                                    // The exhibitor uid becomes the criteria name, and
                                                                    // every row of the master shares the master uid as
                                                                    // its uid.
                                                                    final ContentValues vals = new ContentValues();
                                                                    vals.put("filterMasterUid", fmUid);
                                                                    vals.put("uid", fmUid);
                                                                    vals.put("name", exhibitorUid);
                                                                    vals.put("sequence", sequence);
                                                                    // Nothing is flushed between matches on this path,
                                                                    // so the check sees only stored rows. For a new
                                                                    // master with matches [A, B], both become inserts
                                                                    // with the master uid as uid, names A and B and
                                                                    // sequences 1 and 2.
                                                                    Cursor cFilterCheck = contentResolver.query(ExhibitorFilterCriteriaContract.CONTENT_URI, ExhibitorFilterCriteriaColumns.PROJECTION, "uid=?", new String[]{fmUid}, null);

                                                                    if (cFilterCheck != null && cFilterCheck.getCount() > 0) {
                                                                        matchOperations.add(ContentProviderOperation.newUpdate(ExhibitorFilterCriteriaContract.buildFilterUidUri(fmUid)).withValues(vals).build());
                                                                    } else {
                                                                        matchOperations.add(ContentProviderOperation.newInsert(ExhibitorFilterCriteriaContract.CONTENT_URI).withValues(vals).build());
                                                                    }
                                                                    if (cFilterCheck != null) {
                                                                        cFilterCheck.close();
                                                                    }
                                                                }
                                                            }
                                                            break;
                                                        case "displayValues":
                                                            // Created once per displayValues array and shared by
                                                            // its entries, so a field that an entry lacks keeps
                                                            // the value from the entry before.
                                                            final ContentValues displayValues = new ContentValues();
                                                            // Display entries are objects; the loop stops at the
                                                            // array end or at the first element that is not an
                                                            // object.
                                                            while (parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                String displayUid = "";
                                                                String displayName = "";
                                                                while (parser.nextToken() != JsonToken.END_OBJECT) {
                                                                    final String innerFieldName2 = parser.getCurrentName();
                                                                    parser.nextToken();
                                                                    Log.e("Filter", "Filed NAme**********" + innerFieldName2 + "*********");
                                                                    if (innerFieldName2.equals("uid")) {
                                                                        displayUid = parser.getText();
                                                                        displayValues.put("uid", displayUid);
                                                                        displayValues.put("type", "exh");
                                                                    } else if (innerFieldName2.equals("name")) {
                                                                        displayName = parser.getText();
                                                                        displayValues.put("name", displayName);
                                                                    } else if (innerFieldName2.equals("matches")) {
                                                                        // Position of the match within this entry's list,
                                                                        // counting every element whether or not it is
                                                                        // written.
                                                                        int exhibitor_sequence = 0;
                                                                        while (parser.nextToken() != JsonToken.END_ARRAY) {
                                                                            exhibitor_sequence++;
                                                                            // Only the EXH_PCT and EXH_ADD filter types act on
                                                                            // display matches; for any other type the list is
                                                                            // read and dropped.
                                                                            if (filterType.equals("EXH_PCT")) {
                                                                                final String text = parser.getText();
                                                                                // A category is written only when the match names a
                                                                                // stored exhibitor.
                                                                                if (existsByColumn(text, "uid", ExhibitorContract.CONTENT_URI, ExhibitorColumns.PROJECTION, contentResolver)) {
                                                                                    final String strFilter = "uid=? AND type='exh'";
                                                                                    // Looks for a category of type exh with this display
                                                                                    // uid.
                                                                                    final Cursor cFilterExists = queryNonEmptyByArgs(new String[]{displayUid}, strFilter, CategoryContract.CONTENT_URI, CategoryColumns.PROJECTION, contentResolver);

                                                                                    if (cFilterExists == null || (cFilterExists != null && cFilterExists.getCount() <= 0)) {
                                                                                        Log.e("Filter", "EXH_PCT**********" + text + "*********" + displayUid);
                                                                                        // The category takes the display values gathered so
                                                                                        // far, so a name listed after matches is missing or
                                                                                        // comes from the previous entry. It is flushed at
                                                                                        // once, so later matches of the same entry find the
                                                                                        // category and write nothing more.
                                                                                        matchOperations.add(ContentProviderOperation.newInsert(CategoryContract.CONTENT_URI).withValues(displayValues).build());

                                                                                        if (matchOperations.size() > 0) {
                                                                                            try {
                                                                                                contentResolver.applyBatch("com.dranovio.csattendee.e685a", matchOperations);
                                                                                            } catch (RemoteException e) {
                                                                                                e.printStackTrace();
                                                                                            } catch (OperationApplicationException e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                            matchOperations.clear();
                                                                                            contentResolver.notifyChange(CategoryContract.CONTENT_URI, null, false);
                                                                                        }
                                                                                    } else {
                                                                                        Log.e("Filter", "EXH_PCT****exists******" + text + "*********" + displayUid);
                                                                                    }

                                                                                    if (cFilterExists != null) {
                                                                                        cFilterExists.close();
                                                                                    }

                                                                                }
                                                                            } else if (filterType.equals("EXH_ADD")) {
                                                                                final String text = parser.getText();
                                                                                Log.e("Filter", "EXH_ADD**********" + text + "*********" + displayUid);
                                                                                boolean insFlag = true;
                                                                                // Matches that name no stored exhibitor are skipped,
                                                                                // as in the EXH_PCT branch.
                                                                                if (!existsByColumn(text, "uid", ExhibitorContract.CONTENT_URI, ExhibitorColumns.PROJECTION, contentResolver)) {
                                                                                    insFlag = false;
                                                                                }
                                                                                if (insFlag) {
                                                                                    // Here the criteria row is keyed by the display uid
                                                                                    // rather than the master uid, giving one row per
                                                                                    // display entry. It points back to the master
                                                                                    // through filterMasterUid, carries the entry's name
                                                                                    // and takes the match position as its sequence.
                                                                                    final ContentValues exh_values = new ContentValues();
                                                                                    exh_values.put("filterMasterUid", fmUid);
                                                                                    exh_values.put("uid", displayUid);
                                                                                    exh_values.put("name", displayName);
                                                                                    exh_values.put("sequence", exhibitor_sequence);
                                                                                    // As in the matches path, the flush below makes the
                                                                                    // first qualifying match insert this row, and later
                                                                                    // ones update its sequence.
                                                                                    if (existsByColumn(displayUid, "uid", ExhibitorFilterCriteriaContract.CONTENT_URI, ExhibitorFilterCriteriaColumns.PROJECTION, contentResolver)) {
                                                                                        matchOperations.add(ContentProviderOperation.newUpdate(ExhibitorFilterCriteriaContract.buildFilterUidUri(displayUid)).withValues(exh_values).build());
                                                                                    } else {
                                                                                        matchOperations.add(ContentProviderOperation.newInsert(ExhibitorFilterCriteriaContract.CONTENT_URI).withValues(exh_values).build());
                                                                                    }

                                                                                    final String selectionInsertCheck2 = "filterCriteria_id=? AND exhibitor_id=?";
                                                                                    // Links the display entry's criteria to the
                                                                                    // exhibitor unless that pair is already stored.
                                                                                    final Cursor cFilterBridge = queryNonEmptyByArgs(new String[]{displayUid, text}, selectionInsertCheck2, ExhibitorFilterCriteriaXExhibitorContract.CONTENT_URI, ExhibitorFilterCriteriaXExhibitorColumns.PROJECTION, contentResolver);
                                                                                    if (cFilterBridge == null || (cFilterBridge != null && cFilterBridge.getCount() <= 0)) {
                                                                                        final ContentValues value_exh = new ContentValues();
                                                                                        value_exh.put("filterCriteria_id", displayUid);
                                                                                        value_exh.put("exhibitor_id", text);
                                                                                        matchOperations.add(ContentProviderOperation.newInsert(ExhibitorFilterCriteriaXExhibitorContract.CONTENT_URI).withValues(value_exh).build());
                                                                                        Log.e("Filter", "SP**********" + text + "*********" + fmUid);
                                                                                    }

                                                                                    if (cFilterBridge != null) {
                                                                                        cFilterBridge.close();
                                                                                    }

                                                                                    // Flushed per match with exceptions only logged; a
                                                                                    // failure neither stops parsing nor keeps the update
                                                                                    // id from being saved.
                                                                                    if (matchOperations.size() > 0) {
                                                                                        try {
                                                                                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", matchOperations);
                                                                                        } catch (RemoteException e) {
                                                                                            e.printStackTrace();
                                                                                        } catch (OperationApplicationException e) {
                                                                                            e.printStackTrace();
                                                                                        }
                                                                                        matchOperations.clear();
                                                                                        contentResolver.notifyChange(ExhibitorFilterCriteriaContract.CONTENT_URI, null, false);
                                                                                        contentResolver.notifyChange(ExhibitorFilterCriteriaXExhibitorContract.CONTENT_URI, null, false);
                                                                                    }

                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                    }
                                                }
                                                // Criteria, link and category rows flushed while
                                                // this master's matches were read are already stored
                                                // before this master row is written in the final
                                                // batch. Existence is checked against stored rows,
                                                // not queued ones.
                                                if (existsByColumn(fmUid, "uid", FilterMasterContract.CONTENT_URI, FilterMasterColumns.PROJECTION, contentResolver)) {
                                                    pendingOperations.add(ContentProviderOperation.newUpdate(FilterMasterContract.buildFilterMasterUidUri(fmUid)).withValues(filterValues).build());
                                                } else {
                                                    pendingOperations.add(ContentProviderOperation.newInsert(FilterMasterContract.CONTENT_URI).withValues(filterValues).build());
                                                }
                                            }
                                        }
                                    }
                                    // Queued after all of the group's masters, so in the final
                                    // batch each group row comes after its masters' rows.
                                    if (existsByColumn(fgUid, "uid", FilterGroupContract.CONTENT_URI, FilterGroupColumns.PROJECTION, contentResolver)) {
                                        pendingOperations.add(ContentProviderOperation.newUpdate(FilterGroupContract.buildFilterGroupUidUri(fgUid)).withValues(values).build());
                                    } else {
                                        pendingOperations.add(ContentProviderOperation.newInsert(FilterGroupContract.CONTENT_URI).withValues(values).build());
                                    }
                                }
                            }
                        }
                    }
                } else if (fieldName.equals("deletes")) {
                    // deletes holds arrays of uids keyed by type; only filterMaster and
                    // filterGroup are acted upon.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        final String deleteType = parser.getCurrentName();
                        parser.nextToken();
                        if (deleteType.equals("filterMaster")) {
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                // Deletes share pendingOperations with the adds, so their place in
                                // the final batch follows the reply's field order: a deletes
                                // object placed after adds runs its deletes after those inserts
                                // and updates.
                                pendingOperations.add(ContentProviderOperation.newDelete(FilterMasterContract.buildUidUri(parser.getText())).build());
                            }
                        } else if (deleteType.equals("filterGroup")) {
                            while (parser.nextToken() != JsonToken.END_ARRAY) {
                                pendingOperations.add(ContentProviderOperation.newDelete(FilterGroupContract.buildUidUri(parser.getText())).build());
                            }
                        }
                    }
                } else if (fieldName.equals("updateId")) {
                    // Read as a number and kept as text.
                    updateId = "" + parser.getLongValue();
                }
            }
            // The single batch for groups, masters, fonts, deletes and any match operations still
            // queued. It runs only after the whole response has been read, so an IOException
            // part-way drops every queued operation.
            pendingOperations.addAll(matchOperations);
            matchOperations.clear();
            // Stays false when there is nothing to apply, so a reply that queued no operations
            // still saves its update id.
            boolean batchFailed = false;
            if (pendingOperations.size() > 0) {
                try {
                    contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    batchFailed = true;
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    batchFailed = true;
                }
                // A failed batch is only logged. Observers are notified either way, but the update
                // id is saved only after a successful batch.
                pendingOperations.clear();
                // These notifications go out only when the final batch had operations; writes made
                // in the per-match flushes were announced when they were flushed.
                contentResolver.notifyChange(FilterGroupContract.CONTENT_URI, null, false);
                contentResolver.notifyChange(FilterMasterContract.CONTENT_URI, null, false);
                contentResolver.notifyChange(FilterFontContract.CONTENT_URI, null, false);
                contentResolver.notifyChange(CategoryContract.CONTENT_URI, null, false);
                contentResolver.notifyChange(ExhibitorCategoryContract.CONTENT_URI, null, false);
                contentResolver.notifyChange(ExhibitorFilterCriteriaContract.CONTENT_URI, null, false);
            }
            // Skipped on an IOException or a failed batch, which keeps the previous id so the same
            // changes can be requested again.
            if (!batchFailed) {
                setLastUpdateId(updateId);
                saveLastUpdateId();
            }
        } catch (final IOException e) {
            // Parsing stops here; the streams are closed below
        } finally {
            try {
                responseStream.close();
                response.stream.close();
                // Only marked complete once the streams closed cleanly
                syncComplete = true;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }
}
