// Stand-in for the vendor's proximity SDK part AnalyticsManager: buffers the SDK's analytics events for upload to
// the vendor's server, which is a plain stand-in here (nothing uploads them).
package com.ralrelix.internal.analytics;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.sdk.cache.RollingWindow;
import com.sdk.core.model.events.ClientEvent;

public class AnalyticsManager {
    public static class Recorder {
        private final RollingWindow<ClientEvent> events = new RollingWindow<>(new LoggerFactory());

        public void record(ClientEvent event) {
            events.add(event);
        }
    }

    public final Recorder recorder = new Recorder();
}
