// Stand-in for Twitter Kit 2.x's SessionManager: it holds the active session, which a user sign-in
// (TwitterAuthClient.authorize) sets.
package com.twitter.sdk.android.core;

public class SessionManager<T extends Session> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
