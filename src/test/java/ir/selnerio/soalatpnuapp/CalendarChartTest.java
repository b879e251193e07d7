/*
 * Robolectric tests that drive MainActivity against the test server through two screens: the chart
 * list opened from the home screen, and the exam calendar reached through the services menu.
 * main() starts the activity and waits until the fetched settings have stored "charts".
 * openCalendar() navigates to the pager, and cell() and addExam() find and fill hour cells by
 * their tag. Calendar entries are checked again after leaving and reopening the calendar, so they
 * must come back from what was saved rather than from the earlier view.
 */
package ir.selnerio.soalatpnuapp;

import static ir.selnerio.soalatpnuapp.TestSupport.server;
import static ir.selnerio.soalatpnuapp.TestSupport.shown;
import static ir.selnerio.soalatpnuapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ir.selnerio.CalendarPagerView;
import ir.selnerio.soalatpnuapp.fragments.CalendarFragment;
import ir.selnerio.soalatpnuapp.fragments.ChartFragment;
import ir.selnerio.soalatpnuapp.fragments.HomeFragment;
import ir.selnerio.soalatpnuapp.fragments.MenuFragment;
import ir.selnerio.soalatpnuapp.utils.PersianDate;

/** The chart list (home button) and the exam calendar (services menu). */
@RunWith(RobolectricTestRunner.class)
public class CalendarChartTest {
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to step between days and weeks.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.signIn("09121234567");
        TestSupport.videoSeen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as after a finger tap
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /**
     * Returns only once "charts" has a value, so a test that overwrites it writes after the
     * fetched value and its own list is the one the chart screen reads.
     */
    private static MainActivity main() {
        final MainActivity a = TestSupport.startMain();
        waitFor("charts", () -> AppConfig.activeDatabase.getValue("charts") != null);
        return a;
    }

    /** Opens the calendar from the services menu (from home, or back on the menu). */
    private static CalendarPagerView openCalendar(final MainActivity a) {
        // The services button is clicked only from the home screen; after onBackPressed the menu
        // is already showing, so the click is skipped.
        if (shown(a) instanceof HomeFragment) shown(a).getView().findViewWithTag("services").performClick();
        waitFor("menu", () -> shown(a) instanceof MenuFragment && shown(a).getView() != null);
        GridView grid = shown(a).getView().findViewById(R.id.menu_holder);
        // Scans the grid's items for the "calendar" key, since its position depends on which
        // entries the settings list.
        int row = 0;
        while (!((MenuFragment.MenuItem2) grid.getAdapter().getItem(row)).key.equals("calendar")) row++;
        // The grid click passes no view, only the row as both position and id.
        grid.performItemClick(null, row, row);
        waitFor("calendar", () -> shown(a) instanceof CalendarFragment && shown(a).getView() != null);
        // Callers fetch the pager again after each reopen rather than keep an earlier one.
        return shown(a).getView().findViewById(R.id.calendar_view);
    }

    private static TextView cell(CalendarPagerView pager, long time, int hour) {
        // Cells are tagged year-month-day_hour in the Persian calendar, with the year padded to
        // four digits and month and day to two; month 7, day 3 at hour 9 gives a tag ending
        // "-07-03_9". findViewWithTag finds only cells the pager has built, so the time must fall
        // in a week it has loaded.
        PersianDate d = new PersianDate(time);
        return pager.findViewWithTag(String.format("%04d-%02d-%02d_%d", d.getYear(), d.getMonth(), d.getDay(), hour));
    }

    /** Taps a cell, types the exam's name and confirms. */
    private static void addExam(final TextView cell, final String name) {
        cell.performClick();
        // The dialog opened by the tap is the newest one; the name goes into the first child of
        // its custom view.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns only when the cell shows the typed name, so the save has reached the view before
        // the caller moves on.
        waitFor("exam shown", () -> name.equals(cell.getText().toString()));
    }

    /**
     * Three charts where the second has no "url": only the first is listed, so the list ends at
     * the first entry without a link and the third is dropped even though it has one.
     */
    @Test
    public void chartsStopBeforeAnEntryWithoutLink() {
        final MainActivity a = main();
        AppConfig.activeDatabase.putValue("charts", "[{\"name\":\"چارت یک\",\"url\":\"https://exam-archive.example/charts/1.pdf\"},"
                + "{\"name\":\"چارت دو\"},{\"name\":\"چارت سه\",\"url\":\"https://exam-archive.example/charts/3.pdf\"}]");
        shown(a).getView().findViewWithTag("chart").performClick();
        waitFor("charts", () -> shown(a) instanceof ChartFragment && shown(a).getView() != null);
        ListView list = shown(a).getView().findViewById(R.id.lst_chart);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("چارت یک", list.getAdapter().getItem(0).toString());
    }

