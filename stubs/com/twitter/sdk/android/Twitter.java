// Stand-in for Twitter Kit 2.x's Twitter kit, which no registry serves: sign-in through
// TwitterAuthClient, sessions through TwitterCore's SessionManager, API calls through
// TwitterApiClient, all answered by the event web service stand-in.
package com.twitter.sdk.android;

import android.app.Activity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {
    private static volatile Twitter instance;

    final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
        instance = this;
    }

    public static Twitter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must start Twitter Kit with Fabric.with() first");
        }
        return instance;
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return TwitterCore.getInstance().getSessionManager();
    }

    public static TwitterApiClient getApiClient(TwitterSession session) {
        return TwitterCore.getInstance().getApiClient(session);
    }

    /**
     * No sign-in screen opens here, unlike Twitter Kit, which sends the user through Twitter's
     * authorization; the session is the account that account/verify_credentials returns.
     */
    public static void logIn(Activity activity, Callback<TwitterSession> callback) {
        new TwitterAuthClient().authorize(activity, callback);
    }

    public static void logOut() {
        getSessionManager().clearActiveSession();
    }
}
