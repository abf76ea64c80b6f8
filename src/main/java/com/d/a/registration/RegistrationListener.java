package com.d.a.registration;

import com.ralrelix.b.d.c_2;
import com.ralrelix.b.d.d_2;
import com.ralrelix.internal.h.i;

public final class RegistrationListener
    implements i
{
    private static final com.ralrelix.c.a_2 LOG = com.ralrelix.internal.d_2.a(com.ralrelix.internal.g.c_2.class.getName());
    private RegistrationHub owner;
    private d_2 store;
    public com.ralrelix.internal.h.d_2 propertyStore;
    private boolean registered;

    /**
     * Registration is triggered only for the "Registration_Properties" key, and only when
     * propertyStore.c() returns true.
     */
    @Override
    public final void a(String s, Object obj)
    {
        if ("Registration_Properties".equals(s) && propertyStore.c())
            register();
    }

    public RegistrationListener(RegistrationHub registrationHub, d_2 jobscheduler, com.ralrelix.internal.h.d_2 properties)
    {
        owner = registrationHub;
        store = jobscheduler;
        propertyStore = properties;
        // Subscribes during construction, so a callback may arrive before the constructor returns.
        propertyStore.a(this, "Registration_Properties");
    }
    
    public final void register()
    {
        // Scheduling happens at most once per listener. The flag is set before scheduling, so a
        // failure in store.a still counts as registered.
        if (!registered)
        {
            registered = true;
            c_2 jobs[] = new c_2[1];
            jobs[0] = owner.registrar;
            store.a(jobs);
        }
    }

    
}
