// Stand-in for the Facebook SDK's callback (not served): the outcome of a login.
package e7;

public interface j_2<T> {
    void onSuccess(T result);

    /**
     * The person cancelled.
     */
    void a();

    void b(m_2 error);
}
