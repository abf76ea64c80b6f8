/*
 * Shows an about screen for a show: a title taken from the fragment arguments, an HTML description
 * in a WebView, an optional underlined button that opens an external URL, and a rotating sponsor
 * banner. onCreateView finds the views, onStart wires the button, and onActivityCreated picks the
 * description and access URL. The description comes from the comma-separated show codes in
 * ServerConfig (one spinner entry per code when there are several), from a description task, or
 * from a description code. onResume and onPause start and stop a Timer that posts banner refreshes
 * to the UI thread through the shared bannerRefresher field.
 */
package com.dranovio.attendee.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public final class AboutShowFragment extends android.support.v4.app.Fragment
        implements View.OnClickListener {
    ImageView adImageView = null;
    /**
     * Written on the main thread and read on the Timer thread, hence volatile; null means later
     * timer ticks post nothing.
     */
    volatile Runnable bannerRefresher = null;
    TextView titleView;
    Button accessButton;
    SharedPreferences settings;
    protected AdBanner adBanner;
    /**
     * Filled from ServerConfig.showCodes in order, so a position in this list matches a spinner
     * position and an index into descriptionCodes.
     */
    List<String> showCodes = new ArrayList();
    WebView aboutWebView;
    private Timer refreshTimer;
    /**
     * selectedIndex, selectedDescription and selectedCode are passed together to
     * ImageLoader.loadDescription; selectedCode is set only when no cached description exists for
     * the chosen show.
     */
    private int selectedIndex;
    private String selectedDescription;
    private String selectedCode;
    /**
     * Stays null unless fetched; when empty, the access button is hidden, and onClick parses it as
     * the link target.
     */
    private String accessUrl;

    /**
     * Hides the banner when there is no sponsor or getActivity() returns null.
     */
    final void refreshAdBanner() {
        if (adBanner == null || getActivity() == null) {
            adImageView.setVisibility(View.GONE);
        } else {
            adImageView.setVisibility(View.VISIBLE);
            // Runs on the UI thread, posted by the timer, so the fragment may have left its
            // activity since the tick; the getActivity check above covers that.
            ImageLoader.loadImage(adBanner.imageUrl, adImageView);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.about_show, viewGroup, false);

        aboutWebView = (WebView) view.findViewById(R.id.about_show_description_web_view);
        titleView = (TextView) view.findViewById(R.id.about_show_title_text_view);
        accessButton = (Button) view.findViewById(R.id.access_show_text_view);
        adImageView = (ImageView) view.findViewById(R.id.ad_imageView);

        return view;
    }

    @Override
    public final void onStart() {

        // getArguments() must be non-null here, unlike onActivityCreated, which checks it before
        // reading "showname".
        AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));

        super.onStart();
        accessButton.setOnClickListener(this);
    }


    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Only landscape is set at creation; in portrait the layout's own scale type stays until
        // onConfigurationChanged runs.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        aboutWebView.getSettings().setJavaScriptEnabled(true);
        aboutWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Kept in a field because the spinner listener reads descriptions from it long after this
        // method returns.
        settings = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Set theme color.
        accessButton.setTextColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
        if (ServerConfig.getInstance().showCodes != null) {
            // For example "A,B" gives two codes and a spinner, while "A" gives one code and no
            // spinner; each code's description is read from the key "showCodeDesc_" plus the code,
            // defaulting to "".
            String show_codes[] = ServerConfig.getInstance().showCodes.split(",");
            List list = new ArrayList();
            showCodes.clear();
            showCodes.addAll(Arrays.asList(show_codes));
            if (show_codes.length > 1) {
                SharedPreferences sharedpreferences = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE);
                // The loop body is empty: the update clause calls iterator.next() and appends that
                // code's description, so list entry i labels showCodes entry i.
                for (Iterator<String> iterator = showCodes.iterator(); iterator.hasNext(); list.add(sharedpreferences.getString("showCodeDesc_" + iterator.next(), "")))
                    ;
                // The spinner comes from its own layout and is inserted as the first child of the
                // fragment's root view, so the root must be a ViewGroup.
                Spinner colocationspinner = (Spinner) LayoutInflater.from(getActivity()).inflate(R.layout.colocation_view, (ViewGroup) getView(), false).findViewById(R.id.colocationspinner);
                ((ViewGroup) getView()).addView(colocationspinner, 0);
                ArrayAdapter arrayadapter = new ArrayAdapter<>(getActivity(),
                        R.layout.support_simple_spinner_dropdown_item, list.toArray(new String[list.size()]));
                arrayadapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                colocationspinner.setSelection(showCodes.size());
                colocationspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public final void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                        selectedIndex = i;
                        selectedCode = null;
                        // A missing description falls back to descriptionCodes at the same
                        // position, so that array needs at least as many entries as there are show
                        // codes.
                        selectedDescription = settings.getString((new StringBuilder("showCodeDesc_"))
                                .append(showCodes.get(selectedIndex)).toString(), "");
                        if (TextUtils.isEmpty(selectedDescription)) {
                            //Open show description in about
                            selectedCode = ServerConfig.getInstance().descriptionCodes[selectedIndex];
                        }
                        // Every selection reloads the WebView with the chosen show's description
                        // or code.
                        ImageLoader.loadDescription(aboutWebView, selectedDescription, selectedCode);
                    }

                    public final void onNothingSelected(AdapterView<?> adapterview) {
                    }

                });
                // The adapter is attached last, so the listener is already in place when the
                // spinner reports a selection.
                colocationspinner.setAdapter(arrayadapter);
            } else {
                selectedIndex = 0;
                selectedDescription = settings.getString((new StringBuilder("showCodeDesc_")).append(showCodes.get(selectedIndex)).toString(), "");
                // With a single code, the description-code fallback applies only when ServerConfig
                // has at least one description code.
                if (TextUtils.isEmpty(selectedDescription) && ServerConfig.getInstance().descriptionCodes != null && ServerConfig.getInstance().descriptionCodes.length > 0) {
                    //Open show description in about
                    selectedCode = ServerConfig.getInstance().descriptionCodes[selectedIndex];
                }
            }
        } else {
            selectedIndex = 0;
            // With no show codes, this blocks the calling thread for up to one second waiting for
            // the description; on timeout or interrupt selectedDescription stays null.
            final bolts.Task<String> description =
                    AttendeeApp.observeDescription();
            try {
                if (description.waitForCompletion(1000L, TimeUnit.MILLISECONDS)) {
                    selectedDescription = description.getResult();
                    // A configured description code takes precedence: the fetched description is
                    // blanked and the first code is used instead.
                    if (ServerConfig.getInstance().descriptionCodes != null && ServerConfig.getInstance().descriptionCodes.length > 0) {
                        //Open show description in about
                        selectedDescription = "";
                        selectedCode = ServerConfig.getInstance().descriptionCodes[selectedIndex];
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }

        // The access URL is fetched only when no description code was chosen; on the multi-code
        // path selectedCode has not been set by this point.
        if (TextUtils.isEmpty(selectedCode)) {
            final bolts.Task<String> accessShowUrl =
                    AttendeeApp.observeShowAppUrl();
            try {
                if (accessShowUrl.waitForCompletion(1000, TimeUnit.MILLISECONDS)) {
                    this.accessUrl = accessShowUrl.getResult();
                }
            } catch (InterruptedException e) {

            }
        }

        // Clearing the cache only when online lets LOAD_CACHE_ELSE_NETWORK still serve cached
        // pages offline.
        if (AttendeeApp.isNetworkAvailable()) {
            aboutWebView.clearCache(true);
        }

        // On the multi-code path both values are still unset here; the spinner listener loads the
        // real description once a position is selected.
        ImageLoader.loadDescription(aboutWebView, selectedDescription, selectedCode);
        // Without "showname" in the arguments, the title is empty.
        final String showname = ((getArguments() != null && getArguments().getString("showname") != null)) ? getArguments().getString("showname") : "";

        titleView.setText(showname);

        if (TextUtils.isEmpty(accessUrl)) {
            accessButton.setVisibility(View.GONE);
        } else {
            accessButton.setText(Html.fromHtml("<html><body><u>"
                    + getResources().getString(R.string.access_show_app_title) + "</u></body></html>"));
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.access_show_text_view:

                // Reached only when accessUrl is non-empty, because the button is hidden
                // otherwise; any app handling ACTION_VIEW for that URI opens it.
                Intent syncIntent = new Intent("android.intent.action.VIEW",
                        Uri.parse(accessUrl));
                startActivity(syncIntent);

                break;

            default:
                break;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Orientations other than landscape and portrait leave the scale type unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            adImageView.setScaleType(ImageView.ScaleType.FIT_XY);

    }

    @Override
    public final void onResume() {
        super.onResume();
        // The first sponsor is shown at once; the rotation timer starts only when more than one
        // sponsor exists.
        adBanner = SponsorManager.getInstance().nextSponsor();
        if (adBanner != null) {
            bannerRefresher = new Runnable() {
                public final void run() {
                    adBanner = SponsorManager.getInstance()
                            .nextSponsor();
                    refreshAdBanner();
                }
            };
            final TimerTask refresher = new TimerTask() {
                public final void run() {
                    // Copying the field once means the null check and the post use the same value
                    // even if onPause clears it between them.
                    final Runnable currentRefresher = bannerRefresher;
                    if (currentRefresher != null) {
                        adImageView.post(currentRefresher);
                    }
                }
            };
            // refreshTimer is normally null here because onPause cancels and clears it; if one is
            // already running, the method returns without redrawing the banner.
            if (SponsorManager.getInstance().getSponsorCount() > 1) {
                if (refreshTimer != null) {
                    return;
                }
                refreshTimer = new Timer();
                // A zero delay makes the first tick advance to the next sponsor immediately; the
                // period is the resource value in milliseconds.
                refreshTimer.schedule(refresher, 0,
                        getResources().getInteger(R.integer.banner_rotation_duration));
            }
            refreshAdBanner();
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cleared before the timer is cancelled, so a tick already running on the timer thread
        // finds null and posts nothing.
        bannerRefresher = null;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

}