    @Test
    public void chartsListedAndRowOpensItsLink() {
        final MainActivity a = main();
        shown(a).getView().findViewWithTag("chart").performClick();
        waitFor("charts", () -> shown(a) instanceof ChartFragment && shown(a).getView() != null);
        ListView list = shown(a).getView().findViewById(R.id.lst_chart);
        // The server's own chart list has four entries; tapping row 1 starts a view intent with
        // that row's pdf link.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("چارت درسی حسابداری (کارشناسی)", list.getAdapter().getItem(0).toString());
        assertEquals("منابع درسی نیمسال جاری", list.getAdapter().getItem(3).toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://exam-archive.example/charts/1116.pdf", open.getDataString());
    }

    @Test
    public void calendarWeeksPagedAndExamAddedKeptAndRemoved() {
        final MainActivity a = main();
        CalendarPagerView pager = openCalendar(a);
        // On first open the calendar shows an intro; ticking its checkbox and pressing the neutral
        // button closes it and must keep it from showing again.
        Dialog intro = ShadowDialog.getLatestDialog();
        ((CheckBox) intro.findViewById(R.id.dont_show_again_check)).setChecked(true);
        ((AlertDialog) intro).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // The current week starts on Saturday; its header names each day in the Persian calendar.
        long now = System.currentTimeMillis();
        PersianDate today = new PersianDate(now);
        // Steps back to Saturday, which has day-of-week 0: on a day with value 3 the week starts
        // at now − 3 × 86,400,000 ms.
        long saturday = now - today.getDayOfWeek() * DAY;
        // The calendar opens on page 10, the current week.
        assertEquals(10, pager.getCurrentItem());
        // The header is the first child of the view holding a cell's row; its children 1 to 7 name
        // Saturday through Friday with day and month.
        ViewGroup header = (ViewGroup) ((ViewGroup) cell(pager, saturday, 7).getParent().getParent()).getChildAt(0);
        PersianDate friday = new PersianDate(saturday + 6 * DAY);
        assertEquals("شنبه\n" + new PersianDate(saturday).getDay() + " " + new PersianDate(saturday).getMonthName(),
                ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("جمعه\n" + friday.getDay() + " " + friday.getMonthName(), ((TextView) header.getChildAt(7)).getText().toString());

        // Each button moves one page, 10 → 11 → 10 → 9, and the last tap returns to 10 so today's
        // cells are built again.
        a.findViewById(R.id.next_week_button).performClick();
        assertEquals(11, pager.getCurrentItem());
        a.findViewById(R.id.last_week_button).performClick();
        a.findViewById(R.id.last_week_button).performClick();
        assertEquals(9, pager.getCurrentItem());
        a.findViewById(R.id.next_week_button).performClick();

        addExam(cell(pager, now, 10), "ریاضی عمومی ۱");
        // The name dialog is the newest dialog now; after reopening, the same object must still be
        // newest, which shows the intro stayed off.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        // Leaving and reopening means the exam shown afterwards has come back from what was saved.
        a.onBackPressed();
        pager = openCalendar(a);
        assertSame("no intro again", nameDialog, ShadowDialog.getLatestDialog());
        final TextView kept = cell(pager, now, 10);
        waitFor("exam kept", () -> "ریاضی عمومی ۱".equals(kept.getText().toString()));

        // Tapping a filled cell asks what to do; its neutral button leads to a second dialog whose
        // positive button removes the exam.
        kept.performClick();
        final Dialog asked = ShadowDialog.getLatestDialog();
        ((AlertDialog) asked).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor("remove asked", () -> ShadowDialog.getLatestDialog() != asked);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("exam removed", () -> kept.getText().length() == 0);
        a.onBackPressed();
        // After removal the cell stays empty on reopen and the stored list is an empty JSON array.
        assertEquals("", cell(openCalendar(a), now, 10).getText().toString());
        assertEquals("[]", AppConfig.activeDatabase.getValue("exam_calendar_events"));
    }

    @Test
    public void examsOfOneWeekSurviveSavingAnotherWeek() {
        final MainActivity a = main();
        // Turns the intro off up front, so the first dialog addExam sees is the name dialog.
        AppConfig.activeDatabase.putValue("calendar_init_message_dont_show", "true");
        CalendarPagerView pager = openCalendar(a);
        long now = System.currentTimeMillis();
        addExam(cell(pager, now, 9), "آمار");
        // The second exam goes on the next page at the same time seven days on; reopening must
        // show both, so saving one week must keep the other week's entries.
        a.findViewById(R.id.next_week_button).performClick();
        addExam(cell(pager, now + 7 * DAY, 14), "حسابداری ۱");
        a.onBackPressed();
        pager = openCalendar(a);
        final TextView thisWeek = cell(pager, now, 9), nextWeek = cell(pager, now + 7 * DAY, 14);
        waitFor("both exams", () -> "آمار".equals(thisWeek.getText().toString())
                && "حسابداری ۱".equals(nextWeek.getText().toString()));
    }
}
