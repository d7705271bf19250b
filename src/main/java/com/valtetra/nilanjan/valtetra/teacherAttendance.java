/*
 * Lets a signed-in teacher pick a course, then a semester, then a slot from spinners filled by
 * one-time Firebase Realtime Database reads under users/<uid>/courses, and run a timed attendance
 * session for that choice. Choosing a course loads its name and semesters, choosing a semester
 * loads the slots, and choosing a slot enables the start button. Starting makes a five-character
 * session code, writes a flag under liveAttendance keyed first by that code, and only once that
 * write succeeds starts the countdown and a live count of student records carrying the code under
 * primeADB. Stopping by button, by the timer running out or by the screen closing deletes
 * liveAttendance/<code> and detaches the live listener. The current selections, the code, the
 * timer and the listener are fields shared across these callbacks.
 */
package com.valtetra.nilanjan.valtetra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class teacherAttendance extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    TextView uaid;
    TextView timerTextView;
    /**
     * Session length in minutes, read from the wait field each time the button is confirmed; an
     * empty field gives 1, and startTimer multiplies it by 60000.
     */
    int waitT=1;
    /**
     * Session code: the key of the session under liveAttendance and the child name the live count
     * looks for under each student's date; empty until the first start.
     */
    String UAID ="";
    /**
     * Null until a start succeeds, which is why the stop paths test it before cancelling.
     */
    CountDownTimer timer;
    /** The live count's listener and where it listens, kept so that stopping can remove it. */
    DatabaseReference liveRef;
    ValueEventListener liveListener;
    String time;
    /**
     * Current spinner choices, used as path segments in every course, semester, slot and session
     * read or write; each stays null until its spinner first reports a selection.
     */
    String selCID;
    String selSEM;
    String selSLOT;
    Calendar calander;
    SimpleDateFormat simpleDateFormat;
    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_attendance);
        // Runs before the listeners below are set; its read fills the course spinner later,
        // asynchronously.
        getCID();
        timerTextView=findViewById(R.id.timerField);
        uaid =findViewById(R.id.uaidField);

        final Button startBtn = findViewById(R.id.start_button);
        startBtn.setText("Start Attendance");
        // Stays disabled until a slot is selected, so startAttendance never runs with a missing
        // path segment.
        startBtn.setEnabled(false);
        startBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(teacherAttendance.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(teacherAttendance.this);
                }
                // The button label is the only record of whether a session is running. These
                // strings must match the ones tested and set in proceed, the timer, the write
                // handlers and onDestroy.
                if(startBtn.getText().equals("Stop Attendance")){
                builder.setTitle("Start Attendance")
                        .setMessage("Are you sure you want to stop?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // v is the start button itself; proceed casts it back to read and
                                // change its label.
                                proceed(v);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();}
                else
                {
                    builder.setTitle("Start Attendance")
                            .setMessage("Are you sure you want to start?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    proceed(v);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();}}
        });
        final Spinner sem_spinner = findViewById(R.id.semSpinner);
        final Spinner slot_spinner = findViewById(R.id.slotSpinner);
        Spinner cid_spinner = findViewById(R.id.cidSpinner);
        cid_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Object item = parent.getItemAtPosition(pos);
                selCID=item.toString();
                Log.e("logger","Item selected : "+selCID);
                // Disabled until getSEM fills it with the new course's semesters and re-enables
                // it, so a stale semester can't be picked for the new course.
                sem_spinner.setEnabled(false);

                startBtn.setEnabled(false);

                getName();
                // getName and getSEM are separate one-time reads; their answers may arrive in
                // either order.
                getSEM();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        sem_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Object item = parent.getItemAtPosition(pos);
                selSEM=item.toString();
                Log.e("logger","Item selected : "+selSEM);
                // Same pattern one level down: getSLOT re-enables the slot spinner once the new
                // course's slots arrive.
                slot_spinner.setEnabled(false);
                startBtn.setEnabled(false);
                getSLOT();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        slot_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Object item = parent.getItemAtPosition(pos);
                selSLOT=item.toString();
                Log.e("logger","Item selected : "+selSLOT);
                // The last link of the chain; by now selCID, selSEM and selSLOT are all set.
                startBtn.setEnabled(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    /**
     * Called only after the confirmation dialog; the button label decides whether this stops or
     * starts. For example, "5" in the wait field gives waitT = 5 and, on a start, a 300000 ms
     * countdown.
     */
    private void proceed(View v)
    {
        TextView tm =findViewById(R.id.waitField);

        if(tm.getText().toString().trim().isEmpty()) {
            waitT = 1;
        } else {
            waitT = Integer.parseInt(tm.getText().toString().trim());
        }
        Button startBtn = (Button)v;
        if(startBtn.getText().equals("Stop Attendance")) {
            // The timer only exists once starting has succeeded
            if (timer != null) {
                timer.cancel();
            }
            // The label flips before the removal finishes; if the removal fails, stopAttendance's
            // failure handler sets it back to "Stop Attendance".
            startBtn.setText("Start Attendance");
            stopAttendance();
        } else {
            // A random UUID with hyphens removed and upper-cased leaves 32 characters from 0-9 and
            // A-F; the first five become the code.
            UAID = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase().substring(0, 5);
            uaid.setText(UAID);
            // The label and the shown code change before the write is confirmed; startAttendance's
            // failure handler undoes both.
            startBtn.setText("Stop Attendance");
            startAttendance();
        }
    }

    /**
     * Called from startAttendance's success handler, after UAID and all three selections are set.
     * It attaches a persistent listener whose count is shown in the total field.
     */
    public void liveAStatus() {
        calander = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        time = simpleDateFormat.format(calander.getTime());
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference();
        final EditText atnd = findViewById(R.id.totalAField);
        // The listener fires once with the current data and then on every change under attendance,
        // until the session stops. It counts the students with a record of this session's code.
        liveRef = ref.child("primeADB").child(userId).child(selCID).child(selSEM).child(selSLOT).child("attendance");
        // The returned listener is stored with liveRef so that stopAttendance and onDestroy can
        // detach exactly this one.
        liveListener = liveRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int attended = 0;
                // Data is read as attendance/<student>/<date>/<code>; each date holding this code
                // counts once, so two students marked under one date give 2, and one student with
                // the code under two dates also counts 2.
                for (DataSnapshot student : dataSnapshot.getChildren()) {
                    for (DataSnapshot date : student.getChildren()) {
                        if (date.child(UAID).exists()) {
                            attended++;
                        }
                    }
                }
                atnd.setText("Total students attended: " + attended);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("The read failed: " + databaseError.getCode());
            }
        });
    }

    /**
     * Counts down waitT minutes in one-second ticks. For example, waitT = 2 gives 120000 ms, and
     * each tick shows the whole seconds left, the remainder dropped by integer division.
     */
    public void startTimer() {
        timer= new CountDownTimer(waitT*60000,1000) {
            public void onTick(long millisUntilFinished) {
                timerTextView.setText(millisUntilFinished / 1000 + " s");
            }

            // Same end as a manual stop but without the confirmation: the code and countdown are
            // cleared and the label reset before stopAttendance deletes the session entry.
            public void onFinish() {
                Button startBtn = findViewById(R.id.start_button);
                TextView t =findViewById(R.id.uaidField);
                timerTextView.setText("");
                t.setText("");
                startBtn.setText("Start Attendance");
                stopAttendance();
            }
        }.start();
    }



    /**
     * Reads the course list once; each child key under users/<uid>/courses becomes a spinner item,
     * and an empty or missing node leaves the spinner empty with the start button disabled.
     */
    private void getCID(){
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        final ArrayList <String> cidA = new ArrayList<>();
        final Spinner spinner = findViewById(R.id.cidSpinner);
        // onCreate replaces this listener with its own for the course spinner, so the activity's
        // empty callbacks don't end up handling course choices.
        spinner.setOnItemSelectedListener(this);
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                    if(uniqueKeySnapshot.exists()) {
                        cidA.add(uniqueKeySnapshot.getKey());
                    }
                }
                ArrayAdapter aa = new ArrayAdapter(teacherAttendance.this, android.R.layout.simple_spinner_item, cidA);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(aa);
                spinner.setEnabled(true);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Course loading failed!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Semesters are taken from the child values under courses/<cid>/sem. For example, a stored
     * list 3, 5 gives the items "3" and "5", and a plain value 3 gives the single item "3".
     */
    private void getSEM() {
        final ArrayList <String> semA = new ArrayList<>();
        final Spinner spinner = findViewById(R.id.semSpinner);
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").child(selCID).child("sem").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("logger","Data Snapshot SEM inside loop: "+ dataSnapshot );
                for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                    semA.add(uniqueKeySnapshot.getValue().toString());
                    Log.e("logger","Data Snapshot SEM inside loop: "+ uniqueKeySnapshot );
                }
                // A single semester is stored as a plain value instead of a list
                if (semA.size()==0&&dataSnapshot.exists()) {
                        semA.add(dataSnapshot.getValue().toString());
                }
                ArrayAdapter aa = new ArrayAdapter(teacherAttendance.this, android.R.layout.simple_spinner_item, semA);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(aa);
                spinner.setEnabled(true);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Semester loading failed!", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Slots are taken from the child keys under courses/<cid>/slot, not the values as in getSEM.
     * For example, {A: true, B: true} gives "A" and "B", and a plain value "A" gives "A".
     */
    private void getSLOT() {
        final ArrayList <String> slotA = new ArrayList<>();
        final Spinner spinner = findViewById(R.id.slotSpinner);
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").child(selCID).child("slot").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                    if(uniqueKeySnapshot.exists()) {
                        slotA.add(uniqueKeySnapshot.getKey());
                    }
                }
                // As in getSEM, a childless but existing node is a single slot stored as a plain
                // value.
                if (slotA.size()==0&&dataSnapshot.exists()) {
                    slotA.add(dataSnapshot.getValue().toString());
                }
                ArrayAdapter aa = new ArrayAdapter(teacherAttendance.this, android.R.layout.simple_spinner_item, slotA);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(aa);
                spinner.setEnabled(true);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(getApplicationContext(), "Slot loading failed!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the course's cname; if it is missing or the read fails, the field keeps the previous
     * course's name.
     */
    private void getName(){
        final TextView tv = findViewById(R.id.subnameField);
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").child(selCID).child("cname").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("logger","Name fied : "+ dataSnapshot );
                if(dataSnapshot.exists()) {
                    tv.setText(dataSnapshot.getValue().toString());
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }


    /**
     * Required by the interface the class declares; these stay empty because every spinner in this
     * screen ends up with its own anonymous listener from onCreate.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * A modal progress dialog covers the write. Only on success do startTimer and liveAStatus run,
     * in that order, so the timer exists before any stop path tries to cancel it.
     */
    private void startAttendance(){
        final ProgressDialog dialogs = new ProgressDialog(this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Starting attendance. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        mFirebaseInstance = FirebaseDatabase.getInstance();
        // The code is the first key after liveAttendance, so stopAttendance and onDestroy can
        // remove the whole session knowing only UAID.
        mFirebaseInstance.getReference("liveAttendance").child(UAID).child(userId).child(selCID).child(selSEM).child(selSLOT).setValue(true)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dialogs.dismiss();
                        Toast.makeText(getApplicationContext(), "Attendance started", Toast.LENGTH_SHORT).show();
                        startTimer();
                        liveAStatus();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dialogs.dismiss();
                        Toast.makeText(getApplicationContext(), "Attendance failed!", Toast.LENGTH_SHORT).show();
                        // No session exists, so the code goes and the button can start again.
                        uaid.setText("");
                        ((Button) findViewById(R.id.start_button)).setText("Start Attendance");
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d("logger","Attendance complete");
                    }
                });
    }



    /**
     * A session still running when the screen closes ends with it, as when its timer ends, so the
     * timer never fires on a closed screen and the live count stops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The label is the only signal that a session is still open, so a screen closed after a
        // stop or a failed start skips the removal.
        if (((Button) findViewById(R.id.start_button)).getText().equals("Stop Attendance")) {
            if (timer != null) {
                timer.cancel();
            }
            // Removes the entry without a dialog or result handling, since the screen is already
            // closing.
            FirebaseDatabase.getInstance().getReference("liveAttendance").child(UAID).removeValue();
        }
        // Detached whether or not a session was running, as liveListener stays set after a stop.
        if (liveListener != null) {
            liveRef.removeEventListener(liveListener);
        }
    }

    /**
     * Deletes the whole liveAttendance/<code> subtree behind a modal progress dialog. On success
     * it detaches the live count and clears the code and countdown; on failure the label goes back
     * to stop so the teacher can retry.
     */
    private void stopAttendance(){
        final ProgressDialog dialogs = new ProgressDialog(this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Stopping attendance. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        mFirebaseInstance = FirebaseDatabase.getInstance();
        // Uses the current UAID, so this must run before any new start replaces the code.
        mFirebaseInstance.getReference("liveAttendance").child(UAID).removeValue()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dialogs.dismiss();
                        Toast.makeText(getApplicationContext(), "Attendance Stopped", Toast.LENGTH_SHORT).show();
                        if (liveListener != null) {
                            liveRef.removeEventListener(liveListener);
                        }
                        TextView t =findViewById(R.id.uaidField);
                        timerTextView.setText("");
                        t.setText("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dialogs.dismiss();
                        Toast.makeText(getApplicationContext(), "Stopping failed!", Toast.LENGTH_SHORT).show();
                        // The session is still live, so the button can stop it again.
                        ((Button) findViewById(R.id.start_button)).setText("Stop Attendance");
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d("logger","Stopping complete");
                    }
                });
    }





}
