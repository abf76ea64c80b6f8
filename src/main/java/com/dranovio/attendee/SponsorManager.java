/*
 * Keeps a process-wide rotating list of sponsor banners built from a JSON document fetched over
 * HTTP, with a bundled raw resource used when the fetch fails or no valid document has arrived.
 * loadSponsors clears the loaded flag and enqueues the request. Either callback hands off to
 * parseSponsors, which on a background task turns each "Sponsors" entry into an AdBanner, appends
 * it to the shared static list and then sets loaded. Readers call getSponsorCount and nextSponsor,
 * which take the same class lock as the appends, so they see a consistent list while parsing is
 * still adding to it.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Sponsors loaded from the server, falling back to the bundled raw file.
 */
public final class SponsorManager {
    /**
     * Set by a successful server parse or by the raw fallback; a later response that fails to
     * parse leaves the earlier document in place.
     */
    private JSONObject sponsorsJson = null;
    /**
     * Created once in the constructor and only appended to; every append and read happens while
     * holding the SponsorManager class lock.
     */
    private static List<AdBanner> sponsors = null;
    /**
     * Index of the last banner returned; because nextSponsor advances before reading, the first
     * call returns index 1 when there are two or more banners.
     */
    private static int sponsorIndex = 0;
    /**
     * Volatile so a value written on the background parse thread is seen by isLoaded callers on
     * other threads.
     */
    private static volatile boolean loaded = false;

    private static SponsorManager instance = new SponsorManager();
    private Context context;

    private SponsorManager() {
        SponsorManager.sponsors = new ArrayList<AdBanner>();
    }

    public static SponsorManager getInstance() {
        return instance;
    }

    public static synchronized int getSponsorCount() {
        if (sponsors == null || sponsors.size() == 0) {
            return 0;
        }

        return sponsors.size();
    }

    /**
     * Advances and wraps at the end: with 3 banners and sponsorIndex 2, it becomes 3, resets to 0
     * and returns the first banner; with 1 banner it always returns that one; an empty list gives
     * null.
     */
    public static synchronized AdBanner nextSponsor() {
        AdBanner sponsor = null;

        if (sponsors != null && sponsors.size() != 0) {
            sponsorIndex++;
            if (sponsorIndex >= sponsors.size()) {
                sponsorIndex = 0;
            }
            sponsor = sponsors.get(sponsorIndex);
        }

        return sponsor;
    }

    public static boolean isLoaded() {
        return SponsorManager.loaded;
    }

