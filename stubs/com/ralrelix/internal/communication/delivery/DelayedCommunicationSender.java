// Stand-in for the vendor's proximity SDK part DelayedCommunicationSender: sends the communications that are due.
package com.ralrelix.internal.communication.delivery;

import java.util.List;

public interface DelayedCommunicationSender {
    void send(List<CommunicationRecord> communications);
}
