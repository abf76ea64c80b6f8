// Stand-in for the vendor's proximity SDK part VisitUpdate: the type of a visit update (the manager ignores them).
package com.ralrelix.internal.location.events;

public class VisitUpdate {
}
