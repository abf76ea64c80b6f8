package com.sdk.core.engine.location;

/**
 * LocationHistory answers each scan by repeating its last fix; while it holds only its
 * placeholder it adds none.
 */
public interface ScanListener {
    void onWifiScan();
}
