/*
 * Drives LoginActivity through last-name sign-in, e-mail sign-in, the guest skip and password
 * help. It also checks the attendee dashboard URL that follows a login. Outcomes are read from
 * toasts, TextInputLayout errors, the next started activity, and the token and uid that
 * AttendeeApp stores. The helpers fill the two edit fields and switch the screen to e-mail mode or
 * password help. This lets the password-help test keep two login screens open and interleave their
 * requests.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screen against the event web service stand-in: its modes, the guest skip, password help
 * and the attendee dashboard that the login answer's auto-login name opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void aWrongLastNameIsRefusedAndTheAttendeeStaysOnTheLoginScreen() {
        TestDevice.prepare();
        // This last name does not match the registration number, so the refusal shows as a toast,
        // no activity starts and the app stays logged out.
        LoginActivity login = TestDevice.signIn("Smith", "500101");
        assertEquals("An error occured. Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(AttendeeApp.isLoggedIn());
    }

    @Test
    public void secureLoginAlsoSignsInWithEmailAndPassword() {
        TestDevice.prepare();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switching to e-mail mode changes the layout; idling lets the forgot-password link
        // appear.
        login.findViewById(R.id.login_by_email_button).performClick();
        TestDevice.idle();
        assertTrue(login.findViewById(R.id.forgot_password_link).isShown());
        // "raj.patel" has no domain, so the error is read on field 1 right after the click, with
        // no idling.
        fill(login, "raj.patel", "meadow3");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.invalid_email_address_label),
                ((TextInputLayout) login.findViewById(R.id.login_field_1)).getError());
        fill(login, "raj.patel@example.org", "meadow3");
        login.findViewById(R.id.login_button).performClick();
        // Waits for either outcome, so a refused login ends the wait with a toast rather than
        // stalling until a home screen starts.
        TestDevice.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Both values come from the login answer for this e-mail address.
        assertEquals("500102", AttendeeApp.getToken());
        assertEquals("1002", AttendeeApp.getAttendeeUid());
    }

    @Test
    public void aGuestSkipsLoginToAHomeWithoutPersonalItems() {
        TestDevice.prepare();
        TestDevice.installPlayServices();
        LoginActivity login = StartTest.toLoginScreen();
        login.findViewById(R.id.skip_login_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AttendeeApp.isLoggedIn());
        // The controller is kept so the test can drive the activity's lifecycle later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        HomeActivity home = controller.get();
        // "Venue" showing up marks the menu as built; only then are the personal items checked.
        TestDevice.idleUntil(() -> StartTest.menu(home).contains("Venue"));
        List<String> menu = StartTest.menu(home);
        assertTrue(menu.contains("Sessions"));
        assertFalse(menu.contains("My Schedule") || menu.contains("My Briefcase") || menu.contains("My Dashboard"));
        // The guest leaves home for another app and comes back to it
        controller.pause().stop().restart().start().resume();
        TestDevice.idle();
        assertTrue(StartTest.menu(home).contains("Sessions"));
    }

    /** The attendee_dashboard item's URL in the stand-in's dashboard. */
    private static final String DASHBOARD = "https://localhost:18443/resources/685/dashboard.html?u=autoLoginUserName&t=token";

    @Test
    public void theAttendeeDashboardOpensWithTheAutoLoginNameThatTheLoginAnswerBrings() {
        // The two placeholders are replaced in turn: autoLoginUserName becomes alee and token
        // becomes 1001, giving ...?u=alee&t=1001.
        assertEquals(DASHBOARD.replace("autoLoginUserName", "alee").replace("token", "1001"), dashboardUrl("Lee", "500101"));
    }

    @Test
    public void anAttendeeWithoutAnAutoLoginNameGetsTheDashboardAsConfigured() {
        // With no auto-login name, neither placeholder is replaced and the URL stays exactly as
        // configured.
        assertEquals(DASHBOARD, dashboardUrl("Baker", "500104"));
    }

    /** Signs the attendee in; the URL that the home screen's attendee_dashboard item loads. */
    private static String dashboardUrl(String lastName, String registrationNumber) {
        TestDevice.prepare();
        TestDevice.signIn(lastName, registrationNumber);
        // choose is used rather than open because this item may sit below the drawer's first rows.
        // The WebView's shadow records the URL it last loaded.
        WebView web = HomeMenu.choose("attendee_dashboard").findViewById(R.id.webView_attendee_content);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void passwordHelpSendsACodeAndSetsANewPassword() {
        TestDevice.prepare();
        LoginActivity login = passwordHelp();
        // The button label marks the step: send code, then the verification header, then the new
        // password.
        assertEquals(login.getString(R.string.send_verification_code_label), text(login, R.id.login_button));
        // A null primary leaves field 1 alone, so the address goes into field 2.
        fill(login, null, "nobody@example.org");
        login.findViewById(R.id.login_button).performClick();
        TestDevice.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No attendee is registered with this e-mail address.",
                ShadowToast.getTextOfLatestToast());
        // Raj asks for a code too and leaves it unused
        LoginActivity raj = passwordHelp();
        fill(raj, null, "raj.patel@example.org");
        raj.findViewById(R.id.login_button).performClick();
        // Waiting for this label ensures Raj's request is answered before Maria's begins.
        TestDevice.idleUntil(() -> text(raj, R.id.login_button).equals(raj.getString(R.string.verification_header_label)));

        fill(login, null, "maria.gomez@example.org");
        login.findViewById(R.id.login_button).performClick();
        TestDevice.idleUntil(() -> text(login, R.id.login_button).equals(login.getString(R.string.verification_header_label)));
        fill(login, null, "000000");
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Verification code incorrect. Please try again",
                ((TextInputLayout) login.findViewById(R.id.login_field_2)).getError());
        // The code that the e-mail brings
        fill(login, null, AttendeeApp.getResetCode());
        login.findViewById(R.id.login_button).performClick();
        // canyon9 and canyon8 differ, so the mismatch error appears on field 2.
        fill(login, "canyon9", "canyon8");
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.enter_same_passwords_label),
                ((TextInputLayout) login.findViewById(R.id.login_field_2)).getError());
        // Both fields left empty: nothing is sent
        fill(login, "", "");
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Enter " + login.getString(R.string.password_hint),
                ((TextInputLayout) login.findViewById(R.id.login_field_1)).getError());
        TestDevice.idle();
        assertNull(shadowOf(login).peekNextStartedActivity());
        // Matching passwords complete the reset, and the home screen starts.
        fill(login, "canyon10", "canyon10");
        login.findViewById(R.id.login_button).performClick();
        TestDevice.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // and signs in again with the e-mail address and the new password
        TestDevice.idleUntil(() -> "1003".equals(AttendeeApp.getAttendeeUid()));
        assertEquals("500103", AttendeeApp.getToken());
        // Maria's old password no longer signs in; Raj's, whose reset is still pending, does
        assertNull(shadowOf(signInByEmail("maria.gomez@example.org", "canyon9")).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), shadowOf(signInByEmail("raj.patel@example.org", "meadow3"))
                .getNextStartedActivity().getComponent().getClassName());
    }

    /** The login screen at its password-help step. */
    private static LoginActivity passwordHelp() {
        // Idling after the mode switch lets the forgot-password link show before it is clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_by_email_button).performClick();
        TestDevice.idle();
        login.findViewById(R.id.forgot_password_link).performClick();
        return login;
    }

    private static LoginActivity signInByEmail(String email, String password) {
        // Clears earlier toasts; otherwise a leftover toast would end the wait below before this
        // attempt gets an answer.
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_by_email_button).performClick();
        TestDevice.idle();
        fill(login, email, password);
        login.findViewById(R.id.login_button).performClick();
        TestDevice.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return login;
    }

    /**
     * Field 2 is always set, even to "", which empties it; field 1 changes only when primary is
     * not null.
     */
    private static void fill(LoginActivity login, String primary, String secondary) {
        if (primary != null) {
            ((TextView) login.findViewById(R.id.login_edittext_1)).setText(primary);
        }
        ((TextView) login.findViewById(R.id.login_edittext_2)).setText(secondary);
    }

    private static String text(LoginActivity login, int id) {
        // Returns the view's current text, such as the login button's step label.
        return ((TextView) login.findViewById(id)).getText().toString();
    }
}
