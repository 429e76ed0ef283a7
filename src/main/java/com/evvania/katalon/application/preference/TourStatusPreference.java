/*
 * Stores the tour.isInTour flag in the scoped preference store for this class and saves the store
 * straight away, so the value persists after the program closes.
 */
package com.evvania.katalon.application.preference;

import java.io.IOException;

import com.evvania.katalon.logging.LogUtil;
import com.evvania.katalon.preferences.internal.PreferenceStoreManager;
import com.evvania.katalon.preferences.internal.ScopedPreferenceStore;

/**
 * Whether a guided tour is running, kept in the program's preferences.
 */
public class TourStatusPreference {

    public static final String IS_IN_TOUR = "tour.isInTour";

    private final ScopedPreferenceStore store = PreferenceStoreManager.getPreferenceStore(TourStatusPreference.class);

    public void setIsInTour(boolean isInTour) {
        store.setValue(IS_IN_TOUR, isInTour);
        try {
            // A failed save is only logged, and the new value stays set in the store in memory.
            store.save();
        } catch (IOException e) {
            LogUtil.logError(e);
        }
    }
}
