package com.ralrelix.internal.rest.client;

/**
 * An unchecked Exception to hold the error code and message.
 */
public final class ServiceException extends RuntimeException {
  /**
   * Package-private so that AsyncCallTemplate can pass it to onError as the error code.
   */
  int errorCode;

  public ServiceException(int errorCode, String msg) {
    super(msg);
    this.errorCode = errorCode;
  }
}
