/*
 * Robolectric tests of LoginActivity's phone sign-in against the server that TestSupport starts;
 * that server is kept so the tests can read SMS codes and set up users. sendCell walks the welcome
 * and cell-number steps and returns on the code step. The tests then enter the server's code, or a
 * wrong one, and check where the flow goes. A new user is asked for a full name. A known user goes
 * straight to MainActivity. A number registered to another device is warned first, and leaving
 * mid-check must not crash. After a successful sign-in the stored userId and userRand match the
 * server's ids.
 */
package ir.selnerio.soalatpnuapp;

import static ir.selnerio.soalatpnuapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** Signing in by phone on LoginActivity's KabootarFragment. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The one cell number used by every test. It is the key for the server's SMS code and user
     * lookups.
     */
    private static final String CELL = "09121234567";
    private BackendServer server;
    private LoginActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Welcome step, then the cell number sent; returns once the code step shows. */
    private void sendCell() {
        // Each step shows its own box. The welcome box comes first, then the SMS box, then the
        // verify box.
        assertEquals(View.VISIBLE, view(R.id.kabootar_welcome).getVisibility());
        view(R.id.btn_welcome).performClick();
        assertEquals(View.VISIBLE, view(R.id.kabootar_send_sms_box).getVisibility());
        ((TextView) view(R.id.input_login_cell)).setText(CELL);
        view(R.id.btn_login).performClick();
        waitFor("the code step", () -> view(R.id.kabootar_verify_box).getVisibility() == View.VISIBLE);
    }

    @Test
    public void newUserSignsInByPhoneAndFullName() {
        sendCell();
        // The code step's label repeats the number the code was sent to.
        assertTrue(((TextView) view(R.id.lbl_enter_verification_code)).getText().toString().contains(CELL));
        ((TextView) view(R.id.input_login_vnum)).setText(server.smsCode(CELL));
        view(R.id.btn_login_verify).performClick();
        waitFor("the full-name step", () -> view(R.id.kabootar_complete).getVisibility() == View.VISIBLE);

        ((TextView) view(R.id.input_login_fullname)).setText("علی آزمایشی");
        view(R.id.btn_login_complete).performClick();
        waitFor("MainActivity started", () -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        // Drains any other started intents until MainActivity's. next stays null if MainActivity
        // was never started.
        while (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(activity).getNextStartedActivity();
        assertTrue("MainActivity started", next != null);
        String userId = AppConfig.activeDatabase.getValue("userId");
        String rand = AppConfig.activeDatabase.getValue("userRand");
        // Calls createUser again for the same cell and expects its ids to equal the stored ones.
        assertEquals(server.createUser(CELL, null)[0], userId);
        assertEquals(server.createUser(CELL, null)[1], rand);
    }

    @Test
    public void leavingBeforeTheCodeIsCheckedShowsNothing() throws Exception {
        server.createUser(CELL, "کاربر قدیمی");
        sendCell();
        ((TextView) view(R.id.input_login_vnum)).setText(server.smsCode(CELL));
        view(R.id.btn_login_verify).performClick();
        android.app.Instrumentation lifecycle = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Takes the activity through pause, stop and destroy by hand, right after the code was
        // sent for checking.
        lifecycle.callActivityOnPause(activity); // Back, while the code is being checked
        lifecycle.callActivityOnStop(activity);
        lifecycle.callActivityOnDestroy(activity);
        // The server's code for this cell is gone once it has been checked. After a short sleep,
        // idling the main looper runs any answer posted to the destroyed activity. The test passes
        // if nothing throws.
        waitFor("the code checked", 10000, () -> server.smsCode(CELL) == null);
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongCodeShowsTheServersError() {
        sendCell();
        String good = server.smsCode(CELL);
        ((TextView) view(R.id.input_login_vnum)).setText(good.equals("11111") ? "22222" : "11111");
        view(R.id.btn_login_verify).performClick();
        TextView error = (TextView) view(R.id.kabootar_login_error_message_2);
        waitFor("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("کد تایید وارد شده صحیح نیست.", error.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.kabootar_verify_box).getVisibility());
    }
    @Test
    public void numberUsedOnAnotherDeviceIsWarnedThenConfirmed() {
        String[] ids = server.createUser(CELL, "کاربر قدیمی");
        // Registers the existing user to another device id so that sign-in from this device is
        // warned.
        server.setUuid(ids[0], "another-phone");
        // The activity asks for phone state with request code 1 as soon as it is set up. Granting
        // it makes it ask for RECEIVE_SMS next.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        sendCell();
        ((TextView) view(R.id.input_login_vnum)).setText(server.smsCode(CELL));
        view(R.id.btn_login_verify).performClick();
        waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "اخطار".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The verify box stays visible behind the warning until the user confirms.
        assertEquals(View.VISIBLE, view(R.id.kabootar_verify_box).getVisibility());

        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("MainActivity started", () -> activity.isFinishing());
        assertEquals(ids[0], AppConfig.activeDatabase.getValue("userId"));
        assertTrue(AppConfig.downloadFolder.length() > 0);
        // After confirming, the device id the server records for the user is
        // AppConfig.downloadFolder, which must not be empty.
        assertEquals(AppConfig.downloadFolder, server.uuid(ids[0]));
    }

    @Test
    public void knownUserGoesStraightToTheMainScreen() {
        String[] ids = server.createUser(CELL, "کاربر قدیمی");
        sendCell();
        ((TextView) view(R.id.input_login_vnum)).setText(server.smsCode(CELL));
        view(R.id.btn_login_verify).performClick();
        waitFor("MainActivity started", () -> activity.isFinishing());
        assertEquals(View.GONE, view(R.id.kabootar_complete).getVisibility());
        assertEquals(ids[0], AppConfig.activeDatabase.getValue("userId"));
        assertEquals(ids[1], AppConfig.activeDatabase.getValue("userRand"));

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a login already stored, a new LoginActivity finishes at once and starts
        // MainActivity.
        assertTrue("a stored login skips the sign-in", again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
