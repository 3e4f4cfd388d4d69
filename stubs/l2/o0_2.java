// Stand-in for Credential Manager's get-credential response (not served).
package l2;

public class o0_2 {
    private final h_2 credential;

    public o0_2(h_2 credential) {
        this.credential = credential;
    }

    public h_2 a() {
        return credential;
    }
}
