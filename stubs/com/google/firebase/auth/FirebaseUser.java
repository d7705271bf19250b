/*
 * Stand-in for Firebase Authentication's signed-in account (see FirebaseAuth).
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    final String uid;
    final String email;
    final String password;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    /** Removes the account, and signs it out when it is the signed-in one. */
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }
}
