package com.d.a.registration;

import com.sdk.core.scheduling.ServiceConfig;
import com.geo.places.registration.place.UpdateOrganizationPlacesJob;
import com.geo.places.registration.application.GetUserApplicationsJob;

public final class RegistrationHub
{
    private final com.ralrelix.b.e.d_2 settings;
    private final com.ralrelix.b.e.b_2 transport;
    public final com.ralrelix.b.c.a_2 config;
    public final com.ralrelix.b.d.a_2 sessionStore;
    UpdateOrganizationPlacesJob registrar;

    /**
     * Only the UpdateOrganizationPlacesJob is kept, as registrar, for RegistrationListener to
     * schedule.
     */
    public RegistrationHub(ServiceConfig serviceConfig, com.ralrelix.internal.b_2 components) {
    	 config = components.l;
         sessionStore = components.k;
         transport = components.d;
         settings = components.a;
         
         registrar = new UpdateOrganizationPlacesJob(transport, settings, serviceConfig.parameters);
         new GetUserApplicationsJob(transport, settings, components.r);
         
    }
}
