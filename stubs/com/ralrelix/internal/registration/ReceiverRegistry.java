// Stand-in for the vendor's proximity SDK part ReceiverRegistry: registers the SDK's receivers and keeps a list of them.
package com.ralrelix.internal.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ReceiverRegistry {
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    public synchronized void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }
}
