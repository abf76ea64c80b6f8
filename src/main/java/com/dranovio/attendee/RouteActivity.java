package com.dranovio.attendee;

import android.animation.Animator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranovio.attendee.beacon.BeaconExhibitorManager;
import com.dranovio.attendee.model.CursorQuery;
import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.helpers.RoutingManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.widgets.BoothSelectorTextView;
import com.dranovio.csattendee.e685a.R;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Lets the user pick a source and a destination booth and requests a route between them.
 */
public class RouteActivity extends Activity implements TextWatcher,
        BeaconService.NearbyListener,
        RoutingManager.RouteCallback, Serializable {
    /**
     * Routing button; bindFabClick installs its click handler, and the handler removes itself
     * while a route is being computed.
     */
    FloatingActionButton fab;
    /**
     * Both fields display company names, while the booth numbers actually used for routing are
     * kept separately in sourceBooth and destinationBooth.
     */
    BoothSelectorTextView sourceTextView, destinationTextView;
    /**
     * sourceBooth holds the start booth number: null after the source field is touched, and the
     * empty string while a nearby-booth search is pending (set in onBoothSelected). mapName limits
     * every booth query to one map.
     */
    String sourceBooth, mapName;
    /**
     * Pulsing ring that collapsePanel centres over the FAB when the wayfinding tour is enabled.
     */
    ImageView highlightImage;
    /**
     * Set when either field is touched and cleared only when the collapse animation ends;
     * onBackPressed uses it to collapse instead of leaving.
     */
    private boolean panelExpanded;
    /**
     * Display height in pixels, measured once in onCreate and used for every vertical position of
     * the panel and the FAB.
     */
    private int screenHeight;
    private LinearLayout routeLayout;
    /**
     * Decides which booth the next dropdown pick sets: true for the source, false for the
     * destination. A source pick clears it unless a nearby search is pending, and a destination
     * pick sets it back to true.
     */
    boolean sourceFieldActive = true;

    /**
     * Dropdown adapter for the booth suggestions.
     */
    private final class BoothCursorAdapter extends SimpleCursorAdapter {
        public BoothCursorAdapter(Context ctx, Cursor cursor, String[] columns, int[] layouts) {
            super(ctx, R.layout.booth_dropdown_list_item, cursor, columns, layouts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
    }

    /**
     * Each adapter holds the cursor currently shown in its dropdown; onDestroy closes whichever
     * cursor is open at the end.
     */
    private BoothCursorAdapter sourceAdapter, destinationAdapter;
    private TextView chooseLabel;
    private RelativeLayout tourDescLayout;
    private RelativeLayout parentLayout;
    private String locateOrgId;
    final String[] boothProjection = {
            "booth_number"
    };
    // Dropdown list layout
    final int[] boothDropdownLayout = {
            R.layout.booth_dropdown_list_item
    };

    // position picked in the source dropdown; 0 is the nearby booth entry
    int selectedPosition = 0;


    /**
     * Runs the booth query on a Bolts background thread and returns a task whose result is a
     * cursor of booths on mapName that have a company, where the company or the booth number
     * contains the constraint, ordered by company. For example, the constraint "12" matches booth
     * numbers "A12" and "120". The empty constraint gives "%%", which matches every booth with a
     * company. The constraint goes into LIKE unchanged, so a typed % or _ acts as a wildcard.
     * Callers wait on the task for at most one or two seconds.
     */
    private bolts.Task<Cursor> queryExhibitors(String constraint) {
        return bolts.Task.callInBackground(new Callable<Cursor>() {
            @Override
            public Cursor call() throws Exception {
                Cursor cursor = getContentResolver().query(AttendeeContract.BoothContract.CONTENT_URI,
                        AttendeeContract.BoothColumns.PROJECTION,
                        "map_name=? AND (company IS NOT NULL AND (company LIKE ? OR booth_number LIKE ?))",
                        new String[]{mapName, "%" + constraint + "%", "%" + constraint + "%"}, "company");

                boolean self = false;
                if (self) {
                    MatrixCursor matrixCursor = new MatrixCursor(AttendeeContract.BoothContract.PROJECTION);
                    matrixCursor.addRow(new Object[]{
                            Long.valueOf(1L), "nearestBooth",
                            "",
                            "Nearest Booth",
                            mapName, "", "", "", "", ""});

                    MergeCursor mergeCursor = new MergeCursor(new Cursor[]{matrixCursor, cursor});
                    cursor = mergeCursor;
                }

                // Ownership of the cursor passes to the caller, normally an adapter that later
                // closes it.
                return cursor;
            }
        });
    }

    /**
     * Runs all setup in order: state and extras, display size, view lookups, theming, async
     * pre-fill of the fields, blocking adapter setup, listeners, and finally a delayed collapse of
     * the panel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_route);

        if (savedInstanceState != null) {
            // Despite the ORG_ID key names, these hold booth numbers, as saved in
            // onSaveInstanceState. On restore, locateOrgId is not read again; mapName is read
            // again from the intent extras.
            sourceBooth = savedInstanceState.getString(ARG_FROM_ORG_ID);
            destinationBooth = savedInstanceState.getString(ARG_TO_ORG_ID);
            mapName = getIntent().getStringExtra(ARG_MAP_NAME);
        } else {
            // On a fresh start, both the locate org id and the map name come only from the intent
            // extras; each stays null when its key is absent.
            Bundle args = getIntent().getExtras();

            if (args != null && args.containsKey(ARG_LOCATE_ORG_ID))
                locateOrgId = args.getString(ARG_LOCATE_ORG_ID);

            if (args != null && args.containsKey(ARG_MAP_NAME))
                mapName = args.getString(ARG_MAP_NAME);
        }

        // Display.getSize gives the usable size in pixels, for example 1080 by 1920; only the
        // height is kept.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;

        //listen for the results of routing.
        RoutingManager.getInstance().listener = RouteActivity.this;

        // The RoutingManager listener was set on the line above, so route results come back to
        // this instance through onRouteComputed.
        fab = (FloatingActionButton) findViewById(R.id.fab);


        routeLayout = (LinearLayout) findViewById(R.id.route_textview_layout);

        sourceTextView = (BoothSelectorTextView) findViewById(R.id.source_location_textview);
        destinationTextView = (BoothSelectorTextView) findViewById(R.id.destination_location_textview);

        highlightImage = (ImageView) findViewById(R.id.fab_highlight_imageview);

        // All three colour calls parse the same primary colour string; Color.parseColor throws
        // IllegalArgumentException when the string is not a colour it recognises.
        if (fab != null) {
            fab.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            fab.setRippleColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
            fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(AttendeeApp.getPrimaryColor())));
        }

        chooseLabel = (TextView) this.findViewById(R.id.choose_label_textview);
        tourDescLayout = (RelativeLayout) this.findViewById(R.id.tour_desc_layout);
        parentLayout = (RelativeLayout) this.findViewById(R.id.parent_route_relative_layout);

        // Without the wayfinding tour, the label turns white, the panel background becomes
        // transparent, and the tour description and the highlight ring are hidden.
        if (!AttendeeApp.isWayfindingTourEnabled()) {
            chooseLabel.setTextColor(Color.WHITE);
            routeLayout.setBackgroundColor(Color.TRANSPARENT);
            tourDescLayout.setVisibility(View.INVISIBLE);
            highlightImage.setVisibility(View.INVISIBLE);

        }

        // Restores the last start point by looking up the company for the booth number kept in
        // RoutingManager.lastFrom. The continuation runs on the UI thread so it can set the field
        // text. If several rows match, the last row's company remains in the field.
        if (!TextUtils.isEmpty(RoutingManager.getInstance().lastFrom)) {
            new CursorQuery(AttendeeContract.BoothContract.CONTENT_URI,
                    new String[]{"company"},
                    "booth_number=?",
                    new String[]{RoutingManager.getInstance().lastFrom}, null).fetch().continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    // In Bolts a faulted or cancelled task also counts as completed; its getResult
                    // is then null, and the null check below skips it.
                    if (task.isCompleted()) {
                        Cursor data = (Cursor) task.getResult();
                        if (data != null) {
                            data.moveToFirst();

                            do {

                                sourceTextView.setText(data.getString(0));
                                sourceBooth = RoutingManager.getInstance().lastFrom;

                            } while (data.moveToNext());

                            data.close();
                        }
                    }

                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);

        }

        // A located org id fills the destination only when there is no previous destination. Its
        // booth row supplies the company shown in the field and the booth number, which is also
        // written back to RoutingManager.lastTo.
        if (!TextUtils.isEmpty(locateOrgId) && TextUtils.isEmpty(RoutingManager.getInstance().lastTo)) {
            new CursorQuery(AttendeeContract.BoothContract.CONTENT_URI,
                    new String[]{"company", "booth_number"},
                    "org_id=?",
                    new String[]{locateOrgId}, null).fetch().continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    if (task.isCompleted()) {
                        Cursor data = (Cursor) task.getResult();
                        if (data != null) {
                            data.moveToFirst();

                            do {
                                destinationTextView.setText(data.getString(0));
                                RoutingManager.getInstance().lastTo = data.getString(1);
                                destinationBooth = RoutingManager.getInstance().lastTo;

                            } while (data.moveToNext());
                            data.close();
                        }
                    }

                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);

        } else if (!TextUtils.isEmpty(RoutingManager.getInstance().lastTo)) {
            new CursorQuery(AttendeeContract.BoothContract.CONTENT_URI,
                    new String[]{"company"},
                    "booth_number=?",
                    new String[]{RoutingManager.getInstance().lastTo}, null).fetch().continueWith(new bolts.Continuation() {
                @Override
                public Object then(bolts.Task task) {
                    if (task.isCompleted()) {
                        Cursor data = (Cursor) task.getResult();
                        if (data != null) {
                            data.moveToFirst();

                            do {

                                destinationTextView.setText(data.getString(0));
                                destinationBooth = RoutingManager.getInstance().lastTo;

                            } while (data.moveToNext());
                            data.close();
                        }
                    }

                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
        }

        // show exhibitors
        bolts.Task<Cursor> task;
        // Blocks the UI thread for up to 2000 ms to load the full booth list. On a timeout or an
        // interrupt the adapter starts with a null cursor, and its dropdown stays empty until
        // filtering supplies one. The interrupt flag is restored after being caught.
        task = queryExhibitors("");
        try {
            if (task.waitForCompletion(2000, TimeUnit.MILLISECONDS)) {
                sourceAdapter = new BoothCursorAdapter(this, task.getResult(), new String[]{"company"}, new int[]{R.id.text1});
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (sourceAdapter == null) {
            sourceAdapter = new BoothCursorAdapter(this, null, new String[]{"company"}, new int[]{R.id.text1});
        }

        // The filter calls runQuery on its own worker thread for each change in the typed text and
        // re-queries the provider each time. After a wait of more than 2 s, or an interrupt, which
        // is swallowed here, it returns null and the dropdown shows nothing.
        sourceAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {

                bolts.Task<Cursor> task = queryExhibitors(constraint.toString());

                try {
                    if (task.waitForCompletion(2000, TimeUnit.MILLISECONDS)) {
                        return task.getResult();
                    }
                } catch (InterruptedException e) {

                }

                return null;
            }
        });

        // When a row is chosen, AutoCompleteTextView writes this converted value into the field,
        // so the field shows the company name rather than the cursor's string form.
        sourceAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("company"));
            }
        });

        // The TextWatcher callbacks on this activity do nothing; filtering is driven by the
        // adapter instead.
        sourceTextView.addTextChangedListener(this);
        sourceTextView.setAdapter(sourceAdapter);

        // The destination adapter is built the same way but waits only 1000 ms, both here and in
        // its filter below.
        task = queryExhibitors("");
        try {
            if (task.waitForCompletion(1000, TimeUnit.MILLISECONDS)) {
                destinationAdapter = new BoothCursorAdapter(this, task.getResult(), new String[]{"company"}, new int[]{R.id.text1});
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (destinationAdapter == null) {
            destinationAdapter = new BoothCursorAdapter(this, null, new String[]{"company"}, new int[]{R.id.text1});
        }

        destinationAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {

                bolts.Task<Cursor> task = queryExhibitors(constraint.toString());

                try {
                    if (task.waitForCompletion(1000, TimeUnit.MILLISECONDS)) {
                        return task.getResult();
                    }
                } catch (InterruptedException e) {

                }

                return null;
            }
        });

        destinationAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex("company"));
            }
        });

        destinationTextView.setAdapter(destinationAdapter);

        // Tapping outside the panel closes the activity. bindFabClick removes this listener once
        // routing starts, so the screen cannot be dismissed that way during routing.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bindFabClick();

        // Runs for each MotionEvent of a touch and returns false, so the field still handles the
        // touch itself. It lifts the panel to y = 10, clears the text, and once the animation ends
        // reopens the dropdown. It also resets sourceBooth, RoutingManager.lastFrom and the beacon
        // listener, but only when the adapter holds an open cursor.
        sourceTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                sourceFieldActive = true;
                panelExpanded = true;
                routeLayout.animate().y(10).setDuration(100).
                        setInterpolator(new AccelerateDecelerateInterpolator()).
                        setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                sourceTextView.setText("");
                                sourceTextView.dismissDropDown();
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (sourceAdapter.getCursor() != null && !sourceAdapter.getCursor().isClosed()) {
                                    sourceBooth = null;
                                    sourceTextView.showDropDown();
                                    RoutingManager.getInstance().lastFrom = null;
                                    BeaconService.setNearbyListener(null);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                return false;
            }
        });

        destinationTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                sourceFieldActive = false;
                panelExpanded = true;
                // The destination touch moves the panel up to minus one third of its height plus
                // one field height. For example, a 600 px panel and a 120 px field give y = -200 +
                // 120 = -80, using integer division.
                routeLayout.animate().y(-routeLayout.getHeight() / 3 + destinationTextView.getHeight()).setDuration(100).
                        setInterpolator(new AccelerateDecelerateInterpolator()).
                        setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                destinationTextView.setText("");
                                destinationTextView.dismissDropDown();
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (destinationAdapter.getCursor() != null && !destinationAdapter.getCursor().isClosed()) {
                                    destinationBooth = null;
                                    destinationTextView.showDropDown();
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });

                return false;
            }
        });

        // The beacon listener is detached before each source pick; onBoothSelected registers it
        // again only when it starts a nearby search.
        sourceTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                BeaconService.setNearbyListener(null);
                onBoothSelected(true, position);
            }
        });

        // Forces the destination branch in onBoothSelected, whatever field was touched before.
        destinationTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sourceFieldActive = false;
                onBoothSelected(false, position);
            }
        });

        // Consuming IME_ACTION_DONE keeps the Done key from running its default action on either
        // field; every other action passes through.
        sourceTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // consume the "Done" action key
                    return true;
                } else {
                    return false;
                }
            }
        });

        destinationTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // consume the "Done" action key
                    return true;
                }
                return false;
            }
        });

        // The 200 ms delay lets the layout measure the views so their heights are non-zero. On a
        // 1920 px screen with a 120 px field, the FAB moves to 960 + 120 + 30 = 1110, and the
        // panel is centred.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                fab.animate().y(screenHeight / 2 + destinationTextView.getHeight() + 30).setDuration(600).setInterpolator(new AccelerateDecelerateInterpolator());
                collapsePanel();
            }
        }, 200);
    }

    // Handles a pick from a dropdown; fromSource selects which adapter's cursor is read,
    // while sourceFieldActive decides which booth gets set.
    private void onBoothSelected(boolean fromSource, int position) {
        // position indexes the cursor the adapter holds at that moment, which is the filtered
        // list; the result of moveToPosition is not checked.
        Cursor cursor = fromSource ? sourceAdapter.getCursor() : destinationAdapter.getCursor();
        cursor.moveToPosition(position);

        if (sourceFieldActive) {
            selectedPosition = position;

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A nearby-booth search needs row 0, an empty source field text at the time of the
            // pick, and beacons enabled. Any other source pick takes the plain branch below.
            if (position == 0 && TextUtils.isEmpty(sourceTextView.getText()) && AttendeeApp.isBeaconsEnabled()) {
                // The empty string marks a pending nearby search; the check after this block then
                // leaves sourceFieldActive true so that the beacon result can still fill the
                // source.
                sourceBooth = "";


                // Beacon exhibitors count as available only when the manager's list is non-null
                // and non-empty and beacons are enabled.
                boolean mBeaconExhibitorsAvailable = false;
                BeaconExhibitorManager.getInstance();
                if (BeaconExhibitorManager.getBeaconExhibitors() != null) {
                    BeaconExhibitorManager.getInstance();
                    mBeaconExhibitorsAvailable = BeaconExhibitorManager.getBeaconExhibitors().size() > 0 && AttendeeApp.isBeaconsEnabled();
                }

                // The checks run in order: no beacon support, then no beacon exhibitors, each
                // showing the failure toast; then Bluetooth off, which opens the prompt; then
                // Bluetooth on, which searches. Every failure branch clears the field and leaves
                // sourceBooth as the empty string.
                if (!AttendeeApp.beaconSupported) {
                    Toast.makeText(RouteActivity.this, getString(R.string.exhibitor_search_failed_message), Toast.LENGTH_SHORT).show();
                    sourceTextView.setText("");
                } else if (!mBeaconExhibitorsAvailable) {
                    Toast.makeText(RouteActivity.this, getString(R.string.exhibitor_search_failed_message), Toast.LENGTH_SHORT).show();
                    sourceTextView.setText("");
                } else if (AttendeeApp.beaconSupported && !mBluetoothAdapter.isEnabled()) {
                    sourceTextView.setText("");
                    if (!mBluetoothAdapter.isEnabled()) {
                        AnalyticsEvents.sendBeaconPopupEvent();
                        // FLAG_ACTIVITY_NEW_TASK starts the Bluetooth prompt in a new task rather
                        // than on top of this one.
                        Intent intent = new Intent(RouteActivity.this, BluetoothPromptActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                } else if (AttendeeApp.beaconSupported && mBluetoothAdapter.isEnabled()) {

                    // With the service running, this activity registers for onNearby callbacks,
                    // logs the current id and sends an analytics event. It then either resolves an
                    // already known exhibitor id at once or shows a placeholder while it waits.
                    if (AttendeeApp.isBeaconServiceRunning()) {

                        BeaconService.setNearbyListener(RouteActivity.this);
                        Log.d("RouteActivity", "Nearby : " + BeaconService.nearbyExhibitorId);

                        Context ctx = AttendeeApp.getAppContext();

                        AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(ctx),
                                ctx.getString(R.string.beacon_category),
                                ctx.getString(R.string.click),
                                ctx.getString(R.string.nearest_exhibitor_search));

                        if (TextUtils.isEmpty(BeaconService.nearbyExhibitorId)) {
                            sourceTextView.setText("Looking for nearby exhibitor booth..");
                        } else {
                            // Maps the exhibitor uid to its booth location and its name. The name
                            // is written into the field only if the source field is still in
                            // nearby mode (sourceFieldActive and selectedPosition 0), since the
                            // user may have moved on while the query ran.
                            new CursorQuery(AttendeeContract.ExhibitorContract.CONTENT_URI,
                                    new String[]{"location", "name"},
                                    "uid =?",
                                    new String[]{BeaconService.nearbyExhibitorId}, null).fetch().continueWith(new bolts.Continuation() {
                                @Override
                                public Object then(bolts.Task task) {
                                    if (task.isCompleted()) {
                                        Cursor data = (Cursor) task.getResult();
                                        if (data != null && data.getCount() > 0) {
                                            data.moveToFirst();

                                            do {
                                                sourceBooth = data.getString(data.getColumnIndex("location"));

                                                if (!TextUtils.isEmpty(BeaconService.nearbyExhibitorId) && sourceFieldActive && selectedPosition == 0) {
                                                    sourceTextView.setText(data.getString(data.getColumnIndex("name")));
                                                }
                                                Log.e("RouteActivity", "Yay!! Notif Nearby Exh booth: " + sourceBooth);
                                            } while (data.moveToNext());
                                            data.close();
                                        } else if (data != null) {
                                            data.close();
                                        }
                                    }

                                    return null;
                                }
                            }, bolts.Task.UI_THREAD_EXECUTOR);
                        }

                        // After beacon_timeout milliseconds, if no booth number has arrived, the
                        // placeholder is cleared and the failure toast shown. This check reads
                        // only sourceBooth, not which field is active.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (TextUtils.isEmpty(sourceBooth)) {
                                    sourceTextView.setText("");
                                    Toast.makeText(RouteActivity.this, getString(R.string.exhibitor_search_failed_message), Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, getResources().getInteger(R.integer.beacon_timeout));
                    } else {
                        // When the service is not running, a wakeup broadcast is sent and this
                        // activity registers as the listener. The result can then arrive only
                        // through onNearby, and this path sets no timeout.
                        AttendeeApp.getAppContext().sendBroadcast(new Intent("com.dranovio.attendee.BEACON_SERVICE_WAKEUP"));
                        BeaconService.setNearbyListener(RouteActivity.this);
                        if (TextUtils.isEmpty(BeaconService.nearbyExhibitorId)) {
                            sourceTextView.setText("Looking for nearby exhibitor booth..");
                        }

                    }
                }

            } else {
                // A plain source pick stores the row's booth number; the panel collapses straight
                // away only if a destination booth is already set.
                sourceBooth = cursor.getString(cursor.getColumnIndex("booth_number"));
                BeaconService.setNearbyListener(null);
                if (destinationBooth != null) {
                    collapsePanel();
                }
            }

            // After a normal source pick, the next pick goes to the destination; a pending nearby
            // search keeps the source field active until its result arrives.
            if (!"".equals(sourceBooth)) {
                sourceFieldActive = false;
            }

            // With a source shown and no destination, focus and the dropdown move to the
            // destination. With both shown, the keyboard is hidden, the panel is centred and the
            // FAB fades in; for example, a 1920 px screen and a 400 px panel give y = 960 - 200 =
            // 760.
            if (!TextUtils.isEmpty(sourceTextView.getText()) && TextUtils.isEmpty(destinationTextView.getText())) {
                destinationTextView.requestFocus();
                destinationTextView.showDropDown();
            } else if (!TextUtils.isEmpty(sourceTextView.getText()) && !TextUtils.isEmpty(destinationTextView.getText())) {
                routeLayout.animate().y(screenHeight / 2 - routeLayout.getHeight() / 2).
                        setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1).setDuration(300).
                        setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(sourceTextView.getWindowToken(), 0);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                fab.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1).setDuration(300);
                                fab.requestFocus();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
            }

        } else {
            // The destination branch always stores the row's booth number, then centres the panel,
            // hides the keyboard and dropdown, and focuses the FAB.
            destinationBooth = cursor.getString(cursor.getColumnIndex("booth_number"));

            routeLayout.animate().y(screenHeight / 2 - routeLayout.getHeight() / 2).
                    setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1).setDuration(300).
                    setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(destinationTextView.getWindowToken(), 0);
                            destinationTextView.dismissDropDown();
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            fab.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(1).setDuration(300);
                            fab.requestFocus();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });

            // Sends the next pick back to the source field.
            sourceFieldActive = true;
        }
    }


    /**
     * Hides the keyboard and both dropdowns, then centres the panel over 600 ms. When that ends it
     * clears panelExpanded and fades the FAB in. With the tour enabled, it moves the ring to the
     * FAB centre in 1 ms, for example 900 + 168/2 - 240/2 = 864, then pulses its alpha between 0
     * and 1 every 800 ms, reversing endlessly.
     */
    private void collapsePanel() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(routeLayout.getWindowToken(), 0);
        sourceTextView.dismissDropDown();
        destinationTextView.dismissDropDown();
        routeLayout.animate().y(screenHeight / 2 - routeLayout.getHeight() / 2).setDuration(600).
                setInterpolator(new AccelerateDecelerateInterpolator()).
                setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        panelExpanded = false;
                        fab.animate().alpha(1);

                        if (AttendeeApp.isWayfindingTourEnabled()) {
                            highlightImage.animate().x(
                                    fab.getX() + fab.getWidth() / 2 - highlightImage.getWidth() / 2).
                                    y(fab.getY() + fab.getHeight() / 2 - highlightImage.getHeight() / 2).setDuration(1).
                                    setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                            highlightImage.setVisibility(View.VISIBLE);
                                            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                                            alphaAnimation.setDuration(800);
                                            alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                                            alphaAnimation.setRepeatCount(Animation.INFINITE);
                                            alphaAnimation.setRepeatMode(Animation.REVERSE);
                                            highlightImage.setAnimation(alphaAnimation);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {

                                        }
                                    });
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

        // The FAB becomes visible at once, before the collapse animation finishes.
        fab.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While the panel is expanded, Back collapses it and moves the FAB to just under the
        // centred panel. For example, 960 + 400/2 - 168 - 20 = 972. Only a collapsed panel lets
        // Back leave the activity.
        if (panelExpanded) {
            collapsePanel();
            fab.animate().y(screenHeight / 2 + routeLayout.getHeight() / 2 - fab.getHeight() - 20).setDuration(800).
                    setInterpolator(new AccelerateDecelerateInterpolator());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keys shared by the launching intent and the saved-state bundle; the two ORG_ID keys are also
     * used to save the source and destination booth numbers.
     */
    static final String ARG_TO_ORG_ID = "DESTN_ORG_ID";
    static final String ARG_FROM_ORG_ID = "SOURCE_ORG_ID";
    static final String ARG_MAP_NAME = "MAP_NAME";
    static final String ARG_LOCATE_ORG_ID = "MAPS_LOCATE_ORG_ID";
    /**
     * Booth number of the destination: null after the destination field is touched, set by a
     * destination pick or by the pre-fill.
     */
    private String destinationBooth;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two booth numbers are saved; on restore, mapName is read again from the intent.
        outState.putString(ARG_FROM_ORG_ID, sourceBooth);
        outState.putString(ARG_TO_ORG_ID, destinationBooth);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapters are always non-null once onCreate has run, so only their current cursors
        // need checking before they are closed.
        if (sourceAdapter.getCursor() != null && !sourceAdapter.getCursor().isClosed())
            sourceAdapter.getCursor().close();

        if (destinationAdapter.getCursor() != null && !destinationAdapter.getCursor().isClosed())
            destinationAdapter.getCursor().close();

        // Clearing the listener stops beacon callbacks from reaching this finished activity.
        BeaconService.setNearbyListener(null);
    }

    /**
     * The three TextWatcher callbacks are required by the interface but do nothing.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int a, int b, int c) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int a, int b, int c) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Called when the beacon service reports a nearby exhibitor. It does nothing unless there is
     * an id and the source field is still in nearby mode. The same check runs again inside the
     * continuation, because the user may pick something else while the query runs. If several rows
     * match, the last location becomes sourceBooth.
     */
    @Override
    public void onNearby() {
        if (!TextUtils.isEmpty(BeaconService.nearbyExhibitorId) && sourceFieldActive && selectedPosition == 0) {
            new CursorQuery(AttendeeContract.ExhibitorContract.CONTENT_URI,
                    new String[]{"location", "name"},
                    "uid=?",
                    new String[]{BeaconService.nearbyExhibitorId}, null).fetch().continueWith(
                    new bolts.Continuation() {
                        @Override
                        public Object then(bolts.Task task) {
                            if (task.isCompleted()) {
                                Cursor data = (Cursor) task.getResult();
                                if (data != null) {
                                    if (data.getCount() > 0) {
                                        data.moveToFirst();
                                        do {
                                            sourceBooth = data.getString(data.getColumnIndex("location"));
                                            if (!TextUtils.isEmpty(BeaconService.nearbyExhibitorId) && sourceFieldActive && selectedPosition == 0) {
                                                sourceTextView.setText(data.getString(data.getColumnIndex("name")));
                                            }
                                            Log.e("RouteActivity", "Yay!! Notif Nearby Exh booth: " + sourceBooth);

                                        } while (data.moveToNext());
                                    }

                                    data.close();
                                }
                            }

                            return null;
                        }
                    }, bolts.Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * On failure, it shows a toast, restores the directions icon and rebinds the click that was
     * removed while routing ran. On success, it returns result code 100 to the caller and closes.
     */
    @Override
    public void onRouteComputed(boolean success) {
        if (!success) {
            Toast.makeText(RouteActivity.this, R.string.unable_to_route, Toast.LENGTH_SHORT).show();

            if (fab != null) {
                fab.setImageResource(R.drawable.ic_directions_white_24dp);
                bindFabClick();
            }
        } else {
            Toast.makeText(RouteActivity.this, "Route Generated", Toast.LENGTH_SHORT).show();
            setResult(100);
            finish();
        }
    }

    /**
     * The click handler rejects an empty or null booth, which includes a pending nearby search
     * because its booth is the empty string. It also rejects a route whose start and end are the
     * same. Otherwise it shows an hourglass, removes its own click to block repeat submissions,
     * stores both booths on RoutingManager, cancels any earlier RouteTask, and starts a new one on
     * the thread pool with the start, the end and mapName.
     */
    private void bindFabClick() {
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(sourceBooth) || TextUtils.isEmpty(destinationBooth)) {
                        Log.e("RouteActivity", "----source: " + sourceBooth + " dest: " + destinationBooth);
                        Toast.makeText(RouteActivity.this, R.string.check_exhibitors_message, Toast.LENGTH_SHORT).show();
                    } else {
                        if (sourceBooth.equals(destinationBooth))
                            Toast.makeText(RouteActivity.this, R.string.source_destinations_same_message, Toast.LENGTH_SHORT).show();
                        else if (!TextUtils.isEmpty(sourceBooth) && !TextUtils.isEmpty(destinationBooth)) {
                            fab.setImageResource(R.drawable.ic_hourglass_full_white_24dp);
                            fab.setOnClickListener(null);
                            RoutingManager manager = RoutingManager.getInstance();
                            manager.lastFrom = sourceBooth;
                            manager.lastTo = destinationBooth;
                            // cancel a routing run that is still going
                            if (manager.routeTask != null) {
                                manager.routeTask.cancel(true);
                                manager.routing = false;
                            }
                            // Each RouteTask instance can run only once, so a new instance is
                            // created for every request.
                            manager.routeTask = manager.new RouteTask();
                            manager.routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{manager.lastFrom, manager.lastTo, mapName});
                            parentLayout.setOnClickListener(null);
                        }

                        // Reached for both a same-booth rejection and a started route, so the tour
                        // is turned off once both booths are set.
                        AttendeeApp.disableWayfindingTour();
                    }

                    // Runs on every FAB click, including rejected ones, so a pending nearby search
                    // stops receiving results.
                    BeaconService.setNearbyListener(null);
                }
            });
        }
    }
}
