/*
 * Closes the camera fragment when the permission dialog reports a denial, by sending
 * onPermissionDenied to AvatarCameraFragment.dismissCamera.
 */
package app.account.ui;

import dialogs.AlertDialogHelper;

public class CameraPermissionListener implements AlertDialogHelper.PermissionDialogListener {

    public final AvatarCameraFragment fragment;

    public CameraPermissionListener(AvatarCameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPermissionDenied() {
        AvatarCameraFragment.dismissCamera(fragment);
    }
}
