// Stand-in for Twitter Kit 2.x's TwitterSession, the session of a signed-in user.
package com.twitter.sdk.android.core;

public class TwitterSession extends Session {
    private final long userId;
    private final String userName;

    public TwitterSession(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
