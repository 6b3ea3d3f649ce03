/*
 * Stand-in for AppLovin's app-open ad, an ad service that is not rebuilt here: it loads and shows
 * as the interstitial's stand-in does.
 */
package com.applovin.mediation.ads;

import android.content.Context;

public class MaxAppOpenAd extends MaxInterstitialAd {

    public MaxAppOpenAd(String adUnitId, Context context) {
        super(adUnitId, context);
    }
}
