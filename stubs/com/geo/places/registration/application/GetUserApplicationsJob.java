// Stand-in for the vendor's proximity SDK part GetUserApplicationsJob: would ask the vendor's server for the
// applications of the API key's user. The server is a plain stand-in, so the job holds its inputs and asks nothing.
package com.geo.places.registration.application;

import com.ralrelix.internal.core.Settings;
import com.ralrelix.internal.persistence.Persistence;
import com.ralrelix.platform.system.Transport;

public class GetUserApplicationsJob {
    private final Transport transport;
    private final Settings settings;
    private final Persistence persistence;

    public GetUserApplicationsJob(Transport transport, Settings settings, Persistence persistence) {
        this.transport = transport;
        this.settings = settings;
        this.persistence = persistence;
    }
}
