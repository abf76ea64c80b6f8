/*
 * Streams the exhibitor list response into one content-provider batch. Each "adds" entry inserts
 * or updates an exhibitor row, together with its press, document and video rows in the shared
 * content table, its additional-info rows and its category links. "deletes" removes exhibitors by
 * uid, and "updates" is skipped. Whether to insert or update is decided by querying the provider
 * while parsing, so the choice reflects the database as it was before the batch. After success it
 * notifies the affected URIs, stores the update id, marks exhibitors as loaded and reloads booths.
 * Every exception is printed and swallowed, and the finally block closes the stream and sets
 * ExhibitorFilterSync.syncComplete.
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
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ExhibitorListSync extends WebServiceBase {
    private final ContentResolver resolver;
    /**
     * Cleared after every batch attempt, including a failed one, before the error is rethrown.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    /**
     * Returned by isUpdating(). This class only ever assigns false to it.
     */
    public static boolean updating = false;

    public static boolean isUpdating(){
        return updating;
    }

    public ExhibitorListSync() {
        action = "exhibitorListV2.0.jsp";
        setLastUpdateId(loadLastUpdateId());
        parseJson = false;
        resolver = AttendeeApp.getAppContext().getContentResolver();
        // Written through the instance, but the field is static, so creating any instance resets
        // the shared flag.
        this.updating = false;
    }

    /**
     * Only DELETED is ever compared against. A status that does not match it ignoring case, such
     * as "ACTIVE", leads to an insert or update.
     */
    enum ItemStatus {
        DELETED, ACTIVE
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

                    // Top-level fields are matched by name, and unknown ones are passed over
                    // without being read into anything.
                    if (key.equals("updates")) {
                        // Updates are skipped
                        while (p.nextToken() != JsonToken.END_ARRAY) {
                            // Each array element that is an object or array is skipped as a whole,
                            // so the loop next sees either the following element or END_ARRAY.
                            p.skipChildren();
                        }
                    } else if (key.equals("updateId")) {
                        updateId = "" + p.getLongValue();
                    } else if (key.equals("adds")) {
                        // Both variables live outside the per-exhibitor loop, so they carry over
                        // from one entry to the next. hide_exh goes back to false only when a uid
                        // field is read.
                        boolean hide_exh = false;
                        String exhibitor_uid = null;

                        // Augment local database
                        while (p.nextToken() != JsonToken.END_ARRAY && p.getCurrentToken() == JsonToken.START_OBJECT) {
                            // Read the object
                            ContentValues values = new ContentValues();

                            // Child arrays such as press, documents, videos, additional_info and
                            // categories use exhibitor_uid as read so far. uid must therefore come
                            // before them in each object, or they are tied to the previous
                            // exhibitor's uid, or to null for the first entry.
                            while (p.nextToken() != JsonToken.END_OBJECT) {
                                key = p.getCurrentName();
                                p.nextToken();  // move to value

                                if (key.equals("uid")) {
                                    exhibitor_uid = p.getText();
                                    values.put("uid", exhibitor_uid);
                                    hide_exh = false;
                                } else if (key.equals("phone")) {
                                    values.put("phone", p.getText());
                                } else if (key.equals("press")) {
                                    // deleted and uid are shared by all items in this array and
                                    // are overwritten only when an item has that field. An item
                                    // with no status that follows a deleted one is therefore also
                                    // deleted.
                                    boolean deleted = false;
                                    String uid = null;
                                    while (p.nextToken() != JsonToken.END_ARRAY && p.getCurrentToken() == JsonToken.START_OBJECT) {
                                        ContentValues itemValues = new ContentValues();

                                        while (p.nextToken() != JsonToken.END_OBJECT) {
                                            key = p.getCurrentName();
                                            p.nextToken();  // move to value

                                            if (key.equals("id")) {
                                                uid = p.getText();
                                                itemValues.put("exhibitorUid", exhibitor_uid);
                                                itemValues.put("uid", uid);
                                                // Press, document and video items share one content
                                                // table and are told apart by type: "prs", "lit" and
                                                // "vid".
                                                itemValues.put("type", "prs");
                                            } else if (key.equals("title")) {
                                                itemValues.put("title", p.getText());
                                            } else if (key.equals("order")) {
                                                itemValues.put("displaySeq", p.getIntValue());
                                            } else if (key.equals("url")) {
                                                itemValues.put("url", p.getText());
                                            } else if (key.equals("status")) {
                                                String statusValue = p.getText();
                                                // The comparison ignores case, so "deleted" and
                                                // "Deleted" both match DELETED.
                                                deleted = statusValue.equalsIgnoreCase(ItemStatus.DELETED.toString());
                                            }
                                        }

                                        if (deleted) {
                                            operations.add(ContentProviderOperation.newDelete(AttendeeContract.ExhibitorContentContract.buildUidUri(uid)).build());
                                        } else {
                                            // The existence check queries the database, not the
                                            // pending batch. Two items with the same new uid in
                                            // one response both become inserts.
                                            if (AttendeeContract.existsRecord(uid, "uid", AttendeeContract.ExhibitorContentContract.CONTENT_URI, AttendeeContract.ExhibitorContentColumns.PROJECTION)) {
                                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.ExhibitorContentContract.buildUidUri(uid)).withValues(itemValues).build());
                                            } else {
                                                operations.add(ContentProviderOperation.newInsert(AttendeeContract.ExhibitorContentContract.CONTENT_URI).withValues(itemValues).build());
                                            }
                                        }
                                    }
                                } else if (key.equals("location")) {
                                    Integer sortBooth;
                                    try {
                                        // Everything except digits and dots is stripped before
                                        // parsing. "A-12" becomes "12", giving 12. "12.5" keeps
                                        // its dot and fails to parse, and so does "" or a number
                                        // too large for an int.
                                        sortBooth = Integer.parseInt(p.getText().replaceAll("[^\\d.]", ""));
                                    } catch (NumberFormatException e) {
                                        // This fallback is stored whenever the digits cannot be
                                        // parsed as an int.
                                        sortBooth = 999999;
                                    }
                                    values.put("sortBooth", sortBooth);
                                    // An empty location is stored as "Unknown Location", and its
                                    // sortBooth is the 999999 fallback, because "" does not parse.
                                    if (TextUtils.isEmpty(p.getText())) {
                                        values.put("location", "Unknown Location");
                                    } else {
                                        values.put("location", p.getText());
                                    }
                                } else if (key.equals("appointmentsEnabled")) {
                                    values.put("appointmentsEnabled", p.getBooleanValue());
                                } else if (key.equals("isFeatured")) {
                                    values.put("isFeatured", p.getBooleanValue());
                                } else if (key.equals("state")) {
                                    values.put("state", p.getText());
                                } else if (key.equals("googleLink")) {
                                    values.put("googleLink", p.getText());
                                } else if (key.equals("city")) {
                                    values.put("city", p.getText());
                                } else if (key.equals("fbLink")) {
                                    values.put("fbLink", p.getText());
                                } else if (key.equals("description")) {
                                    // Several JSON names are stored under different column names:
                                    // description as desc, website as url and image as imageURL.
                                    values.put("desc", p.getText());
                                } else if (key.equals("name")) {
                                    values.put("name", p.getText());
                                } else if (key.equals("zipCode")) {
                                    values.put("zipCode", p.getText());
                                } else if (key.equals("showCode")) {
                                    values.put("showCode", p.getText());
                                } else if (key.equals("website")) {
                                    values.put("url", p.getText());
                                } else if (key.equals("documents")) {
                                    boolean deleted = false;
                                    String uid = null;
                                    while (p.nextToken() != JsonToken.END_ARRAY && p.getCurrentToken() == JsonToken.START_OBJECT) {
                                        ContentValues itemValues = new ContentValues();

                                        while (p.nextToken() != JsonToken.END_OBJECT) {
                                            key = p.getCurrentName();
                                            p.nextToken();  // move to value

                                            if (key.equals("id")) {
                                                uid = p.getText();
                                                itemValues.put("exhibitorUid", exhibitor_uid);
                                                itemValues.put("uid", uid);
                                                itemValues.put("type", "lit");
                                            } else if (key.equals("title")) {
                                                itemValues.put("title", p.getText());
                                            } else if (key.equals("order")) {
                                                itemValues.put("displaySeq", p.getIntValue());
                                            } else if (key.equals("url")) {
                                                itemValues.put("url", p.getText());
                                            } else if (key.equals("status")) {
                                                String statusValue = p.getText();
                                                deleted = statusValue.equalsIgnoreCase(ItemStatus.DELETED.toString());
                                            }
                                        }
                                        if (deleted) {
                                            operations.add(ContentProviderOperation.newDelete(AttendeeContract.ExhibitorContentContract.buildUidUri(uid)).build());
                                        } else {
                                            if (AttendeeContract.existsRecord(uid, "uid", AttendeeContract.ExhibitorContentContract.CONTENT_URI, AttendeeContract.ExhibitorContentColumns.PROJECTION)) {
                                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.ExhibitorContentContract.buildUidUri(uid)).withValues(itemValues).build());
                                            } else {
                                                operations.add(ContentProviderOperation.newInsert(AttendeeContract.ExhibitorContentContract.CONTENT_URI).withValues(itemValues).build());
                                            }
                                        }
                                    }
                                } else if (key.equals("additional_info")){
                                    while (p.nextToken() != JsonToken.END_ARRAY && p.getCurrentToken() == JsonToken.START_OBJECT) {
                                        ContentValues itemValues = new ContentValues();
                                        // Set before the fields are read, so every row carries the
                                        // exhibitor uid even if field_name is missing.
                                        itemValues.put("exhibitorUid", exhibitor_uid);

                                        while (p.nextToken() != JsonToken.END_OBJECT) {
                                            key = p.getCurrentName();
                                            p.nextToken();  // move to value

                                            if (key.equals("field_name")) {
                                                // The key joins the exhibitor uid and the field name
                                                // with an underscore. For example, exhibitor "E1"
                                                // with field "Size" gives "E1_Size", so the same
                                                // field name under two exhibitors makes two distinct
                                                // rows.
                                                itemValues.put("uniqueId", exhibitor_uid + "_" + p.getText());
                                                itemValues.put("fieldName", p.getText());
                                            }else if (key.equals("field_value")) {
                                                itemValues.put("fieldValue", p.getText());
                                            }
                                        }

                                        // Both the check and the update are keyed by uniqueId,
                                        // so each field updates only its own row.
                                        if (AttendeeContract.existsRecord(itemValues.getAsString("uniqueId"), "uniqueId", AttendeeContract.ExhibitorAdditionalInfoContract.CONTENT_URI, AttendeeContract.ExhibitorAdditionalInfoColumns.PROJECTION)) {
                                            // The URI limits the update to this exhibitor's rows,
                                            // and the selection narrows it to the single field.
                                            operations.add(ContentProviderOperation.newUpdate(AttendeeContract.ExhibitorAdditionalInfoContract.buildExhibitorUidUri(exhibitor_uid)).withSelection("uniqueId=?", new String[]{itemValues.getAsString("uniqueId")}).withValues(itemValues).build());
                                        } else {
                                            operations.add(ContentProviderOperation.newInsert(AttendeeContract.ExhibitorAdditionalInfoContract.CONTENT_URI).withValues(itemValues).build());
                                        }
                                    }

                                } else if (key.equals("videos")) {
                                    boolean deleted = false;
                                    String uid = null;
                                    while (p.nextToken() != JsonToken.END_ARRAY && p.getCurrentToken() == JsonToken.START_OBJECT) {
                                        ContentValues itemValues = new ContentValues();

                                        while (p.nextToken() != JsonToken.END_OBJECT) {
                                            key = p.getCurrentName();
                                            p.nextToken();  // move to value

                                            if (key.equals("id")) {
                                                uid = p.getText();
                                                itemValues.put("exhibitorUid", exhibitor_uid);
                                                itemValues.put("uid", uid);
                                                itemValues.put("type", "vid");
                                            } else if (key.equals("title")) {
                                                itemValues.put("title", p.getText());
                                            } else if (key.equals("order")) {
                                                itemValues.put("displaySeq", p.getIntValue());
                                            } else if (key.equals("url")) {
                                                itemValues.put("url", p.getText());
                                            } else if (key.equals("status")) {
                                                String statusValue = p.getText();
                                                deleted = statusValue.equalsIgnoreCase(ItemStatus.DELETED.toString());
                                            }
                                        }

                                        if (deleted) {
                                            operations.add(ContentProviderOperation.newDelete(AttendeeContract.ExhibitorContentContract.buildUidUri(uid)).build());
                                        } else {
                                            if (AttendeeContract.existsRecord(uid, "uid", AttendeeContract.ExhibitorContentContract.CONTENT_URI, AttendeeContract.ExhibitorContentColumns.PROJECTION)) {
                                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.ExhibitorContentContract.buildUidUri(uid)).withValues(itemValues).build());
                                            } else {
                                                operations.add(ContentProviderOperation.newInsert(AttendeeContract.ExhibitorContentContract.CONTENT_URI).withValues(itemValues).build());
                                            }
                                        }
                                    }
                                } else if (key.equals("image")) {
                                    values.put("imageURL", p.getText());
                                } else if (key.equals("lnLink")) {
                                    values.put("lnLink", p.getText());
                                } else if (key.equals("address")) {
                                    values.put("address", p.getText());
                                } else if (key.equals("email")) {
                                    values.put("email", p.getText());
                                } else if (key.equals("twitterLink")) {
                                    values.put("twitterLink", p.getText());
                                }  else if (key.equals("hide_exh")) {
                                    // hide_exh must come after uid, which resets it, and before
                                    // categories for it to stop category links from being created.
                                    hide_exh = p.getBooleanValue();
                                    values.put("hide_exh", hide_exh);
                                } else if (key.equals("categories")) {
                                    String uid = null;
                                    // Elements are read as plain category uids. When the exhibitor
                                    // is hidden, the loop only advances past them, which assumes
                                    // scalar elements because no children are skipped.
                                    while (p.nextToken() != JsonToken.END_ARRAY) {
                                        if (!hide_exh) {
                                            uid = p.getText();
                                            // A link is created only if a category of type 'exh'
                                            // with this uid exists.
                                            String where = "uid=? AND type='exh'";
                                            Cursor cursorCat = queryNonEmptyByArgs(new String[]{uid}, where, AttendeeContract.CategoryContract.CONTENT_URI, AttendeeContract.CategoryColumns.PROJECTION, resolver);

                                            if (cursorCat != null) {
                                                if (cursorCat.getCount() > 0) {
                                                    if (cursorCat.moveToFirst()) {
                                                        Cursor cursor1 = queryNonEmptyByArgs(new String[]{uid, exhibitor_uid}, "category_uid=? AND exhibitor_uid=?", AttendeeContract.ExhibitorCategoryContract.CONTENT_URI, AttendeeContract.ExhibitorCategoryColumns.PROJECTION, resolver);
                                                        // A link is only inserted when none exists yet, and
                                                        // it is checked against the database. A category
                                                        // repeated in one array therefore queues two
                                                        // inserts, and links are never removed here.
                                                        if (cursor1 == null || cursor1.getCount() <= 0) {
                                                            ContentValues cvs = new ContentValues();
                                                            cvs.put("category_uid", uid);
                                                            cvs.put("exhibitor_uid", exhibitor_uid);
                                                            operations.add(ContentProviderOperation.newInsert(AttendeeContract.ExhibitorCategoryContract.CONTENT_URI).withValues(cvs).build());
                                                        }
                                                        if (cursor1 != null && !cursor1.isClosed()) {
                                                            cursor1.close();
                                                        }
                                                    }
                                                }
                                                cursorCat.close();
                                            }
                                        }
                                    }
                                }
                            }
                            // The exhibitor row is queued after its child operations, once all of
                            // its fields have been collected. An entry without a uid is keyed by
                            // whatever exhibitor_uid was left from the previous entry.
                            if (AttendeeContract.existsRecord(exhibitor_uid, "uid", AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorColumns.PROJECTION)) {
                                operations.add(ContentProviderOperation.newUpdate(AttendeeContract.ExhibitorContract.buildUidPathUri(exhibitor_uid)).withValues(values).build());
                            } else {
                                operations.add(ContentProviderOperation.newInsert(AttendeeContract.ExhibitorContract.CONTENT_URI).withValues(values).build());
                            }
                        }
                    } else if(key.equals("deletes")){
                        String uid;

                        // Each element is taken as an exhibitor uid string. Only exhibitor rows
                        // are deleted here, not their content, info or category rows.
                        while (p.nextToken() != JsonToken.END_ARRAY) {
                            uid = p.getText();
                            operations.add(ContentProviderOperation.newDelete(AttendeeContract.ExhibitorContract.buildUidUri(uid)).build());
                        }
                    }
                }

                if (operations.size() > 0) {
                    try {
                        resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        operations.clear();
                        // The error is rethrown to the catch below. That skips saving the update
                        // id, markExhibitorLoaded and loadBooths.
                        throw e;
                    }

                    operations.clear();

                    // All four affected tables are notified with syncToNetwork false, because a
                    // single batch can touch any of them.
                    resolver.notifyChange(AttendeeContract.ExhibitorContract.CONTENT_URI, null, false);
                    resolver.notifyChange(AttendeeContract.ExhibitorContentContract.CONTENT_URI, null, false);
                    resolver.notifyChange(AttendeeContract.ExhibitorAdditionalInfoContract.CONTENT_URI, null, false);
                    resolver.notifyChange(AttendeeContract.ExhibitorCategoryContract.CONTENT_URI, null, false);
                } else {
                    // When nothing was queued, a single notification goes to the exhibitor notify
                    // URI instead.
                    resolver.notifyChange(AttendeeContract.ExhibitorContract.buildNotifyUri(), null, false);
                }

                // Reached only after a successful batch or an empty one. If the response had no
                // updateId field, the empty string is stored.
                setLastUpdateId(updateId);
                saveLastUpdateId();
                // ExhibitorFlagsSync2 checks this flag before saving its own update id.
                AttendeeApp.markExhibitorLoaded();
                // Runs only after the batch has been applied and the update id saved.
                BlockDataSource.getInstance().loadBooths();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    data.close();
                    ((JsonWebServiceDao.ResponseHolder)response).stream.close();
                    // Set whether or not the sync succeeded, unless closing the stream throws
                    // first.
                    ExhibitorFilterSync.syncComplete = true;
                } catch (IOException e) {
					e.printStackTrace();
				}

            }
        }
    }
}
