package com.elsadex.suarapikatburungtrucukan.offline;

/**
 * When InterstitialHelperBase runs the pending action, as its getState() returns: before the ad
 * is tried, right after it is shown, when it is dismissed, or when it is dismissed or abandoned.
 */
public final class InterstitialState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_DISMISS_OR_ABANDON = 3;

    private InterstitialState() {
    }
}
