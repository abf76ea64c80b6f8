/*
 * Base class that sets up the layout and toolbar and handles app-wide pop-ups. A subclass returns
 * its layout from getLayoutResId, and onCreate sets it and attaches the toolbar. onResume
 * registers messageReceiver and onPause unregisters it, so beacon and update dialogs appear only
 * while the activity is resumed. The receiver sends each broadcast to showBeaconMessage or
 * showUpdateMessage. The banner set through setAdBanner is what userClickAdBanner reads.
 */
package com.dranovio.attendee;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.ui.AlertDialogHelper;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.csattendee.e685a.R;
import com.google.android.gms.analytics.Tracker;

/**
 * Base of the app's activities. It inflates getLayoutResId() with its toolbar, and while the
 * activity is in front it shows the beacon messages and the update notice that arrive as local
 * broadcasts.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The sponsor banner shown at the bottom, if the screen has one. */
    AdBanner sponsor;

    /**
     * Dispatches on the broadcast action. Any other action is ignored.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ("com.dranovio.attendee.BEACON_DETECTED".equals(intent.getAction())) {
                showBeaconMessage(intent.getStringExtra("nearMessage"), intent.getStringExtra("title"),
                        intent.getStringExtra("beaconTargetedId"), intent.getStringExtra("beaconType"));
            } else if ("com.dranovio.attendee.APPLICATION_UPDATED_NEEDED".equals(intent.getAction())) {
                showUpdateMessage();
            }
        }
    };

    /**
     * The layout set in onCreate; 0 leaves setting the content to the subclass.
     */
    public int getLayoutResId() {
        // The default of 0 makes onCreate skip both setContentView and the toolbar lookup.
        return 0;
    }

    /**
     * Called when a sync action ends; the name of the action is passed on.
     */
    public void refreshContent(String action) {
    }

    /**
     * Stores the banner that userClickAdBanner acts on. Until this is called, clicks do nothing.
     */
    public void setAdBanner(AdBanner banner) {
        sponsor = banner;
    }

    /**
     * Opens the sponsor banner's target: a web page for type 0, otherwise the exhibitor with that
     * uid, which must exist locally.
     */
    public void userClickAdBanner(View view) {
        if (sponsor == null) {
            return;
        }
        if (sponsor.getTypeCode() == 0 && !TextUtils.isEmpty(sponsor.target)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sponsor.target.replaceAll("\\s+", ""))));
        } else if (sponsor.getTypeCode() != 0 && AttendeeContract.existsRecord(sponsor.target, "uid",
                AttendeeContract.ExhibitorContract.CONTENT_URI, AttendeeContract.ExhibitorContract.PROJECTION)) {
            // The exhibitor's uid is passed as the "uid" extra.
            Intent intent = new Intent(this, ExhibitorInfoActivity.class);
            intent.putExtra("uid", sponsor.target);
            startActivity(intent);
        } else {
            // Reached when a type-0 banner has no target, or when a non-zero type names an
            // exhibitor that is not stored locally.
            new AlertDialogHelper(this, 0, null, R.string.error_sponsor_title, R.string.error_sponsor_msg, null,
                    R.string.ok_button, 0, 0, null, null);
        }
    }

    public Tracker getTracker() {
        return AnalyticsHelper.getTracker(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is looked up only in a layout this class set itself.
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps the default action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.dranovio.attendee.BEACON_DETECTED");
        filter.addAction("com.dranovio.attendee.APPLICATION_UPDATED_NEEDED");
        // Registering here and unregistering in onPause keeps the two calls paired, so the
        // receiver is never registered twice.
        AttendeeApp.registerLocalReceiver(messageReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AttendeeApp.unregisterLocalReceiver(messageReceiver);
    }

    /**
     * Shows a beacon message. A message about an exhibitor or a session offers to open it.
     */
    public void showBeaconMessage(String message, String title, final String targetId, final String type) {
        // A broadcast with neither text nor title shows nothing.
        if (TextUtils.isEmpty(message) && TextUtils.isEmpty(title)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message == null ? null : Html.fromHtml(message))
                .setPositiveButton(R.string.ok_button, null);
        // The View button appears only when there is a target id and the type is one of these two.
        if (!TextUtils.isEmpty(targetId) && ("myexhibitors".equals(type) || "sessions".equals(type))) {
            builder.setNeutralButton("View", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    if ("myexhibitors".equals(type)) {
                        intent = new Intent(BaseActivity.this, ExhibitorInfoActivity.class);
                        intent.putExtra("uid", targetId);
                    } else {
                        // Any other type that reaches this branch is "sessions", which opens
                        // EventInfoActivity with the "session_uid" extra.
                        intent = new Intent(BaseActivity.this, EventInfoActivity.class);
                        intent.putExtra("session_uid", targetId);
                    }
                    startActivity(intent);
                }
            });
        }
        builder.show();
    }

    /**
     * Offers the newer version, unless the user asked not to be told again.
     */
    private void showUpdateMessage() {
        // Once the user has asked not to be told again, the dialog never appears.
        if (AttendeeApp.isDoNotShowUpdateEnabled()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage("A new version of this app is available.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the store app's market link first, and falls back to the web
                            // store page when no app handles that scheme.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNeutralButton("Don't show again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records the choice, which the check at the top of this method reads on
                        // later broadcasts.
                        AttendeeApp.suppressUpdatePrompt();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
