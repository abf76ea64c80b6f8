/*
 * Shows a user profile row read from the content provider and lets the owner edit parts of it.
 * When started with the "from_list" extra, it becomes a read-only view where detail rows are
 * filtered by the "connection_fields_setting" list. onCreate binds the views, registers the
 * Facebook login callback and calls loadProfile. The CursorLoader then selects the row by stored
 * token or by uid, and onLoadFinished fills the screen, builds a QR code and wires every listener.
 * Each change, whether a switch, a social link or an uploaded photo, goes through updateProfile,
 * which writes one batched update and notifies observers so the loader can deliver fresh data.
 * Photo changes pass from the picker dialog through camera or gallery results to UploadActivity,
 * or through ImageUploadTask straight to the server.
 */
package com.dranovio.attendee;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.view.MenuInflater;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.UpdateCommunityWebAction;
import com.dranovio.attendee.ui.ExpandableTextView;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Besides the profile loader callbacks, the activity handles the shared Twitter/Facebook popup
 * menu, clicks on the photo, edit and Facebook views, and ResultListener, whose onComplete does
 * nothing.
 */
@SuppressWarnings("deprecation")
public class MyProfileActivity extends BaseToolbarActivity implements LoaderManager.LoaderCallbacks, PopupMenu.OnMenuItemClickListener, View.OnClickListener, ResultListener {
    TextView twitterUser;
    ImageView facebookImage;
    TextView twitterLoginButton;
    TextView facebookLoginButton;
    /**
     * Decides which account the shared popup menu acts on. The Facebook layout's click handlers
     * set it to true and the Twitter username's click handlers set it to false, just before the
     * popup is shown, so onMenuItemClick always sees the side that opened the menu.
     */
    boolean isFacebookMode;
    TextView facebookUser;
    ImageView twitterImage;
    ImageView profileImage;
    TextView profileInitials;
    private LinearLayout twitterLayout;
    LinearLayout facebookLayout;
    private CallbackManager callbackManager;
    private TextView nameText;
    private TextView emailText;
    private TextView cityText;
    private TextView stateText;
    private TextView countryText;
    private TextView companyText;
    private ExpandableTextView bioText;
    private TextView nicknameText;
    private TextView titleText;
    private LinearLayout nicknameRow;
    private LinearLayout titleRow;
    private LinearLayout emailRow;
    private LinearLayout companyRow;
    private LinearLayout cityRow;
    private LinearLayout stateRow;
    private LinearLayout countryRow;
    private LinearLayout detailLayout;
    private LinearLayout visibleLayout;
    /**
     * Keeps the most recent QR bitmap generated in onLoadFinished. Each successful reload replaces
     * it.
     */
    Bitmap qrBitmap = null;
    /**
     * Set only when the camera option is chosen. It is read back in onActivityResult for request
     * code 100 to hand the captured file to UploadActivity.
     */
    private Uri photoUri;
    /**
     * Scratch batch for updateProfile. It is filled with exactly one operation, applied, and
     * cleared within a single call, so it is empty between calls.
     */
    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
    private SwitchCompat visibleSwitch;
    private CardView settingCard, socialInfoCard, detailCard, bioCard;
    ProgressBar progressBar;
    /**
     * Stored login token read in onCreate. When it is empty, onCreateLoader falls back to a
     * uid-based selection.
     */
    private String token;
    /**
     * Facebook user id, filled either by splitting the stored "name|id" value or from the Graph
     * "me" response. The "go to profile" menu item needs it and does nothing while it is null.
     */
    String facebookId;
    CardView qrCard;
    private final String logTag = "MyProfileActivity";
    private ContentResolver contentResolver;
    private SwitchCompat shareContactSwitch;
    /**
     * Column names the viewer may see when the screen is opened from a list. It stays null
     * otherwise, and a null list hides every filtered row in list mode.
     */
    private ArrayList<String> connectionFields = null;
    /**
     * Read from the "from_list" extra. When true, the QR code, settings card, social card, edit
     * menu item and switch states are all suppressed.
     */
    private boolean fromList = false;

