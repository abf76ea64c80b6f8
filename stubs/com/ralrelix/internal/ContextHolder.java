// Stand-in for the vendor's proximity SDK part ContextHolder: the application context the SDK was started with.
package com.ralrelix.internal;

import android.content.Context;

public final class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();

    public Context context;

    private ContextHolder() {
    }

    public static ContextHolder getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.context;
    }
}
