package com.evvania.katalon.feature;

/**
 * Says which licensed features the current licence grants.
 */
public interface IFeatureService {

    boolean canUse(KSEFeature feature);
}
