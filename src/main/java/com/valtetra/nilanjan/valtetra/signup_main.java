/*
 * Creates an account from the sign-up form. registerUser checks the fields, does a one-time read
 * of users/connection, and then creates a Firebase Auth user from the email and password. If that
 * succeeds, it stores a User profile with the role from privilege under users/<auth UID> and
 * returns to MainActivity. If storing the profile fails, it signs in again and deletes the new
 * auth user. Each stage reports a failure with a toast and closes the progress dialog.
 */
package com.valtetra.nilanjan.valtetra;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class signup_main extends AppCompatActivity {
    private EditText fName, pass, email, mobile, uid,dept,inst;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Set from the auth instance once account creation finishes; it is the key of the profile
     * node.
     */
    private String userId;
    private String TAG = "logger";

    /**
     * Role string set by signup_identify_activity before this activity opens; being static, it
     * keeps the last value set in this process and is null if none was set.
     */
    public static String privilege;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_main);
        configureSignUpButton();
    }

    private void configureSignUpButton() {
        Button signUpBtn = findViewById(R.id.signup_button);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });
    }

    /**
     * Reads the fields on each call and stops at the first invalid one with an error and focus;
     * only when every check passes do the network steps start.
     */
    private void registerUser() {
        // set the text field local variable to the values entered into the UI
        fName = findViewById(R.id.nameField);
        email = findViewById(R.id.emailID);
        pass = findViewById(R.id.passWord);
        uid = findViewById(R.id.uidField);
        mobile = findViewById(R.id.mobileField);
        dept = findViewById(R.id.deptField);
        inst = findViewById(R.id.instField);

        // Checks run in the order email present, institution, password present, email format,
        // password length, UID, mobile, department, so a blank email is reported before any other
        // field.
        if (email.getText().toString().trim().isEmpty()) {
            email.setError("Please enter valid email");
            email.requestFocus();
            return;
        }

        if (inst.getText().toString().trim().isEmpty()) {
            inst.setError("Please enter valid email");
            inst.requestFocus();
            return;
        }

        if (pass.getText().toString().trim().isEmpty()) {
            pass.setError("Please enter valid password");
            pass.requestFocus();
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
            email.setError("Please enter valid email");
            email.requestFocus();
            return;
        }

        // Length is counted after trimming; e.g. "pass1234" (8 characters) passes and "pass123"
        // (7) fails.
        if (pass.getText().toString().trim().length() < 8) {
            pass.setError("Minimum password length should be 8");
            pass.requestFocus();
            return;
        }
        if (uid.getText().toString().trim().isEmpty()) {
            uid.setError("Please enter valid UID");
            uid.requestFocus();
            return;
        }

        // Accepts only 10 or 11 characters after trimming, whether or not they are digits; e.g.
        // 9876543210 passes and 98765 fails.
        if (mobile.getText().toString().trim().isEmpty() || mobile.getText().toString().trim().length() < 10 || mobile.getText().toString().trim().length() > 11) {
            mobile.setError("Please enter valid mobile number");
            mobile.requestFocus();
            return;
        }

        if (dept.getText().toString().trim().isEmpty()) {
            dept.setError("Please enter Department");
            dept.requestFocus();
            return;
        }

        /*****************************************************************************************************
         * If all info is correct, then create the account
         *                      CREATED USERS FIREBASE
         *
         * **************************************************************************************************
         */

        final ProgressDialog dialogs = new ProgressDialog(signup_main.this);
        // The dialog ignores touches outside it and is dismissed by whichever callback ends the
        // flow.
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Signing up. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();

        // One-time read of users/connection before the account is created; if the read is
        // cancelled, onCancelled reports an error and no account is made.
        FirebaseDatabase.getInstance().getReference().child("users").child("connection").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.e("logger", "Connection : " + snapshot);
                // getKey returns the last segment of the queried path, so this condition holds on
                // every successful read, whatever the node contains.
                if (snapshot.getKey().equals("connection"))
                {
                    mAuth = FirebaseAuth.getInstance();

                    // The completion listener is tied to this activity, so it is dropped if the
                    // activity stops before account creation finishes.
                    mAuth.createUserWithEmailAndPassword(email.getText().toString().trim(), pass.getText().toString().trim())
                            .addOnCompleteListener(signup_main.this, new OnCompleteListener<AuthResult>() {


                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // Read before the success check; only the success branch uses
                                    // it.
                                    userId = mAuth.getUid();
                                    Log.e("logger", "UserID : " + userId + " created successfully");

                                    if (task.isSuccessful()) {
                                        // save the user profile under users/<userId>
                                        mFirebaseInstance = FirebaseDatabase.getInstance();
                                        User user = new User(uid.getText().toString().trim(), fName.getText().toString().trim(), mobile.getText().toString().trim(), inst.getText().toString().trim(),dept.getText().toString().trim(), email.getText().toString().trim(), privilege);
                                        // Written with setValue, so any existing data at
                                        // users/<userId> is replaced by this profile.
                                        mFirebaseInstance.getReference("users")
                                                .child(userId).setValue(user).addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                dialogs.dismiss();
                                                Toast.makeText(getApplicationContext(), "Sign up success." , Toast.LENGTH_SHORT).show();
                                                // finish runs before startActivity, but MainActivity
                                                // still opens and this form leaves the back stack.
                                                finish();
                                                Intent i = new Intent(signup_main.this, MainActivity.class);
                                                startActivity(i);

                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {

                                                dialogs.dismiss();
                                                Toast.makeText(getApplicationContext(), "User registration failed!! ID878 ", Toast.LENGTH_SHORT).show();
                                                // remove the auth account once sign-in has finished
                                                mAuth.signInWithEmailAndPassword(email.getText().toString().trim(), pass.getText().toString().trim())
                                                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                                                            @Override
                                                            public void onSuccess(AuthResult authResult) {
                                                                // Deletes the user just signed in, which is the
                                                                // account created above because the same email and
                                                                // password are used.
                                                                authResult.getUser().delete();
                                                            }
                                                        });
                                            }
                                        }).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {

                                                // Runs after either profile listener, so the dialog
                                                // is closed on success and on failure.
                                                dialogs.dismiss();

                                                Log.d(TAG, "Registration complete");
                                            }
                                        });
                                    }

                                    // if create account failed
                                    else {
                                        // Auth refused the account, e.g. because the email is
                                        // already registered; no profile is written.
                                        dialogs.dismiss();
                                        Toast.makeText(getApplicationContext(), "Sign-up error ID879.", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                    }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Reached when the connection read is refused or cancelled; no auth account exists
                // yet at this point.
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Sign-up error ID879.", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
