/*
 * Stand-in for Firebase Authentication's result of a sign-in or sign-up (see FirebaseAuth).
 */
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
