/*
 * Walks the app's start as users see it and prints each screen: SplashActivity, the EULA dialog,
 * the sponsor splash, the login screen, a sign-in by last name and the home dashboard with its
 * drawer. Timed steps run by idling the main looper for the spans the screens wait. Each screen's
 * started intent is passed to the next buildActivity, chaining screens as on a device. Further
 * tests check declining the EULA, verification links and the sponsor splash's buttons.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranovio.attendee.fragments.SlideMenuFragment;
import com.dranovio.attendee.model.MenuItem2;
import com.dranovio.attendee.model.Section;
import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as its users start it: the launcher's SplashActivity, the EULA accepted on its dialog,
 * the sponsor splash, the login screen, a sign-in against the event web service stand-in and the
 * home dashboard. Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsFromSplashThroughLoginToTheHomeDashboard() {
        TestDevice.prepare();
        // Play services being present lets home pass its availability check, which the wait for
        // push registration below needs.
        TestDevice.installPlayServices();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Prints the time zone id that TimeUtils loads.
        screen("Splash", "settings: time zone " + TimeUtils.loadTimeZoneId());
        AlertDialog eula = showEula();
        Button accept = eula.getButton(AlertDialog.BUTTON_POSITIVE);
        Button decline = eula.getButton(AlertDialog.BUTTON_NEGATIVE);
        screen("EULA dialog", "title: " + shadowOf(eula).getTitle(),
                "buttons: " + accept.getText() + " / " + decline.getText() + ", enabled " + accept.isEnabled());
        // The EULA's buttons start disabled and are enabled after two seconds of main-looper time.
        assertFalse(accept.isEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        System.out.println("  after 2 s: enabled " + accept.isEnabled());
        assertTrue(accept.isEnabled() && decline.isEnabled());
        accept.performClick();
        TestDevice.idle();
        // Accepting stores accepted_eula in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("accepted_eula", false));
        // Idling for splash_duration lets the splash move on to the sponsor splash.
        ShadowLooper.idleMainLooper(splash.getResources().getInteger(R.integer.splash_duration), TimeUnit.MILLISECONDS);
        Intent next = next(splash);
        assertEquals(SecondarySplashActivity.class.getName(), next.getComponent().getClassName());

        SecondarySplashActivity sponsors = Robolectric.buildActivity(SecondarySplashActivity.class, next).setup().get();
        screen("Sponsor splash", "pages: " + sponsors.viewPager.getAdapter().getCount(), "shows: " + texts(sponsors.viewPager));
        assertEquals(SplashSponsorsManager.getSplashes().size(), sponsors.viewPager.getAdapter().getCount());
        // There is one page per splash from SplashSponsorsManager, and at least three.
        assertTrue(sponsors.viewPager.getAdapter().getCount() >= 3);
        // A page every 3 s, each slide drawn as it goes, then the login screen 3 s after the last
        List<Integer> shown = new ArrayList<>();
        // Each round records the page, idles 2 s and draws 60 frames of 16 ms, about 2.96 s in
        // all, close to the 3 s a page stays. The loop ends when the login screen is started or
        // after 8 rounds.
        for (int i = 0; i < 8 && shadowOf(sponsors).peekNextStartedActivity() == null; i++) {
            shown.add(sponsors.viewPager.getCurrentItem());
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            drawFrames(sponsors);
        }
        System.out.println("  pages shown: " + shown);
        // The pager ends on its last page before moving on.
        assertEquals(sponsors.viewPager.getAdapter().getCount() - 1, sponsors.viewPager.getCurrentItem());
        next = next(sponsors);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        TestDevice.idle();
        screen("Login", "shows: " + texts(login.findViewById(R.id.container)));
        // Choosing sign-in by last name switches the two fields, whose hints are printed.
        login.findViewById(R.id.login_by_lastname_button).performClick();
        TestDevice.idle();
        screen("Login by last name", "fields: " + ((TextInputLayout) login.findViewById(R.id.login_field_1)).getHint()
                + " / " + ((TextInputLayout) login.findViewById(R.id.login_field_2)).getHint(),
                "shows: " + texts(login.findViewById(R.id.container)));
        ((TextView) login.findViewById(R.id.login_edittext_1)).setText("Lee");
        ((TextView) login.findViewById(R.id.login_edittext_2)).setText("500101");
        System.out.println("  signs in as Lee, registration number 500101");
        login.findViewById(R.id.login_button).performClick();
        // A toast would mean the sign-in was refused. Either one ends the wait, and the asserts
        // below tell which.
        TestDevice.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        next = next(login);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The home intent carries invokedFromLogin, and the number entered becomes the token.
        assertTrue(next.getBooleanExtra("invokedFromLogin", false));
        assertTrue(AttendeeApp.isLoggedIn());
        assertEquals("500101", AttendeeApp.getToken());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        TestDevice.idle();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        TestDevice.idle();
        assertFalse(home.isFinishing());
        // Play services passed its check: the device registers for push messages
        TestDevice.idleUntil(AttendeeApp::isGcmRegistered);
        List<String> menu = menu(home);
        TextView title = home.findViewById(R.id.toolbar_textview);
        screen("Home", "title: " + title.getText() + ", showing " + home.getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutContainer).getClass().getSimpleName(),
                "Play services available, registered for push messages: " + AttendeeApp.isGcmRegistered(),
                "drawer: " + texts(home.findViewById(R.id.menuContainer)));
        // Prints each menu section with its items' display names.
        for (Section section : sections(home)) {
            List<String> items = new ArrayList<>();
            for (MenuItem2 item : section.items) {
                items.add(item.displayName);
            }
            System.out.println("  menu " + section.displayName + ": " + String.join(", ", items));
        }
        // The stand-in's dashboard, less what its show settings turn off; an attendee's own items
        assertEquals(Arrays.asList("Sessions", "Speakers", "Exhibitors", "Products", "Maps", "Attendees", "Messages", "About"),
                menu.subList(0, 8));
        assertTrue(menu.contains("My Dashboard"));
        assertEquals("Sessions", title.getText().toString());

        // Tapping Speakers in the drawer switches the title and the fragment. drawFrames runs the
        // drawer's close so that isDrawerOpen reads false.
        assertTrue(HomeMenu.click(home.findViewById(R.id.menuContainer), "Speakers"));
        drawFrames(home);
        screen("Home, Speakers tapped in the drawer", "title: " + title.getText() + ", showing " + home.getSupportFragmentManager()
                .findFragmentById(R.id.frameLayoutContainer).getClass().getSimpleName());
        assertEquals("Speakers", title.getText().toString());
        assertFalse(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void decliningTheEulaClosesTheAppAndGoesNowhere() {
        TestDevice.prepare();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog eula = showEula();
        // The dialog cannot be cancelled, so only its buttons close it.
        assertFalse(shadowOf(eula).isCancelable());
        // Two seconds enable the buttons before the decline.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling 5 s covers any delayed step of the splash. The splash must still finish with no
        // next activity and the EULA not accepted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        assertFalse(EulaHelper.isEulaAccepted(splash));
    }

    @Test
    public void aVerificationLinkSignsInOnlyWithTheCodeSentBefore() {
        android.app.Application app = TestDevice.prepare();
        // Before a code is stored, any link fails. A wrong code also fails and leaves the token
        // null.
        assertEquals(app.getString(R.string.verification_failed), openLink("4711"));
        AttendeeApp.setVerificationCode("4711");
        assertEquals(app.getString(R.string.verification_failed), openLink("1234"));
        assertEquals(null, AttendeeApp.getToken());
        // The stored code 4711 signs in with the link's token 500102, and opening the same link
        // again reports it already verified.
        assertEquals(app.getString(R.string.verification_success), openLink("4711"));
        assertEquals("500102", AttendeeApp.getToken());
        assertTrue(AttendeeApp.isLoggedIn());
        assertEquals(app.getString(R.string.verified_already), openLink("4711"));
    }

    /** Opens SplashActivity from a verification link; returns the toast that it shows. */
    private static String openLink(String code) {
        // The link carries token 500102 and the given verificationCode. setup() runs the splash on
        // it, and the latest toast is returned.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://localhost/verify?token=500102&verificationCode=" + code))).setup();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theSponsorSplashOpensItsSponsorAndSkipsToLogin() {
        TestDevice.prepare();
        SecondarySplashActivity sponsors = toSponsorSplash();
        // Tapping the image opens the first splash's target URL in OpenWebViewActivity.
        sponsors.findViewById(R.id.secondary_splash_image).performClick();
        Intent sponsor = shadowOf(sponsors).getNextStartedActivity();
        assertEquals(OpenWebViewActivity.class.getName(), sponsor.getComponent().getClassName());
        assertEquals(SplashSponsorsManager.getSplashes().get(0).target, sponsor.getStringExtra("URL"));
        // Skip goes straight to login and finishes the sponsor splash.
        sponsors.findViewById(R.id.secondary_splash_skip_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(sponsors).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sponsors.isFinishing());
    }

    /** Follows the start as a user does up to the sponsor splash: Splash, the EULA accepted. */
    private static SecondarySplashActivity toSponsorSplash() {
        // Waits 2 s for the EULA's buttons, accepts, then idles splash_duration so that the splash
        // starts the sponsor splash, which is built from that intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog eula = showEula();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(splash.getResources().getInteger(R.integer.splash_duration), TimeUnit.MILLISECONDS);
        return Robolectric.buildActivity(SecondarySplashActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Follows the start as a user does up to the login screen: Splash, the EULA, the sponsor splash. */
    static LoginActivity toLoginScreen() {
        // Skip avoids waiting through every sponsor page.
        SecondarySplashActivity sponsors = toSponsorSplash();
        sponsors.findViewById(R.id.secondary_splash_skip_btn).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(sponsors).getNextStartedActivity()).setup().get();
        TestDevice.idle();
        return login;
    }

    /** The items of the dashboard menu that the home screen's drawer holds, in order. */
    static List<String> menu(HomeActivity home) {
        // Flattens the drawer's sections into one list of item names, section by section.
        List<String> menu = new ArrayList<>();
        for (Section section : sections(home)) {
            for (MenuItem2 item : section.items) {
                menu.add(item.displayName);
            }
        }
        return menu;
    }

    private static List<Section> sections(HomeActivity home) {
        // Reads the rootAdapter of the SlideMenuFragment in menuContainer, and getSection for each
        // position gives the sections in order.
        SlideMenuFragment.MenuRootAdapter adapter = ((SlideMenuFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.menuContainer)).rootAdapter;
        List<Section> sections = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            sections.add(adapter.getSection(i));
        }
        return sections;
    }

    /** Draws the screen for a second, frame by frame, as a device does: the drawer slides on draws. */
    static void drawFrames(Activity activity) {
        // A 1 x 1 bitmap is enough to run draw, and 60 frames of 16 ms make 960 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            activity.getWindow().getDecorView().draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs Splash's first 100 ms: the EULA dialog that it shows. */
    static AlertDialog showEula() {
        // The dialog is the latest alert dialog after 100 ms, or null if none was shown by then.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent next(Activity activity) {
        // Takes the next started intent off the queue and prints its short class name, or "stays"
        // when there is none. It returns the intent, null included.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("  -> " + (next == null ? "stays" : next.getComponent().getShortClassName()));
        return next;
    }

    private static void screen(String name, String... lines) {
        // Prints the screen's name, then each line indented under it.
        System.out.println("== " + name);
        for (String line : lines) {
            System.out.println("  " + line);
        }
    }

    /** The texts shown under v, in layout order. */
    static List<String> texts(View v) {
        // Shares HomeMenu's reading of the texts so all the tests see a screen the same way.
        return HomeMenu.texts(v);
    }
}
