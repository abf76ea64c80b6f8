// Stand-in for Twitter Kit 2.x's Callback: the result of a sign-in or API request.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
