// Stand-in for Cloud Firestore (not served): the entry point; documents are kept in memory by path
// (DocumentReference).
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * The collection at this path, e.g. "tracking".
     */
    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
