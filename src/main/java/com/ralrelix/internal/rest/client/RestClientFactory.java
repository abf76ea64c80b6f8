package com.ralrelix.internal.rest.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;

import com.ralrelix.base.converter.JsonMessageConverter;
import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.json.JsonMapper;

/**
 * Instantiate RestClient objects
 * to facilitate HTTP REST interactions.
 */
public final class RestClientFactory {
  private final UserAgentProvider userAgentProvider;
  private final DefaultHttpClient httpClient;
  private final org.b.d.a.k restTemplate;

  /**
   * Builds one template shared by every client this factory creates. Converters, error handler and
   * request factory are set once, so all clients use the same JSON conversion and error
   * translation.
   */
  public RestClientFactory(DefaultHttpClient httpClient,
                           UserAgentProvider userAgentProvider) {
    this.httpClient = httpClient;
    this.userAgentProvider = userAgentProvider;

    final JsonMapper jsonMapper = new JsonMapper();
    JsonMessageConverter jsonConverter = new JsonMessageConverter(jsonMapper);

    final List converters = new ArrayList();
    converters.add(jsonConverter);

    this.restTemplate = new org.b.d.a.k();
    // The fields are assigned directly, so the not-empty and not-null checks are done by hand
    // first.
    org.b.c.a_2.a(converters, "'messageConverters' must not be empty");
    restTemplate.b = converters;

    // a_2 handles errors first, and RestErrorHandler then translates 400 and 10000 statuses.
    RestErrorHandler errorHandler =
        new com.ralrelix.internal.rest.client.RestErrorHandler(
            new org.b.d.a.a_2(),
            LoggerFactory.getObjectResolver());

    org.b.c.a_2.a(errorHandler, "'errorHandler' must not be null");
    restTemplate.c = errorHandler;

    // The request factory wraps the given httpClient, so its credentials, interceptor and timeouts
    // apply to every call.
    restTemplate.a(new org.b.b.a.k(httpClient));
  }

  /**
   * Instantiate a new RestClient backed by this factory's rest template.
   *
   * @return a new RestClient object.
   */
  public final RestClient createRestClient() {
    return new DefaultRestClient(this.restTemplate, this.userAgentProvider);
  }
}
