/*
 * Checks that each dashboard button starts the screen it belongs to, and that the student's
 * analytics button only shows a toast. Each test logs in a fresh account through home() and then
 * inspects the intents the dashboard queued.
 */
package com.valtetra.nilanjan.valtetra;

import static com.valtetra.nilanjan.valtetra.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 8: each dashboard button opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class DashboardsTest {

    private static void assertOpens(Activity dashboard, int button, Class<? extends Activity> screen) {
        click(dashboard, button);
        // getNextStartedActivity removes the intent it returns. So each call sees only the screen
        // started by its own click, and a button that started nothing would fail on a null intent.
        assertEquals(screen.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void teacherDashboardOpensEachScreen() throws Exception {
        Activity dashboard = home("teacher", "T1", "Tara");
        assertOpens(dashboard, R.id.createCourse_button, createCourse.class);
        assertOpens(dashboard, R.id.editCourse_button, editCourse.class);
        assertOpens(dashboard, R.id.approve_button, approveCourse.class);
        assertOpens(dashboard, R.id.attend_button, teacherAttendance.class);
        assertOpens(dashboard, R.id.analytics_button, teacherAnalytics.class);
    }

    @Test
    public void studentDashboardOpensEachScreenAndAnalyticsIsNotAvailable() throws Exception {
        Activity dashboard = home("student", "S1", "Sam");
        assertOpens(dashboard, R.id.enrollCourse_button, enrollCourse.class);
        assertOpens(dashboard, R.id.attendS_button, studentAttendance.class);
        click(dashboard, R.id.analyticsS_button);
        assertEquals("This function is yet not available.", toast());
        // The analytics button left no intent queued, so it opened no screen.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
