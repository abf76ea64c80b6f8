/*
 * Synchronizes the event's social feed list and each feed's hashtags into the local content
 * provider. The constructor sets the event id and endpoint and restores a saved update id when
 * there is one; with parseJson off, onResult reads the raw response stream. Each element of the
 * feeds array carries adds and deletes. Every added feed is merged into its stored row or a new
 * one. Its hashtags, either listed or taken from a Twitter url, are upserted into the hashtag
 * table, and deletes queue removals by uid. All operations run in one batch, after which feed
 * observers are notified and FeedsManager reloads its feeds.
 */
package com.dranovio.attendee.sync2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.FeedContract;
import com.dranovio.attendee.provider.AttendeeContract.HashtagColumns;
import com.dranovio.attendee.provider.AttendeeContract.HashtagContract;
import com.dranovio.attendee.util.FeedsManager;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.util.ArrayList;

public final class FeedListWebAction extends WebServiceBase {

    /**
     * Log tag used for the operation count written before the batch.
     */
    private final String tag = "FeedListWebAction";
    /**
     * Every hashtag, feed and delete operation from one response gathers here and runs as one
     * batch; cleared after the batch succeeds.
     */
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    private final ContentResolver resolver;
    /**
     * Static, so it is shared by all instances; set true once a response has been fully parsed,
     * just before its batch is applied.
     */
    private static boolean feedsSynced;

    public FeedListWebAction() {
        super();
        resolver = AttendeeApp.getAppContext().getContentResolver();

        // The event id comes from the shared server configuration at construction time.
        setEventId(ServerConfig.getInstance().eventId);
        this.action = "feedsList.jsp";
        // The saved id is applied only when one exists, so a first sync keeps whatever the base
        // class starts with.
        if (loadLastUpdateId() != null) {
            setLastUpdateId(loadLastUpdateId());
        }
        parseJson = false;
    }

