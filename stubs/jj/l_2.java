// Stand-in for Cloud Firestore's document snapshot (not served).
package jj;

import java.util.Map;

public class l_2 {
    private final Map<String, Object> data;

    /**
     * data is null when the document does not exist.
     */
    l_2(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Whether the document exists.
     */
    public boolean d() {
        return data != null;
    }

    /**
     * Whether the document has this field.
     */
    public boolean b(String field) {
        return data != null && data.containsKey(field);
    }

    /**
     * The field's value, or null.
     */
    public Object g(String field) {
        return data == null ? null : data.get(field);
    }
}
