/* Stand-in for AppLovin's MaxError, an ad service that is not rebuilt here: why a load failed. */
package com.applovin.mediation;

public interface MaxError {
}
