/*
 * Role picker shown before sign-up: each of its two buttons stores a role string in signup_main's
 * static privilege field, closes this screen and opens the sign-up form, which saves that role
 * with the new user's profile.
 */
package com.valtetra.nilanjan.valtetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class signup_identify_activity extends AppCompatActivity {

   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_identify_activity);
        configureTeacherButton();
        configureStudentButton();
    }

    private void configureTeacherButton() {
        Button teacherBtn = findViewById(R.id.teacher_button);
        teacherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // privilege must be set before signup_main opens, because registerUser reads it
                // when it builds the profile.
                signup_main.privilege = "teacher";
                // Finished before the form opens, so going back from the form does not return to
                // this picker.
                signup_identify_activity.this.finish();
                Intent i = new Intent(signup_identify_activity.this, signup_main.class);
                startActivity(i);
            }
        });
    }

    private void configureStudentButton() {
        Button studentBtn = findViewById(R.id.student_button);
        studentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup_main.privilege = "student";
                signup_identify_activity.this.finish();
                Intent i = new Intent(signup_identify_activity.this, signup_main.class);
                startActivity(i);
            }
        });
    }


}
