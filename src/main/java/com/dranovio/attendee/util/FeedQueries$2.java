package com.dranovio.attendee.util;

final class FeedQueries$2 implements com.facebook.p.b_2 {
    final FeedQueries.FacebookResultCallback callback;

    FeedQueries$2(final FeedQueries.FacebookResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void a(final com.facebook.s graphResponse) {
        // Passes the response on unchanged, so callback must not be null.
        this.callback.onResult(graphResponse);
    }
}
