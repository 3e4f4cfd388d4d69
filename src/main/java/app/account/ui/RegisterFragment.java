/*
 * Collects an email and a password and, on the debounced register button, passes both as typed to
 * the host AuthActivity's signInWithEmailAndPassword. The two fields are bound in onViewCreated,
 * before any click can reach onRegisterClick.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.helpers.ViewClickBinder;
import app.resources.ResIdsI;
import app.resources.ResourceIds;

import com.norvotix.activities.AuthActivity;

/**
 * Sign-up with email and password, through the server check of
 * AuthActivity.signInWithEmailAndPassword. It is shown under the tag
 * "performance_register_fragment_tag".
 */
public class RegisterFragment extends Fragment {

    public EditText emailInput;
    public EditText passwordInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResIdsI.registerLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        emailInput = view.findViewById(ResourceIds.emailInput);
        passwordInput = view.findViewById(ResourceIds.passwordInput);
        new ViewClickBinder(view.findViewById(ResourceIds.registerButton), true).bind(this::onRegisterClick);
    }

    /**
     * The host must be an AuthActivity, or the cast fails. Nothing is trimmed or checked here, and
     * with no activity the click is ignored.
     */
    public final boolean onRegisterClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).signInWithEmailAndPassword(emailInput.getText().toString(),
                    passwordInput.getText().toString());
        }
        return false;
    }
}
