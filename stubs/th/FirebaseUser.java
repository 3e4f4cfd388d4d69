// Stand-in for Firebase Auth's user (not served): a copy of one account of th.AuthStore, read again
// from the store by u0().
package th;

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

    public String q0() {
        return uid;
    }

    /**
     * True for the user of AuthStore.signInAnonymously.
     */
    public boolean r0() {
        return anonymous;
    }

    public UserMetadata l0() {
        return new UserMetadata(created);
    }

    public String i0() {
        return name;
    }

    public String j0() {
        return email;
    }

    public boolean b() {
        return verified;
    }

    /**
     * A fresh ID token on every call, so forceRefresh changes nothing.
     */
    public Task<z_2> k0(boolean forceRefresh) {
        return StandInTasks.run(() -> new z_2(uid, record().email));
    }

    public Task<Void> u0() {
        return StandInTasks.run(() -> {
            copy(record());
            return null;
        });
    }

    /**
     * Deletes the account and signs it out.
     */
    public Task<Void> h0() {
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
