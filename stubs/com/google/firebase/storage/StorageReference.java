// Stand-in for Cloud Storage for Firebase's reference (not served): a file of a bucket's folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTasks;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Reads files under the folder in system property firebase.storage.dir, and getFile gives a plain
 * Task without the pause, cancel and progress calls of Firebase's FileDownloadTask.
 */
public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    /**
     * The reference at this relative path, e.g. "tutorials/android/3.json".
     */
    public StorageReference child(String relativePath) {
        String child = relativePath.replaceAll("^/+|/+$", "");
        return new StorageReference(bucket, path.isEmpty() ? child : path + "/" + child);
    }

    /**
     * Fails when there is no such file.
     */
    public Task<StorageMetadata> getMetadata() {
        return StandInTasks.run(() -> new StorageMetadata(existingFile().lastModified()));
    }

    /**
     * Copies the file to the destination.
     */
    public Task<FileDownloadTask.TaskSnapshot> getFile(File destination) {
        return StandInTasks.run(() -> {
            Files.copy(existingFile().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    private File existingFile() throws Exception {
        File file = new File(System.getProperty("firebase.storage.dir"), bucket + "/" + path);
        if (!file.isFile()) {
            throw new Exception("No file at gs://" + bucket + "/" + path);
        }
        return file;
    }
}
