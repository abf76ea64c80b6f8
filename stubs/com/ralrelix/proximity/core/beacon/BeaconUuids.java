// Stand-in for the vendor's proximity SDK part BeaconUuids: the beacon UUIDs the SDK listens for. They come with
// the app's configuration from the vendor's server, a plain stand-in here that configures none.
package com.ralrelix.proximity.core.beacon;

import java.util.UUID;

public final class BeaconUuids {
    private static final UUID[] uuids = new UUID[0];

    private BeaconUuids() {
    }

    public static UUID[] getUuids() {
        return uuids.clone();
    }
}
