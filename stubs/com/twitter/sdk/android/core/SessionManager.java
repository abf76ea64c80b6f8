// Stand-in for Twitter Kit 2.x's SessionManager: it holds the active session, which only a
// successful sign-in would set.
package com.twitter.sdk.android.core;

public class SessionManager<T extends Session> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
