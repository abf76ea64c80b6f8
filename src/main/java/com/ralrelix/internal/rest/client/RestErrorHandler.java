package com.ralrelix.internal.rest.client;

import java.io.IOException;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.json.JsonMapper;
import com.ralrelix.internal.persistence.ObjectResolver;
import com.ralrelix.logging.ErrorLogger;
import com.ralrelix.logging.Logger;
import com.geo.places.model.ErrorResponse;

/**
 * Translates Rest error responses from service or client calls into
 * {@link ServiceException}s where the response carries error details.
 */
public class RestErrorHandler implements org.springframework.web.client.ResponseErrorHandler {
  private static final Logger log = LoggerFactory.getLogger(RestErrorHandler.class.getName());
  private static final ErrorLogger errorLog = LoggerFactory.getErrorLogger(RestErrorHandler.class.getName());

  private final org.springframework.web.client.ResponseErrorHandler delegate;
  private final ObjectResolver resolver;

  public RestErrorHandler(org.springframework.web.client.ResponseErrorHandler delegateHandler, ObjectResolver resolver) {
    this.delegate = delegateHandler;
    this.resolver = resolver;
  }

  /**
   * The delegate raises the error first. A 400 or 10000 status then becomes a ServiceException,
   * which prefers the code and message from the parsed error body.
   */
  @Override
  public final void handleError(org.springframework.http.client.ClientHttpResponse response) throws IOException {
    response.getStatusCode();
    try {
      delegate.handleError(response);
    } catch (org.springframework.web.client.HttpStatusCodeException exc) {
      errorLog.e(exc.getMessage());
      int statusCode = exc.getStatusCode().value();
      byte[] responseBody = exc.getResponseBodyAsByteArray();

      ErrorResponse er = resolver.resolve(responseBody, ErrorResponse.class);

      if (log.isDebugEnabled()) {
        // status and formatted error body for debug output
        response.getStatusCode();
        JsonMapper.toPrettyJson(er, 4);
      }

      // For bad requests, use the error details from the response body when present
      if (statusCode == org.springframework.http.HttpStatus.BAD_REQUEST.value() ||
          statusCode == 10000) {

        // Without a parsed body, the HTTP status and the delegate's message are used instead.
        if (er != null) {
          throw new ServiceException(er.statusCode, er.errorMessage);
        } else {
          throw new ServiceException(statusCode, exc.getMessage());
        }
      } else {
        // other status codes are rethrown unchanged
        throw exc;
      }
    }
  }

  @Override
  public final boolean hasError(org.springframework.http.client.ClientHttpResponse response) throws IOException {
    // Deciding whether a response is an error is left entirely to the delegate.
    return delegate.hasError(response);
  }
}
