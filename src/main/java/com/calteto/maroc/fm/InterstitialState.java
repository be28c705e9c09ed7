package com.calteto.maroc.fm;

/**
 * When an interstitial helper runs its pending action.
 */
public final class InterstitialState {
    public static final int BEFORE_SHOW = 1;
    public static final int AFTER_SHOW = 2;
    public static final int ON_PAUSE = 3;
    public static final int ON_PAUSE_OR_RESUME = 4;

    private InterstitialState() {
    }
}
