/*
 * Robolectric tests that drive MainActivity against a local BackendServer started through
 * TestSupport. Each test signs a user in, gives that user packages on the server, and opens the
 * archive tab through the bottom bar or shows a fragment directly. It then clicks rows and dialog
 * buttons and checks adapters, toasts, notifications, stored values and files under filesDir.
 * Background work is awaited with waitFor on a condition. layout() measures the window so ListView
 * rows exist as child views before row() or rowId() reads them. setUp clears AppConfig's static
 * archive and PDF task collections because they outlive a single activity.
 */
package ir.selnerio.soalatpnuapp;

import static ir.selnerio.soalatpnuapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.BackendServer;
import ir.selnerio.soalatpnuapp.fragments.ArchiveFragment;
import ir.selnerio.soalatpnuapp.fragments.CourseDetailsFragment;
import ir.selnerio.soalatpnuapp.fragments.CourseSemestersFragment;
import ir.selnerio.soalatpnuapp.fragments.PreviewFragment;

/** The archive tab (owned packages), the mobile package and PDF downloads, and the offline viewer. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveViewerTest {
    /**
     * The course used by the single-package tests, the viewer tests and the semester tests.
     */
    private static final String COURSE = "1213001"; // 4 semesters; 1402-2 has 3 question, 2 descriptive, 1 test page
    /**
     * Six ids: the first page shows five, and the sixth sits behind the "load more" row.
     */
    private static final String[] COURSES = {"1213001", "1213002", "1218008", "1111052", "1115150", "1115153"};
    private BackendServer server;
    /**
     * user[0] is the user id given to givePackage and sent as user_id. user[1] is sent as rand in
     * openViewer's request.
     */
    private String[] user;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        user = TestSupport.signIn("09123334455");
        TestSupport.videoSeen();
        AppConfig.archiveTasks.clear();
        AppConfig.pdfTasks.clear();
        // Granted before the activity is built, so MainActivity can set the device id during setup
        // rather than asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() runs the activity through create, start and resume, so its views and bottom bar
        // exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void archiveListsOwnedPackagesInPagesAndArchivesOne() {
        for (String id : COURSES) server.givePackage(user[0], id);
        // Waits for at least six adapter items: five package rows plus the "load more" item.
        ListView list = openArchive(6);
        assertEquals(6, list.getAdapter().getCount()); // five rows and "load more"
        // Child 5 is the "load more" row. After the click the adapter still has six items, but
        // position 5 now holds the sixth course.
        list.getChildAt(5).performClick();
        layout();
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(COURSES[5], rowId(list, 5));

        row(list, COURSES[0]).findViewById(R.id.btn_archive).performClick();
        // Archiving hides the package, so the list is back to five rows with a null item at
        // position 5, the "load more" entry.
        waitFor("the archived list", () -> list.getAdapter().getCount() == 6 && list.getAdapter().getItem(5) == null);
        assertEquals("سوالات پی‌ان‌یو:\nبسته مورد نظر آرشیو شد", ShadowToast.getTextOfLatestToast());
        assertEquals("[" + COURSES[0] + "]", AppConfig.activeDatabase.getValue("archivedCourseIds"));
        layout();
        // The archived package appears only after "load more". It is placed last and drawn on a
        // gray background.
        list.getChildAt(5).performClick(); // the archived package comes last
        layout();
        View archived = list.getChildAt(5);
        assertEquals(COURSES[0], rowId(list, 5));
        assertEquals(Color.GRAY, ((ColorDrawable) archived.getBackground()).getColor());

        // The same button on an archived row restores it. The stored id list then becomes "[]".
        archived.findViewById(R.id.btn_archive).performClick();
        waitFor("the restored list", () -> "[]".equals(AppConfig.activeDatabase.getValue("archivedCourseIds")));
        assertEquals("سوالات پی‌ان‌یو:\nبسته مورد نظر از آرشیو خارج شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openButtonOfCourseOpensArchiveAtItsRow() {
        server.givePackage(user[0], COURSES[0]);
        server.givePackage(user[0], COURSES[1]);
        // An existing semester folder under filesDir/courses/<id> marks the mobile package as
        // already downloaded. That is what makes the archive show its "already downloaded" dialog
        // below.
        assertTrue(new File(activity.getFilesDir(), "courses/" + COURSES[1] + "/1402-2").mkdirs());
        CourseDetailsFragment details = CourseDetailsFragment.newInstance(COURSES[1], "اصول حسابداری ۲");
        show(details, "CourseFragment");
        // Because the package is owned, the details screen shows the open button and hides the buy
        // button.
        waitFor("the open button", () -> activity.findViewById(R.id.btnOpenPackage).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.btnBuyPackage).getVisibility());
        details.getView().findViewById(R.id.btnOpenPackage).performClick();
        waitFor("the package dialog", () -> shown() instanceof ArchiveFragment
                && "نسخه موبایل نمونه سوال قبلا دانلود شده است. لطفا عمل مورد نظر خود را انتخاب کنید:".equals(message()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive choice opens the semesters screen for the course whose button was pressed,
        // not for the first owned one.
        waitFor("the semesters", () -> shown() instanceof CourseSemestersFragment);
        assertEquals(COURSES[1], ((TextView) shown().getView().findViewById(R.id.course_id)).getText().toString());
    }

    @Test
    public void mobilePackageDownloadsUnpacksAndOpensInViewer() {
        server.givePackage(user[0], COURSE);
        ListView list = openArchive(1);
        row(list, COURSE).findViewById(R.id.btn_download_phone).performClick();
        assertEquals(View.VISIBLE, row(list, COURSE).findViewById(R.id.progress_download_phone).getVisibility());
        // The download's notification id is the course id parsed as an int: 1213001.
        assertEquals("در حال دریافت...", notificationText(Integer.parseInt(COURSE)));

        // After the success toast, the pages are unpacked into courses/<id>/<semester>, and the
        // downloaded zip is gone from filesDir.
        waitFor("the unpacked package", () -> "سوالات پی‌ان‌یو:\nفایل با موفقیت دریافت شد.".equals(ShadowToast.getTextOfLatestToast()));
        File semester = new File(activity.getFilesDir(), "courses/" + COURSE + "/1402-2");
        assertTrue(new File(semester, "q01.png").isFile() && new File(semester, "p02.png").isFile() && new File(semester, "t01.png").isFile());
        assertFalse(new File(activity.getFilesDir(), COURSE + ".zip").exists());
        assertEquals("فایل با موفقیت دریافت شد.", notificationText(Integer.parseInt(COURSE)));

        layout(); // downloaded again, into the folders the first download left
        // With the package present, the button opens a dialog. The neutral choice downloads again.
        // That is shown by deleting q01.png first and waiting for it to return.
        assertTrue(new File(semester, "q01.png").delete());
        row(list, COURSE).findViewById(R.id.btn_download_phone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the page unpacked again", () -> new File(semester, "q01.png").isFile());

        layout();
        // The positive choice opens the semesters list.
        row(list, COURSE).findViewById(R.id.btn_download_phone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the semesters", () -> shown() instanceof CourseSemestersFragment);
        ListView semesters = shown().getView().findViewById(R.id.lst_semis);
        // Semesters are listed newest first: of the four, "1402-2" is item 0 and "1401-1" item 3.
        assertEquals("1402-2", semesters.getAdapter().getItem(0));
        assertEquals("1401-1", semesters.getAdapter().getItem(3));
        semesters.performItemClick(null, 0, 0);
        waitFor("the viewer", () -> shown() instanceof PreviewFragment);
    }

    @Test
    public void tapWhileDownloadingOffersToCancel() {
        server.givePackage(user[0], COURSE);
        ListView list = openArchive(1);
        // With the executor swallowing tasks, the first tap's download never runs.
        ShadowPausedAsyncTask.overrideExecutor(held -> { }); // the download stays pending
        View phone = row(list, COURSE).findViewById(R.id.btn_download_phone);
        phone.performClick();
        // This second tap finds the first download still pending, so it asks whether to cancel
        // instead of starting another.
        phone.performClick();
        assertEquals("آیا از دانلود بسته منصرف شدید؟", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the cancel", () -> "سوالات پی‌ان‌یو:\nشما از دانلود بسته منصرف شدید".equals(ShadowToast.getTextOfLatestToast()));
        // Cancelling removes the task and leaves no course folder behind.
        assertTrue(AppConfig.archiveTasks.isEmpty());
        assertFalse(new File(activity.getFilesDir(), "courses/" + COURSE).exists());
        // Puts back the normal executor, so later tests run their tasks.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void pdfIsSavedToPublicFolderAndOffersOpen() throws Exception {
        // Needed because the PDF is written to public external storage rather than filesDir.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.givePackage(user[0], COURSE);
        ListView list = openArchive(1);
        row(list, COURSE).findViewById(R.id.btn_download_pdf).performClick();
        waitFor("the PDF", () -> "سوالات پی‌ان‌یو:\nفایل با موفقیت دانلود و در گوشی شما ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));
        File pdf = new File(Environment.getExternalStorageDirectory(), "SoalatPNU/" + COURSE + ".pdf");
        // The bytes are read as ISO-8859-1 so each byte maps to exactly one char, and the "%PDF"
        // header can be compared as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        int pdfId = -Integer.parseInt(COURSE); // the print edition's notifications use the negated id
        assertEquals("فایل با موفقیت دریافت شد.", notificationText(pdfId));
        // The notification's tap intent is read back from its PendingIntent.
        Intent tap = shadowOf(notifications().getNotification(pdfId).contentIntent).getSavedIntent();
        assertEquals(pdfId, tap.getIntExtra("archive_course_id", 0)); // "-<id>" makes the archive start the PDF

        layout();
        row(list, COURSE).findViewById(R.id.btn_download_pdf).performClick();
        // A second tap on an already saved PDF clears the old notification and asks what to do.
        assertNull(notifications().getNotification(pdfId));
        assertEquals("فایل PDF نمونه سوال قبلا دانلود شده است. لطفا عمل مورد نظر خود را انتخاب کنید:", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent carries the ACTION_VIEW intent for the PDF as its EXTRA_INTENT.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start command's mode, where pages are really decoded
    public void viewerShowsSemesterTabsPagingZoomAndFullScreen() throws Exception {
        PreviewFragment f = openViewer("1402-2");
        ViewPager pager = f.getView().findViewById(R.id.previewViewPager);
        // Semester 1402-2 has three question pages, so the pager starts with three items. The
        // tests tab has one page and the descriptive tab two.
        assertEquals(3, pager.getAdapter().getCount());
        f.getView().findViewById(R.id.next_btn).performClick();
        // next and prev move the pager by one page in each direction.
        assertEquals(1, pager.getCurrentItem());
        f.getView().findViewById(R.id.prev_btn).performClick();
        assertEquals(0, pager.getCurrentItem());
        f.getView().findViewById(R.id.btnShowTests).performClick();
        assertEquals(1, pager.getAdapter().getCount());
        f.getView().findViewById(R.id.btnShowAnats).performClick();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.getVisibility());

        layout();
        // Each page is found by its tag, "Page" plus its index. The zoomable view is the page's
        // first child.
        TouchListenerLayout page = (TouchListenerLayout) ((ViewGroup) pager.findViewWithTag("Page0")).getChildAt(0);
        waitFor("the page image", () -> page.getDrawable() != null && page.getDrawable().getIntrinsicWidth() > 0);
        // One zoom-in step gives a scale of 1.5. One zoom-out step goes back to 1.
        f.getView().findViewById(R.id.btnZoomIn).performClick();
        waitFor("the zoom in", () -> Math.abs(page.getScale() - 1.5f) < 0.01f);
        f.getView().findViewById(R.id.btnZoomOut).performClick();
        waitFor("the zoom out", () -> Math.abs(page.getScale() - 1f) < 0.01f);

        // The tab buttons' parent is the bar that full screen hides.
        View tabs = (View) f.getView().findViewById(R.id.btnShowPages).getParent();
        // The control toggles full screen: it hides the tabs, the activity's bottom bar and the
        // action bar. Pressing it again shows the tabs and bottom bar again.
        f.getView().findViewById(R.id.control_visibilty).performClick();
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, activity.bottomBar.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        f.getView().findViewById(R.id.control_visibilty).performClick();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, activity.bottomBar.getVisibility());
    }

    // ---------------------------------------------------------------- faults found on these paths

    @Test
    public void packageArchivedBeforeLeavingTheTabCanBeRestored() {
        server.givePackage(user[0], COURSE);
        ListView first = openArchive(1);
        row(first, COURSE).findViewById(R.id.btn_archive).performClick();
        waitFor("the archive", () -> ("[" + COURSE + "]").equals(AppConfig.activeDatabase.getValue("archivedCourseIds")));
        // Kept so that, after going back, the test can check it is the same fragment instance with
        // a newly made view.
        Fragment archive = shown();
        activity.bottomBar.selectTabAtPosition(3, true);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed(); // back to the archive: its view is made again
        // Only the "load more" row is shown, because the one owned package is archived.
        ListView list = awaitArchive(1);
        assertSame(archive, shown());
        list.getChildAt(0).performClick(); // "load more" shows the archived package
        layout();
        row(list, COURSE).findViewById(R.id.btn_archive).performClick();
        waitFor("the restore", () -> "سوالات پی‌ان‌یو:\nبسته مورد نظر از آرشیو خارج شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[]", AppConfig.activeDatabase.getValue("archivedCourseIds"));
    }

    @Test
    public void zoomOnAnEmptyTabDoesNothing() throws Exception {
        PreviewFragment f = openViewer("1402-1"); // no test answers in this semester
        f.getView().findViewById(R.id.btnShowTests).performClick();
        // An empty tab shows this text and hides the pager. The zoom buttons then leave it hidden.
        assertEquals("پاسخنامه تستی ندارد", ((TextView) f.getView().findViewById(R.id.previewTextView)).getText().toString());
        f.getView().findViewById(R.id.btnZoomIn).performClick();
        f.getView().findViewById(R.id.btnZoomOut).performClick();
        assertEquals(View.GONE, f.getView().findViewById(R.id.previewViewPager).getVisibility());
    }

    @Test
    public void semestersOfACourseNotDownloadedAreAnEmptyList() {
        // With no courses/<id> folder, the list is empty rather than failing.
        assertEquals(0, semesters().getAdapter().getCount());
    }

    @Test
    public void semestersLeaveOutAPlainFileBesideThem() throws Exception {
        File course = new File(activity.getFilesDir(), "courses/" + COURSE);
        // Two semester folders plus a plain file. Only the folders are listed, newest first.
        assertTrue(new File(course, "1401-1").mkdirs() && new File(course, "1402-2").mkdirs());
        assertTrue(new File(course, "notes.txt").createNewFile());
        ListView list = semesters();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1402-2", list.getAdapter().getItem(0));
    }

    // ---------------------------------------------------------------- helpers

    private ListView semesters() {
        // Shown with the back stack, like the app's own screens. idle() runs the commit and the
        // list setup.
        show(CourseSemestersFragment.newInstance(COURSE, "اصول حسابداری ۱"), "csFragment");
        shadowOf(Looper.getMainLooper()).idle();
        return shown().getView().findViewById(R.id.lst_semis);
    }

    /** Puts the course's package in place (as the mobile download leaves it) and opens one semester. */
    private PreviewFragment openViewer(String semester) throws Exception {
        // The package is fetched with the same form POST the app sends. Its entries are unpacked
        // under filesDir/courses, so each entry name starts with the course id.
        server.givePackage(user[0], COURSE);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/service/service.php?module=AppV&request=downloadPackage").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("user_id=" + user[0] + "&rand=" + URLEncoder.encode(user[1], "UTF-8") + "&course_id=" + COURSE).getBytes());
        try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
            // Directory entries are skipped, because each file's parent folders are created just
            // before it is copied.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                File out = new File(activity.getFilesDir(), "courses/" + e.getName());
                out.getParentFile().mkdirs();
                // Files.copy reads the current zip entry only up to its end. The next getNextEntry
                // then moves to the following one.
                Files.copy(zip, out.toPath());
            }
        }
        PreviewFragment f = PreviewFragment.newInstance(COURSE, "اصول حسابداری ۱", semester);
        show(f, "previewFragment");
        shadowOf(Looper.getMainLooper()).idle();
        layout();
        return f;
    }

    /** Opens the archive tab as the bottom bar does and waits for the owned packages. */
    private ListView openArchive(int rows) {
        // Tab position 4 is the archive tab.
        activity.bottomBar.selectTabAtPosition(4, true);
        return awaitArchive(rows);
    }

    private ListView awaitArchive(int rows) {
        // The view and the adapter are both checked, because the adapter is set only once the
        // owned packages arrive. rows is a minimum, not an exact count.
        waitFor("the archive", () -> shown() instanceof ArchiveFragment && shown().getView() != null
                && ((ListView) shown().getView().findViewById(R.id.lst_archive)).getAdapter() != null
                && ((ListView) shown().getView().findViewById(R.id.lst_archive)).getAdapter().getCount() >= rows);
        layout();
        return shown().getView().findViewById(R.id.lst_archive);
    }

    private void show(Fragment f, String tag) {
        // Added to the back stack, so onBackPressed returns to the previous screen.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container_frame, f, tag).addToBackStack(tag).commit();
    }

    /** Lays the screen out, so lists have their rows as child views. */
    private void layout() {
        View root = activity.getWindow().getDecorView();
        // A fixed 1080x1920 exact size gives every test the same number of laid-out rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static String rowId(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txt_course_id)).getText().toString();
    }

    private static View row(ListView list, String id) {
        // Rows without a course id, such as "load more", are skipped. Only laid-out children are
        // searched, so callers run layout() first.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.txt_course_id) != null && id.equals(rowId(list, i)))
                return list.getChildAt(i);
        throw new AssertionError("no row for " + id);
    }

    private Fragment shown() {
        return TestSupport.shown(activity);
    }

    private static String message() {
        // Reads the text of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String notificationText(int id) {
        Notification n = notifications().getNotification(id);
        assertNotNull("notification " + id, n);
        // String.valueOf turns a missing text into "null" rather than throwing, so a wrong
        // notification fails the equality check instead.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
