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
  private final org.b.d.a.k restTemplate;
  private final UserAgentProvider userAgentProvider;

  public DefaultRestClient(org.b.d.a.k restTemplate,
                           UserAgentProvider userAgentProvider) {
    this.restTemplate = restTemplate;
    this.userAgentProvider = userAgentProvider;
  }

  /**
   * The cast to T is unchecked, so a clazz that does not match T fails only where the caller uses
   * the result.
   */
  private <T> T execute(String url, Class<T> clazz, org.b.b.b_2<?> request, org.b.b.f method) {
    if (log.isDebugEnabled()) {
      StringBuilder req = new StringBuilder();
      req.append("Request URL:").append(method.name()).append(" - ").append(url);
      req.append("Request HEADERS:").append(request.b);
    }
    org.b.d.a.k template = this.restTemplate;
    org.b.b.k responseEntity = (org.b.b.k) template.a(url, method,
        template.new c_2(request, clazz, (byte) 0), template.new e(clazz), new Object[0]);
    Object result = responseEntity.c;
    if (log.isDebugEnabled()) {
      StringBuilder req = new StringBuilder();
      req.append(method.name()).append(" RESULT - ").append(responseEntity.d).append("  ").append(url).append("\n");
      req.append(JsonMapper.toPrettyJson(result, 4));
    }

    return (T) result;
  }

  /**
   * A null argument gets a fresh header set. The same client headers and default media type rule
   * as HeaderInterceptor are applied here.
   */
  private org.b.b.c_2 addDefaultHeaders(org.b.b.c_2 headers) {
    if (headers == null) {
      headers = new org.b.b.c_2();
    }

    // e.g. "GMT-08:00"
    headers.a("X-Client-Timezone", TimeZone.getDefault().getID());
    headers.a("X-Client-Platform", "android");
    headers.a("User-Agent", this.userAgentProvider.getUserAgent());

    // Works on a copy, and writes it back only when the default media type was missing.
    List<org.b.b.a_2> acceptableMediaTypes = new ArrayList<org.b.b.a_2>(headers.a());

    // add the default media type to the accepted types when it is missing
    if (!acceptableMediaTypes.contains(org.b.b.a_2.c)) {
      acceptableMediaTypes.add(org.b.b.a_2.c);
      headers.a(acceptableMediaTypes);
    }

    return headers;
  }

  @Override
  public final <T> T get(String url, Class<T> clazz) {
    // A fresh header set for every call, so no headers are shared between requests.
    return getWithHeaders(url, clazz, new org.b.b.c_2());
  }

  @Override
  public final <T> T getWithHeaders(String url, Class<T> clazz, org.b.b.c_2 headers) {
    // The caller's headers object is modified in place and then used for the request.
    headers = addDefaultHeaders(headers);

    org.b.b.f method = org.b.b.f.GET;
    org.b.b.b_2<?> request = new org.b.b.b_2<Object>(headers);
    return execute(url, clazz, request, method);
  }

  @Override
  public final <T> T post(String url, Object data, Class<T> clazz) {
    StringBuilder req = new StringBuilder();
    req.append("Request BODY:").append(JsonMapper.toPrettyJson(data, 4));

    org.b.b.c_2 headers = addDefaultHeaders(new org.b.b.c_2());

    org.b.b.f method = org.b.b.f.POST;
    org.b.b.b_2<?> request = new org.b.b.b_2<Object>(data, headers);
    return execute(url, clazz, request, method);
  }

  @Override
  public final void delete(String url) {
    org.b.b.c_2 headers = addDefaultHeaders(new org.b.b.c_2());

    org.b.b.f method = org.b.b.f.DELETE;
    org.b.b.b_2<?> request = new org.b.b.b_2<Object>(headers);
    // A null result type is passed, and any return value is discarded.
    execute(url, null, request, method);
  }

  @Override
  public final void put(String url, Object data) {
    StringBuilder req = new StringBuilder();
    req.append("Request BODY:").append(JsonMapper.toPrettyJson(data, 4));

    org.b.b.c_2 headers = addDefaultHeaders(new org.b.b.c_2());

    org.b.b.f method = org.b.b.f.PUT;
    org.b.b.b_2<Object> request = new org.b.b.b_2<Object>(data, headers);
    execute(url, null, request, method);
  }
}
