/*
 * Runs sign-up and login end to end on the real screens, checking the toasts shown and what lands
 * under users/ in the database. The role button pressed at sign-up is stored as privilege and
 * decides which dashboard login opens. A wrong password, a taken email or a short password must
 * start no screen and leave the database unchanged.
 */
package com.valtetra.nilanjan.valtetra;

import static com.valtetra.nilanjan.valtetra.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 and 2: sign up as teacher or student, then log in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Clears the whole tree before every test, so checks such as an absent users node see only
     * what this test wrote.
     */
    @Before
    public void emptyDatabase() {
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    /** Signs up through the screens from the login screen, and returns the login screen then shown. */
    private Activity signUp(Activity login, int roleButton, String email, String password) {
        Activity form = signUpForm(login, roleButton);
        fill(form, email, password);
        click(form, R.id.signup_button);
        assertEquals("Sign up success.", toast());
        // A successful sign-up starts MainActivity again, and the caller gets that new login
        // screen; FirebaseAuth.getUid() then holds the new account's key.
        return next(form, MainActivity.class);
    }

    /** Opens the sign-up form from the login screen with the role button pressed. */
    private static Activity signUpForm(Activity login, int roleButton) {
        click(login, R.id.signup_button);
        // The sign-up button leads first to a role picker, and the role button pressed there is
        // what later appears as privilege.
        Activity identify = next(login, signup_identify_activity.class);
        click(identify, roleButton);
        return next(identify, signup_main.class);
    }

    private static void fill(Activity form, String email, String password) {
        type(form, R.id.nameField, "Ann Roy");
        type(form, R.id.emailID, email);
        type(form, R.id.passWord, password);
        type(form, R.id.uidField, "U-" + email);
        type(form, R.id.mobileField, "9876543210");
        type(form, R.id.deptField, "CSE");
        type(form, R.id.instField, "Institute");
    }

    @Test
    public void teacherAndStudentSignUpAndLogInToTheirDashboards() throws Exception {
        Activity login = launch();
        login = signUp(login, R.id.teacher_button, "teach@school.edu", "secret-teach");
        String teacher = FirebaseAuth.getInstance().getUid();
        login = signUp(login, R.id.student_button, "learn@school.edu", "secret-learn");
        String student = FirebaseAuth.getInstance().getUid();

        Map<?, ?> user = (Map<?, ?>) read("users/" + teacher);
        assertEquals("teacher", user.get("privilege"));
        assertEquals("Ann Roy", user.get("fullName"));
        assertEquals("U-teach@school.edu", user.get("uid"));
        assertEquals("student", read("users/" + student + "/privilege"));

        logIn(login, "teach@school.edu", "secret-teach");
        assertEquals("Login successful", toast());
        next(login, teacherDashboard.class);
        // The earlier login screen has already started the teacher dashboard, so a fresh launch
        // gives a clean login screen.
        login = launch();
        logIn(login, "learn@school.edu", "secret-learn");
        next(login, studentDashboard.class);

        // This account is made directly rather than through the form, and its User has a null
        // privilege; logging in with it must still open the teacher dashboard.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("none@school.edu", "secret-none");
        write("users/" + FirebaseAuth.getInstance().getUid(), new User("U-0", "Nia", "0123456789", "Institute", "CSE", "none@school.edu", null));
        login = launch();
        logIn(login, "none@school.edu", "secret-none");
        next(login, teacherDashboard.class);
    }

    @Test
    public void wrongPasswordOrTakenEmailIsRefused() throws Exception {
        Activity login = signUp(launch(), R.id.student_button, "who@school.edu", "right-password");
        logIn(login, "who@school.edu", "wrong-password");
        assertEquals("Login un-successful", toast());
        // A null here means the refused login queued no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        Activity form = signUpForm(login, R.id.teacher_button);
        fill(form, "who@school.edu", "other-password");
        click(form, R.id.signup_button);
        assertEquals("Sign-up error ID879.", toast());
        // The single record under users must still carry the student privilege, so the refused
        // teacher sign-up with the same email overwrote nothing.
        assertEquals("student", ((Map<?, ?>) ((Map<?, ?>) read("users")).values().iterator().next()).get("privilege"));
    }

    @Test
    public void shortPasswordStopsLoginAndSignUp() throws Exception {
        // The password "short" has five characters, so the login screen flags it on the password
        // field.
        Activity login = logIn(launch(), "who@school.edu", "short");
        assertEquals("Check password", error(login, R.id.pass));

        Activity form = signUpForm(login, R.id.teacher_button);
        type(form, R.id.emailID, "new@school.edu");
        type(form, R.id.instField, "Institute");
        type(form, R.id.passWord, "short");
        click(form, R.id.signup_button);
        assertEquals("Minimum password length should be 8", error(form, R.id.passWord));
        // The form rejected the short password before writing any user.
        assertNull(read("users"));
    }
}
