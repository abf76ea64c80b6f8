/*
 * Turns a broadcast action into an instant sync request: the matching-scores action is passed to
 * SyncHelper with the same extra key that the instant branch of AttendeeSyncAdapter checks to run
 * A2AMatchingScoresRequest.
 */
package com.dranovio.attendee.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dranovio.attendee.util.SyncHelper;

public class WebActionAlarmReceiver extends BroadcastReceiver {
    private final String logTag=WebActionAlarmReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(logTag, "ActionName:" + intent.getAction());
        String actionName = intent.getAction();

        // Only the matching-scores action has a case; any other action matches nothing and is
        // ignored.
        switch (actionName) {
            case "com.dranovio.attendee.A2AMATCHING_SCORES":
                Bundle matchingScoresExtras = new Bundle();
                matchingScoresExtras.putBoolean("com.dranovio.attendee.EXTRA_SYNC_A2AMATCHINGSCORES_WEBACTION", true);
                SyncHelper.requestInstantRefresh(matchingScoresExtras);
                break;

        }

    }
}
