// Stand-in for the vendor's proximity SDK part ResultCallback: the result of a content lookup.
package com.ralrelix.async;

public interface ResultCallback {
    void onSuccess(Object result);

    void onFailure(int statusCode, String responseContent);
}
