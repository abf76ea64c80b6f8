// Stand-in for the vendor's proximity SDK part ConfigReader: the type of SdkComponent.config (nothing sets it).
package com.ralrelix.proximity.core.model;

public class ConfigReader {
}
