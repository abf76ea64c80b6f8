/*
 * Hosts a WebView that loads the URL from its arguments. The page is loaded by GET, or in payment
 * mode by POSTing the cart as a form body. The fragment also reports load progress, turns tel: and
 * PDF links into intents, can push an address into the page via a JavaScript call, and shows a
 * rotating sponsor banner. newInstance puts the URL into the argument bundle, onCreate copies the
 * arguments into fields, onCreateView finds the views, and onActivityCreated configures the
 * WebView and starts the load. onResume and onPause run the banner timer. onDestroy switches off
 * the host activity's syncing indicator, which the non-dialog progress client turns on.
 */
package com.dranovio.attendee.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranovio.attendee.AdBanner;
import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.BaseToolbarActivity;
import com.dranovio.attendee.OpenPDFActivity;
import com.dranovio.attendee.SponsorManager;
import com.dranovio.attendee.util.AnalyticsEvents;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebContentFragment extends android.support.v4.app.Fragment {
    ImageView adImageView = null;
    /**
     * Assigned on the main thread and read on the Timer thread each tick; onPause sets it to null.
     */
    Runnable bannerRefresher = null;
    protected AdBanner adBanner;
    /**
     * True shows a horizontal ProgressDialog during loads; false drives the host activity's
     * syncing indicator instead.
     */
    boolean showProgress;
    private WebView webView;
    private ProgressDialog progressDialog;
    private Timer refreshTimer;
    private boolean adsEnabled;
    private boolean paymentMode;
    private boolean errorDialogEnabled;
    /**
     * Built only in payment mode, as "sessions=" followed by the percent-encoded JSON of the cart.
     */
    private String postData;

    /**
     * The caller's bundle is modified in place and becomes the fragment's arguments, so it must be
     * non-null.
     */
    public static WebContentFragment newInstance(String url, Bundle bundle) {
        WebContentFragment webviewFragment = new WebContentFragment();
        bundle.putString("WEB_URL", url);
        Log.e("WebViewFragment", "**ins************" + url);
        webviewFragment.setArguments(bundle);
        return webviewFragment;
    }

    /**
     * Recursively converts nested collections and maps: each Collection becomes a JSONArray and
     * each Map a JSONObject keyed by key.toString(). Other values are returned unchanged for
     * JSONObject.put to store, so {"s1":[1,2]} becomes a JSONObject holding a JSONArray.
     */
    private static Object toJsonValue(Object obj) throws JSONException {
        if (obj instanceof Collection) {
            JSONArray jsonarray = new JSONArray();
            for (Object item : (Collection<?>) obj) {
                jsonarray.put(toJsonValue(item));
            }
            obj = jsonarray;
        } else if (obj instanceof Map) {
            JSONObject jsonobject = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                jsonobject.put(entry.getKey().toString(), toJsonValue(entry.getValue()));
            }
            obj = jsonobject;
        }
        return obj;
    }

    /**
     * Returns null instead of JSON text if any put throws, for example on a non-finite double;
     * Uri.encode of that result is then what follows "sessions=".
     */
    private static String toJsonString(HashMap<String, Object> hashmap) {
        JSONObject jsonobject = new JSONObject();
        String s = null;
        try {
            for (Map.Entry<String, Object> entry : hashmap.entrySet()) {
                jsonobject.put(entry.getKey(), toJsonValue(entry.getValue()));
            }
            s = jsonobject.toString();
        } catch (JSONException jsonexception) {
        }
        return s;
    }

    /**
     * Hides the banner when there is no sponsor or getActivity() returns null. Otherwise it shows the
     * sponsor image.
     */
    final void updateAdBanner() {
        if (adBanner == null || getActivity() == null) {
            adImageView.setVisibility(View.GONE);
        } else {
            adImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(adBanner.imageUrl, adImageView);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_web_view, viewGroup, false);
        webView = (WebView) view.findViewById(R.id.webView_attendee_content);
        adImageView = (ImageView) view.findViewById(R.id.ad_imageview);
        return view;
    }

    private String url;
    /**
     * True when the arguments carry an "address" string; onPageFinished checks it before pushing
     * the address into the page.
     */
    private boolean hasAddress;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            url = getArguments().getString("WEB_URL");
            Log.e("WEbFrag", "**************" + url);
            if (getArguments().getString("address") != null)
                hasAddress = true;
            if (getArguments().containsKey("ADS_ENABLED"))
                adsEnabled = getArguments().getBoolean("ADS_ENABLED", false);
            // Payment mode sends the cart as a form body, for example {"s1":[...]} becomes
            // "sessions=" followed by its percent-encoded JSON text.
            if (getArguments().containsKey("payment")) {
                paymentMode = getArguments().getBoolean("payment", false);

                // The cart is expected as a serialized HashMap under "cart_sessions".
                HashMap<String, Object> hashmap = (HashMap) getArguments().getSerializable("cart_sessions");
                postData = "sessions=" + Uri.encode(toJsonString(hashmap));

                Log.e("WebViewFrag:", postData);
                this.showProgress = true;
            }
            // Payment mode turns the progress dialog on by default, but an explicit "LoadProgress"
            // argument still overrides it, because the current value is passed as the default.
            showProgress = getArguments().getBoolean("LoadProgress", showProgress);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (getArguments() != null) {
            // The screen name is reported only when DISPLAY_NAME is non-empty; without arguments
            // nothing is sent.
            if (TextUtils.isEmpty(getArguments().getString("DISPLAY_NAME"))) {
                return;
            }
            AnalyticsEvents.sendScreenName(getArguments().getString("DISPLAY_NAME"));
        }
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The banner starts visible; onResume, which runs after this, hides it again when there is
        // no sponsor.
        adImageView.setVisibility(View.VISIBLE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if (!TextUtils.isEmpty(url)) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportZoom(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setAppCacheEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Let media play without a user gesture.
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }

            // The package name is resolved through a resource id and used to build the app cache
            // directory under the app's data folder.
            String packageName = getResources().getResourcePackageName(R.id
                    .used_for_package_name_retrieval);

            webSettings.setAppCachePath("/data/data/" + packageName + "/cache");
            // The app cache is switched on only after its path has been set just above.
            webSettings.setAppCacheEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            if (showProgress) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                webView.setWebChromeClient(new WebChromeClient() {
                    public final void onProgressChanged(WebView view, int i) {
                        // Each progress event re-shows the dialog and resets it to zero before
                        // adding i, so the bar shows i directly (40 shows 40); at 100 the dialog
                        // is dismissed.
                        if (getActivity() != null && !getActivity().isFinishing() &&
                                progressDialog != null) {
                            progressDialog.show();
                            progressDialog.setProgress(0);
                            getActivity().setProgress(i * 1000);
                            progressDialog.incrementProgressBy(i);
                            if (i == 100 && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            } else {
                webView.setWebChromeClient(new WebChromeClient() {
                    public final void onProgressChanged(WebView view, int i) {
                        // This branch casts the host to BaseToolbarActivity: every progress event
                        // turns syncing on, and reaching 100 turns it off.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ((BaseToolbarActivity) getActivity()).setSyncing(true);
                            if (i == 100) {
                                ((BaseToolbarActivity) getActivity()).setSyncing(false);
                            }
                        }
                    }
                });
            }

            webView.setWebViewClient(new WebViewClient() {
                @SuppressLint("NewApi")
                public final void onPageFinished(WebView webview, String s) {
                    //Set address only if view is setting for address
                    if (hasAddress && getArguments().containsKey("address")) {
                        // The address is "line1|phone|line2"; missing parts stay empty because the
                        // out-of-range index is caught, so "A|B" yields address1 "A", phone "B"
                        // and address2 "". The page must define setAddress, and the last argument
                        // is 1 when the network is available, otherwise 0.
                        String[] addressData = getArguments().getString("address").split("\\|");
                        String address1 = "";
                        String address2 = "";
                        String phone = "";
                        try {
                            address1 = addressData[0];
                            phone = addressData[1];
                            address2 = addressData[2];
                        } catch (Exception e) {
                        }

                        boolean isNetworkOnline = AttendeeApp.isNetworkAvailable();
                        // Values are passed as quoted JavaScript string literals
                        webView.loadUrl("javascript:" + "setAddress(" + JSONObject.quote(address1) + "," + JSONObject.quote(address2) + "," + JSONObject.quote(phone) + "," + (isNetworkOnline ? "1" : "0") + ")");
                    }
                }

                public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

                    String errorString;

                    // Maps WebViewClient error codes to titles; unlisted codes become "Error Code
                    // " followed by the number, and the page's description is the dialog message.
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                            errorString = "User Authentication Failed";
                            break;

                        case WebViewClient.ERROR_BAD_URL:
                            errorString = "Malformed URL";
                            break;

                        case WebViewClient.ERROR_CONNECT:
                            errorString = "Failed to connect to the server";
                            break;

                        case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                            errorString = "Failed to perform SSL handshake";
                            break;

                        case WebViewClient.ERROR_HOST_LOOKUP:
                            errorString = "Server or proxy hostname lookup failed";
                            break;

                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            errorString = "User Authentication on Proxy";
                            break;

                        case WebViewClient.ERROR_IO:
                            errorString = "Failed to read or write to the server";
                            break;

                        case WebViewClient.ERROR_TIMEOUT:
                            errorString = "Connection Timed Out";
                            break;

                        case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                            errorString = "Too many requests during this load";
                            break;

                        case WebViewClient.ERROR_UNKNOWN:
                        default:
                            errorString = "Error Code " + errorCode;

                    }
                    // The error dialog appears only when errorDialogEnabled is true.
                    if (errorDialogEnabled) {
                        new AlertDialog.Builder(getContext()).
                                setTitle(errorString).setMessage(description).setNeutralButton(R
                                .string.ok_button, null).show();
                    }
                }

                // Returning true for every URL stops the WebView from navigating on its own: tel:
                // opens the dialer, http(s) PDFs go to OpenPDFActivity, other http(s) URLs reload
                // this view, and other schemes are dropped.
                public final boolean shouldOverrideUrlLoading(WebView webview, String s) {
                    Log.d("WebViewFragment", "URL : " + s);
                    if (s.startsWith("tel:")) {
                        final Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(s));
                        startActivity(phoneIntent);
                    } else if (s.startsWith("http:") || s.startsWith("https:")) {
                        // Matches ".pdf" anywhere in the URL, including the query string.
                        if (s.contains(".pdf")) {
                            // Drop the query string before handing the PDF over
                            String pdfUrl = s;
                            try {
                                URI uri = new URI(s);
                                pdfUrl = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), null, uri.getFragment()).toString();
                            } catch (URISyntaxException e) {

                                e.printStackTrace();
                            }
                            Intent intent = new Intent(AttendeeApp.getAppContext(), OpenPDFActivity.class);
                            Log.d("WebViewFragment", "Opening PDF :" + s);
                            intent.setDataAndType(Uri.parse(pdfUrl), "application/pdf");
                            startActivity(intent);
                        } else {
                            webview.loadUrl(s);
                        }
                    }
                    return true;
                }
            });

            if (paymentMode) {
                Log.e("WebViewFragment", "start loading payment");
                // postData is percent-encoded after its fixed prefix, so the default-charset bytes
                // are plain ASCII.
                webView.postUrl(url, postData.getBytes());
            } else
                webView.loadUrl(url);

        } else {
            // An empty or missing URL shows a download error toast instead of loading anything.
            Toast toast = Toast.makeText(getActivity(), getString(R.string
                    .prs_download_error_text), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The first sponsor is shown at once; the timer starts only when more than one sponsor
        // exists, and an existing timer makes the method return before updateAdBanner.
        adBanner = SponsorManager.getInstance().nextSponsor();
        if (adBanner != null) {
            bannerRefresher = new Runnable() {
                public final void run() {
                    adBanner = SponsorManager.getInstance()
                            .nextSponsor();
                    updateAdBanner();
                }
            };
            final TimerTask refresher = new TimerTask() {
                public final void run() {
                    // Reads the field at each tick, so a refresher replaced or cleared by a later
                    // onResume or onPause is picked up on the next tick.
                    adImageView.post(bannerRefresher);
                }
            };
            if (SponsorManager.getInstance().getSponsorCount() > 1) {
                if (refreshTimer != null) {
                    return;
                }
                refreshTimer = new Timer();
                // A zero delay makes the first tick rotate immediately; the period comes from the
                // banner_rotation_duration resource, in milliseconds.
                refreshTimer.schedule(refresher, 0,
                        getResources().getInteger(R.integer.banner_rotation_duration));
            }
            updateAdBanner();
        } else {
            adImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onPause() {
        // The refresher is cleared and the timer cancelled before super.onPause, so no further
        // rotations are scheduled once the fragment is paused.
        bannerRefresher = null;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Switches the indicator off in case a load never reached 100 before the fragment was
        // destroyed.
        if (getActivity() != null) {
            ((BaseToolbarActivity) getActivity()).setSyncing(false);
        }
        super.onDestroy();
    }

}
