// Stand-in for Twitter Kit 2.x's AppSession, the guest session that logInGuest hands out.
package com.twitter.sdk.android.core;

public class AppSession extends Session {
}
