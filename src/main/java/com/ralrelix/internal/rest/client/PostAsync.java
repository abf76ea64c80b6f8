package com.ralrelix.internal.rest.client;

import com.ralrelix.async.Future2;

/**
 * To carry out client-Service interactions
 * asynchronously for POST action.
 */
public final class PostAsync<T> extends AsyncCallTemplate<T> {

  private final RestClient restClient;

  public PostAsync(RestClient restClient) {
    this.restClient = restClient;
  }

  @Override
  protected final T doCall(String url, org.springframework.http.HttpHeaders headers,
                           Object request, Class<T> clazz) {
    // The body and the result type are both passed through unchanged to the rest client.
    return this.restClient.post(url, request, clazz);
  }

  /**
   * To perform asynchronous POST.
   * See comments in {@link AsyncCallTemplate#invokeAsync(String, Object, Class, Future2)}.
   */
  public final void postAsync(String url, Object data, Class<T> clazz,
                              Future2<T> futureResult) {
    this.invokeAsync(url, data, clazz, futureResult);
  }
}
