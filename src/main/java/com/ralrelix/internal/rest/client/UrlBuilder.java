/*
 * Builds URL strings by appending slash-separated components to the configured base URL. One form
 * is scoped to the registered user, and the other starts from the base without its final
 * character.
 */
package com.ralrelix.internal.rest.client;

import com.ralrelix.internal.persistence.Persistence;
import com.ralrelix.internal.registration.RegistrationProperties;

/**
 * Utility class to build URL strings relative to the API base.
 *
 */
public final class UrlBuilder {

  public Persistence config;

  public UrlBuilder(Persistence config) {
    this.config = config;
  }

  /**
   * Each component is prefixed with "/"; with no components nothing is appended, and an empty
   * component produces "//".
   */
  public final static void appendPath(StringBuilder base, String... pathComponents) {
    for (String component : pathComponents) {
      base.append("/").append(component);
    }
  }

  /**
   * With base "B/", service "s", user id 7 and component "x", this returns "B/rest/s/user/7/x". No
   * slash is inserted after the base, so the base is expected to end with one. A null config
   * throws IllegalStateException, and a missing registration throws UserNotFoundException.
   */
  public final String buildUserUrl(String serviceName, String... pathComponents) {
    if (config == null) {
      throw new IllegalStateException("Persistance object not ready yet.");
    }
    if (!config.isRegistered() ||
        config.getRegistrationProperties() == null) {
      throw new UserNotFoundException();
    }
    RegistrationProperties creds = config.getRegistrationProperties();

    // append the base rest url
    StringBuilder urlParts = new StringBuilder();
    urlParts.append(config.getBaseUrl());
    urlParts.append("rest").append("/").append(serviceName).append("/").append("user").append("/").append(creds.userId);
    appendPath(urlParts, pathComponents);

    return urlParts.toString();
  }

  public final String buildBaseUrl(String... pathComponents) {
    StringBuilder urlParts = new StringBuilder();
    // append the base rest url without trailing slash
    urlParts.append(config.getBaseUrl());
    // Drops the base URL's last character before the components are appended. For example, base
    // "B/" with "a" and "b" gives "B/a/b".
    urlParts.replace(config.getBaseUrl().length() - 1, config.getBaseUrl().length(), "");
    appendPath(urlParts, pathComponents);

    return urlParts.toString();
  }
}
