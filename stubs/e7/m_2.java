// Stand-in for the Facebook SDK's exception (not served): a failed login.
package e7;

public class m_2 extends RuntimeException {
    public m_2(String message) {
        super(message);
    }
}
