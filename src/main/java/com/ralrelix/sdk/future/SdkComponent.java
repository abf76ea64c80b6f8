/*
 * Bundles the app context and environment with the scheduler, transport, clock and HTTP client
 * taken from an SdkConfig at construction, as public fields for other code to read.
 */
package com.ralrelix.sdk.future;

import com.ralrelix.platform.system.Clock;
import com.ralrelix.platform.system.Transport;
import com.ralrelix.base.scheduling.Scheduler;
import com.ralrelix.context.AppContext;
import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.SdkConfig;
import com.ralrelix.internal.core.HttpClient;
import com.ralrelix.logging.Logger;
import com.ralrelix.proximity.core.model.ConfigReader;
import com.ralrelix.proximity.core.model.Environment2;
import com.ralrelix.proximity.core.scan.ScanController;

public class SdkComponent {

    public final AppContext appContext;
    public final Environment2 environment;
    /**
     * config and scanner are not set by the constructor, so they start as null.
     */
    public ConfigReader config;
    public ScanController scanner;
    public Clock clock;
    public HttpClient locationSource;
    public final Scheduler scheduler;
    public Transport transport;

    private static final Logger log = LoggerFactory.getLogger(SdkComponent.class.getName());

    public SdkComponent(AppContext appContext, Environment2 environment, SdkConfig sdkConfig) {
        this.appContext = appContext;
        this.environment = environment;

        // A null sdkConfig throws NullPointerException here, and locationSource below receives the
        // config's httpClient.
        this.scheduler = sdkConfig.scheduler;
        this.transport = sdkConfig.transport;
        this.clock = sdkConfig.clock;
        this.locationSource = sdkConfig.httpClient;
    }
}
