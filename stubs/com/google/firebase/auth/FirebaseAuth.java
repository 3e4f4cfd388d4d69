// Stand-in for Firebase Auth (not served): the entry point; the user store and the operations the
// app calls are in AuthStore.
package com.google.firebase.auth;

public class FirebaseAuth extends AuthStore {
    private static FirebaseAuth instance;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }
}
