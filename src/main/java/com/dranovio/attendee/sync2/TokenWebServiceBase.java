package com.dranovio.attendee.sync2;

import com.dranovio.attendee.AttendeeApp;

/**
 * Base of the actions that identify the user by the session token. A logged-in user sends the
 * stored token with the event id returned by login; a subclass sets the logged-out values itself.
 */
public abstract class TokenWebServiceBase extends WebServiceBase {

    public TokenWebServiceBase() {
        if (AttendeeApp.isLoggedIn()) {
            setToken(AttendeeApp.getToken());
            setEventId(AttendeeApp.getAttendeeEventId());
        }
    }

    public abstract void setToken(String token);
}
