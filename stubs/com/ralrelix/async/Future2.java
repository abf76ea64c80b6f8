// Stand-in for the vendor's proximity SDK part Future2: the callback of an asynchronous call.
package com.ralrelix.async;

public interface Future2<T> {
    void onResult(T result);

    void onError(int statusCode, String errorMessage);
}
