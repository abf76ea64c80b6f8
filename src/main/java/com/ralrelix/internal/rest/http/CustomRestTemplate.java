package com.ralrelix.internal.rest.http;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

/**
 * @hide
 */
public final class CustomRestTemplate extends RestTemplate {
  /**
   * Creates a new instance of the {@link RestTemplate} using the given {@link org.springframework.http.client.HttpComponentsClientHttpRequestFactory}.
   *
   * @param requestFactory the HTTP request factory to use
   */
  public CustomRestTemplate(org.springframework.http.client.HttpComponentsClientHttpRequestFactory requestFactory) {
    super(requestFactory);
  }

  /**
   * Runs one request and always releases the response in finally, whether extraction returns,
   * throws or is skipped.
   */
  @Override
  protected final <T> T doExecute(final URI url, final HttpMethod method, final org.springframework.web.client.RequestCallback requestCallback, final ResponseExtractor<T> responseExtractor) {
    org.springframework.util.Assert.notNull(url, "'url' must not be null");
    org.springframework.util.Assert.notNull(method, "'method' must not be null");
    // Declared outside the try so the finally block can release a response that was obtained
    // before an exception.
    org.springframework.http.client.ClientHttpResponse response = null;
    try {
      org.springframework.http.client.ClientHttpRequest request = createRequest(url, method);

      if (requestCallback != null) {
        requestCallback.doWithRequest(request);
      }
      response = request.execute();
      if (getErrorHandler().hasError(response)) {
        getErrorHandler().handleError(response);
      }
      if (responseExtractor != null) {
        return responseExtractor.extractData(response);
      } else {
        return null;
      }
    } catch (IOException ex) {
      // An IOException is rethrown as ResourceAccessException with an "I/O error: " prefix, and the original exception
      // is passed along.
      throw new ResourceAccessException("I/O error: " + ex.getMessage(), ex);
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }
}
