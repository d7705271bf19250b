/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here and that no
 * registry reachable here serves. Accounts live in memory for as long as the process runs; there
 * are no built-in accounts. Only the members that the app calls are here.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** Accounts by email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The id of the signed-in account, or null when no one is signed in. */
    public String getUid() {
        return currentUser == null ? null : currentUser.uid;
    }

    /** Creates the account and signs it in; fails when the email already has an account. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        accounts.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /** Signs the account in; fails for an unknown email or a wrong password. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null || !user.password.equals(password)) {
            return Tasks.forException(new Exception("The email address or the password is wrong."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    Task<Void> delete(FirebaseUser user) {
        accounts.remove(user.email);
        if (currentUser == user) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }
}
