/*
 * Installs MultiDex and starts the AppLovin SDK when the process starts, then constructs an
 * AppOpenManager with this application.
 */
package com.ellanix.nightsleepsounds;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

public class MyApplication extends MultiDexApplication {
    /**
     * Empty callback: the application ignores the configuration that initialization reports.
     */
    private static void handleSdkConfiguration(AppLovinSdkConfiguration configuration)
    {
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext( base );
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        androidx.multidex.MultiDex.install(this);
        AppLovinSdk.initializeSdk( this, MyApplication::handleSdkConfiguration );
        new AppOpenManager(this);
    }
}
