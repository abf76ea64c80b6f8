/*
 * A runnable tracking task that rules tune through setDelay and setSpeed, with start and stop
 * controls.
 */
package com.sdk.core.engine.location;

public interface Tracker extends Runnable {
    void setDelay(long delayMillis);

    void setSpeed(double speed);

    void start();

    void stop();
}
