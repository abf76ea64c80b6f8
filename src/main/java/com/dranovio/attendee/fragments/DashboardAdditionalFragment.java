/*
 * Lists extra dashboard items for the identifier passed in the arguments, using parallel label and
 * target lists from AdditionalItemManager. A tapped item opens by the shape of its target: an
 * address page, a nested item list for .json, a PDF or image viewer, or a web view. PDF, jpg and
 * png targets can be cached under the app's folder in external storage; DownloadPdfTask fetches a
 * missing one and opens the result when done. selectedPosition carries the tapped index from the
 * click handler to getLocalPdfPath and the task callbacks. A sponsor banner sits above the list;
 * onResume starts a Timer that rotates it through BannerTimerTask and BannerRefresher, and onPause
 * cancels that timer.
 */
package com.dranovio.attendee.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AdditionalItemManager;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.DashboardAdditionalItemActivity;
import com.dranovio.attendee.OpenPDFActivity;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.adapter.AdditionalItemAdapter;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public final class DashboardAdditionalFragment extends android.support.v4.app.Fragment {

    private static String TAG = "DashboardAdditional";
    /**
     * Both preference fields open the same "Settings" file; prefs is filled in onCreateView from
     * the application context, settings in onCreate from the activity.
     */
    SharedPreferences prefs;
    SharedPreferences settings;
    /**
     * Sponsor currently shown; set by onResume and by BannerRefresher on each rotation, and null
     * makes updateBanner hide the image view.
     */
    protected AdBanner banner;
    /**
     * Key passed to AdditionalItemManager for both names and targets; read from the IDENTIFIER
     * argument in onCreate and again in onResume.
     */
    private String identifier;
    private ListView listView = null;
    /**
     * labels and urls are parallel: the list row at position i shows labels[i] and opens urls[i],
     * so every index used on one is used on the other.
     */
    private List<String> labels = new ArrayList<String>();
    private List<String> urls = new ArrayList<String>();
    /**
     * When true every tap opens the bundled address page instead of routing by the target's
     * suffix; it is only ever switched on, from the addresslist argument.
     */
    private boolean addressList;
    /**
     * Package-private because BannerTimerTask posts the refresher through this view.
     */
    ImageView adImageView = null;
    /**
     * False makes a tap on an uncached pdf, jpg or png target open the remote URL directly instead
     * of downloading it.
     */
    private boolean pdfDownloadEnabled;
    /**
     * Non-null only from the scheduling in onResume until onPause cancels it; onResume relies on
     * that to avoid starting a second timer.
     */
    private Timer rotationTimer;
    /**
     * Posted by BannerTimerTask on each tick; created in onResume only when a sponsor exists, and
     * cleared in onPause.
     */
    Runnable bannerRefresher = null;
    /**
     * Created by the click handler for each download; DownloadPdfTask shows it in onPreExecute,
     * updates it in onProgressUpdate and dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Index into urls and labels of the last tapped cacheable item; getLocalPdfPath, onPostExecute
     * and onCancelled all read it instead of taking a parameter, so it must still name the
     * downloading entry when they run.
     */
    int selectedPosition = 0;

    /**
     * Shows the current banner, or hides the image view when there is no banner or getActivity() returns
     * null.
     */
    void updateBanner() {
        if (banner != null && getActivity() != null) {
            adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(banner.imageUrl, adImageView);
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_additional_items, container, false);
        listView = (ListView) view.findViewById(R.id.additional_item_list_view);
        adImageView = (ImageView) view.findViewById(R.id.ad_imageview);
        prefs = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return view;
    }

    /**
     * Builds external storage + "/" + app_name + "/" + the last path segment of
     * urls[selectedPosition]; for a URL ending "/docs/guide.pdf" that is
     * "<storage>/<app_name>/guide.pdf". With no slash, lastIndexOf gives -1 and the whole URL
     * becomes the name. Returns the absolute path only when the file exists and is non-empty,
     * otherwise "", which callers test with TextUtils.isEmpty.
     */
    public String getLocalPdfPath() {
        String pathToPdf = File.separatorChar
                + getString(R.string.app_name)
                + File.separatorChar
                + urls.get(selectedPosition).substring(urls.get(selectedPosition).lastIndexOf('/') + 1, urls.get(selectedPosition).length());
        File file = new File(Environment.getExternalStorageDirectory(), pathToPdf);
        if (file.exists() && file.length() > 0) {
            return file.getAbsolutePath();
        } else {
            return "";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; the same bundle also supplies HOME_TITLE in
        // onStart.
        identifier = getArguments().getString("IDENTIFIER");
        if (getArguments().getBoolean("addresslist", false)) {
            addressList = true;
        }
        settings = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Defaults to true, so downloading is on unless the setting was stored as false.
        pdfDownloadEnabled = settings.getBoolean("downloadPdfEnabled", true);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Only landscape is handled here; in portrait the layout's own scale type stays until
        // onConfigurationChanged sets FIT_XY.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        AnalyticsEvents.sendScreenName(getArguments().getString("HOME_TITLE"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loaded before the listener is set and before the single-item check below, both of which
        // index these lists; onResume loads them again.
        labels = AdditionalItemManager.getInstance().getNames(identifier);
        urls = AdditionalItemManager.getInstance().getTargets(identifier);

        // Routing order matters: address mode wins over everything, then a case-sensitive ".json"
        // suffix, then a case-insensitive pdf, jpg or png suffix with no dot required, and
        // anything else is treated as a web page.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                if (addressList) {
                    Intent intent = new Intent(getContext(),
                            OpenWebViewActivity.class);
                    // The page is a bundled asset; the item's target goes in the address extra,
                    // not in the URL extra.
                    intent.putExtra("URL", "file:///android_asset/address.html");
                    intent.putExtra("TITLE", labels.get(position));
                    intent.putExtra("address", urls.get(position));
                    startActivity(intent);
                } else if (urls.get(position).endsWith(".json")) {
                    Intent intent = new Intent(getContext(),
                            DashboardAdditionalItemActivity.class);
                    intent.putExtra("HOME_TITLE", labels.get(position));
                    // The label doubles as the nested list's title and its identifier, and
                    // addresslist makes every row of the nested list open the address page.
                    intent.putExtra("IDENTIFIER", labels.get(position));
                    intent.putExtra("addresslist", true);
                    startActivity(intent);
                } else if (urls.get(position).toLowerCase().endsWith("pdf") ||
                        urls.get(position).toLowerCase().endsWith("jpg") ||
                        urls.get(position).toLowerCase().endsWith("png")) {
                    // the local file check below looks at the selected position
                    selectedPosition = position;
                    //load the raw pdf url..
                    if (!pdfDownloadEnabled && TextUtils.isEmpty(getLocalPdfPath())) {
                        // This branch runs only when downloads are disabled and no cached copy
                        // exists; a cached copy is used even with downloads disabled.
                        Intent intent = new Intent(getContext(), OpenPDFActivity.class);
                        Log.d(TAG, "Opening:" + urls.get(position));
                        intent.putExtra("TITLE", labels.get(position));
                        intent.setDataAndType(Uri.parse(urls.get(position)), "application/pdf");
                        startActivity(intent);
                    } else {
                        //download the pdf and open from local storage...
                        selectedPosition = position;
                        String path = getLocalPdfPath();
                        // An empty path means no cached copy, so the file is downloaded; otherwise
                        // a pdf suffix opens the PDF viewer with the local path as an extra and
                        // the remote URL as data, while png or jpg open the web view on a file
                        // URL.
                        if (TextUtils.isEmpty(path)) {
                            //download
                            progressDialog = new ProgressDialog(getContext());
                            progressDialog.setMessage("Downloading PDF..");
                            // Indeterminate until onProgressUpdate receives a percent, which only
                            // happens when the server reports a content length.
                            progressDialog.setIndeterminate(true);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setCancelable(true);
                            // progressDialog is assigned above before the task starts because
                            // onPreExecute shows it through the field.
                            final DownloadPdfTask downloadTask = new DownloadPdfTask(getContext());
                            // The URL is the task's only argument and arrives as objects[0] in
                            // doInBackground.
                            downloadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{urls.get(position)});
                            Log.d(TAG, "::Download URL::" + urls.get(position));
                            // Backing out of the dialog or dismissing it asks the task to stop;
                            // doInBackground checks the cancelled flag once per chunk read.
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    downloadTask.cancel();
                                }
                            });
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    downloadTask.cancel();
                                }
                            });

                        } else {
                            //open the pdf...
                            if (urls.get(position).toLowerCase().endsWith("pdf")) {
                                Intent intent = new Intent(getContext(), OpenPDFActivity.class);
                                intent.putExtra("TITLE", labels.get(position));
                                intent.setDataAndType(Uri.parse(urls.get(position)), "application/pdf");
                                intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", path);
                                startActivity(intent);
                            } else if (urls.get(position).toLowerCase().endsWith("png") ||
                                    urls.get(position).toLowerCase().endsWith("jpg")) {
                                Intent intent = new Intent(getContext(), OpenWebViewActivity.class);
                                intent.putExtra("URL", "file:///" + path);
                                intent.putExtra("TITLE", labels.get(position));
                                intent.putExtra("address", urls.get(position));
                                startActivity(intent);
                            }
                        }
                    }
                } else {
                    // Other targets are remote pages, so without a network only a toast is shown
                    // and nothing opens.
                    if (AttendeeApp.isNetworkAvailable()) {
                        Intent intent = new Intent(getContext(),
                                OpenWebViewActivity.class);
                        intent.putExtra("URL", urls.get(position));
                        intent.putExtra("TITLE", labels.get(position));
                        startActivity(intent);
                    } else {
                        Toast.makeText(getContext(),
                                getString(R.string.no_connectivity_title),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

        // With exactly one item it opens at once without a tap; a pdf suffix, case-sensitive here,
        // opens the remote URL in the PDF viewer with no download or cache check, and anything
        // else needs a network.
        if (labels.size() == 1) {
            if (!urls.get(0).endsWith("pdf")) {
                if (AttendeeApp.isNetworkAvailable()) {
                    Intent intent = new Intent(getContext(),
                            OpenWebViewActivity.class);
                    intent.putExtra("URL", urls.get(0));
                    intent.putExtra("TITLE", labels.get(0));
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(),
                            getString(R.string.no_connectivity_title),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Intent intent = new Intent(getContext(),
                        OpenPDFActivity.class);
                intent.putExtra("TITLE", labels.get(0));
                intent.setDataAndType(Uri.parse(urls.get(0)), "application/pdf");
                startActivity(intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so the list reflects AdditionalItemManager's current data for
        // this identifier.
        identifier = getArguments().getString("IDENTIFIER");

        labels = AdditionalItemManager.getInstance().getNames(identifier);
        urls = AdditionalItemManager.getInstance().getTargets(identifier);
        boolean isPdfAvailable = false;
        for (String url : urls) {
            if (url.endsWith("pdf")) {
                isPdfAvailable = true;
                break;
            }
        }

        SponsorManager.getInstance();
        // The first banner is taken here so it can show straight away, before any timer tick.
        banner = SponsorManager.nextSponsor();
        if (banner != null) {
            // Both are built before scheduling so the first tick already finds a non-null
            // bannerRefresher to post.
            bannerRefresher = new BannerRefresher(this);
            BannerTimerTask bannerTask = new BannerTimerTask(this);
            SponsorManager.getInstance();
            // The banner rotates only with more than one sponsor. The null check stops a second
            // timer from starting if this runs again before onPause() cancels the first one.
            if (SponsorManager.getSponsorCount() > 1) {
                if (rotationTimer == null) {
                    rotationTimer = new Timer();
                    // Delay 0 runs the first tick at once, so the refresher advances to the
                    // following sponsor soon after updateBanner shows this one; the period from
                    // banner_rotation_duration is in milliseconds.
                    final int period = getResources().getInteger(R.integer.banner_rotation_duration);
                    rotationTimer.schedule(bannerTask, 0, period);
                    updateBanner();
                }
            } else {
                updateBanner();
            }
        } else {
            // No sponsor: the banner is hidden and no timer starts.
            adImageView.setVisibility(View.GONE);
        }

        Log.e("DashboardItems", urls.size() + "---url----"
                + urls.toString());
        Log.e("DashboardItems", labels.size() + "---label----"
                + labels.toString());
        // The adapter gets the same lists, so list positions in onItemClick index labels and urls
        // directly.
        AdditionalItemAdapter additionalItemAdapter = new AdditionalItemAdapter(
                getContext(), labels, urls);

        listView.setAdapter(additionalItemAdapter);
        listView.setSelector(getResources().getDrawable(R.drawable.actionbar_item_background));

        //show no infos label
        TextView noInfos = (TextView) getView().findViewById(R.id.no_infos_label);
        // An identifier with no items shows the placeholder label instead of an empty list.
        if (labels.size() == 0)
            noInfos.setVisibility(View.VISIBLE);
        else
            noInfos.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared together with the timer; onResume creates a new refresher.
        bannerRefresher = null;
        // A cancelled java.util.Timer cannot be scheduled again, so it is dropped here and the
        // next onResume() creates a fresh one.
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer = null;
        }
    }

    /**
     * Async task class to get pdf from url in a background thread
     */
    private final class DownloadPdfTask extends BackgroundTask {
        /**
         * Context captured at tap time, used for the app_name string, the power service and the
         * toasts.
         */
        private Context context;
        /**
         * Acquired in onPreExecute and released in onPostExecute so the CPU keeps running while
         * the download lasts.
         */
        private PowerManager.WakeLock wakeLock;

        public DownloadPdfTask(Context context) {
            this.context = context;
        }

        /**
         * Returns the absolute file path on success, a string starting with "Server returned HTTP"
         * for a non-200 reply, one starting with "Error:" for any exception, or null when
         * cancelled mid-download; onPostExecute tells these apart by those prefixes.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            File file = null;
            try {
                URL url = new URL(objects[0].toString());
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP "
                            + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                inputStream = connection.getInputStream();
                // Only created when the first createNewFile fails, which is what happens while the
                // app folder does not exist yet.
                File pdfFolder = new File(Environment.getExternalStorageDirectory(),
                        File.separatorChar + context.getString(R.string.app_name));
                // Same naming rule as getLocalPdfPath, so a finished download is found there as
                // the cached copy on the next tap.
                String pathToPdf = File.separatorChar
                        + context.getString(R.string.app_name)
                        + File.separatorChar
                        + objects[0].toString().substring(objects[0].toString().lastIndexOf('/') + 1, objects[0].toString().length());
                file = new File(Environment.getExternalStorageDirectory(),
                        pathToPdf);
                Log.d(TAG, "::pdfFilePath:" + pathToPdf);

                // createNewFile throws IOException when the parent folder is missing; the catch
                // makes the folders and tries once more.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException io_exception) {
                        pdfFolder.mkdirs();
                        try {
                            file.createNewFile();
                        } catch (Exception e) {
                            return "Error:" + e.toString();
                        }
                    }
                }
                // Opening the stream truncates any existing file, so an older copy is overwritten
                // rather than appended to.
                outputStream = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // read returns -1 at end of stream; each chunk of up to 4096 bytes is checked for
                // cancellation, counted and written, in that order.
                while ((count = inputStream.read(data)) != -1) {
                    // allow canceling with back button
                    if (cancelled.get()) {
                        // Returning null here leaves the partial file on disk; onCancelled is
                        // where it is deleted. The output stream is still closed in finally.
                        inputStream.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        Integer[] values = new Integer[1];
                        // total is a long, so total * 100 does not overflow for large files; for
                        // 2048 of 8192 bytes the value is 204800 / 8192 = 25 percent.
                        values[0] = (int) (total * 100 / fileLength);
                        publishProgress(values);
                    }

                    // writing to file
                    outputStream.write(data, 0, count);
                }
                // Reached only after the stream ends without cancellation, so the file holds the
                // whole response body.
                return file.getAbsolutePath();
            } catch (Exception e) {
                // Any failure, including one during writing, deletes the file so a partial copy is
                // not left for getLocalPdfPath to treat as cached.
                if (file != null)
                    file.delete();
                return "Error:" + e.toString();
            } finally {
                // Streams are closed before the connection is disconnected; a close failure is
                // ignored so disconnect still runs.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock keeps the CPU on while the screen may turn off; the class name
            // serves as the lock tag.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected final void onProgressUpdate(Object[] objects) {
            // values[0] is the percent computed in doInBackground, from 0 to 100 when the content
            // length is accurate.
            Integer[] values = (Integer[]) objects;
            super.onProgressUpdate(values);
            // The first update switches the bar from indeterminate to a 0 to 100 scale.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected final void onPostExecute(Object objects) {
            Intent intent;
            String result = (String) objects;
            // Release and dismiss come first so they happen on both the success and error paths,
            // including the early return below.
            wakeLock.release();
            progressDialog.dismiss();
            // A URL ending in "pdf" opens the PDF viewer, with the local path only when the
            // result is no error. Any other error result is shown as a toast, and any other
            // path, such as a jpg or png path, is loaded as a file URL.
            if (urls.get(selectedPosition).toLowerCase().endsWith("pdf")) {
                intent = new Intent(DashboardAdditionalFragment.this.getContext(), OpenPDFActivity.class);
                intent.putExtra("TITLE", labels.get(selectedPosition));
                intent.setDataAndType(Uri.parse(urls.get(selectedPosition)), "application/pdf");
                // On a PDF error the viewer still starts, but with only the remote URL as data and
                // no local path extra.
                if (result.contains("Error:") || result.startsWith("Server returned HTTP")) {
                    Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                } else {
                    intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", result);
                    Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
                }
            } else if (result.startsWith("Server returned HTTP") || result.startsWith("Error:")) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                return;
            } else {
                // Downloaded images open with empty title and address extras, unlike the
                // cached-copy path in onItemClick, which passes the label.
                intent = new Intent(DashboardAdditionalFragment.this.getContext(), OpenWebViewActivity.class);
                intent.putExtra("URL", "file:///" + result);
                intent.putExtra("TITLE", "");
                intent.putExtra("address", "");
            }
            DashboardAdditionalFragment.this.startActivity(intent);
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
            // Same path rule as getLocalPdfPath. This removes the partial file, because
            // getLocalPdfPath treats any existing non-empty file as a complete cached copy.
            String pathToPdf = File.separatorChar
                    + DashboardAdditionalFragment.this.getString(R.string.app_name)
                    + File.separatorChar
                    + urls.get(selectedPosition).substring(urls.get(selectedPosition).lastIndexOf('/') + 1, urls.get(selectedPosition).length());
            File file = new File(Environment.getExternalStorageDirectory(), pathToPdf);
            if (file.exists()) {
                file.delete();
                Log.e("PDF file deleted", "*****************");
            }
        }
    }
}
