/*
 * Runs the main screen: a navigation drawer whose selected entry decides which fragment or
 * activity fills the content container. A selection moves from onItemSelected, which records
 * currentMenuItem and closes the drawer, to onDrawerClosed, which calls showMenuItem to build and
 * commit the matching fragment and record displayedMenuItem. A cursor loader over the user-config
 * table feeds onLoadFinished, which turns dated settings rows into AttendeeApp feature flags, and
 * a content observer restarts that loader when the table changes. Between onStart and onStop the
 * activity binds to MessengerService, sends it parcelled EventInfo messages and handles replies in
 * MessageHandler. onCreate also starts syncs, push registration, the edit-profile flow and a check
 * of the session cart.
 */
package com.dranovio.attendee;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dranovio.attendee.fragments.AboutAppFragment;
import com.dranovio.attendee.fragments.AboutShowFragment;
import com.dranovio.attendee.fragments.BriefcaseFragment;
import com.dranovio.attendee.fragments.ChatListFragment;
import com.dranovio.attendee.fragments.DashboardAdditionalFragment;
import com.dranovio.attendee.fragments.DemographicFilterFragment;
import com.dranovio.attendee.fragments.FeedFragment;
import com.dranovio.attendee.fragments.GamificationFragment;
import com.dranovio.attendee.fragments.MapsListFragment;
import com.dranovio.attendee.fragments.MessagesFragment;
import com.dranovio.attendee.fragments.MyScheduleFragment;
import com.dranovio.attendee.fragments.SessionsFragment;
import com.dranovio.attendee.fragments.SlideMenuFragment;
import com.dranovio.attendee.fragments.SocialMediaFragment;
import com.dranovio.attendee.fragments.SpeakerListFragment;
import com.dranovio.attendee.fragments.WebContentFragment;
import com.dranovio.attendee.model.EventInfo;
import com.dranovio.attendee.model.MenuItem2;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.GenericAccountService;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.attendee.sync2.UpdateCommunityWebAction;
import com.dranovio.attendee.sync2.WebServiceBase;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.ui.helpers.BlockDataSource;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.AttendeeListDbUpdater;
import com.dranovio.attendee.util.GcmRegistrationHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.attendee.util.TrackedCursor;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the loader callback for the user-config cursor and as the slide menu's listener for item
 * selection and refresh, so the menu fragment and the loader both report back into this activity.
 */
public class HomeActivity extends BaseToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        SlideMenuFragment.MenuItemListener, SlideMenuFragment.RefreshListener {

