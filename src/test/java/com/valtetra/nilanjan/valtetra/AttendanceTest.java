/*
 * Runs a live attendance session between a teacher and an approved student on their real screens.
 * The teacher starts a timed session whose five-character code is published under liveAttendance.
 * The student marks attendance by typing semester, slot and that code. The tests check the records
 * written under primeADB and the teacher's live count. They also check that the session ends
 * through its button, through closing its screen, or through its timer.
 */
package com.valtetra.nilanjan.valtetra;

import static com.valtetra.nilanjan.valtetra.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 7 and 10: a teacher runs a live attendance session and a student marks attendance. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    private String teacher;
    private String student;

    /** A teacher with course CS101 (semester 3, slot A) that a student is approved for. */
    @Before
    public void approvedCourse() throws Exception {
        FirebaseDatabase.getInstance().getReference().removeValue();
        home("teacher", "T-100", "Tara");
        teacher = FirebaseAuth.getInstance().getUid();
        write("users/" + teacher + "/courses/CS101", new Courses("Algorithms", "3", "4", "A"));
        home("student", "S-1", "Ann");
        student = FirebaseAuth.getInstance().getUid();
        // This is the same acourses entry that approving a request writes, so the student counts
        // as approved without using the approval screen.
        write("users/" + student + "/acourses/" + teacher + "/CS101", true);
    }

    /** Starts a live session for CS101, 3, A from the teacher's dashboard; returns its screen. */
    private Activity startSession(String minutes) throws Exception {
        Activity dashboard = logIn(teacher);
        click(dashboard, R.id.attend_button);
        Activity session = next(dashboard, teacherAttendance.class);
        assertEquals("Algorithms", text(session, R.id.subnameField));
        assertTrue(session.findViewById(R.id.start_button).isEnabled());
        type(session, R.id.waitField, minutes);
        click(session, R.id.start_button);
        // Starting asks for confirmation, and the session begins only once that dialog is answered
        // yes.
        confirm();
        return session;
    }

    /** Opens the student's attendance screen and types semester, slot and code. */
    private Activity attendanceForm(String sem, String slot, String code) throws Exception {
        Activity dashboard = logIn(student);
        click(dashboard, R.id.attendS_button);
        Activity form = next(dashboard, studentAttendance.class);
        type(form, R.id.SemisterSField, sem);
        type(form, R.id.SlotSField, slot);
        type(form, R.id.uaidSField, code);
        return form;
    }

    @Test
    public void studentAttendsLiveSessionUntilTeacherStopsIt() throws Exception {
        Activity session = startSession("2");
        String code = text(session, R.id.uaidField);
        assertEquals(5, code.length());
        assertEquals(true, read("liveAttendance/" + code + "/" + teacher + "/CS101/3/A"));
        // Two minutes were typed. The pattern accepts any shown value from 110 s to 129 s, so a
        // few seconds may already have passed.
        assertTrue(text(session, R.id.timerField).matches("1[12][0-9] s"));
        assertEquals("Total students attended: 0", text(session, R.id.totalAField));

        Activity form = attendanceForm("3", "A", code);
        assertEquals("Tara", text(form, R.id.teacherNField));
        assertEquals("Algorithms", text(form, R.id.subnameSField));
        click(form, R.id.startS_button);
        assertEquals("Attended Successfully", toast());
        // The date key depends on the day the test runs, so only the number of dates and the code
        // stored under that date are checked.
        Map<?, ?> dates = (Map<?, ?>) read("primeADB/" + teacher + "/CS101/3/A/attendance/" + student);
        assertEquals(1, dates.size());
        assertEquals(true, ((Map<?, ?>) dates.values().iterator().next()).get(code));
        // The teacher's screen follows new attendance while the session is live, so the count
        // rises without any action there.
        assertEquals("Total students attended: 1", text(session, R.id.totalAField));

        // Pressing the same button during a session, and confirming, stops it: the live entry is
        // removed and the code field is cleared.
        click(session, R.id.start_button);
        confirm();
        assertNull(read("liveAttendance/" + code));
        assertEquals("", text(session, R.id.uaidField));
        // An entry written after the stop must not move the count, so the screen no longer follows
        // attendance.
        write("primeADB/" + teacher + "/CS101/3/A/attendance/late/Dec 17, 2026/" + code, true);
        assertEquals("Total students attended: 1", text(session, R.id.totalAField));
        // The old code is no longer live, so a second attempt adds no date for the student.
        click(form, R.id.startS_button);
        assertEquals(1, ((Map<?, ?>) read("primeADB/" + teacher + "/CS101/3/A/attendance/" + student)).size());
    }

    @Test
    public void sessionEndsWithItsScreenOrItsTimer() throws Exception {
        Activity session = startSession("1");
        String code = text(session, R.id.uaidField);
        close(session);
        assertNull(read("liveAttendance/" + code));

        session = startSession("1");
        code = text(session, R.id.uaidField);
        // Idling one second past the one-minute timer lets the session end on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(read("liveAttendance/" + code));
        assertEquals("Start Attendance", text(session, R.id.start_button));
    }

    @Test
    public void wrongCodeOrEmptyFieldMarksNothing() throws Exception {
        String code = text(startSession("1"), R.id.uaidField);
        // The typed code always differs from the real one: BBBBB if the session's code is AAAAA,
        // and AAAAA otherwise.
        Activity form = attendanceForm("3", "A", code.equals("AAAAA") ? "BBBBB" : "AAAAA");
        click(form, R.id.startS_button);
        assertNull(read("primeADB"));

        // With the slot left empty, even the right code marks nothing, and the form flags the slot
        // field instead.
        type(form, R.id.SlotSField, "");
        type(form, R.id.uaidSField, code);
        click(form, R.id.startS_button);
        assertEquals("Mandatory field!", error(form, R.id.SlotSField));
        assertNull(read("primeADB"));
    }
}
