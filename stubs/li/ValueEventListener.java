// Stand-in for Firebase Realtime Database's value listener (not served).
package li;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
