/*
 * Builds the dashboard's ScreenConfig from the packaged raw dashboard file, then replaces it with
 * the event's copy fetched from the server and filters its menu items. load() parses the packaged
 * default first when no config is held and shows it at once through loadItems(true), then fetches
 * the server copy asynchronously; each answer ends in loadItems(false), which runs on a background
 * thread, sorts sections and items, hides items disabled for the event or user, and calls the
 * listener. Most state is static and shared: the selected, chat and messages items, the
 * register-now URL, the fullScreen flag and the loaded flag. Event colors are requested alongside
 * and handled by DashboardColorsCallback.
 */
package com.dranovio.attendee;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import bolts.Task;
import com.dranovio.attendee.model.ItemDetails;
import com.dranovio.attendee.model.MenuItem2;
import com.dranovio.attendee.model.ScreenConfig;
import com.dranovio.attendee.model.Section;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.csattendee.e685a.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Creates the {@link ScreenConfig} from either a local, packaged file, or from a server.
 */
public final class DashboardManager {
    private static DashboardManager instance;
    /**
     * Reassigned by every constructor call; loadDefaultConfig and the server response both need it
     * set, which creating the instance guarantees before load() can run.
     */
    public static Gson gson;
    /**
     * Notified after each loadItems pass, including the early pass on the packaged default, so
     * onLoaded can fire twice for one load().
     */
    public static DashboardListener listener;
    public static String registerNowUrl;
    /**
     * Set to the item whose name matches the home screen, or else to the first "feed" item; it is
     * static and never cleared in this class, so it survives reloads.
     */
    static MenuItem2 selectedItem;
    /**
     * Captured during filtering so other screens can reach these items directly; chatItem is
     * captured only when chat or chat history is enabled.
     */
    public static MenuItem2 messagesItem;
    public static MenuItem2 chatItem;
    /**
     * Copied from the config each time loadItems runs.
     */
    public static boolean fullScreen;
    /**
     * The current configuration being used.
     */
    public ScreenConfig config;
    /**
     * False while load() is in progress; only a loadItems(false) pass, which follows a server
     * answer or failure, sets it back to true.
     */
    public static boolean loaded;

    public DashboardManager() {
        gson = new GsonBuilder().create();
    }

    private DashboardManager(DashboardListener _listener) {
        gson = new GsonBuilder().create();
        listener = _listener;
    }

    //Make this a Singleton
    public static DashboardManager getInstance() {
        if (instance == null) {
            instance = new DashboardManager();
        }
        return instance;
    }

    /**
     * Creates the singleton with the listener, or on later calls only swaps the static listener,
     * so one listener is active at a time.
     */
    public static DashboardManager getInstanceWithListener(DashboardListener _listener) {
        if (instance == null) {
            instance = new DashboardManager(_listener);
        } else {
            listener = _listener;
        }
        return instance;
    }

