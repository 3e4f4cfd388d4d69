/*
 * Hosts the account screens in one fragment container and routes between them. onCreate sets up
 * sign-in, makes sure a Firebase user exists, and puts the sign-in prompt or the profile in the
 * container. A sign-in link in the launching intent or a new intent starts a custom-token sign-in,
 * which ends in showProfile. While the activity is started, ProfileEvent messages open the
 * profile, the sign-in screen or the support page, and the prompts call onAuthPromptClosed so that
 * a person who declines both leaves the app.
 */
package com.norvotix.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.auth.FirebaseAuth;

import app.account.ui.ProfileFragment;
import app.account.ui.RegisterPromptFragment;
import app.account.ui.SignInFragment;
import app.account.ui.SignInPromptFragment;
import app.resources.ResIdsI;
import app.resources.ResourceAnimations;
import app.resources.ResourceIds;
import app.resources.Strings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events.ProfileEvent;

/**
 * The start: shows the sign-in prompt, or the profile when a user is signed in, and hands the
 * person to the next screen of the sign-in flows. Opened with an email's sign-in link, it signs in
 * with the link's custom token.
 */
public class MainActivity extends AuthActivity implements AuthActivity.CompletionListener {

    /**
     * Set once the register prompt has been added; the next prompt close while still signed out
     * finishes the activity. It lives only in this instance.
     */
    private boolean registerPromptOffered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first so the fragment container exists when the transactions
        // below run.
        setContentView(ResIdsI.mainLayout);
        // 2 is the start type of the app's own start (AuthActivity.signInType); the prompts pass 4.
        initSignInServices(2);
        // Nobody signed in: an anonymous user, whose ID token authorizes the email-link requests.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            FirebaseAuth.getInstance().signInAnonymously();
        }

        // Also after a recreate (sign-out recreates the activity): the screens restored from the
        // saved state are replaced by the one that fits the current user.
        if (isUserSignedIn()) {
            showProfile();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(ResourceIds.fragmentContainer, new SignInPromptFragment(),
                            "performance_sign_in_prompt_fragment_tag")
                    .commit();
        }
        // Not after a recreate: the link was handled when it came.
        if (savedInstanceState == null) {
            signInWithLink(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a link that arrives while this activity is already running, so a second email
        // link is signed in too.
        signInWithLink(intent);
    }

    /**
     * The sign-in link of an email carries a custom token; the sign-in ends in onSignInComplete.
     */
    private void signInWithLink(Intent intent) {
        // A link without a token, or an intent with no data, leaves the activity as it is.
        String token = intent.getData() == null ? null : intent.getData().getQueryParameter("token");
        if (token != null) {
            // The listener is set before the sign-in starts, so it is in place when completion is
            // reported.
            setCompletionListener(this);
            signInWithCustomToken(token);
        }
    }

    @Override
    public void onSignInComplete() {
        showProfile();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means events arrive only while the activity
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by the sign-in and register prompts when they close without opening a sign-in or
     * register screen. A person who leaves the sign-in prompt still signed out is offered the
     * register prompt instead; one who leaves the register prompt too leaves the app.
     */
    public void onAuthPromptClosed() {
        // A signed-in person already has the profile: the sign-in's end showed it.
        if (!isUserSignedIn() && !isFinishing() && !getSupportFragmentManager().isStateSaved()) {
            // For example, the sign-in prompt closes with the flag false and no register prompt
            // present, so the register prompt is added and the flag is set. When that prompt
            // closes, the flag is true and the activity finishes.
            if (registerPromptOffered) {
                finish();
            } else if (getSupportFragmentManager().findFragmentByTag("performance_register_prompt_fragment_tag") == null) {
                registerPromptOffered = true;
                getSupportFragmentManager().beginTransaction()
                        .add(ResourceIds.fragmentContainer, new RegisterPromptFragment(),
                                "performance_register_prompt_fragment_tag")
                        .commit();
            }
        }
    }

    /**
     * Called by the profile shortly after it opened the edit screen.
     */
    public void onEditProfileOpened() {
        logScreenView("edit_profile");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileEvent(ProfileEvent event) {
        // Types not listed are ignored. 7, 15, 14 and 3 fall through to the same sign-in branch,
        // each passing the event's email.
        switch (event.getType()) {
            case 2:
                // Sign-in done.
                showProfile();
                break;
            case 7:
                // Sign in with this email.
            case 15:
                // The account of this email exists: sign in with it.
            case 14:
                // Reset the password of this email: the sign-in screen has the reset button.
            case 3:
                // Reset request sent: sign in again with this email.
                openSignIn(event.getEmail());
                break;
            case 12:
                // The profile's support row.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(Strings.supportUrl))));
                break;
        }
    }

    /**
     * When a user is signed in, the profile replaces every screen in the container (the prompts
     * and the sign-in and register screens). Does nothing while finishing or once the state is
     * saved (the prompts report closing when the activity goes away too).
     */
    private void showProfile() {
        // Committing after the state is saved would throw, hence the isStateSaved check. With no
        // signed-in user, nothing changes.
        if (!isUserSignedIn() || isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        // replace removes every fragment in the container, so the prompts and any sign-in screen
        // go in one step.
        getSupportFragmentManager().beginTransaction()
                .replace(ResourceIds.fragmentContainer, new ProfileFragment(), "performance_profile_fragment_tag")
                .commit();
    }

    /**
     * Opens the sign-in screen for the email over the current screen, in place of an open one.
     */
    private void openSignIn(String email) {
        if (isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(ResourceAnimations.enterAnimation,
                ResourceAnimations.exitAnimation);
        Fragment signInFragment = fragmentManager.findFragmentByTag("performance_sign_in_fragment_tag");
        // Removing the old screen in the same transaction keeps at most one fragment under the
        // sign-in tag, so the latest email is the one shown.
        if (signInFragment != null) {
            fragmentTransaction.remove(signInFragment);
        }
        // add, not replace, leaves the screen below in the container.
        fragmentTransaction
                .add(ResourceIds.fragmentContainer, SignInFragment.newInstance(email),
                        "performance_sign_in_fragment_tag")
                .commit();
    }
}
