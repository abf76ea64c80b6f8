// Stand-in for the vendor's proximity SDK part UserAgentBase: the app and SDK parts of the User-Agent header.
package com.ralrelix.base.useragent;

import android.content.Context;
import android.content.pm.PackageManager;

public abstract class UserAgentBase {
    private static final String SDK_VERSION = "1.0";

    protected final Context context;

    protected UserAgentBase(Context context) {
        this.context = context;
    }

    /** The host app's version name, or "unknown". */
    protected String getAppVersion() {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "unknown";
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** Keeps letters, digits, '.', '_' and '-'; anything else, such as a space or a comma, becomes '_'. */
    public static String sanitize(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
