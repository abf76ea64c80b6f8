/*
 * Stores Communication objects in the given SharedPreferences through PrefsBackedStore, keyed by
 * each communication's identifier.
 */
package com.ralrelix.internal.communication;

import android.content.SharedPreferences;

import com.ralrelix.internal.LoggerFactory;
import com.ralrelix.internal.core.PrefsBackedStore;
import com.ralrelix.logging.Logger;

public class CommunicationPrefs extends PrefsBackedStore {
    public static final Logger log = LoggerFactory.getLogger(CommunicationPrefs.class.getName());

    public CommunicationPrefs(SharedPreferences preferences) {
        super(preferences, Communication.class);
        if (PrefsBackedStore.logging.isDebugEnabled()) {
            getClass().getSimpleName();
            for (Object next : this.preferences.getAll().values()) {
            }
        }
    }

    /**
     * Elements must be Communication instances, since any other type throws ClassCastException.
     * Two communications with the same identifier share one key.
     */
    @Override
    protected final Object toKey(Object element) {
        return ((Communication) element).identifier;
    }
}
