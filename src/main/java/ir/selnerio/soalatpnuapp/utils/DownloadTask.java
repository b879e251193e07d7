/*
 * Base class for downloads that POST a form body to a URL, stream the response into a file chosen
 * by the subclass, and show progress on a ProgressBar and in a system notification. execute takes
 * the URL, the form body and any further strings. doDownload returns the filePath field, null when
 * cancelled, or text starting with Error: on failure. onPostExecute passes that result to
 * finishDownload, which reports errors or hands success to onDownloadMessage. Both that path and
 * onCancelled remove the task's entry from the AppConfig map for its edition.
 */
package ir.selnerio.soalatpnuapp.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.MainActivity;
import ir.selnerio.soalatpnuapp.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Raw AsyncTask, so parameters, progress and results travel as Object and are cast back in the
 * overrides.
 */
public abstract class DownloadTask extends AsyncTask {

    /**
     * Static, so one ListView is shared by all download tasks.
     */
    protected static ListView listView;
    protected String filePath;
    protected boolean isPrintEdition;
    protected ProgressBar progressBar;
    protected Context context;
    protected NotificationManager notificationManager;
    /**
     * Starts at -1 so that the first published value, even 0, refreshes the bar and the
     * notification.
     */
    protected int lastProgress = -1;
    protected int notificationId = -4;
    protected int baseNotificationId = -4;
    protected String downloadUrl;

    protected NotificationCompat.Builder notificationBuilder;

    public static void setListView(ListView lv) {
        listView = lv;
    }

    /**
     * Also makes the bar visible and sets its range to 100, matching the percentages published by
     * doDownload.
     */
    public void setProgressBar(ProgressBar pb) {
        progressBar = pb;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
    }

    /**
     * Called by finishDownload with any non-null result that does not start with Error:.
     */
    protected abstract void onDownloadMessage(String res);

    /**
     * Receives the same strings as doDownload and returns the path of the file to write.
     */
    protected abstract String resolveOutputPath(String... in);

