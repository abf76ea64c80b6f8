/*
 * Settings screen with a single push notification switch, stored as notification_settings in the
 * Settings preferences. Each change is saved, reported to analytics and then sent to the server in
 * the background as a register or unregister call with the stored registration_id.
 */
package com.dranovio.attendee;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.BackgroundTask;
import com.dranovio.csattendee.e685a.R;

public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    SharedPreferences preferences;

    @Override
    public final void refreshContent(String syncMessage) {
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.settings;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // commit writes synchronously, so the new value is stored before the background task
        // starts.
        final SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("notification_settings", isChecked);
        editor.commit();
        if (isChecked) {
            Context context = AttendeeApp.getAppContext();
            AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.settings_category), context.getString(R.string.click), context.getString(R.string.push_notification_on));
            // Turning notifications on also broadcasts ACTION_MULTIPLE_EVENTS_ADDED within the
            // app.
            Intent widgetIntent = new Intent("com.dranovio.attendee.ACTION_MULTIPLE_EVENTS_ADDED");
            AttendeeApp.getAppContext().sendBroadcast(widgetIntent);
        } else {
            Context context = AttendeeApp.getAppContext();
            AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.settings_category), context.getString(R.string.click), context.getString(R.string.push_notification_off));
        }
        // Registers or unregisters the device for push notifications in the background
        new BackgroundTask() {
            @Override
            protected final Object doInBackground(Object[] params) {
                // Only element 0 is read; the two null slots passed to execute are never used.
                boolean newState = ((Boolean[]) params)[0].booleanValue();
                String regId = SettingsActivity.this.preferences.getString("registration_id", "");
                // Without a stored registration id nothing is sent to the server, though the saved
                // preference still stands.
                if (!TextUtils.isEmpty(regId)) {
                    if (newState) {
                        ServerRegistrar.registerDevice(AttendeeApp.getAppContext(), regId);
                    } else {
                        ServerRegistrar.unregisterDevice(AttendeeApp.getAppContext(), regId);
                    }
                }
                return "";
            }

            @Override
            protected final void onPostExecute(Object result) {
            }
        }.execute(new Boolean[]{Boolean.valueOf(isChecked), null, null});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        Switch notificationSwitch = (Switch) findViewById(R.id.push_notification_switch);
        this.preferences = AttendeeApp.getAppContext().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        if (notificationSwitch != null) {
            // The listener is attached before setChecked, so when the stored value differs from
            // the switch's state in the layout, onCheckedChanged fires, saving the value again and
            // repeating the server call.
            notificationSwitch.setOnCheckedChangeListener(this);
            // A value that was never saved counts as on.
            notificationSwitch.setChecked(this.preferences.getBoolean("notification_settings", true));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            // The action bar's up arrow closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
    }
}
