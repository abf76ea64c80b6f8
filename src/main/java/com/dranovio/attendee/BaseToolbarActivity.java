/*
 * Base activity for screens with a toolbar. It binds a custom two-line title view, tints the
 * status bar, navigation bar and action bar on Lollipop and later, and shows a progress spinner in
 * the menu while work runs. From onResume to onPause it listens for sync status changes and for
 * local start and finish update broadcasts, and each of these ends in
 * supportInvalidateOptionsMenu. onPrepareOptionsMenu then hides every item and shows only the
 * progress item, and only when ImageLoader.isUpdating() or the syncing flag is true. Subclasses
 * supply getLayoutResId, and the static getColumnValues helper turns one cursor column into a
 * list.
 */
package com.dranovio.attendee;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;

public abstract class BaseToolbarActivity extends BaseActivity {
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    /**
     * Custom title view. It is null when the layout has no R.id.toolbar_textview, and then the
     * toolbar is not set as the action bar either.
     */
    public TextView toolbarTextView;
    private MenuItem progressMenuItem;

    /**
     * Collects the given column from every row. A null or empty cursor gives an empty list. The
     * cursor is always closed after reading. A missing column makes
     * getString throw.
     */
    public static ArrayList<String> getColumnValues(String column, Cursor cursor) {
        ArrayList<String> results = new ArrayList<>();

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    // moveToFirst only rules out an empty cursor. Rows are then read by absolute
                    // position, so a three-row cursor yields the values at positions 0, 1 and 2,
                    // in that order.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        if (cursor.moveToPosition(i)) results.add(cursor.getString(cursor.getColumnIndex(column)));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Handle returned by addStatusChangeListener in onResume, kept so that onPause can remove the
     * same listener. It is null while paused.
     */
    private Object syncStatusHandle;
    /**
     * True while the sync account has an active or pending sync. It is combined with
     * ImageLoader.isUpdating() to decide whether the progress item shows.
     */
    private boolean syncing;

    private SyncStatusObserver syncStatusObserver = new SyncStatusObserver() {
        @Override
        public final void onStatusChanged(int which) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    boolean active, pending;

                    // An account with an empty name counts as not syncing, so the spinner is
                    // cleared.
                    if (TextUtils.isEmpty(GenericAccountService.getAccount().name)) {
                        setSyncing(false);
                    } else {
                        active = ContentResolver.isSyncActive(GenericAccountService.getAccount(), "com.dranovio.csattendee.e685a");
                        pending = ContentResolver.isSyncPending(GenericAccountService.getAccount(), "com.dranovio.csattendee.e685a");
                        // Either a running sync or a queued sync on the app's authority counts as
                        // syncing.
                        setSyncing(active || pending);
                    }

                }
            });
        }
    };

    public void refreshContent(String action) {
        // The action argument is not used here. The base behaviour only rebuilds the menu so that
        // the spinner state is read again.
        supportInvalidateOptionsMenu();
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Start and finish broadcasts both just rebuild the menu. Whether the spinner shows is
            // decided later, from ImageLoader.isUpdating() and the syncing flag.
            if (intent.getAction().equals("com.dranovio.attendee.NOTIFY_FINISHED_UPDATING")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        supportInvalidateOptionsMenu();
                    }
                });

            } else if (intent.getAction().equals("com.dranovio.attendee.NOTIFY_START_UPDATING")) {

                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        supportInvalidateOptionsMenu();
                    }
                });

            }

        }
    };

    public final void setSyncing(boolean syncing) {
        // The flag is stored before the menu rebuild is posted, so onPrepareOptionsMenu reads the
        // new value.
        this.syncing = syncing;
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    public final void setToolbarTitle(String title) {
        if (title != null && getSupportActionBar() != null) {
            // The action bar's own title is blanked so that the title shows only in the custom
            // text view. A null title or a missing action bar leaves both unchanged.
            getSupportActionBar().setTitle("");
            toolbarTextView.setText(title);
        }
    }

    public abstract int getLayoutResId();

    public final AppBarLayout getAppBarLayout() {
        // The view is looked up once and cached. A lookup that finds nothing is tried again on the
        // next call.
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        }
        return appBarLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These lookups run right after super.onCreate, so the content view must already be set by
        // then for them to find anything.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbarTextView = (TextView) findViewById(R.id.toolbar_textview);

        // The toolbar is passed to setSupportActionBar() only when the layout also has the title text view.
        if (toolbarTextView != null) {
            toolbarTextView.setEllipsize(TextUtils.TruncateAt.END);
            toolbarTextView.setMaxLines(2);

            setSupportActionBar(toolbar);

        }

        // Window bar colours exist only from Lollipop on. getSupportActionBar() must be non-null by this point.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Log.d("COLORCHANGE", "Change the color from CSAMenuActivity");
            getWindow().setNavigationBarColor(getResources().getColor(R.color.primary_color));
            getWindow().setStatusBarColor(getResources().getColor(R.color.primary_color));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_color)));
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.csattendee_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home counts as handled in every subclass except HomeActivity, which gets false.
                // Nothing else is done for it here.
                return !(this instanceof HomeActivity);
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes the registrations made in onResume, so the listeners are active only while the
        // activity is in the foreground.
        AttendeeApp.unregisterLocalReceiver(updateReceiver);

        if (syncStatusHandle != null) {
            ContentResolver.removeStatusChangeListener(syncStatusHandle);
            syncStatusHandle = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This is true only on API 14. The loop it guards hides the same items that the next loop
        // hides on every version.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(false);
                }
            }
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        // The progress item is read after every item was hidden, so it starts out invisible here.
        progressMenuItem = menu.findItem(R.id.progress_menu_item);

        ProgressBar progressBar = (ProgressBar) MenuItemCompat.getActionView(progressMenuItem);
        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.circular_progress_bar));

        // the progress item is the only one shown, while updating or syncing
        if (progressMenuItem.isVisible() != ImageLoader.isUpdating() || progressMenuItem.isVisible() != syncing) {
            // Because the item was just hidden, the test reduces to updating or syncing. For
            // example, not updating but syncing makes the item visible, and neither one leaves it
            // hidden.
            progressMenuItem.setVisible(ImageLoader.isUpdating() || syncing);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {

                ImageLoader.isUpdating();
                ImageLoader.isUpdating();

            }
        });

        supportInvalidateOptionsMenu();

        // Runs the observer once by hand, so that syncing matches the current state before the
        // first change callback arrives. Its argument is not read.
        syncStatusObserver.onStatusChanged(0);
        // Both active and pending changes are observed, matching the two checks the observer
        // makes.
        syncStatusHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE | ContentResolver.SYNC_OBSERVER_TYPE_PENDING, syncStatusObserver);

        // The filter covers exactly the two actions that updateReceiver handles.
        IntentFilter updateFilter = new IntentFilter("com.dranovio.attendee.NOTIFY_FINISHED_UPDATING");
        updateFilter.addAction("com.dranovio.attendee.NOTIFY_START_UPDATING");
        AttendeeApp.registerLocalReceiver(updateReceiver, updateFilter);

    }
}
