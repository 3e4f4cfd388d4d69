// Stand-in for Credential Manager with Google ID (not served). The Google account comes from the
// host: the first AccountManager account of type "com.google" (under Robolectric, one a run adds
// with shadowOf(AccountManager).addAccount). With none the selector has nothing to offer and
// closes, which reaches the caller as a cancel. Callbacks run on the given executor. The ID token
// is JWT-shaped: base64url(header) + "." + base64url(claims) + "." with the claims sub and email
// (the account name), name (the account name before '@'), aud (the server client id) and nonce.
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class CredentialManager {
    public static final String GOOGLE_ID_TOKEN_TYPE = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /**
     * Gets a Google ID token credential for the request's (first) Google ID option.
     */
    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // The cancellation signal is never checked, unlike Credential Manager's, and only the
        // request's first option is read.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            // The cancel arrives as a plain GetCredentialException. The library's
            // GetCredentialException is abstract, and it reports a subclass such as
            // GetCredentialCancellationException.
            executor.execute(() -> callback.onError(new GetCredentialException("user cancelled the selector")));
            return;
        }
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.ID_TOKEN_KEY, makeIdToken(accounts[0].name, request.options.get(0)));
        GetCredentialResponse response = new GetCredentialResponse(new CustomCredential(GOOGLE_ID_TOKEN_TYPE, data));
        executor.execute(() -> callback.onResult(response));
    }

    /**
     * Keeps no credential state, so clearing always succeeds.
     */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static String makeIdToken(String accountName, GetGoogleIdOption option) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", accountName);
        claims.put("email", accountName);
        claims.put("name", accountName.split("@")[0]);
        claims.put("aud", option.getServerClientId());
        claims.put("nonce", option.getNonce());
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The header says alg none and the signature part is empty, unlike the RS256-signed ID
        // tokens that Google issues.
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
