/*
 * Hands each completed Facebook Graph response on to a FeedQueries.FacebookResultCallback, passing
 * the GraphResponse through unchanged.
 */
package com.dranovio.attendee.util;

final class FacebookGraphCallback implements com.facebook.GraphRequest.Callback {
    final FeedQueries.FacebookResultCallback callback;

    FacebookGraphCallback(final FeedQueries.FacebookResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onCompleted(final com.facebook.GraphResponse graphResponse) {
        this.callback.onResult(graphResponse);
    }
}
