// Stand-in for the vendor's proximity SDK part SdkConfig: the runtime services the SDK's components share.
package com.ralrelix.internal;

import com.ralrelix.base.scheduling.Scheduler;
import com.ralrelix.internal.core.HttpClient;
import com.ralrelix.platform.system.Clock;
import com.ralrelix.platform.system.Transport;

public class SdkConfig {
    public Scheduler scheduler;
    public Transport transport;
    public Clock clock;
    public HttpClient httpClient;
}
