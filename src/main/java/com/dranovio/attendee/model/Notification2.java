/*
 * Received notification: title, body and the time it was sent.
 */
package com.dranovio.attendee.model;

import java.util.Date;

public final class Notification2 {

    public String title;

    public String body;

    public Date sentAt;

}
