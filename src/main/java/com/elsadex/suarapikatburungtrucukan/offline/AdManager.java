package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens and InterstitialHelperBase call. The ad service is not
 * part of this project: no ad is loaded or shown, and nothing goes over the network.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * The screen's content ad would fill container; with no ad the container is hidden. A layout
     * without the container passes null.
     */
    public static void loadContentAd(final Activity activity, final LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would reload the ads; there are none.
     */
    public static void refresh() {
    }

    /**
     * Told when an interstitial's pending action has run or the ad flow ended. Nothing to record
     * without an ad service.
     */
    public static void onInterstitialHandled() {
    }
}
