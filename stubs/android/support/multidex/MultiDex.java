/*
 * Stand-in for the support library's multidex (served only as an AAR). The JVM under Robolectric
 * loads every class itself, as the platform does from API 21 on, so install has nothing to do.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    public static void install(Context context) {
    }
}
