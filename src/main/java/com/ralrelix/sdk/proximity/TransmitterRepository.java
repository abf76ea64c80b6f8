/*
 * Stores transmitters by identifier in a 60-day persistent cache and records in PayloadRepository
 * which identifier each payload belongs to.
 */
package com.ralrelix.sdk.proximity;

import com.ralrelix.sdk.cache.KeyValueStore;
import com.ralrelix.sdk.cache.TtlCache;
import com.ralrelix.proximity.data.Transmitter;

public final class TransmitterRepository {

    public KeyValueStore<Transmitter> transmitters = new TtlCache(Transmitter.class, "proximity.transmitters");

    /**
     * Maps the payload to the transmitter and stores the transmitter
     */
    public final void saveTransmitter(Transmitter transmitter, String payload) {
        PayloadRepository repository = PayloadRepository.getInstance();
        String key = transmitter.identifier;
        // The payload is upper-cased, so a lookup matches only in the same upper-cased form. Each
        // put restarts that entry's 60-day timer.
        String payloadKey = PayloadRepository.normalizeKey(payload);
        repository.payloads.put(payloadKey, key);
        this.transmitters.put(key, transmitter);
    }
}
