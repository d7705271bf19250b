/*
 * Lets a signed-in user pick a course, semester and slot from their node under primeADB, then
 * shows a four-column table built from that slot's attendance records. Choosing a value in each
 * spinner loads the next spinner's choices from one level deeper in the database. Choosing a slot
 * reads the course name, and finding it is what enables the show button. Pressing the button runs
 * three asynchronous steps in sequence: getAnalyticsData builds one "key:date:count" string per
 * date entry, getDataFormat looks up each first key under users and puts in that user's uid and
 * fullName, and showAnalyticsData splits the results into table rows.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.codecrafters.tableview.TableView;
import de.codecrafters.tableview.model.TableColumnDpWidthModel;
import de.codecrafters.tableview.toolkit.SimpleTableDataAdapter;
import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements the item-selection interface itself, but the spinners are driven by the anonymous
 * listeners attached in onCreate.
 */
public class teacherAnalytics extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;
    /**
     * Current spinner selections, used to build each deeper database path; selCID must be set
     * before getSEM runs, and selSEM before getSLOT or getAnalyticsData.
     */
    String selCID, selSEM, selSLOT;
    Button showBtn;
    /**
     * Shared by all lookup callbacks of one getDataFormat batch and compared with the batch size
     * to tell when the last lookup has answered.
     */
    int flag = 0;
    JSONObject data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_analytics);

        TableView<String[]> tableView = findViewById(R.id.tableView);
        String[] TABLE_HEADERS = {"Roll", "Name", "Date", "Count"};
        // Headers are set once here; showAnalyticsData later replaces only the column model and
        // the data adapter.
        tableView.setHeaderAdapter(new SimpleTableHeaderAdapter(this, TABLE_HEADERS));

        showBtn = findViewById(R.id.showD_button);
        // Only getName enables the button, after a slot has been chosen and a course name found,
        // so the button cannot start a fetch before all three selections are set.
        showBtn.setEnabled(false);

        // The read is asynchronous, so the listener attached just below is in place when the
        // course list arrives. Setting that list as the adapter makes the spinner report its first
        // item as selected, which runs getSEM and continues down the chain.
        getCID();


        Spinner sem_spinner = findViewById(R.id.semASpinner);
        final Spinner slot_spinner = findViewById(R.id.slotASpinner);

        Spinner cid_spinner = findViewById(R.id.cidASpinner);
        cid_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                Object item = parent.getItemAtPosition(pos);
                selCID = item.toString();
                Log.e("logger", "Item selected : " + selCID);
                // The semester spinner and the button stay disabled until getSEM sets a new
                // adapter for the chosen course and re-enables the spinner.
                sem_spinner.setEnabled(false);
                showBtn.setEnabled(false);
                getSEM();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sem_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                Object item = parent.getItemAtPosition(pos);
                selSEM = item.toString();
                Log.e("logger", "Item selected : " + selSEM);
                // Like the course handler, this blocks use of the slot spinner until getSLOT has
                // refilled it for the new semester.
                slot_spinner.setEnabled(false);
                showBtn.setEnabled(false);
                getSLOT();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        slot_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                Object item = parent.getItemAtPosition(pos);
                selSLOT = item.toString();
                // Any slot change disables the button; getName re-enables it only if the course
                // name exists.
                showBtn.setEnabled(false);
                getName();
                Log.e("logger", "Item selected : " + selSLOT);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        showBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Log.e("logger", "Show data button pressed ");
                getAnalyticsData();
            }
        });
    }

    /**
     * Reads the children of primeADB/<uid> once and offers their keys as the course choices.
     */
    private void getCID(){

        mAuth = FirebaseAuth.getInstance();
        final String userId = mAuth.getUid();

        final ArrayList<String> cidA = new ArrayList<>();
        final Spinner spinner = findViewById(R.id.cidASpinner);
        // onCreate replaces this listener with its own anonymous one right after this method
        // returns.
        spinner.setOnItemSelectedListener(this);

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("primeADB").child(userId);
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                    if(uniqueKeySnapshot.exists()) {
                        cidA.add(uniqueKeySnapshot.getKey());
                    }
                }
                ArrayAdapter aa = new ArrayAdapter(teacherAnalytics.this, android.R.layout.simple_spinner_item, cidA);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(aa);
                spinner.setEnabled(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        userRef.addListenerForSingleValueEvent(eventListener);
        //called only once
    }

    /**
     * Lists the keys one level below the selected course. Each call builds a new list and adapter,
     * so the previous course's semesters are dropped.
     */
    private void getSEM(){
        final ArrayList<String> semA = new ArrayList<>();
        final Spinner spinner = findViewById(R.id.semASpinner);
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("primeADB").child(userId).child(selCID);
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("logger", "Data Snapshot SEM inside loop: " + dataSnapshot );
                    for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                        Log.e("logger", "SEM : " + uniqueKeySnapshot.getKey());
                        semA.add(uniqueKeySnapshot.getKey());
                    }


                ArrayAdapter aa = new ArrayAdapter(teacherAnalytics.this, android.R.layout.simple_spinner_item, semA);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(aa);
                spinner.setEnabled(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        userRef.addListenerForSingleValueEvent(eventListener);

    }

    /**
     * Lists the keys below the selected semester as slot choices, with the same rebuild-per-call
     * behaviour as getSEM.
     */
    private void getSLOT(){
        final ArrayList<String> slotA = new ArrayList<>();
        final Spinner spinner = findViewById(R.id.slotASpinner);
        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("primeADB").child(userId).child(selCID).child(selSEM);
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                    if(uniqueKeySnapshot.exists()) {
                        slotA.add(uniqueKeySnapshot.getKey());
                    }
                }
                // If the semester node exists but has no children, the string form of its stored
                // value becomes the only slot choice.
                if(slotA.size() == 0 && dataSnapshot.exists() ){
                    slotA.add(dataSnapshot.getValue().toString());
                }
                ArrayAdapter aa = new ArrayAdapter(teacherAnalytics.this, android.R.layout.simple_spinner_item, slotA);
                aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(aa);
                spinner.setEnabled(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        userRef.addListenerForSingleValueEvent(eventListener);


    }

    /**
     * Reads users/<uid>/courses/<selCID>/cname. When the node is missing, the name field keeps its
     * old text and the button stays disabled.
     */
    private void getName(){
        TextView tv = findViewById(R.id.subnameAField);

        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();
        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("courses").child(selCID).child("cname");
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.e("logger", "Name field : " + dataSnapshot );
                if(dataSnapshot.exists()){
                    tv.setText(dataSnapshot.getValue().toString());
                    showBtn.setEnabled(true);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        userRef.addListenerForSingleValueEvent(eventListener);
    }

    /**
     * Expects each entry as four colon-separated fields and turns it into one table row, in list
     * order.
     */
    private void showAnalyticsData(ArrayList<String> naData){

        final ProgressDialog dialogs = new ProgressDialog(this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Showing. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();

        Log.e("logger", "Analytics Data Formatted: " + naData);

        TableView<String[]> tableView = findViewById(R.id.tableView);

        // Four columns with a 200 dp default width, each then set explicitly to 100, 250, 150 and
        // 80 dp.
        TableColumnDpWidthModel columnModel = new TableColumnDpWidthModel(this, 4, 200);
        columnModel.setColumnWidth(0, 100);
        columnModel.setColumnWidth(1, 250);
        columnModel.setColumnWidth(2, 150);
        columnModel.setColumnWidth(3, 80);
        tableView.setColumnModel(columnModel);

        String[][] DATA_TO_SHOW = new String[naData.size()][4];
        for(int i=0; i<naData.size(); i++ ){
            // For example, "id7:Name:d1:2" becomes the row {id7, Name, d1, 2}.
            String x[] = naData.get(i).split(":");
            for(int j=0; j<4; j++){
                DATA_TO_SHOW[i][j] = x[j];
            }
        }
        tableView.setDataAdapter(new SimpleTableDataAdapter(this, DATA_TO_SHOW));
        dialogs.dismiss();
    }

    /**
     * Resolves the first field of each entry against users/<field>. Each entry is then rebuilt
     * from that user's uid and fullName plus the entry's second and third fields.
     */
    private void getDataFormat(final ArrayList<String> aData){

        final ProgressDialog dialogs = new ProgressDialog(this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Formatting data. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();

        // counts the lookups answered for this batch
        flag = 0;

        final ArrayList<String> naData = new ArrayList<>();
        for (int i=0; i<aData.size(); i++) {
            // Entries are split into three colon-separated fields. The callback below captures x,
            // so each callback keeps its own entry's date and count.
            String x[] = aData.get(i).split(":");
            if (x.length == 3) {
                Log.e("logger", "Student UIDs: " + x[0]);
                mFirebaseInstance = FirebaseDatabase.getInstance();
                DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users").child(x[0].trim());
                final ValueEventListener eventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // flag is counted before the existence check, so a missing user node drops
                        // its row but still counts toward completion.
                        flag++;
                        if (dataSnapshot.exists()){
                            Log.e("logger", "Datasnapshot for formatting: " + dataSnapshot );
                            // Rows are appended in the order the lookups answer, which need not
                            // match the order of aData.
                            naData.add(dataSnapshot.child("uid").getValue().toString() + ":" + dataSnapshot.child("fullName").getValue().toString() + ":" + x[1] + ":" + x[2]);
                        }
                        // Only the callback that brings flag up to the entry count passes this
                        // check, so the table is built once, with every row found.
                        if(flag == aData.size()){
                            dialogs.dismiss();
                            showAnalyticsData(naData);
                        }
                    }
                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // This path does not increment flag, so the completion check above is not
                        // met for this batch and no table is shown.
                        dialogs.dismiss();
                        Toast.makeText(getApplicationContext(), "Formatting data failed!", Toast.LENGTH_SHORT).show();
                    }
                };

                userRef.addListenerForSingleValueEvent(eventListener);
            }

        }
        // With no entries no lookup calls back, so the empty table is shown here.
        if (aData.isEmpty()) {
            dialogs.dismiss();
            showAnalyticsData(naData);
        }

    }

    /**
     * Reads attendance under the selected course, semester and slot. This node is nested as
     * first-level key, then date children, then record children, and becomes one entry per date
     * that has records.
     */
    private void getAnalyticsData(){
        final ProgressDialog dialogs = new ProgressDialog(this);
        dialogs.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogs.setMessage("Fetching data. Please wait...");
        dialogs.setIndeterminate(true);
        dialogs.setCanceledOnTouchOutside(false);
        dialogs.show();

        mAuth = FirebaseAuth.getInstance();
        String userId = mAuth.getUid();

        final ArrayList<String> aData = new ArrayList<>();

        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("primeADB").child(userId).child(selCID).child(selSEM).child(selSLOT).child("attendance");
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
                    // cont is reset per first-level child, not per date, so each entry's count is
                    // cumulative over that child's dates in iteration order. For example, dates d1
                    // with 2 records and d2 with 3 give "k:d1:2" and "k:d2:5".
                    int cont = 0;
                    String con = "";
                    for (DataSnapshot nuniqueKeySnapshot : uniqueKeySnapshot.getChildren()) {
                        for (DataSnapshot uKS : nuniqueKeySnapshot.getChildren()) {
                            if(uniqueKeySnapshot.exists()) {
                                String key = uniqueKeySnapshot.getKey();
                                String key1 = nuniqueKeySnapshot.getKey();
                                cont++;
                                // Rewritten on each record, so after the inner loop con holds the
                                // count reached at this date's last record.
                                con = key + ":" + key1 + ":" + cont ;

                            }
                        }
                        // A date child with no records adds no entry.
                        if (nuniqueKeySnapshot.hasChildren()) {
                            aData.add(con);
                        }
                    }
                }
                Log.e("logger", "Analytics Data : " + aData);
                dialogs.dismiss();
                // Passed on even when empty; getDataFormat then shows the empty table directly.
                getDataFormat(aData);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                dialogs.dismiss();
                Toast.makeText(getApplicationContext(), "Fetching data failed!", Toast.LENGTH_SHORT).show();
            }
        };
        userRef.addListenerForSingleValueEvent(eventListener);

    }

    /**
     * Not called by any spinner here, because the cid spinner's link to the activity is replaced
     * in onCreate and the other spinners never use it.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
