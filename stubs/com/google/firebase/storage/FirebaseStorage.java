// Stand-in for Cloud Storage for Firebase (not served): serves the files under the folder named by
// system property "firebase.storage.dir", one subfolder per bucket host
// (e.g. <dir>/tutorial-storage.example/tutorials/android/3.json).
package com.google.firebase.storage;

public class FirebaseStorage {
    private final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    /**
     * The bucket of this address, e.g. "gs://tutorial-storage.example".
     */
    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(url.replaceFirst("^gs://", "").replaceAll("/+$", ""));
    }

    public StorageReference getReference() {
        return new StorageReference(bucket, "");
    }
}
