/*
 * Lets a signed-in student record attendance for one of their courses in Firebase Realtime
 * Database. getCID reads users/<uid>/acourses into the course spinner and into tidcid, a list of
 * "teacher:course" pairs in the spinner's order. Choosing a course runs getTName, which finds the
 * teacher ID, shows the teacher and course names, and enables the attend button only once the
 * course name is found. A click checks semester, slot and UAID, then checkAStatus reads the
 * matching liveAttendance node, and attend writes the record only when that node holds true.
 */
package com.valtetra.nilanjan.valtetra;

import android.app.ProgressDialog;
import android.os.Bundle;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class studentAttendance extends AppCompatActivity implements AdapterView.OnItemSelectedListener {


    private FirebaseDatabase mFirebaseInstance;
    Calendar calander;
    private FirebaseAuth mAuth;
    TextView selSEMtext,selSLOTtext,uaidStext;
    /**
     * Selection state shared by the asynchronous callbacks: selCID and selTID come from the
     * spinner, and selSEM, selSLOT and selUAID come from the text fields at click time. All five
     * must be set before checkAStatus or attend builds a database path from them.
     */
    String selTID,selCID,selSEM,selSLOT,selUAID,time;
    /**
     * Holds one "teacherId:courseId" string per spinner item, in the same order, so an index here
     * matches a spinner position. getCID appends to it, getTName reads it, and nothing in this
     * class clears it.
     */
    final ArrayList<String> tidcid = new ArrayList<String> ();
    SimpleDateFormat simpleDateFormat;
    Button attendBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_attendance);
        // Buttons
        attendBtn =findViewById(R.id.startS_button);
        // Kept off until getTName finds a course name, so a click can't build a path before selTID
        // and selCID are known.
        attendBtn.setEnabled(false);
        getCID();
        Spinner cid_spinner = findViewById(R.id.cidSSpinner);
        // getCID has already registered the activity as this spinner's listener; setting this one
        // afterwards replaces it, so these callbacks are the ones that run.
        cid_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
                Object item = parent.getItemAtPosition(pos);
                selCID = item.toString();
                Log.e("logger","Item selected : "+selCID);
                // Turned off again while the new course's names load; if no course name is found
                // it stays off.
                attendBtn.setEnabled(false);
                getTName();
            }
            public void onNothingSelected(AdapterView<?> parent){

            }
        });

        attendBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view){

                selSEMtext=findViewById(R.id.SemisterSField);
                selSLOTtext=findViewById(R.id.SlotSField);
                uaidStext=findViewById(R.id.uaidSField);

                // Fields are checked in order: semester, slot, then UAID. Only the first one that is
                // empty, or holds a character that a database key can't (. / # $ [ ]), gets the
                // error and focus.
                if (selSEMtext.getText().toString().trim().isEmpty() || selSEMtext.getText().toString().trim().matches(".*[./#$\\[\\]].*")) {
                    selSEMtext.setError("Mandatory field!");
                    selSEMtext.requestFocus();
                    return;
                }
                if (selSLOTtext.getText().toString().trim().isEmpty() || selSLOTtext.getText().toString().trim().matches(".*[./#$\\[\\]].*")) {
                    selSLOTtext.setError("Mandatory field!");
                    selSLOTtext.requestFocus();
                    return;
                }
                if (uaidStext.getText().toString().trim().isEmpty() || uaidStext.getText().toString().trim().matches(".*[./#$\\[\\]].*")) {
                    uaidStext.setError("Mandatory field!");
                    uaidStext.requestFocus();
                    return;
                }

                // Values are stored only after all three checks pass, so a rejected click leaves
                // the earlier values in place.
                selSEM=selSEMtext.getText().toString().trim();
                selSLOT=selSLOTtext.getText().toString().trim();
                selUAID=uaidStext.getText().toString().trim();

                checkAStatus();
            }
        });
    }

    private void attend() {
        // The dialog can't be dismissed by touching outside it; only the success or failure
        // callback closes it.
        final ProgressDialog dialogs = new ProgressDialog(studentAttendance.this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Attending. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        // The date key holds an abbreviated month, the day and the year. A second attendance on
        // the same day with the same UAID rewrites the same node instead of adding one.
        DateFormat df = new SimpleDateFormat("MMM d, yyyy");
        String now = df.format(new Date());
        /* Time */
        calander = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        time = simpleDateFormat.format(calander.getTime());
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        mFirebaseInstance=FirebaseDatabase.getInstance();
        // Writes true at primeADB/<tid>/<cid>/<sem>/<slot>/attendance/<uid>/<date>/<uaid>, so
        // records are grouped by teacher, course, semester and slot, then by student and day.
        mFirebaseInstance.getReference("primeADB").child(selTID).child(selCID).child(selSEM).child(selSLOT).child("attendance").child(userId).child(now).child(selUAID)
                .setValue(true).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Attended Successfully", Toast.LENGTH_SHORT).show();
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        dialogs.dismiss();
                        Toast.makeText(getApplicationContext(), "Attendance failed!", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d("logger", "Attendance complete");
            }
        });
    }
    /**
     * Reads liveAttendance/<uaid>/<tid>/<cid>/<sem>/<slot> once. The UAID comes first in this
     * path, while in attend it is the last key. A missing node, or any value other than true,
     * closes the dialog without writing.
     */
    private void checkAStatus() {
        final ProgressDialog dialogs = new ProgressDialog(studentAttendance.this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Checking status. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();
        DatabaseReference mFirebaseDatabase = FirebaseDatabase.getInstance().getReference();
        Log.e("logger","UAID:"+selUAID+" TID:"+selTID+" CID:"+selCID+" SEM:"+selSEM+" SLOT:"+selSLOT);
        mFirebaseDatabase.child("liveAttendance").child(selUAID).child(selTID).child(selCID).child(selSEM).child(selSLOT).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("logger","Name fied : "+dataSnapshot);
                dialogs.dismiss();
                if (dataSnapshot.exists()){
                    /* means the selected course exists in the database and activated as well. */
                    if(dataSnapshot.getValue().toString().equals("true")){
                        Log.e("logger","Active course found.");
                        attend();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                dialogs.dismiss();
            }
        });
    }
    /**
     * Two-level read: each child of acourses is a teacher ID, and each of its children is a course
     * ID. For example, acourses/T1/C9 adds spinner item "C9" and pair "T1:C9". Both lists grow in
     * the same loop, so their positions stay aligned.
     */
    private void getCID(){
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        final ArrayList<String> cidA = new ArrayList<String> ();

        final Spinner spinner = findViewById(R.id.cidSSpinner);
        spinner.setOnItemSelectedListener(this);

        FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("acourses").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A course ID held under two teachers shows up twice in the spinner; the matching
                // tidcid entries tell the two apart.
                for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                    for(DataSnapshot nuniqueKeySnapshot : uniqueKeySnapshot.getChildren()){
                        /* preventing the app from adding invalid entries as well */
                        if(nuniqueKeySnapshot.exists()){
                            cidA.add(nuniqueKeySnapshot.getKey());
                            tidcid.add(uniqueKeySnapshot.getKey()+":"+nuniqueKeySnapshot.getKey());
                        }
                    }
                }
                ArrayAdapter aa = new ArrayAdapter(studentAttendance.this, android.R.layout.simple_spinner_item, cidA);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Runs only after the read returns, so the spinner stays without items until then,
                // and it stays empty if the read is cancelled.
                spinner.setAdapter(aa);
                spinner.setEnabled(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Never reached for the course spinner, because the listener set in onCreate replaces the
     * activity.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Sets selTID, then starts two separate one-shot reads: the teacher's fullName goes into
     * teacherNField and the course's cname goes into subnameSField. The two can finish in either
     * order. Only the cname read enables the button, so a course with no cname can't be attended.
     */
    private void getTName(){
        Log.e("logger","TName method started");

        // Only pairs that split into exactly two parts count. The pair at the spinner's selected
        // position sets selTID, so a course ID under more than one teacher resolves to the chosen
        // one. If none match, selTID keeps its earlier value.
        int selected = ((Spinner) findViewById(R.id.cidSSpinner)).getSelectedItemPosition();
        for(int i=0;i<tidcid.size();i++){
            // For example, "T1:C9" splits into ["T1","C9"], while a key that holds a colon gives
            // more than two parts and is skipped.
            String token[] = tidcid.get(i).split(":");
            if(token.length == 2){
                // Both the ID and the position must match: with "T1:C9" at 0 and "T2:C9" at 1,
                // choosing position 1 sets selTID to T2.
                if(selCID.equals(token[1]) && i == selected){
                    selTID=token[0];
                }
            }
        }
        Log.e("logger","selCID value = "+selCID);
        Log.e("logger","selTID value = "+selTID);

        final TextView tv=findViewById(R.id.teacherNField);
        // Uses whatever selTID holds after the loop, which is the earlier course's teacher if no
        // pair matched.
        FirebaseDatabase.getInstance().getReference().child("users").child(selTID).child("fullName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("logger","Name field for teacher: "+dataSnapshot);
                if (dataSnapshot.exists()){
                    tv.setText(dataSnapshot.getValue().toString());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        final TextView tvs=findViewById(R.id.subnameSField);
        FirebaseDatabase.getInstance().getReference().child("users").child(selTID).child("courses").child(selCID).child("cname").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("logger","Name field for teacher: "+dataSnapshot);
                if (dataSnapshot.exists()){
                    tvs.setText(dataSnapshot.getValue().toString());
                    // This is the only place that enables the button, so every click happens after
                    // a course name has loaded for the current selection.
                    attendBtn.setEnabled(true);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }
}
