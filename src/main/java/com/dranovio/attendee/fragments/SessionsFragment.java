/*
 * Two loaders share one set of LoaderCallbacks: the banner loader's rows go to helper tasks, and
 * the session loader's cursor goes straight to SessionAdapter. Calendar changes are queued as
 * ContentProviderOperations in pendingOperations, which UI code fills and ScheduleUpdateTask
 * drains under the same lock before one applyBatch and a reload. filteredUids decides the session
 * query's selection, and each change to it needs startLoader(SESSIONS_LOADER) to take effect. The
 * ad banner is picked on resume and its timer is cancelled on pause.
 */
package com.dranovio.attendee.fragments;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.BaseToolbarActivity;
import com.dranovio.attendee.FilterActivity;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.calendar.CalendarListener;
import com.dranovio.attendee.model.ConnectionStore;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.model2.ResultListener;
import com.dranovio.attendee.model2.ServiceRequest;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.PopupManager;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;

/**
 * The session list of the "sessions" menu item. The SES_ banner categories are read first
 * (FontRowsLoader), then the sessions (CursorCloseCallback starts that loader). A session can be
 * added to or removed from the schedule through SessionAdditionFragment, whose request ends in
 * onComplete (EventStatusCallback), and added to or removed from the device calendar
 * (CalendarEventQueryCallback). An ad banner rotates at the bottom (ReloadRunnable,
 * PeriodicPostTask). The filter item opens FilterActivity for sessions; the sessions of the chosen
 * values are listed.
 */
public class SessionsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, CalendarListener, ResultListener {
    /**
     * Loader ids are negative and distinct; onLoadFinished tells the two apart by id and treats
     * any id other than BANNER_LOADER as sessions.
     */
    private static final int BANNER_LOADER = -1;
    static final int SESSIONS_LOADER = -4;
    /**
     * Matched in onActivityResult so that other results are ignored.
     */
    private static final int FILTER_REQUEST_CODE = 4444;

    final String logTag = "SessionsFragment";
    ContentResolver contentResolver;
    /**
     * Guarded by its own monitor: it is filled on the UI thread and drained by ScheduleUpdateTask
     * on a pool thread.
     */
    final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    final ConnectionStore bannerCategories = new ConnectionStore();
    SessionAdapter sessionAdapter;
    /**
     * The session whose schedule state was last changed, and its row once re-read.
     */
    String selectedUid;
    Cursor selectedCursor;
    boolean resumed;
    AlertDialogHelper activeDialog;
    AdBanner adBanner;
    ImageView adImageView;
    /**
     * Set in onResume only when a sponsor exists, and nulled in onPause.
     */
    Runnable bannerRunnable;
    /**
     * Non-null only while a rotation is scheduled; onResume checks it so a second resume does not
     * start a second timer.
     */
    private Timer bannerTimer;
    private TextView emptyView;
    /**
     * Passed to FilterActivity and replaced by its result, so the filter screen reopens with the
     * last choice.
     */
    ConnectionStore selectedFilters = new ConnectionStore();
    /**
     * The session uids of the chosen filter values, or null while no filter is chosen.
     */
    private ArrayList<String> filteredUids;

