/*
 * Holds a device API level and OS version name and answers threshold checks against them.
 */
package com.ralrelix.internal.util;

import android.os.Build;

public final class DeviceOsInfo {
	public int apiLevel;
    private String versionName;

    public DeviceOsInfo(int apiLevel, String verName) { this.apiLevel = apiLevel; this.versionName = verName; }
    
    public final boolean isIceCreamSandwichOrLater() {
    	return apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
    
    /** True if the version name is at least 4.4.3. */
    public final boolean isKitKatOrNewer() {
    	// compareVersions returns -1 for a null name, so a null version counts as older than
    	// 4.4.3.
    	return (AppInfo.compareVersions(versionName, "4.4.3") >= 0);
    }
}
