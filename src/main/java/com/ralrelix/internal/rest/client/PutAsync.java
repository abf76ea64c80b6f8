package com.ralrelix.internal.rest.client;

import com.ralrelix.async.Future2;

/**
 * To carry out client-Service interactions
 * asynchronously for PUT action.
 */
public final class PutAsync extends AsyncCallTemplate<Void> {

  private final RestClient restClient;

  public PutAsync(RestClient restClient) {
    this.restClient = restClient;
  }

  @Override
  protected final Void doCall(
      String url, org.springframework.http.HttpHeaders headers, Object request, Class<Void> clazz) {
    // request is sent as the PUT body. The result is always null.
    this.restClient.put(url, request);
    return null;
  }

  /**
   * To perform asynchronous PUT.
   * See comments in {@link AsyncCallTemplate#invokeAsync(String, Object, Class, Future2)}.
   */
  public final void putAsync(String url, Object data, Future2<Void> futureResult) {
    // data is the PUT body. PUT expects no result, so the type is null.
    this.invokeAsync(url, data, null, futureResult);
  }
}
