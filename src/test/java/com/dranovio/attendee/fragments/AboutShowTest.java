/*
 * Tests the about-the-show screen opened from the home menu. Each test readies the device,
 * installs Play services and signs in Lee before HomeMenu.choose opens the aboutshow item. The
 * first test checks the title, the web view's last loaded URL and that the access text is hidden.
 * The second sets two show codes on the ServerConfig singleton, then picks the second in the
 * spinner.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.csattendee.e685a.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J23: about the show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class AboutShowTest {

    /** The settings' aboutShow page describes the show, under the menu item's name. */
    @Test
    public void aboutShowLoadsTheShowsPageUnderItsName() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        HomeActivity home = HomeMenu.choose("aboutshow");
        TextView title = home.findViewById(R.id.about_show_title_text_view);
        assertEquals("About", title.getText().toString());
        WebView page = home.findViewById(R.id.about_show_description_web_view);
        assertEquals("https://localhost:18443/learnmore.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, home.findViewById(R.id.access_show_text_view).getVisibility());
    }

    /** With several shows, a spinner picks the show whose page is described. */
    @Test
    public void aboutShowOfSeveralShowsDescribesTheShowPicked() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        // Set after sign-in and before the screen is opened; the two description URLs pair by
        // position with codes A and B, so index 1 should load the ?show=B page.
        ServerConfig.getInstance().showCodes = "A,B";
        ServerConfig.getInstance().descriptionCodes = new String[]{"https://localhost:18443/learnmore.html", "https://localhost:18443/learnmore.html?show=B"};
        HomeActivity home = HomeMenu.choose("aboutshow");
        Spinner shows = home.findViewById(R.id.colocationspinner);
        shows.setSelection(1);
        // The spinner's selection callback runs from the main looper, so it is idled before the
        // loaded URL is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WebView page = home.findViewById(R.id.about_show_description_web_view);
        assertEquals("https://localhost:18443/learnmore.html?show=B", shadowOf(page).getLastLoadedUrl());
    }
}
