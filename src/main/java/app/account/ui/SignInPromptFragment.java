/*
 * Shows the sign-in choices: five third-party provider flows started through the host
 * AuthActivity, and an email sign-in that adds SignInFragment on top. Back removes the prompt.
 * When its view is destroyed and neither the sign-in nor the register fragment is present, the
 * host MainActivity is told that the prompt closed. The layout is rebuilt in place on an
 * orientation change. A sticky ProfileEvent of type 2 closes the prompt while it is registered on
 * EventBus, between onResume and onStop.
 */
package app.account.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.helpers.ViewClickBinder;
import app.resources.ResIdsI;
import app.resources.ResourceAnimations;
import app.resources.ResourceIds;

import com.norvotix.activities.AuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.ProfileEvent;

/**
 * Prompt fragment that lists the available sign-in options.
 */
public class SignInPromptFragment extends Fragment {

    /**
     * -1 until onViewCreated reads the current orientation.
     */
    public int orientation = -1;

    // =========================================
    // LIFECYCLE
    // =========================================

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(ResIdsI.signInPromptLayout, container, false);
        if (AppUtils.isRightToLeft
                (getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        orientation = AppUtils.getOrientation(getActivity());
        setupClickListeners(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check is needed because EventBus throws when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An open SignInFragment or register flow, found by tag, suppresses the closed notice.
        if (getActivity() != null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null
        ) {
            ((MainActivity) getActivity()).onAuthPromptClosed();
        }
    }

    // =========================================
    // SETUP
    // =========================================

    private void setupClickListeners(View view) {
        // The banner, the label and extraOption are hidden on every build, including the rebuild
        // after rotation.
        View banner = view.findViewById(ResourceIds.hiddenBanner);
        banner.setVisibility(View.GONE);

        TextView text = view.findViewById(ResourceIds.hiddenLabel);
        text.setVisibility(View.GONE);

        RelativeLayout backButton = view.findViewById(ResourceIds.backButton);
        backButton.setOnClickListener(this::onBackClick);

        // Handlers are paired by variable name, not by id name: emailOption starts the credential
        // sign-in, registerOption calls startYahooSignIn and skipOption calls startAppleSignIn.
        CardView googleBtn = view.findViewById(ResourceIds.emailOption);
        new ViewClickBinder(googleBtn, true).bind(
                this::onGoogleSignInClick);

        CardView facebookBtn = view.findViewById(ResourceIds.socialOption);
        new ViewClickBinder(facebookBtn, true).bind(
                this::onFacebookSignInClick);

        CardView microsoftBtn = view.findViewById(ResourceIds.thirdPartyOption);
        new ViewClickBinder(microsoftBtn, true).bind(
                this::onMicrosoftSignInClick);

        CardView yahooBtn = view.findViewById(ResourceIds.registerOption);
        new ViewClickBinder(yahooBtn, true).bind(
                this::onYahooSignInClick);

        CardView extraBtn = view.findViewById(ResourceIds.extraOption);
        extraBtn.setVisibility(View.GONE);

        CardView appleBtn = view.findViewById(ResourceIds.skipOption);
        new ViewClickBinder(appleBtn, true).bind(
                this::onAppleSignInClick);

        View signInButton = view.findViewById(ResourceIds.signInOption);
        new ViewClickBinder(signInButton, true).bind(
                this::onEmailSignInClick);
    }

    // =========================================
    // NAVIGATION HELPERS
    // =========================================

    private void navigateBack() {
        AppUtils.removeFragment(getActivity(), this);
    }

    // =========================================
    // CLICK HANDLERS
    // =========================================

    private void onBackClick(View existingView) {
        navigateBack();
    }

    private boolean onGoogleSignInClick(View existingView) {
        // Every provider start passes 4. The credential sign-in passes false here, where the
        // register prompt passes true.
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).startGoogleCredentialSignIn(4, false);
        }
        return false;
    }

    private boolean onFacebookSignInClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).startFacebookSignIn(4);
        }
        return false;
    }

    private boolean onMicrosoftSignInClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).startMicrosoftSignIn(4);
        }
        return false;
    }

    public final boolean onYahooSignInClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).startYahooSignIn(4);
        }

        return false;
    }

    public final boolean onAppleSignInClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).startAppleSignIn(4);
        }

        return false;
    }

    public final boolean onEmailSignInClick(View existingView) {
        openSignInFragment();

        return false;
    }

    public void openSignInFragment() {
        // Skipped while detached or finishing, when committing a transaction could fail.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(ResourceAnimations.enterAnimation,
                ResourceAnimations.exitAnimation);

        // Added on top with a null argument to newInstance, under the sign-in tag that both
        // prompts check in onDestroyView.
        fragmentTransaction.
                add
                        (ResourceIds.fragmentContainer,
                                SignInFragment.newInstance(null),
                                "performance_sign_in_fragment_tag")

                .commit();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Clears the root's children, inflates a fresh layout into it and rebinds the listeners. A
        // NullPointerException during this is swallowed.
        if (orientation != newConfig.orientation) {
            try {
                final ViewGroup view = (ViewGroup) getView();
                if (view != null && getActivity() != null) {
                    view.removeAllViewsInLayout();
                    final View newView = onCreateView(getActivity().getLayoutInflater(), view, null);
                    if (newView != null) {
                        setupClickListeners(newView);
                        view.addView(newView);
                    }
                }
            } catch (NullPointerException exception) {
            }

            // Updated even if the rebuild threw.
            orientation = newConfig.orientation;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileEvent event) {
        // A type-2 event closes the prompt; because the subscription is sticky, one posted earlier
        // is delivered on registration.
        if (event != null && event.getType() == 2) {
            AppUtils.closeFragment(getActivity(), this, false);
        }
    }
}
