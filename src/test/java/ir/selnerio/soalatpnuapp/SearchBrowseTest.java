/*
 * Robolectric tests that drive MainActivity against the local backend started by TestSupport. Each
 * test begins on SearchFragment, which the home search button opens once the start-up requests
 * have stored the notes. The helpers wrap the repeated steps: search types a query, presses the
 * button and waits for results; loaded waits until a list has rows; click taps a row; browse picks
 * a level in the browse dialog. The tests follow results or levels through faculties, fields and
 * courses to a course's details, and they also read those lists from the cache after the server is
 * stopped. Every helper reads views from the one activity field that setUp builds.
 */
package ir.selnerio.soalatpnuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ir.selnerio.soalatpnuapp.fragments.CourseDetailsFragment;
import ir.selnerio.soalatpnuapp.fragments.FacultiesFragment;
import ir.selnerio.soalatpnuapp.fragments.FacultyFieldsFragment;
import ir.selnerio.soalatpnuapp.fragments.FieldCoursesFragment;
import ir.selnerio.soalatpnuapp.fragments.SearchFragment;

/** The search screen and browsing by level, faculty, field and course. */
@RunWith(RobolectricTestRunner.class)
public class SearchBrowseTest {
    /**
     * Built fresh in setUp for each test. All helpers look up their views in it, so it must be set
     * before any of them runs.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // These three calls come before the activity is built, so it starts with the server up and
        // with a stored user and video flag already in place.
        TestSupport.startServer();
        TestSupport.signIn("09121234567");
        TestSupport.videoSeen();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The SEARCH notes come with the start-up requests.
        TestSupport.waitFor("notes", () -> AppConfig.activeDatabase.getValue("notes") != null);
        // This runs only after the notes are stored. The assertion makes setUp fail early if the
        // button led anywhere other than SearchFragment.
        activity.findViewById(R.id.home_search_btn).performClick();
        assertTrue(shown() instanceof SearchFragment);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /**
     * Passes an always-true condition to TestSupport.waitFor before reading the current fragment,
     * the same pattern browse uses after its click.
     */
    private Fragment shown() {
        TestSupport.waitFor("idle", () -> true);
        return TestSupport.shown(activity);
    }

    private ListView results() {
        return activity.findViewById(R.id.lst_search_results);
    }

    /**
     * Builds a new row view from the adapter instead of reading a laid-out child, so it works for
     * any position, even one that is off screen.
     */
    private String row(ListView list, int i) {
        return TestSupport.visibleText(list.getAdapter().getView(i, null, list));
    }

    /** A result row as "id|name|type". */
    private String result(int i) {
        // Reads each of the three fields by id. A field with no text gives an empty part, so a row
        // with nothing in it comes out as "||".
        View row = results().getAdapter().getView(i, null, results());
        return ((TextView) row.findViewById(R.id.result_id)).getText() + "|" + ((TextView) row.findViewById(R.id.result_name)).getText()
                + "|" + ((TextView) row.findViewById(R.id.result_type)).getText();
    }

    /**
     * Setting the text and clicking the button runs the search at once, without the typing delay.
     * The method returns only when the results list has an adapter, which result() and results()
     * rely on.
     */
    private void search(String query) {
        ((EditText) activity.findViewById(R.id.txt_search_query)).setText(query);
        activity.findViewById(R.id.btn_do_search).performClick();
        TestSupport.waitFor("results", () -> results().getAdapter() != null);
    }

