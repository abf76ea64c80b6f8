/*
 * Dialog button handler that cancels the dialog and then finishes the activity it was created
 * with, closing that screen.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {

    final Activity activity;

    FinishActivityListener(Activity args) {
        this.activity = args;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.finish();
    }
}
