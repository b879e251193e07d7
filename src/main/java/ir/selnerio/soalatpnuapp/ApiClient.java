/*
 * Sends form-encoded POST calls to the app's service.php endpoint and returns the reply body as a
 * string, or "" on a cache miss, when offline or on any failure. The overloads fill in defaults
 * and all end in the eight-argument request. That method reads the cache if asked, otherwise shows
 * progress, checks connectivity, builds the URL and form body, blocks on the call, decodes the
 * body and caches good replies. One lazily built OkHttpClient and one ProgressDialog are shared by
 * every call.
 */
package ir.selnerio.soalatpnuapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;


import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Shared across calls and set only for LoginActivity or SettingsActivity; showProgress
     * replaces any dialog still open, and hideProgress dismisses it and clears the field.
     */
    private static ProgressDialog progressDialog;
    /**
     * Built on the first request and reused afterwards, so calls share its connection pool.
     */
    private static OkHttpClient httpClient;

    /**
     * Uses the question-bank host over HTTPS, shows error snackbars and never reads the cache.
     */
    public static String request (Context context, String module,
                           String action, JSONObject arguments) {
        return request(context, false, false, module, action, arguments, false);
    }
    public static String request (Context context, String module,
                                  String action, JSONObject arguments, boolean useCache) {
        return request(context, false, false, module, action, arguments, useCache);
    }
    /**
     * golestanApp picks the second host and hideErrors suppresses the no-internet snackbar; HTTPS
     * is kept.
     */
    public static String request (Context context, boolean golestanApp,
                           boolean hideErrors, String module,
                           String action, JSONObject arguments, boolean useCache) {
        return request(context, golestanApp, hideErrors, module, action, arguments, useCache, false);
    }
    /**
     * Every failure path returns "", so callers cannot tell a cache miss, lost connectivity and a
     * failed call apart.
     */
    public static String request (Context context, boolean golestanApp,
                           boolean hideErrors, String module,
                           String action, JSONObject arguments, boolean useCache, boolean downgrade) {
        // The shared client waits 60 seconds; only the debugging-data upload waits without a limit,
        // on a copy of it.
        int timeout = (action.equals("sendDebuggingData") ? 0 : 60);
        // The pool keeps up to 5 idle connections alive for 5 minutes.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                    .build();
        }
        // newBuilder gives a derived client that shares the pool of the shared client but has its
        // own timeouts, where 0 means no limit.
        OkHttpClient client = timeout == 60 ? httpClient : httpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
        // Serve the stored response instead of calling the server
        if (useCache) {
            String response = "";
            // Lookup errors are swallowed, so a failed lookup and a missing entry both give "".
            try {
                response = AppConfig.activeDatabase.getCachedValue(module, action, arguments);
            } catch (Exception ignored) {}
            if (response == null) response = "";
            return response;
        }

        // Progress is shown before the connectivity check, so each early return below must hide it
        // again.
        showProgress(context);

        // With a null context the connectivity check is skipped and the call goes ahead.
        if (context != null) {
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conManager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                hideProgress(context);
                if (!hideErrors) {
                    AppUtils.showNoInternetSnackbar(context);
                }
                return "";
            }
        }

        StringBuilder response = new StringBuilder();
        InputStream input = null;
        try {
            String host = golestanApp ? "studentportal.example" : "questionbank.example";
            boolean useHttps = !downgrade;
            // Debug mode swaps in AppConfig.serverHost, puts the second service under
            // /studentportal and forces plain HTTP even without downgrade.
            if (AppConfig.isDebugMode) {
                host = AppConfig.serverHost + (golestanApp ? "/studentportal" : "");
                useHttps = false;
            }
            String fullUrl = "http" + (useHttps ? "s":"") + "://" + host + "/service/service.php?module="+
                    module + "&request="+action;

            Request.Builder builder = new Request.Builder();
            Iterator<?> iterator = arguments.keys();
            FormBody.Builder bodyParts = new FormBody.Builder();
            // Each argument key becomes one form field; a key whose value cannot be read as a
            // string is left out.
            while (iterator.hasNext()){
                String key = (String)iterator.next();
                try {
                    bodyParts.add(key, arguments.getString(key));
                } catch (JSONException ignored) {}
            }
            builder.url(fullUrl).post(bodyParts.build());
            Request req = builder.build();
            Response res = null;
            try {
                // execute is synchronous, so the calling thread blocks until the reply arrives or
                // a timeout fires.
                res = client.newCall(req).execute();
            }catch (UnsatisfiedLinkError ignored){
            }
            input = res.body().byteStream();
            // Reads the body in 500-char chunks, decoding UTF-8, until read reports end of stream.
            char[] buffer = new char[500];
            Reader reader = new InputStreamReader(input, "UTF-8");
            int charRead = 0;
            while ((charRead = reader.read(buffer, 0, buffer.length)) > 0){
                response.append(new String(buffer, 0, charRead));
            }
            // Closing releases the connection once the body is read, and the status stays
            // readable. Search replies (Exam, doSearch) are never cached, even when successful.
            res.close();
            // Only a successful reply is cached; an error status's body is not served later.
            if (res.isSuccessful() && (!module.equals("Exam") || !action.equals("doSearch")))
                AppConfig.activeDatabase.putCachedValue(module, action, arguments, response.toString());
            // A success clears any no-internet snackbar left by an earlier failed call.
            AppUtils.dismissNoInternetSnackbar(context);
        } catch (Exception e) {
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {}
            }
            hideProgress(context);
            if (!hideErrors) {
                AppUtils.showNoInternetSnackbar(context);
            }
            return "";
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {}
            }
        }
        // Only the success path reaches here; the error paths have already hidden progress.
        hideProgress(context);
        return response.toString();
    }

    /**
     * Posts to the UI thread so it can be called from a worker thread. Contexts other than an
     * AppCompatActivity show nothing. Login and Settings get a modal dialog, and MainActivity
     * shows its progress_spinner.
     */
    private static void showProgress(final Context context) {
        if (context == null) return;
        if (context instanceof AppCompatActivity) {
            AppCompatActivity act = (AppCompatActivity) context;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (context instanceof LoginActivity ||
                                context instanceof SettingsActivity) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            progressDialog = new ProgressDialog(context);
                            progressDialog.setTitle("در حال بارگزاری");
                            progressDialog.setMessage("لطفا منتظر بمانید...");
                            progressDialog.show();
                        } else if (context instanceof MainActivity) {
                            ((MainActivity)context).findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ignored) {}
                }
            });
        }
    }
    /**
     * Mirrors showProgress on the UI thread. From the same background thread the show and hide
     * posts run in call order, so the indicator ends up hidden.
     */
    private static void hideProgress(final Context context) {
        if (context == null) return;
        if (context instanceof AppCompatActivity) {
            AppCompatActivity act = (AppCompatActivity) context;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (context instanceof LoginActivity ||
                                context instanceof SettingsActivity) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        } else if (context instanceof MainActivity) {
                            ((MainActivity)context).findViewById(R.id.progress_spinner).setVisibility(View.GONE);
                        }
                    } catch (Exception ignored) {}
                }
            });
        }
    }
}
