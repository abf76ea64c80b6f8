/*
 * Two kinds of sensor input: location fixes and accelerometer readings.
 */
package com.sdk.core.engine.location;

public enum SensorType {
    LOCATION,
    ACCELEROMETER
}
