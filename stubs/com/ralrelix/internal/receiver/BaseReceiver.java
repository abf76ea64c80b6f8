// Stand-in for the vendor's proximity SDK part BaseReceiver: a receiver that registers itself through the registry.
package com.ralrelix.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.ralrelix.internal.registration.ReceiverRegistry;

public abstract class BaseReceiver extends BroadcastReceiver {
    protected BaseReceiver(ReceiverRegistry registry, Context context, IntentFilter filter) {
        registry.register(context.getApplicationContext(), this, filter);
    }
}
