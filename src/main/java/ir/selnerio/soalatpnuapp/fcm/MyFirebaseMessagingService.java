/*
 * Turns incoming Firebase data messages that carry a "notification" JSON object into a system
 * notification. It registers the channels on Android O and later, parses title, body and summary,
 * and builds the notification with defaults. Optional data keys then override those defaults:
 * "lines", "intent", "noti_id" and "light". Messages with no data, or no "notification" key, post
 * nothing.
 */
package ir.selnerio.soalatpnuapp.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.selnerio.soalatpnuapp.MainActivity;
import ir.selnerio.soalatpnuapp.R;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    final String TAG = "FIREBASE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs on every message; re-creating a channel with an existing ID does not reset it. Only
        // CH_NEWS is used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chNews = new NotificationChannel("CH_NEWS", "News", NotificationManager.IMPORTANCE_HIGH);
            chNews.setDescription("Notifies about important news");

            NotificationChannel chTickets = new NotificationChannel("CH_TICKETS", "Tickets", NotificationManager.IMPORTANCE_HIGH);
            chTickets.setDescription("Notifies about ticket replies");

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(chNews);
                notificationManager.createNotificationChannel(chTickets);
            }
        }

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);
            if (data.containsKey("notification")){
                // Title and Body are required
                String title, text, summary;
                // A missing title or body throws and drops the message; summary falls back to the
                // body.
                try {
                    JSONObject notiObj = new JSONObject(data.get("notification"));
                    title = notiObj.getString("title");
                    text = notiObj.getString("body");
                    summary = (notiObj.has("summary") ? notiObj.getString("summary") : text);
                } catch (JSONException e) {
                    return;
                }

                NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (notificationManager == null) return;
                // Stays -1 when noti_id is missing or not an integer, so all such notifications
                // share one ID and replace each other.
                int notiId = -1;
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

                // Defaults: a blue light 2000 ms on and 100 ms off, and no auto-cancel, so tapping
                // does not remove the notification.
                Notification.Builder builder = new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.small_icon)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setLights(Color.argb(100, 27, 143, 224), 2000, 100)
                        .setAutoCancel(false);

                // Example: lines '["a","b"]' adds two inbox lines. On bad JSON, lines added before
                // the error stay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_HIGH);

                    Notification.InboxStyle style = new Notification.InboxStyle(builder);
                    style.setBigContentTitle(title);
                    style.setSummaryText(summary);
                    if (data.size() > 0 && data.containsKey("lines")) {
                        try {
                            JSONArray linesArray = new JSONArray(data.get("lines"));
                            for(int i = 0; i < linesArray.length(); ++i) {
                                style.addLine(linesArray.getString(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    builder.setStyle(style);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                    builder.setGroup("CH_NEWS");
                    builder.setGroupSummary(true);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    builder.setChannelId("CH_NEWS");
                }

                if (data.size() > 0){
                    if (data.containsKey("intent")){
                        // Every key of the "intent" JSON becomes a string extra for MainActivity;
                        // for example {"page":"news"} gives extra page="news". Without noti_id the
                        // request code is the hash of "null".
                        Intent intent = new Intent(this, MainActivity.class);
                        try {
                            JSONObject intentExtra = new JSONObject(data.get("intent"));
                            for(Iterator<String> iter = intentExtra.keys(); iter.hasNext();) {
                                String key = iter.next();
                                intent.putExtra(key, intentExtra.getString(key));
                            }
                            // One request code per noti_id, so each notification keeps its own tap.
                            builder.setContentIntent(PendingIntent.getActivity(this,String.valueOf(data.get("noti_id")).hashCode(),intent,PendingIntent.FLAG_CANCEL_CURRENT));
                        } catch (JSONException e) {
                            Log.w(TAG, "Unable to set intent data");
                            e.printStackTrace();
                        }
                    }

                    if (data.containsKey("noti_id")){
                        try{
                            notiId = Integer.parseInt(data.get("noti_id"));
                        } catch (Exception e){
                            Log.w(TAG, "Unable to parse notification id");
                            e.printStackTrace();
                        }
                    }

                    if (data.containsKey("light")){
                        try {
                            // All six ints (a, r, g, b, onms, offms) must be present; one missing
                            // key throws before setLights, keeping the default light.
                            JSONObject lightObj = new JSONObject(data.get("light"));
                            builder.setLights(Color.argb(lightObj.getInt("a"),lightObj.getInt("r"),lightObj.getInt("g"),lightObj.getInt("b")), lightObj.getInt("onms"), lightObj.getInt("offms"));
                        } catch (JSONException e) {
                            Log.w(TAG, "Unable to set light settings, using defaults");
                            e.printStackTrace();
                        }
                    }
                }

                // Vibrates only in vibrate ringer mode: no delay, 300 ms on, 150 ms off, 150 ms
                // on.
                if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) builder.setVibrate(new long[]{0L, 300L,150L,150L});
                builder.setSound(Uri.parse("android.resource://ir.selnerio.soalatpnuapp/raw/notification"));

                // API levels above Jelly Bean use build(); Jelly Bean and older use
                // getNotification.
                notificationManager.notify(notiId, Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification());
            }
        }
    }
}
