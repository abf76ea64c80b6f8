/*
 * Obtains a Google OAuth token for the YouTube scopes on behalf of a stored account name, then
 * starts a YouTubeSync.LikedVideoRatingTask once a token arrives. The account name is saved to and
 * read from the "Settings" shared preferences, and getScopes() builds the scope string.
 * requestToken() starts a TokenFetcher whose worker thread calls GoogleAuthUtil.getToken, keeps
 * the result in the singleton's authToken field, notifies observers of the feed item URI and posts
 * the follow-up task to the activity's UI thread. Account choice and authorization screens are
 * started with startActivityForResult under the REQUEST_ codes, so the calling activity matches
 * them in its result callback.
 */
package com.dranovio.attendee.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.IOException;
import java.io.Serializable;

public final class GoogleAuthManager {
    /**
     * Created on the first getInstance() call; the constructor is public, so other instances can
     * exist alongside this one.
     */
    private static GoogleAuthManager instance;
    public static final com.google.api.client.http.HttpTransport jsonFactory = new com.google.api.client.http.javanet.NetHttpTransport();
    public static final com.google.api.client.json.JsonFactory httpTransport = new com.google.api.client.json.jackson2.JacksonFactory();
    /**
     * Last token stored by a TokenFetcher; an auth error during a fetch sets it to null, while an
     * IOException leaves the previous value in place.
     */
    String authToken;
    com.google.android.gms.common.api.GoogleApiClient apiClient;
    GoogleSignInOptions signInOptions;
    private final String youtubeScope;
    private final String youtubePartnerScope;
    private final String youtubeForceSslScope;

    public GoogleAuthManager() {
        youtubeScope = "https://www.googleapis.com/auth/youtube";
        youtubePartnerScope = "https://www.googleapis.com/auth/youtubepartner";
        youtubeForceSslScope = "https://www.googleapis.com/auth/youtube.force-ssl";
    }

    public static GoogleAuthManager getInstance() {
        if (instance == null) {
            instance = new GoogleAuthManager();
        }
        return instance;
    }

    /**
     * The activity's result handler tells the sign-in (9001), account picker (9002) and
     * authorization (9003) results apart by these codes.
     */
    public static int REQUEST_SIGN_IN = 9001;
    public static int REQUEST_CHOOSE_ACCOUNT = 9002;
    public static int REQUEST_AUTHORIZATION = 9003;

    public static void launchAccountPicker(android.support.v7.app.AppCompatActivity activity) {
        // Only Google accounts are offered, and the chosen account comes back to the activity
        // under REQUEST_CHOOSE_ACCOUNT.
        String[] mAllowableAccountTypes = {"com.google"};
        Intent intent = new Intent();
        com.google.android.gms.common.internal.Preconditions.checkArgument(true,
                "We only support hostedDomain filter for account chip styled account picker");
        intent.setAction("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        // setPackage restricts resolution to Google Play services; if it is not installed,
        // startActivityForResult throws ActivityNotFoundException.
        intent.setPackage("com.google.android.gms");
        intent.putExtra("allowableAccounts", (Serializable) null);
        intent.putExtra("allowableAccountTypes", mAllowableAccountTypes);
        intent.putExtra("addAccountOptions", (Bundle) null);
        intent.putExtra("selectedAccount", (Parcelable) null);
        intent.putExtra("alwaysPromptForAccount", false);
        intent.putExtra("descriptionTextOverride", (String) null);
        intent.putExtra("authTokenType", (String) null);
        intent.putExtra("addAccountRequiredFeatures", (String[]) null);
        intent.putExtra("setGmsCoreAccount", false);
        intent.putExtra("overrideTheme", 0);
        intent.putExtra("overrideCustomTheme", 0);
        intent.putExtra("hostedDomainFilter", (String) null);
        activity.startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
    }

    public static void saveUsername(String username) {
        Context context = AttendeeApp.getAppContext();
        // Uses the same file and key as getUsername(), so a name saved here is what the token
        // fetch reads; apply() writes asynchronously.
        SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
        final String GOOGLE_AUTHENTICATION_USERNAME_KEY = "GOOGLE_AUTHENTICATION_USERNAME";
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GOOGLE_AUTHENTICATION_USERNAME_KEY, username);
        editor.apply();
    }

