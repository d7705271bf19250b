/*
 * Lets the signed-in user review pending course requests stored under users/<own
 * uid>/pacourses/<course id>/<student id>. On start it walks that tree with nested single reads,
 * looks up each student's fullName, and rebuilds the checkable list from entries of the form
 * course:name:student. Rows picked by tap or Select All collect in selectedItems as display text,
 * which approve and discard parse back into course and student IDs. Approving writes true under
 * the student's acourses and then removes that pending entry. Discarding removes entries directly,
 * and the first successful removal closes the screen.
 */
package com.valtetra.nilanjan.valtetra;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.Collections;

public class approveCourse extends AppCompatActivity
{

    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;
    ListView chl;

    /**
     * Holds display strings of the chosen rows, e.g. "CID :c1: Name :n1: PID:s1". It is kept in
     * step with taps and Select All, and copied before approve or discard.
     */
    ArrayList<String> selectedItems;
    /**
     * 0 while the Select All button offers to select, 1 while it shows Undo.
     */
    int toggle = 0;
    /**
     * removePendingApprovalList works only while this is 0. It becomes 1 after the first
     * successful removal. Approve and each successful approval write reset it to 0, but Discard
     * does not.
     */
    int flag=0; //To prevent repeated removal

    /**
     * Raw entries "courseId:fullName:studentId", one per pending request whose student has a
     * fullName; the list is only appended to, so setListData always rebuilds from the whole set.
     */
    final ArrayList<String>ar = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approve_course);
        chl = findViewById(R.id.checkable_list);
        selectedItems = new ArrayList<String>();

        // Multiple choice lets any number of rows stay checked at once.
        chl.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Loading is asynchronous, so the list starts empty and fills as each name read returns.
        pendingApprovalList();


        //APPROVE BUTTON DETAILS
        Button apprBtn = findViewById(R.id.approveButton);
        apprBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Resets the guard so this click's removals can run even after an earlier removal
                // set it to 1.
                flag=0;
                approveSelection(v);
            }
        });

        //BUTTON TO SELECT ALL
        final Button selABtn = findViewById(R.id.selectAllButton);


        selABtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Called with the value before it flips. It checks or unchecks every row and makes
                // selectedItems hold the same rows.
                selectAllList(toggle);
                if(toggle == 0)
                {
                    toggle++;
                    selABtn.setText("Undo");
                }
                else
                    {
                        toggle--;
                        selABtn.setText("Select All");
                    }

            }

        });

        //BUTTON TO DISCARD PENDING APPROVAL
        Button disBtn = findViewById(R.id.discardButton);

        disBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Discard leaves flag as it is, so it removes nothing once a removal has
                        // already succeeded.
                        discardSelection(v);
                    }
                });


    }

    /**
     * Three levels of single reads: pending course IDs, then each course's requesting student IDs,
     * then each student's fullName. Students with no fullName are left out, and every failed read
     * shows the same toast.
     */
    public void pendingApprovalList()
    {
        mAuth = FirebaseAuth.getInstance();
        final String userId = mAuth.getUid();

        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

        ref.child("users").child(userId).child("pacourses").addListenerForSingleValueEvent(
                new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {

                        for(final DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) //collect all IDs
                        {
                            Log.d("logger", "Returned Course ID : " + uniqueKeySnapshot.getKey());
                            // Re-reads just this course's pending node to list the student IDs
                            // under it.
                            ref.child("users").child(userId).child("pacourses").child(uniqueKeySnapshot.getKey()).addListenerForSingleValueEvent(
                                    new ValueEventListener()
                                    {
                                        @Override
                                        public void onDataChange(DataSnapshot ndataSnapshot)
                                        {


                                            for(final DataSnapshot nuniqueKeySnapshot : ndataSnapshot.getChildren()) //collect all IDs
                                            {

                                                Log.d("logger", "Returned pending approval SID : " + nuniqueKeySnapshot.getKey());
                                                ref.child("users").child(nuniqueKeySnapshot.getKey()).child("fullName").addListenerForSingleValueEvent(
                                                        new ValueEventListener()
                                                        {
                                                            @Override
                                                            public void onDataChange(DataSnapshot nndataSnapshot)
                                                            {
                                                                if(nndataSnapshot.exists())
                                                                {
                                                                    // The captured course and student snapshots supply
                                                                    // the keys, so each entry pairs the right course
                                                                    // with the right student whatever order the name
                                                                    // reads return in.
                                                                    ar.add(uniqueKeySnapshot.getKey() + ":" + nndataSnapshot.getValue().toString() + ":" + nuniqueKeySnapshot.getKey()); //add results into the list
                                                                    // The whole list is rebuilt after each name arrives,
                                                                    // so n pending requests rebuild the adapter n times.
                                                                    setListData();
                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                                Toast.makeText(getApplicationContext(), "Pending list loading failed!", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });

                                            }

                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            Toast.makeText(getApplicationContext(), "Pending list loading failed!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        Toast.makeText(getApplicationContext(), "Pending list loading failed!", Toast.LENGTH_SHORT).show();
                    }
                });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    public void approveSelection(View v)
    {
        ArrayList<String> li = new ArrayList<String>();
        for(String item : selectedItems)
        {
            li.add(item);
        }
        Toast.makeText(this, li.toString(), Toast.LENGTH_LONG).show();
        submitApproval(li);

    }

    public void discardSelection(View v)
    {

        ArrayList<String> li = new ArrayList<String>();
        for(String item : selectedItems)
        {
            li.add(item);
        }
        Toast.makeText(this, li.toString(), Toast.LENGTH_LONG).show();
        removePendingApprovalList(li);

    }

    /**
     * x is the toggle value: 0 checks every row and fills selectedItems with each row's text,
     * while anything else unchecks every row and leaves selectedItems empty, because it is cleared
     * first.
     */
    public void selectAllList(int x)
    {
        selectedItems.clear();
        if(x == 0)
            for(int i =0;i<chl.getCount();i++)
            {
                chl.setItemChecked(i,true);
                // The contains check keeps two rows with identical text from adding the same
                // string twice.
                if(!selectedItems.contains(chl.getItemAtPosition(i).toString()))
                    selectedItems.add(chl.getItemAtPosition(i).toString());
            }
        else
            for(int i =0;i<chl.getCount();i++)
                chl.setItemChecked(i,false);
    }

    /**
     * Turns each raw entry into a display row and replaces the adapter. An entry must split on ':'
     * into exactly three parts, e.g. "c1:n1:s1" becomes "CID :c1: Name :n1: PID:s1"; a name
     * containing ':' splits into more parts and that entry is skipped.
     */
    public void setListData(){
            String y,x[];

            ArrayList<String>nar = new ArrayList<String>();
            String display_text;
            for(int i=0;i<ar.size();i++)
            {
                y = ar.get(i);
                Log.d("logger", "Value in Y " + y);
                x = y.split(":");
                Log.d("logger", "Value in X array " + x);
                if(x.length == 3)
                {
                    Log.d("logger", "CID : "+x[0]+"Name : "+x[1]);

                    // Rows show this text and selection stores it, so submitApproval and
                    // removePendingApprovalList split it on ':' into six parts, "CID ", "c1", "
                    // Name ", "n1", " PID", "s1", and take index 1 as the course ID and index 5 as
                    // the student ID.
                    display_text="CID :"+x[0]+": Name :"+x[1]+": PID:"+x[2];
                    nar.add(display_text);
                }
            }

            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.row, R.id.txt_lan, nar);
            Log.d("logger", "Main DATA LIST "+ar);
            Log.d("logger", "New DATA LIST "+nar);
            chl.setAdapter(aa);

        // Registered again on each rebuild; the newer listener replaces the older one.
        chl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override                                //THIS WILL BIND THE BUTTONS WITH ASSOCIATED CHECK BOX
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Button apprBtn = findViewById(R.id.approveButton);
                Button selABtn = findViewById(R.id.selectAllButton);
                Button disBtn = findViewById(R.id.discardButton);

                // Uses the row's shown text as the selection key, the same string Select All adds.
                String selectedItem = ((TextView) view).getText().toString();

                if (selectedItems.contains(selectedItem))
                    selectedItems.remove(selectedItem);
                else
                    selectedItems.add(selectedItem);

                // With nothing selected, Approve, Select All and Discard are all disabled until a
                // row is tapped again.
                if (selectedItems.isEmpty()) {
                    apprBtn.setEnabled(false);
                    selABtn.setEnabled(false);
                    disBtn.setEnabled(false);

                } else {
                    apprBtn.setEnabled(true);
                    selABtn.setEnabled(true);
                    disBtn.setEnabled(true);

                }

            }
        });

    }

    /**
     * Each entry with at least six parts marks the course approved for that student at
     * users/<student>/acourses/<this user>/<course id>; shorter entries are skipped. The writes
     * run independently, so some can succeed while others fail.
     */
    public void submitApproval(final ArrayList<String> sa)
    {
        Toast.makeText(this,"Approval started",Toast.LENGTH_LONG).show();


        for(int i=0;i<sa.size();i++)
        {
            Log.d("logger","Data at i["+i+"] = "+sa);
            final String y = sa.get(i);
            String[] x = y.split(":");
            if(x.length < 6)
                continue;
            else//IF APPROVED THEN ADD THAT COURSE IN APPROVED COURSE ONLY
            {
                mAuth = FirebaseAuth.getInstance();
                final String userId = mAuth.getUid();
                mFirebaseInstance = FirebaseDatabase.getInstance();

                // Only the student ID is trimmed; the course ID x[1] is used as it sits between
                // "CID :" and ": Name".
                mFirebaseInstance.getReference("users").child(x[5].trim()).child("acourses").child(userId).child(x[1]).setValue(true)

                        .addOnSuccessListener(new OnSuccessListener<Void>()
                        {
                            @Override
                            public void onSuccess(Void aVoid)
                            {
                                Toast.makeText(getApplicationContext(), "Course approved successfully.", Toast.LENGTH_SHORT).show();
                                // Each successful write removes only its own pending entry, so a
                                // request whose approval failed stays pending.
                                flag=0;
                                // The display string is passed unchanged, because the removal
                                // parses the same six-part format.
                                removePendingApprovalList(new ArrayList<String>(Collections.singletonList(y)));
                            }
                        })

                        .addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception e)
                            {
                                Toast.makeText(getApplicationContext(), "Course approval failed!", Toast.LENGTH_SHORT).show();
                            }
                        })

                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.d("logger","Course approval complete");
                            }
                        });
            }



        }

    }

    //REMOVE CourseID:StudentID FROM pacourses

    //WHEN APPROVED OR REJECT (DISCARD)
    public void removePendingApprovalList(ArrayList<String> sa)
    {

        // flag is checked once per call, not per entry, so every entry in one call issues its
        // removal; only later calls are blocked after a success sets flag to 1.
        if(flag == 0) //Ensures to trigger only once!
        {
            Toast.makeText(this, "Pending list refresh started", Toast.LENGTH_LONG).show();

            for (int i = 0; i < sa.size(); i++)
            {
                String y = sa.get(i);
                String[] x = y.split(":");
                if (x.length < 6)
                    continue;
                else {
                    mAuth = FirebaseAuth.getInstance();
                    final String userId = mAuth.getUid();
                    mFirebaseInstance = FirebaseDatabase.getInstance();

                    // Deletes users/<this user>/pacourses/<course id>/<student id>, the same node
                    // pendingApprovalList read the request from.
                    mFirebaseInstance.getReference("users").child(userId).child("pacourses").child(x[1]).child(x[5]).removeValue()

                            .addOnSuccessListener(new OnSuccessListener<Void>()
                            {
                                @Override
                                public void onSuccess(Void aVoid)
                                {
                                    Toast.makeText(getApplicationContext(), "Approved Course removed successfully.", Toast.LENGTH_SHORT).show();
                                    // The first success sets the guard and closes the screen, so
                                    // the list is never refreshed in place; a failure leaves flag
                                    // at 0 and the screen open.
                                    flag=1;
                                    finish();
                                }
                            })

                            .addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(@NonNull Exception e)
                                {
                                    Toast.makeText(getApplicationContext(), "Approved Course removal failed!", Toast.LENGTH_SHORT).show();
                                }
                            })

                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    Log.d("logger", "Approved Course removal complete");
                                }
                            });
                }
            }
        }



    }

}
