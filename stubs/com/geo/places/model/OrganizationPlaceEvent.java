// Stand-in for the vendor's proximity SDK part OrganizationPlaceEvent: a place event as posted to the server.
package com.geo.places.model;

public class OrganizationPlaceEvent {
    public String profileId;
    public String placeId;
    public String eventType;
    public long arrivalTime;
    public long departureTime;
}
