package app.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.norvotix.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import app.R;
import testing.TestSupport;

/**
 * The avatar camera, opened from the profile's edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarCameraTest {

    private static final String CAMERA = "performance_avatar_camera_fragment_tag";
    private static final String EDIT = "performance_edit_profile_fragment_tag";
    private static final String PHOTO = "performance_show_photo_fragment_tag";

    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void deniedPermissionShowsTheDialogOrReturnsToTheEditScreen() {
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        MainActivity activity = editScreen("tc.camera.denied@example.com");

        openCameraAndAnswer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("The camera is needed to take your profile photo.", TestSupport.dialogMessage());
        TestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> find(activity, CAMERA) == null);

        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        openCameraAndAnswer(activity, PackageManager.PERMISSION_DENIED);
        TestSupport.waitUntil(() -> find(activity, CAMERA) == null);
        assertTrue(find(activity, EDIT) != null && !TestSupport.dialog().isShowing());
    }

    @Test
    public void grantedPermissionPreviewsCapturesKeepsAndBackCloses() {
        MainActivity activity = editScreen("tc.camera.granted@example.com");
        openCameraAndAnswer(activity, PackageManager.PERMISSION_GRANTED);
        View camera = find(activity, CAMERA).getView();
        TestSupport.waitUntil(() -> camera.findViewById(R.id.cameraPreview).getBackground() instanceof ColorDrawable);
        assertEquals(0xFF808080, ((ColorDrawable) camera.findViewById(R.id.cameraPreview).getBackground()).getColor());

        camera.findViewById(R.id.captureButtonId).performClick();
        TestSupport.waitUntil(() -> find(activity, PHOTO) != null && find(activity, CAMERA) == null);
        assertTrue(new File(application.getFilesDir(), "avatar.jpg").length() > 0);
        View photo = find(activity, PHOTO).getView();
        assertTrue(((ImageView) photo.findViewById(R.id.photoImage)).getDrawable() instanceof BitmapDrawable);

        photo.findViewById(R.id.keepButton).performClick();
        TestSupport.waitUntil(() -> find(activity, PHOTO) == null);
        assertTrue(new File(application.getFilesDir(), "big.png").length() > 0);
        View edit = find(activity, EDIT).getView();
        assertTrue(((ImageView) edit.findViewById(R.id.avatarImage)).getDrawable() instanceof BitmapDrawable);

        // Back on the camera (the key the root view listens for) returns to the edit screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        edit.findViewById(R.id.takePhotoButton).performClick();
        TestSupport.waitUntil(() -> find(activity, CAMERA) != null && find(activity, CAMERA).getView() != null);
        find(activity, CAMERA).getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.waitUntil(() -> find(activity, CAMERA) == null);
    }

    /**
     * A signed-in user's profile with the edit screen open over it.
     */
    private static MainActivity editScreen(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12");
        TestSupport.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        MainActivity activity = TestSupport.startApp();
        activity.findViewById(R.id.editProfileRow).performClick();
        TestSupport.waitUntil(() -> find(activity, EDIT) != null);
        return activity;
    }

    /**
     * Opens the camera from the edit screen and, when the camera asks for the permission, answers
     * as the system's permission screen does.
     */
    private static void openCameraAndAnswer(MainActivity activity, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        find(activity, EDIT).getView().findViewById(R.id.takePhotoButton).performClick();
        TestSupport.waitUntil(() -> find(activity, CAMERA) != null && find(activity, CAMERA).getView() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (result == PackageManager.PERMISSION_GRANTED) {
            assertNull(request);
            return;
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment find(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
