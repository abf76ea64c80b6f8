/*
 * Fetches the event's beacon setup as JSON and turns it into in-memory beacon messages and
 * locations, settings on the show row, and the start or stop of the beacon and Gimbal services.
 * onResult hands either the server response or a bundled raw resource to parseBeaconData.
 * parseBeaconData compares the response etag with the one kept in the "Settings" preferences: a
 * match reloads the saved maps from LocalDataStore, and a mismatch deletes them. It then streams
 * the JSON, fills the static maps that getBeaconMessages and getBeacons return, saves them,
 * batches show-row updates into the content provider and stores the new etag. The maps are static,
 * so every instance and caller shares them, and getInstance keeps one lazily created instance.
 */
package com.dranovio.attendee.sync2;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.BeaconService;
import com.dranovio.attendee.GimbalManager;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.model.BeaconLocation;
import com.dranovio.attendee.model.BeaconMessage;
import com.dranovio.attendee.provider.AttendeeContract.ExhibitorContract;
import com.dranovio.attendee.provider.AttendeeContract.MyConnectionContract;
import com.dranovio.attendee.provider.AttendeeContract.SessionContract;
import com.dranovio.attendee.provider.AttendeeContract.ShowContract;
import com.dranovio.attendee.util.DeviceUtil;
import com.dranovio.attendee.util.LocalDataStore;
import com.dranovio.csattendee.e685a.R;
import com.dranovio.attendee.model2.JsonWebServiceDao;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

public final class BeaconWebAction extends WebServiceBase {

    /**
     * Read again from preferences at the start of each parse, so it only holds the value last read
     * there.
     */
    private String storedEtag = "";
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static BeaconWebAction instance;
    private static boolean initialized = false;
    /**
     * Message uid to message; later parses reuse this map and add to it rather than replacing it.
     */
    private static HashMap<String, BeaconMessage> beaconMessages;
    /**
     * Keyed by the beacon's minor value; each beacon's address holds a message_uid that links it
     * to an entry of beaconMessages.
     */
    private static HashMap<String, BeaconLocation> beacons;
    /**
     * Show-row updates gathered during one parse, applied as one batch and then cleared.
     */
    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    private final ContentResolver contentResolver = AttendeeApp.getAppContext().getContentResolver();

