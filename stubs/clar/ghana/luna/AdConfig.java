package clar.ghana.luna;

import android.app.Activity;

/**
 * Stand-in for the ad service's configuration. No ad is configured, so get returns null and the
 * screen's shouldShowAds stays false.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public static AdConfig get(Activity activity) {
        return null;
    }
}
