package com.dranovio.attendee;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dranovio.csattendee.e685a.R;

/**
 * Keeps track of whether the EULA has been accepted.
 */
public final class EulaHelper {

    /**
     * Cleared by EulaAcceptListener once the user accepts.
     */
    static AlertDialog eulaDialog;

    /**
     * Check whether the app's EULA has been accepted by the user.
     *
     * @return value of "accepted_eula" stored in the {@link android.content.SharedPreferences},
     * or true if no EULA is shown.
     */
    public static boolean isEulaAccepted(final Context context) {
        if(context.getResources().getBoolean(R.bool.showEula)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean("accepted_eula", false);
        } else {
            return true;
        }
    }

}
