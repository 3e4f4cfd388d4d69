// Stand-in for Credential Manager's credential (not served): a type and its data.
package androidx.credentials;

import android.os.Bundle;

public class Credential {
    private final String type;
    private final Bundle data;

    public Credential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public Bundle getData() {
        return data;
    }

    public String getType() {
        return type;
    }
}
