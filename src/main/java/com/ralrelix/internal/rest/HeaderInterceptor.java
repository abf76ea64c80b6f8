package com.ralrelix.internal.rest;

import com.ralrelix.internal.rest.client.UserAgentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.HttpHeaders;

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
public final class HeaderInterceptor implements ClientHttpRequestInterceptor {
  private final UserAgentProvider userAgentProvider;

  public HeaderInterceptor(UserAgentProvider userAgentProvider) {
    this.userAgentProvider = userAgentProvider;
  }

  /**
   * Runs for every request sent through the template. It sets the three client headers, adds the
   * default media type if it is missing, then passes the request and body on.
   */
  @Override
  public final ClientHttpResponse intercept(org.springframework.http.HttpRequest request, byte[] body,
                   ClientHttpRequestExecution execution) throws IOException {
    HttpHeaders headers = request.getHeaders();

    headers.add("User-Agent", userAgentProvider.getUserAgent());
    headers.add("X-Client-Platform", "android");
    headers.add("X-Client-Timezone", TimeZone.getDefault().getID());

    // Works on a copy so the list read from the request is changed and written back only when the
    // default type was missing.
    List<org.springframework.http.MediaType> acceptableMediaTypes = new ArrayList<org.springframework.http.MediaType>(request.getHeaders().getAccept());

    // add the default media type to the accepted types when it is missing
    if (!acceptableMediaTypes.contains(org.springframework.http.MediaType.APPLICATION_JSON)) {
      acceptableMediaTypes.add(org.springframework.http.MediaType.APPLICATION_JSON);
      headers.setAccept(acceptableMediaTypes);
    }

    return execution.execute(request, body);
  }
}
