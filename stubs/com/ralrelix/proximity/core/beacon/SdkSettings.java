// Stand-in for the vendor's proximity SDK part SdkSettings: the beacon settings SdkContext holds (nothing reads them).
package com.ralrelix.proximity.core.beacon;

public class SdkSettings {
}
