/*
 * Broadcast receiver, registered through RegisteredBroadcastReceiver with the settings and
 * context, that forwards communication-click intents to
 * CentralCommunicationManager.onCommunicationClicked.
 */
package com.ralrelix.internal.communication.delivery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.core.Settings;
import com.ralrelix.internal.receiver.RegisteredBroadcastReceiver;
import com.ralrelix.logging.Logger;

import java.util.Arrays;

public class CommunicationClickReceiver extends RegisteredBroadcastReceiver {
    private static final Logger log = LoggerFactory.getLogger(CommunicationClickReceiver.class.getName());
    private CentralCommunicationManager manager;

    public CommunicationClickReceiver(Context context, CentralCommunicationManager manager, Settings settings) {
        // The filter's action is the same string that onReceive checks.
        super(settings, context, new IntentFilter("com.ralrelix.internal.communication.COMMUNICATION_CLICKED_INTENT_ACTION"));
        this.manager = manager;
    }

    @Override
    public void onReceive(Context applicationContext, Intent intent) {
        if ("com.ralrelix.internal.communication.COMMUNICATION_CLICKED_INTENT_ACTION".equals(intent.getAction())) {
            this.manager.onCommunicationClicked(Arrays.asList(intent.getExtras().getStringArray("COMMUNICATION_IDS_KEY")));
        }
    }
}
