package com.dranovio.attendee.feedback;

import android.content.BroadcastReceiver;

/**
 * Manages registration and unregistration of {@link BroadcastReceiver} instances.
 */
public interface ReceiverRegistrar {

    /**
     * Register a {@link BroadcastReceiver}.
     *
     * @param receiver {@code BroadcastReceiver} to register
     */
    void register(BroadcastReceiver receiver);

    /**
     * Unregister a {@link BroadcastReceiver}.
     *
     * @param receiver {@code BroadcastReceiver} to unregister
     */
    void unregister(BroadcastReceiver receiver);

    /**
     * Unregisters every receiver registered through register.
     */
    void unregisterAll();

}
