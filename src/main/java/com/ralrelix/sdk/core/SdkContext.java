package com.ralrelix.sdk.core;

import com.ralrelix.proximity.core.beacon.BeaconUuids;
import com.ralrelix.proximity.core.beacon.SdkSettings;
import com.ralrelix.proximity.core.beacon.UuidFilter;
import com.ralrelix.proximity.core.model.Metrics;
import com.ralrelix.sdk.proximity.VisitRepository;

import java.util.UUID;

/**
 * Holder of the SDK's shared stores and settings
 */
public final class SdkContext {

    public final Metrics metrics = new Metrics();
    public VisitRepository beaconStore;
    public UuidFilter uuidFilter;
    private SdkSettings settings;

    private static SdkContext instance;

    /**
     * Creates the settings, the UUID filter and the beacon store
     */
    private SdkContext() {
        UUID[] uuids = BeaconUuids.getUuids();
        this.settings = new SdkSettings();
        this.uuidFilter = new UuidFilter(uuids);
        // The store's preferences file is named "VisitRepository.gimbalBeacons".
        this.beaconStore = new VisitRepository("gimbalBeacons");
    }

    /**
     * @return the shared instance, created on first use
     */
    public static SdkContext getInstance() {
        // Later calls return the same instance and never rebuild the stores.
        if (instance == null) {
            instance = new SdkContext();
        }
        return instance;
    }
}
