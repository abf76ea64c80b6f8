// Stand-in for Twitter Kit 2.x's Geocode search parameter; the app only names the type.
package com.twitter.sdk.android.core.services.params;

public class Geocode {
}
