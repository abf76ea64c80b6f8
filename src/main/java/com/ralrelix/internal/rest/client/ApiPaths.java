/*
 * Holds REST path segments as static strings that any code can reassign at runtime. Every entry
 * except apiVersion starts with "v10/", and only the registration, reset, update and analytics
 * paths end with a slash, so a caller appending a further segment must check which kind it has.
 */
package com.ralrelix.internal.rest.client;

/**
 * Additional Service paths that are discovered at runtime or hard-coded.
 */
public final class ApiPaths {
  public static String apiVersion = "v4";
  public static String registrationPath = "v10/registration/";
  public static String registrationResetPath = "v10/registration/reset/";
  public static String registrationUpdatePath = "v10/registration/update/";

  public static String analyticsPath = "v10/analytics/";

  public static String instanceStatusPath = "v10/registration/instance/status";
  public static String configurationPath = "v10/application/configuration";
  public static String advertisingInfoPath = "v10/advertising/info";

  public static String placeBubblePath = "v10/place/bubble";
}
