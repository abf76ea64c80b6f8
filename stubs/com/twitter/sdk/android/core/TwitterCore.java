// Stand-in for Twitter Kit 2.x's TwitterCore. Guest sign-in is a plain stand-in: it hands out a
// guest session at once.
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
        callback.success(new Result<AppSession>(new AppSession(), null));
    }

    public TwitterApiClient getApiClient(Session session) {
        return new TwitterApiClient(session);
    }
}
