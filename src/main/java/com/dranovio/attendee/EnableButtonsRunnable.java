/*
 * Turns a pair of buttons back on when run, posting the change to the activity's UI thread so the
 * runnable can be started from any thread, such as a handler or timer.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.widget.Button;

/**
 * Enables both buttons on the activity's UI thread.
 */
final class EnableButtonsRunnable implements Runnable {

    final Activity activity;
    final Button button;
    final Button secondButton;

    EnableButtonsRunnable(Activity activity, Button button, Button secondButton) {
        this.activity = activity;
        this.button = button;
        this.secondButton = secondButton;
    }

    @Override
    public final void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
                secondButton.setEnabled(true);
            }
        });
    }
}