    /**
     * Shows the text stored under "toastMessage".
     */
    final Handler toastHandler = new Handler() {
        // A message that arrives after the fragment has left its activity is dropped.
        @Override
        public void handleMessage(Message msg) {
            if (getActivity() != null) {
                Toast toast = Toast.makeText(getActivity(), msg.getData().getString("toastMessage"), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sessions, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.sessions_recycler_view);
        emptyView = (TextView) view.findViewById(R.id.sessions_empty_text);
        adImageView = (ImageView) view.findViewById(R.id.sessions_ad_image_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sessionAdapter = new SessionAdapter(this);
        recyclerView.setAdapter(sessionAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context's resolver does not depend on the activity, so background
        // batches can keep using it.
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        String displayName = getArguments() != null ? getArguments().getString("DISPLAY_NAME") : null;
        if (!TextUtils.isEmpty(displayName) && getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).setToolbarTitle(displayName);
        }
        // Categories should be known before cards bind, since each card reads bannerCategories.
        startLoader(BANNER_LOADER);
    }

    /**
     * Starts the loader, or restarts it when it already exists.
     */
    final void startLoader(int id) {
        // A detached or finishing fragment must not touch its LoaderManager, so the call is
        // dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Loader<Cursor> loader = getLoaderManager().getLoader(id);
        // restartLoader discards the old loader's data and queries again, which picks up a changed
        // filteredUids; a missing or reset loader is created with initLoader.
        if (loader != null && !loader.isReset()) {
            getLoaderManager().restartLoader(id, null, this);
        } else {
            getLoaderManager().initLoader(id, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == BANNER_LOADER) {
            return new CursorLoader(getActivity(), AttendeeContract.FilterMasterContract.buildGroupUidUri(), AttendeeContract.FilterMasterColumns.PROJECTION,
                    " WHERE a.isBanner=1 AND a.type LIKE 'SES_%'", null, "sequence");
        }
        // Sessions marked hidden or excluded from the full list never appear, filtered or not.
        String selection = "excludeFromAllSessions=0 AND hidden=0";
        if (filteredUids != null) {
            // One placeholder per uid: three filtered uids give uid IN (?,?,?), with the uids
            // passed as arguments in the same order.
            selection += " AND uid IN (" + TextUtils.join(",", Collections.nCopies(filteredUids.size(), "?")) + ")";
        }
        return new CursorLoader(getActivity(), AttendeeContract.SessionContract.CONTENT_URI, AttendeeContract.SessionContract.PROJECTION,
                selection, filteredUids == null ? null : filteredUids.toArray(new String[0]), "dateTime, name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == BANNER_LOADER) {
            // FontRowsLoader reads the banner cursor off the UI thread, and CursorCloseCallback
            // then runs back on the UI thread with the same cursor.
            bolts.Task.callInBackground(new FontRowsLoader(this, cursor)).continueWith(new CursorCloseCallback(this, cursor), bolts.Task.UI_THREAD_EXECUTOR);
        } else {
            sessionAdapter.swapCursor(cursor);
            // The empty text shows for a null or zero-row cursor.
            emptyView.setVisibility(cursor == null || cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The banner loader's reset needs nothing here; only the adapter holds a session cursor
        // that must be let go.
        if (loader.getId() == SESSIONS_LOADER) {
            sessionAdapter.swapCursor(null);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.filter_menu_item).setVisible(true)
                .setIcon(filteredUids != null ? R.drawable.icon_actionbar_filter_reset_off : R.drawable.icon_actionbar_filter_off);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.filter_menu_item) {
            return super.onOptionsItemSelected(item);
        }
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("selectedFilters", selectedFilters);
        intent.putExtra("filterPageType", 2);
        startActivityForResult(intent, FILTER_REQUEST_CODE);
        return true;
    }

    /**
     * The filter screen's choice: the sessions of any chosen value are listed, all of them when
     * nothing is chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILTER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            selectedFilters = (ConnectionStore) data.getSerializableExtra("selectedFilters");
            // An empty choice resets to null, which removes the uid clause and lists all sessions;
            // otherwise the uids of every chosen value are gathered, with duplicates kept.
            filteredUids = selectedFilters.getEntries().isEmpty() ? null : new ArrayList<String>();
            for (ConnectionStore.ConnectionEntry entry : selectedFilters.getEntries().values()) {
                filteredUids.addAll(entry.getPendingConnections());
            }
            startLoader(SESSIONS_LOADER);
            // Redraws the menu so onPrepareOptionsMenu swaps the filter icon.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Offers adding the session to, or removing it from, the schedule.
     */
    final void openScheduleAction(String uid, String name) {
        // Remembered so onComplete knows which row to re-read when the dialog's request ends.
        selectedUid = uid;
        Bundle bundle = new Bundle();
        bundle.putString("SESSION_UID", uid);
        bundle.putString("MESSAGE_TITLE", name);
        PopupManager.getInstance(getChildFragmentManager(), this).show(PopupManager.DialogType.ADD_SESSION, bundle, null, PopupManager.currentDialogId);
    }

    /**
     * Offers adding the session to, or removing it from, the device calendar.
     */
    final void openCalendarAction(String uid) {
        // The row is read off the UI thread, and CalendarEventQueryCallback receives it on the UI
        // thread together with the uid.
        new CursorQuery(AttendeeContract.SessionContract.buildUidUri(uid), AttendeeContract.SessionContract.PROJECTION, null, null, null)
                .fetch().continueWith(new CalendarEventQueryCallback(this, uid), bolts.Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The schedule request of SessionAdditionFragment has ended: the session row is read again.
     */
    @Override
    public void onComplete(ServiceRequest request) {
        // With no remembered session there is no row to refresh.
        if (TextUtils.isEmpty(selectedUid)) {
            return;
        }
        new CursorQuery(AttendeeContract.SessionContract.buildUidUri(selectedUid), AttendeeContract.SessionContract.PROJECTION, null, null, null)
                .fetch().continueWith(new EventStatusCallback(this, request), bolts.Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Applies the queued row updates in the background, then reloads the list.
     */
    final void startUpdateApplyBatch() {
        new ScheduleUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final class ScheduleUpdateTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            ArrayList<ContentProviderOperation> batch;
            // Copying and clearing under the lock lets the UI thread keep queueing while the batch
            // runs; an operation added later waits for the next task.
            synchronized (pendingOperations) {
                batch = new ArrayList<>(pendingOperations);
                pendingOperations.clear();
            }
            if (!batch.isEmpty()) {
                try {
                    // Every queued update goes in one applyBatch call; if it throws, the error is
                    // only logged and those operations are gone, since the queue was already
                    // cleared.
                    contentResolver.applyBatch("com.dranovio.csattendee.e685a", batch);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
            // Notifying the session URI lets any loader or observer on it refresh, even when the
            // batch was empty.
            contentResolver.notifyChange(AttendeeContract.SessionContract.CONTENT_URI, null, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Back on the UI thread the list reloads through startLoader, which does nothing if
            // the activity has gone.
            startLoader(SESSIONS_LOADER);
        }
    }

    /**
     * Each call queues one update and starts its own task; two quick calls may both be applied by
     * the first task, leaving the second with an empty batch that still reloads.
     */
    private void setCalendarEventId(String uid, long calendarEventId) {
        ContentValues values = new ContentValues();
        values.put("calendarEventId", calendarEventId);
        synchronized (pendingOperations) {
            pendingOperations.add(ContentProviderOperation.newUpdate(AttendeeContract.SessionContract.buildUidUri(uid)).withValues(values).build());
        }
        startUpdateApplyBatch();
    }

    @Override
    public void onEventSaved(long eventId, String uid) {
        // The new event id is stored on the session, so its card shows the calendar action as set.
        setCalendarEventId(uid, eventId);
        Toast.makeText(getActivity(), R.string.toast_session_added_to_calendar, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveFailed() {
        Toast.makeText(getActivity(), R.string.toast_export_to_calendar_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEventDeleted(String uid) {
        // 0 clears the stored id, which SessionAdapter reads as not in the calendar.
        setCalendarEventId(uid, 0);
        Toast.makeText(getActivity(), R.string.toast_session_removed_from_calendar, Toast.LENGTH_SHORT).show();
    }

    final void updateAdBanner() {
        // With no sponsor, or once the fragment is detached, the ad view is hidden.
        if (adBanner == null || getActivity() == null) {
            adImageView.setVisibility(View.GONE);
        } else {
            adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(adBanner.imageUrl, adImageView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        adBanner = SponsorManager.getInstance().nextSponsor();
        if (adBanner != null) {
            // The resource value is the default period; a sponsor's positive timestamp replaces
            // it, so a timestamp of 8000 gives a period of 8000 ms.
            long rotationDurationMS = getResources().getInteger(R.integer.banner_rotation_duration);
            if (adBanner.timestamp > 0) {
                rotationDurationMS = adBanner.timestamp;
            }
            bannerRunnable = new ReloadRunnable(this);
            // Rotation is scheduled only with more than one sponsor, and the first tick comes one
            // period after resume.
            if (SponsorManager.getInstance().getSponsorCount() > 1 && bannerTimer == null) {
                bannerTimer = new Timer();
                bannerTimer.schedule(new PeriodicPostTask(this), rotationDurationMS, rotationDurationMS);
            }
        }
        updateAdBanner();
    }

    @Override
    public void onPause() {
        resumed = false;
        bannerRunnable = null;
        // Timer.cancel stops further ticks; a new timer is made on the next resume.
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
        super.onPause();
    }
}
