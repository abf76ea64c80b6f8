/*
 * Handles the EULA dialog's accept button: it stores "accepted_eula" as true, which
 * EulaHelper.isEulaAccepted reads on later launches, then lets the splash activity continue and
 * drops the stored dialog reference.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class EulaAcceptListener implements DialogInterface.OnClickListener {
    final Activity activity;
    EulaAcceptListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit() writes synchronously, so the acceptance is stored before navigation starts.
        prefs.edit().putBoolean("accepted_eula", true).commit();
        ((SplashActivity) activity).navigateAfterDelay();
        dialogInterface.dismiss();
        EulaHelper.eulaDialog = null;
    }
}
