/*
 * Copies the configuration, scheduler, transport and settings out of a ServiceLocator and builds
 * the place-update job. The job is held in the package-private registrar field, which
 * RegistrationListener later schedules. A GetUserApplicationsJob is also created here, and no
 * reference to it is kept.
 */
package com.d.a.registration;

import com.ralrelix.base.scheduling.Scheduler;
import com.ralrelix.internal.SdkConfig;
import com.ralrelix.internal.ServiceLocator;
import com.ralrelix.internal.core.Settings;
import com.ralrelix.platform.system.Transport;
import com.sdk.core.scheduling.ServiceConfig;
import com.geo.places.registration.place.UpdateOrganizationPlacesJob;
import com.geo.places.registration.application.GetUserApplicationsJob;

public final class RegistrationHub
{
    private final Settings settings;
    private final Transport transport;
    public final SdkConfig config;
    public final Scheduler scheduler;
    /**
     * Package-private so that RegistrationListener.register can read it and schedule it.
     */
    UpdateOrganizationPlacesJob registrar;

    public RegistrationHub(ServiceConfig serviceConfig, ServiceLocator components) {
    	 config = components.config;
         scheduler = components.scheduler;
         transport = components.transport;
         settings = components.settings;
         
         registrar = new UpdateOrganizationPlacesJob(transport, settings, serviceConfig.parameters);
         new GetUserApplicationsJob(transport, settings, components.persistence);
         
    }
}
