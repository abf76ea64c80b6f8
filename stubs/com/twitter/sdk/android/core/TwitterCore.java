// Stand-in for Twitter Kit 2.x's TwitterCore. As with no network, guest sign-in fails.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public void logInGuest(Callback<AppSession> callback) {
        callback.failure(new TwitterException("Guest sign-in failed: api.twitter.com cannot be reached"));
    }

    public TwitterApiClient getApiClient(Session session) {
        return new TwitterApiClient(session);
    }
}
