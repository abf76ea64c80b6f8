// Stand-in for the vendor's proximity SDK part RegistrationProperties: this app instance's registration.
package com.ralrelix.internal.registration;

public class RegistrationProperties {
    public String appId;
    public String instanceId;
    public String userId;
    public String profileId;
}
