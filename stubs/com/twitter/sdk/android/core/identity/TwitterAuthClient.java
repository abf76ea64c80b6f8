// Stand-in for Twitter Kit 2.x's TwitterAuthClient. As with no network, authorization fails at
// once, so no activity result is ever awaited.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterException("Authorization failed: api.twitter.com cannot be reached"));
    }

    public int getRequestCode() {
        return TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
