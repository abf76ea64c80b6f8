/*
 * Assembles the User-Agent header value from the app package and version, the SDK version, the
 * Android release, model and manufacturer, and the registered instance id. It reads the instance
 * id from persistence on every call, so a later registration shows up without rebuilding this
 * object.
 */
package com.ralrelix.internal.rest.client;

import android.content.Context;
import android.os.Build;

import com.ralrelix.base.useragent.UserAgentBase;
import com.ralrelix.internal.persistence.Persistence;
import com.ralrelix.internal.registration.RegistrationProperties;

/**
 * Assists construction of the User-Agent string.
 */
public final class UserAgentProvider extends UserAgentBase {

  private Persistence config;

  public UserAgentProvider(Context context, Persistence config) {
    super(context);
    this.config = config;
  }

  /**
   * Returns the stored instance id, or "UNKNOWN" when the config, the registration properties or
   * the id is null, or when the lookup throws.
   */
  private String getInstanceId() {
    try {
      if (config != null) {
        RegistrationProperties reg = config.getRegistrationProperties();
        if (reg != null && reg.instanceId != null) {
          return reg.instanceId;
        }
      }
    } catch (Exception ignored) {
    }

    return "UNKNOWN";
  }

  /**
   * Shape: "pkg/appVersion com.ralrelix/sdkVersion (Android release,model,maker) (app-instance/id)".
   * Model and manufacturer go through sanitize. The instance part is always present because instId
   * is never null.
   */
  public final String getUserAgent() {
    // Before registration this segment reads "app-instance/UNKNOWN".
    String instId = "app-instance/" + getInstanceId();
    return new StringBuilder().
        append(context.getPackageName()).append("/").append(super.getAppVersion()).append(" ").
        append("com.ralrelix").append("/").append(UserAgentBase.getSdkVersion()).append(" ").
        append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).
        append(",").append(UserAgentBase.sanitize(Build.MODEL)).append(",").append(UserAgentBase.sanitize(Build.MANUFACTURER)).append(")").
        append(instId != null ? " " + "(" + instId + ")" : "").toString();
  }
}