    @Override
    public void onResult(Object result) {

        JsonWebServiceDao.ResponseHolder response = (JsonWebServiceDao.ResponseHolder) result;

        if (response.stream != null) {
            final JsonFactory cache = LocalDataStore.newInstance().getCache();
            try { // parse the returned file
                final JsonParser jp = cache.createParser(response.stream);

                if (jp.nextToken() != JsonToken.START_OBJECT) {
                    throw new IOException("Expected data to start with an Object");
                }
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fieldName = jp.getCurrentName();
                    jp.nextToken(); // move to value

                    // Only the feeds field is acted on at the top level; an updateId in the
                    // response is not read by this action.
                    if (fieldName.equals("feeds")) {
                        // Each element of feeds is an object whose adds and deletes arrays are
                        // processed; eventId and showCode are read past.
                        while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                String subFieldName = jp.getCurrentName();
                                jp.nextToken(); // move to value
                                if (subFieldName.equals("eventId") || subFieldName.equals("showCode")) {
                                    //just skip these fields as we do not use them dynamically
                                } else if (subFieldName.equals("adds")) {
                                    while (jp.nextToken() != JsonToken.END_ARRAY && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                        // The fields below write into feed, which is created only
                                        // when uid is read, so uid must come first in each added
                                        // feed object.
                                        ContentValues feed = null;
                                        // Decides at the end of the object whether the feed is
                                        // inserted or updated.
                                        boolean newFeed = true;
                                        // set once the feed has listed its own hashtags
                                        boolean hasHashtags = false;
                                        // Remembered so the url case can test for a Twitter feed;
                                        // the test only sees the type when type comes before url.
                                        String type = "";
                                        String uid = "";
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String subSubFieldName = jp.getCurrentName();
                                            jp.nextToken(); // move to value
                                            switch (subSubFieldName) {
                                                case "uid":
                                                    // The uid keys the feed row, the feed URI for
                                                    // updates and every hashtag id of this feed.
                                                    uid = jp.getText();
                                                    // Looks up the stored feed by uid to decide between
                                                    // update and insert.
                                                    Cursor c = queryNonEmpty(
                                                            FeedContract.CONTENT_URI,
                                                            FeedContract.PROJECTION,
                                                            "uid=?", new String[]{uid}, null, resolver);

                                                    // An existing feed is copied whole, so the update
                                                    // rewrites all its stored columns along with the new
                                                    // values.
                                                    if (c != null && c.getCount() > 0) {
                                                        if (c.moveToFirst()) {
                                                            newFeed = false;
                                                            feed = new ContentValues();
                                                            c.moveToFirst();
                                                            DatabaseUtils.cursorRowToContentValues(c, feed);
                                                        }
                                                    }

                                                    if (c != null) {
                                                        c.close();
                                                    }
                                                    // A feed not found locally starts with its uid and
                                                    // isFiltered set to 1.
                                                    if (feed == null) {
                                                        newFeed = true;
                                                        feed = new ContentValues();
                                                        feed.put("uid", uid);

                                                        feed.put("isFiltered", 1);
                                                    }

                                                    break;
                                                case "APIsecret":
                                                    feed.put("apiSecret", jp.getText());
                                                    break;
                                                case "APIkey":
                                                    feed.put("apiKey", jp.getText());
                                                    break;
                                                case "desc":
                                                    feed.put("desc", jp.getText());
                                                    break;
                                                case "url":
                                                    // The url is always stored, whether or not a hashtag
                                                    // is taken from it.
                                                    feed.put("feedURL", jp
                                                            .getText());

                                                    // a Twitter feed without its own hashtags is drilled down by its url
                                                    if (hasHashtags || !type.equals("TWITTER")) {
                                                        break;
                                                    }

                                                    String url = jp.getText();
                                                    // The last path segment names the tag:
                                                    // twitter.com/hashtag/expo gives #expo, while
                                                    // twitter.com/expo gives @expo. A url whose last
                                                    // segment is blank yields no hashtag.
                                                    String[] parts = url.split("/");
                                                    if (parts.length > 0 && !TextUtils.isEmpty(parts[parts.length - 1].trim())) {
                                                        String hashtag = "";
                                                        if (url.contains("twitter.com/hashtag/")) {
                                                            hashtag = "#" + parts[parts.length - 1];
                                                        } else {
                                                            hashtag = "@" + parts[parts.length - 1];
                                                        }
                                                        // Hashtag ids combine feed uid and tag, e.g. feed 42
                                                        // with #expo gives 42_#expo, so the same tag under
                                                        // two feeds is two rows.
                                                        String hashtagId = uid + "_" + hashtag;
                                                        // Looks up the hashtag row by that id to decide
                                                        // between insert and update.
                                                        Cursor hc = queryNonEmpty(
                                                                HashtagContract.CONTENT_URI,
                                                                HashtagColumns.PROJECTION,
                                                                "uid=?",
                                                                new String[]{hashtagId},
                                                                null, resolver);

                                                        ContentValues hv = null;
                                                        boolean isNewHashtag = true;
                                                        /* see if we have hashtag already */
                                                        if (hc != null && hc.getCount() > 0) {
                                                            isNewHashtag = false;
                                                            hv = new ContentValues();
                                                            hc.moveToFirst();
                                                            DatabaseUtils.cursorRowToContentValues(hc, hv);
                                                        }

                                                        if (hc != null) {
                                                            hc.close();
                                                        }
                                                        if (hv == null) {
                                                            isNewHashtag = true;
                                                            hv = new ContentValues();
                                                            hv.put("uid",
                                                                    hashtagId);

                                                        }
                                                        // A url-derived tag always gets sequence 1 and is
                                                        // marked filtered.
                                                        hv.put("feedUid",
                                                                uid);
                                                        hv.put("sequence", 1);
                                                        hv.put("hashtag",
                                                                hashtag);
                                                        hv.put("isFiltered", true);
                                                        // Marks the feed as drill-down whenever a tag is
                                                        // taken from its url.
                                                        feed.put("isDrillDown", true);

                                                        // Hashtag operations carry the sync adapter flag on
                                                        // their URI, like the feed operations below.
                                                        if (isNewHashtag) {
                                                            operations
                                                                    .add(ContentProviderOperation
                                                                            .newInsert(
                                                                                    AttendeeContract
                                                                                            .appendSyncAdapterFlag(HashtagContract.CONTENT_URI))
                                                                            .withValues(hv).build());
                                                        } else {
                                                            operations
                                                                    .add(ContentProviderOperation
                                                                            .newUpdate(
                                                                                    AttendeeContract
                                                                                            .appendSyncAdapterFlag(HashtagContract.buildHashtagUri(hashtagId)))
                                                                            .withValues(hv).build());
                                                        }
                                                    }

                                                    break;
                                                case "type":
                                                    type = jp.getText();
                                                    // type reaches the row as given; only the comparison
                                                    // with TWITTER depends on it.
                                                    feed.put("type", type);

                                                    break;
                                                case "status":
                                                    String status = jp.getText();
                                                    // Status P, in any case, maps to priority 1; every
                                                    // other status, including an empty one, maps to 2.
                                                    if (status.equalsIgnoreCase("P")) {
                                                        feed.put("priority", 1);
                                                    } else {
                                                        feed.put("priority", 2);
                                                    }
                                                    break;
                                                case "sequence":
                                                    // The sequence is read as an int from the JSON
                                                    // value.
                                                    feed.put("sequence", jp.getIntValue());
                                                    break;
                                                case "hashtags":

                                                    // count numbers the non-empty tags from 1 in array
                                                    // order, e.g. ["#a", "", "#b"] gives #a sequence 1
                                                    // and #b sequence 2.
                                                    int count = 0;
                                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                        // Each tag is stored as given, with no # or @ added
                                                        // as in the url case.
                                                        String hashtag = jp.getText();
                                                        if (!TextUtils.isEmpty(hashtag)) {
                                                            String hashtagId = uid + "_" + hashtag;
                                                            count++;
                                                            Cursor hc = queryNonEmpty(
                                                                    HashtagContract.CONTENT_URI,
                                                                    HashtagColumns.PROJECTION,
                                                                    "uid=?",
                                                                    new String[]{hashtagId},
                                                                    null, resolver);

                                                            ContentValues hv = null;
                                                            boolean isNewHashtag = true;
                                                            /* see if we have hashtag already */
                                                            if (hc != null && hc.getCount() > 0) {
                                                                isNewHashtag = false;
                                                                hv = new ContentValues();
                                                                hc.moveToFirst();
                                                                DatabaseUtils.cursorRowToContentValues(hc, hv);
                                                            }

                                                            if (hc != null) {
                                                                hc.close();
                                                            }
                                                            if (hv == null) {
                                                                isNewHashtag = true;
                                                                hv = new ContentValues();
                                                                hv.put("uid",
                                                                        hashtagId);

                                                            }
                                                            hv.put("feedUid",
                                                                    uid);
                                                            // The sequence follows the position among non-empty
                                                            // tags, so reordering the server's list reorders the
                                                            // stored rows.
                                                            hv.put("sequence", count);
                                                            hv.put("hashtag",
                                                                    hashtag);
                                                            hv.put("isFiltered", true);

                                                            if (isNewHashtag) {
                                                                operations
                                                                        .add(ContentProviderOperation
                                                                                .newInsert(
                                                                                        AttendeeContract
                                                                                                .appendSyncAdapterFlag(HashtagContract.CONTENT_URI))
                                                                                .withValues(hv).build());
                                                            } else {
                                                                operations
                                                                        .add(ContentProviderOperation
                                                                                .newUpdate(
                                                                                        AttendeeContract
                                                                                                .appendSyncAdapterFlag(HashtagContract.buildHashtagUri(hashtagId)))
                                                                                .withValues(hv).build());
                                                            }
                                                            // Set only once a non-empty tag is written, so an
                                                            // empty hashtags array still lets a later url supply
                                                            // a tag.
                                                            hasHashtags = true;
                                                            feed.put("isDrillDown", true);

                                                        }

                                                    }

                                                    break;
                                            }

                                        }

                                        // The feed operation is queued after its hashtag
                                        // operations, so within the batch a feed's hashtags are
                                        // written before the feed row itself.
                                        if (newFeed) {
                                            operations.add(ContentProviderOperation
                                                    .newInsert(
                                                            AttendeeContract
                                                                    .appendSyncAdapterFlag(FeedContract.CONTENT_URI))
                                                    .withValues(feed).build());
                                        } else {
                                            operations
                                                    .add(ContentProviderOperation
                                                            .newUpdate(
                                                                    AttendeeContract
                                                                            .appendSyncAdapterFlag(FeedContract.buildFeedUri(uid)))
                                                            .withValues(feed).build());
                                        }
                                    } // end of single feed
                                } else if (subFieldName.equals("deletes")) {
                                    // deletes is an array of feed uids; each becomes a delete on
                                    // the feed URI with that uid appended as a path segment.
                                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                                        Uri uri = FeedContract.CONTENT_URI.buildUpon().appendPath(jp.getText()).build();
                                        operations.add(ContentProviderOperation.newDelete(uri).build());

                                    }
                                }
                            }
                        }
                    }
                }

                // Set once parsing completes, before the batch runs, so it is true even if
                // applyBatch then throws.
                feedsSynced=true;
                Log.d(tag," ::size: "+operations.size());
                // Unlike the exhibitor actions, the batch is applied even when the list is empty.
                resolver.applyBatch("com.dranovio.csattendee.e685a", operations);
                operations.clear();
                resolver.notifyChange(AttendeeContract.FeedContract.CONTENT_URI, null, false);
                // Feeds are reloaded only after the batch succeeded and observers were told.
                FeedsManager.getInstance().loadFeeds();



            } catch (IOException e) {
                // Parse, remote and batch failures are all logged; this action never saves an
                // update id in any case.
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            } finally {

                // Closes the stream whatever happened above.
                try {
                    response.stream.close();
                        response.stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
    }

}
