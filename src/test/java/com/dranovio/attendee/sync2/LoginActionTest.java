/*
 * Sets up LoginAction the way the login screen does, with a registration number and a last name,
 * and sends it synchronously to the event service. A matching pair stores the attendee uid and a
 * profile row; a wrong last name leaves no uid.
 */
package com.dranovio.attendee.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.ServerConfig;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.provider.AttendeeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login web action as the login screen sets it up, against the event service. */
@RunWith(RobolectricTestRunner.class)
public class LoginActionTest {

    /**
     * The last name goes into the query parameters, the registration number is the token, and the
     * event id comes from ServerConfig; sendSync returns only once the response has been handled.
     */
    private static LoginAction login(String lastName, String registrationNumber) {
        LoginAction login = new LoginAction();
        login.queryParams.put("lastName", lastName);
        login.setToken(registrationNumber);
        login.setType("TOKEN_LASTNAME");
        login.setEventId(ServerConfig.getInstance().eventId);
        login.sendSync();
        return login;
    }

    @Test
    public void registrationNumberAndLastNameSignIn() {
        TestDevice.prepare();
        LoginAction login = login("Lee", "500101");

        // Both the transport result and the response's own success field must be true; setToken
        // puts the registration number into the query parameters as "token".
        assertTrue(login.isSuccessful() && login.success);
        assertEquals("500101", login.queryParams.get("token"));
        assertEquals("1001", AttendeeApp.getAttendeeUid());
        // The profile row is looked up by the uid the login stored.
        Cursor profile = AttendeeApp.getAppContext().getContentResolver().query(
                AttendeeContract.UserProfileContract.CONTENT_URI, new String[]{"name_first", "company"}, "uid=?",
                new String[]{"1001"}, null);
        assertTrue(profile.moveToFirst());
        assertEquals("Ann", profile.getString(0));
        assertEquals("Acme Tools", profile.getString(1));
        profile.close();
    }

    @Test
    public void wrongLastNameIsRefused() {
        TestDevice.prepare();
        LoginAction login = login("Smith", "500101");

        assertFalse(login.success);
        // A refused login leaves the attendee uid null or empty.
        assertTrue(AttendeeApp.getAttendeeUid() == null || AttendeeApp.getAttendeeUid().isEmpty());
    }
}
