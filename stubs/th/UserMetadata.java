// Stand-in for Firebase Auth's user metadata (not served): the account's creation time.
package th;

public class UserMetadata {
    private final long created;

    UserMetadata(long created) {
        this.created = created;
    }

    /**
     * Creation time in ms since the epoch.
     */
    public long w() {
        return created;
    }
}
