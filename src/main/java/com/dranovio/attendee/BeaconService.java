/*
 * Runs as a started Android service that binds to the AltBeacon library, monitors a single region
 * keyed by the app UUID and ranges the beacons in it while the device is inside. onCreate sets up
 * the parser and the region and binds. The library then calls onBeaconServiceConnect, which
 * installs a range notifier and a monitor notifier; the monitor's entry and exit handlers start
 * and stop ranging. Each ranging round sorts beacons nearest first, may store a trilaterated
 * position, records the nearest exhibitor in the static nearbyExhibitorId, and turns matching
 * beacon messages into stored broadcast messages plus either an in-app broadcast or a system
 * notification. onDestroy undoes the binding and sends a wakeup broadcast while the show has not
 * ended.
 */
package com.dranovio.attendee;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.model.BeaconLocation;
import com.dranovio.attendee.model.BeaconMessage;
import com.dranovio.attendee.model.Coordinate;
import com.dranovio.attendee.provider.AttendeeContract.BroadcastMessageContract;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.sync2.BeaconWebAction;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.attendee.util.SyncHelper;
import com.dranovio.csattendee.e685a.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Implements BeaconConsumer so that the library calls onBeaconServiceConnect once the bind in
 * onCreate has connected.
 */
public class BeaconService extends Service implements BeaconConsumer {
    /**
     * Static, so other code can read it without a reference to the service. It is reset to the
     * empty string only in a ranging round that sees at least one beacon, so a round with no
     * beacons leaves the previous value in place.
     */
    public static String nearbyExhibitorId = "";
    /**
     * Assigned the show end date in onCreate, and only when a UUID is available.
     */
    long wakeupDeadline;
    private BeaconManager beaconManager;
    private Region region;
    /**
     * Timestamp in milliseconds of the last stored position fix. It limits the path-tracing block
     * to one run every 10 seconds.
     */
    private long lastMinorLogTime;
    private ContentResolver contentResolver;
    /**
     * Static, so a listener set through setNearbyListener is shared by every instance of the
     * service; it may be null, and every call on it checks for that first.
     */
    private static NearbyListener listener;

    /**
     * Each loop iteration adds at most one operation and then applies and clears the list, so
     * every applyBatch call carries a single update or insert.
     */
    ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it only runs through start
        // requests.
        return null;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        Log.i("BeaconService", "Service oncreate");

