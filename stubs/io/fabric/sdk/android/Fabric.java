// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: it only records that the
// kits were started, so the app's isInitialized checks hold after AttendeeApp.setupTwitter, and
// keeps the application context, from which the Twitter stand-in reads its settings.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static volatile Fabric singleton;

    private final Context context;

    private Fabric(Context context) {
        this.context = context;
    }

    public static Fabric with(Context context, Kit... kits) {
        singleton = new Fabric(context.getApplicationContext());
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static Context getContext() {
        return singleton.context;
    }
}
