/*
 * Streams a filter-sync JSON response into the local content provider: filter groups, their filter
 * masters, fonts, filter criteria, categories, and the cross-reference rows that link criteria and
 * categories to products. The constructor sets the request action, the stored last update id and
 * the eventId query parameter; onResult then walks the response token by token with a Jackson
 * parser. For each parsed object it queues an update when a row with the same uid already exists
 * and an insert otherwise. Criteria and category writes go through masterOps and displayOps, which
 * are applied and cleared right after each write, while group, master, font, cross-reference and
 * delete operations collect in filterOps and are applied in one batch after parsing. Several
 * values are captured from earlier keys and reused by later ones, so the order of keys inside each
 * JSON object matters.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract.CategoryColumns;
import com.dranovio.attendee.provider.AttendeeContract.CategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.CategoryProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterFontContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterGroupColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterGroupContract;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterColumns;
import com.dranovio.attendee.provider.AttendeeContract.FilterMasterContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductCategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.ProductContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductFilterCriteriaColumns;
import com.dranovio.attendee.provider.AttendeeContract.ProductFilterCriteriaContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductFilterCriteriaXProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.ProductFilterCriteriaXProductContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Sync processor for filter data, driven by the inherited web-service machinery; its only
 * callbacks here are the constructor, setEventId and onResult, and all writes go through the app's
 * ContentResolver.
 */
public final class FilterSyncProcessor extends WebServiceBase {

    /**
     * Deferred operations applied in one batch at the end of onResult: group, master and font
     * upserts, criteria-to-product link inserts, and deletes, kept in the order they were read
     * from the response.
     */
    ArrayList<ContentProviderOperation> filterOps = new ArrayList<>();
    /**
     * Filter-criteria upserts; each is applied and cleared as soon as it is added, so the list
     * never holds more than one operation between flushes.
     */
    ArrayList<ContentProviderOperation> masterOps = new ArrayList<>();
    /**
     * Category upserts and product-category link inserts for NPS_PCT display values; flushed after
     * each matching product, like masterOps.
     */
    ArrayList<ContentProviderOperation> displayOps = new ArrayList<>();

    /**
     * Resolver from the application context, used for every existence query, batch and change
     * notification in this class.
     */
    private final ContentResolver resolver;

    /**
     * Sets up a request for the filter endpoint: the action name, the previously stored update id
     * when one exists, and the eventId taken from ServerConfig at construction time.
     */
    @SuppressWarnings("ConstantConditions")
    public FilterSyncProcessor() {
        // Taken from the application context rather than a caller's context, so the processor
        // needs no Activity and can be built from any code that has the app running.
        this.resolver = AttendeeApp.getAppContext().getContentResolver();
        this.action = "npsFiltersV2.0.jsp";
        // A null result means no id was stored yet, and the inherited default is left as it is;
        // loadLastUpdateId is called twice, once for the check and once for the value.
        if (loadLastUpdateId() != null) {
            this.setLastUpdateId(loadLastUpdateId());
        }
        // With parseJson off, onResult receives a ResponseHolder carrying a raw InputStream and
        // does its own streaming parse instead of working on a parsed tree.
        this.parseJson = false;
        this.setEventId(ServerConfig.getInstance().eventId);
    }

    /**
     * Sends the event id to the server as the "eventId" query parameter. The eventId column
     * written into filter group rows is read from ServerConfig during parsing, not from this
     * parameter.
     */
    @Override
    public final void setEventId(final String eventId) {
        this.queryParams.put("eventId", eventId);
    }

