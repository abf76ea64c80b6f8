/*
 * Builds and sends Google Analytics hits through one lazily created Tracker held in a static
 * field. Every send method stamps custom dimension 1 with a user value that is computed on each
 * call: a SHA-256 hex digest of the login token, or "Guest". The dimension-taking variants also
 * set dimension 2. Callers fetch the tracker with getTracker first and then pass it in.
 */
package com.dranovio.attendee.util;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.csattendee.e685a.R;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.HitBuilders.SocialBuilder;
import com.google.android.gms.analytics.Tracker;

import java.security.MessageDigest;

public final class AnalyticsHelper extends Application {

    /**
     * Created on the first getTracker call from the ga_api_key string resource and shared by all
     * callers afterwards.
     */
    protected static Tracker tracker;


    /**
     * Only the context of the first call matters; later calls return the cached tracker and ignore
     * their argument.
     */
    public static Tracker getTracker(Context context) {
        if (tracker == null) {
            tracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_api_key));
        }
        return tracker;
    }

    /**
     * Returns "Guest" when the user is logged out or hashing throws. Otherwise it returns 64
     * lowercase hex characters, two per digest byte: byte -1 becomes "ff" and byte 10 becomes
     * "0a".
     */
    private static String userDimension() {
        if (!AttendeeApp.isLoggedIn()) {
            return "Guest";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(AttendeeApp.getToken().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "Guest";
        }
    }

    public static void sendScreen(Tracker tracker, String interest) {
        // The "&cd" screen-name parameter is set on the tracker itself, so it stays attached to
        // every later hit, events included, until it is replaced.
        tracker.set("&cd", interest);
        tracker.send(new ScreenViewBuilder().setCustomDimension(1, userDimension()).build());
    }

    public static void sendScreenWithDimension(Tracker tracker, String category, String dimensionValue) {
        // Nothing is sent for a null or empty dimension, and the tracker's screen name is then
        // left unchanged.
        if (!TextUtils.isEmpty(dimensionValue)) {
            tracker.set("&cd", category);
            tracker.send(new ScreenViewBuilder()
                    .setCustomDimension(1, userDimension())
                    .setCustomDimension(2, dimensionValue)
                    .build());
        }
    }
    public static void sendEvent(Tracker tracker, String category, String action, String label) {
        tracker.send(new EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(1, userDimension())
                .build());
    }
    public static void sendEventWithDimension(Tracker tracker, String category, String action, String label, String dimension) {
        tracker.send(new EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(1, userDimension())
                .setCustomDimension(2, dimension)
                .build());
    }

    public static void sendUserScreen(Tracker tracker, String screenType) {
        tracker.set("&cd", screenType);
        tracker.send(new ScreenViewBuilder().setCustomDimension(1, userDimension()).build());
    }

    public static void sendSocialHit(Tracker tracker, String socialNetwork, String socialAction, String socialTarget) {
        SocialBuilder hitBuilder = new SocialBuilder();
        // Network, action and target are set through their raw parameter keys rather than builder
        // setters.
        hitBuilder.set("&sn", socialNetwork);
        hitBuilder.set("&sa", socialAction);
        hitBuilder.set("&st", socialTarget);
        tracker.send(hitBuilder.setCustomDimension(1, userDimension()).build());
    }

    /**
     * Despite its name, value goes into custom dimension 2 exactly as in sendEventWithDimension,
     * not into the event's numeric value.
     */
    public static void sendLabeledEvent(Tracker tracker, String category, String action, String label, String value) {
        tracker.send(new EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(1, userDimension())
                .setCustomDimension(2, value)
                .build());
    }


}
