// Stand-in for Firebase Auth's user (not served): a copy of one account of AuthStore, read again
// from the store by reload().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTasks;
import com.google.firebase.auth.FirebaseAuth;

public class FirebaseUser {
    private final String uid;
    private final long created;
    private final boolean anonymous;
    private String email;
    private String name;
    private boolean verified;

    FirebaseUser(AuthStore.Record record) {
        uid = record.uid;
        created = record.created;
        anonymous = record.providerId.equals("anonymous");
        copy(record);
    }

    public String getUid() {
        return uid;
    }

    /**
     * True for the user of AuthStore.signInAnonymously.
     */
    public boolean isAnonymous() {
        return anonymous;
    }

    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata(created);
    }

    public String getDisplayName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return verified;
    }

    /**
     * A fresh ID token on every call, so forceRefresh changes nothing.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return StandInTasks.run(() -> new GetTokenResult(uid, record().email));
    }

    public Task<Void> reload() {
        return StandInTasks.run(() -> {
            copy(record());
            return null;
        });
    }

    /**
     * Deletes the account and signs it out.
     */
    public Task<Void> delete() {
        // Deletes with no recent sign-in check, unlike Firebase Auth, which can fail with
        // FirebaseAuthRecentLoginRequiredException when the last sign-in is too old.
        return StandInTasks.run(() -> {
            record();
            AuthStore store = FirebaseAuth.getInstance();
            store.accounts.remove(uid);
            if (store.current != null && uid.equals(store.current.uid)) {
                store.current = null;
            }
            return null;
        });
    }

    private void copy(AuthStore.Record record) {
        email = record.email;
        name = record.name;
        verified = record.verified;
    }

    private AuthStore.Record record() throws Exception {
        AuthStore.Record record = ((AuthStore) FirebaseAuth.getInstance()).accounts.get(uid);
        if (record == null) throw new Exception(AuthStore.NO_USER);
        return record;
    }
}
