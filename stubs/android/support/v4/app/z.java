// Shim: short library name android.support.v4.app.z = real android.support.v4.app.NotificationCompat (served library support-compat 28.0.0); only its Builder (c) is used.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class z {

    private z() {
    }

    /** Short name z.c = NotificationCompat.Builder. */
    public static class c extends NotificationCompat.Builder {

        @SuppressWarnings("deprecation")
        public c(Context context) {
            super(context);
        }

        /** setContentTitle(CharSequence) */
        public c a(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        /** setContentText(CharSequence) */
        public c b(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** setSmallIcon(int) */
        public c a(int icon) {
            setSmallIcon(icon);
            return this;
        }

        /** setContentIntent(PendingIntent) */
        public c a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** setAutoCancel(boolean) */
        public c a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        /** setProgress(int, int, boolean) */
        public c a(int max, int progress, boolean indeterminate) {
            setProgress(max, progress, indeterminate);
            return this;
        }

        /** setChannelId(String) */
        public c a(String channelId) {
            setChannelId(channelId);
            return this;
        }

        /** build() */
        public Notification a() {
            return build();
        }
    }
}
