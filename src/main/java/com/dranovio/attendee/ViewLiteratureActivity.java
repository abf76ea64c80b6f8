/*
 * Shows the literature documents of one exhibitor as a list and opens the one the user taps.
 * onCreate queries the exhibitor content provider, fills the list once the query task finishes,
 * and keeps the cursor in a field that the click handler reads and onDestroy closes. Tapping a
 * PDF, PNG or JPG with no cached copy starts DownloadTask, which writes the file under an
 * app-named folder in external storage and then opens it. A cached copy, or any other kind of
 * link, is opened straight away in the PDF or web view screen. The click handler and DownloadTask
 * build the same cache path from the last URL segment, so a finished download is found on the next
 * tap.
 */
package com.dranovio.attendee;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Literature screen for the exhibitor whose uid arrives in the "uid" intent extra; its layout
 * comes from getLayoutResId.
 */
public class ViewLiteratureActivity extends BaseToolbarActivity {

    /**
     * Filled by the adapter made in the query continuation; hidden when the exhibitor has no
     * literature.
     */
    ListView listView;
    /**
     * Set from the intent in onCreate; onStart and the tracking string in the click handler both
     * read it.
     */
    String exhibitorUid;
    /**
     * Made anew on each tap that needs a download, and then shown and dismissed by DownloadTask.
     */
    ProgressDialog progressDialog;
    /**
     * Shared by the adapter and the click listener, which moves it to the tapped row, and closed
     * in onDestroy if still open.
     */
    Cursor cursor;

    /**
     * Does nothing on this screen; the list is loaded only once, in onCreate.
     */
    @Override
    public void refreshContent(String paramURLToQuery) {

    }

