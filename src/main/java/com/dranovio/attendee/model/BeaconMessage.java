/*
 * Serializable beacon message with title, sender, body, type and a list of locations.
 */
package com.dranovio.attendee.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class BeaconMessage implements Serializable {

    public String title;
    public String sender;
    public String body;
    public String type;

    /**
     * Raw list; addLocation adds BeaconLocation objects to it.
     */
    ArrayList locations;

    public BeaconMessage() {
        locations = new ArrayList();
    }

    public final void addLocation(BeaconLocation location) {
        this.locations.add(location);
    }

    /**
     * Only title and body appear in the text; for example, BeaconMessage{title=Hi, body=Text}.
     */
    @Override
    public final String toString() {
        return "BeaconMessage{" +
                "title=" + title +
                ", body=" + body +
        '}';
    }
}
