/*
 * Stand-in for androidx multidex's MultiDexApplication (served only as an AAR): a plain
 * Application, as MultiDex.install has nothing to do here.
 */
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
