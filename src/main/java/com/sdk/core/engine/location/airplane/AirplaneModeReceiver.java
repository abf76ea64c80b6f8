/*
 * A broadcast receiver for airplane-mode changes. The base receiver is given the registry, the
 * context and a filter for that one action. Each matching broadcast is turned into a call to
 * either onAirplaneModeOn or onAirplaneModeOff on the callback, chosen by the boolean "state"
 * extra.
 */
package com.sdk.core.engine.location.airplane;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.receiver.BaseReceiver;
import com.ralrelix.internal.registration.ReceiverRegistry;
import com.sdk.core.engine.location.AirplaneCallback;

public class AirplaneModeReceiver extends BaseReceiver {
    private final AirplaneCallback listener;

    static {
        LoggerFactory.getLogger(AirplaneModeReceiver.class.getName());
    }

    public AirplaneModeReceiver(ReceiverRegistry registry, Context context, AirplaneCallback callback) {
        super(registry, context, new IntentFilter("android.intent.action.AIRPLANE_MODE"));
        this.listener = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts as off. It becomes on only when the "state" extra is true, and an absent extra
        // reads as false, so it reports off.
        boolean airplaneModeOff = true;
        // Broadcasts with another action, with no extras bundle, or with no callback are dropped
        // without any call.
        if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction()) && intent.getExtras() != null && this.listener != null) {
            if (intent.getExtras().getBoolean("state")) {
                airplaneModeOff = false;
            }
            if (airplaneModeOff) {
                this.listener.onAirplaneModeOff();
            } else {
                this.listener.onAirplaneModeOn();
            }
        }
    }
}
