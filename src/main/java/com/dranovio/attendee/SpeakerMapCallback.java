/*
 * Builds the label-to-info map for one speaker's category view on a background thread, reading
 * entries from the activity's ConnectionStore. The mine, rated and noted flags from the card's
 * cursor row each select one named entry. SPK_ADD entries are added when their pending connections
 * include this speaker. The map is padded and returned as a completed task for
 * CategoryFillCallback.
 */
package com.dranovio.attendee;

import com.dranovio.attendee.model.ConnectionStore;

import java.util.HashMap;
import java.util.Map;

final class SpeakerMapCallback implements bolts.Continuation {
    final boolean mine;
    final boolean rated;
    final boolean noted;
    final String speakerUid;
    final SpeakerCardBinder binder;

    SpeakerMapCallback(SpeakerCardBinder speakerCardBinder, boolean mine, boolean rated, boolean noted, String speakerUid) {
        this.binder = speakerCardBinder;
        this.mine = mine;
        this.rated = rated;
        this.noted = noted;
        this.speakerUid = speakerUid;
    }

    @Override
    public final Object then(bolts.Task task) {
        Map hashMap = new HashMap();
        ConnectionStore.ConnectionEntry entry;
        // An entry is fetched only after containsEntryWithName confirms it exists. Its label
        // becomes the key, so two entries that share a label keep only the later info.
        if (this.mine && this.binder.adapter.activity.connectionStore.containsEntryWithName("SPK_MINE")) {
            entry = this.binder.adapter.activity.connectionStore.findEntryByName("SPK_MINE");
            hashMap.put(entry.label, entry.info);
        }
        if (this.rated && this.binder.adapter.activity.connectionStore.containsEntryWithName("SPK_RANK")) {
            entry = this.binder.adapter.activity.connectionStore.findEntryByName("SPK_RANK");
            hashMap.put(entry.label, entry.info);
        }
        if (this.noted && this.binder.adapter.activity.connectionStore.containsEntryWithName("SPK_NOTE")) {
            entry = this.binder.adapter.activity.connectionStore.findEntryByName("SPK_NOTE");
            hashMap.put(entry.label, entry.info);
        }
        if (this.binder.adapter.activity.connectionStore.containsEntryWithName("SPK_ADD")) {
            for (ConnectionStore.ConnectionEntry addEntry : this.binder.adapter.activity.connectionStore.findEntriesByName("SPK_ADD")) {
                // Only SPK_ADD entries whose pendingConnections hold this speaker's uid are
                // included, and several of them can match.
                if (addEntry.pendingConnections.contains(this.speakerUid)) {
                    hashMap.put(addEntry.label, addEntry.info);
                }
            }
        }
        // Pad with empty entries so the category view always gets at least four items
        if (hashMap.size() < 4) {
            // The size is captured first because each put grows the map. For example, two real
            // entries give size 2, so keys "0" and "1" are added with null values, bringing the
            // map to four.
            int size = hashMap.size();
            for (int i = 0; i < 4 - size; i++) {
                hashMap.put(String.valueOf(i), null);
            }
        }
        return bolts.Task.forResult(hashMap);
    }
}
