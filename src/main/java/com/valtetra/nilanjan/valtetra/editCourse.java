/*
 * Lets a signed-in teacher pick one of their courses, load its fields from Firebase Realtime
 * Database under users/<uid>/courses/<courseId>, and then delete it, discard the edit or save it.
 * getCID fills the spinner with course keys. Each selection resets four load flags, starts four
 * independent single-value reads, and starts a polling timer that waits for allLoaded before
 * attaching text watchers that unlock Delete and Save. Delete removes the selected node after
 * confirmation, while Save validates every field, removes the selected node and writes a new one
 * keyed by the typed ID. The selected ID and the 0/1 flags are shared fields that the async
 * callbacks read and write.
 */
package com.valtetra.nilanjan.valtetra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Also serves as a spinner selection listener through the two empty methods at the end of the
 * class.
 */
public class editCourse extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Each load flag is 0 until its loader has written its field for the current selection, then
     * 1, and each selection resets all four. isDel becomes 1 only when a delete is confirmed and
     * is never reset here.
     */
    int nameLoaded = 0, semLoaded = 0, creditLoaded = 0, slotLoaded = 0, isDel = 0;
    /**
     * Values of the currently selected course. selCID is read at call time by every loader and by
     * deleteMethod, so it decides which node they touch.
     */
    String selCID, selNAME, selSEM, selCREDIT, selSLOT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_course);

        final Button del = findViewById(R.id.removeC_button);
        final Button dis = findViewById(R.id.disC_button);
        final Button sav = findViewById(R.id.saveC_button);

        // The read is asynchronous, so the spinner stays empty until its callback sets the
        // adapter.
        getCID();// Load courses the teacher has

        final Spinner cidE_spinner = findViewById(R.id.cidESpinner);
        // Fires on each selection, including the first one that follows setting a non-empty
        // adapter, so the first course loads without a tap.
        cidE_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                cidE_spinner.setEnabled(true); // Enable spinner

                Object item = parent.getItemAtPosition(pos);
                // Example: choosing the entry "CS101" makes every later loader and delete target
                // users/<uid>/courses/CS101.
                selCID = item.toString(); // Set current cid for loading data

                // Resetting before the reads start keeps stale 1s from the previous course from
                // satisfying allLoaded.
                nameLoaded = 0; semLoaded = 0; creditLoaded = 0; slotLoaded = 0; // Reset variables
                Log.e("logger", "Item selected : " + selCID);

                // Save and Delete stay off while the new values arrive.
                del.setEnabled(false); // Disable buttons
                sav.setEnabled(false);

                // The four reads run in parallel and may complete in any order. Each sets its own
                // flag only if its child exists.
                getName(); getSem(); getCredit(); getSlot(); // Load data

                // Declare editext widgets
                final EditText cname = findViewById(R.id.cnameEField);
                final EditText cid = findViewById(R.id.cidEField);
                final EditText sem = findViewById(R.id.semEField);
                final EditText credit = findViewById(R.id.creditEField);
                final EditText slot = findViewById(R.id.slotEField);

                // The ID field comes from the spinner key rather than a database read. It is set
                // while the flags are 0, so the watchers of earlier choices ignore it.
                cid.setText(selCID); // Set selected cid to cid field

                // Wait for all data to load before displaying
                new CountDownTimer(30 * 1000, 1000) { // 30 Secs before aborting
                    public void onTick(long millisUntilFinished) {
                        if (allLoaded()) {
                            // Watchers stay attached across choices, so they enable the buttons
                            // only while all four flags are 1. Each loader sets its text before
                            // its flag, so only a later user edit enables them.
                            cname.addTextChangedListener(new TextWatcher() { // Add listeners to view changes
                                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                public void afterTextChanged(Editable s) { // once changed
                                    if (allLoaded()) { del.setEnabled(true); sav.setEnabled(true); } // Allow button operations
                                }
                            });
                            // addTextChangedListener adds rather than replaces, so every selection
                            // that finishes loading adds another watcher to each of the five
                            // fields.
                            cid.addTextChangedListener(new TextWatcher() {
                                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                public void afterTextChanged(Editable s) {
                                    if (allLoaded()) {
                                        del.setEnabled(true);
                                        sav.setEnabled(true);
                                    }
                                }
                            });
                            sem.addTextChangedListener(new TextWatcher() {
                                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                public void afterTextChanged(Editable s) {
                                    if (allLoaded()) {
                                        del.setEnabled(true);
                                        sav.setEnabled(true);
                                    }
                                }
                            });
                            credit.addTextChangedListener(new TextWatcher() {
                                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                public void afterTextChanged(Editable s) {
                                    if (allLoaded()) {
                                        del.setEnabled(true);
                                        sav.setEnabled(true);
                                    }
                                }
                            });
                            slot.addTextChangedListener(new TextWatcher() {
                                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                public void afterTextChanged(Editable s) {
                                    if (allLoaded()) {
                                        del.setEnabled(true);
                                        sav.setEnabled(true);
                                    }
                                }
                            });
                            // Cancelling stops further ticks, so this timer attaches its watchers
                            // once and its onFinish does not run.
                            cancel(); // stop timer
                        }
                    }
                    public void onFinish() {
                        Toast.makeText(editCourse.this, "Timeout!", Toast.LENGTH_SHORT).show();
                    }
                }.start();

                // Run on deleting course
                del.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        deleteCourse();
                    }
                });

                // Run on discarding edit
                dis.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder;
                        // Theme_Material_Dialog_Alert exists only from Lollipop on, so older
                        // devices get the default dialog theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(editCourse.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(editCourse.this);
                        }
                        builder.setTitle("Exit editor")
                                .setMessage("Are you sure you want to discard editing?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the dashboard without calling finish, unlike the
                                        // delete and save paths.
                                        startActivity(new Intent(editCourse.this, teacherDashboard.class));
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    // No does nothing here, and the dialog closes on its own.
                                    public void onClick(DialogInterface dialog, int which) {}
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });

                // Run on saving course edits
                sav.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        saveCourse();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        });
    }

    /**
     * Reads every child key under the user's courses node once and uses the keys, not the stored
     * values, as spinner entries.
     */
    private void getCID(){ // Load courses from user's saved courses
        mAuth = FirebaseAuth.getInstance(); String userId = mAuth.getUid();
        final ArrayList<String> cidA = new ArrayList<>();
        final Spinner spinner = findViewById(R.id.cidESpinner);
        spinner.setOnItemSelectedListener(this);
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    /* ----------------------------------------------------------------------------------- Get courses from database - var
                    cidA: Arraylist containing all the IDs as list
                     */
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                            if (uniqueKeySnapshot.exists()) {
                                cidA.add(uniqueKeySnapshot.getKey());
                            }
                        }
                        //Creating the ArrayAdapter instance having the course ID list
                        ArrayAdapter aa = new ArrayAdapter(editCourse.this, android.R.layout.simple_spinner_item, cidA);
                        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        //Setting the ArrayAdapter data on the Spinner
                        spinner.setAdapter(aa);
                        spinner.setEnabled(true);
                    }
                    // A cancelled read is ignored, and the spinner then stays empty.
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
    }

    /**
     * Reads users/<uid>/courses/<selCID>/cname once, using selCID as it is when the call is made.
     */
    private void getName() { // Loads name of currently selected course
        final TextView tv = findViewById(R.id.cnameEField);
        mAuth = FirebaseAuth.getInstance(); String userId = mAuth.getUid();
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").child(selCID).child("cname")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.e("logger", "Name fied : " + dataSnapshot);
                        if (dataSnapshot.exists()){
                            // toString turns any stored value into text, so a number stored as 3
                            // shows as "3".
                            selNAME = dataSnapshot.getValue().toString();
                            tv.setText(selNAME);
                            // A missing child leaves this flag at 0, which keeps allLoaded false
                            // until the timer reaches its timeout.
                            nameLoaded = 1;
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
    }

    /**
     * Same pattern as getName for the sem child, and its flag is one of the four allLoaded needs.
     */
    private void getSem() { // Loads semister data of currently selected course
        final TextView tv = findViewById(R.id.semEField);
        mAuth = FirebaseAuth.getInstance(); String userId = mAuth.getUid();
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").child(selCID).child("sem")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.e("logger", "Name fied : " + dataSnapshot);
                        if (dataSnapshot.exists()){
                            selSEM = dataSnapshot.getValue().toString();
                            tv.setText(selSEM);
                            semLoaded = 1;
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
    }

    /**
     * Same pattern for the credit child.
     */
    private void getCredit() { // Loads credit info of currently selected course
        final TextView tv = findViewById(R.id.creditEField);
        mAuth = FirebaseAuth.getInstance(); String userId = mAuth.getUid();
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").child(selCID).child("credit")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.e("logger", "Name fied : " + dataSnapshot);
                        if (dataSnapshot.exists()){
                            selCREDIT = dataSnapshot.getValue().toString();
                            tv.setText(selCREDIT);
                            creditLoaded = 1;
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
    }

    /**
     * Same pattern for the slot child. Together the four loaders fill every field except the ID,
     * which comes from the spinner.
     */
    private void getSlot() { // Loads slot info of currently selected course
        final TextView tv = findViewById(R.id.slotEField);
        mAuth = FirebaseAuth.getInstance(); String userId = mAuth.getUid();
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").child(selCID).child("slot")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Log.e("logger", "Name fied : " + dataSnapshot);
                        if (dataSnapshot.exists()){
                            selSLOT = dataSnapshot.getValue().toString();
                            tv.setText(selSLOT);
                            slotLoaded = 1;
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {}
                });
    }

    /**
     * Only asks for confirmation. The removal itself happens in deleteMethod, and only after Yes.
     */
    private void deleteCourse() { //for dialogue box about delete
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(editCourse.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(editCourse.this);
        }
        builder.setTitle("Delete")
                .setMessage("Are you sure you want to delete?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Must be set before deleteMethod so that its success callback treats this
                        // as a real delete and leaves the screen.
                        isDel = 1;
                        deleteMethod();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Removes the whole node for selCID, including all four child values. Both the delete path and
     * the save path use it.
     */
    private void deleteMethod(){  // Delete the given node from the database
        final ProgressDialog dialogs = new ProgressDialog(editCourse.this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Creating course. Please wait...");
        dialogs.setIndeterminate(true);
        // Touches outside do not close the dialog, so only the success or failure callback
        // dismisses it.
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        mAuth = FirebaseAuth.getInstance(); String userId = mAuth.getUid();
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseInstance.getReference("users").child(userId).child("courses").child(selCID).removeValue()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dialogs.dismiss();
                        // isDel is set to 1 only once a delete is confirmed, so a removal started
                        // as part of a save skips this exit and the save can finish.
                        if (isDel == 1){
                            Toast.makeText(getApplicationContext(), "Course deleted successfully.", Toast.LENGTH_SHORT).show();
                            finish();
                            startActivity(new Intent(editCourse.this, teacherDashboard.class)); //go to the dashboard after deleting the course
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the activity stays open with the form as it was.
                        dialogs.dismiss();
                        Toast.makeText(getApplicationContext(), "Course delete failed!", Toast.LENGTH_SHORT).show();
                    }
                }).addOnCompleteListener(new OnCompleteListener<Void>() {
            // Runs after either success or failure, so the log line appears both ways.
            public void onComplete(@NonNull Task<Void> task) {
                Log.d("logger", "Course delete complete");
            }
        });
    }
    /**
     * Checks the fields in order and stops at the first invalid one, then asks for confirmation
     * before writing.
     */
    private void saveCourse() {  // Saves given course
        // Declare editext widgets
        final EditText cname = findViewById(R.id.cnameEField);
        final EditText cid = findViewById(R.id.cidEField);
        final EditText sem = findViewById(R.id.semEField);
        final EditText credit = findViewById(R.id.creditEField);
        final EditText slot = findViewById(R.id.slotEField);

        // Trimming makes whitespace-only input count as empty. Example: with an empty name and an
        // ID of "CS.101", only the name gets an error, and the ID is checked on the next attempt.
        if (cname.getText().toString().trim().isEmpty()) {
            cname.setError("Please enter valid course name");
            cname.requestFocus();
            return;
        }

        // The course ID becomes the database key, so it may hold none of . / # $ [ ].
        if (cid.getText().toString().trim().isEmpty() || cid.getText().toString().trim().matches(".*[./#$\\[\\]].*")) {
            cid.setError("Please enter valid ID");
            cid.requestFocus();
            return;
        }

        if (sem.getText().toString().trim().isEmpty()) {
            sem.setError("Please enter valid semister");
            sem.requestFocus();
            return;
        }

        if (credit.getText().toString().trim().isEmpty()) {
            credit.setError("Please enter valid credit");
            credit.requestFocus();
            return;
        }

        if (slot.getText().toString().trim().isEmpty()) {
            slot.setError("Please enter slot");
            slot.requestFocus();
            return;
        }

        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(editCourse.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(editCourse.this);
        }
        builder.setTitle("Save")
                .setMessage("Are you sure you want to save?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts removal of the node at selCID and goes on without waiting for it.
                        // Example: with "CS101" selected and "CS102" typed, CS101 is removed and
                        // CS102 is written, so the course moves to the new key.
                        deleteMethod(); // Delete existing record ID

                        // A second progress dialog is shown for the write, and each dialog is
                        // dismissed only by its own task's callbacks.
                        final ProgressDialog dialogs = new ProgressDialog(editCourse.this);
                        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        dialogs.setMessage("Editing course. Please wait...");
                        dialogs.setIndeterminate(true);
                        dialogs.setCanceledOnTouchOutside(false);
                        dialogs.show();
                        mAuth = FirebaseAuth.getInstance(); String userId = mAuth.getUid();
                        mFirebaseInstance = FirebaseDatabase.getInstance();
                        // The ID is not part of the stored object, because it is the key the
                        // object is written under.
                        Courses courses = new Courses(cname.getText().toString().trim(), sem.getText().toString().trim(), credit.getText().toString().trim(), slot.getText().toString().trim());
                        // storing the course under the user's 'courses' node using the course ID
                        mFirebaseInstance.getReference("users").child(userId).child("courses").child(cid.getText().toString().trim()).setValue(courses) //recording data
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // On success the activity finishes and the dashboard
                                        // opens.
                                        dialogs.dismiss();
                                        Toast.makeText(getApplicationContext(), "Course saved successfully.", Toast.LENGTH_SHORT).show();
                                        finish();
                                        startActivity(new Intent(editCourse.this, teacherDashboard.class)); //go to the dashboard after saving the course
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        dialogs.dismiss();
                                        Toast.makeText(getApplicationContext(), "Course saving failed!", Toast.LENGTH_SHORT).show();
                                    }
                                }).addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.d("logger", "Course saving complete");
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * True once all four loaders have filled their fields for the selected course.
     */
    private boolean allLoaded() {
        // & evaluates all four comparisons and gives the same result as && would. Example: flags
        // 1, 1, 0, 1 give false.
        return nameLoaded == 1 & semLoaded == 1 & creditLoaded == 1 & slotLoaded == 1;
    }

    /**
     * Empty. The anonymous listener set in onCreate replaces this registration right after getCID,
     * so course selections are handled there.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

    }
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
