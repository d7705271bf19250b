/*
 * Runs the login screen: it checks the typed email and password, signs in through Firebase
 * Authentication, then reads the user's privilege from the database to pick which dashboard to
 * open. Control passes through nested asynchronous callbacks, first sign-in completion and then a
 * single read of users/<uid>/privilege. The progress bar shown before sign-in is hidden again on
 * every outcome: routing, a cancelled read, or a failed sign-in. The sign-up button closes this
 * screen and opens signup_identify_activity.
 */
package com.valtetra.nilanjan.valtetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity extends AppCompatActivity {


    /**
     * These fields are looked up again on every login click rather than in onCreate, so they stay
     * null until the first click.
     */
    private EditText email,pass;
    /**
     * progressBar and mAuth are also assigned only on a click that passes validation, and the
     * callbacks below read them back.
     */
    ProgressBar progressBar;
    FirebaseAuth mAuth;
    /**
     * One animation object, fading to 80% opacity, is shared by both buttons as click feedback.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the configure methods run, because both look up their
        // buttons in it.
        setContentView(R.layout.login_activity);
        configureLoginButton();
        configureSignUpButton();
    }

    private void configureLoginButton()
    {
        Button logInBtn = findViewById(R.id.signin_button);
        logInBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                v.startAnimation(buttonClick);
                email = findViewById(R.id.email);
                pass = findViewById(R.id.pass);


                // Checks run in order and stop at the first failure, so an empty email is reported
                // before an empty password, and format and length are checked only once both are
                // present. Each failed check marks its field, moves focus there, and makes no
                // network call.
                if (email.getText().toString().trim().isEmpty())
                {
                    email.setError("Please enter valid email");
                    email.requestFocus();

                } else if (pass.getText().toString().trim().isEmpty())
                {
                    pass.setError("Please enter valid password");
                    pass.requestFocus();

                } else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches())
                {
                    // Reached only with a non-empty email that Android's email pattern rejects,
                    // e.g. "user@" with no domain.
                    email.setError("Please enter valid email");
                    email.requestFocus();

                } else if (pass.getText().toString().trim().length() < 8) {
                    // Length is counted after trimming, so "  abc1234  " counts as 7 characters
                    // and is rejected; 8 or more passes.
                    pass.setError("Check password");
                    pass.requestFocus();

                } else {
                    // The bar is shown only once every check has passed, and each callback path
                    // below hides it again.
                    progressBar = findViewById(R.id.progressBar2);
                    progressBar.setVisibility(View.VISIBLE); //To show progress bar

                    mAuth = FirebaseAuth.getInstance();
                    // Firebase receives the trimmed email and password, so surrounding spaces are
                    // ignored. Passing MainActivity.this scopes the listener to this activity, so
                    // it is dropped when the activity stops.
                    mAuth.signInWithEmailAndPassword(email.getText().toString().trim(), pass.getText().toString().trim()).addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful())
                            {
                                // After a successful sign-in this is the signed-in user's ID,
                                // which keys that user's record under "users".
                                String user_id=mAuth.getUid();
                                // Only the privilege child is read, and only once, because the
                                // listener is a single-value one.
                                DatabaseReference current_user_db= FirebaseDatabase.getInstance().getReference().child("users").child(user_id).child("privilege");
                                current_user_db.addListenerForSingleValueEvent(new ValueEventListener()
                                {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot)
                                    {
                                        // Routing depends only on this value. Exactly "student"
                                        // opens the student dashboard, and any other value, or
                                        // none, opens the teacher dashboard.
                                        String priv = dataSnapshot.getValue(String.class);
                                        progressBar.setVisibility(View.GONE); //To hide progress bar
                                        Toast.makeText(getApplicationContext(), "Login successful", Toast.LENGTH_SHORT).show();
                                        // finish runs before startActivity, so this login screen
                                        // leaves the back stack and Back from a dashboard does not
                                        // return here.
                                        finish();
                                        if("student".equals(priv))
                                        {
                                            startActivity(new Intent(MainActivity.this, studentDashboard.class));
                                        }
                                        else
                                        {
                                            startActivity(new Intent(MainActivity.this, teacherDashboard.class));
                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError)
                                    {
                                        // A cancelled read leaves the user signed in with Firebase
                                        // but still on this screen.
                                        progressBar.setVisibility(View.GONE); //To hide progress bar
                                        Toast.makeText(getApplicationContext(), "Login un-successful", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else
                                {
                                    // Every sign-in failure, such as wrong credentials or no
                                    // network, gets the same generic message.
                                    progressBar.setVisibility(View.GONE); //To hide progress bar
                                    Toast.makeText(getApplicationContext(), "Login un-successful", Toast.LENGTH_SHORT).show();
                                }
                        }
                    });

                }
            }
        });
    }

    //When SignUp button is clicked
    private void configureSignUpButton() {
        Button signUpBtn = findViewById(R.id.signup_button);

            signUpBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(buttonClick);
                    // Closing the login screen first means Back from the sign-up screen does not
                    // return here.
                    finish();
                    startActivity(new Intent(MainActivity.this, signup_identify_activity.class));
                }
            });

    }
}
