// Stand-in for Firebase Auth (not served): the user store behind FirebaseAuth and the sign-in
// operations the app calls on it. It keeps no built-in user; accounts come from what a run does.
package com.google.firebase.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthStore {
    // The texts AuthActivity.handleAuthError matches.
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    static final String BAD_EMAIL = "The email address is badly formatted.";
    static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";
    static final String EMAIL_IN_USE = "The email address is already in use by another account.";
    static final String WEAK_PASSWORD = "The given password is too weak, please choose a stronger password.";
    static final String OTHER_PROVIDER = "An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.";
    static final String BAD_CREDENTIAL = "The supplied auth credential is incorrect, malformed or has expired.";

    /**
     * One stored account. providerUid is the id the provider knows the person by (the email for
     * password accounts, the token's sub for Google and Facebook, the account name for OAuth).
     */
    static class Record {
        String uid;
        String providerId;
        String providerUid;
        String email;
        String name;
        String password;
        long created;
        boolean verified;
    }

    final Map<String, Record> accounts = new LinkedHashMap<>();
    /**
     * The signed-in user is held in memory only, so a new instance starts signed out, while
     * Firebase Auth restores the persisted user.
     */
    FirebaseUser current;
    private Task<AuthResult> pending;

    protected AuthStore() {
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    /**
     * Creates an email/password account and signs it in.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return StandInTasks.run(() -> {
            // Errors are plain Exceptions carrying Firebase's message text, not the typed
            // FirebaseAuthException subclasses with error codes that Firebase throws. Only
            // matching the message tells them apart.
            if (!isEmail(email)) throw new Exception(BAD_EMAIL);
            if (password == null || password.length() < 6) throw new Exception(WEAK_PASSWORD);
            if (byEmail(email) != null) throw new Exception(EMAIL_IN_USE);
            Record record = add(StandInTasks.newId(28), "password", email, email, null);
            record.password = password;
            return signIn(record, true, new HashMap<>());
        });
    }

    /**
     * Signs in with email and password.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return StandInTasks.run(() -> {
            if (!isEmail(email)) throw new Exception(BAD_EMAIL);
            Record record = byEmail(email);
            if (record == null) throw new Exception(NO_USER);
            if (record.password == null || !record.password.equals(password)) throw new Exception(WRONG_PASSWORD);
            return signIn(record, false, new HashMap<>());
        });
    }

    /**
     * Signs in with a Google or Facebook credential; the token's claims sub, email and name name the
     * person. The first sign-in creates the account.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return StandInTasks.run(() -> {
            // Only the claims part is decoded. No signature, audience or expiry is checked, while
            // Firebase Auth verifies the provider's token.
            Map<String, Object> claims = claims(credential.token);
            if (claims == null || claims.get("sub") == null) throw new Exception(BAD_CREDENTIAL);
            return federated(credential.providerId, String.valueOf(claims.get("sub")),
                    (String) claims.get("email"), (String) claims.get("name"), claims);
        });
    }

    /**
     * Signs in the account whose uid is the token's uid claim, creating it on first use with the
     * token's email claim.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        return StandInTasks.run(() -> {
            Map<String, Object> claims = claims(token);
            if (claims == null || claims.get("uid") == null) throw new Exception(BAD_CREDENTIAL);
            String uid = String.valueOf(claims.get("uid"));
            Record record = accounts.get(uid);
            boolean isNew = record == null;
            if (isNew) record = add(uid, "custom", uid, (String) claims.get("email"), null);
            return signIn(record, isNew, new HashMap<>());
        });
    }

    /**
     * OAuth sign-in (microsoft.com, yahoo.com, apple.com). The person's account is the host's: the
     * first AccountManager account whose type is the provider id. Until it finishes,
     * getPendingAuthResult() returns it.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        pending = StandInTasks.run(() -> {
            pending = null;
            Account[] found = AccountManager.get(activity).getAccountsByType(provider.providerId);
            if (found.length == 0) throw new Exception("No " + provider.providerId + " account on this device.");
            Map<String, Object> profile = new HashMap<>();
            profile.put("email", found[0].name);
            return federated(provider.providerId, found[0].name, found[0].name, null, profile);
        });
        return pending;
    }

    /**
     * The OAuth sign-in still under way, or null when there is none.
     */
    public Task<AuthResult> getPendingAuthResult() {
        return pending;
    }

    /**
     * Signs in a new anonymous account (isAnonymous() true), which the next sign-in replaces.
     */
    public Task<AuthResult> signInAnonymously() {
        // A new anonymous account is made on every call, even when an anonymous user is already
        // signed in, while Firebase returns that user.
        return StandInTasks.run(() -> signIn(add(StandInTasks.newId(28), "anonymous", "", null, null), true, new HashMap<>()));
    }

    public void signOut() {
        current = null;
    }

    /**
     * For the Functions stand-in: the provider id of the account with this email, or null.
     */
    public String providerOf(String email) {
        Record record = byEmail(email);
        return record == null ? null : record.providerId;
    }

    /**
     * For the stand-in server's sign-in links: a custom token (claims uid and email) for the account
     * with this email; an email without one gets a new uid, and signInWithCustomToken() makes its account.
     */
    public String customToken(String email) {
        Record record = byEmail(email);
        String uid = record == null ? StandInTasks.newId(28) : record.uid;
        // The token is unsigned (alg none, empty signature part), unlike Firebase custom tokens,
        // which the Admin SDK signs with a service account key.
        return GetTokenResult.part("{\"alg\":\"none\"}") + "." + GetTokenResult.part(new JSONObject(Map.of("uid", uid, "email", email)).toString()) + ".";
    }

    /**
     * For the Functions stand-in: whether an account has this uid.
     */
    public boolean hasUser(String uid) {
        return accounts.containsKey(uid);
    }

    /**
     * Test hook (the person following the verification link, which no app call does).
     */
    public void setEmailVerified(String email, boolean verified) {
        byEmail(email).verified = verified;
    }

    private AuthResult federated(String providerId, String providerUid, String email, String name, Map<String, Object> profile) throws Exception {
        for (Record record : accounts.values()) {
            if (record.providerId.equals(providerId) && record.providerUid.equals(providerUid)) {
                return signIn(record, false, profile);
            }
        }
        if (email != null && byEmail(email) != null) throw new Exception(OTHER_PROVIDER);
        return signIn(add(StandInTasks.newId(28), providerId, providerUid, email, name), true, profile);
    }

    private Record add(String uid, String providerId, String providerUid, String email, String name) {
        Record record = new Record();
        record.uid = uid;
        record.providerId = providerId;
        record.providerUid = providerUid;
        record.email = email;
        record.name = name;
        record.created = System.currentTimeMillis();
        accounts.put(uid, record);
        return record;
    }

    private AuthResult signIn(Record record, boolean isNew, Map<String, Object> profile) {
        current = new FirebaseUser(record);
        return new AuthResult(current, new AdditionalUserInfo(profile, isNew));
    }

    private Record byEmail(String email) {
        for (Record record : accounts.values()) {
            if (record.email != null && record.email.equalsIgnoreCase(email)) {
                return record;
            }
        }
        return null;
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /**
     * The claims of a JWT-shaped token (base64url header "." base64url claims JSON "."), or null.
     */
    private static Map<String, Object> claims(String token) {
        try {
            String json = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            JSONObject object = new JSONObject(json);
            Map<String, Object> claims = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                claims.put(key, object.get(key));
            }
            return claims;
        } catch (Exception e) {
            return null;
        }
    }
}
