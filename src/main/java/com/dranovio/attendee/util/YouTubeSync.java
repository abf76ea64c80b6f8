/*
 * Keeps the app's local feed store in step with YouTube, using the YouTube Data API and plain
 * HTTPS requests. RatingThread sends one rating for a video on its own thread and reports success
 * to a ResultCallback on the UI thread. LikedVideoRatingTask gathers the ids of stored YouTube
 * feed items, asks YouTube which of them the signed-in user liked, and sets liked on those rows.
 * YouTubePlaylistFetcherTask resolves a channel's uploads playlist, streams its items into feed
 * item and feed user rows, applies them in one batch, marks liked videos, and then calls the
 * request's FetchCallback. Every rating step reads the access token from the GoogleAuthManager
 * singleton and runs only when that token is non-empty.
 */
package com.dranovio.attendee.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.SocialNetwork;
import com.dranovio.attendee.provider.AttendeeContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only nested types and has no fields of its own, so the two static nested classes can be
 * used without an instance.
 */
public final class YouTubeSync {

    /**
     * Sends the rating as soon as it is constructed, because the constructor starts the worker
     * thread itself. There is no separate start call, and one instance handles exactly one
     * RatingRequest.
     */
    public static class RatingThread {
        private final String TAG = RatingThread.class.getSimpleName();

        /**
         * The runnable reads this field to check the interrupt flag. Interrupting this thread
         * while the request is in flight therefore suppresses the callback.
         */
        Thread thread;
        RatingRequest request;
        /**
         * Copied from request.listener at construction. It receives true or false once the network
         * call ends, unless the thread was interrupted first.
         */
        ResultCallback listener;
        /**
         * Kept so the result can be posted back to the main thread through runOnUiThread.
         */
        private Activity activity;

        RatingThread(final Activity activity, RatingRequest request) {

            this.request = request;
            this.listener = request.listener;
            this.activity = activity;
            // The field is assigned before start() is called below, so run() never sees a null
            // thread when it checks isInterrupted().
            this.thread = new Thread(new Runnable() {

               @Override
               public void run() {

                   // Blocks on the network call. Any exception inside rateVideo turns into false
                   // rather than propagating, so the callback always gets a definite value.
                   final boolean rated = rateVideo();
                   // The result is delivered only while the interrupt flag is clear. A caller that
                   // interrupts the thread gets no onResult call at all.
                   if (!thread.isInterrupted()) {
                       // The result is posted to the UI thread, so listeners can touch views
                       // directly. The primitive boolean is boxed into the Boolean the interface
                       // declares.
                       activity.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               listener.onResult(rated);
                           }
                       });
                   }
               }

