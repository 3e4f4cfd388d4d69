/*
 * Signs a person in by email and password, or asks for a password reset, both through the host
 * AuthActivity. newInstance stores an optional email in the fragment's arguments, and
 * onViewCreated copies it into the email field each time the view is built. Two debounced buttons
 * then read the fields at click time and forward them.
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
 * Email and password sign-in, with the password reset for the typed email. It is shown under the
 * tag "performance_sign_in_fragment_tag".
 */
public class SignInFragment extends Fragment {

    public EditText emailInput;
    public EditText passwordInput;

    /**
     * The email, when not null, fills the email field.
     */
    public static SignInFragment newInstance(String email) {
        // The email is kept in the arguments rather than in a field because the framework restores
        // arguments when it recreates the fragment, so the prefill survives a configuration
        // change.
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResIdsI.signInLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        emailInput = view.findViewById(ResourceIds.emailInput);
        passwordInput = view.findViewById(ResourceIds.passwordInput);

        // The arguments are null when the fragment was made with the constructor instead of
        // newInstance; the field then keeps its layout text.
        String email = getArguments() != null ? getArguments().getString("email") : null;
        if (email != null) {
            emailInput.setText(email);
        }

        // Each button gets its own binder, so a tap on one does not block the other within the
        // debounce window.
        new ViewClickBinder(view.findViewById(ResourceIds.signInButton), true).bind(this::onSignInClick);
        new ViewClickBinder(view.findViewById(ResourceIds.forgotPasswordButton), true).bind(
                this::onForgotPasswordClick);
    }

    public final boolean onSignInClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).signInWithEmailPassword(4, emailInput.getText().toString(),
                    passwordInput.getText().toString());
        }
        return false;
    }

    /**
     * Uses whatever the email field holds at click time, which may differ from the prefilled
     * email.
     */
    public final boolean onForgotPasswordClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).resetPassword(emailInput.getText().toString());
        }
        return false;
    }
}
