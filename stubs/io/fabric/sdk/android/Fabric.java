// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: it only records that the
// kits were started, so the app's isInitialized checks hold after AttendeeApp.setupTwitter.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric();
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
