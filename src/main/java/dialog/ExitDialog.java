package dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.ellanix.nightsleepsounds.R;

/**
 * Asks whether to leave the app: yes finishes the activity, no only closes the dialog.
 */
public class ExitDialog extends AlertDialog {

    public ExitDialog(final Activity activity) {
        super(activity);
        setMessage(activity.getString(R.string.exitMessage));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.exitYes), (dialog, which) -> activity.finish());
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.exitNo), (OnClickListener) null);
    }
}
