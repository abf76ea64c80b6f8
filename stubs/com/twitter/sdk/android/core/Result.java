// Stand-in for Twitter Kit 2.x's Result: the data of a request and the HTTP response it came in.
package com.twitter.sdk.android.core;

import retrofit.client.Response;

public class Result<T> {
    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
