/*
 * Stand-in for AppLovin's interstitial, an ad service that is not rebuilt here: no network, and
 * nothing drawn. A load is answered on the main thread, filled, unless a test has put the ad unit
 * id in failingAdUnits. showAd reports the ad displayed, then hidden, on the main thread after it
 * has returned, and it is no longer ready.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MaxInterstitialAd implements MaxAd {
    /** Set by tests only: the ad unit ids whose loads fail. */
    public static final Set<String> failingAdUnits = new HashSet<>();
    /** The ad unit id of each ad shown, in order, for tests to read. */
    public static final List<String> shown = new ArrayList<>();

    private final String adUnitId;
    private MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failingAdUnits.contains(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, new MaxError() { });
            } else {
                ready = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
        shown.add(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onAdDisplayed(this);
            listener.onAdHidden(this);
        });
    }

    /** A destroyed ad reports nothing more. */
    public void destroy() {
        ready = false;
        listener = null;
    }
}
