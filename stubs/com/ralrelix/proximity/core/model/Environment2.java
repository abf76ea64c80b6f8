// Stand-in for the vendor's proximity SDK part Environment2: the environment handed to SdkComponent (nothing reads it).
package com.ralrelix.proximity.core.model;

public class Environment2 {
}
