package com.valdedor.bara;

/**
 * When an action waiting on an interstitial runs, relative to the ad.
 */
class AdState {
    /** Run the action before the ad shows. */
    static final int BEFORE_SHOW = 0;
    /** Run the action right after the ad shows. */
    static final int AFTER_SHOW = 1;
    /** Run the action when the ad is closed. */
    static final int ON_CLOSE = 2;
    /** Run the action when the ad is closed or fails. */
    static final int ON_CLOSE_OR_FAIL = 3;
}
