// Stand-in for the vendor's proximity SDK part VisitDelivery: the communications delivered for one visit.
package com.ralrelix.internal.communication.delivery;

import com.ralrelix.internal.places.PlaceVisit;

import java.util.List;

public class VisitDelivery {
    public PlaceVisit visit;
    public List communications;
    public long arrivalTime;
    public long departureTime;
}
