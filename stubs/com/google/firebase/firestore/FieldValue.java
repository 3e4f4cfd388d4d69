// Stand-in for Cloud Firestore's field values (not served): the server-timestamp marker.
package com.google.firebase.firestore;

public class FieldValue {
    private FieldValue() {
    }

    /**
     * Marks a field to get the time of the write.
     */
    public static FieldValue serverTimestamp() {
        return new FieldValue();
    }
}
