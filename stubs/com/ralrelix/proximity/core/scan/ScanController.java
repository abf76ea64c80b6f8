// Stand-in for the vendor's proximity SDK part ScanController: the type of SdkComponent.scanner (nothing sets it).
package com.ralrelix.proximity.core.scan;

public class ScanController {
}
