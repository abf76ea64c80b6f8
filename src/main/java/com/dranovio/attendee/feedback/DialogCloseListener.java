/*
 * One listener serves both dialog cancel and button click, and each finishes the activity given at
 * construction. A null activity makes both callbacks do nothing.
 */
package com.dranovio.attendee.feedback;

import android.app.Activity;
import android.content.DialogInterface;

import com.dranovio.attendee.CaptureActivity;

/**
 * Finishes an activity when a dialog is canceled or one of its buttons is clicked.
 */
public final class DialogCloseListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private final Activity activity;

    public DialogCloseListener(Activity activity) {
        this.activity = activity;
    }

    private void finishActivity() {
        if (activity != null) {
            // Both branches reach the same finish override through virtual dispatch; the cast
            // changes only the static type.
            if (activity instanceof CaptureActivity)
                ((CaptureActivity) activity).finish();
            else
                activity.finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        finishActivity();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The clicked button index is ignored, so any button closes the activity.
        finishActivity();
    }
}
