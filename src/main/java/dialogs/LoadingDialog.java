package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

/**
 * A spinner that blocks the screen while a request runs. One instance is reused: show does nothing
 * while it is already showing.
 */
public class LoadingDialog {

    private AlertDialog dialog;

    public void show(Activity activity) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new AlertDialog.Builder(activity)
                .setView(new ProgressBar(activity))
                .setCancelable(false)
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
