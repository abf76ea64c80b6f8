// Stand-in for the vendor's proximity SDK part UuidFilter: the beacon UUIDs a sighting must carry.
package com.ralrelix.proximity.core.beacon;

import java.util.UUID;

public class UuidFilter {
    private final UUID[] uuids;

    public UuidFilter(UUID[] uuids) {
        this.uuids = uuids;
    }
}
