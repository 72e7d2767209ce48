package clar.ghana.luna;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. No ad is configured: loadContentAd shows nothing and refresh does
 * nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
