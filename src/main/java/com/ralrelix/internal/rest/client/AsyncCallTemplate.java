package com.ralrelix.internal.rest.client;

import com.ralrelix.async.Future2;
import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.logging.ErrorLogger;
import com.ralrelix.logging.Logger;

/**
 * Helps with boilerplate codes for the async RestClients.
 *
 * @param <T> the Object that the async operation would return if successful.
 */
public abstract class AsyncCallTemplate<T> {

  private static final Logger log = LoggerFactory.getLogger(AsyncCallTemplate.class.getName());
  private static final ErrorLogger errorLog = LoggerFactory.getErrorLogger(AsyncCallTemplate.class.getName());

  /**
   * Used only to number worker thread names: "BkgdRest-1", "BkgdRest-2", and so on.
   */
  private static int threadCount = 0;

  /**
   * Sub-classes should override this to implement their own RestClient methods.
   *
   * @param url     The service URL
   * @param headers The headers to attach
   * @param request The request object to POST. If inappropriate, the sub-class
   *                should enforce it by throwing an exception.
   * @param clazz   The target class type class if the service is expected
   *                to return data. If inappropriate, the sub-class
   *                should enforce it by throwing an exception.
   * @return The expected result T.
   */
  protected abstract T doCall(String url, org.springframework.http.HttpHeaders headers, Object request, Class<T> clazz);

  /**
   * Invoke the async call (basically Thread) to call the abstract {@link AsyncCallTemplate#doCall(String, org.springframework.http.HttpHeaders, Object, Class)}.
   * The sub-classes would call this instead of directly calling {@link AsyncCallTemplate#doCall(String, org.springframework.http.HttpHeaders, Object, Class)}.
   *
   * @param url          The RESTa service URL
   * @param request      The data POST object. N/A for DELETE and GET. Use null then.
   * @param clazz        The expecting result class type. N/A for DELETE and PUT. Use null then.
   * @param futureResult The async callback. When the {@link Future2#onResult(Object)}
   *                     is executed, it indicates successful completion. Otherwise,
   *                     a exception or a failure occurred.
   */
  protected final void invokeAsync(String url, Object request, Class<T> clazz,
                             Future2<T> futureResult) {
    // Each call runs on a new thread. Error codes: a ServiceException keeps its own code, an
    // HttpClientErrorException uses its status code's value, and anything else uses 10001.
    try {
      final AsyncCallTemplate<T> self = this;
      final String path = url;
      final Object body = request;
      final Class<T> type = clazz;
      final Future2<T> future = futureResult;

      // headers below is never assigned, so doCall always receives null headers.
      Thread thread = new Thread(new Runnable() {

        private org.springframework.http.HttpHeaders headers = null;

        @Override
        public final void run() {
          try {
            try {
              T result = self.doCall(path, headers, body, type);
              // If onResult throws, that exception falls into the catches below and is also
              // reported through onError.
              future.onResult(result);
            } catch (ServiceException se) {
              errorLog.e(se.getMessage());
              future.onError(se.errorCode, se.getMessage());
            } catch (org.springframework.web.client.HttpClientErrorException e) {
              errorLog.e(e.getMessage());
              future.onError(e.getStatusCode().value(), e.getMessage());
            } catch (Throwable e) {
              errorLog.e(e.getMessage());
              future.onError(10001, e.getMessage());
            }
          } catch (Throwable t) {
            // failures while reporting the outcome are only logged
            errorLog.e(t.getMessage());
          }
        }
      }, "BkgdRest-" + (++threadCount));
      thread.start();
    } catch (Throwable t) {
      errorLog.e(t.getMessage());
      futureResult.onError(10001, t.getMessage());
    }
  }
}
