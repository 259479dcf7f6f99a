// Plain stand-in for the ad network: it never shows an ad. It keeps the ad places the screens
// call into, hides the content-ad container and never has an interstitial loaded.
package com.valdedor.bara;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Ad entry points of the screens and of InterstitialHelperBase, with no ad network behind them.
 */
public final class AdManager {

    private static WeakReference<LinearLayout> contentAdLayout = new WeakReference<>(null);
    private static boolean interstitialLoaded;

    private AdManager() {
    }

    /** Takes the screen's content-ad container (may be null); with no ad it stays hidden. */
    static void attach(Activity activity, LinearLayout container) {
        contentAdLayout = new WeakReference<>(container);
        refresh();
    }

    /** Shows the latest content ad: there is none, so the container is hidden. */
    static void refresh() {
        LinearLayout container = contentAdLayout.get();
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Asks for the next interstitial: no ad arrives, so none is loaded. */
    static void loadNextAd() {
        interstitialLoaded = false;
    }

    static boolean isInterstitialLoaded() {
        return interstitialLoaded;
    }

    /** When an action waiting on an interstitial runs: at once, as no ad ever shows. */
    static int getState() {
        return AdState.BEFORE_SHOW;
    }
}
