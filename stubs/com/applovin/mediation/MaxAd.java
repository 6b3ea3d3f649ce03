/* Stand-in for AppLovin's MaxAd, an ad service that is not rebuilt here: the ad a callback is about. */
package com.applovin.mediation;

public interface MaxAd {
}