                private boolean rateVideo() {
                    // Builds a fresh credential from whatever token GoogleAuthManager holds at
                    // this moment. The token is not checked here: if it is missing or expired, the
                    // API call fails, the exception is caught, and the result is false.
                    com.google.api.client.googleapis.auth.oauth2.GoogleCredential accessProtectedResource = new com.google.api.client.googleapis.auth.oauth2.GoogleCredential().setAccessToken(GoogleAuthManager.getInstance().authToken);
                    // Shares the JSON factory and HTTP transport held statically by
                    // GoogleAuthManager, so only the credential differs from call to call.
                    com.google.api.services.youtube.YouTube youTube = new com.google.api.services.youtube.YouTube.Builder(GoogleAuthManager.jsonFactory, GoogleAuthManager.httpTransport, accessProtectedResource).setApplicationName("ConnectMe").build();
                    boolean rated = false;
                    try {

                        Log.d("Google----", "Rating video with " + request.rating + " : " + request.videoId);
                        // Passes the video id and rating string from the request unchanged. The
                        // YouTube API takes rating values such as like, dislike or none for this
                        // call.
                        com.google.api.client.googleapis.services.AbstractGoogleClientRequest rateCall = youTube.videos().rate(request.videoId, request.rating);
                        // Runs the HTTP request. The Google client raises an exception on a
                        // non-success status, so reaching the next line means the server accepted
                        // the rating.
                        rateCall.executeUnparsed().parseAs(rateCall.getResponseClass());
                        Log.d("Google----", "Rating success");
                        // Set only after the call returned without throwing. Every failure path
                        // leaves it false.
                        rated = true;
                    } catch (Exception e) {
                        // Catches all exceptions, including a missing token, network errors and
                        // HTTP errors, and reports them only through the log.
                        Log.e("Google----", "Rating video error : " + e.getMessage());
                        e.printStackTrace();
                    }
                    return rated;
                }
            });
            this.thread.start();
        }
    }

    /**
     * Snapshots the ids of stored YouTube feed items in its constructor, on the thread that
     * creates it. It then queries YouTube for the user's ratings in the background and notifies
     * feed observers on completion. The raw AsyncTask type makes doInBackground take and return
     * plain Objects.
     */
    public static class LikedVideoRatingTask extends AsyncTask {
        /**
         * Comma-separated video ids of every YouTube feed row at construction time, for example
         * "a1,b2". It is empty when there are no such rows or the query returned null.
         */
        private String uidList;
        private final String TAG = LikedVideoRatingTask.class.getSimpleName();

        public LikedVideoRatingTask() {
            ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
            // Selects only the uid column of rows whose type is YOUTUBE, the same value the
            // playlist fetcher writes into type. queryOrNull can return null, which the check
            // below handles.
            Cursor cursor = AttendeeContract.queryOrNull(AttendeeContract.FeedItemContract.CONTENT_URI, new String[]{"uid"},
                    "type=?", new String[]{SocialNetwork.YOUTUBE.name()}, null);
            StringBuilder uidFilter = new StringBuilder();
            if (cursor != null) {
                // moveToFirst is followed by explicit moveToPosition for each index, so every row
                // from 0 to getCount()-1 is visited exactly once.
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    // Every uid gets a trailing comma. Rows a1 and b2 produce "a1,b2," before the
                    // trim below.
                    uidFilter.append(cursor.getString(cursor.getColumnIndex("uid")));
                    uidFilter.append(",");
                }
                cursor.close();
            }
            // drop the trailing separator
            if (uidFilter.length() > 0) {
                // Removes only the last character. "a1,b2," becomes "a1,b2". An empty builder is
                // left alone, so uidList stays empty.
                uidFilter.setLength(uidFilter.length() - 1);
            }
            this.uidList = uidFilter.toString();
        }

        /**
         * Always returns null; its effect is on the feed provider alone. It sends one getRating
         * call for all ids in uidList, reads the raw JSON, and sets liked to true on each matching
         * row rated "like".
         */
        private String rateLikedVideos() {

            // getRating is a per-user call, so without a token nothing is requested and the method
            // just returns null.
            if (!TextUtils.isEmpty(GoogleAuthManager.getInstance().authToken)) {
                ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
                // An empty id list means there are no YouTube rows to check, so no request is
                // made.
                if (!TextUtils.isEmpty(uidList)) {

                    com.google.api.client.googleapis.auth.oauth2.GoogleCredential credential = new com.google.api.client.googleapis.auth.oauth2.GoogleCredential().setAccessToken(GoogleAuthManager.getInstance().authToken);
                    com.google.api.services.youtube.YouTube mService = new com.google.api.services.youtube.YouTube.Builder(GoogleAuthManager.jsonFactory, GoogleAuthManager.httpTransport, credential).setApplicationName("ConnectMe").build();
                    try {

                        // Sends all ids as one comma-separated parameter and reads the raw
                        // response body instead of the client's parsed model. The token is set on
                        // the credential and also on the request itself.
                        InputStream rawStream = mService.videos().getRating(uidList).setOauthToken(GoogleAuthManager.getInstance().authToken).executeUnparsed().getContent();
                        // Collects the whole body into one string, adding a newline after each
                        // line read, before any JSON parsing.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(rawStream));
                        StringBuilder response = new StringBuilder();

                        String line;
                        try {
                            while ((line = reader.readLine()) != null) {
                                response.append(line).append('\n');
                            }

                            try {
                                // The body is expected to be an object whose "items" array holds
                                // entries with videoId and rating strings. A missing key or a
                                // wrong type throws JSONException, which is caught below.
                                JSONObject json = new JSONObject(response.toString());
                                JSONArray items = (JSONArray) json.get("items");
                                if (items.length() > 0) {
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = (JSONObject) items.get(i);

                                        String videoId = item.getString("videoId");
                                        String rating = item.getString("rating");
                                        // Only "like" entries change anything. Rows rated dislike
                                        // or none keep whatever liked value they already have.
                                        if (rating.equals("like")) {
                                            Cursor content = AttendeeContract.queryOrNull(AttendeeContract.FeedItemContract.CONTENT_URI, new String[]{
                                                            "uid", "message"},
                                                    "uid=?", new String[]{videoId}, null);
                                            // Requires exactly one stored row for the id. Zero
                                            // rows, or duplicates of the same uid, are logged and
                                            // skipped without an update.
                                            if (content.getCount() == 1) {
                                                // the built object is not used
                                                new com.google.gson.GsonBuilder()
                                                        .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeListAdapter())
                                                        .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeMapAdapter())
                                                        .create();

                                                Log.d(TAG, "Liked Video : " + videoId);

                                                // get reference to the row
                                                content.moveToFirst();

                                                ContentValues values = new ContentValues();
                                                // Only the liked column is written, so the row's
                                                // other fields are left as they were.
                                                values.put("liked", true);

                                                // update liked field
                                                contentResolver.update(
                                                        AttendeeContract.FeedItemContract.CONTENT_URI,
                                                        values,
                                                        "uid=?",
                                                        new String[]{videoId});
                                            } else {
                                                Log.d(TAG, "Cant find liked video");
                                            }
                                            // Closed on every iteration, whether or not the update
                                            // ran, so each "like" entry opens and releases its own
                                            // cursor.
                                            content.close();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed response stops processing at the failing entry. Rows
                                // already updated earlier in the loop stay updated.
                                e.printStackTrace();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                // Runs whether reading succeeded or failed, so the response stream
                                // is always released once it has been opened.
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (IOException e) {
                        // Covers failures of executeUnparsed or getContent, before any body was
                        // read. In that case no rows change.
                        e.printStackTrace();
                    }
                }
            }

            // Every path reaches this line, so onPostExecute always receives null.
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The parameters are ignored; the work depends only on the id list captured in the
            // constructor.
            return rateLikedVideos();
        }

        @Override
        protected void onPostExecute(Object o) {
            // The cast of null to String always succeeds. After it, observers are notified whether
            // or not any row actually changed, including when no token was present.
            super.onPostExecute((String) o);
            // let observers reload the feed
            AttendeeApp.getAppContext().getContentResolver().notifyChange(AttendeeContract.FeedItemContract.CONTENT_URI, null);
        }
    }

    /**
     * Carries what one rating call needs. RatingThread reads videoId, rating and listener from it.
     */
    public static final class RatingRequest {
        String videoId;
        String rating;
        ResultCallback listener;
        String title;
        String comment;

        /**
         * The argument order puts comment before title. Callers must follow this order, because
         * both are Strings and the compiler cannot catch a swap.
         */
        public RatingRequest(String videoId, String rating, String comment, String title, ResultCallback listener) {
            this.videoId = videoId;
            this.rating = rating;
            this.listener = listener;
            this.title = title;
            this.comment = comment;
        }
    }

    /**
     * Receives true when the rating request completed without an exception and false otherwise.
     * When called through RatingThread, it runs on the UI thread.
     */
    public interface ResultCallback {
        void onResult(Boolean result);
    }

    /**
     * Called from the fetcher's onPostExecute on the main thread, but only when the task got far
     * enough to copy the callback out of its request.
     */
    public interface FetchCallback {
        public void onComplete();
    }

    /**
     * Describes one channel to fetch. The constructor never sets sequence, so it keeps the int
     * default of 0, and that value is written into every feed item row the fetch produces.
     */
    public final static class PlaylistFetchRequest {
        /**
         * Written as feedUid on every feed item row, tying the fetched videos to this feed.
         */
        String feedUid;
        int sequence;
        FetchCallback callback;
        /**
         * Read as a channel id or as a username, depending on forUsername.
         */
        String channelId;
        /**
         * Chooses the query parameter. For example, channelId "foo" is sent as forUsername=foo
         * when true and as id=foo when false.
         */
        boolean forUsername;
        /**
         * Sent as the key parameter on both the channels and playlistItems requests, which are
         * made without user auth.
         */
        String apiKey;


        public PlaylistFetchRequest(FetchCallback callback, String feedUid, String channelId, String apiKey, boolean forUsername) {
            this.callback = callback;
            this.feedUid = feedUid;
            this.channelId = channelId;
            this.forUsername = forUsername;
            this.apiKey = apiKey;
        }

    }

    /**
     * Declared as an inner, non-static class, so creating it needs a YouTubeSync instance. The
     * steps run in this order: a channels request, then a streamed playlistItems response, then an
     * existence check per row, one applyBatch, a change notification, and like marking. The
     * callback runs in onPostExecute.
     */
    public class YouTubePlaylistFetcherTask extends AsyncTask {
        /**
         * Taken from the first parameter when doInBackground runs. Any further requests passed to
         * execute are ignored.
         */
        PlaylistFetchRequest request;
        /**
         * Set only once the channel response has been parsed, and read on the main thread in
         * onPostExecute to decide whether to call onComplete.
         */
        FetchCallback callback;

        private final String TAG = YouTubePlaylistFetcherTask.class.getSimpleName();

        /**
         * Always returns null; it works only through the feed provider. Its result is which rows
         * exist afterwards, their liked flags, and whether callback was set.
         */
        private Void fetchPlaylistVideos(PlaylistFetchRequest... params) {

            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            // Collects inserts and updates for both the feed item and feed user tables, so they
            // are sent to the provider in one applyBatch call.
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            // Filled in step with feedUserContent, one entry each per accepted playlist item, so
            // index i in both lists describes the same video.
            ArrayList<ContentValues> feedItemContent = new ArrayList<>();
            ArrayList<ContentValues> feedUserContent = new ArrayList<>();

            if (params.length > 0) {
                request = params[0];
            }

            // Stays null when the channel response has no items. It is still passed into the
            // playlistItems request below.
            String uploadsPlaylistId = null;

            Log.d(TAG, "YouTubePlaylistFetcherTask doInBackground");

            String response;
            try {
                // get the channel details, including the id of its uploads playlist
                Uri.Builder builder = Uri.parse("https://www.googleapis.com/").buildUpon()
                        .appendPath("youtube")
                        .appendPath("v3")
                        .appendPath("channels")
                        .appendQueryParameter("part", "contentDetails,snippet")
                        .appendQueryParameter("maxResults", "50")
                        .appendQueryParameter("fields", "etag,eventId,items,kind,nextPageToken,pageInfo,prevPageToken,tokenPagination,visitorId")
                        .appendQueryParameter(request.forUsername ? "forUsername" : "id", request.channelId)
                        .appendQueryParameter("key", request.apiKey);

                // Targets the v3 channels endpoint with the contentDetails and snippet parts.
                // contentDetails carries the uploads playlist id and snippet carries the channel
                // thumbnails.
                Uri uriChannel = builder.build();
                URL channelRequest = new URL(uriChannel.toString());
                Log.d(TAG, "Running : " + uriChannel.toString());
                // HttpURLConnection throws IOException from getInputStream on HTTP error statuses.
                // That lands in the catch below, which returns null with callback still unset.
                urlConnection = (HttpURLConnection) channelRequest.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                // A null stream ends the task early. The finally block below still disconnects.
                if (inputStream == null) {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Each line is appended with a newline, so the JSON parser sees the body with its
                // line structure kept.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                }

                // Stream was empty.  No point in parsing.
                if (buffer.length() == 0) {
                    return null;
                }
                response = buffer.toString();
            } catch (IOException e) {
                Log.e(TAG, "Error ", e);
                return null;
            } finally {
                // Runs on every exit from the try, including the early returns, so the channel
                // connection and reader are always released before parsing starts.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "Error closing stream", e);
                    }
                }
            }

            try {

                // response is always assigned here, because every path that leaves it unset
                // returned above. Parse errors from here on are caught at the outer JSONException
                // handler.
                JSONObject json = new JSONObject(response);
                JSONArray items = json.getJSONArray("items");
                String channelImageUrl = "";
                // Only the first channel item is used. With no items, channelImageUrl stays "" and
                // uploadsPlaylistId stays null.
                if (items.length() > 0) {

                    JSONObject item = (JSONObject) items.get(0);
                    JSONObject snippet = (JSONObject) item.get("snippet");
                    JSONObject contentDetails = (JSONObject) item.get("contentDetails");
                    JSONObject relatedPlaylists = (JSONObject) contentDetails.get("relatedPlaylists");
                    // relatedPlaylists.uploads names the playlist holding all of the channel's
                    // uploaded videos, which is what the second request lists.
                    uploadsPlaylistId = (String) relatedPlaylists.get("uploads");
                    // The medium thumbnail becomes the profile image of every user row built
                    // below. If it is absent, the image is the empty string.
                    if (snippet.has("thumbnails") && snippet.getJSONObject("thumbnails").has("medium")) {
                        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                        channelImageUrl = (String) thumbnails.getJSONObject("medium").get("url");
                    }
                }

                // get playlist videos with playlistitems call
                callback = request.callback;

                // callback has just been copied from the request. From here on, onPostExecute
                // calls onComplete even when the playlist steps below fail, while every earlier
                // exit leaves it null.
                Log.d(TAG, "Getting videos for : " + uploadsPlaylistId);

                // Declared outside the try so the finally block can disconnect it whatever happens
                // inside.
                HttpURLConnection playlistConnection = null;
                try {
                    // Asks for the snippet part of up to 50 items. Only this first page is read,
                    // because nextPageToken is never sent back in a follow-up request.
                    Uri.Builder searchBuilder = Uri.parse("https://www.googleapis.com/").buildUpon()
                            .appendPath("youtube")
                            .appendPath("v3")
                            .appendPath("playlistItems")
                            .appendQueryParameter("playlistId", uploadsPlaylistId)
                            .appendQueryParameter("part", "snippet")
                            .appendQueryParameter("maxResults", "50")
                            .appendQueryParameter("key", request.apiKey);

                    Uri uriSearch = searchBuilder.build();
                    URL url = new URL(uriSearch.toString());
                    // Collects the videoId of every item seen, each followed by a comma, for the
                    // single getRating lookup after the batch.
                    StringBuilder uidFilter = new StringBuilder();

                    Log.d(TAG, "Running : " + uriSearch.toString());
                    playlistConnection = (HttpURLConnection) url.openConnection();
                    playlistConnection.setRequestMethod("GET");
                    playlistConnection.connect();
                    InputStream inputStream = playlistConnection.getInputStream();
                    ArrayList<String> dataFiles = new ArrayList<String>();
                    com.fasterxml.jackson.core.JsonParser parser;
                    if (inputStream != null) {
                        com.fasterxml.jackson.core.JsonFactory jfactory = LocalDataStore.newInstance().getCache();
                        try {
                            // Jackson reads the body token by token, so no full JSON tree is built
                            // in memory.
                            parser = jfactory.createParser(inputStream); // starting with JsonToken.START_OBJECT

                            // Any other root token raises IOException. The inner catch further
                            // down handles it, which skips the batch and like marking but still
                            // leaves callback set.
                            if (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                                throw new IOException("Expected data to start with an Object");
                            }
                            // Loop until the end of the root object
                            while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                // Get the current token (should be a field name at this point
                                String fieldname = parser.getCurrentName();
                                // pageInfo is skipped by advancing to the first END_OBJECT. That
                                // is pageInfo's own end because it holds only scalar fields.
                                if (fieldname.equals("pageInfo")) {
                                    while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) ;
                                } else if (fieldname.equals("items")) {
                                    // items is an array; start the array token
                                    parser.nextToken();

                                    // Each pass starts on one item's START_OBJECT and consumes
                                    // that whole item. The loop ends at the END_ARRAY that closes
                                    // items.
                                    while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY && parser.getCurrentToken() == com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                                        // read the fields of one playlist item
                                        String uid = null;
                                        // All per-item values are reset for every item, so a field
                                        // missing from one item never inherits a value from the
                                        // item before it.
                                        String snippetTitle = null;
                                        String snippetDescription = null;
                                        String snippetImageUrl = null;
                                        String channelTitle = null;
                                        String videoId = null;
                                        Date dateCreated = null;
                                        // For each field of the item, the name is read first and
                                        // nextToken then moves onto its value, which may be a
                                        // scalar or the START_OBJECT of a nested object.
                                        while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                            String fieldName = parser.getCurrentName();
                                            parser.nextToken();
                                            // This is the playlist item id, not the video id. It
                                            // is used only to require that the item had an id,
                                            // while the stored uid comes from resourceId.videoId.
                                            if (fieldName.equals("id")) {
                                                uid = parser.getText();
                                            }
                                            else if (fieldName.equals("snippet")) {
                                                // Walks the snippet object one field at a time.
                                                // Unmatched scalar fields are passed over by the
                                                // next nextToken call in this loop.
                                                while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                    String subFieldName = parser.getCurrentName();
                                                    parser.nextToken();
                                                    if (subFieldName.equals("channelTitle")) {
                                                        channelTitle = parser.getText();
                                                    }
                                                    else if (subFieldName.equals("title")) {
                                                        snippetTitle = parser.getText();
                                                    }
                                                    else if (subFieldName.equals("description")) {
                                                        snippetDescription = parser.getText();
                                                    }
                                                    else if (subFieldName.equals("publishedAt")) {
                                                        String text = parser.getText();
                                                        // The pattern has no zone, so the formatter is set
                                                        // to read the time as UTC. parse stops after
                                                        // the seconds and ignores any fraction or zone
                                                        // suffix that follows.
                                                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                                                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                        // dateCreated is set to the current time before
                                                        // parsing. If the parse throws, the item keeps that
                                                        // time and is still accepted by the null check
                                                        // below.
                                                        dateCreated = new Date();
                                                        try {
                                                            dateCreated = formatter.parse(text);
                                                        } catch (ParseException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    else if (subFieldName.equals("thumbnails")) {
                                                        // Walks each thumbnail size. standard and high both
                                                        // write snippetImageUrl, so whichever of the two
                                                        // comes later in the response wins. Other sizes are
                                                        // skipped up to their END_OBJECT.
                                                        while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                            String imageFieldName = parser.getCurrentName();
                                                            parser.nextToken();
                                                            if (imageFieldName.equals("standard")) {
                                                                while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                                    String innerImageFieldName = parser.getCurrentName();
                                                                    parser.nextToken();
                                                                    if (innerImageFieldName.equals("url")) {
                                                                        snippetImageUrl = parser.getText();
                                                                    }
                                                                }
                                                            } else if (imageFieldName.equals("high")) {
                                                                while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                                    String innerImageFieldName = parser.getCurrentName();
                                                                    parser.nextToken();
                                                                    if (innerImageFieldName.equals("url")) {
                                                                        snippetImageUrl = parser.getText();
                                                                    }
                                                                }
                                                            } else {
                                                                while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) ;
                                                            }
                                                        }
                                                    }
                                                    else if (subFieldName.equals("resourceId")) {
                                                        // resourceId holds the video's kind and videoId. The
                                                        // id is added to uidFilter here, before the
                                                        // acceptance check, so every video seen is looked up
                                                        // for ratings.
                                                        while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                                            String resourceIdFieldName = parser.getCurrentName();
                                                            parser.nextToken();
                                                            if (resourceIdFieldName.equals("videoId")) {
                                                                videoId = parser.getText();
                                                                uidFilter.append(videoId);
                                                                uidFilter.append(",");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Items without an id or a publishedAt are dropped. Since
                                        // a parse failure defaults dateCreated to now, seeing
                                        // publishedAt at all is enough.
                                        if (uid != null && dateCreated != null) {
                                            ContentValues vals = new ContentValues();
                                            if (!TextUtils.isEmpty(channelTitle)) {
                                                vals.put("title", channelTitle);
                                            }

                                            // Builds a bold title, two line breaks, then the
                                            // description, each only when non-null and not blank.
                                            // A title of "  " with description "Clip" gives just
                                            // "Clip".
                                            StringBuilder message = new StringBuilder();
                                            if (snippetTitle != null && !TextUtils.isEmpty(snippetTitle.trim())) {
                                                message.append("<strong>" + snippetTitle + "</strong><br/><br/>");
                                            }

                                            if (snippetDescription != null && !TextUtils.isEmpty(snippetDescription.trim())) {
                                                message.append(snippetDescription);
                                            }

                                            // The stored uid is the video id, so a video fetched
                                            // again matches its earlier row, and getRating results
                                            // map straight onto rows.
                                            vals.put("uid", videoId);
                                            // htmlEncode runs over the whole message, markup
                                            // included, so the stored text holds escaped tags. A
                                            // title of Hi is stored as
                                            // &lt;strong&gt;Hi&lt;/strong&gt;&lt;br/&gt;&lt;br/&gt;
                                            // followed by the encoded description.
                                            vals.put("message", TextUtils.htmlEncode(message.toString()));
                                            // feedUid and sequence come from the request, so every
                                            // row from one fetch shares both values.
                                            vals.put("feedUid", request.feedUid);
                                            // userId uses the video id, the same key as the user
                                            // row built below, so each video gets its own user
                                            // row.
                                            vals.put("userId", videoId);
                                            vals.put("title", snippetTitle);
                                            vals.put("mediaImageUrl", snippetImageUrl);
                                            vals.put("sequence", request.sequence);
                                            // Stored as epoch milliseconds from the parsed
                                            // publishedAt, or from now when parsing failed.
                                            vals.put("createdDate", dateCreated.getTime());
                                            vals.put("type", SocialNetwork.YOUTUBE.name());
                                            // Every row written, including updates of existing
                                            // rows, has liked reset to false. The like marking
                                            // after the batch sets it back for videos the user
                                            // liked.
                                            vals.put("liked", false);

                                            // Keyed by video id. The name and username are both
                                            // the channel title, and the image is the channel's
                                            // medium thumbnail.
                                            ContentValues userValues = new ContentValues();
                                            userValues.put("uid", videoId);
                                            userValues.put("username", channelTitle);
                                            userValues.put("name", channelTitle);
                                            userValues.put("profileImageUrl", channelImageUrl);

                                            feedItemContent.add(vals);
                                            feedUserContent.add(userValues);
                                        }
                                    }
                                } else {
                                    parser.nextToken();
                                }
                            }

                            // Decides insert or update for each collected item by querying its uid
                            // before the batch runs. Two items with the same videoId in one
                            // response both see it missing, so both become inserts.
                            for (int ii = 0; ii < feedItemContent.size(); ii++) {
                                ContentValues val = feedItemContent.get(ii);

                                Cursor cursor;

                                // This goes through the resolver directly. A null cursor counts as
                                // no existing row.
                                cursor = AttendeeApp.getAppContext().getContentResolver().query(
                                        AttendeeContract.FeedItemContract.CONTENT_URI,
                                        new String[]{
                                                "uid"
                                        },
                                        "uid=?",
                                        new String[]{val.getAsString("uid")},
                                        null);

                                boolean exists = ((cursor != null) && cursor.getCount() > 0);
                                if (cursor != null) {
                                    cursor.close();
                                }

                                if (!exists) {
                                    batch.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.FeedItemContract.CONTENT_URI))
                                            .withValues(val)
                                            .build());
                                } else {
                                    // An existing row is updated through its single-item URI,
                                    // built from the uid, instead of with a selection.
                                    batch.add(ContentProviderOperation.newUpdate(
                                            AttendeeContract.appendSyncAdapterFlag(AttendeeContract.FeedItemContract.buildFeedItemUri(
                                                    val.getAsString("uid")))).withValues(val).build());
                                }
                            }

                            // Same insert-or-update choice as for feed items, applied to the feed
                            // user rows keyed by video id.
                            for (int ii = 0; ii < feedUserContent.size(); ii++) {
                                ContentValues val = feedUserContent.get(ii);

                                Cursor cursor;

                                cursor = AttendeeApp.getAppContext().getContentResolver().query(
                                        AttendeeContract.FeedUserContract.CONTENT_URI,
                                        new String[]{
                                                "uid"
                                        },
                                        "uid=?",
                                        new String[]{val.getAsString("uid")},
                                        null);

                                boolean exists = ((cursor != null) && cursor.getCount() > 0);
                                if (cursor != null) {
                                    cursor.close();
                                }

                                if (!exists) {
                                    batch.add(ContentProviderOperation.newInsert(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.FeedUserContract.CONTENT_URI))
                                            .withValues(val)
                                            .build());
                                } else {
                                    batch.add(ContentProviderOperation.newUpdate(
                                            AttendeeContract.appendSyncAdapterFlag(AttendeeContract.FeedUserContract.buildFeedUserUri(
                                                    val.getAsString("uid")))).withValues(val).build());
                                }
                            }

                            try {
                                // All queued operations go in one call to the provider with this
                                // authority. A RemoteException or OperationApplicationException is
                                // only logged, and the notify and like-marking steps still run.
                                AttendeeApp.getAppContext().getContentResolver().applyBatch("com.dranovio.csattendee.e685a", batch);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (OperationApplicationException e) {
                                e.printStackTrace();
                            }

                            // Empties the list after the call so the operations are not kept
                            // around.
                            batch.clear();

                            // notify that all the feed items are added
                            AttendeeApp.getAppContext().getContentResolver().notifyChange(AttendeeContract.FeedItemContract.CONTENT_URI, null, false);

                            // drop the trailing separator
                            if (uidFilter.length() > 0) {
                                // Removes the last trailing comma, as the constructor of
                                // LikedVideoRatingTask does. Ids x and y become "x,y".
                                uidFilter.setLength(uidFilter.length() - 1);
                            }

                            // mark the videos the user has liked
                            if (!TextUtils.isEmpty(GoogleAuthManager.getInstance().authToken)) {
                                // Same marking as LikedVideoRatingTask.rateLikedVideos, but over
                                // the ids just fetched. It runs after applyBatch so that newly
                                // inserted rows exist when their liked flag is set to true.
                                ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();
                                if (!TextUtils.isEmpty(uidFilter)) {
                                    // Assigns the same request.callback already set above, so the
                                    // value does not change.
                                    callback = request.callback;

                                    com.google.api.client.googleapis.auth.oauth2.GoogleCredential credential = new com.google.api.client.googleapis.auth.oauth2.GoogleCredential().setAccessToken(GoogleAuthManager.getInstance().authToken);
                                    com.google.api.services.youtube.YouTube mService = new com.google.api.services.youtube.YouTube.Builder(GoogleAuthManager.jsonFactory, GoogleAuthManager.httpTransport, credential).setApplicationName("ConnectMe").build();
                                    try {

                                        // One getRating call carries every fetched video id, at
                                        // most 50 because of the maxResults limit on the playlist
                                        // request.
                                        InputStream ratingStream = mService.videos().getRating(uidFilter.toString()).setOauthToken(GoogleAuthManager.getInstance().authToken).executeUnparsed().getContent();
                                        BufferedReader ratingReader = new BufferedReader(new InputStreamReader(ratingStream));
                                        StringBuilder ratingResponse = new StringBuilder();

                                        String ratingLine;
                                        try {
                                            while ((ratingLine = ratingReader.readLine()) != null) {
                                                ratingResponse.append(ratingLine).append('\n');
                                            }

                                            try {
                                                JSONObject ratingJson = new JSONObject(ratingResponse.toString());
                                                JSONArray ratingItems = (JSONArray) ratingJson.get("items");
                                                if (ratingItems.length() > 0) {
                                                    for (int i = 0; i < ratingItems.length(); i++) {
                                                        JSONObject item = (JSONObject) ratingItems.get(i);

                                                        String videoId = item.getString("videoId");
                                                        String rating = item.getString("rating");
                                                        // Only "like" ratings lead to an update. Every other
                                                        // row keeps the false that the batch just wrote.
                                                        if (rating.equals("like")) {
                                                            Cursor content = AttendeeContract.queryOrNull(AttendeeContract.FeedItemContract.CONTENT_URI, new String[]{
                                                                            "uid", "message"},
                                                                    "uid=?", new String[]{videoId}, null);
                                                            // Exactly one row with this uid must exist,
                                                            // otherwise the entry is logged and skipped.
                                                            // Duplicate inserts from one response would fail
                                                            // this check.
                                                            if (content.getCount() == 1) {
                                                                // the built object is not used
                                                                new com.google.gson.GsonBuilder()
                                                                        .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeListAdapter())
                                                                        .registerTypeAdapterFactory(new com.twitter.sdk.android.core.models.SafeMapAdapter())
                                                                        .create();

                                                                // get reference to the row
                                                                content.moveToFirst();

                                                                ContentValues values = new ContentValues();
                                                                values.put("liked", true);

                                                                // update liked field
                                                                contentResolver.update(
                                                                        AttendeeContract.FeedItemContract.CONTENT_URI,
                                                                        values,
                                                                        "uid=?",
                                                                        new String[]{videoId});
                                                            } else {
                                                                Log.d(TAG, "Cant find liked video");
                                                            }
                                                            content.close();
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                ratingReader.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // Raised by the Jackson parser or by the root-object check. The batch,
                            // notify and like steps for this response are then skipped.
                            e.printStackTrace();
                        }
                    }

                    // Closed after the parse and all follow-up work, since the parser reads
                    // directly from this stream.
                    inputStream.close();

                } catch (Exception e) {
                    // Any other failure in the playlist step is logged here. callback is already
                    // set, so onComplete still runs.
                    Log.e(TAG, "Error ", e);
                } finally {
                    // Always releases the playlist connection, on success or failure.
                    if (playlistConnection != null) {
                        playlistConnection.disconnect();
                    }
                }

            } catch (JSONException e) {
                // A malformed channel response ends up here before callback is assigned, so no
                // onComplete is delivered for this run.
                e.printStackTrace();
            }
            // Reached on every path that did not return earlier, so the task's result is always
            // null.
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Arrays.copyOf converts the Object[] varargs into a PlaylistFetchRequest[]. An
            // argument of any other type raises ArrayStoreException here.
            return fetchPlaylistVideos(Arrays.copyOf(objects, objects.length, PlaylistFetchRequest[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            // The cast of null to Void always succeeds.
            super.onPostExecute((Void) o);

            // callback is null when the run ended before the channel response was parsed, whether
            // from a network error, an empty body or invalid JSON. In that case the caller gets no
            // completion signal.
            if (callback != null) {
                callback.onComplete();
            }
        }
    }
}
