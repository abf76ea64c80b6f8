package com.dranovio.attendee.beacon;

import com.dranovio.attendee.model.BeaconMessage;
import com.dranovio.attendee.util.LocalDataStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The exhibitors that beacons announce: the senders of the stored beacon messages of type
 * "myexhibitors". getInstance() reloads them from the stored messages.
 */
public final class BeaconExhibitorManager {

    private static BeaconExhibitorManager instance;
    private static Set<String> beaconExhibitors;

    private BeaconExhibitorManager() {
    }

    public static synchronized BeaconExhibitorManager getInstance() {
        if (instance == null) {
            instance = new BeaconExhibitorManager();
        }
        HashMap<String, BeaconMessage> messages = LocalDataStore.loadBeaconMessages();
        Set<String> exhibitors = new HashSet<>();
        if (messages != null) {
            for (BeaconMessage message : messages.values()) {
                if ("myexhibitors".equalsIgnoreCase(message.type) && message.sender != null) {
                    exhibitors.add(message.sender);
                }
            }
        }
        beaconExhibitors = exhibitors;
        return instance;
    }

    /** The exhibitor uids, or null before getInstance() first ran. */
    public static synchronized Set<String> getBeaconExhibitors() {
        return beaconExhibitors;
    }
}
