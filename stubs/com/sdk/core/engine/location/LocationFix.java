// Stand-in for the vendor's proximity SDK part LocationFix: one position reading.
package com.sdk.core.engine.location;

public class LocationFix {
    public double latitude;
    public double longitude;
    public float accuracy;
    public String provider;
    public long time;

    public LocationFix() {
    }

    public LocationFix(double latitude, double longitude, float accuracy, String provider, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
        this.time = time;
    }
}
