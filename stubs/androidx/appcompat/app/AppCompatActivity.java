/*
 * Stand-in for AppCompat's AppCompatActivity (AppCompat is served only as AARs): an Activity whose
 * support action bar is the platform's own action bar.
 */
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
