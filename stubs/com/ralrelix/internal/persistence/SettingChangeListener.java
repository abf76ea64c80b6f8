// Stand-in for the vendor's proximity SDK part SettingChangeListener: told when a Persistence setting changes.
package com.ralrelix.internal.persistence;

public interface SettingChangeListener {
    void onSettingChanged(String key, Object value);
}