    /**
     * Joins the resource's lines without separators and parses the result; returns null if reading
     * fails or the text is not a JSON object.
     */
    private static JSONObject loadLocalSponsors() {
        StringBuffer buffer = new StringBuffer();
        InputStream inputStream = AttendeeApp.getAppContext().getResources().openRawResource(R.raw.splash);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException ignored) {
            return null;
        } finally {
            // Closing in finally releases the stream on both the normal path and the early-return
            // path.
            try {
                bufferedReader.close();
            } catch (IOException ignored) {
            }
        }

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(buffer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Builds the sponsors.json URL based on the AppConfig
     *
     * @return A string representing the sponsor.json URL
     */
    private static String buildSponsorsUrl() {
        ServerConfig config = ServerConfig.getInstance();
        // Only the first of a comma-separated event id list is used, and the host is concatenated
        // directly: host "H/" with ids "a1,b2" gives "H/a1/sponsors/sponsors.json".
        String[] eventId = config.eventId.split(",");

        String url = config.serverHost + eventId[0] + "/sponsors/sponsors.json";
        return  url;
    }

    /**
     * Loads the sponsor.json from server or local file.
     */

    public final void loadSponsors() {
        // Cleared before the request so isLoaded reports false until this round's parse finishes.
        SponsorManager.loaded = false;
        // Kept for ImageLoader when bitmaps are loaded during parsing.
        context = AttendeeApp.getAppContext();
        // Setup client instance
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        // Request a string response from the provided URL.
        Log.d("SponsorsManger", "loading : " +  buildSponsorsUrl());
        // The call is enqueued, so this method returns at once and the callbacks run later off the
        // caller's thread.
        client.newCall(new okhttp3.Request.Builder()
                        .url(buildSponsorsUrl())
                        .build()
        ).enqueue(new okhttp3.Callback() {
            final SponsorManager sponsorManager = SponsorManager.this;

            @Override
            public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // The body is read whatever the HTTP status; a body that is not valid JSON falls
                // through to the fallback check below.
                final String jsonStr = response.body().string();
                Log.d("OKHTTPDEBUG", "Running SponsorsManger: OK");
                try {
                    this.sponsorManager.sponsorsJson = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.e("sponsor", "sponsorJsonObj before " + this.sponsorManager.sponsorsJson);

                // The raw file is read only when no document has ever been set.
                if (this.sponsorManager.sponsorsJson == null)
                    this.sponsorManager.sponsorsJson = loadLocalSponsors();
                parseSponsors();

            }

            @Override
            public final void onFailure(okhttp3.Call call, IOException e) {
                if (null == sponsorManager.sponsorsJson)
                    sponsorManager.sponsorsJson = loadLocalSponsors();
                parseSponsors();
            }
        });
    }

    /**
     * Parse Sponsors' JSON
     */
    protected final void parseSponsors() {
        // Parsing and bitmap loading run on a background task, so loaded becomes true only after
        // every entry has been processed.
        bolts.Task.callInBackground(new Callable() {

            private Boolean parse(){
                JSONArray sponsorsJsonArray = null;

                try {
                    sponsorsJsonArray = sponsorsJson.getJSONArray("Sponsors");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ServerConfig config = ServerConfig.getInstance();
                String[] eventId = config.eventId.split(",");

                if (sponsorsJsonArray != null) {
                    for (int i = 0; i < sponsorsJsonArray.length(); i++) {
                        JSONObject sponsorJsonObject = null;

                        try {
                            sponsorJsonObject = sponsorsJsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // A missing key throws JSONException, so that entry is skipped by the
                            // catch below while the loop continues.
                            String target = sponsorJsonObject.getString("target");
                            String imageFilename = sponsorJsonObject.getString("image");
                            String adTypes = sponsorJsonObject.getString("adtype");

                            if (target != null && imageFilename != null) {
                                //Load Bitmap
                                Bitmap mBitmap = ImageLoader.loadBitmap(context, imageFilename);
                                Log.d("SPONSERMANAGER", "imageFilename:" + imageFilename);
                                // Strips the extension: "logo.png" splits into "logo" and "png",
                                // and "logo" becomes the image key; a name without a dot is kept
                                // whole.
                                String[] splitImageStr = imageFilename.split("\\.");
                                String splitStr = "";
                                if (splitImageStr.length > 0) splitStr = splitImageStr[0];
                                // Online, the URL comes from ImageLoader using the stripped name;
                                // offline, it is built from the server host, the first event id
                                // and the full file name.
                                String url = AttendeeApp.isNetworkAvailable() ? com.dranovio.attendee.util.ImageLoader.getImageUrl("sponsors", splitStr) : config.serverHost  + eventId[0] + "/sponsors/" + imageFilename;
                                // The append holds the class lock so getSponsorCount and
                                // nextSponsor never see the list mid-update.
                                synchronized (SponsorManager.class) {
                                    SponsorManager.sponsors.add(new AdBanner(target, adTypes, mBitmap, url, -1L, splitStr));
                                    Log.i("V3", "--->SponsorList:" + sponsors.size());
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Set even when the array is missing or every entry failed, so it means parsing
                // finished, not that banners exist.
                loaded = true;
                return true;
            }

              @Override
            public final Object call() {
                return parse();
            }
        });

    }
}
