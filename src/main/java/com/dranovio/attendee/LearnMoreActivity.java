/*
 * Shows the event's learn-more page in a WebView under the toolbar, with home and settings menu
 * entries. onCreate sets up the up button, a loading title driven by the chrome client and an
 * error dialog from the web client. It then loads the configured learn-more URL with the event id
 * appended as a query parameter.
 */
package com.dranovio.attendee;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranovio.csattendee.e685a.R;

public class LearnMoreActivity extends BaseToolbarActivity
{

    @Override
    public final int getLayoutResId()
    {
        return R.layout.learn_more;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webview = (WebView)findViewById(R.id.webView_learnmore);
        // JavaScript is enabled for the loaded page.
        webview.getSettings().setJavaScriptEnabled(true);
        getSupportActionBar().setTitle(R.string.toast_info_icon);
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webview1, int i)
            {
                // Every progress update sets the title to "Loading...". Only the update at 100
                // passes false to setSupportProgressBarIndeterminateVisibility and restores the title.
                setSupportProgressBarIndeterminateVisibility(true);
                setTitle("Loading...");
                if (i == 100)
                {
                    setSupportProgressBarIndeterminateVisibility(false);
                    setTitle(R.string.toast_info_icon);
                }
            }

        });
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView webview1, int i, String s, String s1)
            {
                // Listed error codes get fixed titles; any other code keeps the generic title, so
                // code -1 gives "Error Code -1". The dialog shows the title and the description
                // passed in, with one neutral button that just closes it.
                String s2 = (new StringBuilder("Error Code ")).append(i).toString();
                switch (i)
                {
                default:
                    break;

                case -2: 
                    s2 = "Server or proxy hostname lookup failed";
                    break;

                case -5: 
                    s2 = "User Authentication on Proxy";
                    break;

                case -4: 
                    s2 = "User Authentication Failed";
                    break;

                case -8: 
                    s2 = "Connection Timed Out";
                    break;

                case -6: 
                    s2 = "Failed to connect to the server";
                    break;

                case -7: 
                    s2 = "Failed to read or write to the server";
                    break;

                case -11: 
                    s2 = "Failed to perform SSL handshake";
                    break;

                case -12: 
                    s2 = "Malformed URL";
                    break;

                case -15: 
                    s2 = "Too many requests during this load";
                    break;
                }
                (new android.app.AlertDialog.Builder(LearnMoreActivity.this)).setTitle(s2).setMessage(s).setNeutralButton(R.string.ok_button, null).show();
            }

        });
        // Logs the configured URL base at warning level before loading.
        Log.w("V3", (new StringBuilder("88888 Learn more URL: ")).append(ServerConfig.getInstance().learnMoreUrl).toString());
        WebSettings settings = webview.getSettings();
        webview.getSettings();
        // The page is always fetched from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The URL is learnMoreUrl plus "?eventId=" and the event id, both from ServerConfig; base
        // B and event id 42 give "B?eventId=42".
        webview.loadUrl((new StringBuilder()).append(ServerConfig.getInstance().learnMoreUrl).append("?eventId=").append(ServerConfig.getInstance().eventId).toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        // Every item, handled or not, returns true, so the superclass never sees the selection.
        switch (menuitem.getItemId())
        {
        default:
            break;

        case android.R.id.home:
            finish();
            break;

        case R.id.home_menu_item:
            Intent intent = new Intent(this, HomeActivity.class);
            // Home finishes this screen; Settings leaves it on the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            break;

        case R.id.settings_menu_item:
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(settingsIntent);
            break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Both items are forced visible each time the menu is prepared.
        menu.findItem(R.id.settings_menu_item).setVisible(true);
        menu.findItem(R.id.home_menu_item).setVisible(true);
        return true;
    }

    /**
     * Refresh requests are ignored; only onCreate loads the page.
     */
    @Override
    public final void refreshContent(String s)
    {
    }


}
