// Stand-in for Cloud Storage for Firebase's download task (not served): only holds the snapshot
// type that StorageReference.getFile completes with.
package com.google.firebase.storage;

public class FileDownloadTask {
    private FileDownloadTask() {
    }

    public static class TaskSnapshot {
        /**
         * Empty here; Cloud Storage's gives getTotalByteCount.
         */
        TaskSnapshot() {
        }
    }
}