    /**
     * Trims the value first, so " #FF0000 " counts as valid; an empty string returns false without
     * parsing, and a null value or a string Color.parseColor rejects throws, is caught and returns
     * false.
     */
    public static boolean isValidColor(String color) {
        try {
            if (!TextUtils.isEmpty(color.trim())) {
                Color.parseColor(color.trim());
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Load default configuration for the dashboard.
     *
     * @return the default dashboard configuration.
     */
    static ScreenConfig loadDefaultConfig() {
        // Reads the packaged R.raw.dashboard file line by line; lines are joined without newlines,
        // which JSON parsing does not need.
        Resources resources = AttendeeApp.getAppContext().getResources();
        StringBuffer text = new StringBuffer();
        InputStream resourceReader = resources.openRawResource(R.raw.dashboard);
        BufferedReader reader = new BufferedReader(new InputStreamReader(resourceReader));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            // An unreadable resource returns null, and so does any Gson failure below, so callers
            // must handle a null config.
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException ignore) {
            }
        }

        try {
            return gson.fromJson(text.toString(), ScreenConfig.class);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Uses only the first comma-separated part of eventId and appends serverHost directly, with no
     * separator added; for serverHost "H" and eventId "e1,e2" the result is
     * "He1/dashboard/dashboard.json".
     */
    private static String dashboardUrl() {
        ServerConfig config = ServerConfig.getInstance();
        String[] array = config.eventId.split(",");
        StringBuilder sb = new StringBuilder();
        sb.append(config.serverHost);
        sb.append(array[0]);
        sb.append("/dashboard/dashboard.json");
        return sb.toString();
    }

    /**
     * Built the same way as dashboardUrl, ending in "/color/colors.json" instead.
     */
    private static String colorsUrl() {
        ServerConfig config = ServerConfig.getInstance();
        String[] array = config.eventId.split(",");
        StringBuilder sb = new StringBuilder();
        sb.append(config.serverHost);
        sb.append(array[0]);
        sb.append("/color/colors.json");
        return sb.toString();
    }

    /**
     * Builds the list of items for the dashboard, hiding items that are disabled for the event.
     */
    public final void loadItems(final boolean initializing) {
        // callInBackground is a static Bolts method, so the null reference is never dereferenced
        // and the callable runs on Bolts' background executor.
        Task task = null;
        task.callInBackground(new Callable() {
            @Override
            public Boolean call() {
                // Reads config once into a local so the whole pass works on one object even if
                // load() replaces the field meanwhile.
                ScreenConfig currentConfig = config;
                fullScreen = currentConfig.fullScreen;
                Log.e("Dashboard", "Initiaize*********isfullscreen************" + currentConfig.fullScreen);

                // The cast holds because Gson builds List fields as ArrayList; sections are then
                // sorted in place by their sequence value.
                ArrayList<Section> currentSections = (ArrayList<Section>) currentConfig.sections;
                Collections.sort(currentSections, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Section section1 = (Section) o1;
                        Section section2 = (Section) o2;
                        return section1.sequence.compareTo(section2.sequence);
                    }
                });

                ArrayList<Section> sections = new ArrayList<>();

                // User profile
                Cursor c = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                // True when the first row of the current user profile has profileDisabledFlag
                // above zero; with no profile row it stays false, and it hides chat and community
                // items.
                boolean allProfilesDisabled = false;
                if (c != null) {
                    if (c.getCount() > 0 && c.moveToFirst()) {
                        int disabledFlag = c.getInt(c.getColumnIndex("profileDisabledFlag"));
                        allProfilesDisabled = disabledFlag > 0;
                    }
                    c.close();
                }

                boolean isRegisterNowRequired = false;

                // sections receives each currentSection in the same order, so sections.get(i) at
                // the end of this loop is currentSection itself.
                for (int i = 0; i < currentSections.size(); i++) {
                    Section currentSection = currentSections.get(i);
                    sections.add(currentSection);

                    List<MenuItem2> currentItems = currentSection.items;
                    List<MenuItem2> sectionItems = new ArrayList<>();

                    for (MenuItem2 item : currentItems) {
                        // Items with no display name, and any item with identifier "whwc", are
                        // dropped before any other check.
                        if (TextUtils.isEmpty(item.displayName) || item.identifier.equals("whwc")) {
                            continue;
                        }

                        boolean showItem = false;
                        // The home-screen match is checked before visibility, so selectedItem can
                        // name an item that ends up hidden.
                        if (item.displayName.equals(AttendeeApp.getHomeScreen())) {
                            selectedItem = item;
                        }

                        // An identifier not listed here leaves showItem false, so unknown built-in
                        // items are never shown.
                        switch (item.identifier) {
                            case "speakers":
                                showItem = true;
                                break;
                            case "sessions":
                                showItem = true;
                                break;
                            case "scan_session":
                                showItem = true;
                                break;
                            // Exhibitors always get this item, renamed and given their own icon;
                            // other users see it only on a device with a camera and with both
                            // exhibitor flags enabled.
                            case "scan_exhibitor":
                                if (AttendeeApp.isExhibitor()) {
                                    showItem = true;
                                    item.displayName = "LeadScanner Plus";
                                    item.fontFamily = "smart_fontello";
                                    item.fontAwesomeCode = AttendeeApp.getAppContext().getString(R.string.fe_smart);
                                } else {
                                    showItem = AttendeeApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                                            AttendeeApp.isMyExhibitorsEnabled() &&
                                            AttendeeApp.isExhibitorSearchEnabled();
                                }
                                break;
                            case "myexhibitors":
                                showItem = AttendeeApp.isExhibitorSearchingEnabled();
                                break;
                            case "myschedule":
                                showItem = AttendeeApp.isMyScheduleEnabled() && AttendeeApp.isLoggedIn();
                                break;
                            case "myBriefcase":
                                showItem = AttendeeApp.isLoggedIn();
                                break;
                            case "newproduct":
                                Log.d("ProductSHOWCASE---", "value in dash : " + AttendeeApp.isNPSEnabled());
                                showItem = AttendeeApp.isNPSEnabled();
                                break;
                            case "gamification":
                                showItem = AttendeeApp.isGamificationEnabled();
                                break;
                            case "express_reg":
                                showItem = AttendeeApp.isExpressBarCodeEnabled() && AttendeeApp.isLoggedIn();
                                break;
                            // Maps show when the server URL has a non-empty host, or when at least
                            // one static map name exists.
                            case "maps":
                                URL mapUrl = ServerConfig.getInstance().serverUrl;
                                showItem = (mapUrl != null && mapUrl.getHost() != null && !mapUrl.getHost().equals("")) ||
                                        StaticMapsManager.getInstance().getMapNames().size() != 0;
                                break;
                            // chatItem is recorded whenever chat or its history is enabled, even
                            // when a disabled profile then hides the item.
                            case "chat":
                                showItem = (AttendeeApp.isChatEnabled() || AttendeeApp.isChatHistoryEnabled());
                                if (showItem) {
                                    showItem = !allProfilesDisabled;
                                    chatItem = item;
                                }
                                break;
                            // Besides the flags, community needs at least one row in the user
                            // config table; a query that throws hides the item, and a null cursor
                            // leaves it shown.
                            case "appcommunity":
                                showItem = (!allProfilesDisabled && AttendeeApp.isCommunityEnabled());
                                if (showItem) {
                                    try {
                                        Cursor userConfigCursor = AttendeeApp.getAppContext().getContentResolver().query(AttendeeContract.UserConfigContract.CONTENT_URI, null, null, null, null);
                                        if (userConfigCursor != null) {
                                            showItem = userConfigCursor.getCount() > 0;
                                            userConfigCursor.close();
                                        }
                                    } catch (Exception ex) {
                                        showItem = false;
                                    }
                                }
                                break;
                            // Feed is the fallback selection only when no home-screen match has
                            // been stored yet, including from an earlier load.
                            case "feed":
                                showItem = true;
                                if (selectedItem == null) {
                                    selectedItem = item;
                                }
                                break;
                            case "aboutshow":
                                showItem = true;
                                break;
                            case "aboutapp":
                                showItem = true;
                                break;
                            case "socialmedia":
                                showItem = true;
                                break;
                            case "messages":
                                showItem = true;
                                messagesItem = item;
                                break;
                        }

                        // Hidden items are simply not copied; the section's original item list is
                        // replaced below.
                        if (showItem) {
                            sectionItems.add(item);
                        }
                    }

                    // Additional URL items
                    if (currentSection.additionalItems != null) {
                        // Additional items come from the config rather than the built-in list, and
                        // each one is also registered with AdditionalItemManager under its
                        // identifier.
                        for (ItemDetails additionalItem : currentSection.additionalItems) {
                            if (!TextUtils.isEmpty(additionalItem.displayName)) {
                                String identifier = additionalItem.identifier;
                                // A missing identifier is derived and written back to the item:
                                // "Floor Plan" becomes "floorplan".
                                if (TextUtils.isEmpty(identifier)) {
                                    identifier = additionalItem.displayName.replaceAll(" ", "").toLowerCase();
                                    additionalItem.identifier = identifier;
                                }
                                boolean showItem = true;
                                // A URL in the config becomes the category's single entry at once;
                                // without one, the entries are fetched from the server under the
                                // identifier.
                                if (!TextUtils.isEmpty(additionalItem.url)) {
                                    ArrayList<AdditionalItem> overrideItems = new ArrayList<>();
                                    overrideItems.add(new AdditionalItem(additionalItem.url, additionalItem.displayName, identifier));
                                    AdditionalItemManager.getInstance().itemsByCategory.put(identifier, overrideItems);
                                } else {
                                    AdditionalItemManager.getInstance().fetchAdditionalItems(identifier, "");
                                }
                                // The register-now item shows only to logged-out users, and its
                                // URL is kept whether or not it is shown.
                                if (additionalItem.identifier.equals("registernow")) {
                                    registerNowUrl = additionalItem.url;
                                    isRegisterNowRequired = true;
                                    showItem = !AttendeeApp.isLoggedIn();
                                }
                                if (additionalItem.identifier.equals("gamification")) {
                                    showItem = AttendeeApp.isGamificationEnabled();
                                }
                                if (additionalItem.identifier.equals("attendee_dashboard")) {
                                    showItem = AttendeeApp.isLoggedIn();
                                }
                                if (showItem) {
                                    sectionItems.add(new MenuItem2(additionalItem));
                                }
                            }
                        }
                    }

                    // Orders items by displayOrder ascending; equal orders compare as 0, and
                    // Collections.sort is stable, so ties keep their earlier order.
                    Collections.sort(sectionItems, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            MenuItem2 menuItem1 = (MenuItem2) o1;
                            MenuItem2 menuItem2 = (MenuItem2) o2;
                            return menuItem1.displayOrder > menuItem2.displayOrder ? 1 : menuItem1.displayOrder < menuItem2.displayOrder ? -1 : 0;
                        }
                    });
                    // Replaces the section's items with the filtered, sorted list; since the
                    // section object is shared with config, the change is visible through it.
                    sections.get(i).items = sectionItems;
                }
                // Clears a URL left from an earlier load when the new config has no register-now
                // item.
                if (!isRegisterNowRequired) {
                    registerNowUrl = "";
                }
                currentConfig.setSections(sections);

                // The early pass on the packaged default keeps loaded false, so callers wait for
                // the pass after the server answers.
                if (!initializing) {
                    loaded = true;
                }

                if (listener != null) {
                    listener.onLoaded();
                }

                return true;
            }
        });
    }

    /**
     * Load dashboard.
     */
    public final synchronized void load() {
        // Synchronized with reload(), so two loads never interleave their setup; the network
        // callbacks run later, outside this lock.
        Log.e("Dashboard", "Initiaize*********************");
        loaded = false;
        // With no config yet, the packaged default is shown at once so the dashboard is not empty
        // while the server request runs; its home screen is used only if the user has none.
        if (config == null) {
            config = loadDefaultConfig();
            if (config != null && config.homeScreen != null && TextUtils.isEmpty(AttendeeApp.getHomeScreen())) {
                AttendeeApp.setHomeScreen(config.homeScreen);
            }
            loadItems(true);
        }
        // The request is always made, even when a config is already held, so a repeated load()
        // refreshes from the server.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.Request request = new okhttp3.Request.Builder().url(dashboardUrl()).build();
        Log.e("Dashboard", "Initiaize*********************" + dashboardUrl());
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // A non-successful status or an empty body skips loadItems, so the current config
                // stays and loaded stays false until a later load.
                if (response.isSuccessful()) {
                    String responseText = response.body().string();
                    if (responseText.length() > 0) {
                        try {
                            config = gson.fromJson(responseText, ScreenConfig.class);
                            // A null parse result falls back to the packaged default. Invalid
                            // JSON keeps the current config and reloads its items.
                            if (config == null) {
                                config = loadDefaultConfig(); // If JSON parse fails completely, load default
                                if (config != null && config.homeScreen != null && TextUtils.isEmpty(AttendeeApp.getHomeScreen())) {
                                    AttendeeApp.setHomeScreen(config.homeScreen);
                                }
                            }
                            // A home screen sent by the server overrides the user's stored one,
                            // unlike the default config above, which only fills an empty value.
                            if (config != null && config.homeScreen != null) {

                                AttendeeApp.setHomeScreen(config.homeScreen);
                            }
                            Log.d("OKHTTPDEBUG", "Running Dashboard : OK: " + config);
                            loadItems(false);
                        } catch (IllegalStateException e) {
                            Log.d("Dashboard", "IllegalStateException  :" + e.getMessage());
                        } catch (JsonParseException e) {
                            Log.d("Dashboard", "JsonParseException  :" + e.getMessage());
                            loadItems(false);
                        }
                    }
                }
                // Closed on every path, including when string() already read the body.
                response.body().close();
            }

            @Override
            public final void onFailure(okhttp3.Call call, IOException e) {
                // The default is used only if nothing is held; otherwise the items of the current
                // config are filtered again, which sets loaded to true.
                if (config == null) {
                    config = loadDefaultConfig(); // If server connection fails and nothing is loaded yet, load default
                    if (config != null && config.homeScreen != null && TextUtils.isEmpty(AttendeeApp.getHomeScreen())) {
                        AttendeeApp.setHomeScreen(config.homeScreen);
                    }
                }
                loadItems(false);
            }
        });

        // Colors use their own client and request, independent of the dashboard request, so either
        // can finish first.
        okhttp3.OkHttpClient colorsClient = new okhttp3.OkHttpClient();
        Log.e("Dashboard", "Initialize Colors : " + colorsUrl());
        colorsClient.newCall(new okhttp3.Request.Builder().url(colorsUrl()).build())
                .enqueue(new DashboardColorsCallback(this));
    }

    /**
     * Reload dashboard.
     */
    public final synchronized void reload() {
        Log.e("Dashboard", "Initiaize*********************reload");
        // Clearing config makes load() show the packaged default first before fetching the server
        // copy.
        config = null;
        load();
    }

    /**
     * Return currently selected {@link MenuItem2}.
     *
     * @return selected menu item.
     */
    public final MenuItem2 getSelectedItem() {
        // The reload finishes in the background, so the value returned right after it may still be
        // null.
        if (selectedItem == null) {
            reload();
        }
        return selectedItem;
    }

    public interface DashboardListener {
        void onLoaded();
    }
}
