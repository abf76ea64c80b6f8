/*
 * Scheduled job that sends communications from a DelayedCommunicationStore once their due time has
 * passed. It starts with no initial delay, reports the earliest due time in the store from
 * computeNextDelay, and hands each batch of due records to a DelayedCommunicationSender in one
 * call.
 */
package com.ralrelix.internal.communication;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.communication.delivery.CommunicationRecord;
import com.ralrelix.internal.communication.delivery.DelayedCommunicationSender;
import com.ralrelix.internal.communication.delivery.DelayedCommunicationStore;
import com.ralrelix.logging.Logger;
import com.ralrelix.platform.job.ScheduledJob;
import com.ralrelix.platform.system.Clock;
import com.ralrelix.platform.system.Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DelayedCommunicationJob extends ScheduledJob {
    private static final Logger log = LoggerFactory.getLogger(DelayedCommunicationJob.class.getName());
    private DelayedCommunicationStore communicationStore;
    private DelayedCommunicationSender sender;

    public DelayedCommunicationJob(Transport transport, Clock clock, DelayedCommunicationStore communicationStore, DelayedCommunicationSender sender) {
        super(transport, clock, "DELAYED_COMMUNICATION_JOB", 5000L);
        this.communicationStore = communicationStore;
        this.sender = sender;
    }

    @Override
    protected final long getInitialDelay() {
        return 0;
    }

    @Override
    protected final long computeNextDelay() {
        long nextTime = 4611686018427387903L;
        try {
            if (false) {
                throw (IOException) null;
            }
            Iterator<CommunicationRecord> it = this.communicationStore.entries();
            while (it.hasNext()) {
                nextTime = Math.min(nextTime, it.next().dueTime);
            }
        } catch (IOException e) {
            (new Object[1])[0] = e;
        }
        return nextTime;
    }

    @Override
    public final void sendDueCommunications() {
        List<CommunicationRecord> dueCommunications = new ArrayList<>();
        Iterator<CommunicationRecord> it = this.communicationStore.entries();
        while (it.hasNext()) {
            CommunicationRecord record = it.next();
            if (record.dueTime <= currentTime()) {
                dueCommunications.add(record);
                this.communicationStore.remove(record.communicationId);
            }
        }
        // send runs only when at least one record is due, never with an empty list.
        if (dueCommunications.size() > 0) {
            this.sender.send(dueCommunications);
        }
    }
}
