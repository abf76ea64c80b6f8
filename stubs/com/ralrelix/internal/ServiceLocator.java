// Stand-in for the vendor's proximity SDK part ServiceLocator: the SDK's shared components, built on first use
// from the context that LoggerFactory.initialize was given.
package com.ralrelix.internal;

import android.content.Context;

import com.ralrelix.base.scheduling.Scheduler;
import com.ralrelix.internal.communication.CommunicationPrefs;
import com.ralrelix.internal.core.HttpClient;
import com.ralrelix.internal.core.Settings;
import com.ralrelix.internal.persistence.Persistence;
import com.ralrelix.platform.system.Transport;

public final class ServiceLocator {
    private static ServiceLocator instance;

    public final Persistence persistence;
    public final Settings settings;
    public final Transport transport;
    public final Scheduler scheduler;
    public final SdkConfig config;
    public final CommunicationPrefs communicationCache;

    private ServiceLocator(Context context) {
        persistence = new Persistence(context);
        settings = new Settings(persistence);
        transport = new Transport();
        scheduler = new Scheduler();
        config = new SdkConfig();
        config.scheduler = scheduler;
        config.transport = transport;
        config.clock = new LoggerFactory();
        config.httpClient = new HttpClient();
        communicationCache = new CommunicationPrefs(context.getSharedPreferences("com.ralrelix.communications", 0));
    }

    public static synchronized ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator(ContextHolder.getContext());
        }
        return instance;
    }
}
