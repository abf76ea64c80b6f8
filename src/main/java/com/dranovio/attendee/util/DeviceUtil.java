/*
 * Device-level helpers. One decides whether this device's Gimbal receiver id should be pushed to
 * the server, and whether to push it synchronously. The other parses the OS release string to test
 * for Android 4.4.2 or later.
 */
package com.dranovio.attendee.util;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.text.TextUtils;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.GimbalManager;
import com.dranovio.attendee.sync2.ReceiverIdUpdateRequest;

public final class DeviceUtil {


    public static void startBluetoothSync(boolean syncNow) {
        // An empty or null token is replaced by "-1" before the current-user check.
        String userToken = !TextUtils.isEmpty(AttendeeApp.getToken()) ? AttendeeApp.getToken() : "-1";
        GimbalManager.getInstance();
        String gimbalConnectionId = GimbalManager.getDeviceIdentifier();
        // A request is built only when a device identifier exists, isCurrentUser reports false for
        // the token, and a Bluetooth adapter is present and enabled; otherwise nothing happens.
        if (!(TextUtils.isEmpty(gimbalConnectionId)) && !ReceiverIdUpdateRequest.isCurrentUser(userToken)) {
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                ReceiverIdUpdateRequest receiverIdUpdateRequest = new ReceiverIdUpdateRequest();

                if (syncNow) {
                    receiverIdUpdateRequest.sendSync();

                } else {
                    receiverIdUpdateRequest.sendAsync();
                }
            }

        }
    }

    public static boolean isAndroidAtLeast442() {

        String androidVersionString = Build.VERSION.RELEASE;
        // The padding guarantees at least three parts. "5" gives 5.0 rev 0 (true), "4.4.2" gives
        // 4.4 rev 2 (true) and "4.4" gives 4.4 rev 0 (false); a non-numeric part makes new Float
        // throw.
        String[] versionParts = (androidVersionString + ".0.0").split("\\.");
        float androidVersion = new Float(versionParts[0] + "." + versionParts[1]);
        float androidRevision = new Float(versionParts[2]);
        boolean valid442 = true;
        if (androidVersion > 4.4f) {

        } else if (androidVersion == 4.4f) {
            if (androidRevision >= 2)
                ;

            else
                valid442 = false;
        } else
            valid442 = false;
        return valid442;

    }


}
