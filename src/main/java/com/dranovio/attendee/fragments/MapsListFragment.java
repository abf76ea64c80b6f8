/*
 * Shows a list of map names and opens the one the user taps. Names come from three sources, all
 * collected in the shared mapNames list that MapsAdapter renders: exhibitor filter criteria loaded
 * through the LoaderManager in "FILTER" mode, map ids from BlockDataSource, and static names from
 * StaticMapsManager. onActivityCreated picks the source, and onDataChanged rebuilds the list when
 * block data arrives through the listener callback. A tap on a block map launches MapsActivity. A
 * tap on a static map opens a cached file from external storage or a web page, or starts
 * PdfDownloadTask, which saves the file and then opens it. onResume and onPause also run a
 * rotating sponsor banner.
 */
package com.dranovio.attendee.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.MapsActivity;
import com.dranovio.attendee.OpenPDFActivity;
import com.dranovio.attendee.OpenWebViewActivity;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.StaticMapsManager;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.sync2.ExhibitorFilterSync;
import com.dranovio.attendee.sync2.WebServiceBase;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the callback for the single cursor loader (id -1) used in filter mode, and as the
 * BlockDataSource listener whose onDataChanged rebuilds the list after block data loads.
 */
public final class MapsListFragment extends Fragment implements LoaderManager.LoaderCallbacks, BlockDataSource.BlockDataListener {

    /**
     * Backs MapsAdapter, so an adapter position is an index here. Outside filter mode, block map
     * ids are added first and static names after them, and the click handler relies on that order
     * when it maps a position to a static target.
     */
    private List<String> mapNames = new ArrayList<String>();
    private ListView mapsListView = null;
    /**
     * Created anew for each static-map download in the click handler. PdfDownloadTask shows,
     * updates and dismisses whichever dialog this field points to at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * The sponsor most recently returned by SponsorManager.nextSponsor(). Each rotation tick
     * replaces it, and a click on the banner hands the current value to HomeActivity.
     */
    protected AdBanner adBanner;
    ImageView adImageView = null;
    /**
     * Non-null only between the scheduling in onResume and the cancel in onPause. While it is set,
     * onResume returns early.
     */
    private Timer rotationTimer;
    /**
     * Posted to adImageView on every timer tick so the banner swap runs on the UI thread.
     */
    Runnable bannerUpdater = null;
    ProgressBar progressBar;
    /**
     * Set from the arguments in filter mode before the loader starts, because onCreateLoader
     * builds its query URI from it.
     */
    private String filterMasterUid;
    /**
     * Either "FILTER" or any other value. It defaults to "ALL", and only "FILTER" is tested for.
     */
    private String mapsType;
    /**
     * Refilled on each click with the keys of boothsByMapId. Its size is used as the offset from a
     * list position to a static target index.
     */
    private List<String> loadedMapNames = new ArrayList<String>();
    private String displayName;
    /**
     * Set in onActivityCreated and onDataChanged. It makes the click handler look up static
     * targets by name instead of by position.
     */
    boolean isFilter;

