// Stand-in for the vendor's proximity SDK part UpdateOrganizationPlacesJob: would fetch the organization's places
// from the vendor's server into the PlaceCache. The server is a plain stand-in that has no places, so a run while
// the SDK is on leaves the cache as it is.
package com.geo.places.registration.place;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.core.Settings;
import com.ralrelix.platform.job.ScheduledJob;
import com.ralrelix.platform.system.Transport;

import java.util.Map;

public class UpdateOrganizationPlacesJob extends ScheduledJob {
    private final Settings settings;
    private final Map<String, String> parameters;

    public UpdateOrganizationPlacesJob(Transport transport, Settings settings, Map<String, String> parameters) {
        super(transport, new LoggerFactory(), "UPDATE_ORGANIZATION_PLACES_JOB", 0L);
        this.settings = settings;
        this.parameters = parameters;
    }

    @Override
    protected long getInitialDelay() {
        return 0L;
    }

    @Override
    protected long computeNextDelay() {
        return NEVER;
    }

    @Override
    public void sendDueCommunications() {
    }
}
