// Stand-in for Credential Manager's get-credential exception (not served).
package m2;

public class k_2 extends Exception {
    public k_2(String message) {
        super(message);
    }
}
