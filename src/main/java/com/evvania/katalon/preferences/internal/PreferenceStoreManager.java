package com.evvania.katalon.preferences.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.osgi.framework.FrameworkUtil;

/**
 * One preference store per bundle, kept in the configuration area (shared by every workspace), so a
 * class's settings persist across runs.
 */
public class PreferenceStoreManager {

    private static final Map<String, ScopedPreferenceStore> STORES = new ConcurrentHashMap<>();

    /**
     * The store of the bundle that holds the class.
     */
    public static ScopedPreferenceStore getPreferenceStore(Class<?> type) {
        String qualifier = FrameworkUtil.getBundle(type).getSymbolicName();
        return STORES.computeIfAbsent(qualifier,
                name -> new ScopedPreferenceStore(ConfigurationScope.INSTANCE, name));
    }
}
