/*
 * Copies a feed's tweets from Twitter into the app's content provider along two routes that end in
 * the same storage steps. Each route logs in as a guest first. syncSearchTweets then calls the
 * search endpoint through SearchClient and walks the raw JSON with a streaming Jackson parser.
 * syncUserTimeline instead loads a UserTimeline page of SDK Tweet models and marks tweets found in
 * FeedsManager's favorites list as liked. Both routes build ContentValues for feed items and feed
 * users, query the provider per uid to choose insert or update, apply one batch, notify observers
 * of the feed item URI and call CompletionCallback; the static client and timeline fields are
 * replaced on each login.
 */
package com.dranovio.attendee.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.SocialNetwork;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.provider.AttendeeContract.FeedItemContract;
import com.dranovio.attendee.provider.AttendeeContract.FeedUserContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.client.Response;
import retrofit.http.EncodedQuery;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Has no instances in use; all behaviour is in static methods, and its static fields carry the
 * latest search client and timeline between the steps of one sync.
 */
public final class TwitterUtils {
    /**
     * Pulls up to 50 recent tweets for the feed's hashtag or account through the search endpoint
     * and upserts them into the feed item and feed user tables. Nothing is written until the
     * callbacks below run, so callers should wait for CompletionCallback instead of relying on
     * this method returning. CompletionCallback is also called when reading the response throws an
     * IOException.
     */
    @SuppressWarnings("unchecked")
    public static void syncSearchTweets(final FeedsManager.TwitterFeed feedItem, final CompletionCallback callback) {
        new com.google.gson.GsonBuilder()
                .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeListAdapter())
                .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeMapAdapter())
                .create();

        // Guest login yields an app-only session, and every later step runs inside this success
        // callback; if login fails, the sync ends through the failure callback at the bottom with
        // nothing fetched or stored.
        com.twitter.sdk.android.core.TwitterCore.getInstance().logInGuest(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.AppSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<com.twitter.sdk.android.core.AppSession> result) {
                // These three lists live for one response: items and users collect the row values,
                // and operatons holds the provider operations applied as a single batch at the
                // end.
                final ArrayList<ContentProviderOperation> operatons = new ArrayList<>();
                final ArrayList<ContentValues> items = new ArrayList<>();
                final ArrayList<ContentValues> users = new ArrayList<>();

                com.twitter.sdk.android.core.AppSession guestAppSession = result.data;

                // The shared static client is replaced with one bound to the new guest session, so
                // the search request below carries that session's authorization.
                searchClient = new SearchClient(guestAppSession);
                final StringBuilder bufferSearch = new StringBuilder();

                // A leading @ turns the feed into an account query: "@conf" becomes "from:conf".
                // Any other text is searched as is with " -RT" appended, so "#conf" becomes "#conf
                // -RT", which excludes results containing the term RT. An empty hashtag takes the
                // else branch and sends just " -RT".
                if (feedItem.hashtag.length() > 0 && feedItem.hashtag.charAt(0) == '@'){
                    bufferSearch.append("from:");
                    bufferSearch.append(feedItem.hashtag.substring(1, feedItem.hashtag.length()));
                } else {
                    bufferSearch.append(feedItem.hashtag);
                    bufferSearch.append(" -RT");
                }

                // Only the query, a count of 50 and include_entities true are set; Retrofit leaves
                // null query parameters out of the URL, so geocode, lang, locale, result_type,
                // until, since_id and max_id are not sent.
                searchClient.getSearchService().tweets(bufferSearch.toString(), null,
                        null, null, null, 50, null,
                        null, null, true,
                        new com.twitter.sdk.android.core.Callback<Response>() {
                            @Override
                            public void success(com.twitter.sdk.android.core.Result<Response> result) {
                                try {

                                    InputStream inputStream = result.data.getBody().in();
                                    new ArrayList<>();

                                    StringBuilder out = new StringBuilder();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(result.data.getBody().in()));
                                    String line;
                                    while ((line = reader.readLine()) != null) {
                                        out.append(line);
                                    }

                                    // The Jackson parser reads tokens one at a time from
                                    // inputStream, so only the fields the branches below pick out
                                    // are kept from each status.
                                    com.fasterxml.jackson.core.JsonParser jsonParser = new com.fasterxml.jackson.core.JsonFactory().createParser(inputStream);

                                    // The search response must open with an object; anything else
                                    // throws an IOException, which the catch at the end turns into
                                    // a completion signal with nothing stored.
                                    com.fasterxml.jackson.core.JsonToken current = jsonParser.nextToken();

                                    if (current != com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                                        throw new IOException("Expected data to start with an Object");
                                    }

                                    // Walks the top-level fields. After the name is taken, the
                                    // extra nextToken moves onto the field's value, so statuses is
                                    // entered at its START_ARRAY and search_metadata is skipped
                                    // from its START_OBJECT.
                                    while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                        String fieldName = jsonParser.getCurrentName();
                                        System.out.println("field_name -> " + fieldName);
                                        jsonParser.nextToken();

                                        // Each element of the statuses array is one tweet; the
                                        // loop stops at the array's closing token.
                                        if (fieldName.equals("statuses")) {
                                            while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {

                                                // Only object elements are treated as tweets; each
                                                // one is read field by field into the locals below
                                                // and turned into rows only after its closing brace.
                                                if (jsonParser.getCurrentToken() == com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                                                    // These locals are declared fresh for every status,
                                                    // so no value carries over from the previous tweet.
                                                    // media_url and profile_image_url start as empty
                                                    // strings, id starts at 0, is_retweet starts false
                                                    // and the rest start as null.
                                                    String createdAt = null;
                                                    String text = null;
                                                    String user_id = null;
                                                    String username = null;
                                                    String screen_name = null;
                                                    String profile_image_url = "";
                                                    boolean is_retweet = false;

                                                    long id = 0;
                                                    String media_url = "";

                                                    String owner_id = null;
                                                    String owner_screen_name = null;
                                                    String owner_profile_image_url = null;
                                                    String owner_username = null;

                                                    // The loop's nextToken lands on a field name and the
                                                    // one inside moves to its value; while the parser
                                                    // sits on the value, getCurrentName still returns
                                                    // that field's name, so each branch below reads or
                                                    // skips the value under its key.
                                                    while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                        jsonParser.nextToken();
                                                        String key = jsonParser.getCurrentName();

                                                        // Only the status's own created_at reaches
                                                        // createdAt; the user object's created_at key is
                                                        // consumed inside the user branch and does not
                                                        // overwrite it.
                                                        if (key.equals("created_at")) {
                                                            String keyValCreated = jsonParser.getText();
                                                            createdAt = keyValCreated;
                                                        } else if (key.equals("id")) {
                                                            String keyValIdLong = jsonParser.getText();
                                                            System.out.println("Id : " + jsonParser.getText());
                                                            try {
                                                                id = Long.parseLong(keyValIdLong);
                                                            } catch (NumberFormatException nfe) {
                                                                // a non-numeric id leaves the id at 0
                                                            }
                                                        } else if (key.equals("id_str")) {
                                                            String keyValIdString = jsonParser.getText();
                                                        } else if (key.equals("text")) {
                                                            String keyValText = jsonParser.getText();
                                                            text = keyValText;
                                                        } else if (key.equals("truncated")) {
                                                            boolean isTruncated = jsonParser.getValueAsBoolean();
                                                        } else if (key.equals("entities")) {
                                                            // Walks the fields of the entities object; the
                                                            // hashtags, symbols, user_mentions and urls arrays
                                                            // are passed over, and only media is read.
                                                            while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                                final String key_ = jsonParser.getCurrentName();
                                                                jsonParser.nextToken();

                                                                if (key_.equals("hashtags")) {
                                                                    // skipChildren jumps from the array's opening token
                                                                    // to its matching close, so everything nested inside
                                                                    // is passed over in one call.
                                                                    jsonParser.skipChildren();
                                                                } else if (key_.equals("symbols")) {
                                                                    jsonParser.skipChildren();
                                                                } else if (key_.equals("user_mentions")) {
                                                                    jsonParser.skipChildren();
                                                                } else if (key_.equals("urls")) {
                                                                    jsonParser.skipChildren();
                                                                } else if (key_.equals("media")) {
                                                                    // media_url is reset to null for each media object,
                                                                    // so after the array it holds the media_url of the
                                                                    // last entry, or null if that entry had none. With
                                                                    // entries A then B it ends as B; an empty media
                                                                    // array leaves the starting empty string.
                                                                    while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
                                                                        media_url = null;

                                                                        while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                                            final String key2 = jsonParser.getCurrentName();
                                                                            jsonParser.nextToken();

                                                                            if (key2.equals("id")) {
                                                                                String keyValIdLong = jsonParser.getText();

                                                                                Long mediaId = Long.parseLong(keyValIdLong);

                                                                            } else if (key2.equals("id_str")) {
                                                                                String keyValIdString = jsonParser.getText();
                                                                            } else if (key2.equals("indices")) {
                                                                                jsonParser.skipChildren();
                                                                            } else if (key2.equals("sizes")) {
                                                                                jsonParser.skipChildren();
                                                                            } else if (key2.equals("media_url")) {
                                                                                // The plain media_url is stored, not
                                                                                // media_url_https; the timeline route stores the
                                                                                // https form instead.
                                                                                media_url = jsonParser.getText();
                                                                            } else if (key2.equals("media_url_https")) {
                                                                                jsonParser.getText();
                                                                            } else if (key2.equals("url")) {
                                                                                jsonParser.getText();
                                                                            } else if (key2.equals("display_url")) {
                                                                                jsonParser.getText();
                                                                            } else if (key2.equals("expanded_url")) {
                                                                                jsonParser.getText();
                                                                            } else if (key2.equals("type")) {
                                                                                jsonParser.getText();
                                                                            } else if (key2.equals("source_status_id")) {
                                                                                String keyValIdLong = jsonParser.getText();
                                                                                Long mediaId = Long.parseLong(keyValIdLong);
                                                                            } else if (key2.equals("source_status_id_str")) {
                                                                                jsonParser.getText();
                                                                            } else if (key2.equals("source_user_id")) {
                                                                                jsonParser.getText();
                                                                            } else if (key2.equals("source_user_id_str")) {
                                                                                jsonParser.getText();
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        } else if (key.equals("metadata")) {
                                                            // The metadata object is passed over whole with
                                                            // skipChildren.
                                                            jsonParser.skipChildren();
                                                        } else if (key.equals("source")) {
                                                            jsonParser.getText();
                                                        } else if (key.equals("in_reply_to_status_id")) {
                                                            String keyValInReplyStatusId = jsonParser.getText();

                                                            if (keyValInReplyStatusId != null && !keyValInReplyStatusId.equals("null")) {
                                                                Long inReplStatusId = Long.valueOf(keyValInReplyStatusId);
                                                            }

                                                        } else if (key.equals("in_reply_to_status_id_str")) {
                                                            String keyValInReplyStatusIdStr = jsonParser.getText();
                                                        } else if (key.equals("in_reply_to_user_id")) {
                                                            String keyValInReplyStatusId = jsonParser.getText();
                                                            if (keyValInReplyStatusId != null && !keyValInReplyStatusId.equals("null")) {
                                                                Long inReplyUserId = Long.valueOf(keyValInReplyStatusId);
                                                            }
                                                        } else if (key.equals("in_reply_to_user_id_str")) {
                                                            String keyValInReplyStatusIdStr = jsonParser.getText();
                                                        } else if (key.equals("in_reply_to_screen_name")) {
                                                            String keyValInReplyToScreenName = jsonParser.getText();
                                                        } else if (key.equals("user")) {
                                                            // The author fields are cleared before the user
                                                            // object is read, so profile_image_url ends null,
                                                            // not the empty default, when the object has no
                                                            // profile_image_url_https key.
                                                            user_id = null;
                                                            username = null;
                                                            screen_name = null;
                                                            profile_image_url = null;
                                                            while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                                final String key_ = jsonParser.getCurrentName();
                                                                jsonParser.nextToken();

                                                                if (key_.equals("id")) {
                                                                    String keyId = jsonParser.getText();
                                                                    Long userId = Long.parseLong(keyId);
                                                                } else if (key_.equals("id_str")) {
                                                                    // The string form id_str becomes user_id, which is
                                                                    // used both as the feed user's uid and as the item's
                                                                    // userId.
                                                                    String keyIdStr = jsonParser.getText();
                                                                    user_id = keyIdStr;
                                                                } else if (key_.equals("name")) {
                                                                    // name feeds the user row's name column, and
                                                                    // screen_name on the next branch feeds its username
                                                                    // column.
                                                                    username = jsonParser.getText();
                                                                } else if (key_.equals("screen_name")) {
                                                                    screen_name = jsonParser.getText();
                                                                } else if (key_.equals("location")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("description")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("url")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("entities")) {
                                                                    jsonParser.skipChildren();

                                                                } else if (key_.equals("protected")) {
                                                                    boolean keyProtected = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("followers_count")) {
                                                                    jsonParser.getValueAsInt();
                                                                } else if (key_.equals("friends_count")) {
                                                                    jsonParser.getValueAsInt();
                                                                } else if (key_.equals("listed_count")) {
                                                                    jsonParser.getValueAsInt();
                                                                } else if (key_.equals("created_at")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("favourites_count")) {
                                                                    jsonParser.getValueAsInt();
                                                                } else if (key_.equals("utc_offset")) {
                                                                    String keyUtcOffset = jsonParser.getText();

                                                                    if (keyUtcOffset != null && !keyUtcOffset.equals("null")) {
                                                                        Integer utcOffset = Integer.valueOf(keyUtcOffset);
                                                                    }

                                                                } else if (key_.equals("time_zone")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("geo_enabled")) {
                                                                    boolean geoEnabled = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("verified")) {
                                                                    boolean verifiedUser = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("statuses_count")) {
                                                                    jsonParser.getValueAsInt();
                                                                } else if (key_.equals("lang")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("contributors_enabled")) {
                                                                    boolean contributorsEnabled = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("is_translator")) {
                                                                    boolean isTranslator = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("is_translation_enabled")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_background_color")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_background_image_url")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_background_image_url_https")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_background_tile")) {
                                                                    boolean profileBackgroundTile = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("profile_image_url")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_image_url_https")) {
                                                                    // Only the https profile image URL is kept for the
                                                                    // author; the plain profile_image_url key above is
                                                                    // read and dropped.
                                                                    profile_image_url = jsonParser.getText();
                                                                } else if (key_.equals("profile_banner_url")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_link_color")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_sidebar_border_color")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_sidebar_fill_color")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_text_color")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("profile_use_background_image")) {
                                                                    boolean profileUseBgImg = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("has_extended_profile")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("default_profile")) {
                                                                    boolean isDefaultProfile = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("default_profile_image")) {
                                                                    boolean isDefaultProfileImage = jsonParser.getValueAsBoolean();
                                                                } else if (key_.equals("following")) {
                                                                    jsonParser.getText();
                                                                } else if (key_.equals("follow_request_sent")) {
                                                                    String keyFollowReqSent = jsonParser.getText();
                                                                    if (keyFollowReqSent != null && !keyFollowReqSent.equals("null")) {
                                                                        Boolean isFollowReqSent = Boolean.valueOf(keyFollowReqSent);
                                                                    }
                                                                } else if (key_.equals("notifications")) {
                                                                    jsonParser.getText();
                                                                }

                                                            }
                                                        } else if (key.equals("extended_entities")) {
                                                            jsonParser.skipChildren();
                                                        } else if (key.equals("geo")) {
                                                            jsonParser.skipChildren();
                                                        } else if (key.equals("coordinates")) {
                                                            jsonParser.skipChildren();
                                                        } else if (key.equals("place")) {
                                                            jsonParser.skipChildren();
                                                        } else if (key.equals("contributors")) {
                                                            jsonParser.getText();
                                                        } else if (key.equals("is_quote_status")) {
                                                            jsonParser.getText();
                                                        } else if (key.equals("quoted_status")) {
                                                            jsonParser.skipChildren();
                                                        } else if (key.equals("retweet_count")) {
                                                            jsonParser.getValueAsInt();
                                                        } else if (key.equals("favorite_count")) {
                                                            jsonParser.getValueAsInt();
                                                        } else if (key.equals("favorited")) {
                                                            boolean isFavorited = jsonParser.getValueAsBoolean();
                                                        } else if (key.equals("lang")) {
                                                            jsonParser.getText();
                                                        } else if (key.equals("retweeted_status")) {
                                                            jsonParser.nextToken();
                                                            while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                                final String retweeted = jsonParser.getCurrentName();
                                                                if (retweeted.equals("entities")) {
                                                                    jsonParser.skipChildren();
                                                                } else if (retweeted.equals("extended_entities")) {
                                                                    jsonParser.skipChildren();
                                                                } else if (retweeted.equals("metadata")) {
                                                                    jsonParser.skipChildren();
                                                                } else if (retweeted.equals("quoted_status")) {
                                                                    jsonParser.skipChildren();
                                                                } else if (retweeted.equals("user")) {
                                                                    jsonParser.nextToken();
                                                                    while (jsonParser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                                        final String key_ = jsonParser.getCurrentName();
                                                                        jsonParser.nextToken();

                                                                        if (key_.equals("id_str")) {
                                                                            String keyIdStr = jsonParser.getText();
                                                                            owner_id = keyIdStr;
                                                                        } else if (key_.equals("name")) {
                                                                            owner_username = jsonParser.getText();
                                                                        } else if (key_.equals("screen_name")) {
                                                                            owner_screen_name = jsonParser.getText();
                                                                        } else if (key_.equals("profile_image_url")) {
                                                                            // For the owner the plain profile_image_url is
                                                                            // stored, unlike the author, whose row takes the
                                                                            // https URL.
                                                                            owner_profile_image_url = jsonParser.getText();
                                                                        } else if (key_.equals("entities")) {
                                                                            jsonParser.skipChildren();
                                                                        }
                                                                    }
                                                                }


                                                            }
                                                        } else if (key.equals("retweeted")) {
                                                            // Taken from the status's retweeted field; below it
                                                            // decides, together with owner_id, whether an owner
                                                            // row is written.
                                                            is_retweet = jsonParser.getValueAsBoolean();
                                                        } else if (key.equals("lang")) {
                                                            jsonParser.getText();
                                                        }


                                                    }

                                                    // A status without created_at is dropped entirely:
                                                    // no item row and no user rows are built for it.
                                                    if (createdAt != null) {
                                                        // date starts as the current time, so when
                                                        // created_at does not parse, the sync time is stored
                                                        // as createdDate. The pattern reads Twitter's form
                                                        // of English day name, month name, day, time,
                                                        // numeric offset and year; Locale.ENGLISH keeps the
                                                        // names parsing on devices set to other languages.
                                                        Date date = new Date();
                                                        DateFormat formatter = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);

                                                        try {
                                                            date = formatter.parse(createdAt);
                                                        } catch (ParseException e) {
                                                            e.printStackTrace();
                                                        }

                                                        ContentValues itemValue = new ContentValues();
                                                        // The uid is the parsed numeric id as text, so a
                                                        // status whose id did not parse is stored under uid
                                                        // 0.
                                                        itemValue.put("uid", String.valueOf(id));
                                                        // The text is HTML-escaped before it is stored, e.g.
                                                        // a < b & c becomes a &lt; b &amp; c; the timeline
                                                        // route stores tweet text unescaped.
                                                        itemValue.put("message", TextUtils.htmlEncode(text));
                                                        // feedUid joins the feed uid and its hashtag with an
                                                        // underscore, e.g. uid abc with hashtag #conf gives
                                                        // abc_#conf. The timeline route builds the same key,
                                                        // so rows from both routes land under one feed.
                                                        itemValue.put("feedUid", feedItem.uid + "_" + feedItem.hashtag);
                                                        itemValue.put("userId", user_id);
                                                        itemValue.put("title", "");
                                                        itemValue.put("mediaImageUrl", media_url);
                                                        // sequence is copied from the feed onto every item
                                                        // it produces.
                                                        itemValue.put("sequence", feedItem.sequence);
                                                        // Stored as milliseconds since the epoch.
                                                        itemValue.put("createdDate", date.getTime());
                                                        itemValue.put("type", SocialNetwork.TWITTER.name());

                                                        // ownerId is set whenever an original author id was
                                                        // found, whatever the retweeted flag says; when
                                                        // owner_id is null, the column is left out of the
                                                        // values entirely.
                                                        if (owner_id != null) {
                                                            itemValue.put("ownerId", owner_id);
                                                        }

                                                        final ContentValues userValue = new ContentValues();
                                                        userValue.put("uid", user_id);
                                                        userValue.put("username", screen_name);
                                                        userValue.put("name", username);
                                                        userValue.put("profileImageUrl", profile_image_url);

                                                        // The owner row needs both the retweeted flag and an
                                                        // owner id. It is added to users ahead of the author
                                                        // row, so users can hold up to two rows per status.
                                                        if (is_retweet && owner_id != null) {
                                                            final ContentValues ownerUserValue = new ContentValues();
                                                            ownerUserValue.put("uid", owner_id);
                                                            ownerUserValue.put("username", owner_screen_name);
                                                            ownerUserValue.put("name", owner_username);
                                                            ownerUserValue.put("profileImageUrl", owner_profile_image_url);

                                                            users.add(ownerUserValue);
                                                        }

                                                        items.add(itemValue);
                                                        users.add(userValue);

                                                    }


                                                    System.out.println("-------------------");

                                                }
                                            }
                                        } else if (fieldName.equals("search_metadata")) {
                                            jsonParser.skipChildren();
                                        }
                                    }

                                    // For each item, a query on uid chooses between insert and
                                    // update. All lookups run before the batch is applied, so two
                                    // items sharing a uid in one response both look absent and
                                    // both become inserts.
                                    for (int i=0;i<items.size();i++) {

                                        final ContentValues item = items.get(i);

                                        final Cursor itemCursor = AttendeeApp.getAppContext().getContentResolver()
                                                .query(FeedItemContract.CONTENT_URI, new String[]{"uid"},
                                                        "uid=?", new String[]{item.getAsString("uid")},
                                                        null);
                                        // A null cursor counts as not found and leads to an
                                        // insert; the cursor is closed before the operation is
                                        // built.
                                        boolean exists = ((itemCursor != null) && itemCursor.getCount() > 0);
                                        if (itemCursor != null){
                                            itemCursor.close();
                                        }

                                        if (!exists) {
                                            operatons.add(ContentProviderOperation
                                                    .newInsert(AttendeeContract.appendSyncAdapterFlag(FeedItemContract.CONTENT_URI))
                                                    .withValues(item)
                                                    .build());
                                        } else {
                                            // An update targets the single-row URI built from the
                                            // uid and writes only the columns present in the
                                            // values; the rest of the stored row is kept.
                                            operatons.add(ContentProviderOperation
                                                    .newUpdate(AttendeeContract
                                                            .appendSyncAdapterFlag(FeedItemContract.buildFeedItemUri(item.getAsString("uid"))))
                                                    .withValues(item)
                                                    .build());
                                        }
                                    }

                                    // Users go through the same lookup. Because one author can
                                    // post several of the returned tweets, the same uid can appear
                                    // more than once here; when it is not stored yet, each copy
                                    // becomes an insert.
                                    for (int j=0;j<users.size();j++) {

                                        final ContentValues user = users.get(j);

                                        final Cursor userCursor = AttendeeApp.getAppContext().getContentResolver()
                                                    .query(FeedUserContract.CONTENT_URI, new String[]{"uid"},
                                                        "uid=?", new String[]{user.getAsString("uid")},
                                                null);

                                        boolean exists = ((userCursor != null) && userCursor.getCount() > 0);
                                        if (userCursor != null){
                                            userCursor.close();
                                        }

                                        if (!exists) {
                                            operatons.add(ContentProviderOperation
                                                    .newInsert(AttendeeContract.appendSyncAdapterFlag(FeedUserContract.CONTENT_URI))
                                                    .withValues(user)
                                                    .build());
                                        } else {
                                            operatons.add(ContentProviderOperation
                                                    .newUpdate(AttendeeContract
                                                            .appendSyncAdapterFlag(FeedUserContract.buildFeedUserUri(user.getAsString("uid"))))
                                                    .withValues(user)
                                                    .build());
                                        }
                                    }

                                    try {

                                        // All inserts and updates go to the provider registered
                                        // under this authority in one applyBatch call. A
                                        // RemoteException or OperationApplicationException is only
                                        // printed, and the code still notifies observers and
                                        // completes.
                                        AttendeeApp.getAppContext().getContentResolver().applyBatch(
                                                        "com.dranovio.csattendee.e685a", operatons);

                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    } catch (OperationApplicationException e) {
                                        e.printStackTrace();
                                    }

                                    // The list is emptied after the batch; it is local to this
                                    // response, so nothing else reads it afterwards.
                                    operatons.clear();

                                    // Observers of the feed item URI are told to requery; the
                                    // false argument means this change is not forwarded for a
                                    // network sync.
                                    AttendeeApp.getAppContext().getContentResolver().notifyChange(FeedItemContract.CONTENT_URI, null, false);

                                    // Runs after the batch attempt, whether or not the batch
                                    // threw.
                                    callback.onComplete();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    callback.onComplete();
                                }
                            }

                            // A failed search request is logged and still completes, so the caller
                            // is not left waiting.
                            @Override
                            public void failure(com.twitter.sdk.android.core.TwitterException exception) {
                                Log.e("TwitterUtils", "Twitter API exception", exception);
                                callback.onComplete();
                            }
                        });
            }

            // A failed guest login completes without logging and without touching stored rows.
            @Override
            public void failure(com.twitter.sdk.android.core.TwitterException exception) {
                callback.onComplete();
            }
        });
    }

    /**
     * Loads the newest page of up to 50 tweets, retweets included, from the account named by the
     * feed's hashtag, and upserts items and users in the same way as syncSearchTweets. Tweets
     * arrive as SDK models, so no JSON is parsed by hand here. The liked flag relies on
     * FeedsManager's favorites list; if it has not been filled, for example by TwitterIdsCallback,
     * every tweet is stored as not liked.
     */
    public static void syncUserTimeline(final FeedsManager.TwitterFeed feedItem, final CompletionCallback callback) {

        new com.google.gson.GsonBuilder()
                .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeListAdapter())
                .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeMapAdapter())
                .create();

        com.twitter.sdk.android.core.TwitterCore.getInstance().logInGuest(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.AppSession>() {
            @Override
            public void success(com.twitter.sdk.android.core.Result<com.twitter.sdk.android.core.AppSession> result) {

                Log.d("getUserTimelineJSON", "NEW TWEETS -----> TRUE: screen name: " + feedItem.hashtag.substring(0, feedItem.hashtag.length()));

                com.twitter.sdk.android.tweetui.UserTimeline.Builder builder = new com.twitter.sdk.android.tweetui.UserTimeline.Builder();
                // Retweets are requested, so the page can contain tweets whose retweetedStatus
                // supplies an owner row below.
                builder.includeRetweets(true);
                builder.maxItemsPerRequest(50);
                // The first character is dropped whether or not it is @: "@conf" gives screen name
                // conf, and "#conf" also gives conf. An empty hashtag throws
                // StringIndexOutOfBoundsException at this point.
                builder.screenName(feedItem.hashtag.substring(1, feedItem.hashtag.length()));

                // Stored in the static field, replacing the timeline from any earlier call; the
                // page request at the end of this callback reads it back from the same field.
                TwitterUtils.userTimeline = builder.build();

                StringBuilder bufferSearch = new StringBuilder();

                if (feedItem.hashtag.length() > 0 && feedItem.hashtag.charAt(0) == '@'){
                    bufferSearch.append("from:").append(feedItem.hashtag.substring(1, feedItem.hashtag.length()));
                } else {
                    bufferSearch.append(feedItem.hashtag);
                }

                // Builds rows from the loaded page and runs the same insert-or-update batch as the
                // search route, followed by notify and completion.
                com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.tweetui.TimelineResult<com.twitter.sdk.android.core.models.Tweet>> timelineCallback = new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.tweetui.TimelineResult<com.twitter.sdk.android.core.models.Tweet>>() {
                    @Override
                    public void success(com.twitter.sdk.android.core.Result<com.twitter.sdk.android.tweetui.TimelineResult<com.twitter.sdk.android.core.models.Tweet>> listResult) {
                        Log.v("TwitterUtils", "getUserTimelineJSON** Tweet Results: " + listResult.response.getHeaders());
                        Log.v("TwitterUtils", "getUserTimelineJSON** Tweet Results size: " + listResult.data.items.size());

                        // The tweets of this one page; an empty page leads to an empty batch,
                        // which is still applied before completion.
                        final List<com.twitter.sdk.android.core.models.Tweet> tweets = listResult.data.items;

                        ArrayList<ContentProviderOperation> operatons = new ArrayList<>();
                        ArrayList<ContentValues> items = new ArrayList<>();
                        ArrayList<ContentValues> users = new ArrayList<>();

                        new com.google.gson.Gson()
                                .toJson(tweets, new com.google.gson.reflect.TypeToken<List<com.twitter.sdk.android.core.models.Tweet>>() {
                                }.getType());
                        System.gc();

                        // One formatter serves the whole loop. The Z letter parses a numeric
                        // offset such as +0000, and Locale.ENGLISH keeps day and month names
                        // parsing on devices set to other languages.
                        DateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);

                        for (final com.twitter.sdk.android.core.models.Tweet tweet : tweets) {

                            // The list is read again for every tweet; when it is null or empty,
                            // each tweet is stored with liked false.
                            ArrayList<String> favoritesTweetList = FeedsManager.getInstance().favoritesTweetList;
                            ContentValues itemValue = new ContentValues();
                            Date date = null;

                            // A tweet counts as liked when its own id, or for a retweet the
                            // original's id, is in the list: a retweet with id 5 of tweet 3
                            // matches a list that holds "3".
                            if (favoritesTweetList != null && favoritesTweetList.size() > 0){
                                Log.v("TwitterUtils", "getUserTimelineJSON** favoritesTweetList: " + favoritesTweetList.size());
                                // the favorites list holds tweet ids as strings
                                if (favoritesTweetList.contains(String.valueOf(tweet.id))
                                        || (tweet.retweetedStatus != null && favoritesTweetList.contains(String.valueOf(tweet.retweetedStatus.id)))){
                                    itemValue.put("liked", true);
                                } else {
                                    itemValue.put("liked", false);
                                }
                            } else {
                                itemValue.put("liked", false);
                            }

                            try {
                                date = formatter.parse(tweet.createdAt);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Only the first media entity's https URL is kept. A tweet without
                            // media leaves the column out of the values, so an update keeps
                            // whatever mediaImageUrl the row already had.
                            if (tweet.entities != null && tweet.entities.media != null && !tweet.entities.media.isEmpty() && tweet.entities.media.get(0) != null){
                                itemValue.put("mediaImageUrl", tweet.entities.media.get(0).mediaUrlHttps);
                            }

                            // idStr is the decimal text of the tweet id, the same form the search
                            // route builds with String.valueOf, so a tweet fetched by both routes
                            // maps to one row.
                            itemValue.put("uid", tweet.idStr);
                            itemValue.put("message", tweet.text);
                            itemValue.put("feedUid", feedItem.uid + "_" + feedItem.hashtag);
                            itemValue.put("title", "");
                            itemValue.put("createdDate", date.getTime());
                            itemValue.put("type", SocialNetwork.TWITTER.name());
                            itemValue.put("sequence", feedItem.sequence);

                            // The item's userId and the author row's uid both come from the user's
                            // idStr, which ties each item to its author row.
                            itemValue.put("userId", tweet.user.idStr);

                            // Here the owner row and ownerId depend only on retweetedStatus
                            // carrying a user, with no check of a retweeted flag; the owner's
                            // image is the https URL.
                            if (tweet.retweetedStatus != null && tweet.retweetedStatus.user != null){
                                final ContentValues ownerUserValue = new ContentValues();

                                ownerUserValue.put("uid", tweet.retweetedStatus.user.idStr);
                                ownerUserValue.put("username", tweet.retweetedStatus.user.screenName);
                                ownerUserValue.put("name", tweet.retweetedStatus.user.name);
                                ownerUserValue.put("profileImageUrl", tweet.retweetedStatus.user.profileImageUrlHttps);

                                itemValue.put("ownerId", tweet.retweetedStatus.user.idStr);

                                users.add(ownerUserValue);
                            }

                            // An author row is added for every tweet, so users has one row per
                            // tweet plus one per retweet that has an original user.
                            final ContentValues userValue = new ContentValues();
                            userValue.put("uid", tweet.user.idStr);
                            userValue.put("username", tweet.user.screenName);
                            userValue.put("name", tweet.user.name);
                            userValue.put("profileImageUrl", tweet.user.profileImageUrlHttps);

                            items.add(itemValue);
                            users.add(userValue);
                        }

                        // Same upsert as in syncSearchTweets: a uid lookup per item, an insert
                        // when the row is absent or the cursor is null, and otherwise an update of
                        // that uid's row.
                        for (int i = 0; i < items.size(); i++) {

                            final ContentValues item = items.get(i);

                            final Cursor itemCursor = AttendeeApp.getAppContext().getContentResolver()
                                    .query(FeedItemContract.CONTENT_URI, new String[]{"uid"},
                                            "uid=?", new String[]{item.getAsString("uid")},
                                            null);
                            boolean exists = ((itemCursor != null) && itemCursor.getCount() > 0);
                            if (itemCursor != null) {
                                itemCursor.close();
                            }

                            if (!exists) {
                                operatons.add(ContentProviderOperation
                                        .newInsert(AttendeeContract.appendSyncAdapterFlag(FeedItemContract.CONTENT_URI))
                                        .withValues(item)
                                        .build());
                            } else {
                                operatons.add(ContentProviderOperation
                                        .newUpdate(AttendeeContract
                                                .appendSyncAdapterFlag(FeedItemContract.buildFeedItemUri(item.getAsString("uid"))))
                                        .withValues(item)
                                        .build());
                            }
                        }

                        // Authors who posted several tweets on the page appear several times; each
                        // copy is looked up on its own before anything is written.
                        for (int j = 0; j < users.size(); j++) {

                            final ContentValues user = users.get(j);

                            final Cursor userCursor = AttendeeApp.getAppContext().getContentResolver()
                                    .query(FeedUserContract.CONTENT_URI, new String[]{"uid"},
                                            "uid=?", new String[]{user.getAsString("uid")},
                                            null);

                            boolean exists = ((userCursor != null) && userCursor.getCount() > 0);
                            if (userCursor != null) {
                                userCursor.close();
                            }

                            if (!exists) {
                                operatons.add(ContentProviderOperation
                                        .newInsert(AttendeeContract.appendSyncAdapterFlag(FeedUserContract.CONTENT_URI))
                                        .withValues(user)
                                        .build());
                            } else {
                                operatons.add(ContentProviderOperation
                                        .newUpdate(AttendeeContract
                                                .appendSyncAdapterFlag(FeedUserContract.buildFeedUserUri(user.getAsString("uid"))))
                                        .withValues(user)
                                        .build());
                            }
                        }

                        try {

                            // Operations go to the provider under this authority in one call.
                            // Batch errors are printed and the code moves on to notify and
                            // complete.
                            AttendeeApp.getAppContext().getContentResolver().applyBatch(
                                    "com.dranovio.csattendee.e685a", operatons);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }

                        operatons.clear();

                        // The change is sent to observers of the feed item URI only, not of the
                        // feed user URI, and is not forwarded for a network sync.
                        AttendeeApp.getAppContext().getContentResolver().notifyChange(FeedItemContract.CONTENT_URI, null, false);

                        callback.onComplete();

                    }

                    // A failed page load completes without logging and without storing anything.
                    @Override
                    public void failure(com.twitter.sdk.android.core.TwitterException e) {
                        callback.onComplete();
                    }
                };

                final com.twitter.sdk.android.tweetui.UserTimeline userTimeline = TwitterUtils.userTimeline;
                // A null first argument to next sets no lower id bound, so the newest page is
                // requested; timelineCallback runs when it arrives.
                userTimeline.next(null, timelineCallback);

            }

            // A failed guest login ends this route right away through the completion callback.
            @Override
            public void failure(com.twitter.sdk.android.core.TwitterException exception) {
                callback.onComplete();
            }

        });

    }

    /**
     * Retrofit declaration of the search endpoint. The trailing Callback parameter makes each call
     * asynchronous, with the raw Response passed to cb. geocode is an EncodedQuery, so its value
     * is sent without further URL encoding.
     */
    interface CustomSearchService {
        @GET("/1.1/search/tweets.json")
        void tweets(@Query("q") String query,
                    @EncodedQuery("geocode") com.twitter.sdk.android.core.services.params.Geocode geocodeParam,
                    @Query("lang") String lang,
                    @Query("locale") String locale,
                    @Query("result_type") String resultType,
                    @Query("count") Integer count,
                    @Query("until") String until,
                    @Query("since_id") Long sinceId,
                    @Query("max_id") Long maxId,
                    @Query("include_entities") Boolean includeEntities,
                    com.twitter.sdk.android.core.Callback<Response> cb);
    }

    /**
     * Twitter Service
     */
    static com.twitter.sdk.android.tweetui.UserTimeline userTimeline;
    /**
     * Set by syncSearchTweets on each successful guest login and read right after within that same
     * callback.
     */
    static SearchClient searchClient;
    public  static FavoritesClient favoritesClient;

    /**
     * An API client bound to one session. Services obtained from it send their requests with that
     * session's authorization.
     */
    static final class SearchClient extends com.twitter.sdk.android.core.TwitterApiClient {
        public SearchClient(com.twitter.sdk.android.core.Session guestApp) {
            super(guestApp);
        }

        /**
         * @return the {@link CustomSearchService} for the
         * client.
         */
        public CustomSearchService getSearchService() {
            // getService from the SDK base class turns the annotated interface into a callable
            // Retrofit service for this client.
            return getService(CustomSearchService.class);
        }

    }

    /**
     * Same pattern as SearchClient, exposing FavoritesService for whichever session it is built
     * with.
     */
    public static final class FavoritesClient extends com.twitter.sdk.android.core.TwitterApiClient {
        public FavoritesClient(com.twitter.sdk.android.core.Session guestApp) {
            super(guestApp);
        }

        public FavoritesService getFavoritesService() {
            return getService(FavoritesService.class);
        }

    }

    /**
     * Retrofit service to request a user's favorite tweets
     */
    public interface FavoritesService {


        /**
         * Lists a user's favorite tweets, chosen by user_id or screen_name; null parameters are
         * left out of the query. The result comes back as a raw Response, the type
         * TwitterIdsCallback takes.
         */
        @GET("/1.1/favorites/list.json")
        void list(@Query("user_id") Long userIdparam,
                  @Query("screen_name") String screenNameParam,
                  @Query("count") Integer countParam,
                  @Query("since_id") String sinceIdParam,
                  @Query("max_id") String maxIdParam,
                  @Query("include_entities") Boolean includeEntitiesParam,
                  com.twitter.sdk.android.core.Callback<Response> cb);

    }

    /**
     * Completion callback for when task is complete
     */
    public interface CompletionCallback {
        /**
         * Both sync methods call this on their Twitter failure paths and after the batch attempt.
         * It is also called when reading the search response throws an IOException.
         */
        void onComplete();
    }
}
