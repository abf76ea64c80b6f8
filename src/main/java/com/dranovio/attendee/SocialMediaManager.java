/*
 * A singleton that turns the social media JSON into the sorted links list. SocialMediaCallback
 * sets socialJson from the network or from loadLocalSocialJson, then calls parseSocialMedia. Each
 * "SocialMedia" entry becomes a SocialMediaLink with an icon decoded from assets and a server icon
 * URL. The context field must be set before parsing, because loadIcon reads assets through it.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dranovio.csattendee.e685a.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * populates the social links parsed from the parsed JSON
 * 
 */
public final class SocialMediaManager {

  private static SocialMediaManager instance = new SocialMediaManager();
  /**
   * Must be set before parseSocialMedia, since loadIcon opens assets through it.
   */
  public Context context;
  /**
   * Cleared and refilled only when the JSON has a "SocialMedia" array; otherwise the previous
   * links stay.
   */
  public List<SocialMediaLink> links = new ArrayList<SocialMediaLink>();

  JSONObject socialJson = null;

  public static SocialMediaManager getInstance() {
    return instance;
  }

  /**
   * Reads the bundled raw resource line by line and joins the lines without newlines. It returns
   * null on a read error or invalid JSON.
   */
  static JSONObject loadLocalSocialJson() {
    StringBuffer sbuf = new StringBuffer();
    InputStream is =
        AttendeeApp.getAppContext().getResources()
            .openRawResource(R.raw.splash);
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String read;

    try {
      while ((read = br.readLine()) != null) {
        sbuf.append(read);
      }
    } catch (IOException e1) {
      return null;
    } finally {
      try {
        br.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    JSONObject json = null;
    try {
      json = new JSONObject(sbuf.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  /**
   * Parses the "SocialMedia" array of the loaded JSON into sorted links.
   */
  protected final void parseSocialMedia() {
    // A missing array leaves the earlier links untouched and returns.
    JSONArray array = null;
    try {
      array = socialJson.getJSONArray("SocialMedia");
    } catch (JSONException e2) {
      e2.printStackTrace();
    }

    if (array != null) {
      links.clear();
    } else {
      return;
    }

    ServerConfig serverconfig = ServerConfig.getInstance();
    // Icon URLs use only the first id: an eventId of "12,34" gives "12".
    String[] eventIds = serverconfig.eventId.split(",");
    for (int i = 0; i < array.length(); i++) {
      JSONObject element = null;
      try {
        element = array.getJSONObject(i);
        String name = element.getString("name");
        String url = element.getString("url");
        String showCode = null;
        int eventId = 0;
        if (element.has("showcode")) {
          showCode = element.getString("showcode");
        }
        if (element.has("eventid")) {
          eventId = element.getInt("eventid");
        }
        SocialMediaLink link = null;
        // A show code takes precedence over an event id, and an event id of 0 counts as absent.
        // With name "Twitter" and show code "A", the asset is icon_Twitter_A.png and the URL is
        // serverHost + "12/socialmedia/icon_Twitter_A.png".
        if (showCode != null) {
          Bitmap icon = loadIcon("icon_" + name + "_" + showCode + ".png");
          link =
              new SocialMediaLink(name, url, showCode, icon,
                  serverconfig.serverHost + eventIds[0] + "/socialmedia/"
                      + "icon_" + name + "_" + showCode + ".png");
        } else if (eventId != 0) {
          Bitmap icon = loadIcon("icon_" + name + "_" + eventId + ".png");
          link =
              new SocialMediaLink(name, url, eventId, icon,
                  serverconfig.serverHost + eventIds[0] + "/socialmedia/"
                      + "icon_" + name + "_" + eventId + ".png");
        } else {
          Bitmap icon = loadIcon("icon_" + name + ".png");
          link =
              new SocialMediaLink(name, url, icon,
                  serverconfig.serverHost + eventIds[0] + "/socialmedia/"
                      + "icon_" + name + ".png");
        }

        links.add(link);
      } catch (JSONException e) {
        // An entry missing name or url, or with a non-integer eventid, is skipped.
        e.printStackTrace();
      }
    }

    // Sorted by name with case-sensitive String.compareTo, so uppercase names come before
    // lowercase ones.
    Collections.sort(links, new Comparator<Object>() {

      @Override
      public int compare(Object arg0, Object arg1) {
        SocialMediaLink listElement0 = (SocialMediaLink) arg0;
        SocialMediaLink listElement1 = (SocialMediaLink) arg1;
        return listElement0.name.compareTo(listElement1.name);
      }
    });

  }

  /**
   * Returns null when the asset is missing or cannot be decoded; the stream is closed after
   * decoding.
   */
  private Bitmap loadIcon(String iconSubject) {
    Bitmap icon = null;
    InputStream istr = null;
    try {
      istr = context.getAssets().open(iconSubject);
    } catch (IOException e1) {
      Log.i("V3", "###Image couldnt be found");
      return icon;
    }
    try {
      icon = BitmapFactory.decodeStream(istr);
    } finally {
      try {
        istr.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (icon == null) {
      Log.i("V3", "###Image couldnt be decoded");
      return icon;
    }
    return icon;
  }

  private SocialMediaManager() {
  }
}
