/*
 * Serializable location attached to a beacon message: coordinates, address and name.
 */
package com.dranovio.attendee.model;

import java.io.Serializable;

public final class BeaconLocation implements Serializable {

    public double latitude;
    public double longitude;
    public String address;
    public String name;

}