    public BeaconWebAction() {
        if (ServerConfig.getInstance().beaconUrl != null) {
            Log.d("BeaconWebAction", "Executing : "+ ServerConfig.getInstance().beaconUrl);
            // Example: serverHost "H/" and event id "42" give "H/42/beacon/". Without a beacon
            // URL, none of these request fields are set here.
            baseUri = URI.create(ServerConfig.getInstance().serverHost + AttendeeApp.getEventId() + "/beacon/");
            action = "beacon.json";
            parseJson = false;
        }

    }
    /**
     * The top level must be an object, otherwise an IOException ends parsing. The stream is closed
     * in finally. The etag is stored only after a successful parse.
     */
    private void parseBeaconData(InputStream inputStream, String etag) {
        // The shared JsonFactory from LocalDataStore supplies the streaming parser used for the
        // whole payload.
        com.fasterxml.jackson.core.JsonFactory jf = LocalDataStore.newInstance().getCache();
        // The etag of the last parsed payload, as setEtag stored it.
        storedEtag = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS).getString("BEACON_ETAG", "");
        try {
            com.fasterxml.jackson.core.JsonParser jp = jf.createParser(inputStream);
            if (jp.nextToken()!= com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                throw new IOException("Expected data to start with an Object");
            }
            // A matching etag means the payload is unchanged: the saved maps are reloaded and
            // relinked and the service state is checked, and the body is still read below.
            if(storedEtag !=null && storedEtag.equals(etag)){
                // If Data is same load it from disk
                beaconMessages = LocalDataStore.newInstance().loadBeaconMessages();
                beacons = LocalDataStore.newInstance().loadBeacons();

                if(beacons != null && beaconMessages != null){
                    // Each saved beacon is linked to the message whose uid equals the beacon's
                    // address; a beacon with no matching message stays unlinked.
                    for (BeaconLocation beacon : beacons.values()) {
                        if(beaconMessages.get(beacon.address)!= null){
                            // We Finally have everything in place
                            beaconMessages.get(beacon.address).addLocation(beacon);
                        }
                    }
                    
                }
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Check if beacon service is supposed to start or not
                // Condition 1 beacons not null and there are beacons
                if(beacons != null && beacons.size()>0) {
                    Log.d("BeaconWebAction", "Checking for BeaconService : beaconSet - OK");
                    // Check for show date
                    long showStartDate = AttendeeApp.getShowStartDate();
                    long showEndDate = AttendeeApp.getShowEndDate();
                    //check if current date is in show Date
                    if (showStartDate != -1 && (System.currentTimeMillis() > showStartDate) && showEndDate != -1 && System.currentTimeMillis() <= showEndDate) {
                        Log.d("BeaconWebAction", "Checking for BeaconService : Date - OK");
                        //check if bluetooth is on
                        if (bluetoothAdapter !=null && bluetoothAdapter.isEnabled()) {
                            Log.d("BeaconWebAction", "Checking for BeaconService :Bluetooth - OK");
                            if(AttendeeApp.getUuid() != null) {
                                Log.d("BeaconWebAction", "Starting BeaconService..");
                                Intent beaconService = new Intent(AttendeeApp.getAppContext(), BeaconService.class);
                                // Stopping before starting restarts a service that is already
                                // running instead of leaving the running instance as it is.
                                AttendeeApp.getAppContext().stopService(beaconService);
                                AttendeeApp.getAppContext().startService(beaconService);
                            }
                        }
                    }
                    Log.d("BeaconWebAction", "Having "+(beaconMessages != null ? beaconMessages.size()+" messages with "+beaconMessages.keySet().toString() : "no messages"));
                }else{
                    Log.d("BeaconWebAction", "Having no beacons. Stopping service");
                    // With no saved beacons the service is stopped, whatever the dates or the
                    // Bluetooth state.
                    AttendeeApp.getAppContext().stopService(new Intent(AttendeeApp.getAppContext(), BeaconService.class));

                }
            }else if(storedEtag != null && !storedEtag.equals(etag)){
                // Delete beaconMessags
                Log.d("BeaconWebAction", "Beacon Data Changed. Deleting data");
                // A changed etag clears both the saved files and the in-memory maps, so the parse
                // below fills empty maps.
                LocalDataStore.newInstance().deleteBeaconMessages();
                LocalDataStore.newInstance().deleteBeacons();
                if (beaconMessages != null) beaconMessages.clear();
                if (beacons != null) beacons.clear();
            }
            // Both flags stay false unless the payload has the key. A payload without PathTracing
            // therefore cancels the backup, and one without GimbalMonitoring stops Gimbal
            // monitoring.
            boolean pathTracing = false;
            boolean gimbalMonitoring = false;
            // Each top-level key is read and the parser is moved to its value. The value is then
            // either applied directly or put into cv for the show row.
            while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                String attr = jp.getCurrentName();
                jp.nextToken();
                // A new cv for each key, so each recognised scalar key becomes its own update
                // operation on the same show row.
                ContentValues cv = new ContentValues();

                // An empty gimbal key leaves the stored key unchanged.
                if(attr.equals("gimbal_key_android")){
                    if(!TextUtils.isEmpty(jp.getText())){
                        AttendeeApp.setGimbalKey(jp.getText());
                    }
                }else if (attr.equals("Messages")){
                    // Messages are added to whatever map exists: the reloaded map after an etag
                    // match, or the cleared map after a change.
                    if(beaconMessages == null){
                        beaconMessages = new HashMap<>();
                    }
                    // Reads array elements up to the end of the array; a non-object element stops
                    // the loop early through break.
                    while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
                        if (jp.getCurrentToken() == com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                            BeaconMessage beaconMessage = new BeaconMessage();
                            String messageId = null;
                            // Keys other than the five listed are skipped.
                            while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                String item = jp.getCurrentName();
                                jp.nextToken();
                                if (item.equals("message_uid")) {
                                    messageId = jp.getText();
                                } else if (item.equals("message_title")) {
                                    beaconMessage.title = jp.getText();
                                } else if (item.equals("message_text")) {
                                    beaconMessage.body = jp.getText();
                                } else if (item.equals("type")) {
                                    beaconMessage.type = jp.getText();
                                } else if (item.equals("targetedID")) {
                                    beaconMessage.sender = jp.getText();
                                }

                            }
                            // The [name] placeholder is filled by type. myexhibitors looks up the
                            // exhibitor whose uid is in targetedID, sessions looks up the session,
                            // express_reg uses the app name, and other types leave the body as it
                            // is. Example: body "Visit [name] now" with exhibitor name "Hall A"
                            // gives "Visit Hall A now".
                            if (beaconMessage.body.contains("[name]")) {
                                String name = null;
                                if(beaconMessage.type.equals("myexhibitors")){
                                    // Get Exhibitor name from uid
                                    Cursor exhibitor =  queryByColumn(beaconMessage.sender, "uid", ExhibitorContract.CONTENT_URI, new String[]{"name"}, contentResolver);
                                    if (exhibitor != null) {
                                        if (exhibitor.getCount() > 0) {
                                            if(exhibitor.moveToFirst())
                                                name = exhibitor.getString(0);
                                        }
                                        exhibitor.close();
                                    }
                                } else if (beaconMessage.type.equals("sessions"))
                                    {
                                    // Get session name from uid
                                    Cursor session =  queryNonEmptyByArgs(new String[] {beaconMessage.sender},"uid",
                                            SessionContract.CONTENT_URI,
                                            new String[] {"name"}, contentResolver);
                                    if (session != null) {
                                        if (session.moveToFirst()) {
                                            if (session.moveToFirst()) {
                                                name = session.getString(0);
                                            }
                                        }
                                        session.close();
                                    }
                                    }
                                    else if (beaconMessage.type.equals("express_reg")){
                                    name= AttendeeApp.getAppContext().getResources().getString(R.string.app_name);
                                }
                                // If no name is found, the placeholder stays in the body.
                                if(!TextUtils.isEmpty(name)) beaconMessage.body = beaconMessage.body.replace("[name]", name);
                            }
                            // A message without message_uid is stored under a null key, and a
                            // later message with the same uid replaces the earlier one.
                            beaconMessages.put(messageId,beaconMessage);
                        }else break;
                    }
                    // if there is any beacon present, save them to local data storage.
                    if(beaconMessages != null){
                        // The whole map is saved, including messages reloaded from disk after an
                        // etag match.
                        LocalDataStore.newInstance().saveBeaconMessages(AttendeeApp.getAppContext(), beaconMessages);
                    }
                }else if(attr.equals("UUID")){
                    // UUID, RSSIValue and the three feature flags each become a column update on
                    // the show row of the current event id.
                    cv.put("UUID", jp.getValueAsString());
                } else if(attr.equals("RSSIValue")){
                    cv.put("rssiValue", jp.getLongValue());
                } else if (attr.equals("PathTracing")) {
                    pathTracing = jp.getBooleanValue();
                    cv.put("isPathTracingEnabled", pathTracing);
                } else if (attr.equals("GimbalMonitoring")) {
                    gimbalMonitoring = jp.getBooleanValue();
                    cv.put("isGimbalMonitoringEnabled", gimbalMonitoring);
                } else if (attr.equals("LocateMe")) {
                    cv.put("isLocateMeEnabled", jp.getBooleanValue());
                }else if(attr.equals("Beacons")){
                    while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
                        if (jp.getCurrentToken() == com.fasterxml.jackson.core.JsonToken.START_OBJECT) {
                            BeaconLocation beacon = new BeaconLocation();
                            while (jp.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
                                String item = jp.getCurrentName();
                                jp.nextToken();
                                // minor becomes the map key and message_uid the link to a message;
                                // X is stored as latitude and Y as longitude.
                                if(item.equals("minor")){
                                    beacon.name = jp.getText();
                                }else if (item.equals("message_uid")) {
                                    beacon.address = jp.getText();
                                } else if (item.equals("X")) {
                                    beacon.latitude = jp.getDoubleValue();
                                } else if (item.equals("Y")) {
                                    beacon.longitude = jp.getDoubleValue();
                                }
                            }
                            if(beacons == null){
                                beacons = new HashMap<>();
                            }
                            // Beacons with the same minor replace each other, and a beacon without
                            // minor is keyed by null.
                            beacons.put(beacon.name, beacon);
                            // Only messages parsed earlier in this payload, or reloaded, can be
                            // linked here; on a later parse with the same etag, the reload step at
                            // the top links the saved beacons.
                            if(beaconMessages != null && beaconMessages.get(beacon.address)!= null){
                                // We Finally have everything in place
                                beaconMessages.get(beacon.address).addLocation(beacon);
                            }

                        }else break;
                    }
                    if(beacons !=null){
                        LocalDataStore.newInstance().saveBeacons(AttendeeApp.getAppContext(),beacons);
                    }
                }

                if (cv.size() > 0) {
                    pendingOperations.add(ContentProviderOperation.newUpdate(ShowContract.buildUidUri(AttendeeApp.getEventId())).withValues(cv).build());
                }

            }

            // A failed batch is only logged. The operations are then cleared, observers notified
            // and the etag still saved.
            if (pendingOperations.size() > 0) {
                try {
                    contentResolver.applyBatch("com.dranovio.csattendee.e685a", pendingOperations);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
                pendingOperations.clear();
                contentResolver.notifyChange(MyConnectionContract.CONTENT_URI, null, false);
            }
                //schedule user location backup
            if (pathTracing && beacons!=null && beacons.size()> 0) {
                Log.e("BeaconWebAction", " Schedule backup notification broadcast sent");
                AttendeeApp.getAppContext().sendBroadcast(new Intent("com.dranovio.attendee.SCHEDULE_USER_COORDINATES_BACKUP"));
            }else if (!pathTracing){
                AttendeeApp.getAppContext().sendBroadcast(new Intent("com.dranovio.attendee.CANCEL_USER_COORDINATES_BACKUP"));
            }
            //restart beacon service
            Intent newIntent = new Intent(AttendeeApp.getAppContext(), BeaconService.class);
            // Stop then start restarts the service after a parsed payload; it starts again only on
            // the same conditions as above: beacons, show dates, Bluetooth on and a UUID.
            AttendeeApp.getAppContext().stopService(newIntent);
            long showStart = AttendeeApp.getShowStartDate(), showEnd = AttendeeApp.getShowEndDate();
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (beacons != null && beacons.size() > 0 && showStart != -1 && System.currentTimeMillis() > showStart && showEnd != -1
                    && System.currentTimeMillis() <= showEnd && adapter != null && adapter.isEnabled() && AttendeeApp.getUuid() != null)
                AttendeeApp.getAppContext().startService(newIntent);
            // Copied into a final local so the posted Runnable can read it.
            final boolean enableGimbalMonitoring = gimbalMonitoring;
            // The posted check runs later on the main thread. Gimbal monitoring starts only if the
            // service is running, the payload enabled it, Bluetooth is on and DeviceUtil's version
            // check passes; otherwise monitoring is stopped.
            new Handler(AttendeeApp.getAppContext().getMainLooper())
                    .post(new Runnable() {
                            @Override
                            public void run() {
                                if (AttendeeApp.isBeaconServiceRunning() && enableGimbalMonitoring && adapter != null && adapter.isEnabled() && DeviceUtil.isAndroidAtLeast442()) {
                                    GimbalManager.getInstance().startMonitoring();
                                    DeviceUtil.startBluetoothSync(true);
                                } else {
                                    GimbalManager.getInstance().stopMonitoring();
                                }
                            }
                        });
            // If parsing throws, the previous etag stays, and the next response is compared
            // against that older value.
            setEtag(etag);


        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * commit writes synchronously, and the same file and mode are read in parseBeaconData.
     */
    private static void setEtag(String etag) {
        SharedPreferences settings = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("BEACON_ETAG", etag);
        editor.commit();
    }
    public static BeaconWebAction getInstance() {
        if(instance == null) instance = new BeaconWebAction();

        return instance;
    }


    /**
     * Returns the live static map, so callers see later changes. It is null until a parse or a
     * reload creates it.
     */
    public static HashMap<String, BeaconMessage> getBeaconMessages(){
        return beaconMessages;
    }
    public static HashMap<String, BeaconLocation> getBeacons(){
        return beacons;
    }

    @Override
    public void onResult(final Object holder) {
        if(holder!= null) {
            // A null holder falls back to the bundled raw resource under the fixed etag
            // "localData", so repeated fallbacks count as unchanged data.
            parseBeaconData(((JsonWebServiceDao.ResponseHolder) holder).stream, ((JsonWebServiceDao.ResponseHolder) holder).etag);
        }else{
            // Load data from raw resource folder
            parseBeaconData(AttendeeApp.getAppContext().getResources().openRawResource(R.raw.beacon),"localData");
        }

    }

}
