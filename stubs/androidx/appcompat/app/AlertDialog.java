/*
 * Stand-in for AppCompat's AlertDialog (AppCompat is served only as AARs): its Builder is the
 * platform's AlertDialog.Builder.
 */
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
