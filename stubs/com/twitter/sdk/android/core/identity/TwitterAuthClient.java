// Stand-in for Twitter Kit 2.x's TwitterAuthClient. User sign-in is a plain stand-in: no sign-in
// screen, the session handed out is the account that the Twitter API answers
// account/verify_credentials with, and it becomes the active session; so no activity result is
// ever awaited.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

public class TwitterAuthClient {
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        TwitterCore.getInstance().getApiClient(null).getAccountService().verifyCredentials(false, true, new Callback<User>() {
            @Override
            public void success(Result<User> result) {
                TwitterSession session = new TwitterSession(Long.parseLong(result.data.idStr), result.data.screenName);
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                callback.success(new Result<TwitterSession>(session, result.response));
            }

            @Override
            public void failure(TwitterException exception) {
                callback.failure(exception);
            }
        });
    }

    public int getRequestCode() {
        return TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
