/*
 * Lets a signed-in student ask to join a teacher's course by entering a course ID, semester,
 * teacher UID and slot. A click validates the four fields and then starts a chain of one-time
 * database reads. The chain finds the user whose uid field equals the teacher UID, then checks
 * that teacher's courses node for the course key, its sem value and its slot value, and each step
 * starts the next from its own callback. When everything matches, postRequest writes a pending
 * entry under the teacher and opens the student dashboard. The static flag is reset on each click
 * and set by postRequest, and it stops the slot step from posting more than once.
 */
package com.valtetra.nilanjan.valtetra;

import android.app.ProgressDialog;
import android.content.Intent;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class enrollCourse extends AppCompatActivity {

    ProgressBar progressBar;
    private String TAG = "logger";
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * UID of the signed-in student, read once per click in requestNewCourse; postRequest uses it
     * as the key of the pending request entry.
     */
    private String userId;
    /**
     * Database node key of the last teacher matched by UID; being static, it is shared by every
     * instance of this activity.
     */
    private static String teacherId;
    /**
     * 0 while a request may still be posted and 1 once postRequest has started; checkSlotid reads
     * it to end its repeated query and to post only once.
     */
    private static int flag = 0;

    /**
     * Bound from the layout in requestNewCourse; the database callbacks read their text later, so
     * they see whatever is on screen when each callback runs.
     */
    private EditText sem, tid, slot, cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll_course);

        Button requestBtn = findViewById(R.id.request_button);
        // requestNewCourse returns as soon as its query is queued, so the flag reset below runs
        // before any database callback and each click starts the chain with flag 0.
        requestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestNewCourse(); // call the function to request the course
                flag = 0;           // reset the flag used by the slot check
            }
        });

    }

    private void requestNewCourse() {
        // set the text field local variable to the values entered into the UI
        cid = findViewById(R.id.cidSField);
        sem = findViewById(R.id.semSField);
        tid = findViewById(R.id.tidSField);
        slot = findViewById(R.id.slotSField);

        // Fields are checked in the order course, semester, teacher, slot; the first blank or
        // whitespace-only one gets an error and focus, and no query is made.
        if (cid.getText().toString().trim().isEmpty()) {
            cid.setError("Please enter valid email");
            cid.requestFocus();
            return;
        }

        if (sem.getText().toString().trim().isEmpty()) {
            sem.setError("Please enter valid email");
            sem.requestFocus();
            return;
        }

        if (tid.getText().toString().trim().isEmpty()) {
            tid.setError("Please enter valid password");
            tid.requestFocus();
            return;
        }

        if (slot.getText().toString().trim().isEmpty()) {
            slot.setError("Please enter valid UID");
            slot.requestFocus();
            return;
        }


        /*****************************************************************************************************
         * If all info is entered, then look up the teacher
         *
         * **************************************************************************************************
         */

        final ProgressDialog dialogs = new ProgressDialog(enrollCourse.this);
        // The spinner ignores touches outside it and stays up until a callback dismisses it on a
        // match, on no match or on cancellation.
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Enrolling Process. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();

        mAuth = FirebaseAuth.getInstance(); // get the authentication

        userId = mAuth.getUid();

        // Check for valid UID and get unique TeacherID so next it can be hooked

        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        DatabaseReference reference = firebaseDatabase.getReference();
        // One-time read of the whole users node; the listener is not kept, so later changes to the
        // data do not run this chain again.
        reference.child("users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot keys : snapshot.getChildren()) {
                    // The teacher field is compared untrimmed, while the three values passed on
                    // below are trimmed; e.g. typing T01 matches a child whose uid is T01, and
                    // that child's node key, not its uid, drives the next steps.
                    if (keys.child("uid").getValue().toString().equals(tid.getText().toString())) {
                        Log.d(TAG, "UID Match found " + keys.child("uid").getValue());
                        Log.d(TAG, "TID " + keys.getKey());
                        teacherId = keys.getKey();
                        dialogs.dismiss();
                        // The first matching user wins: scanning stops and the lookup continues
                        // with that user's key.
                        checkCid(keys.getKey(), cid.getText().toString().trim(), sem.getText().toString().trim(), slot.getText().toString().trim());
                        return;
                    }
                }
                // Reached only when no child's uid matched the entered teacher UID.
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Teacher ID not found!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Request creation failed!", Toast.LENGTH_SHORT).show();
            }
        });


    }

    // checking the cid if it is hosted on this teacher or not.
    public void checkCid(String tid, String courseId, String semid, String slotid) {
        // Reads users/<tid>/courses once and looks for a child whose key equals courseId; on a
        // match it passes all four values to checkSemid, otherwise it reports that the course is
        // missing.
        final ProgressDialog dialogs = new ProgressDialog(enrollCourse.this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Checking. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(tid)
                .child("courses").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot keys : snapshot.getChildren()) {
                    Log.d(TAG, "CID " + keys.getKey());

                    // Course keys are compared exactly, so the entered ID must match the stored
                    // key character for character.
                    if (keys.getKey().equals(courseId)) {
                        dialogs.dismiss();
                        checkSemid(tid,courseId,semid,slotid);
                        Log.d(TAG, "CID Match found " + keys.getValue());
                        return;
                    }
                }
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Course ID not found!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Request creation failed!", Toast.LENGTH_SHORT).show();
            }
        });

    } // checking the cid function close

    // checking the semid if it is hosted on this cid or not.
    public void checkSemid(String tid, String courseId, String semid, String slotid) {
        // Reads the same courses node again and needs both the course key and its sem child to
        // match; e.g. course C1 stored with sem "5" passes only when semid is "5".
        final ProgressDialog dialogs = new ProgressDialog(enrollCourse.this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Checking. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(tid)
                .child("courses").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot keys : snapshot.getChildren()) {
                    Log.d(TAG, "SEM " + keys.child("sem").getValue());

                    // The stored sem value is compared as an object against a String, so the match
                    // holds only when sem is stored as text; a number is read back as a Long and
                    // never equals semid.
                    if (keys.getKey().equals(courseId) && keys.child("sem").getValue().equals(semid)) {
                        dialogs.dismiss();
                        checkSlotid(tid,courseId,slotid);
                        Log.d(TAG, "SEM Match found " + keys.child("sem").getValue());
                        return;
                    }
                }
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Semester not found!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Request creation failed!", Toast.LENGTH_SHORT).show();
            }
        });

    } // checking the semid function close

    // checking the slotid if it is hosted on this sem or not.
    public void checkSlotid(String tid, String courseId, String slotid) {
        // Reads the courses node a third time and checks the slot child of the chosen course; on a
        // match it posts the request, with flag deciding whether posting still has to happen.
        final ProgressDialog dialogs = new ProgressDialog(enrollCourse.this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Checking. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        FirebaseDatabase.getInstance().getReference()
                .child("users")
                .child(tid)
                .child("courses").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot keys : snapshot.getChildren()) {
                    // Once postRequest has run, flag is 1, so a query started by the repeated call
                    // below only dismisses its own dialog and ends.
                    if (flag == 1) {
                        dialogs.dismiss();
                        return;
                    }
                    Log.d(TAG, "SLOT " + keys.child("slot").getValue());
                    // As with sem, the slot value must be stored as text to equal the String
                    // slotid.
                    if (keys.getKey().equals(courseId) && keys.child("slot").getValue().equals(slotid)) {
                        // Queues the same query again before posting; postRequest then sets flag
                        // to 1 straight away, so when that second query's callback runs it stops
                        // at the flag check above.
                        checkSlotid(tid,courseId,slotid);
                        Log.d(TAG, "SLOT Match found " + keys.child("slot").getValue());
                        // Still 0 on the first match after a click, so the request is posted once.
                        if (flag == 0) {
                            dialogs.dismiss();
                            postRequest(tid);
                        }
                        return;
                    }
                }
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Slot not found!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Request creation failed!", Toast.LENGTH_SHORT).show();
            }
        });

    } // checking the slotid function close


    // requesting sending for enrollCourse
    public void postRequest(String tId) {
        // creating  here if the checking is ok
        final ProgressDialog dialogs = new ProgressDialog(enrollCourse.this);
        // Writes true at users/<tId>/pacourses/<course ID>/<student UID>, taking the course
        // field's current trimmed text; repeating a request for the same course and student
        // overwrites that same entry.
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Requesting approval. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        // Set before the write starts, so the repeated slot query sees it and stops without
        // posting again.
        flag = 1;

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseInstance.getReference("users")
                .child(tId)
                .child("pacourses")
                .child(cid.getText().toString().trim())
                .child(userId).setValue(true)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dialogs.dismiss();
                        Toast.makeText(getApplicationContext(), "Request sent successfully.", Toast.LENGTH_SHORT).show();
                        // On success the dashboard opens and this activity finishes, so going back
                        // does not return to the form.
                        startActivity(new Intent(enrollCourse.this,studentDashboard.class));
                        finish();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // On failure the form stays open for another try; the next click resets flag to 0.
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Request creation failed!", Toast.LENGTH_SHORT).show();

            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Runs after either listener above, so this dismiss repeats theirs; it only adds
                // the completion log.
                dialogs.dismiss();

                Log.d(TAG, "Request creation complete");
            }
        });


    } // posting request function close

}
