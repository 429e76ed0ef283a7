/*
 * Stand-in for the vendor's licensed-feature service: features come with a licence from the licence
 * server, and the licence stand-in grants none, so no feature is granted.
 */
package com.evvania.katalon.stubs.services;

import com.evvania.katalon.feature.IFeatureService;
import com.evvania.katalon.feature.KSEFeature;

public class FeatureService implements IFeatureService {

    @Override
    public boolean canUse(KSEFeature feature) {
        return false;
    }
}
