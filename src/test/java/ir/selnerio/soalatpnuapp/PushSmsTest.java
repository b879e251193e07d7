/*
 * Robolectric tests for incoming push messages, push token refresh and the SMS verification code,
 * each run against a local backend server started in setUp. Push tests hand a RemoteMessage built
 * from a Bundle straight to MyFirebaseMessagingService, then read the posted notification and its
 * tap intent from the notification manager's shadow. The SMS test walks LoginActivity to code
 * entry and broadcasts SMS_RECEIVED with a PDU from deliverPdu whose text holds the code the
 * server sent.
 */
package ir.selnerio.soalatpnuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ir.selnerio.soalatpnuapp.fcm.MyFirebaseInstanceIDService;
import ir.selnerio.soalatpnuapp.fcm.MyFirebaseMessagingService;
import ir.selnerio.soalatpnuapp.fragments.ArchiveFragment;

/** Push messages, the push token and the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class PushSmsTest {
    /**
     * The application whose notification manager, broadcasts and started activities the tests
     * inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void pushNotificationOpensArchiveOfItsCourse() {
        TestSupport.signIn("09121234567");
        Bundle data = new Bundle();
        // A message from the NEWS topic must land on the CH_NEWS channel, and that channel must
        // exist.
        data.putString("from", "/topics/NEWS");
        data.putString("notification", "{\"title\":\"بسته جدید\",\"body\":\"سوالات اضافه شد\",\"summary\":\"خلاصه\"}");
        data.putString("intent", "{\"target\":\"archive\",\"archive_course_id\":1213001}");
        // noti_id becomes the notification's id, which is why getNotification(7) finds it.
        data.putString("noti_id", "7");
        data.putString("lines", "[\"خط اول\",\"خط دوم\"]");
        data.putString("light", "{\"a\":100,\"r\":1,\"g\":2,\"b\":3,\"onms\":500,\"offms\":500}");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("CH_NEWS", n.getChannelId());
        assertTrue(nm.getNotificationChannel("CH_NEWS") != null);
        assertEquals("بسته جدید", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("خلاصه", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        // The saved intent is what the PendingIntent fires on a tap; building MainActivity with it
        // reproduces that tap.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TestSupport.waitFor("archive fragment", () -> TestSupport.shown(main) instanceof ArchiveFragment);
        Fragment shown = TestSupport.shown(main);
        assertEquals("1213001", shown.getArguments().getString("param1"));
    }

    /** Each push notification keeps its own tap: the next one must not cancel it. */
    @Test
    public void olderNotificationStillOpensItsOwnTarget() throws Exception {
        // The second push is posted after the first, so a tap that reached news_list here would
        // mean the second replaced the first's intent.
        push("1", "{\"target\":\"support\"}");
        push("2", "{\"target\":\"news_list\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getNotification(1).contentIntent.send();
        assertEquals("support", shadowOf(app).getNextStartedActivity().getStringExtra("target"));
    }

    private static void push(String notiId, String intent) {
        Bundle data = new Bundle();
        data.putString("notification", "{\"title\":\"t\",\"body\":\"b\"}");
        data.putString("intent", intent);
        data.putString("noti_id", notiId);
        // A minimal push with only notification, intent and noti_id; no from, lines or light.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void tokenRefreshSendsTokenOnlyWhenSignedIn() {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // The first refresh runs while signed out; the start ids 1 and 2 tell the two commands
        // apart.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 1);
        String[] ids = TestSupport.signIn("09121234567");
        Robolectric.buildService(MyFirebaseInstanceIDService.class, refresh).create().startCommand(0, 2);
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        // The token the server holds for this app id must equal the device's current token.
        TestSupport.waitFor("token stored", () -> token.equals(TestSupport.server.token(ids[0])));
        // The refresh while signed out sent nothing.
        assertEquals(1, TestSupport.server.tokenUpdates());
    }

    @Test
    public void smsCodeFillsVerificationAndVerifies() {
        // Granted before LoginActivity is built, so any check made at start sees the permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = login.findViewById(R.id.login_container_frame);
        // Welcome leads to cell entry, and btn_login sends the cell so that the server issues a
        // code.
        root.findViewById(R.id.btn_welcome).performClick();
        ((TextView) root.findViewById(R.id.input_login_cell)).setText("09351112233");
        root.findViewById(R.id.btn_login).performClick();
        View verifyBox = root.findViewById(R.id.kabootar_verify_box);
        TestSupport.waitFor("code entry", () -> verifyBox.getVisibility() == View.VISIBLE);

        String code = TestSupport.server.smsCode("09351112233");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra holds one byte array per message part; the text puts the code on the line
        // after the Persian heading.
        sms.putExtra("pdus", new Object[]{deliverPdu("+985000123", "کد تایید سوالات پی ان یو:\n" + code)});
        app.sendBroadcast(sms);
        // Verification completes from the broadcast alone, with no button pressed, and the code
        // field must hold the same code.
        TestSupport.waitFor("verified", () -> root.findViewById(R.id.kabootar_complete).getVisibility() == View.VISIBLE);
        assertEquals(code, ((TextView) root.findViewById(R.id.input_login_vnum)).getText().toString());
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, UCS-2 text) as a phone receives it. */
    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        // The length byte counts digits, not bytes: 9 for "+985000123".
        pdu.write(digits.length());
        // 0x91 is written when the sender had a leading plus, otherwise 0x81.
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        // Packs two digits per byte, the first in the low nibble: "985000123" gives 0x89, 0x05,
        // 0x00, 0x21 and 0xF3, where F pads the odd last digit.
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(hi << 4 | lo);
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        // The timestamp fills the seven bytes that follow the coding byte.
        byte[] time = {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}; // 2024-01-01 12:34:56 +0
        pdu.write(time, 0, time.length);
        // Big-endian UTF-16 gives two bytes per character; write keeps only the low eight bits of
        // the length, so the text must stay within 127 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }
}
