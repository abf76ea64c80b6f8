// Stand-in for the vendor's proximity SDK part VisitRecord: a stored visit of a beacon device.
package com.ralrelix.proximity.data;

public class VisitRecord {
    public String deviceId;
}
