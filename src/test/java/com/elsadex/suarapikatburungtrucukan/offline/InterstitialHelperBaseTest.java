/*
 * Checks when InterstitialHelperBase runs the action given to showInterstitial, relative to the
 * show attempt and to later dismissed and abandoned callbacks, for each InterstitialState value. A
 * subclass pins availability, loading, the state and whether tryShow succeeds, and it writes into
 * the same log as the action and the events, so the asserted order of entries is the order of
 * calls. The last test covers the static receiver that keeps a paused AudioItem.
 */
package com.elsadex.suarapikatburungtrucukan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    private static final String P = "com.elsadex.suarapikatburungtrucukan.offline.";

    private final List<String> log = new ArrayList<>();
    /**
     * The activity is only built, not taken through its lifecycle; the helper just receives it as
     * the activity to show on.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** An ad helper whose state and show result the test picks; it logs each show attempt. */
    private final class Helper extends InterstitialHelperBase {
        private final int state;
        private final boolean shows;

        Helper(final int state, final boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected boolean isAvailable(final Activity activity) {
            return true;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        @Override
        protected void load() {
        }

        @Override
        protected boolean tryShow(final Activity activity) {
            log.add("show");
            return shows;
        }

        @Override
        protected int getState() {
            return state;
        }
    }

    /** Shows an interstitial whose action logs "action", then ends the ad as events name it. */
    private List<String> run(final int state, final boolean shows, final String... events) {
        log.clear();
        final Helper helper = new Helper(state, shows);
        // showInterstitial's return value must match whether tryShow succeeded.
        assertEquals(shows, helper.showInterstitial(activity, () -> log.add("action")));
        for (final String event : events) {
            // The event is logged before its callback runs, so an "action" entry placed right
            // after it was run by that callback.
            log.add(event);
            if (event.equals("dismissed")) {
                helper.onDismissed();
            } else {
                // Any event other than "dismissed" counts as an abandon.
                helper.onAbandoned();
            }
        }
        return new ArrayList<>(log);
    }

    @Test
    public void showInterstitialRunsTheActionOnceWhereItsStateSays() {
        // BEFORE_SHOW runs the action ahead of the show attempt, whether or not the ad then shows.
        assertEquals(List.of("action", "show", "dismissed"), run(InterstitialState.BEFORE_SHOW, true, "dismissed"));
        assertEquals(List.of("action", "show"), run(InterstitialState.BEFORE_SHOW, false));
        assertEquals(List.of("show", "action", "dismissed"), run(InterstitialState.AFTER_SHOW, true, "dismissed"));
        // ON_DISMISS ignores an abandon, runs the action on the first dismissal and not again on
        // the second.
        assertEquals(List.of("show", "abandoned", "dismissed", "action", "dismissed"),
                run(InterstitialState.ON_DISMISS, true, "abandoned", "dismissed", "dismissed"));
        assertEquals(List.of("show", "abandoned", "action", "dismissed"),
                run(InterstitialState.ON_DISMISS_OR_ABANDON, true, "abandoned", "dismissed"));
        // ON_DISMISS_OR_ABANDON runs it on whichever callback comes first, and only once.
        assertEquals(List.of("show", "dismissed", "action", "abandoned"),
                run(InterstitialState.ON_DISMISS_OR_ABANDON, true, "dismissed", "abandoned"));
    }

    @Test
    public void anAdThatCannotShowRunsTheActionAtOnce() {
        for (final int state : new int[] {InterstitialState.AFTER_SHOW, InterstitialState.ON_DISMISS,
                InterstitialState.ON_DISMISS_OR_ABANDON}) {
            // When tryShow fails, each of these states runs the action straight after the attempt,
            // and later callbacks do not run it again.
            assertEquals(List.of("show", "action", "dismissed", "abandoned"), run(state, false, "dismissed", "abandoned"));
        }
    }

    @Test
    public void stateReceiverKeepsTheFirstPausedItemOnly() {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        // pendingItem is static and may still hold an item from another test.
        InterstitialHelperBase.pendingItem = null;
        InterstitialHelperBase.registerStateReceiver(app);
        // Registering twice must still leave a single receiver.
        InterstitialHelperBase.registerStateReceiver(app);
        try {
            assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(P + "broadcast.STATE_CHANGED")).size());
            InterstitialHelperBase.awaitingItem = true;
            send(app, "Playing", "a.wav");
            // A Playing state is ignored even while an item is awaited.
            assertNull(InterstitialHelperBase.pendingItem);
            send(app, "Paused", "b.wav");
            send(app, "Paused", "c.wav");
            // The first Paused item is kept and awaitingItem is cleared, so the second Paused
            // broadcast does not replace it.
            assertEquals("b.wav", InterstitialHelperBase.pendingItem.uri);
            assertFalse(InterstitialHelperBase.awaitingItem);
        } finally {
            InterstitialHelperBase.unregisterStateReceiver(app);
        }
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(P + "broadcast.STATE_CHANGED")).size());
    }

    private static void send(final android.content.Context app, final String state, final String uri) {
        app.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", state)
                .putExtra(P + "extra.CURRENT_ITEM", new AudioItem(uri, "", "", AudioItem.TrackType.ASSET)));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
