/*
 * The task's String result is one of two things: the saved file's path, or a message that starts
 * with "Error: ". onPostExecute tells them apart by that prefix. It installs only in the first
 * case. In the second it removes the file and shows a toast. A cancelled run returns null from the
 * read loop, so onCancelled runs instead of onPostExecute and also deletes the file. filePath is
 * the state shared between doInBackground and both cleanup paths.
 */
package ir.selnerio.soalatpnuapp;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK into filesDir/apk/ and hands it to the package installer.
 * execute(url) fetches the url with GET; execute(url, body, id) POSTs the form body, as
 * utils/DownloadTask does. The progress dialog, when given, is shown, kept up to date and
 * dismissed; cancel(true) stops the download and deletes the partial file.
 */
public class ApkDownloadTask extends AsyncTask<String, Integer, String> {
    private final Context context;
    private final ProgressDialog progressDialog;
    /**
     * Set only after the server answers 200. A failure before that point leaves it null, and
     * deletePartialFile then has nothing to remove.
     */
    private String filePath;

    public ApkDownloadTask(Context context, ProgressDialog progressDialog) {
        this.context = context;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPreExecute() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... inData) {
        HttpURLConnection c = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(inData[0]);
            c = (HttpURLConnection) url.openConnection();

            // A second, non-null argument is what switches the request to POST. With only a url,
            // the connection stays a GET. The body must be written before getResponseCode, because
            // that call sends the request.
            if (inData.length > 1 && inData[1] != null) {
                // Setup POST parameters
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is the body's byte count.
                c.setRequestProperty("Content-Length", Integer.toString(inData[1].getBytes().length));
                DataOutputStream wr = new DataOutputStream(c.getOutputStream());
                wr.writeBytes(inData[1]);
                wr.flush();
                wr.close();
            }

            int responseCode = c.getResponseCode();
            // Returns before any file is opened, so an update.apk left by an earlier run is not
            // touched on this path.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return "Error: Server returned HTTP " + responseCode + " " + c.getResponseMessage();
            }
            // This is -1 when the server gives no length. The check below then skips every
            // progress update, and the dialog keeps its initial mode.
            int totalSize = c.getContentLength();

            File folder = new File(context.getFilesDir(), "apk");
            folder.mkdirs();
            // The file name is fixed, so each download overwrites the previous one in the same
            // folder.
            filePath = new File(folder, "update.apk").getPath();
            input = c.getInputStream();
            output = new FileOutputStream(filePath);

            byte[] buf = new byte[4096];
            int len;
            long total = 0;
            while ((len = input.read(buf)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    // The finally block still closes both streams and disconnects. AsyncTask then
                    // routes to onCancelled, which deletes the partial file.
                    return null;
                }
                total += len;
                if (totalSize > 0)
                    publishProgress((int) (total * 100 / totalSize));
                output.write(buf, 0, len);
            }
            return filePath;
        } catch (Exception e) {
            // Any failure is folded into an "Error: " result, including a malformed url or a
            // missing filesDir write. onPostExecute treats that result the same way as an HTTP
            // error.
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

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressDialog != null) {
            // The first update switches the dialog to a determinate 0–100 bar.
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // In this case nothing is installed. Any bytes already written are removed first.
        if (result == null || result.startsWith("Error: ")) {
            deletePartialFile();
            Toast.makeText(context, "سوالات پی‌ان‌یو:\nخطا در دریافت فایل. لطفا مجددا امتحان کنید.", Toast.LENGTH_LONG).show();
            return;
        }
        File file = new File(result);
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= 24)
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed when context is not an Activity. GRANT_READ_URI_PERMISSION lets the
        // installer open the FileProvider Uri.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "سوالات پی‌ان‌یو:\nبرنامه‌ای برای نصب فایل یافت نشد.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        deletePartialFile();
    }

    private void deletePartialFile() {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
