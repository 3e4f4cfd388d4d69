// Stand-in for Cloud Firestore's document reference (not served): holds the in-memory documents,
// keyed by path.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private static final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    /**
     * The document's id, the last part of its path.
     */
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The sub-collection with this name.
     */
    public CollectionReference collection(String collection) {
        return new CollectionReference(path + "/" + collection);
    }

    /**
     * Reads the document.
     */
    public Task<DocumentSnapshot> get() {
        return StandInTasks.run(() -> new DocumentSnapshot(documents.containsKey(path) ? copy(documents.get(path)) : null));
    }

    /**
     * Replaces the document.
     */
    public Task<Void> set(Map<String, Object> data) {
        return set(data, null);
    }

    /**
     * Writes the document; with SetOptions.merge() the given fields are merged into it.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return StandInTasks.run(() -> {
            Map<String, Object> value = copy(data);
            Map<String, Object> old = documents.get(path);
            documents.put(path, options != null && options.merge && old != null ? merge(old, value) : value);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object old = into.get(entry.getKey());
            if (old instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) old, (Map<String, Object>) entry.getValue());
            } else {
                into.put(entry.getKey(), entry.getValue());
            }
        }
        return into;
    }

    /**
     * Deep copy as the store keeps values: whole numbers as Long, Float as Double, the server
     * timestamp as the time of the write.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(Object value) {
        Object result = value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            result = ((Number) value).longValue();
        } else if (value instanceof Float) {
            result = ((Float) value).doubleValue();
        } else if (value instanceof FieldValue) {
            // Stored as java.util.Date, so get returns a Date, unlike Cloud Firestore, whose
            // DocumentSnapshot.get gives a com.google.firebase.Timestamp for a timestamp field.
            result = new Date();
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            result = map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            result = list;
        }
        return (T) result;
    }
}
