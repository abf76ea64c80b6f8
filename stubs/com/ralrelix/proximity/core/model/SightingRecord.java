// Stand-in for the vendor's proximity SDK part SightingRecord: a sighting of a beacon device.
package com.ralrelix.proximity.core.model;

public class SightingRecord {
    public static class Device {
        public String id;
    }

    public Device device;
}
