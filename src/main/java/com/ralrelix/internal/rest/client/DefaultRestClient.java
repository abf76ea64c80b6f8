/*
 * Performs synchronous REST calls through a Spring RestTemplate. Each verb builds its headers with
 * addDefaultHeaders, wraps them and any body in an HttpEntity, and passes the entity to execute.
 * execute calls exchange and returns the response body cast to the requested type. Errors raised
 * by the template's error handler propagate to the caller, where AsyncCallTemplate maps them to
 * error codes.
 */
package com.ralrelix.internal.rest.client;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.json.JsonMapper;
import com.ralrelix.logging.Logger;

/**
 * Execute operations on remote REST APIs
 *
 */
public class DefaultRestClient implements RestClient {
  private static final Logger log = LoggerFactory.getLogger(DefaultRestClient.class.getName());
  private final org.springframework.web.client.RestTemplate restTemplate;
  private final UserAgentProvider userAgentProvider;

  public DefaultRestClient(org.springframework.web.client.RestTemplate restTemplate,
                           UserAgentProvider userAgentProvider) {
    this.restTemplate = restTemplate;
    this.userAgentProvider = userAgentProvider;
  }

  /**
   * Exchanges the request and returns the response body unchecked-cast to T; delete and put pass a
   * null class and ignore the return value.
   */
  private <T> T execute(String url, Class<T> clazz, org.springframework.http.HttpEntity<?> request, org.springframework.http.HttpMethod method) {
    if (log.isDebugEnabled()) {
      StringBuilder req = new StringBuilder();
      req.append("Request URL:").append(method.name()).append(" - ").append(url);
      // Request and result details are built only when debug logging is enabled, so the
      // pretty-printing costs nothing otherwise.
      req.append("Request HEADERS:").append(request.getHeaders());
      log.debug(req.toString());
    }
    org.springframework.web.client.RestTemplate template = this.restTemplate;
    // An empty variables array is passed, so the URL is used without any template values filled
    // in.
    org.springframework.http.ResponseEntity responseEntity = (org.springframework.http.ResponseEntity) template.exchange(url, method,
        request, clazz, new Object[0]);
    Object result = responseEntity.getBody();
    if (log.isDebugEnabled()) {
      StringBuilder req = new StringBuilder();
      req.append(method.name()).append(" RESULT - ").append(responseEntity.getStatusCode()).append("  ").append(url).append("\n");
      req.append(JsonMapper.toPrettyJson(result, 4));
      log.debug(req.toString());
    }

    return (T) result;
  }

  /**
   * A null argument is replaced by new headers; otherwise the caller's object is changed in place
   * and returned. add appends rather than replaces, so passing the same HttpHeaders to two calls
   * repeats the timezone, platform and User-Agent values.
   */
  private org.springframework.http.HttpHeaders addDefaultHeaders(org.springframework.http.HttpHeaders headers) {
    if (headers == null) {
      headers = new org.springframework.http.HttpHeaders();
    }

    // e.g. "GMT-08:00"
    headers.add("X-Client-Timezone", TimeZone.getDefault().getID());
    headers.add("X-Client-Platform", "android");
    headers.add("User-Agent", this.userAgentProvider.getUserAgent());

    // The existing Accept list is copied and JSON is appended only when absent. For example,
    // [text/plain] becomes [text/plain, application/json], an empty list becomes
    // [application/json], and a list that already holds JSON is left untouched.
    List<org.springframework.http.MediaType> acceptableMediaTypes = new ArrayList<org.springframework.http.MediaType>(headers.getAccept());

    // add the default media type to the accepted types when it is missing
    if (!acceptableMediaTypes.contains(org.springframework.http.MediaType.APPLICATION_JSON)) {
      acceptableMediaTypes.add(org.springframework.http.MediaType.APPLICATION_JSON);
      headers.setAccept(acceptableMediaTypes);
    }

    return headers;
  }

  @Override
  public final <T> T get(String url, Class<T> clazz) {
    // Delegates with fresh headers, so only the defaults are sent.
    return getWithHeaders(url, clazz, new org.springframework.http.HttpHeaders());
  }

  @Override
  public final <T> T getWithHeaders(String url, Class<T> clazz, org.springframework.http.HttpHeaders headers) {
    // The caller's headers, possibly null, get the defaults added before the GET entity is built.
    headers = addDefaultHeaders(headers);

    org.springframework.http.HttpMethod method = org.springframework.http.HttpMethod.GET;
    org.springframework.http.HttpEntity<?> request = new org.springframework.http.HttpEntity<Object>(headers);
    return execute(url, clazz, request, method);
  }

  @Override
  public final <T> T post(String url, Object data, Class<T> clazz) {
    StringBuilder req = new StringBuilder();
    req.append("Request BODY:").append(JsonMapper.toPrettyJson(data, 4));
    log.debug(req.toString());

    org.springframework.http.HttpHeaders headers = addDefaultHeaders(new org.springframework.http.HttpHeaders());

    org.springframework.http.HttpMethod method = org.springframework.http.HttpMethod.POST;
    // The entity carries the data as the body, and the template's message converters serialize it.
    org.springframework.http.HttpEntity<?> request = new org.springframework.http.HttpEntity<Object>(data, headers);
    return execute(url, clazz, request, method);
  }

  @Override
  public final void delete(String url) {
    org.springframework.http.HttpHeaders headers = addDefaultHeaders(new org.springframework.http.HttpHeaders());

    org.springframework.http.HttpMethod method = org.springframework.http.HttpMethod.DELETE;
    org.springframework.http.HttpEntity<?> request = new org.springframework.http.HttpEntity<Object>(headers);
    // A null response class means any DELETE response body is not returned to the caller.
    execute(url, null, request, method);
  }

  @Override
  public final void put(String url, Object data) {
    StringBuilder req = new StringBuilder();
    req.append("Request BODY:").append(JsonMapper.toPrettyJson(data, 4));
    log.debug(req.toString());

    org.springframework.http.HttpHeaders headers = addDefaultHeaders(new org.springframework.http.HttpHeaders());

    org.springframework.http.HttpMethod method = org.springframework.http.HttpMethod.PUT;
    org.springframework.http.HttpEntity<Object> request = new org.springframework.http.HttpEntity<Object>(data, headers);
    // As with delete, the PUT response body is not returned.
    execute(url, null, request, method);
  }
}
