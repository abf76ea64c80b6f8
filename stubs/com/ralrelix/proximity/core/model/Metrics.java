// Stand-in for the vendor's proximity SDK part Metrics: the metrics SdkContext holds (nothing records any).
package com.ralrelix.proximity.core.model;

public class Metrics {
}
