/*
 * Robolectric tests of the update screen and the account settings, run against the TestSupport
 * server. setUp signs in, keeps the returned id and rand pair, and grants three permissions before
 * any activity starts. The update test first waits for the start-up download that a stored force
 * link triggers. It then opens the update screen from the services menu, downloads and installs,
 * and finally cancels a second download while holding the server's monitor. The settings tests
 * drive SettingsActivity's preference list through click, editName and summary. They check that
 * summaries follow the server's answers, and that a name update answered after the screen is
 * destroyed does not crash.
 */
package ir.selnerio.soalatpnuapp;

import static ir.selnerio.soalatpnuapp.TestSupport.server;
import static ir.selnerio.soalatpnuapp.TestSupport.shown;
import static ir.selnerio.soalatpnuapp.TestSupport.visibleText;
import static ir.selnerio.soalatpnuapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ir.selnerio.soalatpnuapp.fragments.MenuFragment;
import ir.selnerio.soalatpnuapp.fragments.UpdateFragment;

/** The update screen (from the services menu) and the account settings (from the toolbar). */
@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateTest {
    /**
     * The pair from signIn: index 0 is the app id and index 1 the rand, the same values sent in
     * the updateUserInfo request. Index 0 must parse as an int for the user_id check.
     */
    private String[] user;

    @Before
    public void setUp() {
        TestSupport.startServer();
        user = TestSupport.signIn("09121234567");
        TestSupport.videoSeen();
        // Granted up front for every test in the class, before any activity is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static boolean installStarted(MainActivity a) {
        // Pops the next started intent, so each call consumes one. It is true only for a VIEW
        // intent with the APK MIME type.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i != null && Intent.ACTION_VIEW.equals(i.getAction())
                && "application/vnd.android.package-archive".equals(i.getType());
    }

    @Test
    public void updateListsVersionsDownloadsAndCancels() {
        server.putSetting("latest_version_code", "68");
        // As stored by an earlier run's settings: the start-up check then fetches the newer version on its own.
        AppConfig.activeDatabase.putValue("force_update_link", "http://exam-bank.example/service/service.php?module=AppV&request=newVersionDownload");
        final MainActivity a = TestSupport.startMain();
        // Gets a longer, 30-second wait, since the start-up check runs the whole download before
        // the install intent.
        waitFor("start-up download", 30000, () -> installStarted(a));
        shown(a).getView().findViewWithTag("services").performClick();
        waitFor("menu", () -> shown(a) instanceof MenuFragment && shown(a).getView() != null);
        GridView grid = shown(a).getView().findViewById(R.id.menu_holder);
        int row = 0;
        while (!((MenuFragment.MenuItem2) grid.getAdapter().getItem(row)).key.equals("update")) row++;
        grid.performItemClick(null, row, row);
        waitFor("latest version", () -> shown(a) instanceof UpdateFragment
                && visibleText(shown(a).getView()).contains("آخرین نسخه نرم‌افزار:\n5.2.0\n"));
        String text = visibleText(shown(a).getView());
        assertTrue(text, text.contains("نسخه فعلی نرم‌افزار:\n5.1.2-soalatpnu\n"));
        assertTrue(text, text.contains("• تقویم امتحانات\n\n• بهبود سرعت دریافت بسته‌ها"));

        a.findViewById(R.id.btnUpdateApplication).performClick();
        // The progress dialog shows while the download runs and is closed before the install
        // intent starts.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("install started", () -> installStarted(a));
        assertFalse(progress.isShowing());
        // The download is written under the app's files directory as apk/update.apk and must not
        // be empty.
        File apk = new File(a.getFilesDir(), "apk/update.apk");
        assertTrue(apk.length() > 0);

        final Dialog second;
        synchronized (server) { // holds the stand-in's answers, so the download is still running on cancel
            a.findViewById(R.id.btnUpdateApplication).performClick();
            second = ShadowDialog.getLatestDialog();
            second.cancel();
        }
        // Cancelling closes the dialog and deletes the partial file. A toast confirms it, and no
        // install intent is started.
        waitFor("cancelled", () -> !second.isShowing() && !apk.exists());
        assertEquals("سوالات پی‌ان‌یو:\nشما از دریافت نسخه جدید منصرف شدید.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    private static PreferenceFragment prefs(SettingsActivity s) {
        // The settings screen puts its PreferenceFragment into android.R.id.content through the
        // framework fragment manager, not the support one.
        return (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PreferenceFragment f, String key) {
        // Matches rows by identity against findPreference and clicks each match. The view passed
        // is the child at the same index, which is that row only while the list shows from its
        // first row.
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == f.findPreference(key)) list.performItemClick(list.getChildAt(i), i, i);
    }

    private static void editName(PreferenceFragment f, String name) {
        // Clicking the preference opens its edit dialog. The new text is set in that dialog's
        // EditText and committed with the positive button.
        click(f, "user_fullname");
        ((EditTextPreference) f.findPreference("user_fullname")).getEditText().setText(name);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String summary(PreferenceFragment f, String key) {
        // A missing summary stays null instead of becoming the string "null".
        CharSequence s = f.findPreference(key).getSummary();
        return s == null ? null : s.toString();
    }

    @Test
    public void nameChangedJustBeforeLeavingTheSettings() throws Exception {
        final Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread without a handler of its own. The old handler is
        // restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
            final PreferenceFragment f = prefs(sc.get());
            waitFor("account info", () -> f.findPreference("user_email").isEnabled());
            // The exact request the name update sends. It is used as the key for the cached answer
            // awaited below.
            org.json.JSONObject sent = new org.json.JSONObject().put("app_id", user[0]).put("rand", user[1])
                    .put("type", "fullname").put("fullname", "مریم احمدی");
            synchronized (server) { // holds the update's answer until the screen is gone
                editName(f, "مریم احمدی");
                // The activity is paused, stopped and destroyed while the server is still holding
                // its answer.
                sc.pause().stop().destroy();
            }
            // Waits until the answer is cached, then sleeps 500 ms so that any late callback has
            // run before checking for a crash.
            waitFor("update answered", () -> AppConfig.activeDatabase.getCachedValue("AppV", "updateUserInfo", sent) != null);
            Thread.sleep(500);
            assertNull(crash[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void settingsShowAccountAndChangeNameAndEmail() {
        MainActivity a = TestSupport.startMain();
        shadowOf(a).clickMenuItem(R.id.main_activity_menu_profile);
        Intent open = shadowOf(a).getNextStartedActivity();
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class, open).setup();
        final SettingsActivity s = sc.get();
        final PreferenceFragment f = prefs(s);
        waitFor("account info", () -> f.findPreference("user_email").isEnabled());
        // The shown user id is the stored one plus 1000, so an id of "5" shows "1005".
        assertEquals(Integer.toString(Integer.parseInt(user[0]) + 1000), summary(f, "user_id"));
        // Name and cell summaries end with a space; the version summary does not.
        assertEquals("کاربر آزمایشی ", summary(f, "user_fullname"));
        assertEquals("09121234567 ", summary(f, "user_cell"));
        assertEquals("5.1.2-soalatpnu", summary(f, "app_version"));

        editName(f, "");
        waitFor("empty name refused", () -> s.findViewById(R.id.snackbar_text) != null);
        assertEquals("نام و نام خانوادگی نادرست است.", ((TextView) s.findViewById(R.id.snackbar_text)).getText().toString());
        // The refused empty name leaves the stored text unchanged, without the trailing space the
        // summary shows.
        assertEquals("کاربر آزمایشی", ((EditTextPreference) f.findPreference("user_fullname")).getText());
        editName(f, "مریم احمدی");
        waitFor("name changed", () -> "مریم احمدی".equals(summary(f, "user_fullname")));
        // A second SettingsActivity, built from the same intent, loads the account again. Seeing
        // the new name there shows the server stored it.
        final PreferenceFragment again = prefs(Robolectric.buildActivity(SettingsActivity.class, open).setup().get());
        waitFor("name kept by the server", () -> "مریم احمدی ".equals(summary(again, "user_fullname")));

        click(f, "user_email");
        Intent email = shadowOf(s).getNextStartedActivity();
        assertEquals(EmailAuthActivity.class.getName(), email.getComponent().getClassName());
        // Settings is paused while the email activity runs. It is resumed after that activity
        // finishes, and the summary then shows the new address.
        sc.pause();
        final EmailAuthActivity e = Robolectric.buildActivity(EmailAuthActivity.class, email).setup().get();
        ((EditText) e.findViewById(R.id.email_auth_input)).setText("maryam@example.com");
        e.findViewById(R.id.email_auth_submit).performClick();
        waitFor("e-mail accepted", e::isFinishing);
        sc.resume();
        assertEquals("maryam@example.com", summary(f, "user_email"));
    }
}
