/*
 * Builds the account settings screen from the settings preference XML, showing email, full name,
 * phone, user id and app version. The email and name entries start disabled. A background thread
 * asks the API for the user's info, and on a "success" status the UI thread fills and enables
 * them. The email entry then opens the email screen, and editing the name sends an update request
 * on another thread. onResume copies a stored "UserEmail" value into the email summary when one is
 * present.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.EmailAuthActivity;
import ir.selnerio.soalatpnuapp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment {
    private SettingsListener listener;

    public interface SettingsListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getPreferenceManager().findPreference("user_email").setEnabled(false);
        // These stay disabled until the account request succeeds, so they cannot be opened while
        // they show no data.
        getPreferenceManager().findPreference("user_fullname").setEnabled(false);

        // The network call runs off the UI thread, and all preference changes are posted back
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    // The request parameters take their values from these AppConfig fields exactly
                    // as they are.
                    params.put("app_id", AppConfig.selectedCourseName);
                    params.put("rand", AppConfig.selectedCourseTitle);
                    String ackResult = ApiClient.request(getActivity(), "AppV", "getUserInfo", params);
                    // Any failure while requesting or parsing ends in the outer catch and is
                    // ignored, leaving both entries disabled with no message.
                    final JSONObject result = new JSONObject(ackResult);
                    SettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only an exact "success" status fills the entries; any other
                                // status shows a short error toast instead.
                                if (result.getString("status").equals("success")) {
                                    Preference email = getPreferenceManager().findPreference("user_email");
                                    email.setSummary(result.getString("email"));
                                    email.setEnabled(true);
                                    email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                        @Override
                                        public boolean onPreferenceClick(Preference preference) {
                                            Intent intent = new Intent(getActivity(), EmailAuthActivity.class);
                                            startActivity(intent);
                                            return true;
                                        }
                                    });
                                    final EditTextPreference fullName = (EditTextPreference) getPreferenceManager().findPreference("user_fullname");
                                    fullName.setSummary(result.getString("fullname") + " ");
                                    // setText puts the current name into the edit dialog's text
                                    // box, so editing starts from it.
                                    fullName.setText(result.getString("fullname"));
                                    fullName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                                        @Override
                                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                                            if (newValue instanceof String) {
                                                final String newName = (String) newValue;
                                                // Returning false rejects the empty name, so the
                                                // stored value stays unchanged.
                                                if (newName.length() == 0) {
                                                    Snackbar.make(getView(), "نام و نام خانوادگی نادرست است.", Snackbar.LENGTH_SHORT).show();
                                                    return false;
                                                }
                                                try {
                                                    // The params object from the info request is reused,
                                                    // so the update also sends app_id and rand alongside
                                                    // type and fullname.
                                                    params.put("type", "fullname");
                                                    params.put("fullname", newName);
                                                } catch (JSONException e) {
                                                }
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The response is not checked. The summary below is
                                                        // updated whatever the server returned.
                                                        ApiClient.request(getActivity(), "AppV", "updateUserInfo", params);
                                                        // The screen may have been left meanwhile; then
                                                        // there is no host to show the new name on.
                                                        android.app.Activity host = getActivity();
                                                        if (host != null) host.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                fullName.setSummary(newName);
                                                                fullName.setText(newName);
                                                            }
                                                        });
                                                    }
                                                }).start();

                                                // Returning true lets the preference store the new
                                                // value at once; the summary is set again only after
                                                // the update request finishes, whatever the server
                                                // answered, if the screen is still there.
                                                return true;
                                            } else
                                                return false;
                                        }
                                    });
                                    fullName.setEnabled(true);

                                    // Unlike email and name, the phone entry only gets a summary
                                    // and is never enabled here.
                                    getPreferenceManager().findPreference("user_cell").setSummary(result.getString("cell") + " ");
                                } else {
                                    Toast.makeText(getActivity(), "سوالات پی‌ان‌یو:\nخطا در دریافت اطلاعات حساب", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });

                } catch (Exception ignored) {
                }
            }
        }).start();

        // The shown id is the number parsed from selectedCourseName plus 1000, so "42" displays as
        // "1042".
        getPreferenceManager().findPreference("user_id").setSummary(Integer.toString(Integer.parseInt(AppConfig.selectedCourseName) + 1000));
        // The version stays empty if there is no activity or the package lookup throws.
        String version = "";
        try {
            if (getActivity() != null) {
                version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getPreferenceManager().findPreference("app_version").setSummary(version);

        com.crashlytics.android.answers.Answers.getInstance().logCustom(
                new com.crashlytics.android.answers.CustomEvent("PageView")
                        .putCustomAttribute("Page", "Settings"));

        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty or absent stored email leaves the summary as it is, whether that is blank or a
        // value from the account request.
        String newEmail = AppConfig.activeDatabase.getValueOrDefault("UserEmail", "");
        if (newEmail.length() > 0) {
            Preference email = getPreferenceManager().findPreference("user_email");
            // getSummary() is null until a summary has been set, so the comparison is made on the
            // stored value and holds before the account request has filled it.
            if (!newEmail.equals(email.getSummary()))
                email.setSummary(newEmail);
        }

        // Sent on every resume, including each return from the email screen.
        AppUtils.sendAnalyticsScreen("اطلاعات کاربری شما");
    }
}