    /**
     * The progress bar must already sit in its row layout. The notification title is read from the
     * fourth child of the bar's grandparent, which is cast to TextView.
     */
    public DownloadTask(Context applicationContext, ProgressBar progressBar, int nId, boolean pe) {
        context = applicationContext;
        isPrintEdition = pe;
        this.progressBar = progressBar;
        baseNotificationId = nId;
        // The sign of the id marks the edition. For example, nId 12 gives notification id -12 for
        // the print edition and 12 otherwise, while the AppConfig task maps are keyed by the
        // absolute value "12".
        notificationId = nId * (isPrintEdition ? -1 : 1);

        // show our progress in the notification bar
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(context);

        Intent notifIntent = new Intent(applicationContext, MainActivity.class);
        // Tapping the notification opens MainActivity with target set to archive.
        notifIntent.putExtra("target", "archive");
        PendingIntent pIntent = PendingIntent.getActivity(
                applicationContext,
                notificationId, // one per download, so a later one does not cancel it
                notifIntent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        notificationBuilder.setContentTitle((isPrintEdition ? "نسخه چاپی " : "") + ((TextView) ((ViewGroup) progressBar.getParent().getParent()).getChildAt(3)).getText())
                .setContentText("در حال دریافت...").setSmallIcon(R.mipmap.small_icon)
                .setContentIntent(pIntent)
                .setAutoCancel(true);

        // Notification channels exist only from Android O onward. Creating a channel whose id
        // already exists leaves it unchanged, so building many tasks is harmless, and the builder
        // is bound to that id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("CH_DOWNLOAD", "Downloads", importance);
            channel.setDescription("Notifies about download progress");

            try {
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            notificationBuilder.setChannelId("CH_DOWNLOAD");
        }
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        updateProgress((Integer[]) progress);
    }

    protected void updateProgress(Integer... progress) {
        super.onProgressUpdate(progress);
        try {
            // The bar is redrawn and the notification reposted only when the percent changes.
            // Because the percent only rises from 0 to 100, a download posts at most 101 updates.
            if (progress[0] != lastProgress) {

                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress[0]);
                progressBar.invalidate();

                // show progress with percentage
                notificationBuilder.setProgress(100, progress[0], false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
            progressBar.setProgress(progress[0]);
        } catch (Exception e) {
        }
        lastProgress = progress[0];
    }

    /**
     * inData[0] is the URL and inData[1] the URL-encoded form body, and the whole array also goes
     * to resolveOutputPath.
     */
    protected String doDownload(String... inData) {

        HttpURLConnection c = null;
        int totalSize;
        InputStream input = null;
        OutputStream output = null;
        // Cleared at the start of each run; the cleanup in onCancelled deletes a file only when
        // this is non-null.
        filePath = null;
        try {

            URL url = new URL(inData[0]);

            c = (HttpURLConnection) url.openConnection();

            // Setup POST parameters
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", "" + Integer.toString(inData[1].getBytes().length));
            c.setRequestProperty("Content-Language", "en-US");

            // push parameters
            DataOutputStream wr = new DataOutputStream(c.getOutputStream());
            wr.writeBytes(inData[1]);
            wr.flush();
            wr.close();

            c.connect();

            int responseCode = c.getResponseCode();
            responseCode = c.getResponseCode();

            // expect HTTP 200 OK
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // A non-200 answer comes back as an Error: string, which finishDownload recognises
                // by that prefix.
                return "Error: Server returned HTTP " + responseCode + " "
                        + c.getResponseMessage();
            }

            // determine file size
            totalSize = c.getContentLength();

            // continue receiving file content
            input = c.getInputStream();
            // The output file is opened only after a 200 response, so an HTTP error creates no
            // file here.
            output = new FileOutputStream(resolveOutputPath(inData));

            byte buf[] = new byte[4096];
            int len;
            long total = 0;

            while ((len = input.read(buf)) != -1) {

                // allow canceling
                if (isCancelled()) {
                    // A cancel returns null. The finally block still closes both streams and
                    // disconnects, and AsyncTask then calls onCancelled instead of onPostExecute.
                    input.close();
                    return null;
                }

                // The percent is computed in long before the cast; for example, 2048 of 8192 bytes
                // gives 2048*100/8192 = 25. When the server sends no length, getContentLength is
                // -1, so no progress is published and the bar stays indeterminate.
                total += len;

                // publishing the progress...
                if (totalSize > 0)
                    publishProgress(new Integer[]{(int) (total * 100 / totalSize)});
                output.write(buf, 0, len);
            }

            // successfully finished
            return filePath;
        } catch (Exception e) {
            // Any exception, including a failure to open the output file, is returned as an Error:
            // string instead of being thrown.
            return "Error: " + e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (c != null)
                c.disconnect();
        }
    }

    protected void finishDownload(String result) {

        progressBar.setVisibility(View.GONE);
        progressBar.invalidate();

        // Errors are detected by the 7-character prefix "Error: ", including its trailing space.
        if (result != null && result.substring(0, 7).equals("Error: ")) {
            Toast.makeText(context, "سوالات پی‌ان‌یو:\nخطا در دریافت فایل. لطفا مجددا امتحان کنید.", Toast.LENGTH_LONG).show();
            notificationBuilder.setContentText("خطا در فایل دریافتی.")
                    .setProgress(0, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
            // filePath may be null if the failure came before it was set; new File(null) then
            // throws NullPointerException, which this catch absorbs.
            try {
                // delete invalid file
                File fff = new File(filePath);
                if (fff.exists()) {
                    fff.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A null result produces no message.
            if (result != null)
                onDownloadMessage(result);
        }

        // The task map is chosen by edition and keyed by the absolute notification id, so print
        // and regular downloads of one item are tracked separately.
        if (isPrintEdition && AppConfig.pdfTasks.containsKey(Integer.toString(Math.abs(notificationId)))) {

            AppConfig.pdfTasks.remove(Integer.toString(Math.abs(notificationId)));
        } else if (!isPrintEdition && AppConfig.archiveTasks.containsKey(Integer.toString(Math.abs(notificationId)))) {

            AppConfig.archiveTasks.remove(Integer.toString(Math.abs(notificationId)));
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return doDownload(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onCancelled() {

        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            // INVISIBLE rather than GONE, so the bar's row keeps its space in the layout.
            progressBar.setVisibility(View.INVISIBLE);
        }

        notificationManager.cancel(notificationId);

        if (filePath != null) {
            // delete incomplete file
            File fff = new File(filePath);
            if (fff.exists()) {
                fff.delete();
            }
        }

        if (isPrintEdition && AppConfig.pdfTasks.containsKey(Integer.toString(Math.abs(notificationId)))) {

            AppConfig.pdfTasks.remove(Integer.toString(Math.abs(notificationId)));
        } else if (!isPrintEdition && AppConfig.archiveTasks.containsKey(Integer.toString(Math.abs(notificationId)))) {

            AppConfig.archiveTasks.remove(Integer.toString(Math.abs(notificationId)));
        }

        Toast.makeText(context, "سوالات پی‌ان‌یو:\nشما از دانلود بسته منصرف شدید", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(Object data) {
        String inData = (String) data;
        finishDownload(inData);
    }

    /**
     * Before any bytes arrive, the bar and the notification are indeterminate; the first published
     * percent switches both to percent mode in updateProgress.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);

        // show progress with percentage
        notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(notificationId, notificationBuilder.build());

        // The waiting toast appears only when a network is reported, but the download is started
        // either way.
        if (AppUtils.isNetworkAvailable(context)) {
            Toast.makeText(
                    context,
                    "سوالات پی‌ان‌یو:\n" + context.getResources().getText(R.string.please_wait_while_downloading),
                    Toast.LENGTH_LONG)
                    .show();

        }
    }
}
