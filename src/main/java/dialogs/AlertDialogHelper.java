package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs with a single OK button. The listeners are read when the dialog closes, so they
 * may be set after the dialog is shown.
 */
public class AlertDialogHelper {

    private OnCloseListener onCloseListener;
    private PermissionDialogListener permissionListener;

    /**
     * Shows the message; closing it in any way calls the close listener.
     */
    public void showMessage(Context context, String title, String message) {
        show(context, title, message, dialog -> {
            if (onCloseListener != null) {
                onCloseListener.onClose();
            }
        });
    }

    /**
     * Explains a permission that was refused for good; closing it in any way tells the permission
     * listener that the permission stays denied.
     */
    public void showPermissionDialog(Context context, String title, String message) {
        show(context, title, message, dialog -> {
            if (permissionListener != null) {
                permissionListener.onPermissionDenied();
            }
        });
    }

    private static void show(Context context, String title, String message, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setPermissionListener(PermissionDialogListener permissionListener) {
        this.permissionListener = permissionListener;
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface PermissionDialogListener {
        void onPermissionDenied();
    }
}
