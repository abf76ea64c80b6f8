// Stand-in for the vendor's proximity SDK part EventType: what triggered a communication.
package com.geo.places.model;

public enum EventType {
    PUSH,
    TIME
}