    private final int connectRequestCode = 100;
    /**
     * Request code for EditProfileActivity; onActivityResult compares against it to refresh push
     * registration and the slide menu's user info after the profile screen returns.
     */
    private final int editProfileRequestCode = 200;
    /**
     * The entry chosen most recently in the drawer; it is shown only when the drawer closes, so it
     * can differ from displayedMenuItem for a while.
     */
    MenuItem2 currentMenuItem;
    /**
     * The entry whose content was last built by showMenuItem. Comparing it with currentMenuItem
     * tells onDrawerClosed whether a new fragment is needed, and the permission callback reads it
     * to resume the community screen.
     */
    MenuItem2 displayedMenuItem;
    /**
     * The fragment last placed in the content container; onActivityResult forwards results to it,
     * and onLoadFinished refreshes it when it is a DemographicFilterFragment.
     */
    Fragment currentFragment;
    DrawerLayout drawerLayout;
    /**
     * Set by the service connection callbacks; sendToService sends only while this is true and
     * otherwise drops the message without an error.
     */
    boolean isBound;
    /**
     * True from a successful bindService in onStart until the matching unbind in onStop.
     */
    private boolean bindRequested;
    /**
     * Messenger wrapping the service binder, valid only while isBound is true; it is replaced on
     * every reconnect and cleared on disconnect.
     */
    Messenger serviceMessenger;
    ActionBarDrawerToggle drawerToggle;
    Ringtone notificationRingtone;
    /**
     * Set by the first back press and cleared 3000 ms later, so a second press within that window
     * finishes the activity.
     */
    private boolean exitPending;
    /**
     * Keeps the Bluetooth prompt to one launch per activity instance, even though onResume checks
     * for it on every resume.
     */
    private boolean bluetoothAlertShown;
    private Vibrator vibrator;
    private ContentResolver contentResolver;
    private ContentChangeObserver changeObserver;
    NavigationView slideMenuView;
    FrameLayout contentContainer;
    /**
     * Copied from the launching intent in onCreate, where a true value opens EditProfileActivity
     * with its cancel button disabled.
     */
    private boolean invokeEditProfile = false;
    /**
     * Title passed with the last drawer selection; the aboutshow case hands it to
     * AboutShowFragment as "showname".
     */
    String showName = "";
    /**
     * Local receiver registered in onResume and unregistered in onPause for the update start and
     * finish broadcasts.
     */
    private BroadcastReceiver updateReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() == "com.dranovio.attendee.NOTIFY_FINISHED_UPDATING") {

                // Invalidating the menu makes onPrepareOptionsMenu run again, which shows or hides
                // the refresh item depending on ImageLoader.isUpdating().
                supportInvalidateOptionsMenu();
            } else if (intent.getAction() == "com.dranovio.attendee.NOTIFY_START_UPDATING") {

                supportInvalidateOptionsMenu();
            }
        }

    };
    private boolean pendingFlag = false;
    /**
     * Bridges binding to the messaging service: a connection wraps the binder in a Messenger, and
     * a disconnection clears it so that sendToService stops sending.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // isBound must be set before sendToService is called on the next lines, because
            // sendToService checks it and would otherwise drop the first message.
            isBound = true;
            serviceMessenger = new Messenger(service);
            EventInfo eventInfoObj = new EventInfo("1213", "Test", "Test", "connection", 0, 0, "");
            // Sends message code 100 with a fixed EventInfo as soon as the binding is made;
            // replies come back through replyMessenger.
            sendToService(eventInfoObj, 100);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
            serviceMessenger = null;

        }
    };

    /**
     * Reply channel attached to every outgoing message. The no-argument Handler binds to the
     * looper of the thread that constructs the activity, which is the main thread, so replies are
     * handled where views can be touched.
     */
    Messenger replyMessenger = new Messenger(new MessageHandler());

    /**
     * Shows the community dashboard. initLoader runs first so that a fresh user-config load
     * reaches onLoadFinished, which then updates this fragment's tab titles and pager once
     * currentFragment holds it.
     */
    private void showDashboardFragment(MenuItem2 menuItem){

        initLoader();

        currentFragment = new DemographicFilterFragment();
        if(menuItem != null){
            // The title argument is attached only when a menu item is given; with null the
            // fragment gets no arguments.
            Bundle bundle = new Bundle();
            bundle.putString("HOME_TITLE", menuItem.displayName);
            currentFragment.setArguments(bundle);
        }

        // Every screen switch in this class uses replace with no back stack, so Back never walks
        // through earlier menu screens, and commitAllowingStateLoss lets the switch go through
        // even after the state has been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frameLayoutContainer, currentFragment)
                .disallowAddToBackStack()
                .commitAllowingStateLoss();
    }

    /**
     * Maps a menu item's identifier to the content it opens. Most cases replace the content
     * container with a fragment that carries the display name; some start another activity or only
     * show a dialog; identifiers not listed fall through to the additional-items handling in
     * default.
     */
    private void showMenuItem(MenuItem2 menuItem) {

        // Recorded before the switch, so identifiers that start an activity or do nothing, such as
        // express_reg, still count as displayed in later comparisons.
        displayedMenuItem = menuItem;

        final Bundle bundle = new Bundle();
        switch (menuItem.identifier) {
            case "chat": {

                // The messenger is started only when the loaded config enabled chat and an
                // attendee uid is known, which matches the checks in onLoadFinished and onResume.
                if(AttendeeApp.isChatEnabled() && AttendeeApp.getAttendeeUid() !=null ){
                    AttendeeApp.startMessenger();
                }

                // Message code 116 goes to the bound service; if the binding is not up yet,
                // sendToService drops it.
                EventInfo eventInfoObj = new EventInfo("1213", "Test", "Test", "connection", 0, 0, "");
                HomeActivity.this.sendToService(eventInfoObj, 116);

                currentFragment = new ChatListFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            case "feed": {
                currentFragment = new FeedFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            case "myschedule": {
                currentFragment = new MyScheduleFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            case "myexhibitors": {

                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment = new ExhibitorFragment();
                currentFragment.setArguments(bundle);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();

                break;
            }
            case "messages": {
                currentFragment = new MessagesFragment();
                Bundle messages = new Bundle();
                messages.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(messages);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            case "newproduct": {
                currentFragment = new ProductListFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            // The community dashboard needs storage write permission on API 23 and later; the
            // fragment is shown now only if the permission is already held, and otherwise from
            // onRequestPermissionsResult.
            case "appcommunity":


                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        // Both branches issue the same request with code 111, which
                        // onRequestPermissionsResult matches to show the dashboard after a grant.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(HomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ActivityCompat.requestPermissions(HomeActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    111);

                        } else {

                            ActivityCompat.requestPermissions(HomeActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    111);
                        }
                    } else {
                        // displayedMenuItem was set to menuItem at the top of this method, so this
                        // passes the same item as the branch below.
                        showDashboardFragment(displayedMenuItem);
                    }
                } else {
                    // Below API 23 permissions are granted at install time, so the dashboard is
                    // shown directly.
                    showDashboardFragment(menuItem);
                }



                break;

            // Picks the map screen from the number of maps available. Static maps come from
            // StaticMapsManager and booth maps from BlockDataSource; a single map opens straight
            // away, and anything else leads to a list or a filtered lookup.
            case "maps": {

                // The status of the web action for the server URL path decides whether map data is
                // still pending.
                String url = ServerConfig.getInstance().serverUrl.getPath();
                final int returnValue = WebActionRunner.getInstance().getStatus(url);
                boolean staticData = returnValue == WebServiceBase.STATUS_PENDING;
                boolean booth = !(BlockDataSource.getInstance().enabled);
                // An instant maps-list sync is requested only while that action is pending and
                // booth data is disabled, and the screen is still built from the data present now.
                if (staticData && booth) {
                    final Bundle syncExtras = new Bundle();
                    syncExtras.putBoolean("com.dranovio.attendee.EXTRA_SYNC_MAPS_LIST_WEBACTION", true);
                    SyncHelper.requestInstantRefresh(syncExtras);
                }

                BlockDataSource blockDataSource = BlockDataSource.getInstance();

                // Holds static map names first and then booth map ids, so index 0 is the static
                // map whenever exactly one static map exists.
                List<String> mapList = new ArrayList<>();
                mapList.addAll(StaticMapsManager.getInstance().getMapNames());
                int staticMapCount = mapList.size();

                // Booth maps join the list only when the block data source is enabled; otherwise
                // only static maps are counted.
                if (blockDataSource.enabled) {
                    mapList.addAll(blockDataSource.getMapIdsByBoothCount());
                }


                // The direct single-map path needs the item's type to be empty or "ALL"; typed
                // items go to the filtered path below even when one map exists.
                if (mapList.size() == 1 &&
                        (TextUtils.isEmpty(menuItem.type) || menuItem.type.equals("ALL"))) {
                    String mapName = mapList.get(0);
                    // Tells apart the two ways of having one map. For example, one static map and
                    // booth data disabled give size 1 with staticMapCount 1, so the static target
                    // opens; zero static maps and one booth map give staticMapCount 0, so
                    // MapsFragment opens that booth map.
                    if (staticMapCount == 1) {

                        String url2 = StaticMapsManager.getInstance().getMapTargets().get(0);

                        // A target ending in "pdf" opens in the PDF fragment; any other target
                        // loads as web content titled with the map's name.
                        if (url2.endsWith("pdf")) {
                            Uri boothMapUri = Uri.parse(StaticMapsManager.getInstance().getMapTargets().get(0));
                            currentFragment = OpenPdfFragment.newInstance(boothMapUri, "");
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.frameLayoutContainer, currentFragment)
                                    .disallowAddToBackStack()
                                    .commitAllowingStateLoss();
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putString("DISPLAY_NAME", mapName);


                            currentFragment = WebContentFragment.newInstance(StaticMapsManager.getInstance().getMapTargets().get(0), bundle1);


                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.frameLayoutContainer, currentFragment)
                                    .disallowAddToBackStack()
                                    .commitAllowingStateLoss();

                        }


                    } else {
                        // The single booth map is passed as MAP_NAME with MAPS_COUNT 1, so
                        // MapsFragment can open it without a list.
                        currentFragment = new MapsFragment();
                        Bundle maps = new Bundle();
                        maps.putString("DISPLAY_NAME", menuItem.displayName);
                        maps.putInt("MAPS_COUNT", 1);
                        maps.putString("MAP_NAME", mapName);
                        currentFragment.setArguments(maps);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frameLayoutContainer, currentFragment)
                                .disallowAddToBackStack()
                                .commitAllowingStateLoss();
                    }

                } else {
                    // The list is cleared so that it holds only the filter-criteria names gathered
                    // below; with no filterMasterUid it stays empty and the list fragment is
                    // shown.
                    mapList.clear();
                    if (!TextUtils.isEmpty(menuItem.filterMasterUid)) {
                        final String filterMasterUid = menuItem.filterMasterUid;
                        // Loads the map names of the filter criteria in the background and waits for them
                        bolts.Task task = bolts.Task.callInBackground(new Callable<Object>() {
                            @Override
                            public Object call() {
                                // Runs on a background thread and adds the "name" column of every
                                // filter-criteria row for this uid to mapList, closing the cursor
                                // whether or not rows came back.
                                Cursor cursor = contentResolver.query(AttendeeContract.ExhibitorFilterCriteriaContract.buildUidUri(filterMasterUid),
                                        AttendeeContract.ExhibitorFilterCriteriaColumns.PROJECTION, null, null, null);
                                if (cursor != null && cursor.getCount() > 0) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            mapList.add(cursor.getString(cursor.getColumnIndex("name")));
                                        } while (cursor.moveToNext());

                                    }
                                }
                                if (cursor != null)
                                    cursor.close();
                                return null;
                            }
                        });
                        try {
                            // Blocks the calling thread for up to one minute until the query
                            // finishes, so mapList is filled before its size is read below; an
                            // interrupt is only logged, and whatever was collected is used.
                            boolean completed = task.waitForCompletion(1L, TimeUnit.MINUTES);
                            if (completed && task.isCompleted()) {
                                Log.e("HomeAct-", "**** map Task has completed: " + mapList.size());
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    int pageCounter = StaticMapsManager.getInstance().getMapTargets().size();

                    // Exactly one filtered name opens MapsFragment on that map.
                    if (mapList.size() == 1) {
                        if (mapList.size() == 1) {
                            currentFragment = new MapsFragment();
                            Bundle maps = new Bundle();
                            maps.putString("DISPLAY_NAME", menuItem.displayName);
                            maps.putInt("MAPS_COUNT", 1);
                            maps.putString("MAP_NAME", mapList.get(0));
                            currentFragment.setArguments(maps);
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.frameLayoutContainer, currentFragment)
                                    .disallowAddToBackStack()
                                    .commitAllowingStateLoss();
                        } else if (pageCounter == 1) {
                            String targetUrl = StaticMapsManager.getInstance().getMapTargets().get(0);
                            if (targetUrl.endsWith("pdf")) {
                                Uri boothMapUri = Uri.parse(targetUrl);
                                currentFragment = OpenPdfFragment.newInstance(boothMapUri, "");
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.frameLayoutContainer, currentFragment)
                                        .disallowAddToBackStack()
                                        .commitAllowingStateLoss();
                            } else {
                                bundle.putString("DISPLAY_NAME", StaticMapsManager.getInstance().getMapNames().get(0));
                                currentFragment = WebContentFragment.newInstance(targetUrl, bundle);
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.frameLayoutContainer, currentFragment)
                                        .disallowAddToBackStack()
                                        .commitAllowingStateLoss();
                            }
                        }

                    } else {
                        // Zero or several names open the maps list, which receives the item's type
                        // and filterMasterUid to do its own filtering.
                        currentFragment = new MapsListFragment();

                        Bundle mapListFlagBundle = new Bundle();
                        mapListFlagBundle.putString("DISPLAY_NAME", menuItem.displayName);
                        mapListFlagBundle.putString("type", menuItem.type);
                        mapListFlagBundle.putString("filterMasterUid", menuItem.filterMasterUid);

                        currentFragment.setArguments(mapListFlagBundle);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frameLayoutContainer, currentFragment)
                                .disallowAddToBackStack()
                                .commitAllowingStateLoss();
                    }
                }

                break;
            }
            case "sessions": {
                currentFragment = new SessionsFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();


                break;
            }
            case "speakers": {
                currentFragment = new SpeakerListFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            case "gamification": {

                currentFragment = new GamificationFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);

                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            // Scanning for exhibitors has two forms: an item carrying the fixed label checked
            // below hands off to a separate exhibitor app, and every other label opens the in-app
            // CaptureActivity. Guests get the login prompt in both forms.
            case "scan_exhibitor":

                // The exact display name string selects the external-app path; a label that
                // differs in any way takes the CaptureActivity path.
                if (menuItem.displayName.equals("CompuLead Smart")) {

                    if (AttendeeApp.isLoggedIn()) {
                        // When the exhibitor app is installed, its launcher intent is started;
                        // getLaunchIntentForPackage can return null, and then nothing happens.
                        if (ImageLoader.isAppInstalled(HomeActivity.this)) {

                            Intent intent = getPackageManager().getLaunchIntentForPackage("com.dranovio.exhibitor");

                            if (intent != null){

                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                startActivity(intent);
                            }
                        } else {
                            // When the exhibitor app is missing, a cancelable dialog offers to
                            // download it; Cancel only dismisses.
                            String title = getResources().getString(R.string.download_compulead_title);
                            String msg = getResources().getString(R.string.download_compulead_msg);
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                            builder.setTitle(title);
                            builder.setMessage(msg);
                            builder.setCancelable(true);
                            builder.setPositiveButton("Download",
                                    new DialogInterface.OnClickListener() {

                                        // Always false, so the store page is opened
                                        private boolean openPurchaseWebView = false;

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (openPurchaseWebView) {

                                                String purchaseURL = getResources().getString(R.string.purchaseURL);
                                                String eventID = ServerConfig.getInstance().eventId;
                                                String loginID = AttendeeApp.getExhibUser();
                                                String password = AttendeeApp.getExhibPassword();

                                                final String strQueryString = "?evt_uid=" + eventID + "&exhib_login=" + loginID + "&exhib_pwd=" + password;
                                                String url = purchaseURL + strQueryString;

                                                String title = "Example Vendor";
                                                Intent intent = new Intent(getApplicationContext(), OpenWebViewActivity.class);
                                                intent.putExtra("URL", url);
                                                intent.putExtra("TITLE", title);
                                                startActivityForResult(intent, 100);
                                            } else {
                                                // The market: scheme opens the store app; if no
                                                // activity handles it, ActivityNotFoundException
                                                // leads to the same listing opened over https in a
                                                // browser.
                                                try {
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("market://details?id="
                                                                    + "com.dranovio.exhibitor")));
                                                } catch (android.content.ActivityNotFoundException anfe) {
                                                    startActivity(new Intent(
                                                            Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id="
                                                                    + "com.dranovio.exhibitor")));
                                                }
                                            }
                                        }
                                    });
                            builder.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        // Hands the guest-login title, message and login/cancel labels to
                        // AlertDialogHelper instead of opening the scanner for a user who is not
                        // logged in.
                        new AlertDialogHelper(this, 0, null, R.string.guest_login_title, R
                                .string.guest_login_message, "", 0,
                                R.string.login, R.string.cancel_button_text, null, null);
                    }
                } else {
                    if (AttendeeApp.isLoggedIn()) {
                        Intent intent = new Intent(HomeActivity.this,
                                CaptureActivity.class);
                        intent.putExtra("HOME_TITLE", menuItem.displayName);
                        startActivity(intent);
                    } else {
                        new AlertDialogHelper(this, 0, null, R.string.guest_login_title, R
                                .string.guest_login_message, "", 0,
                                R.string.login, R.string.cancel_button_text, null, null);
                    }
                }
                break;
            // The same scanner as exhibitor scanning, with the "scan_session" extra set to true so
            // CaptureActivity can tell the two modes apart.
            case "scan_session":
                if (AttendeeApp.isLoggedIn()) {
                    Intent intent = new Intent(HomeActivity.this,
                            CaptureActivity.class);
                    intent.putExtra("HOME_TITLE", menuItem.displayName);
                    intent.putExtra("scan_session", true);
                    startActivity(intent);
                } else {
                    new AlertDialogHelper(this, 0, null, R.string.guest_login_title, R
                            .string.guest_login_message, "", 0,
                            R.string.login, R.string.cancel_button_text, null, null);
                }
                break;
            case "express_reg":

                break;

            case "socialmedia":
                currentFragment = new SocialMediaFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            // Opens the survey URL in an external viewer after filling its placeholders; guests
            // get the login prompt instead.
            case "survey": {
                if (AttendeeApp.isLoggedIn()) {
                    String surveyUrl = menuItem.url;
                    Cursor cursor = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                    String url;
                    // The last name comes from the stored profile row when one exists and
                    // otherwise from AttendeeApp. For example, "…?ln=LASTNAME&id=reg_uid" with
                    // last name Ames and uid 42 becomes "…?ln=Ames&id=42" after the replacement
                    // below.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        url = surveyUrl.replace("LASTNAME",
                                cursor.getString(cursor
                                        .getColumnIndex("name_last")));
                    } else
                        url = surveyUrl.replace("LASTNAME", AttendeeApp.getLastName());

                    if (cursor != null)
                        cursor.close();

                    // String.replace swaps every occurrence of "reg_uid" for the attendee uid, not
                    // only the first.
                    String url1 = url.replace("reg_uid", AttendeeApp.getAttendeeUid());
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url1)));
                } else {
                    new AlertDialogHelper(this, 0, null, R.string.guest_login_title, R
                            .string.guest_login_message, "", 0,
                            R.string.login, R.string.cancel_button_text, null, null);
                }
                break;
            }
            // Opens a fixed reservation URL in OpenWebViewActivity titled with the menu item's
            // display name.
            case "hotels": {
                Intent intent = new Intent(getApplicationContext(), OpenWebViewActivity.class);
                intent.putExtra("URL",
                        "https://onpeak.compassreservations.com/compass/external/index.cfm?fuseaction=mobile_entry&Meeting_ID=YOUR_MEETING_ID&Meeting_ID_code=YOUR_MEETING_ID_CODE&referrer=CSI");
                intent.putExtra("TITLE", menuItem.displayName);
                startActivity(intent);
                break;
            }
            // Passes the title captured in onItemSelected as "showname", so it reflects the last
            // drawer selection.
            case "aboutshow": {
                currentFragment = new AboutShowFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                bundle.putString("showname", showName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            // Loads the item's own URL in a web fragment inside the content container rather than
            // in a separate activity.
            case "registernow":
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment = WebContentFragment.newInstance(menuItem.url, bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            case "aboutapp":
                currentFragment = new AboutAppFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            case "myBriefcase": {
                currentFragment = new BriefcaseFragment();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            // Builds the dashboard URL by swapping the literal substrings "autoLoginUserName" and
            // "token" for the profile's auto-login user name and the attendee uid.
            case "attendee_dashboard": {
                String param = "autoLoginUserName";
                String token = "token";
                String url = menuItem.url;
                Cursor cursor1 = AttendeeContract.UserProfileContract.getCurrentUserProfile();
                // Both replacements happen only when a profile row exists with a non-empty
                // auto-login name; otherwise the URL is used unchanged, placeholders included.
                // Every occurrence of "token" is replaced, including occurrences inside longer
                // words.
                if (cursor1 != null && cursor1.getCount() > 0 && cursor1.moveToFirst()) {
                    String userName = cursor1.getString(cursor1.getColumnIndex("autoLoginUserName"));
                    if (!TextUtils.isEmpty(userName)) {
                        url = url.replace(param, cursor1.getString(cursor1.getColumnIndex("autoLoginUserName")));
                        url = url.replace(token, AttendeeApp.getAttendeeUid());
                    }
                }

                if (cursor1 != null)
                    cursor1.close();
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                bundle.putString("WEB_URL", url);
                // newInstance receives the bundle, and setArguments then sets the same bundle,
                // whose WEB_URL also holds the rewritten URL.
                currentFragment = WebContentFragment.newInstance(url, bundle);
                currentFragment.setArguments(bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            }
            // Renders the bundled address.html asset and passes the item's url field as the
            // "address" argument, so the page is built from the item's address.
            case "place":
                bundle.putString("DISPLAY_NAME", menuItem.displayName);
                bundle.putString("TITLE", menuItem.displayName);
                bundle.putString("address", menuItem.url);
                currentFragment = WebContentFragment.newInstance("file:///android_asset/address.html", bundle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
                break;
            // Identifiers without their own case are resolved through AdditionalItemManager:
            // exactly one registered name opens that single target directly, and any other count
            // opens a list of the additional items.
            default: {
                String identifier = menuItem.identifier;
                List<String> names = AdditionalItemManager.getInstance().getNames(identifier);
                if (names.size() == 1) {
                    String url = menuItem.url;
                    List<String> urls = AdditionalItemManager.getInstance().getTargets(identifier);
                    // The item's own URL wins; without one, the first registered target is used,
                    // and with no targets the URL becomes the empty string, which then goes to the
                    // web branch below.
                    if (TextUtils.isEmpty(url))
                        url = urls.size() > 0 ? urls.get(0) : "";

                    Log.d("HomeActivity", "URL : " + url);
                    // The check lowercases first, so "guide.PDF" and "guide.pdf" both open in the
                    // PDF fragment.
                    if (url.toLowerCase().endsWith("pdf")) {
                        Uri uri = Uri.parse(url);
                        currentFragment = OpenPdfFragment.newInstance(uri, menuItem.displayName);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frameLayoutContainer, currentFragment)
                                .disallowAddToBackStack()
                                .commitAllowingStateLoss();
                    } else {
                        // Web targets need connectivity; offline, only a toast is shown and the
                        // current fragment stays in place.
                        if (AttendeeApp.isNetworkAvailable()) {
                            bundle.putString("TITLE", menuItem.displayName);
                            currentFragment = WebContentFragment.newInstance(url, bundle);
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.frameLayoutContainer, currentFragment)
                                    .disallowAddToBackStack()
                                    .commitAllowingStateLoss();
                        } else
                            Toast.makeText(AttendeeApp.getAppContext(), getString(R.string.no_connectivity_title), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // DashboardAdditionalFragment receives the identifier so that it can list
                    // every entry registered under it.
                    currentFragment = new DashboardAdditionalFragment();
                    bundle.putString("HOME_TITLE", menuItem.displayName);
                    bundle.putString("IDENTIFIER", menuItem.identifier);
                    currentFragment.setArguments(bundle);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.frameLayoutContainer, currentFragment)
                            .disallowAddToBackStack()
                            .commitAllowingStateLoss();
                }
                break;
            }
        }
    }

    /**
     * Loads every row of the user-config table with no selection or sort order; onLoadFinished
     * reads each row's name, status and start and end dates.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, AttendeeContract.UserConfigContract.CONTENT_URI, AttendeeContract.UserSettingsColumns.PROJECTION, null, null, null);
    }

    /**
     * Has an empty body: menu reloads cause no work here.
     */
    public void onMenuReloaded() {

    }

    /**
     * Turns user-config rows into the AttendeeApp feature flags, then acts on the result: it
     * updates the stored profile when the profile feature is off, downloads the attendee list when
     * it is on, starts chat when allowed, and refreshes a shown DemographicFilterFragment.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Set in the first pass when a row with that name exists at all, whatever its date range;
        // they stop ENABLE_ALL from overriding a feature that has its own row.
        boolean profile = false;
        boolean list = false;
        boolean chat = false;
        boolean request = false;
        boolean search = false;
        boolean scan = false;
        boolean filter = false;
        boolean community = false;

        // Null until the first active row for that feature is seen; from then on they hold the
        // value applied so far, so conflicting rows can be detected.
        Boolean profileFlag = null;
        Boolean listFlag = null;
        Boolean chatFlag = null;
        Boolean requestFlag = null;
        Boolean searchFlag = null;
        Boolean scanFlag = null;
        Boolean filterFlag = null;
        Boolean communityFlag = null;

        // Seven features start out disabled on every load, so a feature with no active row and no
        // active ENABLE_ALL ends up off; community and app-community are not reset here.
        AttendeeApp.setChatEnabled(false);
        AttendeeApp.setProfileEnabled(false);
        AttendeeApp.setListEnabled(false);
        AttendeeApp.setRequestEnabled(false);
        AttendeeApp.setSearchEnabled(false);
        AttendeeApp.setScanEnabled(false);
        AttendeeApp.setFilterEnabled(false);
        if (cursor != null && cursor.getCount() > 0) {
            Date currentDate = TimeUtils.getCurrentDate();
            if (cursor.moveToFirst()) {
                // First pass: note which settings are configured individually
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    Date startDate = new Date(cursor.getLong(cursor.getColumnIndex("startDate")));
                    Date endDate = new Date(cursor.getLong(cursor.getColumnIndex("endDate")));
                    if (!TextUtils.isEmpty(name)) {
                        switch (name) {
                            case "PROFILE":
                                profile = true;
                                break;
                            case "LIST":
                                list = true;
                                break;
                            case "CHAT":
                                chat = true;
                                break;
                            case "REQUEST":
                                request = true;
                                break;
                            case "SEARCH":
                                search = true;
                                break;
                            case "SCAN":
                                scan = true;
                                break;
                            case "FILTER":
                                filter = true;
                                break;
                            case "COMMUNITY":
                                community = true;
                                break;
                        }
                    }
                } while (cursor.moveToNext());
                if (cursor.moveToFirst()) {
                    // Second pass: apply the settings that are active now
                    do {
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        boolean isEnabled = cursor.getInt(cursor.getColumnIndex(("status"))) > 0;
                        Date startDate = new Date(cursor.getLong(cursor.getColumnIndex("startDate")));
                        Date endDate = new Date(cursor.getLong(cursor.getColumnIndex("endDate")));

                        // Only rows whose window contains the current date apply, with both ends
                        // inclusive: a row whose startDate equals the current date counts, and so
                        // does one whose endDate equals it.
                        if ((currentDate.after(startDate) || currentDate.equals(startDate)) &&
                                (currentDate.before(endDate) || currentDate.equals(endDate))) {
                            if (!TextUtils.isEmpty(name)) {
                                switch (name) {
                                    case "PROFILE":
                                        // Active rows for the same feature must agree. For
                                        // example, active CHAT rows with status 1 then 0 set chat
                                        // true, then hit the mismatch and force false; after that
                                        // a status-1 row also mismatches and a status-0 row
                                        // agrees, so chat stays false.
                                        if(profileFlag == null || profileFlag == isEnabled) {
                                            AttendeeApp.setProfileEnabled(isEnabled);
                                            profileFlag = isEnabled;
                                        }else {
                                            AttendeeApp.setProfileEnabled(false);
                                            profileFlag = false;
                                        }
                                        // Every active individual row except COMMUNITY also turns
                                        // the app-community flag on, whatever its own status.
                                        AttendeeApp.setAppCommunityEnabled(true);
                                        break;
                                    case "LIST":
                                        if(listFlag == null || listFlag == isEnabled) {
                                            AttendeeApp.setListEnabled(isEnabled);
                                            listFlag = isEnabled;
                                        }else {
                                            AttendeeApp.setListEnabled(false);
                                            listFlag = false;
                                        }
                                        AttendeeApp.setAppCommunityEnabled(true);
                                        break;
                                    case "CHAT":
                                        if(chatFlag == null || chatFlag == isEnabled) {
                                            AttendeeApp.setChatEnabled(isEnabled);
                                            chatFlag = isEnabled;
                                        }else {
                                            AttendeeApp.setChatEnabled(false);
                                            chatFlag = false;
                                        }
                                        AttendeeApp.setAppCommunityEnabled(true);
                                        break;
                                    case "REQUEST":
                                        if(requestFlag == null || requestFlag == isEnabled) {
                                            AttendeeApp.setRequestEnabled(isEnabled);
                                            requestFlag = isEnabled;
                                        }else {
                                            AttendeeApp.setRequestEnabled(false);
                                            requestFlag = false;
                                        }
                                        AttendeeApp.setAppCommunityEnabled(true);
                                        break;
                                    case "SEARCH":
                                        if(searchFlag == null || searchFlag == isEnabled) {
                                            AttendeeApp.setSearchEnabled(isEnabled);
                                            searchFlag = isEnabled;
                                        }else {
                                            AttendeeApp.setSearchEnabled(false);
                                            searchFlag = false;
                                        }
                                        AttendeeApp.setAppCommunityEnabled(true);
                                        break;
                                    case "SCAN":
                                        if(scanFlag == null || scanFlag == isEnabled) {
                                            AttendeeApp.setScanEnabled(isEnabled);
                                            scanFlag = isEnabled;
                                        }else {
                                            AttendeeApp.setScanEnabled(false);
                                            scanFlag = false;
                                        }
                                        AttendeeApp.setAppCommunityEnabled(true);
                                        break;
                                    case "FILTER":
                                        if(filterFlag == null || filterFlag == isEnabled) {
                                            AttendeeApp.setFilterEnabled(isEnabled);
                                            filterFlag = isEnabled;
                                        }else {
                                            AttendeeApp.setFilterEnabled(false);
                                            filterFlag = false;
                                        }
                                        AttendeeApp.setAppCommunityEnabled(true);
                                        break;
                                    // COMMUNITY uses the same agreement rule but leaves the
                                    // app-community flag alone, and ENABLE_ALL never sets it.
                                    case "COMMUNITY":
                                        if(communityFlag == null || communityFlag == isEnabled) {
                                            AttendeeApp.setCommunityEnabled(isEnabled);
                                            communityFlag = isEnabled;
                                        }else {
                                            AttendeeApp.setCommunityEnabled(false);
                                            communityFlag = false;
                                        }
                                        break;
                                    // Applies its status only to features that have no row of
                                    // their own. For example, if a PROFILE row exists but only for
                                    // past dates, profile stays false from the reset above even
                                    // when an active ENABLE_ALL row has status 1.
                                    case "ENABLE_ALL":
                                        if (!profile) {
                                            AttendeeApp.setProfileEnabled(isEnabled);
                                        }
                                        if (!list) {
                                            AttendeeApp.setListEnabled(isEnabled);
                                        }
                                        if (!chat) {
                                            AttendeeApp.setChatEnabled(isEnabled);
                                        }
                                        if (!request) {
                                            AttendeeApp.setRequestEnabled(isEnabled);
                                        }
                                        if (!search) {
                                            AttendeeApp.setSearchEnabled(isEnabled);
                                        }
                                        if (!scan) {
                                            AttendeeApp.setScanEnabled(isEnabled);
                                        }
                                        if (!filter) {
                                            AttendeeApp.setFilterEnabled(isEnabled);
                                        }
                                        // When no feature has its own row, app-community follows
                                        // the ENABLE_ALL status; otherwise it is forced on.
                                        if (!profile && !list && !chat && !request && !search && !scan && !filter) {
                                            AttendeeApp.setAppCommunityEnabled(isEnabled);
                                        } else
                                            AttendeeApp.setAppCommunityEnabled(true);
                                        break;
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            // A shown dashboard fragment gets its menu, tab titles and pager refreshed, but only
            // when the cursor had rows and the fragment is still attached.
            if (currentFragment instanceof DemographicFilterFragment) {
                DemographicFilterFragment fragment = (DemographicFilterFragment) currentFragment;
                if (fragment.getActivity() != null) {
                    fragment.getActivity().supportInvalidateOptionsMenu();
                    fragment.updateTabTitles();
                    if (fragment.pagerAdapter != null)
                        fragment.pagerAdapter.notifyDataSetChanged();
                }
            }
        }

        // Overwritten from AttendeeApp on each load; onCreate reads the field only from the
        // launching intent.
        invokeEditProfile = AttendeeApp.shouldInvokeEditProfile();

        // With no COMMUNITY row at all, community defaults to enabled; a COMMUNITY row outside its
        // window also counts as present, and then this default does not apply.
        if (!community)
            AttendeeApp.setCommunityEnabled(true);

        // With the profile feature off, the current user's profile row is marked opted out and
        // profile-disabled, and UpdateCommunityWebAction sends the change asynchronously; this
        // happens only when a profile row exists.
        if (!AttendeeApp.isProfileEnabled()) {
            Cursor cursor1 = AttendeeContract.UserProfileContract.getCurrentUserProfile();
            if (cursor1 != null) {
                if (cursor1.getCount() > 0) {
                    if (cursor1.moveToFirst()) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("optInFlag", false);
                        contentValues.put("profileDisabledFlag", true);
                        AttendeeApp.getAppContext().getContentResolver().update(
                                AttendeeContract.UserProfileContract.buildTokenUidUri(AttendeeApp.getToken(), AttendeeApp.getAttendeeUid()),
                                contentValues, null, null);
                        UpdateCommunityWebAction webAction = new UpdateCommunityWebAction();
                        webAction.sendAsync();
                    }
                }
                cursor1.close();
            }
        } else {
            // With the profile feature on, the attendee list database is downloaded only when it
            // has not been downloaded already.
            if (!AttendeeApp.isAttendeeDbDownloaded()) {
                AttendeeListDbUpdater.downloadAttendeeListDb();
            }
        }

        // Starts the messenger when the freshly loaded config allows chat and an attendee uid
        // exists.
        if(AttendeeApp.isChatEnabled() && AttendeeApp.getAttendeeUid() !=null ){
            AttendeeApp.startMessenger();
        }

        if(currentFragment instanceof DemographicFilterFragment){
            final DemographicFilterFragment demographicFilterFragment = ((DemographicFilterFragment) currentFragment);
            if(demographicFilterFragment.getActivity() != null && !demographicFilterFragment.getActivity().isFinishing()){
                demographicFilterFragment.getActivity().invalidateOptionsMenu();
            }
        }


    }

    /**
     * Wraps the EventInfo as the parcelable "rec" and sends it to the bound service under the
     * given message code, with arg1 and arg2 both 1 and replyTo set to replyMessenger.
     */
    public void sendToService(EventInfo obj,int messageNumber) {

        Bundle data = new Bundle();
        data.putParcelable("rec", obj);
        // Without a live binding the message is dropped with no retry or queueing; a
        // RemoteException from a dead service is only printed.
        if (isBound) {
            try {
                Message msg = Message.obtain(null, messageNumber, 1, 1);
                msg.replyTo = replyMessenger;
                msg.setData(data);
                serviceMessenger.send(msg);

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {


    }

    /**
     * Records the drawer selection; the content itself changes in onDrawerClosed, which this
     * method triggers by closing the drawer.
     */
    @Override
    public void onItemSelected(MenuItem2 item, String title) {
        showName = title;
        // The old fragment is removed and the title updated when the selection differs from what
        // is shown, or when the shown item is sessions, myexhibitors, maps or speakers; those four
        // are rebuilt even when chosen again.
        if ((currentFragment != null && !item.identifier.equals(displayedMenuItem.identifier))
                ||
                (displayedMenuItem.identifier.equals("sessions") || displayedMenuItem.identifier.equals("myexhibitors")
                        || displayedMenuItem.identifier.equals("maps") || displayedMenuItem.identifier.equals("speakers"))) {

            setToolbarTitle(item.displayName);

            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(currentFragment)
                    .commitAllowingStateLoss();
        }
        // Set before the drawer closes, because onDrawerClosed compares currentMenuItem with
        // displayedMenuItem to decide whether to call showMenuItem.
        currentMenuItem = item;
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void refreshContent(String identifier) {
        super.refreshContent(identifier);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_home;
    }

    /**
     * Makes the displayed item equal to the current selection, falling back to the
     * DashboardManager's selected item, without rebuilding any fragment.
     */
    @Override
    public void refresh() {

        if (currentMenuItem == null)
            currentMenuItem = DashboardManager.getInstance().getSelectedItem();
        displayedMenuItem = currentMenuItem;
    }

    /**
     * Rebinds the slide menu fragment to DashboardManager's current config and redraws it while
     * keeping its scroll position; it does nothing unless that fragment and its root RecyclerView
     * exist.
     */
    public void refreshSlideMenu() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.menuContainer);
        if (f != null && f instanceof SlideMenuFragment) {
            SlideMenuFragment slideMenuFragment = (SlideMenuFragment) f;
            if (slideMenuFragment.getView() != null && slideMenuFragment.getView().findViewById(R.id.menuRootView) != null) {
                if (slideMenuFragment.layoutManager != null) {
                    // Saved in a static field, so the position survives the adapter being
                    // recreated.
                    SlideMenuFragment.lastScrollPosition = slideMenuFragment.layoutManager.findFirstVisibleItemPosition();
                }
                slideMenuFragment.menuData = DashboardManager.getInstance().config;
                slideMenuFragment.rootRecyclerView = (RecyclerView) slideMenuFragment.getView().findViewById(R.id.menuRootView);
                // The adapter is created once, from the config's sections; later calls only notify
                // it, so a changed menuData object reaches it only through the fragment's own
                // handling.
                if (slideMenuFragment.rootAdapter == null) {
                    slideMenuFragment.rootAdapter = slideMenuFragment.new MenuRootAdapter(slideMenuFragment.menuData.sections, slideMenuFragment.getContext());
                    slideMenuFragment.rootRecyclerView.setAdapter(slideMenuFragment.rootAdapter);
                }
                if (slideMenuFragment.layoutManager != null) {
                    // Holds the last visible position, not a count. For example, with the first
                    // visible item 5 and the last visible 12, the list scrolls back to 5; a saved
                    // position of 12 or more, or -1, is not restored.
                    int itemCount = slideMenuFragment.layoutManager.findLastVisibleItemPosition();
                    // Restore the scroll position if it is still within the list
                    if (SlideMenuFragment.lastScrollPosition != -1 && SlideMenuFragment.lastScrollPosition < itemCount) {
                        slideMenuFragment.layoutManager.scrollToPosition(SlideMenuFragment.lastScrollPosition);
                    }
                }
                slideMenuFragment.rootAdapter.notifyDataSetChanged();
            }
        }
    }



    /**
     * Widens the drawer to the full display width when full-screen mode is on, and restores
     * MATCH_PARENT when it is off. The view's tag marks the widened state, so each direction
     * applies only once.
     */
    public void resizeSlideMenu() {
        Log.e("Dashboard", "reSizeSlideMenu***************");
        if (DashboardManager.fullScreen && slideMenuView.getTag() == null) {
            Log.e("Dashboard", "full width*************slide frag******Slidemenu reload");
            if (slideMenuView != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // For example, a display 1080 pixels wide gives the drawer a layout width of 1080
                // pixels.
                int width = size.x;
                slideMenuView.setTag(true);
                slideMenuView.setLayoutParams(new DrawerLayout.LayoutParams(width, DrawerLayout.LayoutParams.MATCH_PARENT, GravityCompat.START));
            }
        } else if (!DashboardManager.fullScreen && slideMenuView != null && slideMenuView.getTag() != null) {
            slideMenuView.setTag(null);
            Log.e("Dashboard", DashboardManager.fullScreen + "else reSizeSlideMenu*********************");
            slideMenuView.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT, GravityCompat.START));
        }
    }

    /**
     * Uses loader id -1 throughout. A live loader is restarted so a fresh query reaches
     * onLoadFinished; a missing or reset one is initialised. Nothing happens while the activity is
     * finishing.
     */
    public void initLoader() {

        if (!isFinishing()) {
            Loader<Cursor> loader = getSupportLoaderManager().getLoader(-1);
            if (loader != null && !loader.isReset())
                getSupportLoaderManager().restartLoader(-1, null, this);
            else
                getSupportLoaderManager().initLoader(-1, null, this);
        }
    }


    /**
     * Refreshes push registration and the slide menu's user info after the edit-profile screen
     * returns, then forwards every result to the current fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == editProfileRequestCode) {
            if (!AttendeeApp.isGcmRegistered()) {
                Log.e("AtttendeeToken", "send***************GCM**request");
                GcmRegistrationHelper.checkPlayServices(this);
            }
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.menuContainer);
            if (f != null && f instanceof SlideMenuFragment) {
                ((SlideMenuFragment) f).refreshUserInfo();
            }
        }

        // Results for activities started by the fragments, such as the purchase web view with
        // request code 100, reach them only through this forwarding.
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes an open drawer, and otherwise needs two presses within 3000 ms to leave.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        if (exitPending)
            super.onBackPressed();
        else {
            exitPending = true;
            Toast.makeText(this, R.string.exit_toast_message, Toast.LENGTH_SHORT).show();
            // Runs on the main looper after 3000 ms. For example, presses at 0 ms and 2500 ms
            // exit, while presses at 0 ms and 3200 ms only show the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 3000);
        }
    }

    /**
     * Sets up the screen in a fixed order: menu config, toolbar and colours, loader, initial
     * content, drawer, sync and push setup, edit profile, then the cart check. contentResolver
     * must be assigned before showMenuItem, because the maps case queries through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Reloads the dashboard menu config when it is not loaded yet, attaching the slide menu
        // fragment as the listener when it is already present.
        if (!DashboardManager.loaded) {
            Log.e("Dashboard", "reloadSlideMenu*********************");
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.menuContainer);
            if (f != null && f instanceof SlideMenuFragment)
                DashboardManager.getInstanceWithListener((SlideMenuFragment) f).reload();
            else
                DashboardManager.getInstance().reload();

        }
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        super.setSupportActionBar(toolbar);

        // Status bar, navigation bar and action bar take the app's primary colour, parsed by
        // Color.parseColor; these window colours need API 21 or later.
        if(Build.VERSION.SDK_INT >= 21){
            Log.d("COLORCHANGE","Change the color from HomeActivity");
            getWindow().setNavigationBarColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            getWindow().setStatusBarColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(AttendeeApp.getPrimaryColor())));
        }

        contentResolver = AttendeeApp.getAppContext().getContentResolver();

        initLoader();

        // On a fresh activity currentMenuItem is null, so the DashboardManager's selected item
        // becomes both current and displayed.
        if (currentMenuItem == null)
            currentMenuItem = DashboardManager.getInstance().getSelectedItem();
        displayedMenuItem = currentMenuItem;

        // The "messages" and "chat" extras override the selected item and only create the
        // fragment; it is committed further down. In the other case showMenuItem commits at once.
        if (getIntent() != null && getIntent().getBooleanExtra("messages", false)) {
            currentMenuItem = DashboardManager.messagesItem;
            currentFragment = new MessagesFragment();
        } else if (getIntent() != null && getIntent().getBooleanExtra("chat", false)) {
            currentMenuItem = DashboardManager.chatItem;
            currentFragment = new ChatListFragment();
        } else {

            if (currentMenuItem != null) {
                showMenuItem(currentMenuItem);
            }
        }
        // Sets the display-name argument on whatever fragment was chosen, replacing any arguments
        // that showMenuItem gave it.
        if (currentMenuItem != null && currentFragment != null) {
            Bundle bundle = new Bundle();
            bundle.putString("DISPLAY_NAME", currentMenuItem.displayName);
            currentFragment.setArguments(bundle);
        }


        // getIntent() is dereferenced here without the null checks used above.
        invokeEditProfile = getIntent().getBooleanExtra("invokeEditProfileFlag", false);
        boolean invokedFromLogin = getIntent().getBooleanExtra("invokedFromLogin", false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        slideMenuView = (NavigationView) findViewById(R.id.slide_menu_view);
        contentContainer = (FrameLayout) findViewById(R.id.frameLayoutContainer);
        // In full-screen mode the drawer spans the whole display width and the home button shows
        // the up arrow.
        if (DashboardManager.fullScreen) {

            getSupportActionBar();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            slideMenuView.setLayoutParams(new DrawerLayout.LayoutParams(width, DrawerLayout.LayoutParams.MATCH_PARENT, GravityCompat.START));
        }


        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        notificationRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

        // The toggle links the drawer to the toolbar; its close callback is where a drawer
        // selection becomes visible content.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // Same rule as in onItemSelected: show the current item when it differs from the
                // displayed one, or when the displayed one is sessions, myexhibitors, maps or
                // speakers. displayedMenuItem is null-checked here only in the second clause.
                if ((currentMenuItem != null && !currentMenuItem.identifier.equals(displayedMenuItem.identifier))
                        ||
                        (displayedMenuItem != null && (displayedMenuItem.identifier.equals("sessions") || displayedMenuItem.identifier.equals("myexhibitors")
                                || displayedMenuItem.identifier.equals("maps") || displayedMenuItem.identifier.equals("speakers")))) {

                    showMenuItem(currentMenuItem);
                }
            }

        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Full-screen mode swaps the hamburger for the home icon, so the toolbar click listener
        // has to open and close the drawer itself.
        if (DashboardManager.fullScreen) {

            drawerToggle.setDrawerIndicatorEnabled(false);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_home_icon);
            drawerToggle.setHomeAsUpIndicator(drawable);
            slideMenuView.setTag(true);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawerLayout != null) {
                        if (drawerLayout.isDrawerOpen(GravityCompat.START))
                            drawerLayout.closeDrawer(GravityCompat.START);
                        else
                            drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
        }
        // Aligns the toggle's indicator with the drawer's current state after the listener and any
        // custom indicator are set.
        drawerToggle.syncState();


        if (currentMenuItem != null)
            setToolbarTitle(currentMenuItem.displayName);
        // Commits currentFragment into the content container; for the messages and chat extras
        // this is the only commit.
        if (getSupportFragmentManager() != null) {
            if (currentFragment != null)
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frameLayoutContainer, currentFragment)
                        .disallowAddToBackStack()
                        .commitAllowingStateLoss();
        }


        // Push registration is checked again here and in onActivityResult until AttendeeApp
        // reports it registered.
        if (!AttendeeApp.isGcmRegistered()) {
            Log.e("AtttendeeToken", "send***************GCM**request");
            GcmRegistrationHelper.checkPlayServices(this);
        }

        // Static data sync starts on every creation, independent of the account sync below.
        WebActionRunner.syncStaticData();

        // Periodic sync for the app's account and authority is removed with an empty extras
        // bundle, leaving the explicit refreshes below.
        ContentResolver.removePeriodicSync(GenericAccountService.getAccount(), "com.dranovio.csattendee.e685a", new Bundle());
        int inflag;
        // inflag is 1 only when the user is logged in and the activity was launched from login.
        if (AttendeeApp.isLoggedIn() && invokedFromLogin) {
            inflag = 1;
        } else inflag = 0;
        boolean isSync = ContentResolver.isSyncActive(GenericAccountService.getAccount(),
                "com.dranovio.csattendee.e685a");
        // The sync account is set up once; the preference "sync_setup_complete" gates the call.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sync_setup_complete", false))
            SyncHelper.setupSyncAccount(this);
        Log.e("sync_test-home", isSync + "***");

        // A refresh is triggered only when no sync is already active. The authenticated web action
        // extra is added just after login, once WebActionRunner reports STATUS_DONE.
        if (!isSync) {
            final Bundle bundle = new Bundle();
            if (inflag == 1 && WebActionRunner.getCurrentStatus() == WebServiceBase.STATUS_DONE)
                bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_AUTHENTICATED_WEBACTION", true);
            SyncHelper.triggerRefresh(bundle);
        }

        // Right after login an instant refresh of matching scores is also requested.
        if (inflag == 1) {
            final Bundle syncExtras = new Bundle();
            syncExtras.putBoolean("com.dranovio.attendee.EXTRA_SYNC_A2AMATCHINGSCORES_WEBACTION", true);
            SyncHelper.requestInstantRefresh(syncExtras);
        }


        // The profile screen is opened for a result with its cancel button disabled;
        // onActivityResult handles the return under editProfileRequestCode.
        if (invokeEditProfile) {
            Intent intent = new Intent(HomeActivity.this, EditProfileActivity.class);
            intent.putExtra("disableCancelButton", true);
            intent.putExtra("invokeProfileDetailFlag", invokeEditProfile);
            startActivityForResult(intent, editProfileRequestCode);
        }

        // Its Handler is created on the main thread, so onChange and the initLoader calls it makes
        // run there; onResume registers it and onPause unregisters it.
        changeObserver = new ContentChangeObserver(new Handler());

        // The drawer starts open on every creation.
        drawerLayout.openDrawer(GravityCompat.START);


        // If any session has inCart set to 1, CartActivity opens on top with NEW_TASK and
        // CLEAR_TOP and the "extra_home" flag.
        Cursor cartCursor = contentResolver.query(AttendeeContract.SessionContract.CONTENT_URI, null, "inCart=?", new String[]{"1"}, null);
        if (cartCursor != null) {

            if (cartCursor.getCount() > 0) {

                Intent intent = new Intent(getApplicationContext(), CartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_home",true);
                startActivity(intent);
            }
            cartCursor.close();
        }

    }

    /**
     * Destroys the config loader, stops the ringtone and vibration, and unbinds from the service
     * if a binding is still marked live.
     */
    @Override
    protected void onDestroy() {
        getLoaderManager().destroyLoader(-1);
        super.onDestroy();
        notificationRingtone.stop();
        vibrator.cancel();
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Any intent with extras delivered to the running activity is shown as a beacon message using
     * its nearMessage, title, beaconTargetedId and beaconType extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            showBeaconMessage(intent.getStringExtra("nearMessage"), intent.getStringExtra("title"), intent.getStringExtra("beaconTargetedId"), intent.getStringExtra("beaconType"));
        }
    }

    /**
     * Handles the toolbar home button and the refresh, login and settings menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Home toggles the drawer but returns false, so the event is also offered to other
            // handlers.
            case android.R.id.home:
                if (drawerLayout != null)
                    if (drawerLayout.isDrawerOpen(GravityCompat.START))
                        drawerLayout.closeDrawer(GravityCompat.START);
                    else
                        drawerLayout.openDrawer(GravityCompat.START);
                return false;
            // Refresh works only when the network is available: it syncs static data, logs an
            // analytics event, hides the item, removes periodic sync, redraws the slide menu and
            // triggers an unauthenticated refresh.
            case R.id.refresh_menu_item:
                if (AttendeeApp.isNetworkAvailable()) {
                    WebActionRunner.syncStaticData();
                    Context context = AttendeeApp.getAppContext();
                    AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.dashboard_category), context.getString(R.string.menu_selection), context.getString(R.string.refresh_all));
                    // The refresh item is hidden until onPrepareOptionsMenu shows it again once
                    // ImageLoader.isUpdating() returns false.
                    item.setVisible(false);

                    ContentResolver.removePeriodicSync(GenericAccountService.getAccount(), "com.dranovio.csattendee.e685a", new Bundle());

                    refreshSlideMenu();

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_UNAUTHENTICATED_WEBACTION", true);

                    SyncHelper.triggerRefresh(bundle);

                    invalidateOptionsMenu();
                } else {
                    Toast.makeText(this, getString(R.string.no_connectivity_message), Toast.LENGTH_LONG).show();
                }
                return true;

            // Login and settings both open with NEW_TASK and CLEAR_TOP, which clears activities
            // above an existing instance in its task.
            case R.id.login_menu_item:
                AnalyticsEvents.sendDashboardEvent();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;

            case R.id.settings_menu_item:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(settingsIntent);
                return true;
            default:
                return false;
        }
    }

    /**
     * Undoes what onResume registers, so config changes and update broadcasts reach this activity
     * only while it is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        contentResolver.unregisterContentObserver(changeObserver);
        AttendeeApp.unregisterLocalReceiver(updateReceiver2);
    }

    /**
     * Recomputes the optional items on each invalidation: refresh is visible only when no update
     * is running, and settings is shown to logged-in users; this method never hides settings.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu.findItem(R.id.refresh_menu_item) != null) {
            if (!ImageLoader.isUpdating())
                menu.findItem(R.id.refresh_menu_item).setVisible(true);
            else
                menu.findItem(R.id.refresh_menu_item).setVisible(false);
        }
        if (menu.findItem(R.id.settings_menu_item) != null && AttendeeApp.isLoggedIn())
            menu.findItem(R.id.settings_menu_item).setVisible(true);

        return true;
    }

    /**
     * Matches code 111 from the community permission request; a grant resumes the community
     * dashboard only if that item is still the displayed one, and a denial shows the storage
     * permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(displayedMenuItem.identifier.equals("appcommunity")){
                        showDashboardFragment(displayedMenuItem);
                    }

                } else {
                    new AlertDialogHelper(HomeActivity.this, 0, null, R.string.permission_required, R
                            .string.permission_storage_msg, "", 0,
                            R.string.ok_button, 0, null, null);
                }
            }
        }
    }

    /**
     * Runs on every return to the foreground: it logs the event id, may prompt for Bluetooth once,
     * registers the config observer and update receiver, and restarts chat.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TrackedCursor.logColumnNames(HomeActivity.class.getSimpleName());

        AnalyticsHelper.sendEvent(getTracker(), getString(R.string.identity_category), getString(R.string.credential_action), ServerConfig.getInstance().eventId);

        // The returned update state is not used here; onPrepareOptionsMenu calls isUpdating()
        // again when it needs the value.
        ImageLoader.isUpdating();

        if (!bluetoothAlertShown) {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The Bluetooth prompt needs all of these: the launching intent asked for it, the
            // device has an adapter, the adapter is off, and beacons are enabled.
            if (getIntent() != null && getIntent().getBooleanExtra("EXTRA_SHOW_BLUETOOTH_ALERT", false) && bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && AttendeeApp.isBeaconsEnabled()) {
                AnalyticsEvents.sendBeaconPopupEvent();
                Intent intent = new Intent(this, BluetoothPromptActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                bluetoothAlertShown = true;
            }

        }
        // Watches the user-config URI and its descendants; the observer restarts the loader only
        // for a change on the exact content URI.
        contentResolver.registerContentObserver(AttendeeContract.UserConfigContract.CONTENT_URI, true, changeObserver);
        // The same receiver is registered twice, once for each action, and the single unregister
        // in onPause removes it.
        AttendeeApp.registerLocalReceiver(updateReceiver2, new IntentFilter("com.dranovio.attendee.NOTIFY_FINISHED_UPDATING"));
        AttendeeApp.registerLocalReceiver(updateReceiver2, new IntentFilter("com.dranovio.attendee.NOTIFY_START_UPDATING"));

        // When chat is allowed, a connected messenger is stopped before being started, so each
        // resume begins with a fresh connection.
        if(AttendeeApp.isChatEnabled() && AttendeeApp.getAttendeeUid() !=null ){

                if(AttendeeApp.isChatConnected())
                    AttendeeApp.stopMessenger();
                AttendeeApp.startMessenger();


        }

    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed; bindRequested records
     * whether the bind call succeeded, so onStop unbinds only what was bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindRequested = bindService(new Intent(this, MessengerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds and clears both flags, so sendToService drops messages while the activity is stopped
     * and onDestroy finds nothing left to unbind.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (bindRequested) {
            unbindService(serviceConnection);
            bindRequested = false;
            isBound = false;

        }
    }

    /**
     * Restarts the config loader when the user-config table changes, so onLoadFinished recomputes
     * the feature flags.
     */
    private final class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver(Handler h) {
            super(h);
        }

        /**
         * The one-argument form forwards a null URI, so a notification without a URI leads to no
         * reload.
         */
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        /**
         * A change on a descendant URI is delivered here but does not match CONTENT_URI, so only
         * changes on the table URI itself restart the loader.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null) {
                if (uri.equals(AttendeeContract.UserConfigContract.CONTENT_URI)) {

                    initLoader();
                }
            }
        }

    }

    /**
     * Handles replies from the bound service; only message code 111 leads to any action, and every
     * other code is ignored.
     */
    final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 111:
                    // When notifications are on, pending connection requests trigger an alert: a
                    // long toast, a 500 ms vibration when a vibrator exists, and the default
                    // notification ringtone.
                    if (AttendeeApp.isNotificationSettingsEnabled()) {

                        String[] selectionArgs = new String[]{ImageLoader.ConnectionStatus.PENDING.name()};
                        // Selects connections whose status equals the name of the PENDING
                        // constant, using the same columns as DemographicFilterFragment.
                        Cursor cursor = getContentResolver().query(
                                AttendeeContract.MyConnectionContract.CONTENT_URI,
                                DemographicFilterFragment.queryColumns, "status=? ", selectionArgs,
                                "status");
                        if (cursor != null && cursor.getCount() > 0) {
                            Toast.makeText(getApplicationContext(), R.string.chat_message_received, Toast.LENGTH_LONG).show();

                            if (vibrator != null) {
                                vibrator.vibrate(500);
                            }
                            notificationRingtone.play();
                        }
                        if (cursor != null)
                            cursor.close();

                    }
                    // The slide menu is redrawn for every code-111 reply, even with notifications
                    // off, so its contents stay current.
                    refreshSlideMenu();
                    break;

                default:
                    break;
            }

        }
    }


}
