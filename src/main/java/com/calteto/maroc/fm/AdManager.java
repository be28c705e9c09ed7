package com.calteto.maroc.fm;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad service, which is not rebuilt: it shows no ads and hides the ad area.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public static void refreshAds() {
    }

    public static void onInterstitialDone() {
    }
}
