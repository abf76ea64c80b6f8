package com.ralrelix.internal.rest.client;

/**
 * Class to test if a user has been defined when performing operations that require
 * one.
 * @hide
 */
public final class UserNotFoundException extends RuntimeException {

  /**
   * Unchecked and with a fixed message. UrlBuilder throws it when no registration is stored.
   */
  public UserNotFoundException() {
    super("user does not exist");
  }

}
