// Stand-in for Credential Manager's callback (not served): a result or an error.
package l2;

public interface j_2<R, E> {
    void onResult(R result);

    void a(E error);
}
