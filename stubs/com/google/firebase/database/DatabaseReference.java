// Stand-in for Firebase Realtime Database's reference (not served): a path in the tree of
// FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The reference at this relative path, e.g. "users" or "cg/rf".
     */
    public DatabaseReference child(String relativePath) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(segments(relativePath));
        return new DatabaseReference(database, childPath);
    }

    /**
     * Reads the value once; the listener gets it on the main looper.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        StandInTasks.post(() -> {
            Object node = database.root;
            for (String key : path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
            listener.onDataChange(new DataSnapshot(copy(node)));
        });
    }

    /**
     * Sets each value at its path under this reference (keys such as "/rv/" or "a/b"); null
     * removes.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return StandInTasks.run(() -> {
            // No key is checked here, unlike Realtime Database, which throws for keys holding '.',
            // '#', '$', '[' or ']' and for overlapping paths in one update.
            for (Map.Entry<String, Object> entry : update.entrySet()) {
                List<String> target = new ArrayList<>(path);
                target.addAll(segments(entry.getKey()));
                put(database.root, target, 0, copy(entry.getValue()));
            }
            return null;
        });
    }

    /**
     * Removes the value.
     */
    public Task<Void> removeValue() {
        return StandInTasks.run(() -> {
            put(database.root, path, 0, null);
            return null;
        });
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * Empty maps are removed on the way back, as the database keeps no empty node.
     */
    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) {
                return;
            }
            child = new HashMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, path, index + 1, value);
        if (((Map<String, Object>) child).isEmpty()) {
            node.remove(key);
        }
    }

    /**
     * Deep copy as the database keeps values: whole numbers as Long, Float as Double, maps without
     * null entries, an empty map as no value.
     */
    private static Object copy(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object item = copy(entry.getValue());
                if (item != null) {
                    map.put(String.valueOf(entry.getKey()), item);
                }
            }
            return map.isEmpty() ? null : map;
        }
        // A list stays a List here, so DataSnapshot.child and put cannot step into it, unlike
        // Realtime Database, which stores a list as a node keyed 0, 1, 2 and so on.
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }
}
