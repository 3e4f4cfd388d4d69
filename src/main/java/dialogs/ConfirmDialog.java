package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A question with a positive and a negative button. The listener is read when a button is pressed,
 * so it may be set after show.
 */
public class ConfirmDialog {

    private final Context context;
    private Listener listener;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows the dialog. With mustAnswer true (the callers pass it where both buttons continue a
     * flow) the dialog closes only through its buttons; otherwise back or a touch outside also
     * close it, calling neither listener method.
     */
    public void show(String title, String message, String positive, String negative, boolean mustAnswer) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(!mustAnswer)
                .setPositiveButton(positive, (dialog, which) -> {
                    if (listener != null) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(negative, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The returned values are not used; every caller returns false.
     */
    public interface Listener {
        boolean onConfirm();

        boolean onCancel();
    }
}
