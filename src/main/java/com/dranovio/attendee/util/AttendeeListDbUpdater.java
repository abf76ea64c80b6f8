/*
 * Downloads a gzipped attendee database for the current event, unpacks it into app-private storage
 * and starts importing it. Two static fields throttle this: a new run starts only when none is in
 * flight, community is enabled, and either no download has succeeded yet or the last success was
 * more than ten minutes ago. On API 23 and above, the WRITE_EXTERNAL_STORAGE permission must also
 * be granted. The transfer runs in an AsyncTask on the thread pool, which records size and
 * Last-Modified in AttendeeApp and unzips the file. On the main thread, onPostExecute sets the
 * downloaded flag and hands the import to a bolts background executor.
 */
package com.dranovio.attendee.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.provider.AppProvider;
import com.dranovio.csattendee.e685a.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AttendeeListDbUpdater {
    static final String LOG_TAG = AttendeeListDbUpdater.class.getSimpleName();
    /**
     * After unzipping, the length of this file decides whether the run counts as a success.
     */
    public static File dbFile = new File(AttendeeApp.getAppContext().getFilesDir(), "CSAttendeeList.db");
    /**
     * Wall-clock milliseconds of the last successful download; 0 means none yet or the last run
     * failed, so the next call may start at once.
     */
    static long lastDownloadTime = 0;
    static boolean downloading = false;

    /**
     * Zeroing the timestamp skips the ten-minute wait, but a download already in flight, disabled
     * community or a missing permission still stops the new run; the copy flag is cleared first.
     */
    public static void forceDownload() {
        lastDownloadTime = 0;
        AttendeeApp.setAttendeeDbCopy(false);
        downloadAttendeeListDb();
    }

    /**
     * Removes the compressed download, and does nothing when it is absent; it only logs when the
     * delete succeeds.
     */
    public static void deleteCompressedDb() {
        File file = new File(AttendeeApp.getAppContext().getFilesDir(), "CSAttendeeList.db.gz");
        if (file.exists()) {
            if (file.delete()) {
                Log.e(LOG_TAG, "Deleted Successfully");
            }
        }
    }

    /**
     * Removes the unpacked database in the same way; a later download recreates it.
     */
    public static void deleteDb() {
        File file = new File(AttendeeApp.getAppContext().getFilesDir(), "CSAttendeeList.db");
        if (file.exists()) {
            if (file.delete()) {
                Log.e(LOG_TAG, "Deleted Successfully");
            }
        }
    }

    public static void downloadAttendeeListDb() {
        Log.e(LOG_TAG, "------------------Start downloadAttendeeListDB----------------------");
        // URL is the configured base plus the event id plus the fixed community path, so it
        // changes with ServerConfig's eventId.
        final String url = AttendeeApp.getAppContext().getResources().getString(R.string.resourceFetchBaseURL)
                           + ServerConfig.getInstance().eventId +
                           "/community/CSAttendeeList.db.gz";

        boolean shouldUpdate = false;
        // Below API 23 the permission check is skipped and only the time and flag rules apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(AttendeeApp.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // 60000 * 10 is 600000 ms, ten minutes: a success at time t followed by a call at
                // t+9 min returns early, while a call at t+11 min downloads.
                if (lastDownloadTime == 0 && !downloading && AttendeeApp.isCommunityEnabled()) {
                    //first time download
                    shouldUpdate = true;
                } else if (System.currentTimeMillis() - lastDownloadTime > (60000 * 10) && !downloading && AttendeeApp.isCommunityEnabled()) {
                    //should need download
                    shouldUpdate = true;
                }
            }
        } else {
            if (lastDownloadTime == 0 && !downloading && AttendeeApp.isCommunityEnabled()) {
                //first time download
                shouldUpdate = true;
            } else if (System.currentTimeMillis() - lastDownloadTime > (60000 * 10) && !downloading && AttendeeApp.isCommunityEnabled()) {
                //should need download
                shouldUpdate = true;
            }
        }

        // Returns without touching downloading, so a run already in flight keeps its flag.
        if (!shouldUpdate) {
            Log.e(LOG_TAG, "------------------stop downloadAttendeeListDB----------------------" + url);
            return;
        }

        // Set before the task starts so overlapping calls return early. The finally block in
        // download() clears it (its end does when it fails before that block), or it is cleared
        // below when no network is available.
        downloading = true;
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            // Returns "success" only when the unpacked file is non-empty; every other outcome
            // returns null.
            private String download() {
                Log.e(LOG_TAG, "------------------Start download----------------------" + url);
                try {
                    URL attendeeLink = new URL(url);
                    HttpURLConnection urlConnection = (HttpURLConnection) attendeeLink.openConnection();
                    // Reading headers opens the connection before the body is requested; these
                    // values are stored even if the transfer then fails.
                    String gmtDate = urlConnection.getHeaderField("Last-Modified");
                    String fileSize = urlConnection.getHeaderField("content-Length");
                    Log.e(LOG_TAG, "FileSize:" + fileSize);
                    // A missing length header stores 0; a non-numeric one throws
                    // NumberFormatException, which ends the run with null before any bytes are
                    // written.
                    if (!TextUtils.isEmpty(fileSize)) {
                        AttendeeApp.setAttendeeDbSize(Long.parseLong(fileSize));
                    } else {
                        AttendeeApp.setAttendeeDbSize(0L);
                    }

                    // Parses the HTTP date form with Locale.US so day and month names parse on any
                    // device locale; an absent header stores -1, and an unparsable one aborts via
                    // ParseException.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
                    if (gmtDate != null) {
                        Date fileCreatedDate = dateFormat.parse(gmtDate);
                        AttendeeApp.setAttendeeDbCreationTime(fileCreatedDate.getTime());
                        Log.e(LOG_TAG, "GMT:" + gmtDate);
                        Log.e(LOG_TAG, "CST:" + fileCreatedDate.getTime());
                    } else {
                        AttendeeApp.setAttendeeDbCreationTime(-1);
                    }
                    InputStream in = null;
                    FileOutputStream out = null;
                    boolean downloaded = false;
                    try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        in = new BufferedInputStream(in);

                        // MODE_PRIVATE overwrites any earlier compressed file in the app's files
                        // directory.
                        out = AttendeeApp.getAppContext().openFileOutput("CSAttendeeList.db.gz", Context.MODE_PRIVATE);
                        byte[] buf = new byte[1024];
                        int n;
                        // Copies in 1 KB chunks until read signals end of stream.
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                        out.flush();
                        out.close();
                        in.close();

                        Log.e(LOG_TAG, "------------------downloaded------------------");
                        // The compressed copy is removed only after unzipping returns, so a
                        // failure here leaves it on disk.
                        DatabaseUnzipper.unzipDatabase("CSAttendeeList.db.gz");
                        deleteCompressedDb();

                        // File.length is 0 for a missing file, so an absent or empty result counts
                        // as a failure and resets the timer.
                        downloaded = dbFile.length() > 0;
                        return downloaded ? "success" : null;
                    } finally {
                        // This runs on both success and failure, before onPostExecute, and uses
                        // this run's outcome. A
                        // value of 0 lets the next call download again at once.
                        downloading = false;
                        if (downloaded) {
                            lastDownloadTime = System.currentTimeMillis();
                        } else {
                            lastDownloadTime = 0;
                        }

                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignored) {
                            }
                        }
                        // Releases the connection on every path through the transfer.
                        urlConnection.disconnect();
                    }
                } catch (IOException e) {
                    // Network and parse errors are logged and the method falls through to return
                    // null.
                    Log.e(LOG_TAG, "Error: " + e);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                }

                // Also reached when the download failed before the try-finally above.
                downloading = false;
                return null;
            }

            @Override
            protected String doInBackground(Void... params) {
                return download();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A null result, from any failure, marks the database as not downloaded.
                if (!TextUtils.isEmpty(result) && result.equals("success")) {
                    AttendeeApp.setAttendeeDbDownloaded(true);
                    Log.e(LOG_TAG, "POSTEXE:" + result);
                    //import db
                    bolts.Task.forResult((Object) null).continueWith(new bolts.Continuation() {
                        @Override
                        public Object then(bolts.Task task) {
                            AppProvider.importCommunityData();
                            return null;
                        }
                    }, bolts.Task.BACKGROUND_EXECUTOR);
                } else {
                    AttendeeApp.setAttendeeDbDownloaded(false);
                }
            }
        };

        // Without a network the task is never executed, and lastDownloadTime keeps its old value.
        if (AttendeeApp.isNetworkAvailable()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            downloading = false;
        }
    }
}
