/*
 * Reads the picture Uri and format from the intent in onCreate, previews the picture, and allows
 * one upload at a time from the button. UploadTask copies the picture into the cache and posts it
 * as a multipart request on a background thread, returning the joined reply or null. onPostExecute
 * parses that reply on the UI thread, saves the URL through savePhotoUrl and finishes, or
 * re-enables the button for another try.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.MultipartUtility;
import com.dranovio.csattendee.e685a.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Shows the picture chosen in MyProfileActivity (the "filePath" Uri, of type "image_format") and
 * uploads it as the profile photo to the file upload servlet. The servlet answers
 * {"success":1,"URL":..,"msg":..}; the new URL is stored as the profile's comm_photo_url and
 * marked dirty, and the result is RESULT_OK so MyProfileActivity reloads the profile.
 */
public class UploadActivity extends BaseToolbarActivity {
    /**
     * Source of the picture; when it is null the upload button stays disabled.
     */
    private Uri fileUri;
    /**
     * File extension for the cache copy; a missing or empty extra falls back to jpg, and a caller
     * that sends png gets profile_upload.png.
     */
    private String imageFormat;
    private ProgressBar progressBar;
    private Button uploadButton;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_upload;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle(getString(R.string.upload_title));
        fileUri = getIntent().getParcelableExtra("filePath");
        imageFormat = getIntent().getStringExtra("image_format");
        if (TextUtils.isEmpty(imageFormat)) {
            imageFormat = "jpg";
        }
        progressBar = (ProgressBar) findViewById(R.id.upload_progress);
        uploadButton = (Button) findViewById(R.id.upload_button);
        if (fileUri != null) {
            ((ImageView) findViewById(R.id.upload_image_view)).setImageURI(fileUri);
        }
        uploadButton.setEnabled(fileUri != null);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling before the task starts keeps a second tap from launching a parallel
                // upload; onPostExecute re-enables the button only on failure.
                uploadButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                new UploadTask().execute();
            }
        });
    }

    /**
     * Copies the picture into a cache file named with its format, which the multipart part needs.
     */
    final File copyToCache() throws Exception {
        // The name is fixed, so each upload overwrites the previous copy in the cache directory.
        File file = new File(getCacheDir(), "profile_upload." + imageFormat);
        InputStream in = getContentResolver().openInputStream(fileUri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream, and each chunk of up to 4096 bytes is written with
            // its exact length.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /**
     * Stores the uploaded photo's URL on the current user's profile row.
     */
    static void savePhotoUrl(String imageUrl) {
        // Only the first row of the current profile cursor is updated; with no row nothing is
        // stored.
        Cursor cursor = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("comm_photo_url", imageUrl);
                values.put("isDirty", true);
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                // The update goes through the application context's resolver, so this static
                // method needs no activity.
                AttendeeApp.getAppContext().getContentResolver().update(AttendeeContract.UserProfileContract.buildUidUri(uid), values, null, null);
            }
            cursor.close();
        }
    }

    private final class UploadTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // With eventId 12 and uid abc the request goes to the photo_upload_url string
                // followed by ?eventId=12&uid=abc&type=dp; both values are appended as they are.
                String url = getString(R.string.photo_upload_url) + "?eventId=" + ServerConfig.getInstance().eventId
                        + "&uid=" + AttendeeApp.getAttendeeUid() + "&type=dp";
                MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
                // The cache copy runs on the background thread inside the try, so a failed read is
                // handled like a failed upload.
                multipart.addFilePart("file", copyToCache());
                List<String> response = multipart.readResponse();
                // Lines are joined without separators; a JSON reply parses the same either way.
                StringBuilder body = new StringBuilder();
                for (String line : response) {
                    body.append(line);
                }
                return body.toString();
            } catch (Exception e) {
                Log.e("UploadActivity", "Upload failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            String message = null;
            boolean success = false;
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    // With a null fallback, a reply without msg leaves message null, so the
                    // built-in text below is used.
                    message = json.optString("msg", null);
                    // Success needs both success equal to 1 and a non-empty URL; a reply of
                    // success 1 with an empty URL counts as failure but still shows its msg.
                    if (json.optInt("success") == 1 && !TextUtils.isEmpty(json.optString("URL"))) {
                        savePhotoUrl(json.getString("URL"));
                        success = true;
                    }
                } catch (Exception e) {
                    Log.e("UploadActivity", "Bad response " + result, e);
                }
            }
            // The server's msg wins over the built-in success or failure text.
            if (TextUtils.isEmpty(message)) {
                message = getString(success ? R.string.upload_done : R.string.upload_failed);
            }
            Toast.makeText(UploadActivity.this, message, Toast.LENGTH_SHORT).show();
            if (success) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // Re-enabling lets the user retry with the same picture.
                uploadButton.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow closes the screen without setting a result, so the caller sees
        // RESULT_CANCELED.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
