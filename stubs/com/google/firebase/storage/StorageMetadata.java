// Stand-in for Cloud Storage for Firebase's metadata (not served): the file's updated time.
package com.google.firebase.storage;

/**
 * Holds only the updated time; Firebase's StorageMetadata also gives size, name, content type and
 * custom metadata.
 */
public class StorageMetadata {
    private final long updated;

    StorageMetadata(long updated) {
        this.updated = updated;
    }

    /**
     * Updated time in ms since the epoch (the file's modification time).
     */
    public long getUpdatedTimeMillis() {
        return updated;
    }
}