    /**
     * Parses the response stream field by field and writes it to the provider. A null stream does
     * nothing and leaves the stored update id unchanged. Parse errors, including a body that is
     * not an object, end in the IOException catch, so nothing more is queued and the id is not
     * saved.
     */
    @Override
    public final void onResult(final Object responseObject) {
        final JsonWebServiceDao.ResponseHolder responseData = (JsonWebServiceDao.ResponseHolder) responseObject;
        if (null != responseData.stream) {
            // The JsonFactory comes from LocalDataStore; only its createParser is used, once per
            // response.
            final JsonFactory jfactory = LocalDataStore.newInstance().getCache();
            final InputStream stream = responseData.stream;
            // Holds the response's "updateId" until the final batch has run; if the response has
            // no such key, this initial value is what gets saved.
            String updateIdTmp = "";

            try {
                final JsonParser jp = jfactory.createParser(stream);
                String topKey, secondKey, thirdKey;

                // message body is an object
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    // Thrown into the catch at the end of this method, which drops it, so a
                    // malformed body writes nothing and keeps the old update id.
                    throw new IOException("Expected data to start with an Object");
                }

                // Top-level fields are handled in whatever order the server sends them. Only
                // "adds", "deletes" and "updateId" are acted on, so delete operations land in
                // filterOps before or after the add operations depending on that order.
                while (jp.nextToken() != JsonToken.END_OBJECT) {

                    // Every object walk in this method follows the same pattern: read the field
                    // name, advance once to its value, then branch on the name.
                    topKey = jp.getCurrentName();
                    jp.nextToken();

                    if (topKey.equals("adds")) {
                        // "adds" is processed only when its value is an object; within it only
                        // "filterGroup" is acted on.
                        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                secondKey = jp.getCurrentName();
                                jp.nextToken();
                                if (secondKey.equals("filterGroup")) {
                                    // Iterates the group objects of the array; the loop stops at
                                    // the array's end or at the first element that is not an
                                    // object.
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        final ContentValues groupValues = new ContentValues();
                                        // Set when the group's "uid" key is read and used by the
                                        // masters nested in the same group, so "uid" must come
                                        // before "filterMaster" in the group object or their
                                        // groupUid is written as the empty string.
                                        String fGroupUid = "";

                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            final String groupKey = jp.getCurrentName();
                                            jp.nextToken();

                                            switch (groupKey) {

                                                case "uid":
                                                    fGroupUid = jp.getText();
                                                    groupValues.put("uid", fGroupUid);

                                                    // The eventId column is filled only when a uid is
                                                    // present, from ServerConfig at parse time.
                                                    groupValues.put("eventId", ServerConfig.getInstance().eventId);
                                                    break;
                                                case "name":
                                                    groupValues.put("name", jp.getText());
                                                    break;
                                                case "sequence":
                                                    groupValues.put("sequence", jp.getIntValue());
                                                    // showCode is written only alongside sequence, so a
                                                    // group object without a "sequence" key gets no
                                                    // showCode value in this row.
                                                    groupValues.put("showCode", ServerConfig.getInstance().showCodes);
                                                    break;
                                                case "filterMaster":
                                                    // Each element is one filter master; its fields, its
                                                    // font and its match rows are gathered before the
                                                    // master itself is queued after the object closes.
                                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                        final ContentValues filterMasterValues = new ContentValues();
                                                        final ContentValues fontValues = new ContentValues();
                                                        // fMasterUid and sType are read by the "matches",
                                                        // "displayValues" and "font" cases, so the master's
                                                        // "uid" and "filterType" keys have to come before
                                                        // those keys to take effect.
                                                        String fMasterUid = "";
                                                        String sType = "";

                                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                            thirdKey = jp.getCurrentName();
                                                            jp.nextToken();

                                                            switch (thirdKey) {
                                                                case "name":
                                                                    filterMasterValues.put("name", jp.getText());
                                                                    // Logs each master name at error level under the
                                                                    // "ProductFilter" tag while parsing.
                                                                    Log.e("ProductFilter", "FFFFFFFFF Master name: " + jp.getText());
                                                                    break;
                                                                case "sequence":
                                                                    filterMasterValues.put("sequence", jp.getIntValue());
                                                                    // groupUid is the parent group's uid as captured so
                                                                    // far, which links this master to its group.
                                                                    filterMasterValues.put("groupUid", fGroupUid);
                                                                    break;
                                                                case "matches":
                                                                    // Counts every entry in the array, including
                                                                    // products that are skipped: for matches
                                                                    // ["p1","p9","p3"] with p9 missing locally, rows get
                                                                    // sequence 1 and then 3.
                                                                    int matchIDX = 0;
                                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                                        matchIDX++;
                                                                        // Products not present in the local product table
                                                                        // are skipped, so no criteria row or link is written
                                                                        // for them.
                                                                        if (existsByColumn(jp.getText(), "uid", ProductContract.CONTENT_URI, ProductColumns.PROJECTION, resolver)) {

                                                                            final ContentValues matchCriteriaValues = new ContentValues();
                                                                            // Both uid and filterMasterUid are the master's uid,
                                                                            // so a master has one criteria row that is rewritten
                                                                            // for each matching product; with two existing
                                                                            // matches it is inserted with sequence 1 and then
                                                                            // updated to sequence 2.
                                                                            matchCriteriaValues.put("filterMasterUid", fMasterUid);
                                                                            matchCriteriaValues.put("uid", fMasterUid);
                                                                            matchCriteriaValues.put("name", "");
                                                                            matchCriteriaValues.put("sequence", matchIDX);
                                                                            if (existsByColumn(fMasterUid, "uid", ProductFilterCriteriaContract.CONTENT_URI, ProductFilterCriteriaColumns.PROJECTION, resolver)) {
                                                                                masterOps.add(ContentProviderOperation.newUpdate(ProductFilterCriteriaContract.buildUidUri(fMasterUid))
                                                                                        .withValues(matchCriteriaValues)
                                                                                        .build());
                                                                            } else {
                                                                                masterOps.add(ContentProviderOperation.newInsert(ProductFilterCriteriaContract.CONTENT_URI)
                                                                                        .withValues(matchCriteriaValues)
                                                                                        .build());
                                                                            }

                                                                            // Applying at once, rather than at the end, means
                                                                            // the next match's existsByColumn call finds the row
                                                                            // just written and queues an update instead of a
                                                                            // second insert. A failure is printed and parsing
                                                                            // continues.
                                                                            if (masterOps.size() > 0) {
                                                                                try {
                                                                                    resolver.applyBatch("com.dranovio.csattendee.e685a", masterOps);
                                                                                } catch (RemoteException | OperationApplicationException e) {
                                                                                    e.printStackTrace();
                                                                                }

                                                                                masterOps.clear();

                                                                                resolver.notifyChange(ProductFilterCriteriaContract.CONTENT_URI, null, false);
                                                                            }

                                                                            // Looks up an existing link between this master's
                                                                            // criteria row and the product; only committed rows
                                                                            // are seen, since link inserts wait in filterOps.
                                                                            Cursor matchCursor = queryNonEmptyByArgs(new String[]{fMasterUid, jp.getText()},
                                                                                    "filterCriteria_id=? AND product_id=?",
                                                                                    ProductFilterCriteriaXProductContract.CONTENT_URI,
                                                                                    ProductFilterCriteriaXProductColumns.PROJECTION,
                                                                                    resolver);

                                                                            // A null cursor or zero rows both count as no link,
                                                                            // and the insert is queued for the final batch.
                                                                            if (matchCursor == null || matchCursor.getCount() <= 0) {
                                                                                final ContentValues matchXrValues = new ContentValues();
                                                                                matchXrValues.put("filterCriteria_id", fMasterUid);
                                                                                matchXrValues.put("product_id", jp.getText());
                                                                                filterOps.add(ContentProviderOperation.newInsert(ProductFilterCriteriaXProductContract.CONTENT_URI)
                                                                                        .withValues(matchXrValues).build());
                                                                            }

                                                                            // The cursor is closed on both branches; it is
                                                                            // opened once per matching product, so leaving it
                                                                            // open would pile up one cursor per product.
                                                                            if (matchCursor != null) {
                                                                                matchCursor.close();
                                                                            }
                                                                        }
                                                                    }
                                                                    // Ends the "matches" case once the array's END_ARRAY
                                                                    // has been consumed by the loop above.
                                                                    break;
                                                                case "uid":
                                                                    fMasterUid = jp.getText();
                                                                    filterMasterValues.put("uid", jp.getText());
                                                                    break;
                                                                case "isDrillDown":
                                                                    // getBooleanValue needs a JSON true or false here;
                                                                    // any other token raises a parse error that ends in
                                                                    // the IOException catch.
                                                                    filterMasterValues.put("isDrillDown", jp.getBooleanValue());
                                                                    break;
                                                                case "isBanner":
                                                                    filterMasterValues.put("isBanner", jp.getBooleanValue());
                                                                    break;
                                                                case "filterType":
                                                                    // Remembered so the later "displayValues" array
                                                                    // knows whether to write categories (NPS_PCT) or
                                                                    // criteria (NPS_ADD); the same text is stored in the
                                                                    // master's "type" column.
                                                                    sType = jp.getText();
                                                                    filterMasterValues.put("type", jp.getText());
                                                                    break;
                                                                case "displayValues":

                                                                    ContentValues categoryValues;
                                                                    String displayItemUid, displayItemName;

                                                                    // 1-based position of each display object in the
                                                                    // array; NPS_ADD criteria use it as their sequence,
                                                                    // for example 2 for the second display value.
                                                                    int displayValueIDX = 0;
                                                                    // Each display value is one object; its uid and name
                                                                    // are captured before its matches, and the loop
                                                                    // stops at the array's end or at the first element
                                                                    // that is not an object.
                                                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {

                                                                        displayValueIDX++;

                                                                        categoryValues = new ContentValues();
                                                                        // Reset per display object, so a uid or name from
                                                                        // the previous item never leaks into this one.
                                                                        displayItemUid = "";
                                                                        displayItemName = "";

                                                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                            secondKey = jp.getCurrentName();
                                                                            jp.nextToken();

                                                                            if (secondKey.equals("uid")) {
                                                                                displayItemUid = jp.getText();
                                                                                categoryValues.put("uid", displayItemUid);
                                                                                categoryValues.put("type", "nps");
                                                                            } else if (secondKey.equals("matches")) {

                                                                                // The match array is always read to its end; when
                                                                                // sType is neither NPS_PCT nor NPS_ADD, its entries
                                                                                // are consumed and ignored.
                                                                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                                                    if (sType.equals("NPS_PCT")) {
                                                                                        final String tmpUid = jp.getText();
                                                                                        if (existsByColumn(tmpUid, "uid", ProductContract.CONTENT_URI, ProductColumns.PROJECTION, resolver)) {

                                                                                            // Uses the name read so far, so a display object
                                                                                            // whose "name" comes after "matches" gets the empty
                                                                                            // initial value here.
                                                                                            categoryValues.put("name", displayItemName);
                                                                                            boolean exists = false;

                                                                                            categoryValues.put("uid", displayItemUid);
                                                                                            categoryValues.put("type", "nps");

                                                                                            // Queried directly instead of through existsByColumn
                                                                                            // because the category key is the pair of uid and
                                                                                            // type "nps", not the uid alone.
                                                                                            Cursor defaultCursor = resolver.query(CategoryContract.CONTENT_URI, CategoryColumns.PROJECTION,
                                                                                                    "uid=? AND type=?", new String[]{displayItemUid, "nps"}, null);

                                                                                            if (defaultCursor != null && defaultCursor.getCount() > 0) {
                                                                                                exists = true;
                                                                                            }

                                                                                            if (defaultCursor != null) {
                                                                                                defaultCursor.close();
                                                                                            }

                                                                                            if (exists) {
                                                                                                // The update targets the row by both uid and type
                                                                                                // through buildCategoryTypeUri, matching the key
                                                                                                // checked by the query above.
                                                                                                displayOps.add(ContentProviderOperation.newUpdate(CategoryContract.buildCategoryTypeUri(displayItemUid, "nps"))
                                                                                                        .withValues(categoryValues)
                                                                                                        .build());
                                                                                            } else {
                                                                                                displayOps.add(ContentProviderOperation.newInsert(CategoryContract.CONTENT_URI)
                                                                                                        .withValues(categoryValues)
                                                                                                        .build());
                                                                                            }

                                                                                            // Product/Category cross-reference table
                                                                                            Cursor exCategoryCursor = queryNonEmptyByArgs(new String[]{displayItemUid, tmpUid}, "category_uid=? AND product_uid=?",
                                                                                                    ProductCategoryContract.CONTENT_URI, CategoryProductColumns.PROJECTION, resolver);
                                                                                            // As with criteria links, a null cursor or an empty
                                                                                            // one means the product-category link does not exist
                                                                                            // yet.
                                                                                            if (exCategoryCursor == null || exCategoryCursor.getCount() <= 0) {
                                                                                                final ContentValues productCatValues = new ContentValues();
                                                                                                productCatValues.put("category_uid", displayItemUid);
                                                                                                productCatValues.put("product_uid", tmpUid);

                                                                                                displayOps.add(ContentProviderOperation.newInsert(ProductCategoryContract.CONTENT_URI)
                                                                                                        .withValues(productCatValues)
                                                                                                        .build());
                                                                                            }

                                                                                            if (exCategoryCursor != null) {
                                                                                                exCategoryCursor.close();
                                                                                            }

                                                                                            // Flushed per matching product so the next match's
                                                                                            // category query sees this row and updates it; a
                                                                                            // batch failure is printed and parsing continues.
                                                                                            if (displayOps.size() > 0) {
                                                                                                try {
                                                                                                    resolver.applyBatch("com.dranovio.csattendee.e685a", displayOps);
                                                                                                } catch (RemoteException | OperationApplicationException e) {
                                                                                                    e.printStackTrace();
                                                                                                }

                                                                                                displayOps.clear();

                                                                                                // Observers of categories are notified after each
                                                                                                // flush rather than once at the end.
                                                                                                resolver.notifyChange(CategoryContract.CONTENT_URI, null, false);
                                                                                            }
                                                                                        }
                                                                                    } else if (sType.equals("NPS_ADD")) {
                                                                                        final String tmpUid = jp.getText();
                                                                                        // Same product existence filter as the NPS_PCT
                                                                                        // branch, so only locally known products produce
                                                                                        // criteria or links.
                                                                                        if (existsByColumn(tmpUid, "uid", ProductContract.CONTENT_URI, ProductColumns.PROJECTION, resolver)) {

                                                                                            final ContentValues criteriaValues = new ContentValues();
                                                                                            // The existence check below, the update URI and the
                                                                                            // values written all use the display value's uid.
                                                                                            criteriaValues.put("filterMasterUid", fMasterUid);

                                                                                            criteriaValues.put("uid", displayItemUid);
                                                                                            criteriaValues.put("name", displayItemName);
                                                                                            // The sequence is the display value's position, not
                                                                                            // the match's, so every match in one display value
                                                                                            // writes the same sequence.
                                                                                            criteriaValues.put("sequence", displayValueIDX);
                                                                                            if (existsByColumn(displayItemUid, "uid", ProductFilterCriteriaContract.CONTENT_URI, ProductFilterCriteriaColumns.PROJECTION, resolver)) {
                                                                                                masterOps.add(ContentProviderOperation.newUpdate(ProductFilterCriteriaContract.buildUidUri(displayItemUid))
                                                                                                        .withValues(criteriaValues)
                                                                                                        .build());
                                                                                            } else {
                                                                                                masterOps.add(ContentProviderOperation.newInsert(ProductFilterCriteriaContract.CONTENT_URI)
                                                                                                        .withValues(criteriaValues)
                                                                                                        .build());
                                                                                            }

                                                                                            // Applied at once so the criteria row exists before
                                                                                            // the next match checks for it, which turns repeat
                                                                                            // matches into updates.
                                                                                            if (masterOps.size() > 0) {
                                                                                                try {
                                                                                                    resolver.applyBatch("com.dranovio.csattendee.e685a", masterOps);
                                                                                                } catch (RemoteException | OperationApplicationException e) {
                                                                                                    e.printStackTrace();
                                                                                                }

                                                                                                masterOps.clear();

                                                                                                resolver.notifyChange(ProductFilterCriteriaContract.CONTENT_URI, null, false);
                                                                                            }

                                                                                            // Links are keyed by the display value's uid here,
                                                                                            // whereas the master-level "matches" case keys them
                                                                                            // by the master's uid.
                                                                                            Cursor fExCursor = queryNonEmptyByArgs(new String[]{displayItemUid, tmpUid},
                                                                                                    "filterCriteria_id=? AND product_id=?",
                                                                                                    ProductFilterCriteriaXProductContract.CONTENT_URI,
                                                                                                    ProductFilterCriteriaXProductColumns.PROJECTION,
                                                                                                    resolver);

                                                                                            // The insert is deferred to filterOps, so it is
                                                                                            // written together with the master and group rows at
                                                                                            // the end.
                                                                                            if (fExCursor == null || fExCursor.getCount() <= 0) {
                                                                                                final ContentValues fxrValues = new ContentValues();
                                                                                                fxrValues.put("filterCriteria_id", displayItemUid);
                                                                                                fxrValues.put("product_id", tmpUid);
                                                                                                filterOps.add(ContentProviderOperation.newInsert(ProductFilterCriteriaXProductContract.CONTENT_URI)
                                                                                                        .withValues(fxrValues).build());
                                                                                            }

                                                                                            if (fExCursor != null) {
                                                                                                fExCursor.close();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            } else if (secondKey.equals("name")) {
                                                                                // Saved for the category or criteria name written by
                                                                                // later matches in the same display object.
                                                                                displayItemName = jp.getText();
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                case "font":
                                                                    // Set when the font's "uid" key is read; the upsert
                                                                    // after the loop uses it as the key.
                                                                    String fontUid = "";
                                                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                                        secondKey = jp.getCurrentName();
                                                                        jp.nextToken();

                                                                        if (secondKey.equals("uid")) {
                                                                            fontUid = jp.getText();
                                                                            // The master row stores the font uid so it can be
                                                                            // joined to the font row written below.
                                                                            filterMasterValues.put("fontUid", jp.getText());

                                                                            fontValues.put("uid", jp.getText());
                                                                        } else if (secondKey.equals("fontAwesomeCode")) {
                                                                            fontValues.put("fontAwesomeCode", jp.getText());
                                                                        } else if (secondKey.equals("colorCode")) {
                                                                            fontValues.put("colorCode", jp.getText());
                                                                        }

                                                                        // Runs after every font key, always with the same
                                                                        // value, so the font row is tied to the master even
                                                                        // if "uid" is the font's last key.
                                                                        fontValues.put("masterUid", fMasterUid);
                                                                    }

                                                                    // The font upsert is queued before its master's
                                                                    // upsert, which is queued only when the master
                                                                    // object closes.
                                                                    if (existsByColumn(fontUid, "uid", FilterFontContract.CONTENT_URI, FilterFontColumns.PROJECTION, resolver)) {
                                                                        filterOps.add(ContentProviderOperation.newUpdate(FilterFontContract.buildFontUidUri(fontUid))
                                                                                .withValues(fontValues)
                                                                                .build());
                                                                    } else {
                                                                        filterOps.add(ContentProviderOperation.newInsert(FilterFontContract.CONTENT_URI)
                                                                                .withValues(fontValues)
                                                                                .build());
                                                                    }
                                                                    break;
                                                            }
                                                        }

                                                        // Queued after its font and match links, so in the
                                                        // final batch a master's row follows the rows that
                                                        // reference its uid.
                                                        if (existsByColumn(fMasterUid, "uid", FilterMasterContract.CONTENT_URI, FilterMasterColumns.PROJECTION, resolver)) {
                                                            filterOps.add(ContentProviderOperation.newUpdate(FilterMasterContract.buildFilterMasterUidUri(fMasterUid))
                                                                    .withValues(filterMasterValues)
                                                                    .build());
                                                        } else {
                                                            // Inserted when no row with this uid exists; fields
                                                            // whose keys were absent are simply not in the
                                                            // values.
                                                            filterOps.add(ContentProviderOperation.newInsert(FilterMasterContract.CONTENT_URI)
                                                                    .withValues(filterMasterValues)
                                                                    .build());
                                                        }
                                                    }
                                                    break;
                                            }
                                        }

                                        // The group upsert is queued after all of its masters,
                                        // once every group field has been read.
                                        if (existsByColumn(fGroupUid, "uid", FilterGroupContract.CONTENT_URI, FilterGroupColumns.PROJECTION, resolver)) {
                                            filterOps.add(ContentProviderOperation.newUpdate(FilterGroupContract.buildFilterGroupUidUri(fGroupUid))
                                                    .withValues(groupValues)
                                                    .build());
                                        } else {
                                            filterOps.add(ContentProviderOperation.newInsert(FilterGroupContract.CONTENT_URI)
                                                    .withValues(groupValues)
                                                    .build());
                                        }
                                    }
                                }
                            }
                        }
                    } else if (topKey.equals("deletes")) {
                        // Only "filterMaster" and "filterGroup" lists are acted on; each entry is
                        // a uid turned into a delete by uid URI.
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            secondKey = jp.getCurrentName();
                            jp.nextToken();
                            if (secondKey.equals("filterMaster")) {
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    // Deletes join filterOps and run in the same final batch,
                                    // after any operations queued earlier in the response.
                                    filterOps.add(ContentProviderOperation.newDelete(FilterMasterContract.buildFilterMasterUidUri(jp.getText())).build());
                                }
                            } else if (secondKey.equals("filterGroup")) {
                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                    filterOps.add(ContentProviderOperation.newDelete(FilterGroupContract.buildFilterGroupUidUri(jp.getText())).build());
                                }
                            }
                        }
                    } else if (topKey.equals("updateId")) {
                        // Read as a long and stored as its decimal text.
                        updateIdTmp = Long.toString(jp.getLongValue());
                    }
                }

                // Only a failure of this final batch clears the flag; failures in the per-match
                // batches above are printed and do not affect it.
                boolean batchApplied = true;
                // When nothing was queued, the batch is skipped and the flag stays true, so the
                // update id still advances.
                if (filterOps.size() > 0) {
                    try {
                        resolver.applyBatch("com.dranovio.csattendee.e685a", filterOps);
                    } catch (RemoteException | OperationApplicationException e) {
                        batchApplied = false;
                        e.printStackTrace();
                    }

                    // Cleared whether or not the batch succeeded, so a later onResult on this
                    // instance starts with an empty list.
                    filterOps.clear();

                    // The three tables written by filterOps are notified after the batch, even
                    // when the batch failed.
                    resolver.notifyChange(FilterGroupContract.CONTENT_URI, null, false);
                    resolver.notifyChange(FilterMasterContract.CONTENT_URI, null, false);
                    resolver.notifyChange(FilterFontContract.CONTENT_URI, null, false);
                }

                // Skipped when the batch above failed or when parsing throws, and then the next
                // sync repeats from the previous id. "updateId" is read as a
                // number: 1234 is stored as "1234".
                if (batchApplied) {
                    // Stored before saving so that saveLastUpdateId writes the id from this
                    // response.
                    this.setLastUpdateId(updateIdTmp);
                    this.saveLastUpdateId();
                }

            } catch (final IOException e) {
                // parse errors are dropped silently; the stream is closed below
            } finally {
                // The parser is never closed itself; closing the response stream here releases it
                // on every path, including after a parse error.
                try {
                    stream.close();
                    responseData.stream.close();
                } catch (final IOException e) {
                    // A failure while closing is only printed; by this point all writes and the id
                    // save have already happened.
                    e.printStackTrace();
                }
            }
        }
    }
}
