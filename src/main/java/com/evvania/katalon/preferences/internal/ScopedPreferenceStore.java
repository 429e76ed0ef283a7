package com.evvania.katalon.preferences.internal;

import org.eclipse.core.runtime.preferences.IScopeContext;

/**
 * A JFace preference store over one node (qualifier) of the Eclipse preferences of a scope.
 */
public class ScopedPreferenceStore extends org.eclipse.ui.preferences.ScopedPreferenceStore {

    public ScopedPreferenceStore(IScopeContext context, String qualifier) {
        super(context, qualifier);
    }
}