        beaconManager = BeaconManager.getInstanceForApplication(this);
        contentResolver = AttendeeApp.getAppContext().getContentResolver();
        // Without a UUID no parser, region or binding is set up. onBeaconServiceConnect is then
        // never called for this instance, and region stays null.
        if (AttendeeApp.getUuid() != null) {
            BeaconParser beaconParser = new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            beaconManager.getBeaconParsers().add(beaconParser);
            // The UUID string serves both as the region's unique id and as its first identifier.
            // The null second and third identifiers let the region match any value in those
            // positions, so every beacon whose first identifier is the UUID falls inside it.
            region = new Region(AttendeeApp.getUuid(), Identifier.parse(AttendeeApp.getUuid()), null, null);

            // The throttle starts from creation time, so the first position fix can be stored no
            // earlier than 10 seconds after onCreate.
            lastMinorLogTime = System.currentTimeMillis();

            // Switch the beacon manager to background mode and push the scan periods to its service
            beaconManager.setBackgroundMode(true);
            // The value is in milliseconds, so background scan cycles are one second apart.
            beaconManager.setBackgroundBetweenScanPeriod(1000L);

            // Bind this service as a consumer of the beacon library service. A repeat call only
            // logs. The library service is created if it is not running.
            beaconManager.bind(this);
            wakeupDeadline = AttendeeApp.getShowEndDate();
        } else {
            Log.e("BeaconService", "UUID is null. Did not bind Service to Beacon manager");

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Monitoring is stopped first. A RemoteException is only printed, and the rest of the
            // teardown still runs.
            beaconManager.stopMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Clearing the notifier before unbinding keeps later region callbacks from reaching this
        // destroyed instance.
        beaconManager.setMonitorNotifier((MonitorNotifier) null);
        beaconManager.unbind((BeaconConsumer) this);
        Log.i("BeaconService", "Service destroyed and isShowOn " + System.currentTimeMillis() + "_" + AttendeeApp.getShowEndDate());
        // The comparison is inclusive, so the wakeup broadcast is still sent at exactly the show
        // end time and never after it.
        if (System.currentTimeMillis() <= AttendeeApp.getShowEndDate()) {
            Log.i("BeaconService", "sendBroadCast-BEACON_SERVICE_WAKEUP");
            Log.i("BeaconService", "Sending intent to start service again");
            Intent sessionsIntent = new Intent("com.dranovio.attendee.BEACON_SERVICE_WAKEUP");
            sendBroadcast(sessionsIntent);
        }

    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getDefaultAdapter returns null on a device without Bluetooth; the prompt is then skipped
        // entirely.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // The prompt appears only when Bluetooth is off and all three app flags are true. Any
            // other case falls straight through to the return.
            if (AttendeeApp.isBeaconShownDue() && AttendeeApp.isSessionActive() && AttendeeApp.isBeaconsEnabled()) {
                Log.e("BeaconService", "Turning on bluetooth");
                AnalyticsEvents.sendBeaconPopupEvent();
                Intent enableBTIntent = new Intent(this, BluetoothPromptActivity.class);
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                enableBTIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(enableBTIntent);
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, which may deliver
        // a null intent. The intent is never read here, so that case needs no handling.
        return START_STICKY;
    }

    /**
     * Installs the ranging and monitoring callbacks for region. If the beacon list is not loaded
     * yet, it returns and no callbacks are installed on that call; with beacons enabled it first
     * requests a sync.
     */
    @Override
    @SuppressLint("NewApi")
    public void onBeaconServiceConnect() {
        BeaconWebAction beaconWebAction = BeaconWebAction.getInstance();
        if (BeaconWebAction.getBeacons() == null) {
            if (AttendeeApp.isBeaconsEnabled()) {
                Log.e("BeaconService", "No messages found for matching beacons");
                Bundle b = new Bundle();
                // This flag marks the refresh as a beacon sync. The method still returns right
                // after the request, so neither callbacks nor monitoring are set up on this call.
                b.putBoolean("com.dranovio.attendee.EXTRA_SYNC_BEACONS_WEBACTION", true);
                SyncHelper.requestInstantRefresh(b);
            }
            return;
        }
        // Each ranging round runs three steps in order: sort by distance, optional trilateration,
        // and the message loop over every beacon.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @SuppressLint("NewApi")
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region rangedRegion) {
                // Both maps are fetched again on every round instead of being captured once.
                // Beacon messages are keyed by address, and beacon locations by the trimmed third
                // identifier.
                HashMap<String, BeaconMessage> beaconMessageSet = BeaconWebAction.getBeaconMessages();
                HashMap<String, BeaconLocation> beaconSet = BeaconWebAction.getBeacons();
                Log.e("BeaconService", "Size of BeaconMessageSet : " + beaconMessageSet.size());
                Log.e("BeaconService", "Size of BeaconSet : " + beaconSet.size());
                Log.e("BeaconService", "BeaconsFound: " + beacons.size());
                // An empty round returns before nearbyExhibitorId is reset, so that value survives
                // rounds with no beacons.
                if (beacons.size() <= 0)
                    return;

                // The subList spans the whole list, and sorting it reorders the backing list in
                // place. The index lookups and the loop below therefore both see beacons in
                // ascending getDistance() order.
                Collections.sort(((ArrayList<Beacon>) beacons).subList(0, beacons.size()), new Comparator<Object>() {
                    public int compare(Object object1, Object object2) {
                        Beacon beacon1 = (Beacon) object1;
                        Beacon beacon2 = (Beacon) object2;

                        // Orders beacons by ascending getDistance(). Equal distances compare as 0,
                        // so their relative order is left to the sort.
                        if (beacon1.getDistance() == beacon2.getDistance()) {
                            return 0;
                        } else if (beacon1.getDistance() > beacon2.getDistance()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    };
                });
                // At least three ranged beacons are needed, because the position is solved from
                // the three nearest ones.
                if (AttendeeApp.isPathTracingEnabled() && beacons.size()>=3) {
                    // 1000 * 10 = 10,000 ms. A round inside that window skips the whole block,
                    // including the lookups below.
                    if (System.currentTimeMillis() - lastMinorLogTime >= (1000 * 10)) {
                        lastMinorLogTime = System.currentTimeMillis();

                        Log.e("BeaconService", " Minor 0: " + ((ArrayList<Beacon>) beacons).get(0).getId3());
                        Log.e("BeaconService", " Minor 1: " + ((ArrayList<Beacon>) beacons).get(1).getId3());
                        Log.e("BeaconService", " Minor 2: " + ((ArrayList<Beacon>) beacons).get(2).getId3());

                        // Keys are the trimmed getId3() strings and must match beaconSet keys exactly.
                        // If any of the three is unknown, no position is stored for this round.
                        BeaconLocation b1 = beaconSet.get(((ArrayList<Beacon>) beacons).get(0).getId3().toString().trim());
                        BeaconLocation b2 = beaconSet.get(((ArrayList<Beacon>) beacons).get(1).getId3().toString().trim());
                        BeaconLocation b3 = beaconSet.get(((ArrayList<Beacon>) beacons).get(2).getId3().toString().trim());

                        if (b1 != null && b2 != null && b3 != null) {
                            // Latitude is used as x and longitude as y. Both are treated as planar
                            // coordinates in the same unit as the getDistance() distances.
                            double b1x = b1.latitude;
                            double b1y = b1.longitude;
                            double b2x = b2.latitude;
                            double b2y = b2.longitude;
                            double b3x = b3.latitude;
                            double b3y = b3.longitude;

                            double b1dis = ((ArrayList<Beacon>) beacons).get(0).getDistance();
                            double b2dis = ((ArrayList<Beacon>) beacons).get(1).getDistance();
                            double b3dis = ((ArrayList<Beacon>) beacons).get(2).getDistance();

                            // trilateration from the three nearest beacons
                            double P = b2x * b2x - b1x * b1x - b1y * b1y + b2y * b2y;
                            double Q = b1dis * b1dis + P - b2dis * b2dis;
                            double R = b3x * b3x - b2x * b2x - b2y * b2y + b3y * b3y;
                            double S = b2dis * b2dis + R - b3dis * b3dis;
                            double T = b3y * 2 - 2 * b2y;
                            double U = 2 * b1y - 2 * b2y;
                            double V = 2 * b2x - 2 * b3x;
                            double W = 2 * b2x - b1x * 2;

                            // Continuing the example, the shared denominator is W*T−U*V = 400. So
                            // x=(20*60+20*0)/400=3 and y=(20*20+20*60)/400=4, which recovers the
                            // point (3,4).
                            double x = (T * Q + S * U) / (W * T - U * V);
                            double y = (S * W + V * Q) / (W * T - U * V);

                            Log.i("BeaconService", "User position "+x+","+y);

                            // The position is stamped with the current time in milliseconds before
                            // it is appended to the local store.
                            Coordinate coordinate = new Coordinate(x, y, System.currentTimeMillis());

                            LocalDataStore.newInstance();
                            // LocalDataStore.newInstance() is called just before every append.
                            LocalDataStore.appendCoordinate(BeaconService.this, coordinate);

                            Log.i("BeaconService", " B1 detected at " + ((ArrayList<Beacon>) beacons).get(0).getRssi() + " rssi  in meters: " + ((ArrayList<Beacon>) beacons).get(0).getDistance() + " away");
                            Log.i("BeaconService", " B2 detected at " + ((ArrayList<Beacon>) beacons).get(1).getRssi() + " rssi  in meters: " + ((ArrayList<Beacon>) beacons).get(1).getDistance() + " away");
                            Log.i("BeaconService", " B3 detected at " + ((ArrayList<Beacon>) beacons).get(2).getRssi() + " rssi  in meters: " + ((ArrayList<Beacon>) beacons).get(2).getDistance() + " away");

                        }
                    }
                }


                // Cleared here so that only the current round's nearest qualifying exhibitor is
                // kept.
                nearbyExhibitorId = "";
                for (Beacon beacon : beacons) {
                    // Must be built exactly as the trilateration keys are, trimmed getId3() text,
                    // to match the keys of beaconSet.
                    String beaconId = beacon.getId3().toString().trim();
                    // Beacons are visited nearest first. Only those whose getRssi() reading is at or
                    // above AttendeeApp.getRssiValue() are handled.
                    if (beacon.getRssi() >= AttendeeApp.getRssiValue()) {
                        Log.d("BeaconService", "near beacon :" + beaconId);
                        // A beacon with no location entry is skipped and produces no message.
                        if (beaconSet.containsKey(beaconId)) {
                            BeaconLocation beaconLocation = beaconSet.get(beaconId);
                            String address = beaconLocation.address;
                            BeaconMessage beaconMessage = beaconMessageSet.get(address);
                            // An empty address or an address with no message ends processing for
                            // this beacon.
                            if(!address.equals("") && beaconMessage!=null) {
                                // Only the first beacon in the round whose message type is
                                // myexhibitors sets the id, and since the list is sorted that is
                                // the nearest. It is set before the title, body and MyExhibitor
                                // checks below, so those checks do not affect it.
                                if (nearbyExhibitorId.equals("") && beaconMessage.type.equalsIgnoreCase("myexhibitors")) {
                                    nearbyExhibitorId = beaconMessage.sender;
                                    Log.w("BeaconService", "nearby exhibitor id : " + nearbyExhibitorId);
                                    if (!nearbyExhibitorId.equals("") && listener != null)
                                        listener.onNearby();
                                }
                                // A message with an empty title or an empty body creates no
                                // broadcast message and no notification.
                                if (!TextUtils.isEmpty(beaconMessage.title) && !TextUtils.isEmpty(beaconMessage.body)) {
                                    if (beaconMessage.type.equalsIgnoreCase("myexhibitors")) {
                                        // For myexhibitors the exhibitor row is looked up by the
                                        // sender uid. A missing row skips the beacon.
                                        Cursor cursor = contentResolver.query(ExhibitorContract.CONTENT_URI,
                                                ExhibitorContract.PROJECTION, "uid=?", new String[]{beaconMessage.sender}, null);
                                        if (cursor != null && cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            int mine = cursor.getInt(cursor.getColumnIndex("mine"));
                                            int prematched = cursor.getInt(cursor.getColumnIndex("prematched"));
                                            // An exhibitor that is neither mine nor prematched is
                                            // skipped. Either flag being non-zero lets the message
                                            // through.
                                            if (mine == 0 && prematched == 0) {
                                                Log.e("BeaconService", "Skipping since not in MyExhibitor :" + beaconId + "_" + cursor.getInt(cursor.getColumnIndex("uid")));
                                                cursor.close();
                                                continue;
                                            }
                                            cursor.close();
                                        } else {
                                            if (cursor != null) cursor.close();
                                            continue;
                                        }
                                    } else if (beaconMessage.type.equalsIgnoreCase("sessions")) {
                                        // For sessions, the sender must match a session row whose
                                        // name is non-empty. Otherwise the beacon is skipped.
                                        Cursor sessionsCursor = contentResolver.query(SessionContract.CONTENT_URI,
                                                new String[]{"name"}, "uid=?", new String[]{beaconMessage.sender}, null);
                                        if (sessionsCursor != null && sessionsCursor.getCount() > 0) {
                                            sessionsCursor.moveToFirst();
                                            String sessionName = sessionsCursor.getString(0);
                                            sessionsCursor.close();
                                            if (TextUtils.isEmpty(sessionName)) {
                                                Log.e("BeaconService", "Skipping since Session is not valid :" + beaconId);
                                                continue;
                                            }
                                        } else {
                                            if (sessionsCursor != null) sessionsCursor.close();
                                            continue;
                                        }
                                    } else if (beaconMessage.type.equalsIgnoreCase("express_reg")) {
                                        // For express_reg, the user needs a non-empty token and
                                        // the express barcode setting enabled. Any other type
                                        // passes through without a check.
                                        if (TextUtils.isEmpty(AttendeeApp.getToken()) || !AttendeeApp.isExpressBarCodeEnabled()) {
                                            continue;
                                        }
                                    }


                                    // Stored broadcast messages use the beacon address as their
                                    // uid, so each address maps to at most one looked-up row.
                                    Cursor cursor = contentResolver.query(BroadcastMessageContract.CONTENT_URI,
                                            BroadcastMessageContract.PROJECTION, "uid=?", new String[]{address}, null);
                                    boolean newMessage = false;
                                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                                        String broadcastMessageBody = cursor.getString(cursor.getColumnIndex("body"));
                                        String broadcastMessageTitle = cursor.getString(cursor.getColumnIndex("subject"));
                                        // When the stored body or subject is empty, the row is
                                        // neither updated nor counted as new, so no notification
                                        // follows.
                                        if (!TextUtils.isEmpty(broadcastMessageBody) && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("subject")))) {
                                            String beaconMessageBody = beaconMessage.body;
                                            String beaconMessageTitle = beaconMessage.title;
                                            // Uses a US-locale Collator. Strings count as
                                            // unchanged only when the collator ranks them equal,
                                            // and a difference in either title or body triggers an
                                            // update.
                                            Collator collator = Collator.getInstance(Locale.US);
                                            int messageResult = collator.compare(beaconMessageBody, broadcastMessageBody);
                                            int titleResult = collator.compare(beaconMessageTitle, broadcastMessageTitle);
                                            Log.e("BeaconService", "beaconMessage T: " + beaconMessageTitle + " M:" + beaconMessageBody);
                                            Log.e("BeaconService", "broadcastMessageBody T: " + broadcastMessageTitle + " M:" + broadcastMessageBody);

                                            Log.e("BeaconService", "Equality of Message : Title : " + titleResult + " Message : " + messageResult);
                                            // The update marks the row unread and dirty, sets
                                            // proximity to 1 and refreshes dateTime. The beacon's
                                            // title and body replace the stored subject and body.
                                            if (messageResult != 0 || titleResult != 0) {
                                                ContentValues values = new ContentValues();
                                                values.put("subject", beaconMessage.title);
                                                values.put("body", beaconMessage.body);
                                                Log.e("BeaconService", "Update message");
                                                Log.e("BeaconService", "be:" + beaconMessage.body);
                                                values.put("proximity", 1);
                                                values.put("read", false);
                                                values.put("dateTime", System.currentTimeMillis());
                                                values.put("dirty", true);
                                                newMessage = true;
                                                pendingOperations.add(ContentProviderOperation.newUpdate(BroadcastMessageContract.buildUidUri(address)).withValues(values).build());
                                            }
                                        }
                                        cursor.close();
                                    } else {
                                        if (cursor != null) cursor.close();
                                        ContentValues values = new ContentValues();
                                        values.put("subject", beaconMessage.title);
                                        values.put("body", beaconMessage.body);
                                        values.put("uid", address);
                                        values.put("proximity", 1);
                                        Log.e("BeaconService", "new message");
                                        values.put("read", false);
                                        values.put("dateTime", System.currentTimeMillis());
                                        values.put("dirty", true);
                                        values.put("archived", 0);
                                        pendingOperations.add(ContentProviderOperation.newInsert(BroadcastMessageContract.CONTENT_URI).withValues(values).build());
                                        newMessage = true;
                                    }
                                    // The batch goes to the provider authority named by the
                                    // string, and then the list is cleared. A RemoteException or
                                    // OperationApplicationException is only printed, and the list
                                    // is still cleared.
                                    if (pendingOperations.size() > 0) {
                                        try {
                                            contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        } catch (OperationApplicationException e) {
                                            e.printStackTrace();
                                        }
                                        pendingOperations.clear();
                                        // The last argument is false, so observers are told of the
                                        // change without a network sync being requested.
                                        contentResolver.notifyChange(BroadcastMessageContract.CONTENT_URI, null, false);
                                    }
                                    Log.e("BeaconService", "Creating Broadcast message : " + beaconId);

                                    // Analytics and the user-facing alert fire only when a row was
                                    // inserted or its content changed. An unchanged message stays
                                    // silent.
                                    if (newMessage) {
                                        Context context = AttendeeApp.getAppContext();
                                        AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.beacon_category), context.getString(R.string.push_notification), context.getString(R.string.beacon_notification));
                                        AnalyticsHelper.sendUserScreen(AnalyticsHelper.getTracker(BeaconService.this), beaconMessage.type + ": " + beaconMessage.sender + ": " + beaconMessage.title);

                                        // With an active session, the message goes out as a local
                                        // BEACON_DETECTED broadcast with type, sender, title and
                                        // body extras. Otherwise a system notification is posted.
                                        if (AttendeeApp.isSessionActive()) {
                                            Intent intent = new Intent("com.dranovio.attendee.BEACON_DETECTED");
                                            intent.putExtra("beaconType", beaconMessage.type);
                                            intent.putExtra("beaconTargetedId", beaconMessage.sender);
                                            intent.putExtra("title", beaconMessage.title);
                                            intent.putExtra("nearMessage", beaconMessage.body);
                                            AttendeeApp.sendLocalBroadcast(intent);
                                        } else {
                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(AttendeeApp.getAppContext());
                                            // The body, parsed as HTML, is set as the notification
                                            // title, and the plain message title is set as its
                                            // text.
                                            builder.setContentTitle(Html.fromHtml(beaconMessage.body));
                                            builder.setContentText(beaconMessage.title);
                                            builder.setAutoCancel(true);
                                            // Lollipop and later use a separate small icon
                                            // resource from older releases.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                builder.setSmallIcon(R.drawable.gen_show_notification_icon);
                                            } else {
                                                builder.setSmallIcon(R.drawable.icon_notification);
                                            }
                                            builder.setLargeIcon(BitmapFactory.decodeResource(BeaconService.this.getResources(), R.drawable.ic_icon));
                                            builder.setColor(BeaconService.this.getResources().getColor(R.color.primary_color));

                                            Intent resultIntent = new Intent(AttendeeApp.getAppContext(), HomeActivity.class);
                                            // FLAG_ACTIVITY_SINGLE_TOP lets a HomeActivity already
                                            // on top receive the extras without a new instance
                                            // being created.
                                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            resultIntent.putExtra("beaconType", beaconMessage.type);
                                            resultIntent.putExtra("beaconTargetedId", beaconMessage.sender);
                                            resultIntent.putExtra("title", beaconMessage.title);
                                            resultIntent.putExtra("nearMessage", beaconMessage.body);
                                            // beaconLocation.name must parse as an int, or
                                            // parseInt throws. With FLAG_UPDATE_CURRENT, a later
                                            // message from the same beacon replaces the extras of
                                            // the pending intent.
                                            builder.setContentIntent(PendingIntent.getActivity(AttendeeApp.getAppContext(), Integer.parseInt(beaconLocation.name), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                                            NotificationManager mNotificationManager =
                                                    (NotificationManager) BeaconService.this.getSystemService(Context.NOTIFICATION_SERVICE);
                                            // The same parsed name is the notification id, so a
                                            // newer message from one beacon replaces its earlier
                                            // notification.
                                            mNotificationManager.notify(Integer.parseInt(beaconLocation.name), builder.build());
                                        }

                                    }

                                }
                            }
                        }
                    }
                }

            }

        });

        // The exit and entry handlers mirror each other. Entry starts ranging region and exit
        // stops it.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didDetermineStateForRegion(int i, Region monitoredRegion) {
                // The library passes the new region state as an int, and here it is only logged.
                Log.e("BeaconService", "Switching state to " + i);
            }

            @Override
            public void didExitRegion(Region monitoredRegion) {
                Log.i("BeaconService", "Beacons are no longer detected");
                try {
                    // Stops ranging on the region field. Only that one region is monitored, so it
                    // is the region that was exited.
                    beaconManager.stopRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void didEnterRegion(Region monitoredRegion) {
                Log.i("BeaconService", "A Beacon is Detected");
                try {
                    // Ranging starts only on entry, so range callbacks arrive only while beacons
                    // of the region are detected.
                    beaconManager.startRangingBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Monitoring of region starts only once the service is bound. On RemoteException it does
        // not start, and the error is only printed.
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * onNearby is called at most once per ranging round, when a non-empty nearby exhibitor id has
     * just been recorded.
     */
    public interface NearbyListener {
        public void onNearby();
    }

    /**
     * Replaces any earlier listener. Passing null stops nearby callbacks, because the caller
     * checks for null.
     */
    public static void setNearbyListener(NearbyListener nearbyListener){
        listener = nearbyListener;
    }
}
