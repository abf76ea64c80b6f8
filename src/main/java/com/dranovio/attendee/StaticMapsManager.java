/*
 * Holds the static maps read from a JSON document with a "StaticMaps" array, each entry giving a
 * target and a display name. parseStaticMaps reads staticMapsJson, which must be set first;
 * loadLocalStaticMaps supplies the bundled raw copy. parseStaticMaps rebuilds the list and sets
 * the static loaded flag. getMapNames and getMapTargets then return lists in the same order.
 */
package com.dranovio.attendee;

import android.net.Uri;

import com.dranovio.csattendee.e685a.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StaticMapsManager {
    private static int mapIndex = 0;

    private static StaticMapsManager instance = new StaticMapsManager();
    /**
     * Set to true at the end of every parseStaticMaps call, including when no maps were found.
     */
    public static boolean	loaded = false;

    JSONObject staticMapsJson;
    public List<StaticMap> maps = new ArrayList<StaticMap>();

    private StaticMapsManager() {

    }

    public static StaticMapsManager getInstance() {
        return instance;
    }
    /**
     * Joins the resource's lines without separators and parses them; returns null on a read
     * failure or invalid JSON.
     */
    static JSONObject loadLocalStaticMaps() {
        StringBuffer buffer = new StringBuffer();
        InputStream inputStream = AttendeeApp.getAppContext().getResources().openRawResource(R.raw.static_maps);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;

        try {
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException ignored) {
            return null;
        } finally {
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
    protected final void parseStaticMaps() {
        JSONArray staticMaps = null;
        try {
            // A missing array is only logged; the list is still replaced with an empty one below.
            staticMaps = staticMapsJson.getJSONArray("StaticMaps");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A fresh list replaces the old one, so repeated parses do not accumulate entries.
        this.maps = new ArrayList<StaticMap>();

        if (staticMaps != null) {
            for (int i = 0; i < staticMaps.length(); i++) {
                JSONObject staticJsonObject = null;

                try {
                    staticJsonObject = staticMaps.getJSONObject(i);
                    // Percent-escapes are decoded, e.g. "a%20b" becomes "a b"; an entry missing
                    // target or name throws and is skipped by the catch.
                    String surl  = Uri.decode(staticJsonObject.getString("target"));
                    String sname = staticJsonObject.getString("name");
                    if (surl != null && sname != null) {
                        maps.add(new StaticMap(surl, sname));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        this.loaded = true;
        return;

    }
    /**
     * Iterates maps in list order, so index i here matches index i of getMapTargets.
     */
    public final List<String> getMapNames() {
        List<String> names = new ArrayList<String>();
        for (StaticMap map : maps){
            names.add(map.name);
        }
        return names;
    }
    public final List<String> getMapTargets() {
        List<String> names = new ArrayList<String>();
        for (StaticMap map : maps){
            names.add(map.target);
        }
        return names;
    }

}
