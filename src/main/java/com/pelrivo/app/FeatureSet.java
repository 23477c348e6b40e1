/*
 * Keeps four on/off feature flags (indices 0 to 3) for one app id. enableFeatures sets them from
 * the id given to the constructor, and isFeatureEnabled reads them.
 */
package com.pelrivo.app;

/**
 *   This class stores all the required information regarding what features of the app need to be enabled for CURRENT RUNNING TASK
 */

public class FeatureSet {
    public static final int FEATURE_0 = 0;
    public static final int FEATURE_1 = 1;
    public static final int FEATURE_2 = 2;
    public static final int FEATURE_3 = 3;

    public static final int FEATURE_COUNT = 3;

    /**
     * Sized FEATURE_COUNT + 1 so that index FEATURE_3 fits. All flags start false, so queries made
     * before enableFeatures, or for an id other than 3 or 5, return false.
     */
    boolean[] features = new boolean[FEATURE_COUNT + 1];

    private int appId;

    public FeatureSet(int appId) {
        this.appId = appId;
    }

    public void enableFeatures() {
        switch (appId) {
            case 3:
                features[FEATURE_0] = true;
                features[FEATURE_1] = true;
                features[FEATURE_2] = true;
                features[FEATURE_3] = true;
                break;

            case 5:
                features[FEATURE_0] = false;
                features[FEATURE_1] = false;
                features[FEATURE_2] = true;
                features[FEATURE_3] = false;
                break;

        }
    }

    /**
     * featureId must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public boolean isFeatureEnabled(int featureId) {
        return features[featureId];
    }
}
