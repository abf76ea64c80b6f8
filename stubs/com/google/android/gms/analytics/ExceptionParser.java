// Stand-in for Google Analytics (play-services-analytics), which can't run beside the Play services
// auth library here. Hits are kept in memory and sent nowhere.
package com.google.android.gms.analytics;

public interface ExceptionParser {

    String getDescription(String threadName, Throwable throwable);
}
