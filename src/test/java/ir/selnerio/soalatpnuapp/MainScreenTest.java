/*
 * Robolectric tests that drive MainActivity against a local backend server started before each
 * test, with a user signed in by cell number and the phone-state permission granted. Each test
 * builds the activity through start or an ActivityController and then waits for delayed effects:
 * stored database values, the fragment shown, showing dialogs, badges and subtitles. It waits
 * instead of asserting at once because the startup sync and the polls finish after setup returns.
 * The dialog helpers read the latest dialog from Robolectric's shadows, and click idles the main
 * looper so that listeners posted by dialog buttons have run before the next check. Server
 * settings and stored values are put in place before start, because the activity reads them while
 * it starts.
 */
package ir.selnerio.soalatpnuapp;

import static ir.selnerio.soalatpnuapp.TestSupport.shown;
import static ir.selnerio.soalatpnuapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import backend.BackendServer;
import ir.selnerio.soalatpnuapp.fragments.ArchiveFragment;
import ir.selnerio.soalatpnuapp.fragments.CreditsFragment;
import ir.selnerio.soalatpnuapp.fragments.HomeFragment;
import ir.selnerio.soalatpnuapp.fragments.NewsListFragment;
import ir.selnerio.soalatpnuapp.fragments.SearchFragment;
import ir.selnerio.soalatpnuapp.fragments.SupportFragment;

