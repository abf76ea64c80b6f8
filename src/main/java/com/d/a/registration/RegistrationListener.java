package com.d.a.registration;

import com.ralrelix.base.scheduling.Scheduler;
import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.persistence.Persistence;
import com.ralrelix.internal.persistence.SettingChangeListener;
import com.ralrelix.logging.Logger;
import com.ralrelix.platform.job.ScheduledJob;

public final class RegistrationListener
    implements SettingChangeListener
{
    private static final Logger LOG = LoggerFactory.getLogger(RegistrationListener.class.getName());
    private RegistrationHub owner;
    private Scheduler scheduler;
    public Persistence propertyStore;
    private boolean registered;

    /**
     * Registration is triggered only for the "Registration_Properties" key, and only when
     * propertyStore.isRegistered() returns true.
     */
    @Override
    public final void onSettingChanged(String key, Object value)
    {
        if ("Registration_Properties".equals(key) && propertyStore.isRegistered())
            register();
    }

    public RegistrationListener(RegistrationHub registrationHub, Scheduler scheduler, Persistence properties)
    {
        owner = registrationHub;
        this.scheduler = scheduler;
        propertyStore = properties;
        // Subscribes during construction, so a callback may arrive before the constructor returns.
        propertyStore.addListener(this, "Registration_Properties");
    }
    
    public final void register()
    {
        // Scheduling happens at most once per listener. The flag is set before scheduling, so a
        // failure in scheduler.schedule still counts as registered.
        if (!registered)
        {
            registered = true;
            ScheduledJob jobs[] = new ScheduledJob[1];
            jobs[0] = owner.registrar;
            scheduler.schedule(jobs);
        }
    }

    
}
