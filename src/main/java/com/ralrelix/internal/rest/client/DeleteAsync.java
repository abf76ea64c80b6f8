package com.ralrelix.internal.rest.client;

import com.ralrelix.async.Future2;

/**
 * To carry out client-Service interactions
 * asynchronously for delete action.
 */
public final class DeleteAsync extends AsyncCallTemplate<Void> {

  private final RestClient restClient;

  public DeleteAsync(RestClient restClient) {
    this.restClient = restClient;
  }

  @Override
  protected final Void doCall(
      String url, org.springframework.http.HttpHeaders headers, Object request, Class<Void> clazz) {
    // request and clazz are ignored. On success, onResult always receives null.
    this.restClient.delete(url);
    return null;
  }

  /**
   * To perform asynchronous DELETE.
   * See comments in {@link AsyncCallTemplate#invokeAsync(String, Object, Class, Future2)}.
   */
  public final void deleteAsync(String url, Future2<Void> futureResult) {
    // DELETE has no body and no result type, so both are passed as null.
    this.invokeAsync(url, null, null, futureResult);
  }
}
