/*
 * Mirrors the event's attendee filter definitions from a streamed JSON response into the local
 * content provider. onResult reads the top-level object, where updateId gives the next id. adds
 * holds filterGroup objects that nest filterMaster objects, each with a font object and
 * displayValues, and deletes lists filterMaster and filterGroup uids to remove. Each parsed row
 * becomes an insert or update chosen by an existsByColumn lookup. All rows and deletes go into one
 * operations list, applied as a single batch after the whole object is read. Within a group, a
 * master's font and display-value rows are queued first, then the master, then the group itself.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.AttendeeFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterGroupColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterGroupContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao.ResponseHolder;

import java.io.IOException;
import java.util.ArrayList;

public final class FilterSync2 extends WebServiceBase {

    private final ContentResolver resolver;

    private static boolean busy;
    /**
     * Queued operations for the whole response. The list is cleared once the batch has run or
     * failed.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    /**
     * Points the request at attendeeFilter.jsp for the configured event. A stored update id is
     * carried over only when one exists; otherwise the inherited value is left as it is.
     */
    public FilterSync2() {
        this.action = "attendeeFilter.jsp";
        resolver = AttendeeApp.getAppContext().getContentResolver();
        setEventId(ServerConfig.getInstance().eventId);
        if(loadLastUpdateId() != null) {
            setLastUpdateId(loadLastUpdateId());
        }
        this.busy = false;
        parseJson = false;
    }

    /**
     * saveLastUpdateId runs for every call, including a null result and an unreadable response.
     */
    @Override
    public final void onResult(final Object object) {

        // Timing starts only for a non-null result. The elapsed time is logged once the batch has
        // been applied, so it covers both parsing and writing.
        long timeTaken;
        long t0 ;
        if(object != null) {
            t0 =  System.currentTimeMillis();
            final JsonFactory factory = LocalDataStore.newInstance().getCache();
            final JsonParser jp;
            try {
                jp = factory.createParser(((ResponseHolder)object).stream);
                String newUpdateId = "";
                ContentValues values;
                // Anything other than an object at the top, including an empty stream, ends in an
                // IOException caught below, so nothing is written.
                if(jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                // Each pass reads one top-level field name and steps onto its value. Each case
                // must stop on that value's last token.
                while(jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    // move from field name to field value
                    jp.nextToken();
                    switch (fieldName) {
                        // The id is read as a number and kept as text, e.g. 42 becomes "42".
                        case "updateId":
                            final int n = jp.getIntValue();
                            newUpdateId = "" + n;
                            break;
                        // adds is an object keyed by table name, and only filterGroup is read. The
                        // loop ends at the closing brace of adds.
                        case "adds":
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                jp.nextToken();
                                switch (fieldName) {
                                    case "filterGroup":
                                        // Declared outside the group loop, so a group without a
                                        // uid keeps the previous group's uid. Masters copy this
                                        // value at their sequence field, so the group's uid must
                                        // come before filterMaster in the JSON.
                                        String filterGroupUid = "";
                                        // One group object per pass. The loop ends at the closing
                                        // bracket or at the first element that is not an object.
                                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                            values = new ContentValues();
                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                fieldName = jp.getCurrentName();
                                                jp.nextToken();
                                                final String identifierName = fieldName;
                                                switch(identifierName) {
                                                    case "uid":
                                                        filterGroupUid = jp.getText();
                                                        values.put("uid",filterGroupUid);
                                                        // eventId is only added alongside a uid, and
                                                        // showCode only alongside a sequence. A group
                                                        // lacking either field is written without the
                                                        // matching column.
                                                        values.put("eventId", ServerConfig.getInstance().eventId);
                                                        break;
                                                    case "name":
                                                        values.put("name",jp.getText());
                                                        break;
                                                    case "sequence":
                                                        values.put("sequence",jp.getIntValue());
                                                        values.put("showCode",ServerConfig.getInstance().showCodes);
                                                        break;
                                                    // filterMaster is an array nested inside the group.
                                                    // Its rows are queued while the group's own values
                                                    // are still being filled.
                                                    case "filterMaster":
                                                        String filterMasterUid = "";
                                                        ContentValues filterMasterValues = new ContentValues();
                                                        ContentValues filterFontValues = new ContentValues();
                                                        // Each pass builds one master. The value sets and
                                                        // uid are replaced at the start of every pass, so
                                                        // nothing carries over from one master to the next.
                                                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                            filterMasterUid = "";
                                                            filterMasterValues = new ContentValues();
                                                            filterFontValues = new ContentValues();
                                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                fieldName = jp.getCurrentName();
                                                                jp.nextToken();
                                                                switch (fieldName) {
                                                                    case "uid":
                                                                        filterMasterUid = jp.getText();
                                                                        // The master uid must come before font and
                                                                        // displayValues, because those child rows copy it.
                                                                        // If it comes later, they get an empty master uid.
                                                                        filterMasterValues.put("uid",jp.getText());
                                                                        break;
                                                                    case "name":
                                                                        filterMasterValues.put("name",jp.getText());
                                                                        break;
                                                                    case "filterType":
                                                                        String filterType = jp.getText();
                                                                        filterMasterValues.put("type",jp.getText());
                                                                        // These flags are set as soon as the type is read,
                                                                        // before any batch runs, so they stay set even if
                                                                        // the write later fails. A2A_MYSES and A2A_ALLSES
                                                                        // both enable attendee sessions, and A2A_PCT enables
                                                                        // products.
                                                                        if(filterType.equals("A2A_MYSES")) {
                                                                            AttendeeApp.markAttendeeSessionEnabled();
                                                                        }
                                                                        if(filterType.equals("A2A_ALLSES")) {
                                                                            AttendeeApp.markAttendeeSessionEnabled();
                                                                        }
                                                                        if(filterType.equals("A2A_PCT")) {
                                                                            AttendeeApp.markAttendeeProductEnabled();
                                                                        }
                                                                        break;
                                                                    case "isDrillDown":
                                                                        // getBooleanValue needs a JSON true or false. Any
                                                                        // other token throws a parse error, which ends the
                                                                        // parse before the batch, so nothing is written.
                                                                        filterMasterValues.put("isDrillDown",jp.getBooleanValue());
                                                                        break;
                                                                    case "isBanner":
                                                                        filterMasterValues.put("isBanner",jp.getBooleanValue());
                                                                        break;
                                                                    case "sequence":
                                                                        filterMasterValues.put("sequence",jp.getIntValue());
                                                                        // groupUid is only added when sequence is present,
                                                                        // using the group uid seen so far.
                                                                        filterMasterValues.put("groupUid",filterGroupUid);
                                                                        break;
                                                                    case "font":
                                                                        String fontUid = "";
                                                                        // The font is a single nested object. Its uid goes
                                                                        // both to the master row as fontUid and to the font
                                                                        // row.
                                                                        while (jp.nextToken() != JsonToken.END_OBJECT ) {
                                                                            fieldName = jp.getCurrentName();
                                                                            jp.nextToken();
                                                                            switch (fieldName) {
                                                                                case "uid":
                                                                                    fontUid = jp.getText();
                                                                                    filterMasterValues.put("fontUid", jp.getText());
                                                                                    filterFontValues.put("uid",jp.getText());
                                                                                    break;
                                                                                case "fontAwesomeCode":
                                                                                    filterFontValues.put("fontAwesomeCode",jp.getText());
                                                                                    break;
                                                                                case "colorCode":
                                                                                    filterFontValues.put("colorCode",jp.getText());
                                                                                    break;
                                                                            }

                                                                            // masterUid is put again after every font field.
                                                                            // Within one master it is the same value each time.
                                                                            filterFontValues.put("masterUid",filterMasterUid);
                                                                        }
                                                                        // The font row is queued before its master, so in
                                                                        // the batch it is written first. A font without a
                                                                        // uid is looked up by an empty uid.
                                                                        if(existsByColumn(fontUid,"uid", FilterFontContract.CONTENT_URI, FilterFontColumns.PROJECTION, resolver)) {
                                                                            operations.add(ContentProviderOperation.newUpdate(FilterFontContract.buildFontUidUri(fontUid)).withValues(filterFontValues).build());
                                                                        } else {
                                                                            operations.add(ContentProviderOperation.newInsert(FilterFontContract.CONTENT_URI).withValues(filterFontValues).build());
                                                                        }
                                                                        break;
                                                                    // The matches array is read past without use. The
                                                                    // loop stops at the first END_ARRAY, so it consumes
                                                                    // a flat array.
                                                                    case "matches":
                                                                        // skip the array contents
                                                                        while(jp.nextToken() != JsonToken.END_ARRAY) {

                                                                        }
                                                                        break;
                                                                    case "displayValues":
                                                                        ContentValues filterDisplayValue;
                                                                        // sequenceNumber is the 1-based position of each
                                                                        // display value within this master, e.g. the third
                                                                        // entry gets 3. It restarts at 0 for every
                                                                        // displayValues array.
                                                                        int sequenceNumber = 0;
                                                                        // One display value object per pass. The loop ends
                                                                        // at the closing bracket or at the first element
                                                                        // that is not an object.
                                                                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                                            sequenceNumber += 1;
                                                                            filterDisplayValue = new ContentValues();
                                                                            String filterValueUid = "";
                                                                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                                fieldName = jp.getCurrentName();
                                                                                // move from field name to field value
                                                                                jp.nextToken();
                                                                                // Sequence and master uid are put on every field, so
                                                                                // a display value object with no fields produces a
                                                                                // row with neither column.
                                                                                filterDisplayValue.put(AttendeeFilterCriteriaContract.SEQUENCE_COLUMN, sequenceNumber);
                                                                                filterDisplayValue.put(AttendeeFilterCriteriaContract.FILTER_MASTER_UID_COLUMN, filterMasterUid);
                                                                                switch(fieldName) {
                                                                                    case "uid":
                                                                                        filterValueUid = jp.getText();
                                                                                        filterDisplayValue.put(AttendeeFilterCriteriaContract.UID_COLUMN, filterValueUid);
                                                                                        break;
                                                                                    case "matches":
                                                                                        // skip the array contents
                                                                                        while(jp.nextToken() != JsonToken.END_ARRAY) {

                                                                                        }
                                                                                        break;
                                                                                    case "name":
                                                                                        filterDisplayValue.put(AttendeeFilterCriteriaContract.NAME_COLUMN, jp.getText());
                                                                                        break;
                                                                                }
                                                                            }
                                                                            // The existence check queries the per-uid criteria
                                                                            // URI rather than CONTENT_URI, matching the same uid
                                                                            // in the uid column.
                                                                            if(existsByColumn(filterValueUid,AttendeeFilterCriteriaContract.UID_COLUMN, AttendeeFilterCriteriaContract.buildAttendeeFilterUri(filterValueUid), AttendeeFilterCriteriaContract.PROJECTION, resolver)) {
                                                                                operations.add(ContentProviderOperation.newUpdate(AttendeeFilterCriteriaContract.buildAttendeeFilterUri(filterValueUid)).withValues(filterDisplayValue).build());
                                                                            } else {
                                                                                operations.add(ContentProviderOperation.newInsert(AttendeeFilterCriteriaContract.CONTENT_URI).withValues(filterDisplayValue).build());
                                                                            }
                                                                        }
                                                                        break;
                                                                }
                                                            }
                                                            // The master row is queued after its font and
                                                            // display values. A master without a uid is looked
                                                            // up by an empty uid.
                                                            if(existsByColumn(filterMasterUid,"uid", FilterMasterContract.CONTENT_URI, FilterMasterColumns.PROJECTION, resolver)) {
                                                                operations.add(ContentProviderOperation.newUpdate(FilterMasterContract.buildFilterMasterUidUri(filterMasterUid)).withValues(filterMasterValues).build());
                                                            } else {
                                                                operations.add(ContentProviderOperation.newInsert(FilterMasterContract.CONTENT_URI).withValues(filterMasterValues).build());
                                                            }
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }

                                            }
                                            // The group row is queued only after all its masters.
                                            // In the batch, a new group is therefore inserted
                                            // after the rows that name it.
                                            if(existsByColumn(filterGroupUid,"uid", FilterGroupContract.CONTENT_URI, FilterGroupColumns.PROJECTION, resolver)) {
                                                operations.add(ContentProviderOperation.newUpdate(FilterGroupContract.buildFilterGroupUidUri(filterGroupUid)).withValues(values).build());
                                            } else {
                                                operations.add(ContentProviderOperation.newInsert(FilterGroupContract.CONTENT_URI).withValues(values).build());
                                            }
                                        } // filterGroup array
                                        break;
                                }
                            }
                            break;
                        case "deletes":
                            // deletes is an object of uid arrays. Each token up to the closing
                            // bracket is taken as text and becomes a delete by uid, so the arrays
                            // are expected to hold plain strings.
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                jp.nextToken();
                                // Keys other than filterMaster and filterGroup are neither read
                                // nor skipped.
                                if(fieldName.equals("filterMaster")) {
                                    while(jp.nextToken() != JsonToken.END_ARRAY) {
                                        operations.add(ContentProviderOperation.newDelete(FilterMasterContract.buildUidUri(jp.getText())).build());
                                    }
                                } else if (fieldName.equals("filterGroup")) {
                                    while(jp.nextToken() != JsonToken.END_ARRAY) {
                                        operations.add(ContentProviderOperation.newDelete(FilterGroupContract.buildUidUri(jp.getText())).build());
                                    }
                                }
                            }
                            break;
                    }
                }
                // One batch for the whole response. A failure is logged, the list is cleared,
                // and the previous update id is kept.
                if(operations.size() > 0) {
                    try {
                        // Adds and deletes run inside one applyBatch, in the order they appeared
                        // in the JSON.
                        resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    } catch (RemoteException|OperationApplicationException ex) {
                        ex.printStackTrace();
                        operations.clear();
                        // The rethrown IOException is caught below, so the timing log and the new
                        // update id are skipped.
                        throw new IOException(ex);
                    }
                    operations.clear();
                    // Only the criteria table gets a change notification, with syncToNetwork
                    // false.
                    resolver.notifyChange(AttendeeFilterCriteriaContract.CONTENT_URI, null, false);
                }

                timeTaken = System.currentTimeMillis() - t0;
                // Logged at error level under the TableIndex tag.
                Log.e("TableIndex","Attendee Filter time Taken********"+timeTaken);
                // An absent updateId leaves newUpdateId empty, and that empty value is stored.
                setLastUpdateId(newUpdateId);
                saveLastUpdateId();
            } catch (IOException ex) {
                // unreadable response; the stream is closed below
            } finally {
                try {
                    ((ResponseHolder)object).stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // This call sits outside both the null check and the try. After a failure it saves the id
        // still held from before this call, since setLastUpdateId was not reached.
        saveLastUpdateId();
    }
}
