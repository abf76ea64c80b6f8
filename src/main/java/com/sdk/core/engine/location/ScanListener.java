package com.sdk.core.engine.location;

/**
 * LocationHistory answers each scan by adding a fix.
 */
public interface ScanListener {
    void onWifiScan();
}
