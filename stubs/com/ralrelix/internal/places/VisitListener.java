// Stand-in for the vendor's proximity SDK part VisitListener: the app's listener for visits that start and end.
package com.ralrelix.internal.places;

public abstract class VisitListener {
    public abstract void onVisitStart(PlaceVisit visit);

    public abstract void onVisitEnd(PlaceVisit visit);
}
