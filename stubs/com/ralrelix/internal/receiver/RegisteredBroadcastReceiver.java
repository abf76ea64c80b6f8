// Stand-in for the vendor's proximity SDK part RegisteredBroadcastReceiver: a receiver that registers itself while
// the SDK is switched on.
package com.ralrelix.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.ralrelix.internal.core.Settings;

public abstract class RegisteredBroadcastReceiver extends BroadcastReceiver {
    protected RegisteredBroadcastReceiver(Settings settings, Context context, IntentFilter filter) {
        if (settings.isEnabled()) {
            context.getApplicationContext().registerReceiver(this, filter);
        }
    }
}
