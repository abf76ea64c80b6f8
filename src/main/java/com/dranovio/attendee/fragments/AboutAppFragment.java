/*
 * Shows the about screen: it fills in a version label built from the version_number string and the
 * app's version code, and opens a mail chooser prefilled with app and device details when the
 * feedback button is pressed. A touch listener on the container counts taps and, when the web
 * service host is not the production host, shows a debug dialog built from that same version
 * label, so onActivityCreated must have run before the fifth tap. onResume takes a sponsor banner
 * from SponsorManager and, when more than one sponsor exists, starts a timer that posts a refresh
 * to the image view's thread. onPause cancels that timer and dismisses the dialog, so the next
 * onResume starts over.
 */
package com.dranovio.attendee.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.AnalyticsHelper;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.Timer;
import java.util.TimerTask;

public final class AboutAppFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    Button emailButton;
    ImageView adImage;
    TextView versionText;
    LinearLayout container;
    protected AdBanner banner;
    private AlertDialog debugDialog;
    /**
     * Created in onResume and cleared in onPause; the timer task posts it to adImage so the banner
     * swap runs on the view's thread.
     */
    Runnable refreshTask = null;
    /**
     * Built in onActivityCreated as the version_number string, a dash and the version code, e.g.
     * "2.3" with code 17 gives "2.3-17"; the debug dialog reads it too.
     */
    private StringBuilder versionLabel;
    /**
     * Non-null only while banners rotate; onResume uses it as the guard against starting a second
     * timer.
     */
    private Timer rotationTimer;
    /**
     * Tap state for debugTouchListener; lastTapTime marks the first tap of the current run, not
     * the latest one.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    // five taps within three seconds show debug info when not on the production server
    View.OnTouchListener debugTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    long currentTime = System.currentTimeMillis();
                    // The window is measured from the first tap of a run, because lastTapTime is
                    // reset only here: taps at 0, 0.8, 1.5, 2.2 and 2.9 s reach five, but a tap at
                    // 3.1 s starts a new run with a count of 1.
                    if ((lastTapTime == 0) || (currentTime - lastTapTime > 3000)) {
                        lastTapTime = currentTime;
                        tapCount = 1;
                    } else {
                        tapCount++;
                    }
                    // Only the fifth tap opens the dialog; a sixth or later tap inside the same
                    // window raises the count past 5 and opens nothing.
                    if (tapCount == 5) {

                        String[] webServiceUrl = getResources().getString(R.string.webServiceURL).split("/");
                        if ((webServiceUrl != null) & !TextUtils.isEmpty(webServiceUrl[2]) && !webServiceUrl[2].equals("www.eventvendor.example")) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Debug Info");
                            builder.setCancelable(false);
                            String version = versionLabel + "\nDatabase Version : 41\nServer : " + webServiceUrl[2];
                            builder.setMessage("App Version : " + version);
                            builder.setPositiveButton("OK", null);
                            debugDialog = builder.create();
                            debugDialog.show();
                        }
                    }
                    // Each ACTION_DOWN is consumed so the tap is counted even over the container's
                    // empty area; every other action returns false.
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_app, container, false);
        this.container = (LinearLayout) rootView.findViewById(R.id.about_app_container);
        emailButton = (Button) rootView.findViewById(R.id.email_feedback_button);
        adImage = (ImageView) rootView.findViewById(R.id.ad_imageView);
        versionText = (TextView) rootView.findViewById(R.id.versionTextView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs the fragment to have been created with arguments that carry a DISPLAY_NAME entry.
        AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));
        emailButton.setOnClickListener(this);
        container.setOnTouchListener(debugTouchListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window window = getActivity().getWindow();
        // Sets a 32-bit format with dithering on the activity's whole window, not just on this
        // fragment's views.
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // Tints the button's background drawable with the primary colour using MULTIPLY blending.
        emailButton.getBackground().setColorFilter(getActivity().getResources().getColor(R.color.primary_color), PorterDuff.Mode.MULTIPLY);
        int version = ((AttendeeApp) AttendeeApp.getAppContext()).getVersionCode();
        (versionLabel = new StringBuilder(getString(R.string.version_number))).append('-').append(version);
        // Mirrors the landscape branch of onConfigurationChanged so the first layout has the same
        // scale type that a later rotation would give.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        versionText.setText(versionLabel);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.email_feedback_button: {
                Context context = AttendeeApp.getAppContext();
                AnalyticsHelper.sendEvent(AnalyticsHelper.getTracker(context), context.getString(R.string.about_app_category),
                        context.getString(R.string.button_click), context.getString(R.string.email_feedback));

                StringBuilder emailMessage = new StringBuilder();
                // The message is built from HTML string resources and turned into styled text with
                // Html.fromHtml, so the labels may carry markup.
                emailMessage.append(getString(R.string.about_app_html_message_start));
                // Attendee name and token fall back to empty text when null, so the message never
                // contains the word "null"; the version here is the bare version_number string
                // without the version code.
                emailMessage.append(getString(R.string.about_app_name_label) + getString(R.string.app_name) +
                        getString(R.string.about_app_version_number_label) + getString(R.string.version_number) +
                        getString(R.string.about_app_device_name_label) + (AttendeeApp.getAttendeeName() != null ? AttendeeApp.getAttendeeName() : "") +
                        getString(R.string.about_app_registration_id_label) + (AttendeeApp.getToken() != null ? AttendeeApp.getToken() : ""));
                emailMessage.append(getString(R.string.about_app_platform_version_label) + android.os.Build.VERSION.SDK +
                        getString(R.string.about_app_manufacturer_label) + android.os.Build.MANUFACTURER +
                        getString(R.string.about_app_brand_label) + android.os.Build.BRAND + getString(R.string.about_app_html_message_end));
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of addresses, so the single support address from
                // ServerConfig is wrapped in one.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ServerConfig.getInstance().supportEmail});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailMessage.toString()));
                emailIntent.setType("text/plain");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_feedback_label)));
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait change the scale type; any other orientation value keeps the
        // current one.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null sponsor means there is nothing to show, so the image is hidden and no timer
        // starts.
        banner = SponsorManager.getInstance().nextSponsor();
        if (banner != null) {
            refreshTask = new Runnable() {
                public void run() {
                    banner = SponsorManager.getInstance().nextSponsor();
                    refreshBanner();
                }
            };

            final TimerTask task = new TimerTask() {
                public void run() {
                    // TimerTask runs on the timer's own thread, so it posts to adImage instead of
                    // touching the view directly.
                    adImage.post(refreshTask);
                }
            };
            // A single sponsor gets no timer and keeps the banner picked above.
            if (SponsorManager.getInstance().getSponsorCount() > 1) {
                if (rotationTimer != null) {
                    // Returning here skips refreshBanner, leaving whatever image is already shown.
                    return;
                }

                rotationTimer = new Timer();
                // With delay 0 the first run fires at once, so refreshTask takes the next sponsor
                // right after the one picked above; later runs follow every
                // banner_rotation_duration milliseconds.
                rotationTimer.schedule(task, 0, getResources().getInteger(R.integer.banner_rotation_duration));
            }

            refreshBanner();
        } else {
            adImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Dropped before the timer is cancelled; onResume builds a new runnable each time.
        refreshTask = null;

        if (debugDialog != null) {
            debugDialog.dismiss();
        }
        if (rotationTimer != null) {
            rotationTimer.cancel();
            // Nulled after cancelling so the check in onResume() schedules a fresh timer next time.
            rotationTimer = null;
        }

        super.onPause();
    }

    void refreshBanner() {
        // Reached from the timer as well, so a missing banner or a null getActivity() hides the image
        // instead of loading.
        if (banner != null && this.getActivity() != null) {
            adImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(banner.imageUrl, adImage);
        } else {
            adImage.setVisibility(View.GONE);
        }
    }
}
