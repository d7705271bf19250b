/*
 * Checks a teacher's analytics table against attendance written straight into the database under
 * primeADB/<teacher>/<course>/<sem>/<slot>/attendance. Two students and a teacher with three
 * courses are created, and the teacher opens analytics from the dashboard. For each course chosen
 * in the spinner, the table is read as a set of rows, so row order does not matter.
 */
package com.valtetra.nilanjan.valtetra;

import static com.valtetra.nilanjan.valtetra.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: a teacher's attendance analytics per course, semester and slot. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The table's rows below its header, each as its cells joined by '|'. */
    private static Set<String> rows(Activity analytics) {
        // Child 0 is the header row, so counting starts at 1. Each row becomes its cell texts
        // joined by '|' with no leading separator, for example S-1|Ann|Dec 8, 2026|2.
        ViewGroup table = analytics.findViewById(R.id.tableView);
        Set<String> rows = new HashSet<>();
        for (int i = 1; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            StringBuilder cells = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                cells.append(j == 0 ? "" : "|").append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(cells.toString());
        }
        return rows;
    }

    @Test
    public void tableCountsEachStudentsAttendanceForTheChosenCourse() throws Exception {
        FirebaseDatabase.getInstance().getReference().removeValue();
        home("student", "S-1", "Ann");
        String ann = FirebaseAuth.getInstance().getUid();
        home("student", "S-2", "Bob");
        String bob = FirebaseAuth.getInstance().getUid();
        home("teacher", "T-100", "Tara");
        String teacher = FirebaseAuth.getInstance().getUid();
        write("users/" + teacher + "/courses/CS101", new Courses("Algorithms", "3", "4", "A"));
        write("users/" + teacher + "/courses/CS102", new Courses("Databases", "5", "3", "B"));
        write("users/" + teacher + "/courses/CS103", new Courses("Networks", "5", "3", "C"));
        String attendance = "primeADB/" + teacher + "/CS101/3/A/attendance/";
        write(attendance + ann + "/Dec 1, 2026/AAAAA", true);
        // Bob's Dec 1 entry is a bare true with no code beneath the date. The expected rows show
        // no row for it, and it is not counted.
        write(attendance + bob + "/Dec 1, 2026", true);
        write(attendance + ann + "/Dec 8, 2026/BBBBB", true);
        write(attendance + bob + "/Dec 8, 2026/BBBBB", true);
        write("primeADB/" + teacher + "/CS102/5/B/attendance/" + bob + "/Dec 2, 2026/CCCCC", true);
        write("primeADB/" + teacher + "/CS103/5/C/attendance/" + bob + "/Dec 3, 2026", true);

        Activity dashboard = logIn(teacher);
        click(dashboard, R.id.analytics_button);
        Activity analytics = next(dashboard, teacherAnalytics.class);
        assertEquals("Algorithms", text(analytics, R.id.subnameAField));
        click(analytics, R.id.showD_button);
        // The last cell is a running count of the student's attended dates in this course. Ann's
        // Dec 1 gives 1 and her Dec 8 gives 2, while Bob's first counted date is Dec 8, so it
        // shows 1.
        assertEquals(new HashSet<>(Arrays.asList("S-1|Ann|Dec 1, 2026|1", "S-1|Ann|Dec 8, 2026|2", "S-2|Bob|Dec 8, 2026|1")), rows(analytics));

        ((Spinner) analytics.findViewById(R.id.cidASpinner)).setSelection(1);
        // The spinner's selection is handled on the main looper, so idling lets the course name
        // field update before it is read.
        idle();
        assertEquals("Databases", text(analytics, R.id.subnameAField));
        click(analytics, R.id.showD_button);
        assertEquals(new HashSet<>(Arrays.asList("S-2|Bob|Dec 2, 2026|1")), rows(analytics));

        ((Spinner) analytics.findViewById(R.id.cidASpinner)).setSelection(2);
        idle();
        click(analytics, R.id.showD_button);
        // CS103 holds only a date stored as a bare true, so its table has no rows and no dialog is
        // left open.
        assertEquals(new HashSet<String>(), rows(analytics));
        assertFalse(dialogShowing());
    }
}
