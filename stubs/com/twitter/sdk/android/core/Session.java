// Stand-in for Twitter Kit 2.x's Session, the base of the guest and user sessions.
package com.twitter.sdk.android.core;

public class Session {
}
