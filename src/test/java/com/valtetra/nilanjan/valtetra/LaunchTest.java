/*
 * Starts the app through the launcher intent its manifest declares, and checks that the first
 * screen is MainActivity with the email and password fields and the sign-in and sign-up buttons.
 */
package com.valtetra.nilanjan.valtetra;

import static com.valtetra.nilanjan.valtetra.Screens.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts as its host starts it, from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Activity login = launch();
        assertEquals(MainActivity.class, login.getClass());
        for (int id : new int[] {R.id.email, R.id.pass, R.id.signin_button, R.id.signup_button}) {
            assertNotNull(login.findViewById(id));
        }
    }
}
