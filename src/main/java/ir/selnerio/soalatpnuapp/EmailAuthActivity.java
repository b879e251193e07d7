/*
 * Lets the user enter an e-mail address and submit it to the server. The button's listener starts
 * a worker thread, builds the JSON parameters, and calls ApiClient.request. It then hands the raw
 * reply back to the UI thread, which either saves the address and closes or shows an error and
 * allows a retry.
 */
package ir.selnerio.soalatpnuapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the user's e-mail address: sends it with AppV/updateUserInfo (type "email") and, once
 * the server accepts it, stores it under "UserEmail" for SettingsFragment and closes.
 */
public class EmailAuthActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_auth);
        final EditText input = (EditText) findViewById(R.id.email_auth_input);
        final TextView message = (TextView) findViewById(R.id.email_auth_message);
        final Button submit = (Button) findViewById(R.id.email_auth_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = input.getText().toString().trim();
                // Only blank input (after trim) is rejected here. Any other text, well-formed or
                // not, goes to the server, which decides.
                if (email.length() == 0) {
                    message.setText("آدرس ایمیل نادرست است.");
                    return;
                }
                // Disabled so a second tap cannot start a parallel request. It is enabled again
                // only on failure, because success closes the screen.
                submit.setEnabled(false);
                message.setText("");
                // The call runs off the main thread. Its result is handled through runOnUiThread,
                // because the TextView, the button and finish() must be used on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject params = new JSONObject();
                        try {
                            // app_id and rand are filled from AppConfig.selectedCourseName and
                            // selectedCourseTitle as they stand. A JSONException from put is
                            // dropped, and the request goes out with whatever fields were set.
                            params.put("app_id", AppConfig.selectedCourseName);
                            params.put("rand", AppConfig.selectedCourseTitle);
                            params.put("type", "email");
                            params.put("email", email);
                        } catch (JSONException e) {
                        }
                        final String res = ApiClient.request(EmailAuthActivity.this, "AppV", "updateUserInfo", params);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String err = "خطا در ثبت ایمیل. لطفا مجددا امتحان کنید.";
                                try {
                                    // If res is not JSON, or has no "status" key, the
                                    // JSONException is swallowed and the default error text is
                                    // shown.
                                    JSONObject result = new JSONObject(res);
                                    if (result.getString("status").equals("success")) {
                                        AppConfig.activeDatabase.putValue("UserEmail", email);
                                        finish();
                                        return;
                                    }
                                    // A "message" from the server replaces the default error text.
                                    // A non-success reply without one keeps the default.
                                    if (result.has("message"))
                                        err = result.getString("message");
                                } catch (JSONException e) {
                                }
                                message.setText(err);
                                submit.setEnabled(true);
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
