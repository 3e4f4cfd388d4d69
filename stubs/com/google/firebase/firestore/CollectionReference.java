// Stand-in for Cloud Firestore's collection reference (not served).
package com.google.firebase.firestore;

import com.google.firebase.StandInTasks;

public class CollectionReference {
    private final String path;

    /**
     * Made by FirebaseFirestore.collection and DocumentReference.collection.
     */
    public CollectionReference(String path) {
        this.path = path;
    }

    /**
     * The document with this id.
     */
    public DocumentReference document(String id) {
        return new DocumentReference(path + "/" + id);
    }

    /**
     * A new document with a generated id.
     */
    public DocumentReference document() {
        return document(StandInTasks.newId(20));
    }
}
