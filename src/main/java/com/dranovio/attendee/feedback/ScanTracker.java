/*
 * A main-thread Handler holds one pending timeout: markScanned replaces it, and the battery
 * receiver cancels it on plugging in and restarts it on unplugging. start() registers that
 * receiver once and starts the countdown. pause() undoes both, while destroy() only cancels the
 * timer.
 */
package com.dranovio.attendee.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Ends a scanning session that sees no barcode for five minutes while the device runs on its
 * battery: the registrar's unregisterAll() is called then. While the device is charging no time
 * runs.
 */
public final class ScanTracker {

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final ReceiverRegistrar registrar;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean registered;
    private boolean charging;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            registrar.unregisterAll();
        }
    };

    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // EXTRA_PLUGGED is 0 when unplugged, and the -1 fallback covers an intent without
                // it, so both count as battery.
                boolean onBattery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0;
                if (onBattery) {
                    // Only the switch from charging to battery restarts the countdown; repeated
                    // battery updates leave the running one alone.
                    if (charging) {
                        charging = false;
                        markScanned();
                    }
                } else {
                    charging = true;
                    handler.removeCallbacks(timeout);
                }
            }
        }
    };

    public ScanTracker(ReceiverRegistrar registrar) {
        this.registrar = registrar;
    }

    /** Restarts the five minutes. */
    public synchronized void markScanned() {
        // Removing first keeps at most one pending timeout, so each call pushes the deadline a
        // full five minutes out.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, INACTIVITY_DELAY_MS);
    }

    public synchronized void start() {
        if (!registered) {
            registrar.register(powerReceiver);
            registered = true;
        }
        markScanned();
    }

    public synchronized void pause() {
        handler.removeCallbacks(timeout);
        if (registered) {
            registrar.unregister(powerReceiver);
            registered = false;
        }
    }

    public synchronized void destroy() {
        handler.removeCallbacks(timeout);
    }
}
