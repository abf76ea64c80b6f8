/*
 * Builds one RestTemplate that every client it creates shares. The template has a single JSON
 * converter, an error handler that wraps Spring's default handler, and a request factory over the
 * given Apache client. As a result, that client's timeouts, credentials and interceptor apply to
 * every request. createRestClient only pairs this shared template with the user agent provider.
 */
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
  private final org.springframework.web.client.RestTemplate restTemplate;

  public RestClientFactory(DefaultHttpClient httpClient,
                           UserAgentProvider userAgentProvider) {
    this.httpClient = httpClient;
    this.userAgentProvider = userAgentProvider;

    final JsonMapper jsonMapper = new JsonMapper();
    JsonMessageConverter jsonConverter = new JsonMessageConverter(jsonMapper);

    // This single-entry list replaces the template's converters, leaving JSON as the only body
    // format the template can read or write.
    final List converters = new ArrayList();
    converters.add(jsonConverter);

    this.restTemplate = new org.springframework.web.client.RestTemplate();
    org.springframework.util.Assert.notEmpty(converters, "'messageConverters' must not be empty");
    restTemplate.setMessageConverters(converters);

    // DefaultResponseErrorHandler handles errors first, and RestErrorHandler then translates 400 and 10000 statuses.
    RestErrorHandler errorHandler =
        new com.ralrelix.internal.rest.client.RestErrorHandler(
            new org.springframework.web.client.DefaultResponseErrorHandler(),
            LoggerFactory.getObjectResolver());

    org.springframework.util.Assert.notNull(errorHandler, "'errorHandler' must not be null");
    restTemplate.setErrorHandler(errorHandler);

    // Routing requests through the supplied client lets its connection pool and preemptive
    // authentication serve every call.
    restTemplate.setRequestFactory(new org.springframework.http.client.HttpComponentsClientHttpRequestFactory(httpClient));
  }

  /**
   * Instantiate a new RestClient backed by this factory's rest template.
   *
   * @return a new RestClient object.
   */
  public final RestClient createRestClient() {
    // A new client object is returned on each call, but all of them share the same template.
    return new DefaultRestClient(this.restTemplate, this.userAgentProvider);
  }
}