    /**
     * Only inflates the layout and keeps the views. Filling the list waits until
     * onActivityCreated, when the arguments and the data sources are checked.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.maps_view, container, false);
        mapsListView = (ListView) view.findViewById(R.id.maps_list_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_maps);
        adImageView = (ImageView) view.findViewById(R.id.ad_imageview);

        return view;
    }

    @Override
    public final Loader onCreateLoader(int id, Bundle args) {

        // Only loader id -1 is built. It queries the filter criteria for filterMasterUid, so that
        // field must be set before initLoader or restartLoader is called. Any other id gets null.
        if (id == -1) {
            return new CursorLoader(getActivity(), AttendeeContract.ExhibitorFilterCriteriaContract.buildUidUri(filterMasterUid), AttendeeContract.ExhibitorFilterCriteriaColumns.PROJECTION, null, null, null);
        }
        return null;

    }

    @Override
    public final void onLoadFinished(Loader loader, Object data) {

        // Only the filter loader (-1) is handled. Results for other ids are ignored.
        switch (loader.getId()) {
            case -1:
                Cursor cursor = (Cursor) data;
                // Fills mapNames with one name per row. When nothing comes back and
                // ExhibitorFilterSync.isSyncComplete() is false, the spinner stays up. Otherwise
                // the view is left unchanged.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    // Cleared only when rows exist, so an empty result keeps any names already
                    // shown.
                    mapNames.clear();
                    do {
                        mapNames.add(cursor.getString(cursor.getColumnIndex("name")));
                    } while (cursor.moveToNext());
                    progressBar.setVisibility(View.GONE);
                    mapsListView.setVisibility(View.VISIBLE);
                    mapsListView.setAdapter(new MapsAdapter());
                    // The selector is set each time a new adapter is installed so that rows keep
                    // the action-bar press highlight.
                    mapsListView.setSelector(getResources().getDrawable(R.drawable.actionbar_item_background));

                } else if (!ExhibitorFilterSync.isSyncComplete()) {
                    progressBar.setVisibility(View.VISIBLE);
                    mapsListView.setVisibility(View.GONE);
                }

                // The cursor belongs to the loader, which closes it.
                break;
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached because the click handler passes it to MapsActivity as the DISPLAY_NAME extra.
        displayName = getArguments().getString("DISPLAY_NAME");
    }

    @Override
    public final void onStart() {
        String displayName = getArguments().getString("DISPLAY_NAME");
        // The screen name is read again from the arguments and reported on every start, not only
        // on creation.
        AnalyticsEvents.sendScreenName(displayName);
        super.onStart();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Matches the landscape scale type that onConfigurationChanged applies later. Portrait
        // keeps the layout's own scale type until a configuration change occurs.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // The cast assumes the host activity is HomeActivity. The current adBanner is handed over
        // first so that userClickAdBanner acts on the sponsor currently on screen.
        adImageView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((HomeActivity) getActivity()).setAdBanner(adBanner);
                ((HomeActivity) getActivity()).userClickAdBanner(v);
            }
        });
        mapsType = getArguments().getString("type", "ALL");

        // The path of the server URL is the key under which WebActionRunner tracks the maps web
        // action's status.
        String mapServicePath = ServerConfig.getInstance().serverUrl.getPath();

        // An instant sync is requested only when that action is still pending and block data is
        // not yet enabled. The boolean extra tells SyncHelper that the maps list action should
        // run.
        if ((WebActionRunner.getInstance().getStatus(mapServicePath) == WebServiceBase.STATUS_PENDING) && !BlockDataSource.getInstance().enabled) {
            Bundle extras = new Bundle();
            extras.putBoolean("com.dranovio.attendee.EXTRA_SYNC_MAPS_LIST_WEBACTION", true);
            SyncHelper.requestInstantRefresh(extras);
        }

        // check if there is a live map data from block server and restore it
        BlockDataSource blockDataSource = BlockDataSource.getInstance();
        URL blockServer = ServerConfig.getInstance().serverUrl;

        Log.e("MapsList", "^^^ blockDataSource.isDataLoaded():  " + blockDataSource.enabled);

        // Cleared so that names from an earlier call are not duplicated when the sources below are
        // appended.
        mapNames.clear();
        mapNames.size();

        // Registering as listener lets onDataChanged rebuild the list once block data arrives;
        // until then only the spinner shows, except offline outside filter mode (see below).
        if (!blockDataSource.enabled) {
            blockDataSource.listener = this;
            progressBar.setVisibility(View.VISIBLE);
            mapsListView.setVisibility(View.GONE);
        }

        // Filter mode lists criteria names from the content provider instead of block and static
        // maps.
        if (mapsType.equals("FILTER")) {
            isFilter = true;
            filterMasterUid = getArguments().getString("filterMasterUid");
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    Loader loader = getLoaderManager().getLoader(-1);
                    // An existing, unreset loader is restarted so that its query uses the
                    // filterMasterUid just read. Otherwise a new one is created. forceLoad starts
                    // the query right away in both cases.
                    if ((loader != null) && !loader.isReset()) {
                        getLoaderManager().restartLoader(-1, null, this).forceLoad();
                    } else {
                        getLoaderManager().initLoader(-1, null, this).forceLoad();
                    }
                }
            }
        } else {
            isFilter = false;
            if (blockDataSource.enabled) {
                // Block data enabled but no booths: the "no maps" label shows only if there are no
                // static names either.
                if (blockDataSource.boothsByMapId.size() > 0) {

                    // Block map ids go first, in the order getMapIdsByBoothCount returns them.
                    List<String> mapsByBoothCount = blockDataSource.getMapIdsByBoothCount();
                    mapNames.addAll(mapsByBoothCount);

                    progressBar.setVisibility(View.GONE);
                    mapsListView.setVisibility(View.VISIBLE);
                    mapsListView.setAdapter(new MapsAdapter());
                    mapsListView.setSelector(getResources().getDrawable(R.drawable.actionbar_item_background));
                } else {
                    TextView noMapsFound = (TextView) this.getView().findViewById(R.id.no_maps_label);
                    if (mapNames.size() > 0 || !StaticMapsManager.getInstance().getMapNames().isEmpty()) {
                        noMapsFound.setVisibility(View.GONE);
                    } else {
                        noMapsFound.setVisibility(View.VISIBLE);
                    }
                }
            } else if (AttendeeApp.isNetworkAvailable() && blockServer != null && blockServer.getHost() != null && !blockServer.getHost().equals("")) {
                blockDataSource.listener = this;
                progressBar.setVisibility(View.VISIBLE);
                mapsListView.setVisibility(View.GONE);
            } else {
                // Offline or without a host: the list shows at once with static names only.
                progressBar.setVisibility(View.GONE);
                mapsListView.setVisibility(View.VISIBLE);
            }

            // Static names are appended after any block ids. Both the position offset in the click
            // handler and the auto-open logic in onDataChanged depend on this order.
            mapNames.addAll(StaticMapsManager.getInstance().getMapNames());
            // In the enabled-with-booths case, this replaces the adapter set above so the static
            // names appear as well.
            mapsListView.setAdapter(new MapsAdapter());
        }

        Log.e("MapsList:", mapNames.size() + "***");
        mapsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BlockDataSource blockDataSource = BlockDataSource.getInstance();
                loadedMapNames.clear();
                // The snapshot is taken at click time, so its size reflects block data as it is
                // now, not when the list was built.
                loadedMapNames.addAll(blockDataSource.boothsByMapId.keySet());
                final String mapName = mapNames.get(position);

                // Names absent from the static list are treated as block maps. MapsActivity is
                // launched only while the block source is enabled. An unknown id shows a toast.
                if (!StaticMapsManager.getInstance().getMapNames().contains(mapName)) {
                    if (blockDataSource.getMapIds().contains(mapName)) {
                        Intent intent = new Intent(getContext(), MapsActivity.class);
                        intent.putExtra("MAP_NAME", mapName);
                        intent.putExtra("DISPLAY_NAME", displayName);
                        intent.putExtra("MAPS_COUNT", mapNames.size());
                        if (blockDataSource.enabled) {
                            startActivity(intent);
                        }
                    } else {
                        Toast.makeText(getActivity(), "Map not found!", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    String mapTarget;

                    // In filter mode, positions index criteria names, not static maps, so the
                    // target is found by matching the name. For example, with static names [A, B,
                    // C], tapping B gives index 1, and an unmatched name gives 0.
                    if (isFilter) {
                        int index = 0;
                        boolean found = false;
                        for (String l : StaticMapsManager.getInstance().getMapNames()) {
                            if (l.equals(mapName)) {
                                found = true;
                                break;
                            } else {
                                index++;
                            }
                        }
                        // fall back to the first target when the name is not listed
                        if (!found) {
                            index = 0;
                        }

                        mapTarget = StaticMapsManager.getInstance().getMapTargets().get(index);
                    } else {
                        // Static targets follow the block entries in mapNames. For example, with 3
                        // boothsByMapId keys, position 4 maps to static target index 1.
                        mapTarget = StaticMapsManager.getInstance().getMapTargets().get(position - loadedMapNames.size());
                    }

                    String tempMapURL = mapTarget;
                    // Takes the text after the last '/'. For example, a target ending in
                    // /maps/hall.pdf yields hall.pdf.
                    String fileName = tempMapURL.substring(tempMapURL.lastIndexOf('/') + 1, tempMapURL.length());
                    // A folder named after app_name under external storage. downloadPdf writes to
                    // this same path, and onCancelled deletes from it.
                    String filePath = File.separatorChar + getString(R.string.app_name) + File.separatorChar + fileName;
                    File file = new File(Environment.getExternalStorageDirectory(), filePath);

                    String local_map_path = "";
                    if (file.exists()) {
                        // A zero-length file is not treated as a cached copy, so the target is
                        // downloaded again.
                        if (file.length() > 0) {
                            local_map_path = file.getAbsolutePath();
                        }
                    }

                    // Opens immediately when a cached copy exists, or when the target does not end
                    // in pdf, png or jpg. Those checks are case-sensitive, so a target ending in
                    // PDF takes the web-view branch.
                    if (!TextUtils.isEmpty(local_map_path) || ((!mapTarget.endsWith("pdf")) && (!mapTarget.endsWith("png")) && (!mapTarget.endsWith("jpg")))) {

                        if (mapTarget.endsWith("pdf")) {
                            Log.d("MapsListFragment", "Loading Local Cache : " + local_map_path);
                            Intent intent = new Intent(getActivity(), OpenPDFActivity.class);
                            // The remote URL goes in as the data, and the local path, which is
                            // empty when nothing is cached, goes in as an extra.
                            intent.setDataAndType(Uri.parse(mapTarget), "application/pdf");
                            intent.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", local_map_path);
                            startActivity(intent);
                        } else if (mapTarget.endsWith("png") || mapTarget.endsWith("jpg")) {
                            Log.d("MapsListFragment", "Loading Local Cache : " + local_map_path);
                            Intent intent = new Intent(getActivity(), OpenWebViewActivity.class);
                            // Images open in the web view from the local file. The "address" extra
                            // carries the remote target.
                            intent.putExtra("URL", "file:///" + local_map_path);
                            intent.putExtra("TITLE", mapName);
                            intent.putExtra("address", mapTarget);
                            startActivity(intent);
                        } else {
                            // Any other target, such as a web page, is loaded straight from its
                            // URL.
                            Intent intent = new Intent(getContext(), OpenWebViewActivity.class);
                            intent.putExtra("URL", mapTarget);
                            intent.putExtra("TITLE", mapName);
                            startActivity(intent);
                        }

                    } else {
                        // Only configured here. PdfDownloadTask shows it in onPreExecute. It stays
                        // indeterminate until the first progress update arrives.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("Downloading PDF..");
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setCancelable(true);
                        final PdfDownloadTask task = new PdfDownloadTask(getActivity());
                        task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new String[]{mapTarget});
                        Log.d("MapsListFragment", "::Maps Download URL::" + mapTarget);
                        // Cancelling the dialog, or dismissing it by any route, calls cancel on
                        // the task, which downloadPdf checks between chunks.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                task.cancel();
                            }
                        });
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                task.cancel();
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Called by BlockDataSource through the listener registered in onActivityCreated. The call may
     * come from a thread other than the UI thread, so the work below is posted to it.
     */
    @Override
    public void onDataChanged() {

        // Work is posted with runOnUiThread because it touches views. Nothing happens when getActivity()
        // returns null.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public final void run() {
                    // Hidden first so that the spinner is gone even if nothing below produces a
                    // list.
                    progressBar.setVisibility(View.GONE);

                    if (mapsType.equals("FILTER")) {

                        isFilter = true;
                        // The uid is read again from the arguments instead of using
                        // filterMasterUid, so this also works before onActivityCreated has set
                        // that field.
                        String filterUid = getArguments().getString("filterMasterUid");

                        // A synchronous query on the calling UI thread. mapNames is cleared before
                        // the names are appended.
                        Cursor dataCursor = AttendeeApp.getAppContext().getContentResolver()
                                .query(AttendeeContract
                                                .ExhibitorFilterCriteriaContract
                                                .buildUidUri(filterUid),
                                        AttendeeContract
                                                .ExhibitorFilterCriteriaColumns.PROJECTION, null, null, null);

                        if (dataCursor != null && dataCursor.getCount() > 0 && dataCursor.moveToFirst()) {
                            mapNames.clear();
                            do {
                                mapNames.add(dataCursor
                                        .getString(dataCursor
                                                .getColumnIndex("name")));
                            } while (dataCursor.moveToNext());

                            progressBar.setVisibility(View.GONE);
                            mapsListView.setVisibility(View.VISIBLE);
                            mapsListView.setAdapter(new MapsAdapter());
                            mapsListView.setSelector(getResources().getDrawable(R.drawable.actionbar_item_background));
                        }

                        if (dataCursor != null) {
                            // Closed here because this cursor comes from a direct query and is not
                            // owned by a loader.
                            dataCursor.close();
                        }

                        // The toast reports names still missing after the query, including names
                        // left empty from an earlier pass.
                        if (mapNames.size() == 0) {
                            Toast.makeText(getActivity(), "Maps data not yet loaded", Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        BlockDataSource blockDataSource = BlockDataSource.getInstance();
                        // Unregistered first so that later data changes no longer rebuild this
                        // list.
                        blockDataSource.listener = null;
                        mapNames.clear();
                        List<String> mapsByBoothCount = blockDataSource.getMapIdsByBoothCount();
                        mapNames.addAll(mapsByBoothCount);
                        // Remembers how many entries are block ids before the static names are
                        // appended.
                        int mapCount = mapNames.size();
                        mapNames.addAll(StaticMapsManager.getInstance().getMapNames());
                        mapsListView.setVisibility(View.VISIBLE);
                        mapsListView.setAdapter(new MapsAdapter());

                        // A single entry opens automatically. One block map and no static maps
                        // gives mapCount 1 and launches MapsActivity. Zero block maps and one
                        // static map launches OpenPDFActivity with the first static target as its
                        // PDF URI.
                        if (mapNames.size() == 1) {
                            String mapName = mapNames.get(0);
                            if (mapCount == 1) {
                                Intent intent = new Intent(getContext(), MapsActivity.class);
                                intent.putExtra("MAPS_COUNT", mapNames.size());
                                intent.putExtra("MAP_NAME", mapName);
                                startActivity(intent);
                            } else {
                                Intent i = new Intent(getContext(), OpenPDFActivity.class);
                                i.setDataAndType(Uri.parse(StaticMapsManager.getInstance().getMapTargets().get(0)), "application/pdf");
                                i.putExtra("IS_SHOW_MAPS", true);
                                i.putExtra("MAPS_COUNT", 1);
                                startActivity(i);
                            }
                        }

                        // The label shows only when neither source produced a name.
                        TextView noMapsFound = (TextView) MapsListFragment.this.getView().findViewById(R.id.no_maps_label);
                        if (mapNames.size() > 0) {
                            noMapsFound.setVisibility(View.GONE);
                        } else {
                            noMapsFound.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Downloads one static map target on a background thread. onPreExecute takes a wake lock and
     * shows the dialog, doInBackground calls downloadPdf, progress is reported as a percentage,
     * and the result is then opened in onPostExecute or the partial file is deleted in
     * onCancelled.
     */
    private final class PdfDownloadTask extends BackgroundTask {

        private Context context;
        private PowerManager.WakeLock wakeLock;
        /**
         * Set inside downloadPdf. onPostExecute and onCancelled read it later to rebuild the URI
         * and the file path.
         */
        private String url;

        public PdfDownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns the saved file's absolute path on success, a message starting with "Server
         * returned HTTP" or "Error:" on failure, and null when cancelled during the copy.
         */
        private String downloadPdf(String... sUrl) {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            String result = null;

            try {
                // Stored in the field before the local URL variable shadows the name, so the
                // callbacks can reach it.
                url = sUrl[0];
                URL url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // For example, a 404 response yields "Server returned HTTP 404 Not Found". No
                    // file is written in that case.
                    result = "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                } else {
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();

                    File dirPath = Environment.getExternalStorageDirectory();
                    File dir = new File(dirPath, File.separatorChar + context.getString(R.string.app_name));
                    // The same path the click handler checks for a cached copy: the text after the
                    // last '/' of the URL, inside the app_name folder.
                    String path = File.separatorChar + context.getString(R.string.app_name) + File.separatorChar + sUrl[0].substring(sUrl[0].lastIndexOf('/') + 1, sUrl[0].length());
                    File file = new File(dirPath, path);
                    Log.d("MapsListFragment", "::pdfFilePath:" + path);
                    if (!file.exists()) {
                        try {
                            // createNewFile throws IOException when the parent folder is missing.
                            // The folder is then created, and one more attempt is made before
                            // giving up with an error string.
                            file.createNewFile();
                        } catch (IOException ex_createfile) {
                            dir.mkdirs();
                            try {
                                file.createNewFile();
                            } catch (Exception e) {
                                result = "Error:" + e.toString();
                                return result;
                            }
                        }
                    }
                    // Opening the stream truncates any earlier partial file before the new bytes
                    // are written.
                    output = new FileOutputStream(file);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Cancellation is polled once per 4096-byte chunk, so a stop request takes
                        // effect after the current read returns.
                        if (this.cancelled.get()) {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                        {
                            // total is a long, so total * 100 does not overflow for large files.
                            // For example, 2048 of 8192 bytes gives 25.
                            publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                        }
                        output.write(data, 0, count);
                    }
                    result = file.getAbsolutePath();
                }

            } catch (Exception e) {
                // Any exception, including a malformed URL or an I/O failure, becomes an "Error:"
                // string instead of propagating.
                result = "Error:" + e.toString();
            } finally {
                // Both streams are closed in finally on every path, and close failures are ignored
                // so that the connection is still disconnected.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because the click handler passes a String array of length one.
            return downloadPdf((String[]) params);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the download. It is released in
            // onPostExecute.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object result) {
            String resultstr = (String) result;
            // The wake lock is released and the dialog dismissed before the result is examined.
            // Dismissing the dialog also fires its dismiss listener.
            wakeLock.release();
            progressDialog.dismiss();
            Intent i;
            // Results are told apart only by their text. Error text that happens to end in pdf
            // still takes this branch: the user sees a toast, then OpenPDFActivity opens with only
            // the remote URL.
            if (resultstr.endsWith("pdf")) {
                i = new Intent(MapsListFragment.this.getActivity(), OpenPDFActivity.class);
                i.setDataAndType(Uri.parse(url), "application/pdf");
                if (resultstr.contains("Error:")) {
                    Toast.makeText(context, "Download error: " + resultstr, Toast.LENGTH_LONG).show();
                } else {
                    i.putExtra("com.dranovio.attendee.EXTRA_PATH_IN_SD", resultstr);
                    Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
                }
            } else if (resultstr.startsWith("Error:") || resultstr.startsWith("Server returned HTTP")) {
                Toast.makeText(context, "Download error: " + resultstr, Toast.LENGTH_LONG).show();
                return;
            } else {
                // Any other successful path is taken to be an image and shown from the local file
                // with an empty title and address.
                i = new Intent(MapsListFragment.this.getActivity(), OpenWebViewActivity.class);
                i.putExtra("URL", "file:///" + resultstr);
                i.putExtra("TITLE", "");
                i.putExtra("address", "");
            }
            MapsListFragment.this.startActivity(i);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            String tempPdfURL = url;
            // Rebuilds the same file path that downloadPdf wrote to, from the stored URL.
            String fileName = tempPdfURL.substring(tempPdfURL.lastIndexOf('/') + 1, tempPdfURL.length());

            String filePath = File.separatorChar + MapsListFragment.this.getString(R.string.app_name) + File.separatorChar + fileName;

            File file = new File(Environment.getExternalStorageDirectory(), filePath);
            if (file.exists()) {
                file.delete();
                Log.e("PDF file deleted", "*****************");
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            Integer[] progress = (Integer[]) values;
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }
    }

    /**
     * Renders mapNames live, so callers replace the adapter after changing the list to refresh the
     * rows.
     */
    public final class MapsAdapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        public MapsAdapter() {
            // Uses the fragment's context, so the adapter must be built while the fragment is
            // attached.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final int getCount() {
            return mapNames.size();
        }

        @Override
        public final Object getItem(int position) {
            // Returns the position, not the name. Callers read the name from mapNames themselves.
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Recycled row views are reused, and only the label text and background are reset.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.maps_row_layout, null);
            }
            TextView txtLabel = (TextView) vi.findViewById(R.id.mapVenue_TextView);
            txtLabel.setText(mapNames.get(position));
            vi.setBackgroundResource(R.drawable.actionbar_item_background);
            return vi;

        }
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Landscape centers the banner inside its view. Portrait stretches it to fill. Other
        // orientations leave the scale type unchanged.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        SponsorManager.getInstance();
        // With no sponsor, the banner view is hidden and no timer is created.
        adBanner = SponsorManager.nextSponsor();
        if (adBanner != null) {
            // The period in milliseconds defaults to the resource value. A positive banner
            // timestamp overrides it, so a timestamp of 5000 rotates every 5000 ms.
            long duration = getResources().getInteger(R.integer.banner_rotation_duration);
            if (adBanner.timestamp > 0) {
                duration = adBanner.timestamp;
            }

            bannerUpdater = new Runnable() {
                @Override
                public void run() {
                    SponsorManager.getInstance();
                    adBanner = SponsorManager.nextSponsor();
                    updateAdBanner();
                }
            };

            // The Timer runs on its own thread, so each tick only posts bannerUpdater to the view
            // for the UI work.
            TimerTask rotationTask = new TimerTask() {
                @Override
                public void run() {
                    adImageView.post(bannerUpdater);
                }
            };
            SponsorManager.getInstance();
            // Rotation is scheduled only when there is more than one sponsor. If a timer already
            // exists, the method returns before updateAdBanner is called.
            if (SponsorManager.getSponsorCount() > 1) {
                if (rotationTimer != null) {
                    return;
                }
                rotationTimer = new Timer();
                // A delay of 0 makes the first tick run at once, which fetches the next sponsor
                // again right after the one chosen above.
                rotationTimer.schedule(rotationTask, 0, duration);
            }
            updateAdBanner();
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the banner view when there is no banner or getActivity() returns null.
     */
    final void updateAdBanner() {
        // Called on every rotation tick. It also runs after the fragment detaches, when
        // getActivity() is null, which is why that check is here.
        if (adBanner != null && getActivity() != null) {
            adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(adBanner.imageUrl, adImageView);
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }


    @Override
    public final void onPause() {
        super.onPause();

        // Clearing the runnable and cancelling the timer stop further rotation while the fragment
        // is paused.
        bannerUpdater = null;
        // Nulled after cancel so the next onResume() call creates a new timer instead of returning early.
        if (rotationTimer != null) {
            rotationTimer.cancel();
            rotationTimer = null;
        }
    }
}
