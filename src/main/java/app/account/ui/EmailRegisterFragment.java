/*
 * Collects an email and, on the debounced register button, passes the typed text to the host
 * AuthActivity's startEmailLinkSignIn. The field is bound in onViewCreated, so the click handler
 * relies on the view having been created first.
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
 * Sign-up by a link sent to the email (AuthActivity.startEmailLinkSignIn). It is shown under the
 * tag "performance_register_fragment_tag".
 */
public class EmailRegisterFragment extends Fragment {

    public EditText emailInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResIdsI.emailRegisterLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        emailInput = view.findViewById(ResourceIds.emailInput);
        new ViewClickBinder(view.findViewById(ResourceIds.registerButton), true).bind(this::onSendLinkClick);
    }

    /**
     * The host must be an AuthActivity, or the cast fails. The text is passed on untrimmed and
     * unchecked, so any validation is left to startEmailLinkSignIn. With no activity, the click
     * does nothing.
     */
    public final boolean onSendLinkClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).startEmailLinkSignIn(emailInput.getText().toString());
        }
        return false;
    }
}