    /**
     * Returns "UTF-8" as soon as any character is above 0xff, otherwise null. For example, a
     * purely ASCII token yields null, so no hints are passed and ZXing picks its default character
     * set.
     */
    private static String encodingFor(CharSequence toEncode) {
        // UTF-8 is only needed when a character lies above 0xff
        int len = toEncode.length();
        for (int index = 0;  index < len;  index++) {
            if (toEncode.charAt(index) > 0xff) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Reads the current profile row to confirm that one exists and to learn its uid. It then adds
     * one sync-adapter-flagged update for that row, applies it synchronously on the calling
     * thread, clears the batch and notifies CONTENT_URI observers with syncToNetwork false. If
     * there is no row, the values are dropped without any write.
     */
    private void updateProfile(ContentValues values) {
        final Cursor cursor = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        if (cursor != null && cursor.moveToFirst()) {
            if (AttendeeApp.isLoggedIn()) {
                // A logged-in user's row is addressed through the stored token URI, matching the
                // token selection in onCreateLoader.
                pendingOperations.add(android.content.ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.buildTokenUri(AttendeeApp.readStoredToken()))).withValues(values).build());
            } else {
                // Without a login, the row is addressed by the uid column of the row just read.
                final String uid = cursor.getString(cursor.getColumnIndex("uid"));
                pendingOperations.add(android.content.ContentProviderOperation.newUpdate(AttendeeContract.appendSyncAdapterFlag(AttendeeContract.UserProfileContract.buildUidUri(uid))).withValues(values).build());
            }

            try {
                // Failures are only printed. The batch is cleared below either way, so a failed
                // update is not retried by the next call.
                contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
            // Clearing here keeps a later call from reapplying this operation together with its
            // own.
            pendingOperations.clear();
            // Observers of the profile URI, such as the CursorLoader, can re-query. That reruns
            // onLoadFinished and re-binds every listener with the new values.
            contentResolver.notifyChange(
                    AttendeeContract.UserProfileContract.CONTENT_URI,  // URI where data was modified
                    null,                           // No local observer
                    false);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.my_profile_activity;
    }


    /**
     * Uses loader id -1 throughout. An existing loader that is not reset is restarted to force a
     * fresh query, for example after an edit or upload returns OK; otherwise it is created.
     * Nothing happens while the activity is finishing.
     */
    private void loadProfile() {
        if (!isFinishing()) {
            Loader loader = getSupportLoaderManager().getLoader(-1);
            if (loader != null && !loader.isReset()) {
                getSupportLoaderManager().restartLoader(-1, null, this);
            } else {
                getSupportLoaderManager().initLoader(-1, null, this);
            }
        }
    }

    /**
     * Chooses the row selection. With no token it matches on uid, replacing an empty uid with "-1"
     * so the selection argument is never empty; with a token it matches on token. No sort order is
     * given, and onLoadFinished reads only the first row.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String where;
        String[] args;

        if (TextUtils.isEmpty(token)) {
            String uid = AttendeeApp.getAttendeeUid();
            if (TextUtils.isEmpty(uid)) {
                uid = "-1";
            }
            where = "uid=?";
            args = new String[]{uid};
        } else {
            where = "token=?";
            args = new String[]{token};
        }
        return new CursorLoader(this, AttendeeContract.UserProfileContract.CONTENT_URI,
                AttendeeContract.UserProfileContract.PROJECTION,
                where,
                args,
                null);
    }

    /**
     * Runs on each load result. It first sets up the QR code and card visibility, which depend
     * only on login state and fromList, and then binds each field of the first row to its view.
     * Visibility follows three rules: the value must be non-empty, fromList must be false, or in
     * list mode the column must be in connectionFields.
     */
    @Override
    public void onLoadFinished(Loader cursorLoader, Object data) {
        // Counts the non-empty detail fields (email, company, city, state, country, nickname,
        // title), including ones later hidden by the list filter. The detail card is shown only
        // when the count is above zero.
        int hasMoreFields = 0;
        final Cursor cursor = (Cursor) data;
        detailLayout.setVisibility(View.VISIBLE);
        profileImage.setOnClickListener(this);
        settingCard.setVisibility(fromList?View.GONE:View.VISIBLE);
        socialInfoCard.setVisibility(fromList?View.GONE:View.VISIBLE);
        if (AttendeeApp.isLoggedIn() && !fromList) {
            // Posting defers QR generation to a later turn of the main looper, so this callback
            // returns first. The work still runs on the main thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The encoded text is the fixed prefix, the current token and a trailing
                        // bar.
                        String data = "csicsi|" + AttendeeApp.getToken() + "|";
                        Hashtable<EncodeHintType, String> hints = null;
                        String encoding = encodingFor(data);
                        if (encoding != null) {
                            hints = new Hashtable<EncodeHintType, String>();
                            hints.put(EncodeHintType.CHARACTER_SET, encoding);
                        }
                        MultiFormatWriter writer = new MultiFormatWriter();
                        Display display = ((WindowManager) AttendeeApp.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        int width = display.getWidth();
                        int height = display.getHeight();
                        // On a 1080 x 1920 display, the smallest side is 1080, so the requested
                        // size is 1080*8/9 = 960 wide by 1080*7/8 = 945 high.
                        int smallestDimension = width < height ? width : height;

                        int setSize = smallestDimension * 8 / 9;
                        int setSizeHeight = smallestDimension * 7 / 8;
                        // ZXing may return a matrix that differs from the requested size, so the
                        // loops below use the matrix's own width and height.
                        BitMatrix bm = writer.encode(data, BarcodeFormat.QR_CODE, setSize, setSizeHeight, hints);
                        int imageWidth = bm.getWidth();
                        int imageHeight = bm.getHeight();
                        int[] pixels = new int[imageWidth * imageHeight];
                        // Fills a row-major ARGB buffer, one pixel per matrix cell: opaque black
                        // where the cell is set and opaque white elsewhere.
                        for (int y = 0; y < imageHeight; y++) {
                            int offset = y * imageWidth;
                            for (int x = 0; x < imageWidth; x++) {
                                pixels[offset + x] = bm.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                            }
                        }
                        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                        bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                        qrBitmap = bitmap;
                        ImageView imageViewQr = (ImageView) findViewById(R.id.profile_qrcode);
                        imageViewQr.setImageBitmap(qrBitmap);
                        qrCard.setVisibility(View.VISIBLE);
                    } catch (WriterException nfeEx) {
                        nfeEx.printStackTrace();
                        qrCard.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Logged-out users and list views never see a QR card.
            qrCard.setVisibility(View.GONE);
        }
        // With a null or empty cursor, only the QR and card visibility set above take effect, and
        // the field views keep their previous contents.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                final String firstName = cursor.getString(cursor.getColumnIndex("name_first"));
                final String lastName = cursor.getString(cursor.getColumnIndex("name_last"));
                final String imageUrl = cursor.getString(cursor.getColumnIndex("comm_photo_url"));
                final String uid = cursor.getString(cursor.getColumnIndex("uid"));
                final String bio = cursor.getString(cursor.getColumnIndex("comm_profile_text"));
                final String email = cursor.getString(cursor.getColumnIndex("email"));
                final String company = cursor.getString(cursor.getColumnIndex("company"));
                final String city = cursor.getString(cursor.getColumnIndex("city"));
                final String state = cursor.getString(cursor.getColumnIndex("state"));
                final String country = cursor.getString(cursor.getColumnIndex("country"));
                final String nickName = cursor.getString(cursor.getColumnIndex("name_alias"));
                final String title = cursor.getString(cursor.getColumnIndex("title"));
                final String fbUsername = cursor.getString(cursor.getColumnIndex("facebook_username"));

                // Builds the displayed name from the trimmed parts and the initials from the first
                // character of each. For example, "Jane" and "Doe" give "Jane Doe" and "JD", while
                // a lone last name "Doe" gives " Doe" and "D".
                String fullName = "";
                String txtForImage = "";
                if (!TextUtils.isEmpty(firstName)) {
                    fullName = fullName + firstName.trim();
                    txtForImage += firstName.substring(0, 1);
                }

                if (!TextUtils.isEmpty(lastName)) {
                    fullName = fullName + " " + lastName.trim();
                    txtForImage += lastName.substring(0, 1);
                }

                nameText.setText(fullName);
                profileInitials.setText(txtForImage);

                if (!TextUtils.isEmpty(imageUrl)) {
                    Log.d("MyProfileActivity", "Loading Image URl : " + imageUrl);
                    // The signature is the current hour number (milliseconds divided by
                    // 3,600,000). Glide's cache key for the same URL therefore changes once per
                    // hour, and within the hour the cached bitmap is reused.
                    Glide.with(this).load(imageUrl).asBitmap().signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / 3600000))).into(new com.bumptech.glide.request.target.SimpleTarget() {
                        @Override
                        public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                            Bitmap mBitmap = (Bitmap) resource;

                            Log.d("MyProfileActivity", "Got mBitmap");
                            RoundedBitmapDrawable circularDrawable =
                                    RoundedBitmapDrawableFactory.create(getResources(), mBitmap);
                            // A corner radius of half the shorter side turns a square bitmap into
                            // a circle. A 200 x 200 image, for example, gets radius 100.
                            circularDrawable.setCornerRadius(Math.min(circularDrawable.getMinimumWidth(), circularDrawable.getMinimumHeight()) / 2.0f);
                            profileImage.setImageDrawable(circularDrawable);
                        }
                    });
                    if (!fromList || (fromList && connectionFields != null && connectionFields.contains("city"))) {
                        profileImage.setVisibility(View.VISIBLE);
                        profileInitials.setVisibility(View.GONE);
                    } else {
                        profileImage.setVisibility(View.GONE);
                        profileInitials.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Without a photo URL, the initials replace the image and become clickable so
                    // they open the same picker. If there are no initials either, both views keep
                    // their current visibility.
                    if (txtForImage.length() > 0) {
                        profileInitials.setVisibility(View.VISIBLE);
                        profileImage.setVisibility(View.GONE);
                        profileInitials.setOnClickListener(this);
                    }
                }

                // Both flags are stored as integers, and any value above zero counts as on.
                boolean showInAttendeeList = cursor.getInt(cursor.getColumnIndex("optInFlag")) > 0;
                boolean shareContactInfo = cursor.getInt(cursor.getColumnIndex("shareContactInfoFlag")) > 0;

                // The attendee-list visibility switch is offered only when the community feature
                // is enabled and the owner is viewing their own profile.
                if (AttendeeApp.isCommunityEnabled() && !fromList) {
                    visibleSwitch.setChecked(showInAttendeeList);
                    visibleLayout.setVisibility(View.VISIBLE);
                    visibleSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean checked) {
                            ContentValues values = new ContentValues();
                            // The toggle is written immediately through updateProfile. isDirty
                            // marks the row as changed locally.
                            values.put("optInFlag", checked);
                            values.put("isDirty", true);
                            updateProfile(values);
                        }
                    });
                } else {
                    visibleLayout.setVisibility(View.GONE);
                }
                // In list mode the share switch always shows unchecked, whatever the stored flag
                // is.
                shareContactSwitch.setChecked(shareContactInfo && !fromList);
                shareContactSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(android.widget.CompoundButton compoundButton, boolean checked) {
                        ContentValues values = new ContentValues();
                        values.put("shareContactInfoFlag", checked);
                        values.put("isDirty", true);
                        updateProfile(values);
                    }
                });
                String twitterUsername = "";

                // The twitter_username column is read only if the projection contains it.
                // Otherwise the username stays "" and the not-connected branch below runs.
                if (cursor.getColumnIndex("twitter_username") != -1) {
                    twitterUsername = cursor.getString(cursor.getColumnIndex("twitter_username"));
                }

                // The screen shows as connected only when Fabric is initialised, a username is
                // stored and an active Twitter session exists. In every other case,
                // refreshTwitterState tries to rebuild the state from the live session.
                if (io.fabric.sdk.android.Fabric.isInitialized() && !TextUtils.isEmpty(twitterUsername) && Twitter.getSessionManager().getActiveSession() != null) {
                    twitterImage.setVisibility(View.GONE);
                    twitterUser.setVisibility(View.VISIBLE);
                    twitterUser.setText("@" + twitterUsername);
                    // Tapping the username opens the shared menu in Twitter mode, which gives log
                    // out or go to profile.
                    twitterUser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isFacebookMode = false;
                            final PopupMenu popup = new PopupMenu(MyProfileActivity.this, v);
                            popup.setOnMenuItemClickListener(MyProfileActivity.this);
                            MenuInflater menuInflater = popup.getMenuInflater();
                            menuInflater.inflate(R.menu.twitter_facebook_menu, popup.getMenu());
                            popup.show();
                        }
                    });
                } else {
                    twitterImage.setVisibility(View.VISIBLE);
                    twitterUser.setVisibility(View.GONE);
                    refreshTwitterState();
                }

                if (!TextUtils.isEmpty(bio)) {
                    bioText.setText(bio);
                    // A non-empty bio is hidden in list mode unless "comm_profile_text" is among
                    // the allowed fields.
                    if (!fromList || (fromList && connectionFields != null && connectionFields.contains("comm_profile_text"))) {
                        bioCard.setVisibility(View.VISIBLE);
                    } else {
                        bioCard.setVisibility(View.GONE);
                    }
                } else {
                    bioCard.setVisibility(View.GONE);
                }

                // The email and company rows depend only on their values and are not checked
                // against connectionFields.
                if (!TextUtils.isEmpty(email)) {
                    hasMoreFields++;
                    emailText.setText(email);
                    emailRow.setVisibility(View.VISIBLE);
                } else {
                    emailRow.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(company)) {
                    hasMoreFields++;
                    companyText.setText(company);
                    companyRow.setVisibility(View.VISIBLE);
                } else {
                    companyRow.setVisibility(View.GONE);
                }
                // City, state, country, nickname and title all follow the same rule: show when the
                // value is non-empty and either this is the owner's view or the column name is
                // listed in connectionFields.
                if (!TextUtils.isEmpty(city)) {
                    hasMoreFields++;
                    cityText.setText(city);
                    if (!fromList || (fromList && connectionFields != null && connectionFields.contains("city"))) {
                        cityRow.setVisibility(View.VISIBLE);
                    } else {
                        cityRow.setVisibility(View.GONE);
                    }
                } else {
                    cityRow.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(state)) {
                    hasMoreFields++;
                    stateText.setText(state);
                    if (!fromList || (fromList && connectionFields != null && connectionFields.contains("state"))) {
                        stateRow.setVisibility(View.VISIBLE);
                    } else {
                        stateRow.setVisibility(View.GONE);
                    }
                } else {
                    stateRow.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(country)) {
                    hasMoreFields++;
                    countryText.setText(country);
                    if (!fromList || (fromList && connectionFields != null && connectionFields.contains("country"))) {
                        countryRow.setVisibility(View.VISIBLE);
                    } else {
                        countryRow.setVisibility(View.GONE);
                    }
                } else {
                    countryRow.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(nickName)) {
                    hasMoreFields++;
                    nicknameText.setText(nickName);
                    if (!fromList || (fromList && connectionFields != null && connectionFields.contains("name_alias"))) {
                        nicknameRow.setVisibility(View.VISIBLE);
                    } else {
                        nicknameRow.setVisibility(View.GONE);
                    }
                } else {
                    nicknameRow.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(title)) {
                    hasMoreFields++;
                    titleText.setText(title);
                    if (!fromList || (fromList && connectionFields != null && connectionFields.contains("title"))) {
                        titleRow.setVisibility(View.VISIBLE);
                    } else {
                        titleRow.setVisibility(View.GONE);
                    }
                } else {
                    titleRow.setVisibility(View.GONE);
                }

                // Facebook counts as linked only when a stored name exists and the SDK holds a
                // current access token. Otherwise a click on the layout goes to onClick and starts
                // a Facebook login.
                if (!TextUtils.isEmpty(fbUsername) && com.facebook.AccessToken.getCurrentAccessToken() != null) {
                    if (!TextUtils.isEmpty(fbUsername)) {
                        facebookLoginButton.setText("Facebook");
                        // The stored value is "name|id", and the bar is escaped because split
                        // takes a regex. "Jane Doe|12345" shows "Jane Doe" and sets facebookId to
                        // "12345". A value without a bar is shown whole and leaves facebookId
                        // unchanged.
                        final String[] user = fbUsername.split("\\|");
                        facebookUser.setVisibility(View.VISIBLE);
                        if (user.length > 1) {
                            facebookId = user[1];
                            facebookUser.setText(user[0]);
                        } else {
                            facebookUser.setText(fbUsername);
                        }
                        facebookImage.setVisibility(View.GONE);
                    }
                    facebookLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isFacebookMode = true;
                            final PopupMenu popup = new PopupMenu(MyProfileActivity.this, v);
                            popup.setOnMenuItemClickListener(MyProfileActivity.this);
                            MenuInflater menuInflater = popup.getMenuInflater();
                            menuInflater.inflate(R.menu.twitter_facebook_menu, popup.getMenu());
                            popup.show();
                        }
                    });
                } else
                    facebookLayout.setOnClickListener(this);

                // This listener is set after refreshTwitterState may have cleared it above, so
                // after every load the login button can start a Twitter login.
                twitterLoginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (io.fabric.sdk.android.Fabric.isInitialized()) {
                            Twitter.logIn(MyProfileActivity.this, new Callback<TwitterSession>() {
                                @Override
                                public void success(final Result<TwitterSession> result) {
                                    // On success, the username is saved to the profile first. Then
                                    // verifyCredentials fetches the user, and its HTTPS image URL
                                    // is kept in AttendeeApp, which adds the Twitter option to the
                                    // photo picker.
                                    if (result != null && result.data != null) {
                                        twitterLoginButton.setText("Connected to " + getResources().getString(R.string.twitter));
                                        twitterUser.setText("@" + result.data.getUserName());
                                        ContentValues values = new ContentValues();
                                        values.put("twitter_username", result.data.getUserName());
                                        values.put("isDirty", true);
                                        updateProfile(values);
                                        twitterImage.setVisibility(View.GONE);
                                        twitterUser.setVisibility(View.VISIBLE);
                                        Log.e("MyProfileActivity", "TwitterResult:::" + result.data.getUserName() + "::" + result.data.getUserId());
                                        Twitter.getApiClient(result.data).getAccountService().verifyCredentials(true, false, new Callback<User>() {
                                            @Override
                                            public void success(Result<User> userResult) {
                                                User user = userResult.data;
                                                if (!TextUtils.isEmpty(user.profileImageUrlHttps)) {
                                                    AttendeeApp.setTwitterProfileImageUrl(user.profileImageUrlHttps);
                                                }

                                            }

                                            @Override
                                            public void failure(TwitterException exception) {
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void failure(TwitterException exception) {
                                    Log.e("Twitter", "Login Failure");
                                }
                            });
                        }
                    }
                });
                // The detail card appears only when at least one detail field had a value.
                detailCard.setVisibility(hasMoreFields != 0 ? View.VISIBLE : View.GONE);
                // The Twitter section exists only when a consumer key is configured, while the
                // Facebook section is always shown once a row has loaded.
                twitterLayout.setVisibility(!TextUtils.isEmpty(AttendeeApp.getTwitterConsumerKey()) ? View.VISIBLE : View.GONE);
                facebookLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shared click handler for the photo, the initials, the edit view and the Facebook layout. Any
     * other view id is ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_image_view:
            case R.id.profile_txt_view:
                // On API 23 and later, the picker opens only when the camera permission is already
                // granted. Otherwise the click only requests the permission, with request code
                // 222, and the user must tap again afterwards.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {//permission not granted yet

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    222);
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.CAMERA},
                                    222);
                        }
                    } else {//user permission has granted already
                        showImagePickerDialog();
                    }
                } else {
                    // call version without permission
                    showImagePickerDialog();
                }

                break;
            case R.id.profile_edit:
                final Intent intent = new Intent(this, EditProfileActivity.class);
                // Request code 400 leads to a profile reload when the editor returns RESULT_OK.
                startActivityForResult(intent, 400);
                break;
            case R.id.connect_fb:
                // The login result comes back through onActivityResult into callbackManager, which
                // calls the callback registered in onCreate.
                LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email,publish_actions,public_profile,user_friends"));
                break;
        }
    }

    /**
     * Item order matters because the click handler maps positions to actions: camera is 0, gallery
     * is 1, Twitter is 2 when a Twitter image URL is known, and "remove" comes last only when a
     * photo is visible. With a Twitter URL and a visible photo there are four items, so 3 removes
     * and 2 uses Twitter. Without a Twitter URL and with a photo, 2 is the last item and removes.
     */
    private void showImagePickerDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Upload image");
        final ArrayList<String> options = new ArrayList<>();
        if (TextUtils.isEmpty(AttendeeApp.getTwitterProfileImageUrl())) {
            options.add(getResources().getString(R.string.camera_title));
            options.add(getResources().getString(R.string.gallery_title));
        } else {
            options.add(getResources().getString(R.string.camera_title));
            options.add(getResources().getString(R.string.gallery_title));
            options.add(getResources().getString(R.string.twitter));
        }
        if (profileImage.getVisibility() == View.VISIBLE) {
            options.add(getResources().getString(R.string.remove_profile_pic_title));
        }

        final CharSequence[] items = options.toArray(new CharSequence[options.size()]);

        final DialogInterface.OnClickListener dialogClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {//Camera
                    Intent cameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its JPEG to a new temporary file. Its URI is kept in
                    // photoUri because the camera result does not carry it back.
                    photoUri = Uri.fromFile(ImageLoader.createTempImageFile("jpg"));
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(cameraIntent, 100);
                } else if (which == 1) {//Gallery
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Gallery picks return under request code 200 with the chosen content URI in
                    // the result data.
                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), 200);
                } else if (profileImage.getVisibility() == View.VISIBLE
                        && which == (options.size() - 1)) {
                    // An empty source URL asks the server to clear the picture. onPostExecute then
                    // treats an empty returned URL as a removal.
                    new ImageUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
                } else {
                    // The Twitter image URL is encoded so it can travel as a single query
                    // parameter in the upload request.
                    new ImageUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{URLEncoder.encode(AttendeeApp.getTwitterProfileImageUrl())});
                }
                dialog.dismiss();
            }
        };
        //Show items
        builder.setItems(items, dialogClickListener);
        builder.show();
    }

    /**
     * Results are offered to the Facebook callback manager first, then to the Twitter auth client
     * when the request code is its own, and then to this screen's codes. Photo flow: camera (100)
     * or gallery (200) opens UploadActivity (300), and an OK from it or from the editor (400)
     * reloads the profile.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (AttendeeApp.getTwitterAuthClient() != null) {
            AttendeeApp.getTwitterAuthClient();
            if (requestCode == AttendeeApp.getTwitterAuthClient().getRequestCode()) {
                AttendeeApp.getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
                refreshTwitterState();
            }
        }
        switch (requestCode) {
            case 200:
                if (resultCode == RESULT_OK) {
                    // A gallery result without a data URI is ignored, and no upload screen is
                    // opened.
                    if (data != null && data.getData() != null) {
                        Uri originalUri = data.getData();
                        final Intent uploadIntent = new Intent(this, UploadActivity.class);
                        // The image format is worked out from the picked URI before UploadActivity
                        // starts, so both extras describe the same file.
                        uploadIntent.putExtra("image_format",ImageLoader.getImageFormat(this,originalUri));
                        uploadIntent.putExtra("filePath", data.getData());
                        startActivityForResult(uploadIntent, 300);
                    }
                }
                break;
            case 100:
                if (resultCode == RESULT_OK) {
                    final Intent uploadIntent = new Intent(this, UploadActivity.class);
                    // photoUri is the file passed to the camera in showImagePickerDialog.
                    uploadIntent.putExtra("filePath", photoUri);
                    uploadIntent.putExtra("image_format", ImageLoader.getImageFormat(this, photoUri));
                    startActivityForResult(uploadIntent, 300);

                }
                break;
            case 400:
            case 300:
                if (resultCode == RESULT_OK) {
                    // Reloading picks up the new photo URL or the edited fields written by the
                    // other screen.
                    loadProfile();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Background task that asks the server to set or clear the profile picture from a source URL,
     * using a GET with query parameters. It then applies the JSON reply to the profile row and the
     * views. Each instance runs once, on the thread pool executor.
     */
    final class ImageUploadTask extends AsyncTask {
        private InputStream inputStream;
        private HttpURLConnection connection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so views can be changed here. Both the image
            // and the initials are hidden until a result arrives.
            progressBar.setVisibility(View.VISIBLE);
            profileInitials.setVisibility(View.GONE);
            profileImage.setVisibility(View.GONE);

        }

        @Override
        protected Object doInBackground(Object[] uri) {
            String result = null;
            String sourceUr = ((String[]) uri)[0];
            // For removal the source is empty, so the query reads
            // "?eventId=<id>&URL=&uid=<uid>&type=dp". For Twitter, the already encoded image URL
            // is placed after "URL=".
            String urlString = getString(R.string.photo_upload_url) + "?eventId="
                    + ServerConfig.getInstance().eventId + "&URL="
                    + sourceUr + "&uid=" + AttendeeApp.getAttendeeUid() + "&type=dp";

            try {
                Log.e("MyProfileActivity", urlString);

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // getInputStream sends the request. A connection failure or an HTTP error status
                // throws IOException, so the task returns null.
                inputStream = new BufferedInputStream(connection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sBuilder = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so a multi-line body is joined into one string
                // before parsing.
                while ((line = reader.readLine()) != null) {
                    sBuilder.append(line);
                }

                result = sBuilder.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } finally {
                connection.disconnect();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {

            Log.d("MyProfileActivity", "Response from server: onPostExecute " + result);
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            final JSONParser parser = new JSONParser();
            int statusCode = 0;
            String message = null;
            org.json.simple.JSONObject map = null;
            try {
                map = (org.json.simple.JSONObject) parser.parse((String) result);
                if (map != null) {
                    final String imageUrl = (String) map.get("URL");
                    message = (String) map.get("msg");
                    // json-simple parses whole numbers as Long. Only a "success" value of 1 counts
                    // as success, and a missing key leaves statusCode at 0.
                    Long lStatusCode = (Long) map.get("success");
                    if (lStatusCode != null) {
                        statusCode = lStatusCode.intValue();
                    }
                    if ((statusCode == 1)) {
                        // An empty returned URL means the picture was removed, and that message
                        // replaces any server text. Otherwise the server's "msg" is used, with a
                        // default when it is empty.
                        if (TextUtils.isEmpty(imageUrl)) {
                            message = "Image removed successfully";
                        } else if (TextUtils.isEmpty(message)) {
                            message = "Image Uploaded SuccessFully";
                        }
                        Toast.makeText(MyProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                        Log.d("MyProfileActivity", "Loading thing ");
                        // This cursor only confirms that a profile row exists, falling back to the
                        // default profile. updateProfile runs its own query to find the row to
                        // update.
                        Cursor cursor = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                        if (cursor == null) {
                            cursor = AttendeeContract.UserProfileContract.getDefaultUserProfile();
                        }
                        if (cursor != null && cursor.getCount() > 0) {
                            ContentValues values = new ContentValues();
                            // An empty URL is stored as-is, which is how a removal clears the
                            // saved photo.
                            values.put("comm_photo_url", imageUrl);
                            values.put("isDirty", true);
                            updateProfile(values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (!isFinishing()) {
                            // onPostExecute already runs on the main thread, so runOnUiThread
                            // executes this block immediately and does not post it.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!TextUtils.isEmpty(imageUrl)) {
                                        profileImage.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.VISIBLE);
                                        // This load has no signature, unlike the one in
                                        // onLoadFinished, and the progress bar stays visible until
                                        // the bitmap arrives.
                                        Glide.with(MyProfileActivity.this).load(imageUrl).asBitmap().into(new com.bumptech.glide.request.target.SimpleTarget() {
                                            @Override
                                            public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                                                Bitmap mBitmap = (Bitmap) resource;
                                                progressBar.setVisibility(View.GONE);
                                                RoundedBitmapDrawable circularDrawable =
                                                        RoundedBitmapDrawableFactory.create(getResources(), mBitmap);
                                                circularDrawable.setCornerRadius(Math.min(circularDrawable.getMinimumWidth(), circularDrawable.getMinimumHeight()) / 2.0f);
                                                profileImage.setImageDrawable(circularDrawable);
                                                profileImage.setVisibility(View.VISIBLE);
                                            }
                                        });
                                        profileImage.setVisibility(View.VISIBLE);
                                        profileInitials.setVisibility(View.GONE);
                                    } else {
                                        profileImage.setVisibility(View.GONE);
                                        profileInitials.setVisibility(View.VISIBLE);
                                        profileInitials.setOnClickListener(MyProfileActivity.this);
                                    }
                                }
                            });
                        }

                    } else {
                        // On a failure status, reloading puts the views hidden in onPreExecute
                        // back to the stored state.
                        if (!isFinishing()) {
                            loadProfile();
                        }
                        if (TextUtils.isEmpty(message)) {
                            message = "Unable to update profile picture";
                        }
                        Toast.makeText(MyProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(MyProfileActivity.this, "Unable to update profile picture", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors an active Twitter session into the UI and the profile row. It switches the section
     * to connected, removes the login button's listener, and saves the session's username with
     * isDirty. After that save the stored username is non-empty, so a later onLoadFinished takes
     * its session branch instead of calling back here.
     */
    private void refreshTwitterState() {
        // The views are null until onCreate binds them, and this guard keeps an early call from
        // touching them.
        if (twitterImage != null && twitterUser != null) {
            if (io.fabric.sdk.android.Fabric.isInitialized() && Twitter.getSessionManager().getActiveSession() != null && Twitter.getSessionManager().getActiveSession().getUserName() != null) {
                twitterImage.setVisibility(View.GONE);
                twitterUser.setText("@" + Twitter.getSessionManager().getActiveSession().getUserName());
                twitterLoginButton.setText("Connected to " + getResources().getString(R.string.twitter));
                twitterUser.setVisibility(View.VISIBLE);
                twitterLayout.setVisibility(!TextUtils.isEmpty(AttendeeApp.getTwitterConsumerKey()) ? View.VISIBLE : View.GONE);
                twitterUser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isFacebookMode = false;
                        final PopupMenu popup = new PopupMenu(MyProfileActivity.this, v);
                        popup.setOnMenuItemClickListener(MyProfileActivity.this);
                        MenuInflater menuInflater = popup.getMenuInflater();
                        menuInflater.inflate(R.menu.twitter_facebook_menu, popup.getMenu());
                        popup.show();
                    }
                });
                twitterLoginButton.setOnClickListener(null);
                Log.d(logTag, "Twitter update called");
                ContentValues values = new ContentValues();
                values.put("twitter_username", Twitter.getSessionManager().getActiveSession().getUserName());
                values.put("isDirty", true);
                updateProfile(values);
            }
        }

        // Whenever the Twitter auth client exists, the Twitter section's visibility follows the
        // configured consumer key, even without a session.
        if (AttendeeApp.getTwitterAuthClient() != null) {
            twitterLayout.setVisibility(TextUtils.isEmpty(AttendeeApp.getTwitterConsumerKey()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Nothing to release here, because the cursor is only read inside onLoadFinished and no
     * reference to it is kept.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Starts UpdateCommunityWebAction.sendAsync from a background task, so the call does not run
     * on the main thread during teardown.
     */
    @Override
    protected void onDestroy() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                new UpdateCommunityWebAction().sendAsync();
                return null;
            }
        }.execute();
        if (connectionFields != null) {
            connectionFields = null;
        }
        super.onDestroy();
    }

    /**
     * Handles the popup shared by both social accounts, using isFacebookMode to decide which
     * account it acts on. It returns false only for items it does not know.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.item_log_out:
                if (isFacebookMode) {
                    LoginManager loginManager = LoginManager.getInstance();
                    // Clears the SDK's token and profile before logging out, resets the Facebook
                    // views, and stores an empty username. The layout click is then handed back to
                    // onClick, so the next tap starts a new login.
                    com.facebook.AccessToken.setCurrentAccessToken(null);
                    com.facebook.Profile.setCurrentProfile(null);
                    loginManager.logOut();
                    facebookLoginButton.setText(getResources().getString(R.string.connect_with_facebook));
                    facebookUser.setVisibility(View.GONE);
                    facebookImage.setVisibility(View.VISIBLE);
                    ContentValues values = new ContentValues();
                    values.put("facebook_username", "");
                    updateProfile(values);
                    facebookLayout.setOnClickListener(this);
                } else {
                    com.twitter.sdk.android.core.TwitterCore twitterCore = com.twitter.sdk.android.core.TwitterCore.getInstance();
                    // Twitter logout runs only with an active session; without one, the menu item
                    // does nothing.
                    if (twitterCore.getSessionManager().getActiveSession() != null) {
                        // From API 22, cookies are removed through CookieManager and flushed to
                        // storage; older versions sync through CookieSyncManager. Either path
                        // removes every WebView cookie the app holds, not only Twitter's.
                        if (Build.VERSION.SDK_INT >= 22) {
                            CookieManager.getInstance().removeAllCookies(null);
                            CookieManager.getInstance().flush();
                        } else {
                            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                            cookieSyncMngr.startSync();
                            CookieManager cookieManager = CookieManager.getInstance();
                            cookieManager.removeAllCookie();
                            cookieManager.removeSessionCookie();
                            cookieSyncMngr.stopSync();
                            cookieSyncMngr.sync();
                        }
                        Twitter.getSessionManager().clearActiveSession();
                        Twitter.logOut();
                        Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show();
                        ContentValues values = new ContentValues();
                        values.put("twitter_username", "");
                        // The stored username is cleared, so the next load shows the section as
                        // not connected.
                        updateProfile(values);
                        twitterUser.setVisibility(View.GONE);
                        twitterLoginButton.setText(getString(R.string.connect_with_twitter));
                        twitterImage.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.item_goto_profile:
                // Facebook profiles are opened by numeric id, which comes from the stored value or
                // the login response. Twitter profiles use the displayed username with its "@"
                // removed.
                if (isFacebookMode) {
                    if (facebookId != null) {
                        Intent browserIntent = new Intent(MyProfileActivity.this, OpenWebViewActivity.class);
                        browserIntent.putExtra("TITLE", getString(R.string.facebook_profile_label));
                        browserIntent.putExtra("URL", "https://www.facebook.com/" + facebookId);
                        startActivity(browserIntent);
                    }
                } else {
                    Intent intent = new Intent(MyProfileActivity.this, OpenWebViewActivity.class);
                    intent.putExtra("URL", "https://www.twitter.com/" + twitterUser.getText().toString().replace("@", ""));
                    intent.putExtra("TITLE", getString(R.string.twitter_profile_label));
                    MyProfileActivity.this.startActivity(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Returns true for every item, including ones not handled here. The edit item uses the same
     * request code 400 as the profile_edit view.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_appt_menu_item:
                final Intent intent = new Intent(this, EditProfileActivity.class);
                startActivityForResult(intent, 400);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * The edit item is hidden in list mode and when profile editing is disabled. onCreate
     * invalidates the menu in list mode so this runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.edit_appt_menu_item);
        menuItem.setVisible(AttendeeApp.isProfileEnabled() && !fromList);
        return true;
    }

    /**
     * The views must be bound before loadProfile, because onLoadFinished uses them. The Facebook
     * callback is registered before any login can start, and the detail layout stays hidden until
     * the first load finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts each instance with an empty update batch.
        pendingOperations.clear();
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        if (getSupportActionBar() != null) {
            getSupportActionBar();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Profile");
        }
        Intent starterIntent = getIntent();
        // List mode is fixed for the activity's lifetime, and connectionFields is read only in
        // that mode.
        fromList = starterIntent.getBooleanExtra("from_list", false);
        if (fromList) {
            connectionFields = starterIntent.getStringArrayListExtra("connection_fields_setting");
            supportInvalidateOptionsMenu();
        }
        // Read once here, so onCreateLoader keeps using this token on every reload.
        token = AttendeeApp.readStoredToken();
        twitterLayout = (LinearLayout) findViewById(R.id.connect_twitter);
        facebookLayout = (LinearLayout) findViewById(R.id.connect_fb);
        nameText = (TextView) findViewById(R.id.profile_name);
        profileImage = (ImageView) findViewById(R.id.profile_image_view);
        profileInitials = (TextView) findViewById(R.id.profile_txt_view);
        visibleLayout = (LinearLayout) findViewById(R.id.profile_visible_layout);
        visibleSwitch = (SwitchCompat) findViewById(R.id.profile_visible_switch);
        shareContactSwitch = (SwitchCompat) findViewById(R.id.profile_share_contact_switch);
        twitterUser = (TextView) findViewById(R.id.twitter_user);
        twitterImage = (ImageView) findViewById(R.id.twitter_img);
        facebookImage = (ImageView) findViewById(R.id.fb_img);
        twitterLoginButton = (TextView) findViewById(R.id.twitter_login_button);
        facebookLoginButton = (TextView) findViewById(R.id.fb_login_button);
        facebookUser = (TextView) findViewById(R.id.fb_user);
        settingCard = (CardView) findViewById(R.id.profile_setting_card_view);
        socialInfoCard = (CardView) findViewById(R.id.social_info_card_view);
        qrCard = (CardView) findViewById(R.id.qr_card_view);
        detailCard = (CardView) findViewById(R.id.profile_detail_card);
        bioCard = (CardView) findViewById(R.id.bio_card_view);
        findViewById(R.id.bio_label);
        emailText = (TextView) findViewById(R.id.email_txt_view);
        cityText = (TextView) findViewById(R.id.city_txt_view);
        stateText = (TextView) findViewById(R.id.state_txt_view);
        countryText = (TextView) findViewById(R.id.country_txt_view);
        companyText = (TextView) findViewById(R.id.company_txt_view);
        bioText = (ExpandableTextView) findViewById(R.id.bio_txt_view);
        nicknameText = (TextView) findViewById(R.id.nickname_txt_view);
        titleText = (TextView) findViewById(R.id.title_txt_view);
        nicknameRow = (LinearLayout) findViewById(R.id.nickName_row);
        titleRow = (LinearLayout) findViewById(R.id.title_row);
        emailRow = (LinearLayout) findViewById(R.id.email_row);
        companyRow = (LinearLayout) findViewById(R.id.company_row);
        cityRow = (LinearLayout) findViewById(R.id.city_row);
        stateRow = (LinearLayout) findViewById(R.id.state_row);
        countryRow = (LinearLayout) findViewById(R.id.country_row);
        progressBar = (ProgressBar) findViewById(R.id.imgProgress);
        detailLayout = (LinearLayout) findViewById(R.id.profile_detail_layout);
        detailLayout.setVisibility(View.GONE);
        // The callback manager receives Facebook login results through onActivityResult.
        callbackManager = new CallbackManagerImpl();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(MyProfileActivity.this, e.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }

            // After a successful login, an asynchronous Graph "me" request fetches the id and
            // name. On a response without error, the profile stores "name|id", which
            // onLoadFinished later splits, and the layout click switches to the shared menu.
            @Override
            public void onSuccess(Object result) {
                final LoginResult loginResult = (LoginResult) result;
                Log.e("MyProfileActivity", String.valueOf(loginResult));
                if (loginResult != null) {
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    Log.d("FacebookProfile", response.getJSONObject() + "");
                                    if (response.getError() == null) {
                                        String id = object.optString("id");
                                        String name = object.optString("name");
                                        facebookLoginButton.setText("Connected to Facebook");
                                        facebookUser.setText("Logged in as " + name);
                                        facebookImage.setVisibility(View.GONE);
                                        facebookId = id;
                                        facebookUser.setVisibility(View.VISIBLE);
                                        ContentValues values = new ContentValues();
                                        values.put("facebook_username", name + "|" + id);
                                        values.put("isDirty", true);
                                        updateProfile(values);
                                        facebookLayout.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                isFacebookMode = true;
                                                final PopupMenu popup = new PopupMenu(MyProfileActivity.this, v);
                                                popup.setOnMenuItemClickListener(MyProfileActivity.this);
                                                MenuInflater menuInflater = popup.getMenuInflater();
                                                menuInflater.inflate(R.menu.twitter_facebook_menu, popup.getMenu());
                                                popup.show();
                                            }
                                        });

                                        AttendeeApp.setFacebookUserId(id);
                                        Toast.makeText(MyProfileActivity.this, "Successfully logged into Facebook",
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            });
                    request.executeAsync();
                }
            }
        });
        loadProfile();
    }

    /**
     * Required by ResultListener. This activity takes no action when a service request completes.
     */
    @Override
    public void onComplete(ServiceRequest serviceRequest) {

    }
}
