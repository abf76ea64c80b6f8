package com.ralrelix.internal.rest.client;

import com.ralrelix.callback.Callback;

/**
 * Holder for username and password to be sent to REST service
 * for authentication.
 *
 */
public class AuthCredentials implements Callback {
  /**
   * Plain public fields, passed as they are into the HTTP credentials.
   */
  public String username;
  public String password;
}
