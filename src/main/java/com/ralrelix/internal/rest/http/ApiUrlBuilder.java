/*
 * Builds v10 API URLs from the configured API URL and keeps appId in step with the registration
 * properties. The constructor sets appId if registration properties already exist. Later changes
 * under the "Registration_Properties" key update it or clear it.
 */
package com.ralrelix.internal.rest.http;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.persistence.Persistence;
import com.ralrelix.internal.persistence.SettingChangeListener;
import com.ralrelix.internal.registration.RegistrationProperties;
import com.ralrelix.logging.Logger;

/**
 * Utility for building API URL's based on configuration information.
 *
 * @hide
 */
public class ApiUrlBuilder implements SettingChangeListener {
    private final Logger logger = LoggerFactory.getLogger(ApiUrlBuilder.class.getSimpleName());
    public Persistence config;

    public String appId;

    public ApiUrlBuilder(Persistence config) {
        this.config = config;

        // Without registration properties at construction time, appId stays null until a change
        // arrives.
        if (config.getRegistrationProperties() != null)
            this.appId = this.config.getRegistrationProperties().appId;

        this.config.addListener(this, "Registration_Properties");
    }

    public final String buildUrl(String str) {
        // With API URL "A/" and "x" this gives "A/v10/x"; no slash is inserted after the API URL.
        return String.format("%s%s%s", this.config.getApiUrl(), "v10/", str);
    }

    @Override
    public final void onSettingChanged(String key, Object value) {
        if ("Registration_Properties".equals(key)) {
            // A null value means the registration was removed, so appId is cleared.
            if (value == null) {
                this.appId = null;
            }
            else {
                // The cast expects RegistrationProperties; any other value type would throw
                // ClassCastException.
                this.appId = ((RegistrationProperties) value).appId;
            }
        }
    }
}
