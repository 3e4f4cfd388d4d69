/*
 * Shows a front-camera preview, saves one photo to the app's private files directory and then
 * returns to the profile-editing screen. onViewCreated binds the views and then either starts the
 * camera or asks for the camera permission. onPermissionResult starts the camera when permission
 * is granted; otherwise it shows a dialog or leaves. startCamera stores the provider future in
 * cameraFuture, and its listener reads that future back to bind the preview, analysis and capture
 * use cases. After a photo is saved, PhotoFragment is added and returnToEditProfile removes this
 * fragment and asks the tagged EditProfileFragment to refresh its avatar; the back button and the
 * back key leave the same way.
 */
package app.account.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources.ResIdsI;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.norvotix.utils.AppUtils;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import dialogs.AlertDialogHelper;

/**
 * Fragment that shows camera preview and captures an avatar photo.
 * <p>
 * Flow:
 * 1) Check camera permission
 * 2) If granted -> start camera preview
 * 3) If denied -> request permission using the Activity Result API (ActivityResultContracts)
 * 4) On capture -> save image, open PhotoFragment and return to EditProfileFragment
 */
public class AvatarCameraFragment extends Fragment {

    /**
     * Set to null in onDestroyView; bindCameraUseCases reads it to attach the preview surface, so
     * it must still be set when the provider arrives.
     */
    public PreviewView previewView;
    public ImageView captureButton;
    /**
     * Pending camera provider future. startCamera sets it, its listener reads it back through
     * getCameraFuture, and onDestroyView cancels and clears it.
     */
    public ListenableFuture cameraFuture;

