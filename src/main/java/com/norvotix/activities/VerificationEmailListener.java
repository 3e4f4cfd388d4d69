/*
 * Sends JSON requests to the account server, authenticated by a Firebase ID token, and shows the
 * outcome on the auth screen. onComplete only supplies the endpoint and request type 2.
 * postWithToken is the shared path also used by SignInLinkListener: it stops at a failed token
 * task, builds a Volley StringRequest whose body, content type and bearer header come from its
 * anonymous overrides, and routes both the reply and any error back to AuthActivity. Every UI step
 * first checks that the weakly held activity still exists.
 */
package com.norvotix.activities;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.norvotix.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.resources.Strings;
import com.google.firebase.auth.GetTokenResult;

/**
 * Once the signed-in user's ID token is ready, asks the server to send the verification email of
 * the email-link sign-in and shows the answer (requestType 2). The body already names the email.
 */
public class VerificationEmailListener implements OnCompleteListener<GetTokenResult> {
    private final AuthActivity activity;
    private final WeakReference<AuthActivity> reference;
    private final String body;

    public VerificationEmailListener(AuthActivity activity, WeakReference<AuthActivity> reference, String email, String body) {
        this.activity = activity;
        this.reference = reference;
        this.body = body;
    }

    @Override
    public void onComplete(Task<GetTokenResult> task) {
        postWithToken(activity, reference, task, "https://auth-functions.example/Register_Auth_Action/sendVerificationEmail", body, 2);
    }

    /**
     * POSTs body (JSON) with the ID token of task as a bearer token and shows the server's answer
     * through showServerResponse with requestType; a missing token or a failed request ends in the
     * request-failed toast.
     */
    static void postWithToken(AuthActivity activity, WeakReference<AuthActivity> reference, Task<GetTokenResult> task, String url, String body, int requestType) {
        // A failed task has no result to read, so the request-failed toast is shown instead and no
        // request is sent.
        if (!task.isSuccessful()) {
            showRequestFailed(activity, reference);
            return;
        }
        // The token is read once here into a final local, so getHeaders, which runs later when
        // Volley sends the request, uses this copy.
        final String token = task.getResult().getToken();
        StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (reference.get() != null) {
                    activity.hideProgressDialog();
                    // The reply goes through PasswordResetListener.readCode, so a reply without a
                    // readable code reaches showServerResponse as an empty string.
                    activity.showServerResponse(reference.get(), PasswordResetListener.readCode(response), requestType);
                }
            }
        }, error -> showRequestFailed(activity, reference)) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        Volley.newRequestQueue(activity).add(request);
    }

    /**
     * Shared end of a failed token task and of a Volley error: it hides the progress dialog and
     * shows the request-failed toast.
     */
    private static void showRequestFailed(AuthActivity activity, WeakReference<AuthActivity> reference) {
        // Skips UI work once the activity behind the WeakReference is gone.
        if (reference.get() != null) {
            activity.hideProgressDialog();
            AppUtils.showErrorToast(reference.get(), activity.getString(Strings.requestFailed));
        }
    }
}
