// Stand-in for Firebase Auth's user metadata (not served): the account's creation time.
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long created;

    FirebaseUserMetadata(long created) {
        this.created = created;
    }

    /**
     * Creation time in ms since the epoch.
     */
    public long getCreationTimestamp() {
        return created;
    }
}