    public static String getUsername() {
        Context context = AttendeeApp.getAppContext();
        SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
        // Returns null when no name has been saved.
        String username = settings.getString("GOOGLE_AUTHENTICATION_USERNAME", null);
        return username;
    }

    public static String getScopes() {
        String YOUTUBE_SCOPE = "https://www.googleapis.com/auth/youtube";
        String YOUTUBE_PARTNER_SCOPE = "https://www.googleapis.com/auth/youtubepartner";
        String YOUTUBE_FORCE_SSL_SCOPE = "https://www.googleapis.com/auth/youtube.force-ssl";
        // The "oauth2:" prefix followed by space-separated scopes is the form
        // GoogleAuthUtil.getToken takes to request all three scopes in one token.
        return "oauth2:" + YOUTUBE_SCOPE + " " + YOUTUBE_PARTNER_SCOPE + " " + YOUTUBE_FORCE_SSL_SCOPE;
    }

    /**
     * Set to true only by markSignInRequested(); nothing in this class clears it.
     */
    public static boolean signInRequested = false;

    public static boolean isSignInRequested() {
        return signInRequested;
    }

    public static void markSignInRequested() {
        signInRequested = true;
    }

    /**
     * The fetch runs on a thread started by the TokenFetcher constructor, so this returns at once.
     * The result reaches callers through authToken, the content change notice and the follow-up
     * task.
     */
    public void requestToken(Activity activity) {
        new TokenFetcher(activity);
    }

    final class TokenFetcher {

        private Activity activity;
        /**
         * Assigned before worker.start(), so the runnable can safely read it once it runs.
         */
        Thread worker;

        public TokenFetcher(final Activity activity) {
            this.activity = activity;
            worker = new Thread(new Runnable() {

                @Override
                public void run() {
                    final String token = fetchAndStore();
                    // An interrupt skips only the UI step; by then authToken and the change notice
                    // have already been set.
                    if (worker.isInterrupted()) {
                        return;
                    }
                    // With a null activity no follow-up task is run.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The follow-up task starts only when a token was obtained, and it
                                // runs on BackgroundTask.THREAD_POOL_EXECUTOR rather than the
                                // default executor.
                                if (token != null) {
                                    new YouTubeSync.LikedVideoRatingTask().executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
                                }
                            }
                        });
                    }
                }

                private String fetchAndStore() {
                    String token = null;
                    try {
                        authToken = fetchAuthToken();
                        Context context = AttendeeApp.getAppContext();
                        android.content.ContentResolver resolver = context.getContentResolver();
                        // Observers of the feed item URI are notified even when the fetch returned
                        // null after an auth error; only an IOException skips this.
                        resolver.notifyChange(AttendeeContract.FeedItemContract.CONTENT_URI, null);
                        token = authToken;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return token;
                }
            });
            worker.start();
        }

        protected String fetchAuthToken() throws IOException {
            String token = null;
            try {
                Context context = AttendeeApp.getAppContext();
                // getToken blocks on the network, which is why it runs on the worker thread rather
                // than the UI thread.
                token = com.google.android.gms.auth.GoogleAuthUtil.getToken(context, getUsername(), getScopes());
            } catch (com.google.android.gms.auth.UserRecoverableAuthException userRecoverableException) {

                userRecoverableException.printStackTrace();
                // The exception's intent asks the user to grant access, and its outcome arrives
                // under REQUEST_AUTHORIZATION; this fetch still returns null.
                if (activity != null) {
                    Intent intent = userRecoverableException.getIntent();
                    activity.startActivityForResult(intent, REQUEST_AUTHORIZATION);
                }
            } catch (com.google.android.gms.auth.GoogleAuthException googleAuthException) {
                // Other auth failures are logged and yield null.
                googleAuthException.printStackTrace();
            }
            return token;
        }
    }

}
