// Stand-in for Cloud Firestore's document snapshot (not served).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    /**
     * data is null when the document does not exist.
     */
    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Whether the document exists.
     */
    public boolean exists() {
        return data != null;
    }

    /**
     * Whether the document has this field.
     */
    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    /**
     * The field's value, or null.
     */
    public Object get(String field) {
        // Reads a top-level key only; Cloud Firestore reads "a.b" as a nested field.
        return data == null ? null : data.get(field);
    }
}
