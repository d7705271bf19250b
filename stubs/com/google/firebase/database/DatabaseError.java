/*
 * Stand-in for Firebase Realtime Database's error for a read that was refused (see
 * FirebaseDatabase). The in-memory tree refuses none.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final int code;

    DatabaseError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
