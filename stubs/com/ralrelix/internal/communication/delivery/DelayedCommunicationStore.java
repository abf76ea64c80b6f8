// Stand-in for the vendor's proximity SDK part DelayedCommunicationStore: the communications waiting for their
// delay to pass, by identifier.
package com.ralrelix.internal.communication.delivery;

import com.ralrelix.internal.communication.Communication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DelayedCommunicationStore {
    private final Map<String, CommunicationRecord> records = new ConcurrentHashMap<>();

    /** Each communication is due its delay after now. */
    public void store(List<Communication> communications) {
        long now = System.currentTimeMillis();
        for (Communication communication : communications) {
            CommunicationRecord record = new CommunicationRecord(communication.identifier);
            record.contentId = communication.identifier;
            record.dueTime = now + communication.delayInSeconds * 1000L;
            records.put(communication.identifier, record);
        }
    }

    public Iterator<CommunicationRecord> entries() {
        return new ArrayList<>(records.values()).iterator();
    }

    public void remove(String communicationId) {
        records.remove(communicationId);
    }
}
