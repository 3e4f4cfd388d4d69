// Stand-in for Firebase Auth's sign-in result (not served): the signed-in user and the additional
// user info.
package th;

public class h_2 {
    private final FirebaseUser user;
    private final AdditionalUserInfo info;

    h_2(FirebaseUser user, AdditionalUserInfo info) {
        this.user = user;
        this.info = info;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AdditionalUserInfo J() {
        return info;
    }
}
