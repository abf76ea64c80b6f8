// Stand-in for the vendor's proximity SDK part Persistence: the SDK's settings, kept in SharedPreferences, with
// listeners per key. The vendor's server is a plain stand-in: the API key registers this app instance here, on
// the device, and its addresses are settings that point at this machine unless set otherwise.
package com.ralrelix.internal.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.registration.RegistrationProperties;
import com.ralrelix.internal.rest.client.AuthCredentials;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Persistence {
    private static final String DEFAULT_URL = "http://localhost/";

    private final SharedPreferences preferences;
    private final Map<String, List<SettingChangeListener>> listeners = new HashMap<>();

    public Persistence(Context context) {
        this.preferences = context.getSharedPreferences("com.ralrelix.persistence", 0);
    }

    public synchronized void addListener(SettingChangeListener listener, String key) {
        List<SettingChangeListener> keyListeners = listeners.get(key);
        if (keyListeners == null) {
            keyListeners = new ArrayList<>();
            listeners.put(key, keyListeners);
        }
        keyListeners.add(listener);
    }

    private void notifyListeners(String key, Object value) {
        List<SettingChangeListener> keyListeners;
        synchronized (this) {
            keyListeners = listeners.containsKey(key) ? new ArrayList<>(listeners.get(key)) : new ArrayList<SettingChangeListener>();
        }
        for (SettingChangeListener listener : keyListeners) {
            listener.onSettingChanged(key, value);
        }
    }

    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return LoggerFactory.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    private void write(String key, Object value) {
        try {
            preferences.edit().putString(key, LoggerFactory.toJson(value)).commit();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot store " + key, e);
        }
        notifyListeners(key, value);
    }

    public String getBaseUrl() {
        return preferences.getString("Base_Url", DEFAULT_URL);
    }

    public String getSecondaryUrl() {
        return preferences.getString("Secondary_Url", DEFAULT_URL);
    }

    public String getApiUrl() {
        return preferences.getString("Api_Url", DEFAULT_URL);
    }

    public AuthCredentials getAuthCredentials() {
        return read("Authentication_Properties", AuthCredentials.class);
    }

    public RegistrationProperties getRegistrationProperties() {
        return read("Registration_Properties", RegistrationProperties.class);
    }

    /** Registered once the server has given this instance a user. */
    public boolean isRegistered() {
        RegistrationProperties registration = getRegistrationProperties();
        return registration != null && registration.userId != null;
    }

    /** A new API key registers a new app instance with its own instance id. */
    public void setApiKey(String apiKey) {
        RegistrationProperties registration = getRegistrationProperties();
        if (registration == null || !apiKey.equals(registration.appId)) {
            registration = new RegistrationProperties();
            registration.appId = apiKey;
            registration.instanceId = UUID.randomUUID().toString();
            write("Registration_Properties", registration);
        }
    }

    public boolean isEnabled() {
        return preferences.getBoolean("Enabled", false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean("Enabled", enabled).commit();
    }
}
