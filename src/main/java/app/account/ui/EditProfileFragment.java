/*
 * Shows the profile's avatar and opens the avatar camera over this screen. onViewCreated binds the
 * views and loads the avatar through updateAvatar, which reads big.png from the app's files
 * directory on every call. PhotoFragment finds this fragment by its tag and calls updateAvatar
 * again after it writes a new big.png. The back button closes the fragment through AppUtils, and
 * the photo button adds AvatarCameraFragment on top, using the shared enter and exit animations.
 */
package app.account.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.helpers.ViewClickBinder;
import app.resources.ResIdsI;
import app.resources.ResourceAnimations;
import app.resources.ResourceDrawables;
import app.resources.ResourceIds;

import com.norvotix.utils.AppUtils;

import java.io.File;

/**
 * Edit screen of the profile: shows the avatar (big.png in the files directory, or the default)
 * and opens the avatar camera. It is shown under the tag "performance_edit_profile_fragment_tag".
 */
public class EditProfileFragment extends Fragment {

    /**
     * Null until onViewCreated runs, which is why updateAvatar checks it before use.
     */
    public ImageView avatarImage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(ResIdsI.editProfileLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        avatarImage = view.findViewById(ResourceIds.avatarImage);
        updateAvatar();

        RelativeLayout backButton = view.findViewById(ResourceIds.backButton);
        // A plain listener rather than a ViewClickBinder, so this button has no debounce.
        backButton.setOnClickListener(existingView -> AppUtils.closeFragment(getActivity(), this));

        new ViewClickBinder(view.findViewById(ResourceIds.takePhotoButton), true).bind(this::onTakePhotoClick);
    }

    /**
     * Shows big.png when it exists, the default avatar otherwise. Does nothing while detached.
     */
    public void updateAvatar() {
        if (getActivity() == null || avatarImage == null) {
            return;
        }
        // The path is rebuilt and the file decoded on each call, so a big.png written since the
        // last call is picked up and no cached bitmap goes stale.
        File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
        if (file.exists()) {
            avatarImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            avatarImage.setImageResource(ResourceDrawables.defaultAvatar);
        }
    }

    /**
     * The camera is added over this screen; it refreshes the avatar here when it closes.
     */
    public final boolean onTakePhotoClick(View existingView) {
        // With no activity there is no fragment manager to use, and a finishing activity is going
        // away, so the click is dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        }
        // add, not replace, keeps this fragment and its avatarImage alive underneath, so
        // updateAvatar still has a view to update when a new photo is kept.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(ResourceAnimations.enterAnimation,
                ResourceAnimations.exitAnimation);
        fragmentTransaction
                .add(ResourceIds.fragmentContainer, new AvatarCameraFragment(), "performance_avatar_camera_fragment_tag")
                .commit();
        return false;
    }
}
