// Stand-in for Firebase Realtime Database's error (not served): a code and a message. The
// in-memory database has no rules, so no read is refused and nothing makes one yet.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
