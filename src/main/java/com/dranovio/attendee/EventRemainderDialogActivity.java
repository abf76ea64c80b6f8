/*
 * Shows a reminder as a dialog-styled activity with no title bar, built from the launching
 * intent's extras. The dialog text comes from the alertMessage extra. One listener forwards
 * messageId to HomeActivity and closes, and the other dismisses the dialog and closes. Either way
 * the activity lives only as long as its dialog.
 */
package com.dranovio.attendee;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.csattendee.e685a.R;

public class EventRemainderDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The eventType extra must be present, because equals is called on it directly. The value
        // appointment picks the appointment title, and any other value picks the session title.
        new AlertDialogHelper(this, 0, null, getIntent().getStringExtra("eventType").equals("appointment") ? R.string.appointment_notification_title : R.string.session_notification_title, 0, getIntent().getStringExtra("alertMessage"), 0, R.string.read_button, R.string.dismiss_button, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent homeIntent = new Intent(EventRemainderDialogActivity.this, HomeActivity.class);
                // messageId is copied from this activity's intent so HomeActivity receives the
                // same identifier. finish follows so this dialog activity does not stay on the
                // back stack under HomeActivity.
                homeIntent.putExtra("messageId", EventRemainderDialogActivity.this.getIntent().getStringExtra("messageId"));
                EventRemainderDialogActivity.this.startActivity(homeIntent);
                EventRemainderDialogActivity.this.finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                EventRemainderDialogActivity.this.finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
