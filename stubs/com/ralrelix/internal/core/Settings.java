// Stand-in for the vendor's proximity SDK part Settings: whether the SDK is switched on.
package com.ralrelix.internal.core;

import com.ralrelix.internal.persistence.Persistence;

public class Settings {
    private final Persistence persistence;

    public Settings(Persistence persistence) {
        this.persistence = persistence;
    }

    public boolean isEnabled() {
        return persistence.isEnabled();
    }
}
