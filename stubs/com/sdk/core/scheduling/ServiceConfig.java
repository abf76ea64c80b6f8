// Stand-in for the vendor's proximity SDK part ServiceConfig: the parameters of the SDK's service calls.
package com.sdk.core.scheduling;

import java.util.Map;

public class ServiceConfig {
    public Map<String, String> parameters;
}
