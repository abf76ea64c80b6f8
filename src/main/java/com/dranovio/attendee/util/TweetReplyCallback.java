/*
 * Reports the outcome of posting a tweet through the Twitter SDK: success shows a short toast, and
 * failure logs the message under the "Tweet" tag, prints the stack trace and shows a toast asking
 * the user to retry.
 */
package com.dranovio.attendee.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Tweet callback that reports the result to the user through the given context.
 */
final class TweetReplyCallback extends com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.Tweet> {
    /**
     * Both outcomes show their toast through this context.
     */
    final Context context;

    TweetReplyCallback(final Context context) {
        this.context = context;
    }

    @Override
    public final void success(final com.twitter.sdk.android.core.Result<com.twitter.sdk.android.core.models.Tweet> result) {
        Toast.makeText(this.context, "Tweet sent!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void failure(final com.twitter.sdk.android.core.TwitterException exception) {
        Log.d("Tweet", "Failure" + exception.getMessage());
        exception.printStackTrace();
        Toast.makeText(this.context, "Failed to send tweet. Please try again", Toast.LENGTH_SHORT).show();
    }
}
