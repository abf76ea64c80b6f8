/*
 * Loads splash sponsor banners into a static list that the whole process shares through static
 * getters. loadSplashes fetches a JSON file over HTTP for the first configured event id. If the
 * request fails, or there is no usable JSON, it falls back to the JSON bundled in the app's raw
 * resources. parseSplashes then walks the "Splashes" array on a background task and adds one
 * AdBanner per new image URL. loadSplashes must run first because it sets the instance's context
 * and splashJson, and isLoaded reports true only after the background pass finishes.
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

public final class SplashSponsorsManager {
    /**
     * Entries are only ever added, never removed, so repeated loads grow the list only by image
     * URLs it does not already hold.
     */
    private static List<AdBanner> splashes;
    private static boolean loaded = false;
    /**
     * Created eagerly during class initialization, and its constructor creates the splash list, so
     * the list exists before any getter is called.
     */
    private static SplashSponsorsManager instance = new SplashSponsorsManager();
    private static int pendingCount = 0;
    private Context context;
    /**
     * Keeps the last JSON that parsed, across loadSplashes calls, so a later failed download or
     * bad body can reuse it.
     */
    private JSONObject splashJson = null;

    private SplashSponsorsManager() {
        splashes = new ArrayList<>();
    }

    public static SplashSponsorsManager getInstance() {
        return instance;
    }

    /**
     * Matches on exact image URL; if the comparison throws, the method answers false at once.
     */
    private static boolean containsSplash(String sponsorName) {
        for (AdBanner sponsorTemp : splashes) {
            try {
                if (sponsorTemp.imageUrl.equals(sponsorName))
                    return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Null and empty both give 0; otherwise the result is the list size.
     */
    public static int getSplashCount() {
        return splashes == null || splashes.size() == 0 ?
                0 : splashes.size();
    }

    public static List<AdBanner> getSplashes() {
        return splashes;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Joins the resource's lines without line breaks, which JSON tolerates; returns null if
     * reading fails or the text is not valid JSON.
     */
    private static JSONObject loadSplashJsonFromRaw() {
        String line;
        StringBuffer sb = new StringBuffer();
        InputStream rawInput = AttendeeApp.getAppContext().getResources().openRawResource(R.raw.splash);
        BufferedReader br = new BufferedReader(new InputStreamReader(rawInput));
        //read json
        try {
            while ((line = br.readLine()) != null)
                sb.append(line);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        JSONObject splashJson = null;
        try {
            splashJson = new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return splashJson;
    }

    /**
     * With eventId "e1,e2" the result is serverHost + "e1/splash/splash.json"; serverHost is
     * concatenated directly, so it must end with a separator.
     */
    private static String buildSplashUrl() {
        ServerConfig config = ServerConfig.getInstance();
        String events[] = config.eventId.split(",");
        return config.serverHost +
                events[0] +
                "/splash/splash.json";
    }

    public final void loadSplashes() {
        // Stays false until the background parse sets it, so readers of isLoaded wait for fresh
        // data.
        SplashSponsorsManager.loaded = false;
        context = AttendeeApp.getAppContext();
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        Log.d("SplashSponsorsManger", "loading : " + buildSplashUrl());
        // enqueue returns immediately, and both callbacks run later on the HTTP client's thread.
        client.newCall(new okhttp3.Request.Builder()
                .url(buildSplashUrl())
                .build()).enqueue(new okhttp3.Callback() {
            @Override
            public final void onFailure(okhttp3.Call call, IOException e) {
                if (splashJson == null)
                    splashJson = loadSplashJsonFromRaw();
                parseSplashes();
            }

            @Override
            public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                String jsonData = response.body().string();
                Log.d("OKHTTPDEBUG", "Running SplashSponsersManager: OK");
                try {
                    // If the body is not valid JSON, splashJson keeps whatever an earlier load
                    // stored; the bundled file is used only when nothing was ever stored.
                    splashJson = new JSONObject(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (splashJson == null)
                    splashJson = loadSplashJsonFromRaw();
                parseSplashes();
            }
        });
    }

    /**
     * Reads splashJson and context on a background thread, so both must be set before this is
     * called.
     */
    protected final void parseSplashes() {

        bolts.Task.callInBackground(new Callable() {

            @Override
            public Object call() {

                JSONArray Splashes = null;

                try {
                    Splashes = splashJson.getJSONArray("Splashes");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                ServerConfig config = ServerConfig.getInstance();
                String events[] = config.eventId.split(",");

                if (Splashes != null) {
                    // Only an empty or missing array reports sponsors loaded here; a non-empty
                    // array does not call markSponsorsLoaded.
                    if (Splashes.length() == 0)
                        AttendeeApp.markSponsorsLoaded();

                    for (int i = 0; i < Splashes.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = Splashes.getJSONObject(i);
                            // Missing keys throw JSONException, which the catch below turns into
                            // skipping just this entry.
                            String target = obj.getString("target");
                            String img = obj.getString("image");
                            String adType = obj.getString("adtype");
                            if (target == null || img == null)
                                continue;

                            // Requests the lowercased nine-patch variant, for example "Logo.PNG"
                            // becomes "logo.9.png".
                            String platformLoad = img.toLowerCase().replace(".png", ".9.png");

                            int density = AttendeeApp.getAppContext().getResources().getDisplayMetrics().densityDpi;

                            Bitmap bitmap = ImageLoader.loadBitmap(context, platformLoad);
                            // The base name is the text before the first dot, for example
                            // "logo.png" gives "logo"; a name without a dot is kept whole.
                            String[] fileComponentArray = img.split("\\.");
                            String fileName = "";
                            if (fileComponentArray.length > 0)
                                fileName = fileComponentArray[0];

                            String imageUrl;
                            // Without WebP the URL reuses the JSON path pattern with the original
                            // image name; with WebP, ImageLoader builds it from the base name.
                            if (!AttendeeApp.isWebpEnabled())
                                imageUrl = config.serverHost + events[0] + "/splash/" + img;
                            else {
                                String filePath = ImageLoader.getImageUrl("splash", fileName);
                                imageUrl = filePath;
                            }

                            if (!containsSplash(imageUrl))
                                splashes.add(new AdBanner(target, adType, bitmap, imageUrl, 0, fileName));
                            Log.e("SplashSponsorsManager", "Loading : " + imageUrl);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AttendeeApp.markSponsorsLoaded();
                }

                // Set even when individual entries were skipped.
                loaded = true;

                return true;
            }
        });
    }
}
