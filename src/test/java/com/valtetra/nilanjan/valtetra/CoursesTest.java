/*
 * Covers a teacher creating, editing and deleting courses, and a student requesting a course that
 * the teacher then approves or discards. Each test starts from an empty database and reads results
 * straight from courses, pacourses and acourses under users/<key>. Edits pass through confirmation
 * dialogs, and each finished action starts a dashboard, which next() checks.
 */
package com.valtetra.nilanjan.valtetra;

import static com.valtetra.nilanjan.valtetra.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 6 and 9: create, edit, request and approve courses. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    @Before
    public void emptyDatabase() {
        FirebaseDatabase.getInstance().getReference().removeValue();
    }

    @Test
    public void teacherCreatesCourse() throws Exception {
        Activity dashboard = home("teacher", "T1", "Tara");
        String teacher = FirebaseAuth.getInstance().getUid();
        click(dashboard, R.id.createCourse_button);
        Activity form = next(dashboard, createCourse.class);
        type(form, R.id.cidField, "CS101");
        type(form, R.id.semField, "3");
        click(form, R.id.create_button);
        // Course name and credit were left empty, so the form flags the name and writes nothing.
        assertEquals("Please enter valid course name", error(form, R.id.cnameField));
        assertNull(read("users/" + teacher + "/courses"));

        type(form, R.id.cnameField, "Algorithms");
        type(form, R.id.creditField, "4");
        type(form, R.id.slotField, "A");
        // Every other field is now valid, so only the ID is at fault. The ID becomes the key under
        // courses, as the later read shows, and in a database path a '/' separates keys.
        type(form, R.id.cidField, "CS/101");
        click(form, R.id.create_button);
        assertEquals("Please enter valid ID", error(form, R.id.cidField));
        assertNull(read("users/" + teacher + "/courses"));

        type(form, R.id.cidField, "CS101");
        click(form, R.id.create_button);
        // Create asks for confirmation, and only a yes writes the course with each field as typed.
        confirm();
        Map<?, ?> course = (Map<?, ?>) read("users/" + teacher + "/courses/CS101");
        assertEquals("Algorithms", course.get("cname"));
        assertEquals("3", course.get("sem"));
        assertEquals("4", course.get("credit"));
        assertEquals("A", course.get("slot"));
        next(form, teacherDashboard.class);
    }

    /** Logs in a teacher with courses CS101 and CS102 and opens Edit course from the dashboard. */
    private static Activity editorOfTwoCourses() throws Exception {
        Activity dashboard = home("teacher", "T1", "Tara");
        // The courses are written after the dashboard opens but before the editor starts, so the
        // editor finds both when it loads.
        String courses = "users/" + FirebaseAuth.getInstance().getUid() + "/courses/";
        write(courses + "CS101", new Courses("Algorithms", "3", "4", "A"));
        write(courses + "CS102", new Courses("Databases", "5", "3", "B"));
        click(dashboard, R.id.editCourse_button);
        return next(dashboard, editCourse.class);
    }

    @Test
    public void teacherEditsSavesAndDeletesCourse() throws Exception {
        Activity editor = editorOfTwoCourses();
        String courses = "users/" + FirebaseAuth.getInstance().getUid() + "/courses/";
        Spinner ids = editor.findViewById(R.id.cidESpinner);
        assertEquals(2, ids.getCount());
        assertEquals("CS101", ids.getSelectedItem());
        assertEquals("Algorithms", text(editor, R.id.cnameEField));
        assertEquals("CS101", text(editor, R.id.cidEField));
        // Save stays disabled until a field is edited.
        assertFalse(editor.findViewById(R.id.saveC_button).isEnabled());

        // Changing the ID moves the course: the old key is removed, the new key gets the typed
        // name, and the untouched slot A is carried over.
        type(editor, R.id.cidEField, "CS201");
        type(editor, R.id.cnameEField, "Advanced Algorithms");
        click(editor, R.id.saveC_button);
        confirm();
        assertEquals("Course saved successfully.", toast());
        assertFalse(dialogShowing());
        assertNull(read(courses + "CS101"));
        assertEquals("Advanced Algorithms", read(courses + "CS201/cname"));
        assertEquals("A", read(courses + "CS201/slot"));
        Activity dashboard = next(editor, teacherDashboard.class);

        click(dashboard, R.id.editCourse_button);
        editor = next(dashboard, editCourse.class);
        ids = editor.findViewById(R.id.cidESpinner);
        // Index 0 now holds CS102 and index 1 holds CS201. Moving to index 1 first makes the
        // return to index 0 a real change of selection, and idle runs its handler before the
        // fields are read.
        ids.setSelection(1);
        idle();
        assertEquals("Advanced Algorithms", text(editor, R.id.cnameEField));
        ids.setSelection(0);
        idle();
        assertEquals("Databases", text(editor, R.id.cnameEField));
        // Discard, once confirmed, starts the dashboard and leaves CS102 as it was.
        click(editor, R.id.disC_button);
        confirm();
        next(editor, teacherDashboard.class);
        assertEquals("Databases", read(courses + "CS102/cname"));

        // The same editor screen still works after starting the dashboard. Once a field is edited,
        // it deletes CS102 on a confirmed remove, and CS201 is left alone.
        type(editor, R.id.slotEField, "C");
        click(editor, R.id.removeC_button);
        confirm();
        assertEquals("Course deleted successfully.", toast());
        assertNull(read(courses + "CS102"));
        assertEquals("Advanced Algorithms", read(courses + "CS201/cname"));
    }

    @Test
    public void editorWaitsForAnEditAndDeletesOnlyWhenConfirmed() throws Exception {
        Activity editor = editorOfTwoCourses();
        String courses = "users/" + FirebaseAuth.getInstance().getUid() + "/courses/";
        ((Spinner) editor.findViewById(R.id.cidESpinner)).setSelection(1);
        // Selecting the second course loads Databases, and neither save nor remove is enabled
        // before any field changes.
        idle();
        assertEquals("Databases", text(editor, R.id.cnameEField));
        assertFalse(editor.findViewById(R.id.saveC_button).isEnabled());
        assertFalse(editor.findViewById(R.id.removeC_button).isEnabled());

        type(editor, R.id.slotEField, "C");
        assertTrue(editor.findViewById(R.id.removeC_button).isEnabled());
        click(editor, R.id.removeC_button);
        // Answering no to the delete dialog keeps the course, so the save that follows can still
        // store slot C.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(editor, R.id.saveC_button);
        confirm();
        assertEquals("Course saved successfully.", toast());
        assertFalse(ShadowToast.showedToast("Course deleted successfully."));
        assertEquals("C", read(courses + "CS102/slot"));
        next(editor, teacherDashboard.class);
        // next() already took the dashboard's start intent, so a null here means the editor
        // started exactly one screen.
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void studentRequestsCourseAndTeacherApprovesOrDiscards() throws Exception {
        home("teacher", "T-100", "Tara");
        String teacher = FirebaseAuth.getInstance().getUid();
        write("users/" + teacher + "/courses/CS101", new Courses("Algorithms", "3", "4", "A"));
        String[] students = new String[2];
        for (int i = 0; i < 2; i++) {
            Activity dashboard = home("student", "S" + i, i == 0 ? "Ann" : "Bob");
            students[i] = FirebaseAuth.getInstance().getUid();
            click(dashboard, R.id.enrollCourse_button);
            Activity form = next(dashboard, enrollCourse.class);
            type(form, R.id.cidSField, "CS101");
            type(form, R.id.semSField, "3");
            // T-999 matches no teacher's uid. The request is refused with a toast, no dialog stays
            // open, and nothing pending is written.
            type(form, R.id.tidSField, "T-999");
            type(form, R.id.slotSField, "A");
            click(form, R.id.request_button);
            assertEquals("Teacher ID not found!", toast());
            assertFalse(dialogShowing());
            assertNull(read("users/" + teacher + "/pacourses/CS101/" + students[i]));
            // The teacher ID typed is the uid field of the teacher's User, not the account key.
            // The request is stored under the teacher's pacourses/CS101, keyed by the student's
            // account key.
            type(form, R.id.tidSField, "T-100");
            click(form, R.id.request_button);
            assertEquals(true, read("users/" + teacher + "/pacourses/CS101/" + students[i]));
            assertFalse(dialogShowing());
            next(form, studentDashboard.class);
        }

        Activity dashboard = logIn(teacher);
        click(dashboard, R.id.approve_button);
        Activity approve = next(dashboard, approveCourse.class);
        ListView list = approve.findViewById(R.id.checkable_list);
        assertEquals(2, list.getCount());
        // The two items can come in either order, so Ann's position is found by her name in the
        // item text.
        int ann = list.getItemAtPosition(0).toString().contains(":Ann:") ? 0 : 1;
        assertEquals("CID :CS101: Name :Ann: PID:" + students[0], list.getItemAtPosition(ann));
        // Bob is checked, Select all is pressed twice, and then Ann is checked. The result below,
        // with only Ann approved, requires the two presses together to leave nothing checked.
        shadowOf(list).performItemClick(1 - ann);
        click(approve, R.id.selectAllButton);
        click(approve, R.id.selectAllButton);
        shadowOf(list).performItemClick(ann);
        click(approve, R.id.approveButton);
        // Approving writes the student's acourses entry keyed by teacher and course, removes only
        // that pending entry, and finishes the screen.
        assertEquals(true, read("users/" + students[0] + "/acourses/" + teacher + "/CS101"));
        assertNull(read("users/" + teacher + "/pacourses/CS101/" + students[0]));
        assertNull(read("users/" + students[1] + "/acourses"));
        assertTrue(approve.isFinishing());

        click(dashboard, R.id.approve_button);
        approve = next(dashboard, approveCourse.class);
        list = approve.findViewById(R.id.checkable_list);
        assertEquals(1, list.getCount());
        // Only Bob's request remains. Discarding it empties pacourses so the node disappears, and
        // Bob gets no approval.
        shadowOf(list).performItemClick(0);
        click(approve, R.id.discardButton);
        assertNull(read("users/" + teacher + "/pacourses"));
        assertNull(read("users/" + students[1] + "/acourses"));
    }
}
