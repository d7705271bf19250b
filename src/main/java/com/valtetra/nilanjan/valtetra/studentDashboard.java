/*
 * Student home screen that sends the enroll and attendance buttons to their screens, while the
 * analytics button only shows a notice. getLocationData asks GPSTracker for coordinates and shows
 * them in a toast, or shows GPSTracker's settings alert when no location can be read.
 */
package com.valtetra.nilanjan.valtetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class studentDashboard extends AppCompatActivity {
    /**
     * Set freshly on each getLocationData call.
     */
    GPSTracker gps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_dashboard);
        // Buttons
        Button enrollBtn = findViewById(R.id.enrollCourse_button);
        enrollBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view){
                // Each tap starts a new screen on top of this one, so the dashboard stays in the
                // back stack.
                startActivity(new Intent(studentDashboard.this,enrollCourse.class));
            }
        });
        Button attSBtn = findViewById(R.id.attendS_button);
        attSBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view){
                startActivity(new Intent(studentDashboard.this,studentAttendance.class));
            }
        });
        Button anaSBtn = findViewById(R.id.analyticsS_button);
        anaSBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick (View view){
                Toast.makeText(studentDashboard.this,"This function is yet not available.",Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Coordinates are read only after canGetLocation reports true; otherwise nothing is shown but
     * the settings alert.
     */
    private void getLocationData(){
            // create class object
        gps = new GPSTracker(studentDashboard.this);
        // check if GPS enabled
        if(gps.canGetLocation()){
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();
            // \n is for new line
            Toast.makeText(getApplicationContext(), "Your Location is - \nLat: " + latitude + "\nLong: " + longitude, Toast.LENGTH_LONG).show();
            }else{
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }
    }
}
