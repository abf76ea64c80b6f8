// Stand-in for the vendor's proximity SDK part Clock: the time source of the SDK's caches, jobs and trackers.
package com.ralrelix.platform.system;

public interface Clock {
    /** The current time in milliseconds. */
    long now();
}