    private void click(ListView list, int i) {
        // Uses i as the row view's index, the position and the id alike.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /**
     * Polls until a list with this id exists and has at least one row, then looks it up again. A
     * list that stays empty never satisfies the wait.
     */
    private ListView loaded(int id) {
        TestSupport.waitFor("list", () -> {
            ListView l = activity.findViewById(id);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        });
        return activity.findViewById(id);
    }

    private void type(EditText edit, char c) {
        // Builds a multi-character KeyEvent carrying one character, which an EditText inserts as
        // typed text. Each key therefore goes through the field's key handling, not through
        // setText.
        edit.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), String.valueOf(c), 0, 0));
    }

    @Test
    public void searchButtonListsFieldsAndCoursesWithTypeLabels() {
        View notes = activity.findViewById(R.id.search_notes_holder);
        // The notes are visible before the first search and hidden once results are shown.
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertTrue(TestSupport.visibleText(notes).contains("نام یا کد درس یا رشته را جستجو کنید"));
        search("حسابداری");
        assertEquals(View.GONE, notes.getVisibility());
        // Five results come back. The field row is at index 0 and a course row is at index 2, and
        // each row ends with its type label.
        assertEquals(5, results().getAdapter().getCount());
        assertEquals("11|حسابداری (کارشناسی)|رشته", result(0));
        assertEquals("1213001|اصول حسابداری ۱|درس", result(2));
    }

    @Test
    public void typingSearchesTwoSecondsAfterTheLastKey() {
        EditText edit = activity.findViewById(R.id.txt_search_query);
        type(edit, 'ر');
        // The first key is at t=0 and the next four at t=1500. If the delay ran from the first
        // key, the search would fire at t=2000, inside the 1900 ms wait, and assertNull would
        // fail. Counted from the last key, it fires at t=3500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        for (char c : "یاضی".toCharArray()) type(edit, c);
        assertEquals("ریاضی", edit.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(results().getAdapter());
        // The extra 100 ms reaches the two-second mark after the last key, so the search runs and
        // the adapter appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSupport.waitFor("results", () -> results().getAdapter() != null);
        assertEquals("21|ریاضیات و کاربردها (کارشناسی)|رشته", result(0));
    }

    @Test
    public void nothingFoundShowsTheRedMessage() {
        search("زززز");
        // When nothing matches, the adapter has exactly one row, and that row is itself a TextView
        // with the message in red.
        assertEquals(1, results().getAdapter().getCount());
        TextView message = (TextView) results().getAdapter().getView(0, null, results());
        assertTrue(message.getText().toString().startsWith("چیزی یافت نشد"));
        assertEquals(Color.RED, message.getCurrentTextColor());
    }

    @Test
    public void aFieldResultOpensItsCoursesAndACourseItsDetails() {
        search("حسابداری");
        click(results(), 0);
        assertTrue(shown() instanceof FieldCoursesFragment);
        assertEquals("حسابداری (کارشناسی)", ((TextView) activity.findViewById(R.id.field_name)).getText().toString());
        // The regex keeps only the digits inside the parentheses before the trailing newline, so
        // "name (1213001)\n" becomes "1213001".
        assertEquals("1213001", row(loaded(R.id.lst_field_courses), 0).replaceAll(".*\\((\\d+)\\)\n", "$1"));
        // Pops back to the search screen and runs the query again before tapping the course result
        // at index 2.
        activity.getSupportFragmentManager().popBackStackImmediate();
        search("حسابداری");
        click(results(), 2);
        assertTrue(shown() instanceof CourseDetailsFragment);
        assertEquals("1213001", shown().getArguments().getString("course_id"));
    }

    @Test
    public void aResultItemMissingItsTypeIsAnEmptyRow() throws Exception {
        // A server whose answer lacks the first item's type.
        byte[] answer = "{\"status\":\"success\",\"result\":[{\"id\":\"11\",\"name\":\"x\"},{\"id\":\"12\",\"name\":\"y\",\"type\":\"field\"}]}".getBytes("UTF-8");
        // Port 0 lets the OS pick a free port. Every path gets the same fixed body with status
        // 200, and serverHost is pointed at this server for the search.
        com.sun.net.httpserver.HttpServer other = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", x -> { x.sendResponseHeaders(200, answer.length); x.getResponseBody().write(answer); x.close(); });
        other.start();
        AppConfig.serverHost = "127.0.0.1:" + other.getAddress().getPort();
        try {
            search("xy");
        } finally {
            // Stopped in finally, so this server does not outlive the test even if the search
            // throws. The rows are read afterwards, because the adapter already holds the parsed
            // answer.
            other.stop(0);
        }
        // The first item has no type, so its whole row is blank, id and name included, while the
        // next item still shows normally.
        assertEquals("||", result(0));
        assertEquals("12|y|رشته", result(1));
    }

    private void browse(int level) {
        activity.findViewById(R.id.btn_browse).performClick();
        TestSupport.waitFor("idle", () -> true);
        // The browse button opens an AlertDialog whose list holds the levels. The level argument
        // is an index into that list.
        ListView levels = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        click(levels, level);
        assertTrue(shown() instanceof FacultiesFragment);
    }

    @Test
    public void browsingGoesFromLevelToFacultyFieldAndCourse() {
        browse(1);
        ListView faculties = loaded(R.id.lst_facutlies);
        // Level 1 lists three faculties, and each row's visible text ends with a newline.
        assertEquals(3, faculties.getAdapter().getCount());
        assertEquals("دانشکده علوم انسانی\n", row(faculties, 0));
        click(faculties, 0);
        assertTrue(shown() instanceof FacultyFieldsFragment);
        // Only the master's fields of the faculty: the grade was sent.
        ListView fields = loaded(R.id.lst_fields);
        assertEquals(1, fields.getAdapter().getCount());
        click(fields, 0);
        assertTrue(shown() instanceof FieldCoursesFragment);
        // The field id shown on the courses screen is the prefix of the course id asserted below,
        // 2117 within 2117010.
        assertEquals("2117", ((TextView) activity.findViewById(R.id.field_id)).getText().toString());
        ListView courses = loaded(R.id.lst_field_courses);
        assertEquals("حسابداری مدیریت پیشرفته (2117010)\n", row(courses, 0));
        click(courses, 0);
        assertTrue(shown() instanceof CourseDetailsFragment);
        assertEquals("2117010", shown().getArguments().getString("course_id"));
    }

    @Test
    public void browsedListsShowFromTheCacheWhenTheServerIsGone() {
        // The first pass, with the server up, fills the cache for level 0, faculty 2 and field 0.
        browse(0);
        click(loaded(R.id.lst_facutlies), 2);
        click(loaded(R.id.lst_fields), 0);
        loaded(R.id.lst_field_courses);
        TestSupport.server.stop();
        // Three pops leave the courses, fields and faculties screens in turn and return to search
        // before the same path is browsed again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();
        browse(0);
        // The server is stopped by now, so these rows can only come from what the first pass
        // stored.
        assertEquals("دانشکده فنی و مهندسی\n", row(loaded(R.id.lst_facutlies), 2));
        click(loaded(R.id.lst_facutlies), 2);
        assertEquals("مهندسی کامپیوتر\n", row(loaded(R.id.lst_fields), 0));
        click(loaded(R.id.lst_fields), 0);
        assertTrue(row(loaded(R.id.lst_field_courses), 0).endsWith("(1111052)\n"));
    }
}
