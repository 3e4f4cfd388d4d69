/*
 * Shows the register choices: a credential sign-in, RegisterFragment and EmailRegisterFragment,
 * plus terms text with tappable links. Each choice either calls the host AuthActivity or adds a
 * fragment on top under the shared register tag, while back removes this prompt. When the
 * orientation changes, the layout is rebuilt in place. A sticky ProfileEvent of type 2 closes the
 * prompt while it is registered on EventBus. When the view is destroyed and neither the sign-in
 * nor the register fragment is present, the host MainActivity is told that the auth prompt closed.
 */
package app.account.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.helpers.ViewClickBinder;
import app.resources.ResIdsI;
import app.resources.ResourceAnimations;
import app.resources.ResourceColors;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import com.norvotix.activities.AuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.ProfileEvent;

public class RegisterPromptFragment extends Fragment {

    /**
     * -1 until onViewCreated stores the current orientation, which lets onConfigurationChanged
     * tell a rotation from other configuration changes.
     */
    public int orientation = -1;

    // =========================================
    // LIFECYCLE
    // =========================================

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(ResIdsI.registerPromptLayout, container, false);
        // The layout direction follows the app's language id and is applied to the root view.
        if (AppUtils.isRightToLeft
                (getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        orientation = AppUtils.getOrientation(getActivity());
        setupViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can run more than once before onStop, and EventBus throws if the same
        // subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Non-sticky events posted while the fragment is stopped are missed; sticky ones arrive on
        // the next registration.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both tags are checked, and RegisterFragment and EmailRegisterFragment share the register
        // tag. If any of these flows is still present, the host is not told the prompt closed.
        if (getActivity() != null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null
                && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null) {
            ((MainActivity) getActivity()).onAuthPromptClosed();
        }
    }

    // =========================================
    // SETUP
    // =========================================

    private void setupViews(View view) {
        RelativeLayout backButton = view.findViewById(ResourceIds.backButton);
        backButton.setOnClickListener(this::onBackClick);

        TextView hiddenIcon = view.findViewById(ResourceIds.hiddenLabel);
        hiddenIcon.setVisibility(View.GONE);

        TextView hiddenLogo = view.findViewById(ResourceIds.hiddenLabel2);
        hiddenLogo.setVisibility(View.GONE);

        TextView hiddenText = view.findViewById(ResourceIds.hiddenLabel3);
        hiddenText.setVisibility(View.GONE);

        // Terms text format - opens links in a browser
        TextView termsText = view.findViewById(ResourceIds.termsText);
        // The three arguments fill placeholders in the string resource: two anchors and an escaped
        // ampersand. FROM_HTML_MODE_LEGACY turns the anchors into link spans.
        final Spanned textWithLinks = Html.fromHtml(
                getString(ResourceIds2.termsAndPrivacyText,
                        "<a href=\"https://www.vendor.example/eula/\">Terms</a>",
                        "<a href=\"https://www.vendor.example/privacy-policy/\">Privacy Policy.</a>",
                        "&amp;"),
                Html.FROM_HTML_MODE_LEGACY);
        // Without LinkMovementMethod the links would be drawn but would not respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), ResourceColors.linkColor));
        termsText.setText(textWithLinks);

        CardView googleOption = view.findViewById(ResourceIds.emailOption);
        // The emailOption card starts the credential sign-in with true; SignInPromptFragment
        // passes false for the same call.
        new ViewClickBinder(googleOption, true).bind(
                this::onGoogleSignInClick);

        View registerOption = view.findViewById(ResourceIds.signInOption);
        // signInOption opens RegisterFragment, and guestOption below opens EmailRegisterFragment.
        new ViewClickBinder(registerOption, true).bind(
                this::onRegisterClick);

        View guestRegisterOption = view.findViewById(ResourceIds.guestOption);
        new ViewClickBinder(guestRegisterOption, true).bind(
                this::onGuestRegisterClick);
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

    public final void onBackClick(View existingView) {
        navigateBack();
    }

    public final boolean onGoogleSignInClick(View existingView) {
        if (getActivity() != null) {
            ((AuthActivity) getActivity()).startGoogleCredentialSignIn(4, true);
        }

        return false;
    }

    public final boolean onRegisterClick(View existingView) {
        openRegisterFragment();

        return false;
    }

    public final boolean onGuestRegisterClick(View existingView) {
        openEmailRegisterFragment();

        return false;
    }

    public void openRegisterFragment() {
        // Skipped while detached or finishing, when committing a transaction could fail.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(ResourceAnimations.enterAnimation,
                ResourceAnimations.exitAnimation);

        // Added rather than replaced, so this prompt stays underneath and its view is not
        // destroyed.
        fragmentTransaction.
                add
                        (ResourceIds.fragmentContainer,
                                new RegisterFragment(), "performance_register_fragment_tag")
                .commit();
    }

    public void openEmailRegisterFragment() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(ResourceAnimations.enterAnimation,
                ResourceAnimations.exitAnimation);

        // Uses the same tag as RegisterFragment, which the check in onDestroyView relies on.
        fragmentTransaction.
                add
                        (ResourceIds.fragmentContainer,
                                new EmailRegisterFragment(), "performance_register_fragment_tag")
                .commit();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only an orientation change triggers a rebuild. The existing root's children are cleared,
        // a fresh layout is inflated and added into it, and the listeners are bound again.
        if (orientation != newConfig.orientation) {
            try {
                final ViewGroup view = (ViewGroup) getView();
                if (view != null && getActivity() != null) {
                    view.removeAllViewsInLayout();
                    final View newView = onCreateView(getActivity().getLayoutInflater(), view, null);
                    if (newView != null) {
                        setupViews(newView);
                        view.addView(newView);
                    }
                }
            } catch (NullPointerException exception) {
            }

            // orientation is updated even when the rebuild threw, so a failed rebuild is not
            // retried for the same orientation.
            orientation = newConfig.orientation;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ProfileEvent event) {
        // Because the subscription is sticky, a type-2 event posted before registration is still
        // delivered on the next onResume.
        if (event != null && event.getType() == 2) {
            AppUtils.closeFragment(getActivity(), this, false);
        }
    }
}
