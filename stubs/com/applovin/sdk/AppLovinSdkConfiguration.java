/*
 * Stand-in for the AppLovin SDK's configuration, an ad service that is not rebuilt here: it
 * carries nothing, as the app's callbacks read nothing from it.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
