/*
 * Runs when the ID token task completes and hands the task, the prepared body and a request type
 * to VerificationEmailListener.postWithToken. That method checks the task, sends the request and
 * shows the answer. This class only picks the endpoint and maps signInSilent to type 2 or 1.
 */
package com.norvotix.activities;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

import com.google.firebase.auth.GetTokenResult;

/**
 * Once the signed-in user's ID token is ready, asks the server to send the sign-in link and shows
 * the answer. After a sign-up (signInSilent false) that is requestType 1, whose dialog reruns the
 * sign-in job when it closes; a silent request (the profile's change-email) is requestType 2,
 * which only tells that an email went out. The body already names the email, and manualAction
 * only decided whether sendSignInLinkToEmail showed the progress dialog, which ends here either
 * way.
 */
public class SignInLinkListener implements OnCompleteListener<GetTokenResult> {
    private final AuthActivity activity;
    private final WeakReference<AuthActivity> reference;
    private final boolean signInSilent;
    private final String body;

    public SignInLinkListener(AuthActivity activity, WeakReference<AuthActivity> reference, boolean signInSilent, String body, String email, boolean manualAction) {
        this.activity = activity;
        this.reference = reference;
        this.signInSilent = signInSilent;
        this.body = body;
    }

    @Override
    public void onComplete(Task<GetTokenResult> task) {
        // A failed token task is handled inside postWithToken, which shows the request-failed
        // toast without sending anything.
        VerificationEmailListener.postWithToken(activity, reference, task, "https://auth-functions.example/Register_Auth_Action/sendSignInLink", body, signInSilent ? 2 : 1);
    }
}