    // =========================================
    // LIFECYCLE
    // =========================================

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(ResIdsI.avatarCameraLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views must be bound first, because startCamera uses captureButton and the later bind
        // step uses previewView.
        bindViews(view);

        if (hasCameraPermission()) {
            startCamera();

        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so the root view asks for focus again; the key listener only
        // receives keys while that view holds focus.
        setupBackKeyListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After the future is cancelled and cleared and previewView is dropped, a provider
        // listener that runs later reads null. The NullPointerException that follows is caught in
        // startCamera's listener.
        Future future = cameraFuture;
        if (future != null) {
            future.cancel(true);
            cameraFuture = null;
        }
        previewView = null;
    }

    // =========================================
    // SETUP
    // =========================================

    private void bindViews(@NonNull View view) {
        previewView = view.findViewById(ResourceIds.cameraPreview);
        captureButton = view.findViewById(ResourceIds.captureButtonId);

        RelativeLayout backButton = view.findViewById(ResourceIds.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The on-screen back button and the system back key both leave through
                // returnToEditProfile without capturing a photo.
                dismissCamera(AvatarCameraFragment.this);
            }
        });

    }

    // =========================================
    // SYSTEM BACK BUTTON
    // =========================================

    public void setupBackKeyListener() {
        if (getView() == null) {
            return;
        }

        // The view must be focusable and focused, or setOnKeyListener receives no key events.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Only the key-up of BACK is consumed. The key-down of BACK and every other key
                // return false, so default handling still sees them.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismissCamera(AvatarCameraFragment.this);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
    }


    // =========================================
    // CAMERA (CameraX)
    // =========================================

    private void startCamera() {
        // getActivity is null once the fragment is detached, and both the provider lookup and the
        // main executor need a context.
        if (getActivity() == null) {
            return;
        }

        // startCamera is the only place that makes the capture button visible, so on the denied
        // path it keeps the visibility set in the layout.
        captureButton.setVisibility(View.VISIBLE);

        cameraFuture = ProcessCameraProvider.getInstance(getActivity());
        // The listener runs on the main executor only after the future completes, so get() inside
        // it returns at once instead of blocking the main thread.
        cameraFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider =
                            (ProcessCameraProvider) getCameraFuture(AvatarCameraFragment.this).get();

                    // Any NullPointerException thrown while binding, for example from a cleared
                    // previewView, is caught by the handler below.
                    onCameraProviderReady(AvatarCameraFragment.this, cameraProvider);

                } catch (ExecutionException | InterruptedException | NullPointerException e) {
                    // Failures are only printed, and the preview then stays blank.
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(getActivity()));
    }

    public final void bindCameraUseCases(ProcessCameraProvider cameraProvider) {
        if (getActivity() == null) return;

        // The target rotation is read once, when the use cases are bound.
        ImageCapture imageCapture = new ImageCapture.Builder()
                .setTargetRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation())
                .build();

        // Capture button -> save photo and open preview
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) return;

                // Every capture targets the same path, avatar.jpg in the app's files directory.
                File photoFile = new File(getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg");
                ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();

                imageCapture.takePicture(
                        outputOptions,
                        ContextCompat.getMainExecutor(getActivity()),
                        new ImageCapture.OnImageSavedCallback() {
                            // A failed capture does nothing here: the camera stays open and no
                            // fragment is added.
                            @Override
                            public void onError(@NonNull ImageCaptureException exception) {
                            }

                            @Override
                            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {

                                FragmentTransaction fragmentTransaction =
                                        getActivity().getSupportFragmentManager().beginTransaction();

                                // Show the saved photo
                                PhotoFragment fragment = new PhotoFragment();
                                fragment.setSource(1);

                                // No transition animations. commitAllowingStateLoss lets the add
                                // go through even after the activity saved its state, though that
                                // change may then be absent after a restore.
                                fragmentTransaction.setCustomAnimations(0, 0);
                                fragmentTransaction
                                        .add(ResourceIds.fragmentContainer, fragment, "performance_show_photo_fragment_tag")
                                        .commitAllowingStateLoss();

                                // The photo fragment is added first. This fragment then leaves the
                                // same way as back, which also calls
                                // EditProfileFragment.updateAvatar.
                                dismissCamera(AvatarCameraFragment.this);
                            }
                        }
                );
            }
        });

        // CameraX use cases
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Three use cases are built: analysis that keeps only the latest frame, capture, and a
        // plain preview.
        Preview preview = new Preview.Builder().build();

        // Only a front-facing lens is selected.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // All three use cases are bound to this fragment's lifecycle, so CameraX opens and closes
        // the camera as the fragment starts and stops.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, imageCapture, preview);
    }

    // =========================================
    // PERMISSIONS (Activity Result API)
    // =========================================

    public final boolean hasCameraPermission() {
        // Returns false while detached, so onViewCreated then takes the request path.
        return getActivity() != null
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final void requestCameraPermission() {
        // The launcher is registered and launched in one step, and the result is delivered to
        // onPermissionResult.
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted ->
                onPermissionResult(isGranted))
                .launch(Manifest.permission.CAMERA);
    }

    public final void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            startCamera();
        } else {
            final boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            // If a denial comes with no rationale to show, a dialog is opened whose denial
            // callback closes the camera through CameraPermissionListener. If a rationale would be
            // shown, the fragment goes straight back to the edit screen.
            if (!showRationale) {
                AlertDialogHelper dialog = new AlertDialogHelper();
                dialog.setPermissionListener(new CameraPermissionListener(AvatarCameraFragment.this));
                dialog.showPermissionDialog(
                        getActivity(),
                        getResources().getString(ResourceIds2.cameraRationaleTitle),
                        getResources().getString(ResourceIds2.cameraRationaleMessage));
            } else {
                returnToEditProfile();
            }
        }
    }

    // =========================================
    // NAVIGATION HELPERS
    // =========================================

    /**
     * Closes this fragment and notifies EditProfileFragment to update preview.
     */
    private void returnToEditProfile() {
        if (getActivity() == null) {
            return;
        }

        // This fragment is removed first. EditProfileFragment is then found by the tag that
        // ProfileFragment gave it when adding it.
        AppUtils.removeFragment(getActivity(), this);

        final Fragment editProfileFragment = getActivity().getSupportFragmentManager()
                .findFragmentByTag("performance_edit_profile_fragment_tag");

        // The avatar is refreshed only when that tag is present. The cast assumes the fragment
        // under that tag is an EditProfileFragment.
        if (editProfileFragment != null) {
            ((EditProfileFragment) editProfileFragment).updateAvatar();
        }
    }

    /**
     * These static forwarders let the anonymous listeners reach instance members through an
     * explicit fragment argument.
     */
    public static void onCameraProviderReady(AvatarCameraFragment fragment, ProcessCameraProvider cameraProvider) {
        fragment.bindCameraUseCases(cameraProvider);
    }

    public static ListenableFuture getCameraFuture(AvatarCameraFragment fragment) {
        return fragment.cameraFuture;
    }

    /**
     * Every exit path goes through here, including the denial in the permission dialog.
     */
    public static void dismissCamera(AvatarCameraFragment fragment) {
        fragment.returnToEditProfile();
    }
}
