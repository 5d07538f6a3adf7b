/*
 * Base for interstitial ad helpers: subclasses load and show the ad and report a state that
 * decides when a caller's follow-up action runs. showInterstitial stores the action and runs it
 * before tryShow, right after it, or when showing fails. Subclasses call onDismissed or
 * onAbandoned later to run it in the dismiss states. Handled outcomes are reported to
 * AdManager.onInterstitialHandled. Static fields hold a receiver that, while awaitingItem is set,
 * saves the current audio item from a Paused broadcast into pendingItem.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base helper interstitial
 */
public abstract class InterstitialHelperBase {

    static boolean ready;

    private static AudioServiceReceiver stateReceiver;
    static boolean awaitingItem;
    static AudioItem pendingItem;
    static Context appContext;

    boolean enabled = true;

    private Runnable pendingAction;

    /**
     * Registers at most once; later calls do nothing until unregisterStateReceiver clears the
     * reference.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.elsadex.suarapikatburungtrucukan.offline.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        // The reference is cleared even when unregistering throws, so a later register call
        // creates a new receiver.
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && "com.elsadex.suarapikatburungtrucukan.offline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                final String stateString = intent.getStringExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.STATE");

                // valueOf throws if the state extra is missing or names no PlaybackState; only
                // Paused is acted on.
                switch(AudioService.PlaybackState.valueOf(stateString))
                {
                    case Paused:

                        // Keeps only the first Paused item after awaitingItem is set, then clears
                        // the flag so later pauses don't overwrite it.
                        if (awaitingItem)
                        {
                            pendingItem = intent.getParcelableExtra("com.elsadex.suarapikatburungtrucukan.offline.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                }

            }
        }
    }

    public final boolean showInterstitial(Activity activity, Runnable postAction) {
        // Replaces any action still pending from an earlier call, so that earlier action never
        // runs.
        pendingAction = postAction;

        // In BEFORE_SHOW the action runs and is reported before tryShow, even if showing then
        // fails.
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        boolean shown = tryShow(activity);
        // run the action now if showing failed or it is meant to run right after showing; in
        // BEFORE_SHOW it has already run and been reported
        if ((!shown && getState() != InterstitialState.BEFORE_SHOW) || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        return shown;
    }

    protected void onHidden() {
    }

    protected final void onDismissed() {
        // The action runs only in the two dismiss states, but AdManager is told in every state.
        if (getState() == InterstitialState.ON_DISMISS || getState() == InterstitialState.ON_DISMISS_OR_ABANDON) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onAbandoned() {
        // In ON_DISMISS an abandoned ad leaves the action pending until the next showInterstitial
        // replaces it.
        if (getState() == InterstitialState.ON_DISMISS_OR_ABANDON) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected abstract boolean isAvailable(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void load();

    protected abstract boolean tryShow(Activity activity);

    protected abstract int getState();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Clearing after the run makes the action run at most once, however many callbacks
            // fire.
            pendingAction = null;
        }
    }

}
