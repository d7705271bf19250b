package com.valtetra.nilanjan.valtetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app's screens as a person would, against the Firebase stand-in, with Robolectric as
 * the host.
 */
final class Screens {
    private static int accounts;
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    private Screens() {
    }

    /** Starts the app from the manifest's launcher intent. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(screen, intent);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Closes a screen that start started, as Back does. */
    static void close(Activity activity) {
        controllers.remove(activity).pause().stop().destroy();
        idle();
    }

    /** Checks that from started screen last, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Runs what the app and the stand-in posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The error that the field with id shows. */
    static String error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Answers yes to the dialog shown last. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Whether a dialog that the app showed is still open. */
    static boolean dialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Makes an account with a new email and its User under users/<key>, and logs it in from the
     * launcher; returns the dashboard that opens. FirebaseAuth.getUid() is then its key.
     */
    static Activity home(String privilege, String uid, String fullName) throws Exception {
        String email = "user" + ++accounts + "@school.edu";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "password");
        String key = FirebaseAuth.getInstance().getUid();
        write("users/" + key, new User(uid, fullName, "0123456789", "Institute", "Dept", email, privilege));
        return logIn(key);
    }

    /** Logs the account with key, made by home, in from the launcher; returns its dashboard. */
    static Activity logIn(String key) throws Exception {
        Activity login = logIn(launch(), (String) read("users/" + key + "/email"), "password");
        Class<? extends Activity> dashboard = "student".equals(read("users/" + key + "/privilege")) ? studentDashboard.class : teacherDashboard.class;
        return next(login, dashboard);
    }

    /** Types email and password on the login screen and signs in; returns the login screen. */
    static Activity logIn(Activity login, String email, String password) {
        type(login, R.id.email, email);
        type(login, R.id.pass, password);
        click(login, R.id.signin_button);
        return login;
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** Reads path from the database stand-in. */
    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }
}
