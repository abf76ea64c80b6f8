package com.ralrelix.internal.rest.client;

import com.ralrelix.async.Future2;

/**
 * To carry out client-Service interactions asynchronously
 * for GET action.
 */
public final class GetAsync<T> extends AsyncCallTemplate<T> {
  private final RestClient restClient;

  public GetAsync(RestClient restClient) {
    this.restClient = restClient;
  }

  @Override
  protected final T doCall(String url, org.springframework.http.HttpHeaders headers,
                           Object request, Class<T> clazz) {
    T result = null;
    // invokeAsync always passes null headers, so calls made through getAsync take the plain get
    // branch.
    if (headers != null) {
      result = this.restClient.getWithHeaders(url, clazz, headers);
    } else {
      result = this.restClient.get(url, clazz);
    }
    return result;
  }

  /**
   * To perform asynchronous GET.
   * See comments in {@link AsyncCallTemplate#invokeAsync(String, Object, Class, Future2)}.
   */
  public final void getAsync(String url, Class<T> clazz,
                             Future2<T> futureResult) {
    // GET has no body, so request is null. clazz sets the type of the decoded result.
    this.invokeAsync(url, null, clazz, futureResult);
  }
}
