package com.dranovio.attendee;

import android.content.res.Resources;
import android.util.Log;

import bolts.Task;
import com.dranovio.csattendee.e685a.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles loading additional items for the categories of the dashboard.
 * <p/>
 * Items are retrieved from a local raw resource if a network fetch fails.
 */
public final class AdditionalItemManager {
    /**
     * Created eagerly at class load, so getInstance() never returns null.
     */
    private static AdditionalItemManager instance = new AdditionalItemManager();
    private static int requestCount = 0;
    /**
     * Loaded items, keyed by category.
     */
    public Map<String, ArrayList<AdditionalItem>> itemsByCategory = Collections.synchronizedMap(new HashMap<String, ArrayList<AdditionalItem>>());
    /**
     * Shared by every category. Once any fetch has set it, later fetches skip the raw-resource
     * fallback and reuse whatever it already holds.
     */
    JSONObject dashboardJson;

    private AdditionalItemManager() {

    }

    /**
     * Returns the single instance of this class.
     *
     * @return The instance of this class
     */
    public static AdditionalItemManager getInstance() {
        return instance;
    }

    /**
     * Load raw JSON into a JSONObject.
     *
     * @param rawResourceId The resource id of the raw .json file
     * @return The JSONObject resulting from the raw resource
     */
    private static JSONObject loadRawJson(int rawResourceId) {
        JSONObject json = null;
        if (rawResourceId != 0) {
            StringBuffer text = new StringBuffer();
            Resources resources = AttendeeApp.getAppContext().getResources();
            InputStream resourceReader = resources.openRawResource(rawResourceId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(resourceReader));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                }
            } catch (IOException ignore) {
                return json;
            } finally {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }

            try {
                json = new JSONObject(text.toString());
            } catch (JSONException e) {
                // ignored
            }
        }
        return json;
    }

    /**
     * Load information from {@link #dashboardJson} into {@link #itemsByCategory}.
     *
     * @param category The category being loaded
     */
    protected final void loadCategory(final String category) {
        final JSONObject json = dashboardJson;
        Task task = null;
        task.callInBackground(new Callable() {
            @Override
            public Object call() {
                ArrayList<AdditionalItem> additionalItems = new ArrayList<>();

                JSONArray array = json.optJSONArray(category);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject additionalItemJson = array.optJSONObject(i);
                        String target = additionalItemJson.optString("target");
                        String name = additionalItemJson.optString("name");
                        if (target != null && name != null) {
                            // A target naming a .json file also starts a fetch keyed by this
                            // item's name, with the target as the fallback raw file. The item is
                            // still added below.
                            if (target.endsWith(".json")) {
                                AdditionalItemManager.getInstance().fetchAdditionalItems(name, target);
                            }
                            additionalItems.add(new AdditionalItem(target, name, category));
                        }
                    }
                }

                itemsByCategory.put(category, additionalItems);
                return true;
            }
        });
    }

    /**
     * Fetches the additional items of a category from the server, falling back to a raw resource.
     *
     * @param category The category being fetched
     * @param fileName The raw file to fall back to, or an empty string to use the category name
     */
    public final void fetchAdditionalItems(final String category, final String fileName) {

        // Package name used by getIdentifier below to find raw resources by file name.
        final String packageName = AttendeeApp.getAppContext().getResources().getResourcePackageName(R.id.used_for_package_name_retrieval);

        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        ServerConfig config = ServerConfig.getInstance();
        // Only the first comma-separated event id is used, and nothing is inserted between the
        // parts. For example, serverHost "h/", eventId "e1,e2" and category "food" give
        // "h/e1/additional_items/food.json".
        String[] array = config.eventId.split(",");
        StringBuilder sb = new StringBuilder();
        sb.append(config.serverHost);
        sb.append(array[0]);
        sb.append("/additional_items/");
        sb.append(category);
        sb.append(".json");
        okhttp3.Request request = new okhttp3.Request.Builder().url(sb.toString()).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                Log.d("OKHTTPDEBUG", "Running DashboardAdditionalItemDM 2: OK");
                String body = response != null ? response.body().string() : null;
                synchronized (AdditionalItemManager.this) {
                    if (body != null) {
                        try {
                            dashboardJson = new JSONObject(body);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (dashboardJson == null) {
                        Resources resources = AttendeeApp.getAppContext().getResources();
                        // If a file name was given, use it instead of the category name
                        String filename = !fileName.equals("") ? fileName.replace(".json", "") : category;
                        int resourceId = resources.getIdentifier(filename, "raw", packageName);
                        dashboardJson = loadRawJson(resourceId);
                    }

                    // Nothing is loaded when neither the server nor a raw resource produced JSON.
                    if (dashboardJson != null) {
                        loadCategory(category);
                    }
                }
            }

            @Override
            public final void onFailure(okhttp3.Call call, IOException e) {
                synchronized (AdditionalItemManager.this) {
                    if (dashboardJson == null) {
                        Resources resources = AttendeeApp.getAppContext().getResources();
                        int resourceId = resources.getIdentifier(category, "raw", packageName);
                        dashboardJson = loadRawJson(resourceId);
                    }

                    if (dashboardJson != null) {
                        loadCategory(category);
                    }
                }
            }
        });
    }

    /**
     * Get a List of displayed names from {@link #itemsByCategory}.
     *
     * @param category The category being gathered
     * @return List of names in {@link #itemsByCategory} corresponding to {@code category}
     */
    public final List<String> getNames(String category) {
        List<String> names = new ArrayList<>();
        try {
            for (AdditionalItem item : itemsByCategory.get(category)) {
                names.add(item.displayName);
            }
        } catch (Exception ignore) {
        }
        return names;
    }

    /**
     * Get a List of targets from {@link #itemsByCategory}.
     *
     * @param category The category being gathered
     * @return List of targets in {@link #itemsByCategory} corresponding to {@code category}
     */
    public final List<String> getTargets(String category) {
        List<String> names = new ArrayList<>();
        try {
            for (AdditionalItem item : itemsByCategory.get(category)) {
                names.add(item.target);
            }
        } catch (Exception ignore) {
        }
        return names;
    }
}
