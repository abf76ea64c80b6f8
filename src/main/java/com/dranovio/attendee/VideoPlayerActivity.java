/*
 * Loads the embed page for the given key in a WebView with JavaScript on and autoplay allowed, and
 * passes the activity's lifecycle on to the WebView so playback pauses, resumes and is released
 * with the screen.
 */
package com.dranovio.attendee;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranovio.csattendee.e685a.R;

/**
 * Plays the YouTube video whose key the caller puts as YOUTUBE_VIDEO_KEY, in YouTube's embedded
 * player page.
 */
public class VideoPlayerActivity extends BaseToolbarActivity {
    private WebView webView;

    @Override
    public final int getLayoutResId() {
        return R.layout.activity_video_player;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        String videoKey = getIntent().getStringExtra("YOUTUBE_VIDEO_KEY");
        webView = (WebView) findViewById(R.id.video_player_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Without this, the page's autoplay=1 would wait for a tap before playing.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A chrome client is needed for features such as full-screen video; the plain
        // WebViewClient keeps link loads inside this view instead of handing them to a browser.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // With no key nothing is loaded and the view stays blank.
        if (videoKey != null) {
            webView.loadUrl("https://www.youtube.com/embed/" + videoKey + "?autoplay=1");
        }
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