/** Jobs 2 and 4 to 8: MainActivity's start, bottom bar, notification poll, menu, Back, launch targets. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Cell number that setUp signs the default user in with; the other numbers below belong to
     * users created inside single tests.
     */
    private static final String CELL = "09121234567";
    private BackendServer server;
    /**
     * App id at index 0 and rand at index 1, the pair each authenticated request below sends;
     * signInBySms and sendCellInTheDialog replace it with their own user's pair.
     */
    private String[] ids;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        ids = TestSupport.signIn(CELL);
        // Granted up front so a plain start goes ahead; the two permission tests deny it again
        // before they start the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private MainActivity start(Intent intent) {
        // setup() carries the activity through create, start, resume and visible, so the returned
        // activity already shows its first screen; the intent carries any launch target.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The startup sync has stored the global settings and cached the notes and charts. */
    private void waitForSync() {
        // The stored charts value marks the end of the sync, and callers then read other synced
        // values such as show_updates and notes.
        waitFor("startup sync", () -> AppConfig.activeDatabase.getValue("charts") != null);
    }

    private static AlertDialog supportDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing support-library AlertDialog counts; a dismissed or framework dialog gives
        // null, so a wait on a non-null result only sees a live dialog.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Clicks and lets the main looper run what the click posted (dialog buttons post their listener). */
    private static void click(View v) {
        v.performClick();
        // Without idling, a listener posted by a dialog button would not yet have run when the
        // next assertion checks its effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String dialogText(Dialog d) {
        return TestSupport.visibleText(d.getWindow().getDecorView());
    }

    // ------------------------------------------------------------------ start and startup sync

    @Test
    public void destroyStopsThePollersAndTheUserInfoTimer() {
        // Keeps the controller instead of calling start() so the same activity can later be
        // paused, stopped and destroyed.
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The timer is created after setup returns, so the test waits for it before destroying.
        waitFor("the user-info timer", () -> c.get().userInfoTimer != null);
        c.pause().stop().destroy();
        assertTrue(c.get().checkChargeExecutor.isShutdown() && c.get().notifyExecutor.isShutdown());
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
        // fail means destroy left the timer alive.
        try {
            c.get().userInfoTimer.schedule(new java.util.TimerTask() { public void run() { } }, 0);
            org.junit.Assert.fail("the user-info timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void startShowsUserHomeSettingsNotesAndCredit() throws Exception {
        // Credit and email are put on the server before start so that the first fetches return
        // them.
        server.addCredit(ids[0], 5000);
        ApiClient.request(null, "AppV", "updateUserInfo",
                new JSONObject().put("app_id", ids[0]).put("rand", ids[1]).put("type", "email").put("email", "a@b.ir"));
        MainActivity a = start();

        // The toolbar label is the Persian "user id" prefix followed by the app id from sign-in.
        assertEquals("شناسه کاربری: " + ids[0], ((TextView) a.findViewById(R.id.toolbar_user_id_holder)).getText().toString());
        assertTrue(shown(a) instanceof HomeFragment);
        assertNotNull(AppConfig.downloadFolder);
        waitForSync();
        assertEquals("true", AppConfig.activeDatabase.getValue("show_updates"));
        assertEquals("true", AppConfig.activeDatabase.getValue("k_cell_filled"));
        assertTrue(new JSONObject(AppConfig.activeDatabase.getValue("notes")).has("SEARCH"));
        waitFor("user info", () -> "a@b.ir".equals(AppConfig.activeDatabase.getValue("UserEmail")));
        // The subtitle shows the 5000 credit added above, with the Persian credit prefix and toman
        // suffix.
        waitFor("credit", () -> "اعتبار: 5000 تومان".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));
        // The same 5000 is expected in AppConfig.selectedCourseId once the credit has arrived.
        assertEquals(5000, AppConfig.selectedCourseId);
    }

    /** A user signed in by SMS (agreement not yet signed), stored as the sign-in does. */
    private void signInBySms(String cell) throws Exception {
        // The cell goes to doAuth encrypted with the default key; the SMS code the server
        // generated is then encrypted the same way for checkAuth, whose answer holds the new
        // app_id and rand.
        JSONObject j = new JSONObject().put("cell", Encryptor.encryptWithDefaultKey(cell, RuntimeEnvironment.getApplication()));
        ApiClient.request(null, "Kabootar", "doAuth", j);
        j.put("value", Encryptor.encryptWithDefaultKey(server.smsCode(cell), RuntimeEnvironment.getApplication()));
        JSONObject r = new JSONObject(ApiClient.request(null, "Kabootar", "checkAuth", j));
        ids = new String[]{r.getString("app_id"), r.getString("rand")};
        // With both ids stored, start treats this user as signed in, while the agreement is still
        // unsigned on the server.
        AppConfig.activeDatabase.putValue("userId", ids[0]);
        AppConfig.activeDatabase.putValue("userRand", ids[1]);
    }

    /** The latest showing framework AlertDialog (agreement, cell-number dialogs). */
    private static android.app.AlertDialog frameworkDialog() {
        // The agreement and cell-number dialogs are framework AlertDialogs, which supportDialog
        // does not return.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void agreeingSendsSignAgreement() throws Exception {
        signInBySms("09351112233");
        MainActivity a = start();
        // The unsigned agreement makes start show this dialog.
        waitFor("agreement dialog", () -> frameworkDialog() != null);
        assertTrue(dialogText(frameworkDialog()).contains("قوانین استفاده از نرم‌افزار"));
        frameworkDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        JSONObject settings = new JSONObject().put("app_id", ids[0]).put("rand", ids[1]);
        // The agreement counts as signed only when the server's own settings report
        // signed_agreement as 1.
        waitFor("signed on the server", () -> new JSONObject(ApiClient.request(null, "AppV", "getGlobalSettings", settings)).getInt("signed_agreement") == 1);
        assertFalse(a.isFinishing());
    }

    @Test
    public void closingTheAgreementEndsTheApp() throws Exception {
        signInBySms("09351112233");
        MainActivity a = start();
        waitFor("agreement dialog", () -> frameworkDialog() != null);
        // The neutral button closes the agreement; click idles the looper so finishing has
        // happened before the assertion.
        click(frameworkDialog().getButton(Dialog.BUTTON_NEUTRAL));
        assertTrue(a.isFinishing());
    }

    @Test
    public void videoDialogDontShowAgainHoldsUntilANewerVideoNumber() {
        start();
        // On a first start nothing is stored about the video dialog, so it shows.
        waitFor("video dialog", () -> supportDialog() != null);
        AlertDialog d = supportDialog();
        assertTrue(dialogText(d).contains("آموزش تصویری"));
        ((android.widget.CheckBox) d.findViewById(R.id.dont_show_again_check)).setChecked(true);
        click(d.getButton(Dialog.BUTTON_NEUTRAL));
        assertEquals("true", AppConfig.activeDatabase.getValue("video_message_dont_show"));
        // The current video number, 3, is stored with the flag, so "don't show" applies only to
        // that number.
        assertEquals("3", AppConfig.activeDatabase.getValue("last_videos_update_html_int"));

        // Raising the server's number to 4 must bring a dialog back despite the stored flag.
        server.putSetting("videos_message_update_html_int", "4");
        start();
        // Comparing with d makes sure this is a new dialog from the second start, not the old one.
        waitFor("the update video dialog", () -> supportDialog() != d && supportDialog() != null);
        assertTrue(dialogText(supportDialog()).contains("ویدئوهای جدید"));
    }

    @Test
    public void userRefusedByGetChargeIsWipedAndClosed() {
        // A rand that does not match makes the server refuse the user, so the activity empties
        // both stored ids, clears the selected course name and finishes.
        AppConfig.activeDatabase.putValue("userRand", "not-the-rand");
        MainActivity a = start();
        waitFor("activity closed", a::isFinishing);
        assertEquals("", AppConfig.activeDatabase.getValue("userId"));
        assertEquals("", AppConfig.activeDatabase.getValue("userRand"));
        assertEquals(null, AppConfig.selectedCourseName);
    }

    @Test
    public void grantingThePhoneStatePermissionSetsTheDeviceId() {
        // Denied before start, so start asks for the permission and leaves downloadFolder unset.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity a = start();
        assertEquals(null, AppConfig.downloadFolder);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Calls the result callback directly, as the system would after the user answers the
        // request.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertFalse(a.isFinishing());
        assertNotNull(AppConfig.downloadFolder);
    }

    @Test
    public void refusingThePhoneStatePermissionClosesTheApp() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity a = start();
        // Checks that the activity itself requested READ_PHONE_STATE before its denial is
        // simulated.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals(null, AppConfig.downloadFolder);
    }

    // ------------------------------------------------------------------ tabs

    @Test
    public void eachTabOpensItsScreen() {
        MainActivity a = start();
        // Indexed by tab position: 0 Home, 1 Support, 2 Search, 3 Credits, 4 Archive.
        Class<?>[] screens = {HomeFragment.class, SupportFragment.class, SearchFragment.class, CreditsFragment.class, ArchiveFragment.class};
        // Visits 1 to 4 and ends on 0, so Home is also reached by switching back, not only as the
        // first screen.
        for (int pos : new int[]{1, 2, 3, 4, 0}) {
            a.bottomBar.getChildAt(pos).performClick();
            waitFor("tab " + pos, () -> screens[pos].isInstance(shown(a)));
        }
    }

    @Test
    public void forcedUpdateBlocksEveryTabButHome() {
        // Called first so that the video dialog does not stand in for the update dialog read
        // below.
        TestSupport.videoSeen();
        server.putSetting("force_update", "true");
        MainActivity a = start();
        waitForSync();
        // Positions 1 to 4 are every tab but Home; each click must leave Home shown and raise the
        // update dialog, which is dismissed so the next pass sees a new one.
        for (int pos = 1; pos <= 4; pos++) {
            click(a.bottomBar.getChildAt(pos));
            assertTrue(shown(a) instanceof HomeFragment);
            assertTrue(dialogText(supportDialog()).contains("بروزرسانی"));
            supportDialog().dismiss();
        }
    }
    // ------------------------------------------------------------------ polls and badges

    /** The count a news/events menu icon's badge shows. */
    private static String badge(MainActivity a, int item) throws Exception {
        // The menu icon is a LayerDrawable whose badge layer has the id ic_group_count; badgeText
        // is private, so reflection reads it.
        android.graphics.drawable.LayerDrawable icon = (android.graphics.drawable.LayerDrawable) a.optionsMenu.findItem(item).getIcon();
        java.lang.reflect.Field f = BadgeDrawable.class.getDeclaredField("badgeText");
        f.setAccessible(true);
        return (String) f.get(icon.findDrawableByLayerId(R.id.ic_group_count));
    }

    @Test
    public void pollShowsTicketBadgeNewsAndEventsCountsAndUpdateSnackbar() throws Exception {
        // The ticket is added and answered on the server before start, so the first poll finds an
        // answer and shows the badge and a toast.
        ApiClient.request(null, "AppV", "addAppTicket", new JSONObject().put("app_id", ids[0]).put("rand", ids[1])
                .put("cat_id", 1).put("title", "مشکل در خرید").put("text", "بسته دریافت نشد."));
        server.answerTicket(ids[0], "بررسی شد.");
        // A latest version of 68 against the reported 67 is what triggers the update snackbar.
        server.putSetting("latest_version_code", "68");
        // The server compares with the version the app last reported; report it before the first poll.
        ApiClient.request(null, "AppV", "getGlobalSettings", new JSONObject().put("app_id", ids[0]).put("rand", ids[1]).put("app_version", 67));
        // Zero as the last seen ids makes the badges count news and events from the start.
        AppConfig.activeDatabase.putValue("last_news_id", "0");
        AppConfig.activeDatabase.putValue("last_event_id", "0");
        MainActivity a = start();
        View support = a.bottomBar.getTabWithId(R.id.bottomBarSupport);
        // The badge count is followed by a line break in the tab's visible text, hence "1\n".
        waitFor("ticket badge", () -> TestSupport.visibleText(support).contains("1\n"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("پاسخ داده شد"));
        waitFor("news and events badges", () -> "12".equals(badge(a, R.id.main_activity_menu_news)) && "5".equals(badge(a, R.id.main_activity_menu_events)));
        waitFor("update snackbar", () -> TestSupport.visibleText(a.findViewById(R.id.main_container_coordinator)).contains("نرم‌افزار شما بروز نیست."));
    }

    // ------------------------------------------------------------------ options menu

    private static String param1(Fragment f) {
        // param1 tells list flavours apart: "" for news, "EVENTS" for events, a course id or ""
        // for the archive.
        return f.getArguments().getString("param1");
    }

    @Test
    public void optionsMenuOpensNewsEventsAndProfile() {
        MainActivity a = start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.main_activity_menu_news));
        waitFor("news list", () -> shown(a) instanceof NewsListFragment && "".equals(param1(shown(a))));
        assertTrue(shadowOf(a).clickMenuItem(R.id.main_activity_menu_events));
        waitFor("events list", () -> shown(a) instanceof NewsListFragment && "EVENTS".equals(param1(shown(a))));
        // Profile starts SettingsActivity instead of showing a fragment, so the started intent is
        // checked.
        shadowOf(a).clickMenuItem(R.id.main_activity_menu_profile);
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ back

    @Test
    public void backPopsAScreenThenAsksForARatingUntilRated() {
        TestSupport.videoSeen();
        MainActivity a = start();
        // Opens Support so that the first Back has a screen to pop.
        click(a.bottomBar.getChildAt(1));
        waitFor("support", () -> shown(a) instanceof SupportFragment);
        a.onBackPressed();
        waitFor("home again", () -> shown(a) instanceof HomeFragment);
        assertFalse(a.isFinishing());
        // Back on Home shows the rating dialog instead of finishing while the app is not rated.
        a.onBackPressed();
        waitFor("rating dialog", () -> supportDialog() != null && dialogText(supportDialog()).contains("نظرسنجی"));
        assertFalse(a.isFinishing());
        supportDialog().dismiss();
        // Once rated_app holds "done", Back on Home finishes the activity.
        AppConfig.activeDatabase.putValue("rated_app", "done");
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // ------------------------------------------------------------------ launch targets

    @Test
    public void launchTargetsOpenTheirScreens() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // Each row holds the intent, the expected fragment class and the expected param1, or null
        // to skip the argument check; an archive target without a course id gives "".
        Object[][] cases = {
                {new Intent(app, MainActivity.class).putExtra("target", "archive").putExtra("archive_course_id", 1213001), ArchiveFragment.class, "1213001"},
                {new Intent(app, MainActivity.class).putExtra("target", "archive"), ArchiveFragment.class, ""},
                {new Intent(app, MainActivity.class).putExtra("target", "support"), SupportFragment.class, null},
                {new Intent(app, MainActivity.class).putExtra("target", "news_list"), NewsListFragment.class, ""},
                {new Intent(app, MainActivity.class).putExtra("target", "events_list"), NewsListFragment.class, "EVENTS"},
                {new Intent(Intent.ACTION_VIEW, Uri.parse("soalatpnu://app/Credits/")), CreditsFragment.class, null},
                {new Intent(Intent.ACTION_VIEW, Uri.parse("soalatpnu://app/Archive/")), ArchiveFragment.class, ""},
        };
        for (Object[] c : cases) {
            // A new activity is built for each row, so earlier rows do not affect later ones.
            MainActivity a = start((Intent) c[0]);
            waitFor(c[0] + " opens " + c[1], () -> ((Class<?>) c[1]).isInstance(shown(a))
                    && (c[2] == null || c[2].equals(param1(shown(a)))));
        }
    }
    // ------------------------------------------------------------------ push token and notification taps

    @Test
    public void coldStartSendsThePushTokenWithTheUsersIds() throws Exception {
        // The Firebase app must exist before FirebaseInstanceId can give a token.
        com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); // as the manifest's init provider does
        AppConfig.selectedCourseName = null; // a cold start: the login is only in the database
        AppConfig.selectedCourseTitle = null;
        start();
        // Built exactly like the request body, because the cached answer is looked up by service,
        // method and these same parameters.
        JSONObject sent = new JSONObject().put("app_id", ids[0]).put("rand", ids[1])
                .put("token", com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken());
        waitFor("token accepted", () -> new JSONObject(AppConfig.activeDatabase.getCachedValue("Firebase", "updateToken", sent)).getString("status").equals("success"));
    }

    @Test
    public void notificationTappedWhileOpenRoutesToo() {
        org.robolectric.android.controller.ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Saving state before stop follows the platform order for going to the background.
        c.pause().saveInstanceState(new android.os.Bundle()).stop(); // in the background, as when a notification is tapped
        // newIntent delivers the support target to the existing activity, and restart, start and
        // resume bring it back to the front.
        c.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("target", "support"));
        c.restart().start().resume();
        waitFor("support", () -> shown(c.get()) instanceof SupportFragment);
    }

    // ------------------------------------------------------------------ cell number dialogs

    /** A user without a cell number starts and sends one in the first dialog: {that dialog, the code dialog}. */
    private android.app.AlertDialog[] sendCellInTheDialog() {
        // The user is created with a null cell, which makes start ask for a number.
        ids = server.createUser(null, "کاربر بدون شماره");
        AppConfig.activeDatabase.putValue("userId", ids[0]);
        AppConfig.activeDatabase.putValue("userRand", ids[1]);
        start();
        waitFor("cell dialog", () -> frameworkDialog() != null);
        android.app.AlertDialog d1 = frameworkDialog();
        ((TextView) d1.findViewById(R.id.input_login_cell)).setText("09357654321");
        // The positive button sends the number; the code dialog is a separate dialog, so the wait
        // checks that it differs from d1.
        click(d1.getButton(Dialog.BUTTON_POSITIVE));
        waitFor("code dialog", () -> frameworkDialog() != null && frameworkDialog() != d1);
        android.app.AlertDialog d2 = frameworkDialog();
        return new android.app.AlertDialog[]{d1, d2};
    }

    @Test
    public void userWithoutCellConfirmsItInTheDialogs() throws Exception {
        android.app.AlertDialog d2 = sendCellInTheDialog()[1];
        ((TextView) d2.findViewById(R.id.input_login_vnum)).setText(server.smsCode("09357654321"));
        click(d2.getButton(Dialog.BUTTON_POSITIVE));
        waitFor("cell saved", () -> "09357654321".equals(AppConfig.activeDatabase.getValue("UserCell")));
        assertFalse(d2.isShowing());
        JSONObject settings = new JSONObject(ApiClient.request(null, "AppV", "getGlobalSettings",
                new JSONObject().put("app_id", ids[0]).put("rand", ids[1])));
        // The server's settings must now hold k_cell_filled set to true for this user.
        assertTrue(settings.getJSONArray("result").toString().contains("{\"key\":\"k_cell_filled\",\"value\":\"true\"}"));
    }

    @Test
    public void changedNumberKeepsOnlyItsOwnResendCountdown() {
        android.app.AlertDialog[] d = sendCellInTheDialog();
        android.app.AlertDialog d1 = d[0], d2 = d[1];
        // Thirty seconds into the first number's resend countdown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        // The neutral button leaves the code dialog and returns to the number dialog.
        click(d2.getButton(Dialog.BUTTON_NEUTRAL)); // another number, halfway through the countdown
        ((TextView) d1.findViewById(R.id.input_login_cell)).setText("09351112233");
        click(d1.getButton(Dialog.BUTTON_POSITIVE));
        waitFor("code dialog again", () -> d2.isShowing());
        // This is 61 seconds after the first send but only 31 after the second, and resend must
        // still be disabled, so only the new number's countdown counts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertFalse("resend waits for the new number's countdown", d2.getButton(Dialog.BUTTON_NEGATIVE).isEnabled());
    }

    @Test
    public void debuggingUploadFirstLeavesTheSharedClientsTimeout() throws Exception {
        // The shared static client is set to null so that the next request has to build it.
        java.lang.reflect.Field shared = ApiClient.class.getDeclaredField("httpClient");
        shared.setAccessible(true);
        shared.set(null, null);
        // sendDebuggingData is the first request after the reset, so it is the one that builds the
        // shared client.
        ApiClient.request(null, "AppV", "sendDebuggingData", new JSONObject());
        // The shared client must keep a 60000 ms read timeout after being built by this upload.
        assertEquals(60000, ((okhttp3.OkHttpClient) shared.get(null)).readTimeoutMillis());
    }

    // ------------------------------------------------------------------ logout

    @Test
    public void logoutFromTheMenuClearsTheLoginAndShowsLoginActivity() {
        TestSupport.videoSeen();
        MainActivity a = start();
        // The home screen's view tagged "services" opens MenuFragment.
        click(shown(a).getView().findViewWithTag("services"));
        waitFor("menu", () -> shown(a) instanceof ir.selnerio.soalatpnuapp.fragments.MenuFragment);
        android.widget.GridView grid = a.findViewById(R.id.menu_holder);
        int pos = 0;
        while (!((ir.selnerio.soalatpnuapp.fragments.MenuFragment.MenuItem2) grid.getAdapter().getItem(pos)).key.equals("logout")) pos++;
        // performItemClick is given a null view, so the click is judged by position alone.
        grid.performItemClick(null, pos, pos);
        waitFor("logout dialog", () -> supportDialog() != null && dialogText(supportDialog()).contains("خروج از حساب"));
        // Confirming clears both stored ids, finishes the activity and starts LoginActivity.
        click(supportDialog().getButton(Dialog.BUTTON_POSITIVE));
        assertTrue(a.isFinishing());
        assertEquals("", AppConfig.activeDatabase.getValue("userId"));
        assertEquals("", AppConfig.activeDatabase.getValue("userRand"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Building LoginActivity from that intent checks it stays open on its welcome view.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.kabootar_welcome).getVisibility());
    }
}
