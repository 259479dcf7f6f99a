/*
 * Base class for interstitial ad helpers: show() stores a one-shot action and runs it at the point
 * that the subclass's getState() picks: before showing, right after showing, when the ad is not
 * shown, on close, or on close or failure. Subclasses supply showNow, load and the state, and call
 * onAdClosed or onAdFailed from their ad callbacks; each run point also asks AdManager to load the
 * next ad. A static receiver, shared by all helpers, watches playback broadcasts and, while
 * awaitingItem is set, saves the current item into pendingItem on the first Paused state.
 */
package com.valdedor.bara;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    static Context appContext;
    static boolean awaitingItem;
    static boolean playbackPaused;
    static AudioItem pendingItem;

    private static AudioServiceReceiver audioReceiver;

    /*
     Register broadcast receiver if not already registered.
      */
    static void registerReceiver(Context context) {
        // The static field makes repeat calls no-ops, so one receiver serves all helpers until
        // unregisterReceiver clears it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedor.bara.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    boolean isEnabled = true;

    private Runnable pendingAction;

    public final boolean show(Activity activity, Runnable runnable) {
        // Each call replaces any earlier action that has not yet run, so that action is dropped.
        pendingAction = runnable;
        if (getState() == AdState.BEFORE_SHOW) {
            // The action is nulled once run, so the check below cannot run it a second time,
            // though loadNextAd may still be called again.
            runPendingAction();
            AdManager.loadNextAd();
        }
        boolean showing = showNow(activity);
        // Not shown, or set to run right after showing? Run pending action and load next ad
        if (!showing || getState() == AdState.AFTER_SHOW) {
            runPendingAction();
            AdManager.loadNextAd();
        }
        return showing;
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);
    protected abstract boolean isLoaded();
    protected void onDismissed() {}
    protected abstract void load();

    /*
    Show ad; returns whether it was shown
     */
    protected abstract boolean showNow(Activity activity);

    protected final void onAdClosed() {
        if (getState() == AdState.ON_CLOSE || getState() == AdState.ON_CLOSE_OR_FAIL)
            runPendingAction();
        // The next ad is requested on every close, whatever the state.
        AdManager.loadNextAd();
    }

    protected final void onAdFailed() {
        // Only ON_CLOSE_OR_FAIL runs the action on failure; with ON_CLOSE a failed ad leaves it
        // pending until the next show replaces it.
        if (getState() == AdState.ON_CLOSE_OR_FAIL)
            runPendingAction();
        AdManager.loadNextAd();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // Receives playback state broadcasts
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.valdedor.bara.broadcast.STATE_CHANGED".equals(intent.getAction()))
                return;
            final String state = intent.getStringExtra("com.valdedor.bara.extra.STATE");
            // Enum valueOf throws for a name that is not a constant; only Paused is acted on, and
            // other states fall through.
            switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    if (awaitingItem) {
                        // Save playback's current item
                        pendingItem = intent.getParcelableExtra("com.valdedor.bara.extra.CURRENT_ITEM");
                        awaitingItem = false;
                    }
                    break;
            }
        }
    }
}
