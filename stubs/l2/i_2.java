// Stand-in for Credential Manager with Google ID (not served). The Google account comes from the
// host: the first AccountManager account of type "com.google" (under Robolectric, one a run adds
// with shadowOf(AccountManager).addAccount). With none the selector has nothing to offer and
// closes, which reaches the caller as a cancel. Callbacks run on the given executor. The ID token
// is JWT-shaped: base64url(header) + "." + base64url(claims) + "." with the claims sub and email
// (the account name), name (the account name before '@'), aud (the server client id) and nonce.
package l2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import m2.k_2;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class i_2 {
    public static final String GOOGLE_ID_TOKEN_TYPE = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    public static i_2 a(Context context) {
        return new i_2();
    }

    /**
     * Gets a Google ID token credential for the request's (first) Google ID option.
     */
    public void c(Context context, n0_2 request, CancellationSignal cancellationSignal, Executor executor, j_2<o0_2, k_2> callback) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            executor.execute(() -> callback.a(new k_2("user cancelled the selector")));
            return;
        }
        Bundle data = new Bundle();
        data.putString(ef.b_2.ID_TOKEN_KEY, makeIdToken(accounts[0].name, request.options.get(0)));
        o0_2 response = new o0_2(new m0_2(GOOGLE_ID_TOKEN_TYPE, data));
        executor.execute(() -> callback.onResult(response));
    }

    /**
     * Keeps no credential state, so clearing always succeeds.
     */
    public void b(a_2 request, CancellationSignal cancellationSignal, Executor executor, j_2<Void, m2.a_2> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static String makeIdToken(String accountName, ef.a_2 option) {
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", accountName);
        claims.put("email", accountName);
        claims.put("name", accountName.split("@")[0]);
        claims.put("aud", option.getServerClientId());
        claims.put("nonce", option.getNonce());
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(new JSONObject(claims).toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
