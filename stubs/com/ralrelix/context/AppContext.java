// Stand-in for the vendor's proximity SDK part AppContext: the app context handed to SdkComponent (nothing reads it).
package com.ralrelix.context;

public class AppContext {
}
