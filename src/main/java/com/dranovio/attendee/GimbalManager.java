/*
 * Lazily created holder for a place-monitoring library: device identifier, visit listener and
 * PlaceManager. Its static methods read instance directly, so getInstance() has to be called
 * first. initDeviceIdentifier sets up the library once and caches the identifier. startMonitoring
 * registers a logging visit listener on the main thread the first time it runs, and starts
 * tracking if it is off. stopMonitoring undoes only the tracking.
 */
package com.dranovio.attendee;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.ServiceLocator;
import com.ralrelix.internal.places.PlaceManager;
import com.ralrelix.internal.places.PlaceVisit;
import com.ralrelix.internal.places.VisitListener;

public class GimbalManager {
    private static GimbalManager instance;
    private static Handler mHandler;
    private static String logTag = GimbalManager.class.getSimpleName();
    private VisitListener visitListener;
    private PlaceManager mPlaceMonitor;
    private String deviceIdentifier;

    public static GimbalManager getInstance() {
        if (instance == null) {
            instance = new GimbalManager();
        }
        return instance;
    }

    // region Initialize Gimbal API config
    public static void initDeviceIdentifier() {
        if (instance.deviceIdentifier == null) {
            // The app's configured key is used when present; otherwise the literal string here is
            // passed.
            String gimbalKey = TextUtils.isEmpty(AttendeeApp.getGimbalKey()) ? "YOUR_GIMBAL_API_KEY" : AttendeeApp.getGimbalKey();
            // The logger is initialized and the key stored before the registration properties are
            // read, because the identifier comes from them.
            LoggerFactory.initialize((AttendeeApp) AttendeeApp.getAppContext());
            ServiceLocator.getInstance().persistence.setApiKey(gimbalKey);
            ServiceLocator.getInstance().persistence.setEnabled(true);
            // Once cached, the identifier stops later calls from reconfiguring the library.
            instance.deviceIdentifier = ServiceLocator.getInstance().persistence.getRegistrationProperties().instanceId;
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
        getDeviceIdentifier();
        // The listener is created and registered only on the first call. Later calls reuse it,
        // including after stopMonitoring, which leaves the registration in place.
        final boolean registerListener = instance.visitListener == null;
        if (registerListener) instance.visitListener = new VisitListener() {
            @Override
            public final void onVisitStart(PlaceVisit visit) {
                Log.e(GimbalManager.logTag, "### Visit start: " + visit.placeId);
            }

            @Override
            public final void onVisitEnd(PlaceVisit visit) {
                Log.e(GimbalManager.logTag, "### Visit end: " + visit.placeId);
            }
        };
        instance.mPlaceMonitor = PlaceManager.getInstance();
        // Registration runs in handleMessage on the main looper, whichever thread calls
        // startMonitoring.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message msg) {
                PlaceManager placeMonitor = instance.mPlaceMonitor;
                VisitListener listener = instance.visitListener;
                // The adapter is stored in listeners under its listener and also added to the
                // registry, so it can later be found by that listener.
                PlaceManager.ListenerAdapter registration = placeMonitor.new ListenerAdapter(listener);
                placeMonitor.listeners.put(listener, registration);
                placeMonitor.registry.addListener(registration);
            }
        };
        if (registerListener) {
            mHandler.sendEmptyMessage(0);
        }
        Log.e(logTag, "### is gimbal monitoring: " + instance.mPlaceMonitor.isMonitoring() + " current visits: " + instance.mPlaceMonitor.currentVisits());
        if (!instance.mPlaceMonitor.isMonitoring()) {
            Log.e(logTag, "### Start gimbal monitoring: ");
            // Persistence is re-enabled before the tracker starts, because stopMonitoring turns it
            // off.
            ServiceLocator.getInstance().persistence.setEnabled(true);
            instance.mPlaceMonitor.tracker.start();
        }
    }

    public static void stopMonitoring() {
        // Does nothing when startMonitoring never ran or tracking is already off.
        if (instance.mPlaceMonitor != null && instance.mPlaceMonitor.isMonitoring()) {
            Log.e(logTag, "### Stop gimbal monitoring: ");
            instance.mPlaceMonitor.tracker.stop();
            ServiceLocator.getInstance().persistence.setEnabled(false);
        }
    }
    // endregion
}
