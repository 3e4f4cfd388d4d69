/*
 * Displays a photo and, when the person keeps it, turns it into the stored avatar. The caller sets
 * source through setSource before the view is created, and both onViewCreated and onKeepClick
 * branch on it; only source 1 loads or writes anything. Keeping re-encodes avatar.jpg as big.png.
 * It then finds the edit and profile screens by their tags, asks each one to reload, and closes
 * this fragment.
 */
package app.account.ui;

import android.graphics.Bitmap;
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

import app.helpers.ViewClickBinder;
import app.resources.ResIdsI;
import app.resources.ResourceIds;

import com.norvotix.utils.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows a photo and lets the person keep it as the avatar. Source 1 is the camera's photo,
 * avatar.jpg in the files directory; keeping it writes big.png, the avatar the profile and the edit
 * screen read. It is shown under the tag "performance_show_photo_fragment_tag".
 */
public class PhotoFragment extends Fragment {

    /**
     * Any value other than 1 leaves the image empty and writes nothing, although the keep button
     * still refreshes the other screens and closes.
     */
    public int source;

    public void setSource(int source) {
        this.source = source;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResIdsI.photoLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (source == 1) {
            ImageView photoImage = view.findViewById(ResourceIds.photoImage);
            photoImage.setImageBitmap(BitmapFactory.decodeFile(getPhotoPath()));
        }

        RelativeLayout backButton = view.findViewById(ResourceIds.backButton);
        backButton.setOnClickListener(existingView -> AppUtils.closeFragment(getActivity(), this));

        new ViewClickBinder(view.findViewById(ResourceIds.keepButton), true).bind(this::onKeepClick);
    }

    private String getPhotoPath() {
        // Called only while attached, since it reads the activity's files directory.
        return getActivity().getFilesDir().getAbsolutePath() + "/avatar.jpg";
    }

    /**
     * Writes the photo as big.png, refreshes the edit screen and the profile, and closes.
     */
    public final boolean onKeepClick(View existingView) {
        if (getActivity() == null) {
            return false;
        }
        if (source == 1) {
            Bitmap bitmap = BitmapFactory.decodeFile(getPhotoPath());
            // PNG is lossless, so the quality value 100 does not change the output;
            // try-with-resources closes the stream even when writing fails.
            try (OutputStream out = new FileOutputStream(getActivity().getFilesDir().getAbsolutePath() + "/big.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A failed write is only logged. The refresh and close below still run, so the
                // screens reload whatever big.png already holds.
                e.printStackTrace();
            }
        }

        // Each screen is looked up by the tag it was added under and skipped when absent, so
        // keeping works whichever of the two is open.
        Fragment editProfile = getActivity().getSupportFragmentManager()
                .findFragmentByTag("performance_edit_profile_fragment_tag");
        if (editProfile != null) {
            ((EditProfileFragment) editProfile).updateAvatar();
        }
        Fragment profile = getActivity().getSupportFragmentManager()
                .findFragmentByTag("performance_profile_fragment_tag");
        if (profile != null) {
            ((ProfileFragment) profile).refreshProfile();
        }

        // Closing comes last so the refreshes above run while getActivity() is still non-null.
        AppUtils.closeFragment(getActivity(), this);
        return false;
    }
}
