/*
 * Downloads the nps list from the web service and mirrors it into the content provider's product,
 * image, product-category and additional-info tables. The constructor points the request at
 * npsList.jsp and restores the saved update id; sendSync brackets the base request with the static
 * idle flag that isIdle exposes. onResult reads the raw response stream with a streaming Jackson
 * parser, queues inserts, updates and deletes in the shared operations list, applies them as one
 * batch, notifies observers and then stores the new update id. Existence checks query the resolver
 * while parsing, so they see stored rows, not rows still waiting in the batch.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.CategoryColumns;
import com.dranovio.attendee.provider.AttendeeContract.CategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.CategoryProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.ImageColumns;
import com.dranovio.attendee.provider.AttendeeContract.ImageContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductAdditionalInfoContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductCategoryContract;
import com.dranovio.attendee.provider.AttendeeContract.ProductColumns;
import com.dranovio.attendee.provider.AttendeeContract.ProductContract;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class NpsSyncer extends WebServiceBase {

    /**
     * Shared by every instance; false only from the start of sendSync until the base request
     * returns or onResult's finally block runs.
     */
    public static boolean idle = true;

    /**
     * Holds the batch for one response; emptied after applyBatch succeeds or fails so the next
     * response starts with an empty list.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private final ContentResolver resolver = AttendeeApp.getAppContext().getContentResolver();

    public NpsSyncer() {
        action = "npsList.jsp";
        // Restores the id that saveLastUpdateId wrote at the end of the last fully handled
        // response.
        setLastUpdateId(loadLastUpdateId());
        // With parsing switched off, onResult expects a ResponseHolder and parses its stream
        // itself.
        parseJson = false;
    }

    /**
     * idle is false only while the request is under way; onResult runs only for a 200 answer,
     * so a failed request ends the wait here too.
     */
    @Override
    public void sendSync() {
        idle = false;
        super.sendSync();
        idle = true;
    }

    public static boolean isIdle() {
        return idle;
    }

    @Override
    public final void onResult(Object result) {
        // Stays empty when the body has no updateId field, and that empty value is what gets
        // saved.
        String updateId = "";
        InputStream input = ((JsonWebServiceDao.ResponseHolder) result).stream;
        // A null stream skips everything: nothing is parsed, saved or notified, and idle is not
        // set here.
        if (input != null) {
            JsonFactory factory = LocalDataStore.newInstance().getCache();
            try {
                JsonParser jp = factory.createParser(input);
                // Any body that is not a JSON object goes to the IOException handler below, which
                // sets statusCode to 1.
                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }

                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken();
                    if (fieldName.equals("nps")) {
                        ContentValues values;

                        // Each nps entry must be an object; the loop stops at the end of the array
                        // or at the first element that is not an object.
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            // Reset for each entry and copied into a product only when that
                            // product's uid is read, so a showCode placed after adds leaves those
                            // products with an empty showCode.
                            String showCode = "";
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                jp.nextToken();
                                if (fieldName.equals("eventId")) {
                                    // the event id is read but not stored
                                    jp.getText();
                                } else if (fieldName.equals("showCode")) {
                                    showCode = jp.getText();
                                } else if (fieldName.equals("adds")) {
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        // Starts empty for each product, and images and categories
                                        // use it as read so far, so they must follow uid to link
                                        // correctly; e.g. {"images":[...],"uid":"p1"} stores those
                                        // images with an empty productUid.
                                        String product_uid = "";
                                        values = new ContentValues();
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            fieldName = jp.getCurrentName();
                                            jp.nextToken();
                                            if (fieldName.equals("uid")) {
                                                product_uid = jp.getText();
                                                values.put("uid", product_uid);
                                                values.put("showCode", showCode);
                                                values.put("dirty", true);
                                            } else if (fieldName.equals("desc")) {
                                                values.put("desc", jp.getText());
                                            } else if (fieldName.equals("exhibitorId")) {
                                                values.put("exhibitorUid", jp.getText());
                                            } else if (fieldName.equals("model#")) {
                                                values.put("modelNumber", jp.getText());
                                            } else if (fieldName.equals("name")) {
                                                values.put("name", jp.getText());
                                            } else if (fieldName.equals("images")) {
                                                ContentValues imgValues;
                                                while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                    imgValues = new ContentValues();
                                                    String imageUid = null;
                                                    String url = null;
                                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                        fieldName = jp.getCurrentName();
                                                        jp.nextToken();
                                                        if (fieldName.equals("uid")) {
                                                            imageUid = jp.getText();
                                                            imgValues.put("uid", imageUid);
                                                            imgValues.put("productUid", product_uid);
                                                            imgValues.put("type", 5);
                                                        } else if (fieldName.equals("sequence")) {
                                                            imgValues.put("sequence", jp.getIntValue());
                                                        } else if (fieldName.equals("url")) {
                                                            url = jp.getText();
                                                            imgValues.put("url", url);
                                                        }
                                                    }
                                                    // Images lacking a uid or url are dropped; the rest
                                                    // update the row found by uid or are inserted.
                                                    if (!TextUtils.isEmpty(imageUid) && !TextUtils.isEmpty(url)) {
                                                        if (existsByColumn(imageUid, "uid", ImageContract.CONTENT_URI, ImageColumns.PROJECTION, resolver)) {
                                                            operations.add(ContentProviderOperation.newUpdate(ImageContract.buildImageUidUri(imageUid)).withValues(imgValues).build());
                                                        } else {
                                                            operations.add(ContentProviderOperation.newInsert(ImageContract.CONTENT_URI).withValues(imgValues).build());
                                                        }
                                                    }
                                                }
                                            } else if (fieldName.equals("categories")) {
                                                // categories is an array of plain uid strings, one
                                                // per token.
                                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                    String category_uid = jp.getText();
                                                    // A link is queued only when a category with this
                                                    // uid and type nps is stored and no link row for
                                                    // this category and product exists yet; since the
                                                    // check reads stored data, a uid listed twice for a
                                                    // new product queues two inserts.
                                                    Cursor checkCursor = queryNonEmptyByArgs(new String[]{category_uid, "nps"}, "uid=? AND type=?", CategoryContract.CONTENT_URI, CategoryColumns.PROJECTION, resolver);
                                                    if (checkCursor != null && checkCursor.getCount() > 0 && checkCursor.moveToFirst()) {
                                                        Cursor linkCursor = queryNonEmptyByArgs(new String[]{category_uid, product_uid}, "category_uid=? AND product_uid=?", ProductCategoryContract.CONTENT_URI, CategoryProductColumns.PROJECTION, resolver);
                                                        if (linkCursor == null || linkCursor.getCount() <= 0) {
                                                            ContentValues value = new ContentValues();
                                                            value.put("category_uid", category_uid);
                                                            value.put("product_uid", product_uid);
                                                            operations.add(ContentProviderOperation.newInsert(ProductCategoryContract.CONTENT_URI).withValues(value).build());
                                                        }
                                                        if (linkCursor != null) {
                                                            linkCursor.close();
                                                        }
                                                    }
                                                    if (checkCursor != null) {
                                                        checkCursor.close();
                                                    }
                                                }
                                            } else if (fieldName.equals("type")) {
                                                values.put("type", jp.getText());
                                            } else if (fieldName.equals("additionalInfo")) {
                                                // Numbers entries from 1 in array order, e.g. three
                                                // entries get 1, 2 and 3; entries without a uid
                                                // still count, but sequence is stored only together
                                                // with a uid.
                                                int seq = 0;
                                                ArrayList<String> infoUids = new ArrayList<>();
                                                while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                                    seq++;
                                                    ContentValues addInfoValues = new ContentValues();
                                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                                        fieldName = jp.getCurrentName();
                                                        jp.nextToken();
                                                        if (fieldName.equals("uid")) {
                                                            addInfoValues.put("uid", jp.getText());
                                                            infoUids.add(jp.getText());
                                                            addInfoValues.put("sequence", seq);
                                                        } else if (fieldName.equals("fieldName")) {
                                                            addInfoValues.put("label", jp.getText());
                                                        } else if (fieldName.equals("fieldValue")) {
                                                            addInfoValues.put("value", jp.getText());
                                                        }
                                                    }
                                                    // Each entry is queued as an insert, whether or not
                                                    // it had a uid.
                                                    operations.add(ContentProviderOperation.newInsert(ProductAdditionalInfoContract.CONTENT_URI).withValues(addInfoValues).build());
                                                }
                                                if (seq > 0) {
                                                    // These deletes run at once, while the inserts above
                                                    // only wait in the batch. The stored rows with the uids
                                                    // just read are removed, the new rows land after them,
                                                    // and other products' rows stay. An empty or missing
                                                    // list leaves the table as it is.
                                                    for (String infoUid : infoUids) {
                                                        resolver.delete(ProductAdditionalInfoContract.CONTENT_URI, "uid=?", new String[]{infoUid});
                                                    }
                                                }
                                            }
                                        }
                                        // The product is written after all its fields are read: an
                                        // existing uid gives an update on its uid URI, otherwise
                                        // an insert; with no uid field the empty uid is what gets
                                        // looked up.
                                        if (existsByColumn(product_uid, "uid", ProductContract.CONTENT_URI, ProductColumns.PROJECTION, resolver)) {
                                            operations.add(ContentProviderOperation.newUpdate(ProductContract.buildUidPathUri(product_uid)).withValues(values).build());
                                        } else {
                                            operations.add(ContentProviderOperation.newInsert(ProductContract.CONTENT_URI).withValues(values).build());
                                        }
                                    }
                                } else if (fieldName.equals("delete")) {
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        // Each string in delete is a product uid, removed by its
                                        // uid URI in the same batch as the inserts and updates.
                                        operations.add(ContentProviderOperation.newDelete(ProductContract.buildUidPathUri(jp.getText())).build());
                                    }
                                }
                            }
                        }
                    } else if (fieldName.equals("updateId")) {
                        // Read as a long and kept as text, e.g. 1523 becomes "1523".
                        updateId = "" + jp.getLongValue();
                    }
                }
                // With nothing queued no table is written and only the product notify URI is
                // signalled.
                if (operations.size() > 0) {
                    try {
                        // Applied in one call under this provider authority; on failure the batch
                        // is dropped and the method returns before notifying or saving, so the
                        // stored update id stays the previous one, while the finally block still
                        // closes the stream and resets idle.
                        resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                        operations.clear();
                        return;
                    }
                    operations.clear();
                    // notifyChange with syncToNetwork false tells observers of each touched table
                    // without requesting a network sync.
                    resolver.notifyChange(ImageContract.CONTENT_URI, null, false);
                    resolver.notifyChange(ProductContract.CONTENT_URI, null, false);
                    resolver.notifyChange(ProductCategoryContract.CONTENT_URI, null, false);
                    resolver.notifyChange(AttendeeContract.ProductAdditionalInfoContract.CONTENT_URI, null, false);
                } else {
                    resolver.notifyChange(ProductContract.buildNotifyUri(), null, false);
                }
                // Reached only after the whole body was read and any queued batch was applied.
                setLastUpdateId(updateId);
                // Persists the id just set; the constructor of the next instance reads it back.
                saveLastUpdateId();
            } catch (IOException e) {
                // A response cut off or malformed part way is reported as failed.
                statusCode = 1;
            } finally {
                // Runs after success, a parse error or the early return on a failed batch alike.
                try {
                    input.close();
                    ((JsonWebServiceDao.ResponseHolder) result).stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Set once the close calls have been attempted.
                idle = true;
            }
        }
    }
}
