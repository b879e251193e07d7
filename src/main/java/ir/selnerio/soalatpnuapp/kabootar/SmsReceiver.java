/*
 * Receives incoming SMS broadcasts and passes the sender and body of each message part to one
 * listener set through setListener. The listener is static, so every receiver instance shares it,
 * and it stays set until replaced. Broadcasts that arrive while it is null are dropped.
 */
package ir.selnerio.soalatpnuapp.kabootar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    public interface SmsListener {
        void onMessage(String from, String msgBody);
    }

    private static SmsListener listener;

    public static void setListener(SmsListener l) {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle intentExtras = intent.getExtras();
        // Each PDU in the pdus extra becomes one SmsMessage, so a message split into several parts
        // reaches the listener once per part.
        Object[] sms = (Object[]) intentExtras.get("pdus");
        for (int i = 0; i < sms.length; ++i) {
            SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) sms[i]);

            String phone = smsMessage.getDisplayOriginatingAddress();
            String msgBody = smsMessage.getMessageBody();
            if (listener != null) {
                listener.onMessage(phone, msgBody);
            }
        }
    }

    public interface SmsTextListener {
        void onText(String msgBody);
    }


}
