/*
 * Shows the installed app version next to the latest one the server offers, and lets the user
 * download the newer build. When the host activity is created, checkForUpdate reads the installed
 * version on a background thread and fills the version list with a placeholder. It then posts the
 * version code through ApiClient and, back on the UI thread, either hides the update panel or
 * shows the change log and new version name. The update button starts an ApkDownloadTask with a
 * cancellable progress dialog, and cancelling the dialog cancels the task.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.ApkDownloadTask;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.R;

public class UpdateFragment
        extends Fragment {

    /**
     * Attaches an empty argument bundle, so getArguments() on the new fragment returns a non-null
     * Bundle.
     */
    public static UpdateFragment newInstance(String param1, String param2) {
        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private UpdateHost listener;
    /**
     * Dialog for the current APK download; each button press replaces it with a new one, so this
     * field only refers to the latest dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * The version lookup and network request run off the UI thread, and each view change is posted
     * back with runOnUiThread because views may only be touched from the main thread.
     */
    private void checkForUpdate() {

        // The activity is captured here on the UI thread, so the worker uses one fixed reference
        // for package lookups and for posting the result.
        final Activity activity = getActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String currentVersion;

                    // If versionName cannot be read, the displayed current version falls back to
                    // an empty string. The versionCode lookup below is separate, and its failure
                    // aborts the whole check through the outer catch.
                    try {
                        currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    } catch (Exception e) {
                        currentVersion = "";
                        e.printStackTrace();
                    }

                    // Copied into a final local so the anonymous Runnables can capture it.
                    final String cversion = currentVersion;

                    // getActivity() is checked again because the fragment may have detached by the
                    // time the worker runs. Until the server answers, the new-version row shows a
                    // placeholder.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showVersionInfo(cversion, "...");
                            }
                        });
                    }

                    // The request body carries the integer versionCode under the key code, not the
                    // versionName shown to the user.
                    JSONObject in = new JSONObject();
                    in.put(
                            "code",
                            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);

                    // Synchronous call on this worker thread; its returned text is parsed as JSON
                    // below.
                    String response = ApiClient.request(activity, "App", "newVersionCheck", in);

                    Log.v("RESRES", response);
                    // Escape raw newlines so the response parses
                    final JSONObject responseJson = new JSONObject(response.replace("\n", "\\n"));

                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Only two status values change the screen. up_to_date hides the
                                // update panel and shows the current version in both rows, while
                                // success shows the panel. Any other status leaves the placeholder
                                // row in place.
                                if (responseJson.getString("status").equals("up_to_date")) {

                                    // Hide update data
                                    activity.findViewById(R.id.updateData).setVisibility(View.GONE);

                                    showVersionInfo(cversion, cversion);

                                    ((TextView) activity.findViewById(R.id.updateStatus)).setText("نرم‌افزار شما به روز است");

                                } else if (responseJson.getString("status").equals("success")) {

                                    // result must contain features and name. A missing key throws
                                    // JSONException, which is caught below after any earlier view
                                    // changes have already been applied. Literal backslash-n
                                    // sequences in features are shown as double line breaks.
                                    JSONObject jData = responseJson.getJSONObject("result");

                                    // Show update data
                                    activity.findViewById(R.id.updateData).setVisibility(View.VISIBLE);
                                    ((TextView) activity.findViewById(R.id.updateStatus)).setText("");
                                    ((TextView) activity.findViewById(R.id.textViewChangeLogData)).setText(jData.getString("features").replace("\\n", "\n\n"));
                                    showVersionInfo(cversion, jData.getString("name"));

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Any failure in the request or in parsing is only printed, so the version
                    // list keeps whatever rows it already shows.
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * Row 0 holds the current version and row 1 the offered one, and each call builds a fresh
     * adapter. It returns early when the fragment has no view, which can happen if the worker's
     * result arrives after the view is destroyed.
     */
    private void showVersionInfo(String current, String newV) {
        String[] data = {current, newV};

        if (getView() == null)
            return;
        ListView lv = (ListView) getView().findViewById(R.id.update_info_list);
        ListAdapter adapter = new VersionAdapter(getContext(),
                android.R.layout.simple_list_item_2,
                data) {
            // Each row gets MATCH_PARENT width through AbsListView.LayoutParams, the params type a
            // ListView uses for its children.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the item view from the base adapter
                View view = super.getView(position, convertView, parent);

                // Set the width of Layout Params
                ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(lp);

                // Return the view
                return view;
            }
        };
        lv.setAdapter(adapter);
        // Must follow setAdapter so the list height is computed from the rows just added.
        AppUtils.setListViewHeightBasedOnChildren(lv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_update, container, false);

        // Handle update button clicks
        Button btnUpdate = (Button) fragmentView.findViewById(R.id.btnUpdateApplication);

        // Each click builds a fresh dialog and a fresh download task, and the dialog is handed to
        // ApkDownloadTask.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // progress dialog
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("در حال دریافت");
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);

                final ApkDownloadTask task = new ApkDownloadTask(getActivity(), progressDialog);
                // Replaces the shorter message set above before the task is executed.
                progressDialog.setMessage("در حال دریافت نسخه جدید");
                progressDialog.setCanceledOnTouchOutside(false);
                // The task gets the download URL, a form body carrying the URL-encoded selected
                // course name as app_id, and the raw course name.
                task.execute("http://exam-bank.example/service/service.php?module=AppV&request=newVersionDownload", "app_id=" + URLEncoder.encode(AppConfig.selectedCourseName), AppConfig.selectedCourseName);

                // cancel download when the dialog is cancelled
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Outside touches are disabled above, so this runs on a back press or another
                    // explicit cancel. It shows a toast and cancels the task, allowing the running
                    // thread to be interrupted.
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        Toast.makeText(getActivity(), "سوالات پی‌ان‌یو:\nشما از دریافت نسخه جدید منصرف شدید.", Toast.LENGTH_LONG).show();
                        task.cancel(true);
                    }
                });

            }
        });

        // Fill notes
        LinearLayout holder = (LinearLayout) fragmentView.findViewById(R.id.update_notes_holder);
        // Notes tagged UPDATE are added into the holder layout.
        AppUtils.loadNotes(getContext(), holder, "UPDATE");

        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The update check starts here, once the host activity exists, because checkForUpdate reads
     * getActivity() right away.
     */
    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);

        checkForUpdate();
    }

    public interface UpdateHost {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to analytics on every resume, not only the first time it appears.
        AppUtils.sendAnalyticsScreen("دریافت نسخه‌های جدید نرم‌افزار");

    }
}
