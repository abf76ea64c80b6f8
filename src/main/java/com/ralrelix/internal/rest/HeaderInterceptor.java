package com.ralrelix.internal.rest;

import com.ralrelix.internal.rest.client.UserAgentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.b.b.a.f;
import org.b.b.a.h;
import org.b.b.a.i;
import org.b.b.c_2;

/**
 * Augments outgoing REST client requests. The following standard headers are added
 * by this filter:
 * <p>
 * User-Agent - embeds information about this device and the current user agent in use
 * (Registration instance id)
 * <p>
 * X-Client-Timezone - represents the local timezone of the client
 * <p>
 * X-Client-Platform - represents the name of the client platform (ie. iOS, Android)
 */
public final class HeaderInterceptor implements h {
  private final UserAgentProvider userAgentProvider;

  public HeaderInterceptor(UserAgentProvider userAgentProvider) {
    this.userAgentProvider = userAgentProvider;
  }

  /**
   * Runs for every request sent through the template. It sets the three client headers, adds the
   * default media type if it is missing, then passes the request and body on.
   */
  @Override
  public final i a(org.b.b.h request, byte[] body,
                   f execution) throws IOException {
    c_2 headers = request.b();

    headers.a("User-Agent", userAgentProvider.getUserAgent());
    headers.a("X-Client-Platform", "android");
    headers.a("X-Client-Timezone", TimeZone.getDefault().getID());

    // Works on a copy so the list read from the request is changed and written back only when the
    // default type was missing.
    List<org.b.b.a_2> acceptableMediaTypes = new ArrayList<org.b.b.a_2>(request.b().a());

    // add the default media type to the accepted types when it is missing
    if (!acceptableMediaTypes.contains(org.b.b.a_2.c)) {
      acceptableMediaTypes.add(org.b.b.a_2.c);
      headers.a(acceptableMediaTypes);
    }

    return execution.a(request, body);
  }
}
