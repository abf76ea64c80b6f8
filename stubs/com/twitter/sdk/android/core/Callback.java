// Stand-in for Twitter Kit 2.x's Callback: the result of a sign-in or API request. It is a Retrofit 1
// callback too, so that the services TwitterApiClient hands out deliver to it.
package com.twitter.sdk.android.core;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Callback<T> implements retrofit.Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);

    @Override
    public final void success(T t, Response response) {
        success(new Result<T>(t, response));
    }

    @Override
    public final void failure(RetrofitError error) {
        failure(new TwitterException(error.getMessage()));
    }
}
