/*
 * Shows the teacher's menu screen, in which each of five buttons opens another activity through an
 * explicit intent built from this screen: createCourse, editCourse, approveCourse,
 * teacherAttendance and teacherAnalytics. No data passes between the screens and no state is kept
 * here; each click starts a new activity.
 */
package com.valtetra.nilanjan.valtetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class teacherDashboard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_dashboard);


        // Every button below follows the same pattern, with the layout id paired to the activity
        // it launches.
        Button createBtn = findViewById(R.id.createCourse_button);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(teacherDashboard.this, createCourse.class));
            }
        });

        Button ecBtn = findViewById(R.id.editCourse_button);
        ecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(teacherDashboard.this, editCourse.class));
            }
        });
        Button apprBtn = findViewById(R.id.approve_button);
        apprBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(teacherDashboard.this, approveCourse.class));
            }
        });
        Button atndBtn = findViewById(R.id.attend_button);
        atndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // teacherAttendance is the screen that runs timed attendance sessions for a chosen
                // course, semester and slot.
                startActivity(new Intent(teacherDashboard.this, teacherAttendance.class));
            }
        });

        Button analyticsBtn = findViewById(R.id.analytics_button);
        analyticsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(teacherDashboard.this, teacherAnalytics.class));
            }
        });

    }
}
