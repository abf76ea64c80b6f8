package com.dranovio.attendee;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

/**
 * Holds a single Gimbal setup and place monitor. The static methods use instance directly, so
 * getInstance() must have run first.
 */
public class GimbalManager {
    private static GimbalManager instance;
    private static Handler mHandler;
    private static String logTag = GimbalManager.class.getSimpleName();
    private com.ralrelix.b.f visitListener;
    private com.ralrelix.b.g mPlaceMonitor;
    private String deviceIdentifier;

    public static GimbalManager getInstance() {
        if (instance == null) {
            instance = new GimbalManager();
        }
        return instance;
    }

    // region Initialize Gimbal API config
    public static void initDeviceIdentifier() {
        // Gimbal is set up only once. Later calls just log the identifier already stored.
        if (instance.deviceIdentifier == null) {
            // A fixed placeholder string is passed when no API key is configured.
            String gimbalKey = TextUtils.isEmpty(AttendeeApp.getGimbalApiKey()) ? "YOUR_GIMBAL_API_KEY" : AttendeeApp.getGimbalApiKey();
            com.ralrelix.internal.d_2.a((AttendeeApp) AttendeeApp.getAppContext());
            com.ralrelix.internal.b_2.a().r.a(gimbalKey);
            com.ralrelix.internal.b_2.a().b.a(true);
            instance.deviceIdentifier = com.ralrelix.internal.b_2.a().b.d().h;
        }
        Log.e(logTag, "DeviceIdentifier: " + instance.deviceIdentifier);
    }

    public static String getDeviceIdentifier() {
        if (instance.deviceIdentifier == null) {
            initDeviceIdentifier();
        }
        return instance.deviceIdentifier;
    }
    // endregion

    // region Gimbal place monitoring
    public static void startMonitoring() {
        // Ensures Gimbal is set up before the place monitor is used.
        getDeviceIdentifier();
        instance.visitListener = new com.ralrelix.b.f() {
            @Override
            public final void a(com.ralrelix.b.h visit) {
                Log.e(GimbalManager.logTag, "### Visit start: " + visit.a);
            }

            @Override
            public final void b(com.ralrelix.b.h visit) {
                Log.e(GimbalManager.logTag, "### Visit end: " + visit.a);
            }
        };
        instance.mPlaceMonitor = com.ralrelix.b.g.a();
        // The listener is registered on the main looper. The log below may run before registration
        // when this is called from the main thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                com.ralrelix.b.g placeMonitor = instance.mPlaceMonitor;
                com.ralrelix.b.f listener = instance.visitListener;
                com.ralrelix.b.g.a_2 registration = placeMonitor.new a_2(listener);
                placeMonitor.c.put(listener, registration);
                placeMonitor.b.a(registration);
            }
        };
        mHandler.sendEmptyMessage(0);
        Log.e(logTag, "### is gimbal monitoring: " + instance.mPlaceMonitor.b() + " current visits: " + instance.mPlaceMonitor.c());
        // Monitoring is started only if it is not already running, so repeated calls don't start
        // it twice.
        if (!instance.mPlaceMonitor.b()) {
            Log.e(logTag, "### Start gimbal monitoring: ");
            instance.mPlaceMonitor.a.a.a();
        }
    }

    public static void stopMonitoring() {
        // Stopping is skipped when monitoring never started or is already stopped.
        if (instance.mPlaceMonitor != null && instance.mPlaceMonitor.b()) {
            Log.e(logTag, "### Stop gimbal monitoring: ");
            instance.mPlaceMonitor.a.a.b();
            com.ralrelix.internal.b_2.a().b.a(false);
        }
    }
    // endregion
}
