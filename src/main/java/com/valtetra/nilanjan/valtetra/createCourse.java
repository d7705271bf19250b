/*
 * Lets the signed-in user define a course: five text fields are validated, a confirmation dialog
 * is shown, and on confirmation a Courses object is written to users/<uid>/courses/<course id>.
 * The course ID serves as the key rather than as part of the object. A spinner dialog blocks the
 * screen during the write. Success closes this screen and opens teacherDashboard, while failure
 * stays on the form and shows the error text.
 */
package com.valtetra.nilanjan.valtetra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

public class createCourse extends AppCompatActivity {

    /**
     * These fields are bound on each create click, not in onCreate, and are read again in the
     * confirm callback.
     */
    private EditText cname,cid,sem,credit,slot;
    ProgressBar progressBar;
    /**
     * Set only when the user confirms, just before the write.
     */
    private String userId;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;
    private String TAG = "logger";

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_course);

        Button createBtn = findViewById(R.id.create_button);
        createBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                createNewCourse();
            }

            //SUBMIT DETAILS IN FIREBASE
        });
    }

    private void createNewCourse()
    {
        cname=findViewById(R.id.cnameField);
        cid=findViewById(R.id.cidField);
        sem=findViewById(R.id.semField);
        credit=findViewById(R.id.creditField) ;
        slot=findViewById(R.id.slotField) ;

        // The checks run in order, and the first empty field (after trimming) gets the error and
        // focus. Nothing is written until every field is non-empty and the course ID, which becomes
        // a database key, holds none of . / # $ [ ].
        if(cname.getText().toString().trim().isEmpty())
        {
            cname.setError("Please enter valid course name");
            cname.requestFocus();
        }
        else if(cid.getText().toString().trim().isEmpty() || cid.getText().toString().trim().matches(".*[./#$\\[\\]].*"))
        {
            // The pattern matches any ID containing at least one of those characters, so "CS.101"
            // is rejected and "CS101" passes.
            cid.setError("Please enter valid ID");
            cid.requestFocus();
        }
        else if(sem.getText().toString().trim().isEmpty())
        {
            sem.setError("Please enter valid semister");
            sem.requestFocus();
        }
        else if(credit.getText().toString().trim().isEmpty())
        {
            credit.setError("Please enter valid credit");
            credit.requestFocus();
        }
        else if(slot.getText().toString().trim().isEmpty())
        {
            slot.setError("Please enter slot");
            slot.requestFocus();
        }
        else
            {
                AlertDialog.Builder builder;
                // From Lollipop on, the Material alert theme is applied; older versions use the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(this);
                }

                builder.setTitle("Course creation")
                        .setMessage("Are you sure you want to create course?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                    // Built only after the user taps Yes; touching outside cannot
                                    // dismiss it, so the screen stays blocked until a listener
                                    // below dismisses it.
                                    final ProgressDialog dialogs = new ProgressDialog(createCourse.this);
                                    dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    dialogs.setMessage("Creating course. Please wait...");
                                    dialogs.setIndeterminate(true);
                                    dialogs.setCanceledOnTouchOutside(false);
                                    dialogs.show();

                                    mAuth = FirebaseAuth.getInstance();
                                    userId = mAuth.getUid();
                                    mFirebaseInstance = FirebaseDatabase.getInstance();

                                    // Field values are read and trimmed again at confirm time.
                                    // setValue replaces whatever is stored at that course ID, so
                                    // reusing an ID overwrites the earlier course.
                                    Courses courses = new Courses(cname.getText().toString().trim(), sem.getText().toString().trim(), credit.getText().toString().trim(), slot.getText().toString().trim()); //Creating Courses Object

                                    //Writing Data on JSON format
                                    mFirebaseInstance.getReference("users").child(userId).child("courses").child(cid.getText().toString().trim()).setValue(courses)

                                            .addOnSuccessListener(new OnSuccessListener<Void>()
                                    {
                                        @Override
                                        public void onSuccess(Void aVoid)
                                        {
                                            dialogs.dismiss();
                                            Toast.makeText(getApplicationContext(), "Course added successfully.", Toast.LENGTH_SHORT).show();

                                            // finish runs before startActivity, so this form
                                            // leaves the back stack and Back from the dashboard
                                            // skips it.
                                            finish();
                                            startActivity(new Intent(createCourse.this, teacherDashboard.class));
                                        }
                                    })

                                            .addOnFailureListener(new OnFailureListener()
                                    {
                                        @Override
                                        public void onFailure(@NonNull Exception e)
                                        {
                                        dialogs.dismiss();
                                            // The exception's text is appended to the message, and
                                            // the user stays on the form with the values intact.
                                            Toast.makeText(getApplicationContext(), "Course creation failed!"+e, Toast.LENGTH_SHORT).show();
                                    }
                                    })

                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    // Runs on either outcome, dismissing the spinner a
                                                    // second time after success or failure has already
                                                    // done so.
                                                    dialogs.dismiss();
                                                    Log.d(TAG,"Course creation complete");
                                                }
                                            });
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // No does nothing: the dialog closes and nothing is written.
                            public void onClick(DialogInterface dialog, int which) {
                                //stop it
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }

        }
}
