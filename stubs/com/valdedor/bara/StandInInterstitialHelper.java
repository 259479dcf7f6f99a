// Plain stand-in for the ad network: it never shows an ad. An interstitial helper whose ad is
// never loaded, so show() runs the waiting action at once.
package com.valdedor.bara;

import android.app.Activity;

/**
 * Interstitial helper over the stand-in AdManager.
 */
public class StandInInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected int getState() {
        return AdManager.getState();
    }

    @Override
    protected boolean canShow(Activity activity) {
        return isEnabled && isLoaded();
    }

    @Override
    protected boolean isLoaded() {
        return AdManager.isInterstitialLoaded();
    }

    @Override
    protected void load() {
        AdManager.loadNextAd();
    }

    @Override
    protected boolean showNow(Activity activity) {
        return canShow(activity);
    }
}
