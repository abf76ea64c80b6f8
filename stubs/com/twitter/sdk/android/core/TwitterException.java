// Stand-in for Twitter Kit 2.x's TwitterException.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