    @Override
    public int getLayoutResId() {
        return R.layout.literature_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("View Literature");
        listView = (ListView) findViewById(R.id.literature_list_view);
        // The "name" extra is kept only to fill the "(name)" placeholder of the tracking string.
        exhibitorUid = getIntent().getStringExtra("uid");
        final String name = getIntent().getStringExtra("name");

        AttendeeApp.getAppContext().getContentResolver();
        // Selects the exhibitor's rows whose type is 'lit', ordered by displaySeq and then by
        // title.
        CursorQuery cq = new CursorQuery(AttendeeContract.ExhibitorContentContract.CONTENT_URI,
                AttendeeContract.ExhibitorContentColumns.PROJECTION, "exhibitorUid=? AND type = 'lit'",
                new String[]{(exhibitorUid)}, "displaySeq,title");

        // Runs when the fetch task completes; nothing is shown if the task is cancelled or
        // faulted.
        cq.fetch().continueWith(new bolts.Continuation() {
            @Override
            public Object then(bolts.Task cursorTask) {

                if (cursorTask.isCancelled()) {

                } else if (cursorTask.isFaulted()) {
                    cursorTask.getError();
                } else {
                    // Kept in the field rather than a local, so the item click listener and
                    // onDestroy can reach the same cursor.
                    cursor = (Cursor) cursorTask.getResult();

                    // With a null or empty result, the else branch shows the no-documents label
                    // and hides the list.
                    if (cursor != null && cursor.getCount() != 0) {
                        LiteratureCursorAdapter adapter = new LiteratureCursorAdapter(
                                getApplicationContext(),cursor);
                        listView.setAdapter(adapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // List positions match cursor rows, because the adapter is bound
                                // to this same cursor.
                                if (cursor.moveToPosition(position)) {

                                    String url = cursor.getString(cursor.getColumnIndex("url"));



                                    String title = cursor.getString(cursor.getColumnIndex("title"));

                                    // Fills the placeholders of a string resource and sends it as
                                    // a screen view. A null token becomes an empty string, so the
                                    // replace call still gets a text value.
                                    String val = getString(R.string.literature_view_track_screen);
                                    val = val.replace("(org_id)", exhibitorUid);
                                    val = val.replace("(reg_uid)", AttendeeApp.getToken() != null ?
                                            AttendeeApp.getToken() : "");
                                    val = val.replace("(name)", name);
                                    val = val.replace("(exh_url_ident)", cursor.getString(
                                            cursor.getColumnIndex("uid")));
                                    val = val.replace("(content_name)", title);
                                    AnalyticsHelper.sendScreen(getTracker(), val);

                                    String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                                    String exhibitorPDF = File.separatorChar + getString(R.string.app_name)
                                            + File.separatorChar + fileName;

                                    // Resolved under the external storage root, at the same path
                                    // DownloadTask writes to.
                                    File file = new File(Environment.getExternalStorageDirectory(),
                                            exhibitorPDF);

                                    String localFilePath = "";
                                    // A zero-length file does not count as cached, so
                                    // localFilePath stays empty and the item is fetched again.
                                    if (file.exists() && file.length() > 0) {
                                        localFilePath = file.getAbsolutePath();
                                    }

                                    // Downloads only when there is no cached copy and the URL ends
                                    // in the letters pdf, png or jpg; other URLs skip to the web
                                    // view branch below.
                                    if (TextUtils.isEmpty(localFilePath) && (url.endsWith("pdf") || url.endsWith("png")
                                            || url.endsWith("jpg")
                                            )) {
                                        progressDialog = new ProgressDialog(ViewLiteratureActivity.this);
                                        progressDialog.setMessage("Downloading PDF..");
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        // Cancelable, so back press or a touch outside cancels the
                                        // dialog and, through the listeners below, the task.
                                        progressDialog.setCancelable(true);

                                        // The progress dialog is created before this task, because
                                        // DownloadTask shows and updates that dialog through the
                                        // activity field.
                                        final DownloadTask downloadTask = new DownloadTask(ViewLiteratureActivity.this);

                                        downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
                                                new String[]{url});

                                        Log.d("MapsListFragment", "::Handout Download URL::" + url);

                                        // cancel the download once the dialog is cancelled or dismissed
                                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                downloadTask.cancel();
                                            }
                                        });

                                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                downloadTask.cancel();
                                            }
                                        });

                                    } else {

                                        // Reached with a non-empty local path for pdf, png and
                                        // jpg, since an uncached file of those types takes the
                                        // download branch above.
                                        if (url.endsWith("pdf")) {
                                            Log.d("ViewLiteratureActivity", "Loading Local Cache : " + localFilePath);

                                            Intent intent = new Intent(ViewLiteratureActivity.this, OpenPDFActivity.class);
                                            intent.setDataAndType(Uri.parse(url), "application/pdf");
                                            intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", localFilePath);
                                            startActivity(intent);

                                        } else if (url.endsWith("png") || url.endsWith("jpg")) {
                                            Log.d("ViewLiteratureActivity", "Loading Local Cache : " + localFilePath);
                                            Intent intent = new Intent(ViewLiteratureActivity.this,
                                                    OpenWebViewActivity.class);
                                            // Points the web view at the cached image on disk,
                                            // with the original URL passed as "address".
                                            intent.putExtra("URL", "file:///" +
                                                    localFilePath);
                                            intent.putExtra("TITLE", "View Document");
                                            intent.putExtra("address", url);
                                            startActivity(intent);
                                        } else {
                                            // Any other extension loads the remote URL itself,
                                            // with the load_progress flag set to true.
                                            Intent intent = new Intent(ViewLiteratureActivity.this, OpenWebViewActivity.class);
                                            intent.putExtra("URL", url);
                                            intent.putExtra("TITLE", "View Document");
                                            intent.putExtra(getResources().getString(R.string.load_progress), true);
                                            startActivity(intent);
                                        }

                                    }
                                }

                            }
                        });
                    } else {
                        ((TextView) findViewById(R.id.no_documents_label)).setVisibility(View.VISIBLE);
                        // Hides the list so that only the no-documents label is visible.
                        listView.setVisibility(View.GONE);
                    }


                }

                return null;
            }


        });


    }

    /**
     * Binds each literature row to a single TextView showing its title column.
     */
    public final class LiteratureCursorAdapter extends android.support.v4.widget.CursorAdapter {
        public LiteratureCursorAdapter(Context context, Cursor c) {
            // Flag value 0 sets neither auto-requery nor a content observer, so the rows stay as
            // the first query returned them.
            super(context, c, (byte) 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.literature_list_item, parent, false);
        }

        /**
         * Reads the column by name on each bind, so it only needs a "title" column in the
         * projection.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.text1)).setText(cursor.getString(cursor.getColumnIndex("title")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch returns true, including for items not listed here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes back to the exhibitor's info screen with the same uid, clearing activities
                // above it, and then ends this screen.
                Intent intent = new Intent(ViewLiteratureActivity.this, ExhibitorInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("uid", getIntent().getStringExtra("uid"));
                startActivity(intent);
                finish();
                break;
            case R.id.home_menu_item:
                startActivity(new Intent(ViewLiteratureActivity.this,
                        HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.settings_menu_item:
                startActivity(new Intent(ViewLiteratureActivity.this,
                        SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;

        }
        // Claims every menu item as handled, so the superclass never sees the selection.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        // Both items are made visible here after the superclass has prepared the menu.
        menu.findItem(R.id.settings_menu_item).setVisible(true);
        menu.findItem(R.id.home_menu_item).setVisible(true);

        return true;
    }

    @Override
    protected void onStart() {
        // Sends the screen view before calling super. exhibitorUid is already set at this point,
        // since onCreate runs before onStart.
        AnalyticsHelper.sendScreenWithDimension(getTracker(),
                getString(R.string.literature_info_screen), exhibitorUid);

        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The cursor may still be null if the query had not finished or had failed.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onDestroy();
    }

    /**
     * Downloads one URL into the shared cache folder while the activity's progress dialog shows
     * progress, and holds a partial wake lock from onPreExecute until onPostExecute.
     */
    final class DownloadTask extends BackgroundTask {

        private Context context;
        private PowerManager.WakeLock wakeLock;
        private String downloadUrl;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns the absolute path of the saved file on success, or text starting with "Server
         * returned HTTP" or "Error:" on failure, or null if cancelled mid-transfer. onPostExecute
         * tells these cases apart by that text.
         */
        private String download(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Saved in a field so onPostExecute and onCancelled can pick the viewer and
                // rebuild the cache path.
                downloadUrl = sUrl[0];

                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Returned as plain text instead of a path, and no local file is created in
                    // this case.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();

                File base = Environment.getExternalStorageDirectory();
                // The app-named directory, which is created only if making the file fails the
                // first time.
                File file = new File(base, File.separatorChar + context.getString(R.string.app_name));

                String pdfFilePath = File.separatorChar + context.getString(R.string.app_name) + File.separatorChar
                        + sUrl[0].substring(sUrl[0].lastIndexOf('/') + 1, sUrl[0].length());

                File myExternalFile = new File(base, pdfFilePath);
                Log.d("MapsListFragment", "::pdfFilePath:" + pdfFilePath);
                // First tries to create the file directly; if that throws, it makes the parent
                // folders and tries once more, returning error text if the retry fails as well.
                if (!myExternalFile.exists()) {
                    try {
                        myExternalFile.createNewFile();
                    } catch (IOException e) {
                        file.mkdirs();
                        try {
                            myExternalFile.createNewFile();
                        } catch (Exception e1) {
                            return "Error:" + e1.toString();
                        }
                    }
                }
                output = new FileOutputStream(myExternalFile);

                // Copies in 4 KB chunks and checks the cancel flag before writing each chunk.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (cancelled.get()) {
                        input.close();
                        return null;
                    }
                    // Progress is total*100/fileLength in long arithmetic, e.g. 8192 bytes of
                    // 20480 gives 40. It is published only when the server reports a positive
                    // length.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                    output.write(data, 0, count);
                }
                // Reached after the whole stream is read; the finally block then closes both
                // streams and disconnects.
                return myExternalFile.getAbsolutePath();
            } catch (Exception e) {
                // Any failure, including a malformed URL or a storage error, is turned into
                // "Error:" text rather than thrown.
                return "Error:" + e.toString();
            } finally {
                // Close errors are ignored, and the connection is disconnected even when closing
                // fails.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The params are treated as a String array, and the first element is used as the URL.
            return download((String[]) params);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is tagged with
            // this class name.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Assumes doInBackground produced a String result; onPostExecute is not expected to
            // receive the null that a cancelled copy returns.
            String location = (String) result;
            wakeLock.release();
            progressDialog.dismiss();
            Intent intent;
            // A PDF URL opens the PDF screen and shows a toast for the outcome, while a png or jpg
            // opens the web view on the saved file.
            if (downloadUrl.endsWith("pdf")) {
                intent = new Intent(ViewLiteratureActivity.this, OpenPDFActivity.class);
                intent.setDataAndType(Uri.parse(downloadUrl), "application/pdf");
                // Download failures come back as error text rather than a path, so the PDF
                // screen opens without a local file path.
                if (location.contains("Error:") || location.startsWith("Server returned HTTP")) {
                    Toast.makeText(context, "Download error: " + location, Toast.LENGTH_LONG).show();
                } else {
                    intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", location);
                    Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
                }
            } else {
                // The title and address extras are empty here, unlike the cached-image path in the
                // click handler.
                intent = new Intent(ViewLiteratureActivity.this, OpenWebViewActivity.class);
                intent.putExtra("URL", "file:///" + location);
                intent.putExtra("TITLE", "");
                intent.putExtra("address", "");
            }

            startActivity(intent);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            // Rebuilds the same "/<app_name>/<last URL segment>" path that download wrote to, and
            // deletes that partly written file.
            String pdfFilePath = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1, downloadUrl.length());
            pdfFilePath = File.separatorChar + getString(R.string.app_name)
                    + File.separatorChar + pdfFilePath;
            File files = new File(Environment.getExternalStorageDirectory(), pdfFilePath);
            if (files.exists()) {
                files.delete();
                Log.e("PDF file deleted", "*****************");
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            // Each update carries one percentage in the range 0 to 100.
            Integer[] progress = (Integer[]) values;
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            // Fixes the scale at 100, so the published percentage can be passed straight to
            // setProgress.
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }
    }
}
