package com.dranovio.attendee;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dranovio.attendee.util.DeviceUtil;
import com.dranovio.attendee.util.SyncHelper;

/** Handles intents that start or stop the beacon service */
public class BeaconServiceScheduler extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Beacon handling only runs while beacons are enabled
        if (AttendeeApp.isBeaconsEnabled()) {
            Log.d("BeaconServiceScheduler", "BeaconServiceScheduler called for " + intent.getAction());
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // if bluetooth is turned on and the action is boot, bluetooth state change or wakeup?
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                    && (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                    || intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    || intent.getAction().equals("com.dranovio.attendee.BEACON_SERVICE_WAKEUP"))) {
                // A Bluetooth state change while a sync is pending requests a beacon sync and does
                // not start the service. Boot and wakeup always start the service.
                if (AttendeeApp.pendingSync &&
                        intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    /*
                    * Bluetooth has just been turned on while a beacon sync is pending:
                    * request the beacon sync instead of starting the beacon service.
                    */
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("com.dranovio.attendee.EXTRA_SYNC_BEACONS_WEBACTION", true);
                    SyncHelper.requestInstantRefresh(bundle);
                }
                else {
                    // Start the beacon service.
                    final Intent startBeaconServiceIntent = new Intent(context, BeaconService.class);
                    context.startService(startBeaconServiceIntent);
                }
                // This runs after either branch above, so a pending sync on a recent enough device
                // also starts monitoring and a Bluetooth sync.
                if (DeviceUtil.isAndroidAtLeast442() && AttendeeApp.getPendingSync()) {
                    GimbalManager.getInstance();
                    GimbalManager.startMonitoring();
                    DeviceUtil.startBluetoothSync(false);
                }
            }
            else if (intent.getAction().equals("com.dranovio.attendee.BEACON_SERVICE_SHUTDOWN")
                    && !AttendeeApp.pendingSync) {
                // Stop the beacon service.
                Log.i("BeaconServiceScheduler", "Stopping beacon service for : " + intent.getAction());
                final Intent stopBeaconServiceIntent = new Intent(context, BeaconService.class);
                context.stopService(stopBeaconServiceIntent);
            }
        }
        else {
            Log.d("BeaconServiceScheduler", "BeaconServiceScheduler not called --beacon is disabled: " + intent.getAction());
        }
    }
}
