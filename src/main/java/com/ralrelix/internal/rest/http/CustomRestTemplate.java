package com.ralrelix.internal.rest.http;

import java.io.IOException;
import java.net.URI;

import org.b.b.f;
import org.b.d.a.g;
import org.b.d.a.i;
import org.b.d.a.k;

/**
 * @hide
 */
public final class CustomRestTemplate extends k {
  /**
   * Creates a new instance of the {@link k} using the given {@link org.b.b.a.k}.
   *
   * @param requestFactory the HTTP request factory to use
   */
  public CustomRestTemplate(org.b.b.a.k requestFactory) {
    super(requestFactory);
  }

  /**
   * Runs one request and always releases the response in finally, whether extraction returns,
   * throws or is skipped.
   */
  @Override
  protected final <T> T a(final URI url, final f method, final org.b.d.a.f requestCallback, final i<T> responseExtractor) {
    org.b.c.a_2.a(url, "'url' must not be null");
    org.b.c.a_2.a(method, "'method' must not be null");
    // Declared outside the try so the finally block can release a response that was obtained
    // before an exception.
    org.b.b.a.i response = null;
    try {
      org.b.b.a.e request = a(url, method);

      if (requestCallback != null) {
        requestCallback.a(request);
      }
      response = request.e();
      if (c.b(response)) {
        c.a(response);
      }
      if (responseExtractor != null) {
        return responseExtractor.a(response);
      } else {
        return null;
      }
    } catch (IOException ex) {
      // An IOException is rethrown as g with an "I/O error: " prefix, and the original exception
      // is passed along.
      throw new g("I/O error: " + ex.getMessage(), ex);
    } finally {
      if (response != null) {
        response.d();
      }
    }
  }
}
