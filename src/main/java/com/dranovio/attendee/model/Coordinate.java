package com.dranovio.attendee.model;

import java.io.Serializable;

/**
 * A position of the user on the show floor and when it was taken; stored in a file until it is
 * uploaded.
 */
public final class Coordinate implements Serializable {

    public final double latitude;
    public final double longitude;
    public final long trackTime;

    public Coordinate(double latitude, double longitude, long trackTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.trackTime = trackTime;
    }

    @Override
    public String toString() {
        return "(" + latitude + ", " + longitude + ") at " + trackTime;
    }
}
