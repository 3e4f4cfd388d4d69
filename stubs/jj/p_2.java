// Stand-in for Cloud Firestore's field values (not served): the server-timestamp marker.
package jj;

public class p_2 {
    private p_2() {
    }

    /**
     * Marks a field to get the time of the write.
     */
    public static p_2 c() {
        return new p_2();
    }
}
