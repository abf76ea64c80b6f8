package com.ralrelix.internal.rest.client;

/**
 * A rest client interface
 *
 */
public interface RestClient {
  /**
   * Make a GET request for the given URL and expected return type.
   * @param url - the relative url of the service
   * @param clazz - expecting return object type.
   * @param <T> Object to get back.
   * @return the object that will be back from the service.
   */
  public <T> T get(String url, Class<T> clazz);

  /**
   * Make a POST request for the given URL and expected return type.
   * @param url - the relative url of the service
   * @param data - POST object.
   * @param clazz - expecting return object type.
   * @param <T> Object to get back.
   * @return the object that will be back from the service.
   */
  public <T> T post(String url, Object data, Class<T> clazz);

  /**
   * Execute DELETE operation on a service with the given URL.
   * @param url - the relative url of the service
   */
  public void delete(String url);

  /**
   * Execute PUT operation on a service with the given URL.
   * @param url - the relative url of the service
   * @param data - PUT object.
   */
  public void put(String url, Object data);

  /**
   * Allow attaching generic headers
   * @param url - the relative url of the service
   * @param clazz - expecting return object type.
   * @param <T> Object to get back.
   * @param headers - headers to attach
   * @return the object that will be back from the Service
   */
  public <T> T getWithHeaders(String url, Class<T> clazz, org.springframework.http.HttpHeaders headers);
}
