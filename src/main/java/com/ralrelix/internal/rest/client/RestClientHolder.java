package com.ralrelix.internal.rest.client;

/**
 * Holder for RestClient object for injection.
 */
public final class RestClientHolder {

  /**
   * Public and mutable, so the held client may be replaced after construction.
   */
  public RestClient restClient;

  public RestClientHolder(RestClient restClient) {
    this.restClient = restClient;
  }
}
