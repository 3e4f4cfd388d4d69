/*
 * Shows the signed-in user's profile from stored preferences and wires the rows for sign-out,
 * profile editing, account setup, email change and support. setupViews fills in the names, email,
 * provider icon and avatar. A custom avatar is big.png in the files directory; when that file is
 * absent a default image is shown. The setup, hint, change-email and support rows are bound only
 * while the host reports that post-login setup is needed. refreshProfile re-reads the same
 * preferences and file after the account row reloads the user, and hides the setup rows once setup
 * is done. The host activity is cast to both AuthActivity and MainActivity, so it must be an
 * instance of both.
 */
package app.account.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.helpers.ViewClickBinder;
import app.resources.ResIdsI;
import app.resources.ResourceAnimations;
import app.resources.ResourceDrawables;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.norvotix.activities.AuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;

import dialogs.ConfirmDialog;
import events.ProfileEvent;

public class ProfileFragment extends Fragment {

    /**
     * Set in setupViews and reused by refreshProfile, which therefore needs the view to exist.
     */
    public ImageView photoView;

    public ImageView photoEditIcon;
    public TextView nameView;
    public TextView usernameView;
    public LinearLayout accountLayout;
    /**
     * Stays null when setup is not needed, because setupViews returns before finding it;
     * refreshProfile checks for that.
     */
    public LinearLayout secondaryLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResIdsI.profileLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupViews(view);
    }

    private void setupViews(@NonNull View view) {
        ImageView avatarIcon = view.findViewById(ResourceIds.typeIconOne);
        photoView = view.findViewById(ResourceIds.avatarView);
        photoEditIcon = view.findViewById(ResourceIds.editAvatarIcon);
        nameView = view.findViewById(ResourceIds.nameText);
        usernameView = view.findViewById(ResourceIds.usernameText);
        ImageView authIcon = view.findViewById(ResourceIds.typeIconTwo);
        TextView emailText = view.findViewById(ResourceIds.emailText);

        final String displayName = AppPreferences.getDisplayName(getActivity());
        final String userName = AppPreferences.getUserName(getActivity());
        final String email = AppPreferences.getEmail(getActivity());

        // The edit icon is shown only when a custom avatar file exists.
        final File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
            photoView.setImageBitmap(bitmap);
            photoEditIcon.setVisibility(View.VISIBLE);
        } else {
            photoView.setImageResource(ResourceDrawables.defaultAvatar);
            photoEditIcon.setVisibility(View.GONE);
        }
        // Each stored value must be non-null, because isEmpty is called on it directly.
        if (displayName.isEmpty()) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setText(displayName);
        }

        // An empty username is passed to AppUtils.onUserNameMissing, and the username view keeps
        // its layout text.
        if (userName.isEmpty()) {
            AppUtils.onUserNameMissing(getActivity());
        } else {
            usernameView.setText("@" + userName);
        }
        if (email.isEmpty()) {
            emailText.setVisibility(View.GONE);
        } else {
            emailText.setText(email);
        }

        // The provider icon goes to the first icon slot only when a display name exists and the
        // email is empty; otherwise it goes to the second slot. Example: a display name with an
        // empty email puts it on typeIconOne, and a display name with an email puts it on
        // typeIconTwo.
        if (!displayName.isEmpty() && email.isEmpty()) {
            avatarIcon.setImageResource(getAvatarIconRes());
        } else {
            authIcon.setImageResource(getAvatarIconRes());
        }

        LinearLayout logoutButton = view.findViewById(ResourceIds.logoutRow);
        // Logout first asks for confirmation. Only onConfirm signs out, and it passes false to
        // signOutFirebase.
        new ViewClickBinder(logoutButton, true).bind(new ViewClickBinder.ClickListener() {
            @Override
            public boolean onClick(View existingView) {
                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.show(
                        getResources().getString(ResourceIds2.logoutTitle),
                        getResources().getString(ResourceIds2.logoutMessage),
                        getResources().getString(ResourceIds2.logoutPositive),
                        getResources().getString(ResourceIds2.logoutNegative),
                        false);
                dialog.setListener(new ConfirmDialog.Listener() {
                    @Override
                    public boolean onConfirm() {
                        if (getActivity() != null) {
                            ((AuthActivity) getActivity()).signOutFirebase(false);
                        }
                        return false;
                    }

                    @Override
                    public boolean onCancel() {
                        return false;
                    }
                });

                return false;
            }
        });

        LinearLayout editButton = view.findViewById(ResourceIds.editProfileRow);
        new ViewClickBinder(editButton, true).bind(new ViewClickBinder.ClickListener() {
            @Override
            public boolean onClick(View existingView) {

                if (getActivity() != null) {

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.setCustomAnimations(ResourceAnimations.enterAnimation,
                            ResourceAnimations.exitAnimation);

                    // Added under the tag that AvatarCameraFragment later looks up to refresh the
                    // avatar. add keeps this fragment underneath instead of replacing it.
                    fragmentTransaction.add
                                            (ResourceIds.fragmentContainer,
                                                    new EditProfileFragment(), "performance_edit_profile_fragment_tag")
                                    .commit();

                    // The host is told that the edit screen opened 200 ms later, and only if the
                    // fragment is still attached by then.
                    new Handler().postDelayed(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         if (getActivity() != null) {
                                                             ((MainActivity) getActivity()).onEditProfileOpened();
                                                         }
                                                     }
                                                 },
                            200L);
                }
                return false;
            }
        });

        accountLayout = view.findViewById(ResourceIds.accountRow);

        // Everything after this return runs only while setup is needed. Otherwise the hint,
        // change-email and support rows get no click handlers and keep their layout visibility.
        if (getActivity() == null || !((AuthActivity) getActivity()).needsPostLoginSetup()) {
            accountLayout.setVisibility(View.GONE);
            return;
        }

        accountLayout.setVisibility(View.VISIBLE);
        new ViewClickBinder(accountLayout, true).bind(new ViewClickBinder.ClickListener() {
            @Override
            public boolean onClick(View existingView) {

                if (getActivity() != null && (((AuthActivity) getActivity()).isUserSignedIn())) {

                    FirebaseUser user = ((AuthActivity) getActivity()).getCurrentUser();
                    if (user != null) {
                        // refreshProfile runs whether the reload succeeded or failed, since the
                        // task result is not checked.
                        user.reload().addOnCompleteListener(new OnCompleteListener() {

                            @Override
                            public void onComplete(@NonNull Task task) {
                                refreshProfile();
                            }
                        });
                    }
                }

                return false;
            }
        });

        secondaryLayout = view.findViewById(ResourceIds.secondaryRow);
        secondaryLayout.setVisibility(View.VISIBLE);

        TextView info = view.findViewById(ResourceIds.secondaryText);
        // The hint text joins two string resources with a newline.
        info.setText(getResources().getString(ResourceIds2.profileHintLine1) + "\n" + getResources().getString(ResourceIds2.profileHintLine2));

        LinearLayout changeEmailButton = view.findViewById(ResourceIds.changeEmailRow);
        new ViewClickBinder(changeEmailButton, true).bind(new ViewClickBinder.ClickListener() {
            @Override
            public boolean onClick(View existingView) {
                // Uses the email read when the view was built, not a value re-read at click time.
                if (getActivity() != null) {
                    ((AuthActivity) getActivity()).sendSignInLinkToEmail(email, true, true);
                }
                return false;
            }
        });

        LinearLayout contactSupportButton = view.findViewById(ResourceIds.supportRow);
        new ViewClickBinder(contactSupportButton, true).bind(new ViewClickBinder.ClickListener() {
            @Override
            public boolean onClick(View existingView) {
                // Support is handled by posting a ProfileEvent of type 12 on the default EventBus.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ProfileEvent(12));
                return false;
            }
        });

    }

    /**
     * Unlike setupViews, an empty display name is written as empty text rather than hiding the
     * view. The setup rows are only ever hidden here, never shown again.
     */
    public void refreshProfile() {
        if (getActivity() == null) {
            return;
        }

        nameView.setText(AppPreferences.getDisplayName(getActivity()));

        String userName = AppPreferences.getUserName(getActivity());
        if (!userName.isEmpty()) {
            usernameView.setText("@" + userName);
        }

        File file = new File(getActivity().getFilesDir().getAbsolutePath() + "/big.png");
        if (file.exists()) {
            photoView.setImageBitmap(
                    BitmapFactory.decodeFile(getActivity().getFilesDir().getAbsolutePath() + "/big.png"));
            photoEditIcon.setVisibility(View.VISIBLE);
        } else {
            photoView.setImageResource(ResourceDrawables.defaultAvatar);
            photoEditIcon.setVisibility(View.GONE);
        }

        // Once the host no longer needs setup, both setup rows are hidden. Their null checks cover
        // the case where setupViews returned early.
        if (getActivity() != null && !(((AuthActivity) getActivity()).needsPostLoginSetup())) {
            if (accountLayout != null) {
                accountLayout.setVisibility(View.GONE);
            }

            if (secondaryLayout != null) {
                secondaryLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the stored sign-in provider code 1 to 7 onto its matching icon, so code 4 yields
     * avatarIcon4. Any other code returns -1.
     */
    public final int getAvatarIconRes() {
        switch (AppPreferences.getSignInProvider(getActivity())) {
            case 1:
                return ResourceDrawables.avatarIcon1;
            case 2:
                return ResourceDrawables.avatarIcon2;
            case 3:
                return ResourceDrawables.avatarIcon3;
            case 4:
                return ResourceDrawables.avatarIcon4;
            case 5:
                return ResourceDrawables.avatarIcon5;
            case 6:
                return ResourceDrawables.avatarIcon6;
            case 7:
                return ResourceDrawables.avatarIcon7;
            default:
                return -1;
        }
    }

}
