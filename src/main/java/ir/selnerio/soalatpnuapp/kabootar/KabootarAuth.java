/*
 * Runs a phone-number sign-in in up to three server steps: doAuth sends the cell number, checkAuth
 * sends the code that was received, and phase2Auth sends a full name when a checkAuth reply asks
 * for one. Each of the three request methods builds a JSON body on a new thread and calls
 * ApiClient. It then passes the parsed reply, or a locally built error reply when parsing fails,
 * to a ResponseCallback on the UI thread. Two front ends drive these methods: showAuthDialogs uses
 * a pair of alert dialogs, and KabootarFragment shows and hides boxes in one layout. Data passes
 * between the steps through the fields pendingCell, forced, appId and rand and through static
 * AppConfig values, so the steps must run in order on the same KabootarAuth.
 */
package ir.selnerio.soalatpnuapp.kabootar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.LoginEvent;

import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.Encryptor;
import ir.selnerio.soalatpnuapp.MainActivity;
import ir.selnerio.soalatpnuapp.R;

import me.grantland.widget.AutofitLayout;
import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of a single sign-in attempt for the activity it was built with. The
 * fragment keeps one instance and reuses it for all of its buttons, so values from an earlier step
 * are still there for the next one.
 */
public class KabootarAuth {
    /**
     * Used for API calls, resources and toasts, and to post results back to the UI thread with
     * runOnUiThread.
     */
    Activity mActivity;
    /**
     * Set by startAuth before its request starts. It is read later by submitVerification and by
     * the fragment on success, so checkAuth always goes out for the last number passed to
     * startAuth, not the number shown in a field.
     */
    String pendingCell;
    /**
     * Sent as "forced" with every checkAuth request. The fragment sets it to true when the user
     * accepts a "confirm" reply and to false when they decline. It keeps that value for any later
     * request on this instance.
     */
    boolean forced = false;
    /**
     * Shared by the resend countdowns in showAuthDialogs, so a new countdown can cancel one that
     * is still running.
     */
    CountDownTimer resendTimer;
    /**
     * Static text with a %s slot that the fragment fills with the cell number. Each new instance
     * reloads it from resources.
     */
    public static String confirmMessage = "";

    Integer pendingId = null;
    String pendingRand = null;
    /**
     * Stays -1 until a checkAuth reply whose k_stat is NOK fills it. submitFullName sends it as
     * the id when AppConfig.selectedCourseName is null, and the full-name success handler saves
     * it.
     */
    int appId = -1;
    /**
     * Filled together with appId from a NOK checkAuth reply. It is the fallback for the rand field
     * in phase2Auth.
     */
    String rand = "";

    /**
     * The string resource needs a Context, so the static confirmMessage is filled here whenever an
     * instance is built.
     */
    public KabootarAuth(Activity act) {
        mActivity = act;
        confirmMessage = act.getResources().getString(R.string.kabootar_confirm_cell_number);
    }

    /**
     * Receives each server reply already parsed, on the UI thread. Handlers switch on its "status"
     * field, and some also read message, penalty, k_stat, app_id, rand and email.
     */
    public abstract static class ResponseCallback {
        public abstract void onResult(JSONObject response);
    }

    /**
     * Turns milliseconds into minutes:seconds, with each part padded to two digits. For example,
     * 125000 ms is 125 seconds, which is 2 minutes with 5 left over, giving "02:05". Leftover
     * milliseconds are dropped, and minutes are not capped at 59, so 6000000 ms gives "100:00".
     */
    public static String formatDuration(long intDurationMill) {
        long seconds = (intDurationMill / 1000);
        long minutes = seconds / 60;
        seconds = (seconds % 60);
        String secconds = Long.toString(seconds);
        String minutss = Long.toString(minutes);
        if (minutss.length() == 1)
            minutss = "0" + minutss;
        if (secconds.length() == 1)
            secconds = "0" + secconds;
        return minutss + ":" + secconds;
    }

    //Kabootar Authorization-related Functions
    final void startAuth(final String cellNumber, final ResponseCallback callback) {
        // The number is stored before the thread starts, so pendingCell is already set when a
        // later checkAuth reads it, even if this reply has not yet arrived.
        pendingCell = cellNumber;
        // Network work runs on this worker thread. The result is posted back with runOnUiThread,
        // so every callback may touch views.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    // The number is sent encrypted with the default key, and
                    // AppConfig.downloadFolder goes with it as the uuid field. A JSONException
                    // while building the body is ignored, and the request is sent with whatever
                    // fields were added.
                    json.put("cell", Encryptor.encryptWithDefaultKey(cellNumber, mActivity));
                    json.put("uuid", AppConfig.downloadFolder);
                } catch (JSONException e) {
                }
                try {
                    // Blocks the worker thread until the server answers with the reply text.
                    String res = ApiClient.request(mActivity, "Kabootar", "doAuth", json);
                    // A reply that is not valid JSON throws JSONException and goes to the fallback
                    // branch below instead of reaching the callback as is.
                    final JSONObject fres = new JSONObject(res);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fres != null) {
                                callback.onResult(fres);
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Builds a local reply shaped like a server error: status "error" plus a fixed
                    // message. Callers therefore handle a failed parse the same way as a refusal
                    // from the server.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject fres = new JSONObject();
                            try {
                                fres.put("status", "error");
                                fres.put("message", "\u062e\u0637\u0627\u06cc\u06cc \u0631\u062e \u062f\u0627\u062f. \u0644\u0637\u0641\u0627 \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0631\u062f\u0647 \u0648 \u0645\u062c\u062f\u062f\u0627 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.");
                            } catch (JSONException e) {
                            }
                            callback.onResult(fres);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the typed code to checkAuth for pendingCell. The appId and rand parameters hide the
     * fields of the same name. They are added as app_id and rand only when both are non-null, so
     * the call from submitCode sends neither. The forced field is read when the thread runs, not
     * when this method is called.
     */
    final void submitVerification(final String verificationCode, final String appId, final String rand, final ResponseCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("cell", Encryptor.encryptWithDefaultKey(pendingCell, mActivity));
                    json.put("value", Encryptor.encryptWithDefaultKey(verificationCode, mActivity));
                    json.put("uuid", AppConfig.downloadFolder);
                    json.put("forced", forced);
                    if (appId != null && rand != null) {
                        json.put("app_id", appId);
                        json.put("rand", rand);
                    }
                    // A fixed version number and version name, plus the device's Android release,
                    // go with every checkAuth request.
                    json.put("app_version", 67);
                    json.put("app_vname", "5.1.2-soalatpnu");
                    json.put("android", Build.VERSION.RELEASE);
                } catch (JSONException e) {
                }
                try {
                    // Same flow as startAuth: the reply is parsed on the worker thread, then the
                    // parsed reply or the local error reply is posted to the UI thread.
                    String res = ApiClient.request(mActivity, "Kabootar", "checkAuth", json);
                    final JSONObject fres = new JSONObject(res);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fres != null) {
                                callback.onResult(fres);
                            }
                        }
                    });
                } catch (JSONException e) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject fres = new JSONObject();
                            try {
                                fres.put("status", "error");
                                fres.put("message", "\u062e\u0637\u0627\u06cc\u06cc \u0631\u062e \u062f\u0627\u062f. \u0644\u0637\u0641\u0627 \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0631\u062f\u0647 \u0648 \u0645\u062c\u062f\u062f\u0627 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.");
                            } catch (JSONException e) {
                            }
                            callback.onResult(fres);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Verification with no app id and no rand. The fragment uses this path, while showAuthDialogs
     * calls submitVerification directly with AppConfig values.
     */
    private void submitCode(final String verificationCode, final ResponseCallback callback) {
        submitVerification(verificationCode, null, null, callback);
    }

    /**
     * Sends the full name to phase2Auth. The id and rand come from AppConfig.selectedCourseName
     * and selectedCourseTitle when those are set, and otherwise from the appId and rand fields
     * filled by a NOK checkAuth reply. The id is therefore a string in the first case and an int
     * in the second.
     */
    private void submitFullName(final String fullName, final ResponseCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", AppConfig.selectedCourseName != null ? AppConfig.selectedCourseName : appId);
                    json.put("rand", AppConfig.selectedCourseTitle != null ? AppConfig.selectedCourseTitle : rand);
                    json.put("fullname", fullName);
                } catch (JSONException e) {
                }
                try {
                    // Reply handling matches the other two requests, including the local error
                    // reply when the text cannot be parsed.
                    String res = ApiClient.request(mActivity, "Kabootar", "phase2Auth", json);
                    final JSONObject fres = new JSONObject(res);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fres != null) {
                                callback.onResult(fres);
                            }
                        }
                    });
                } catch (JSONException e) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject fres = new JSONObject();
                            try {
                                fres.put("status", "error");
                                fres.put("message", "\u062e\u0637\u0627\u06cc\u06cc \u0631\u062e \u062f\u0627\u062f. \u0644\u0637\u0641\u0627 \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0631\u062f\u0647 \u0648 \u0645\u062c\u062f\u062f\u0627 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.");
                            } catch (JSONException e) {
                            }
                            callback.onResult(fres);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    //UI
    public void showAuthDialogs() {
        // Both dialogs are built up front: the first asks for the cell number and the second for
        // the code. Neither can be closed with back or an outside touch, so every way out goes
        // through a button. The second dialog's buttons are wired only after a successful doAuth
        // reply.
        final View dialog_1 = View.inflate(mActivity, R.layout.kabootar_phase1_layout, null);
        final View dialog_2 = View.inflate(mActivity, R.layout.kabootar_phase2_layout, null);
        // A positive click restarts doAuth for pendingCell with a callback that ignores the reply,
        // and a negative click closes the activity. The onShow handler of dialog2 later sets its
        // own click listeners on its positive, negative and neutral buttons.
        DialogInterface.OnClickListener kml2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dia, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startAuth(pendingCell, new ResponseCallback() {
                        @Override
                        public void onResult(JSONObject response) {

                        }
                    });
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    mActivity.finish();
                }
            }
        };
        final android.app.AlertDialog dialog2 = new android.app.AlertDialog.Builder(mActivity)
                .setTitle("\u062a\u0627\u06cc\u06cc\u062f \u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633")
                .setView(dialog_2)
                .setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", kml2) //in onShow
                .setNegativeButton("\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f", kml2) //unlocked later
                .setNeutralButton("\u062a\u063a\u06cc\u06cc\u0631 \u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633", kml2) //in onShow
                .setCancelable(false)
                .create();
        // The button listeners are attached in onShow instead of here. A listener set on the
        // button view replaces the dialog's own handler, so the dialog stays open until dismiss is
        // called, and errors can be shown inside it.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mActivity)
                .setTitle("\u062a\u0627\u06cc\u06cc\u062f \u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633")
                .setView(dialog_1)
                .setPositiveButton("\u0627\u0631\u0633\u0627\u0644", null)
                .setNegativeButton("\u0628\u0633\u062a\u0646 \u0646\u0631\u0645\u200c\u0627\u0641\u0632\u0627\u0631", null)
                .setCancelable(false)
                .create();
        // This handler runs each time the dialog is shown, including after the change-number
        // button, so the buttons are rewired every time.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final android.app.AlertDialog diago = (android.app.AlertDialog) dialog;
                Button negative = diago.getButton(AlertDialog.BUTTON_NEGATIVE);
                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        diago.dismiss();
                        mActivity.finish();
                    }
                });
                Button btn = diago.getButton(AlertDialog.BUTTON_POSITIVE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The number is read from the field on each tap, so a number corrected
                        // after change-number is what reaches doAuth.
                        final String cellNumber = ((TextView) dialog_1.findViewById(R.id.input_login_cell)).getText().toString();
                        startAuth(cellNumber, new ResponseCallback() {
                            ResponseCallback callback = null;

                            @Override
                            public void onResult(final JSONObject response) {
                                callback = this;
                                try {
                                    // On success the number dialog closes and the code dialog
                                    // opens. Its onShow handler is replaced on each success, so
                                    // the closures below, including resend, use the latest number.
                                    if (response.getString("status").equals("success")) {
                                        diago.dismiss();
                                        ((View) dialog_1.findViewById(R.id.kabootar_login_error_message)).setVisibility(View.GONE);
                                        dialog2.setOnShowListener(new DialogInterface.OnShowListener() {
                                            @Override
                                            public void onShow(DialogInterface dialog) {
                                                ((View) dialog_2.findViewById(R.id.kabootar_login_error_message_2)).setVisibility(View.GONE);
                                                final android.app.AlertDialog diago2 = (android.app.AlertDialog) dialog;
                                                final Button change = diago2.getButton(AlertDialog.BUTTON_NEUTRAL);
                                                final Button resend = diago2.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                final Button confirm = diago2.getButton(AlertDialog.BUTTON_POSITIVE);
                                                // Resend stays disabled until the countdown below
                                                // finishes.
                                                resend.setEnabled(false);
                                                // An incoming SMS code fills the code field and taps
                                                // confirm, so the code is submitted without any user
                                                // input.
                                                AppUtils.registerSmsCodeListener(new SmsReceiver.SmsTextListener() {
                                                    @Override
                                                    public void onText(String what) {
                                                        ((TextInputEditText) dialog_2.findViewById(R.id.input_login_vnum)).setText(what);
                                                        confirm.performClick();
                                                    }
                                                });
                                                // Clears any resend handler left from an earlier
                                                // showing of this dialog before the new countdown
                                                // starts.
                                                resend.setOnClickListener(null);
                                                // This callback starts the countdown now and also
                                                // handles replies to later resends. Each later
                                                // success restarts the countdown, and any other
                                                // status is ignored, which leaves the button as it
                                                // was.
                                                new ResponseCallback() {
                                                    ResponseCallback callback = null;

                                                    @Override
                                                    public void onResult(JSONObject response) {
                                                        callback = this;
                                                        try {
                                                            if (!response.getString("status").equals("success")) {
                                                                return;
                                                            }
                                                            int duration = 0;
                                                            try {
                                                                duration = response.getInt("penalty");
                                                            } catch (JSONException x) {
                                                            }
                                                            // The server is expected to send "penalty" as a
                                                            // negative number of seconds, and negating it gives
                                                            // the countdown length. For example, penalty -90
                                                            // gives 90000 ms, which counts down from 01:30. If
                                                            // "penalty" is missing, duration stays 0, so the
                                                            // timer finishes at once and resend is unlocked
                                                            // immediately. A countdown still running for an
                                                            // earlier number is cancelled first.
                                                            if (resendTimer != null) resendTimer.cancel();
                                                            CountDownTimer timer = resendTimer = new CountDownTimer(-1 * duration * 1000, 1000) {
                                                                @Override
                                                                public void onFinish() {
                                                                    // When the time runs out, the label drops the time
                                                                    // left and resend sends doAuth again through this
                                                                    // same callback.
                                                                    resend.setText("\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f");
                                                                    resend.setEnabled(true);
                                                                    resend.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            startAuth(cellNumber, callback);
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onTick(long intDurationMill) {
                                                                    // On each tick the button label shows the time left
                                                                    // as mm:ss, from formatDuration.
                                                                    resend.setText("\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f (%s)".replace("%s", formatDuration(intDurationMill)));
                                                                }
                                                            };
                                                            timer.start();
                                                        } catch (JSONException x) {
                                                        }
                                                    }
                                                }.onResult(response); // run once with the first response to start the resend countdown
                                                // Change-number goes back to the number dialog.
                                                // Showing it runs its onShow again, which rewires
                                                // its buttons.
                                                change.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        diago2.dismiss();
                                                        diago.show();
                                                    }
                                                });
                                                confirm.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Confirm sends the code with
                                                        // AppConfig.selectedCourseName and
                                                        // selectedCourseTitle. When either is null,
                                                        // submitVerification leaves out both app_id and
                                                        // rand.
                                                        String verifyCode = ((TextView) dialog_2.findViewById(R.id.input_login_vnum)).getText().toString();
                                                        submitVerification(verifyCode, AppConfig.selectedCourseName, AppConfig.selectedCourseTitle, new ResponseCallback() {
                                                            @Override
                                                            public void onResult(JSONObject response) {
                                                                try {
                                                                    // On success the number is stored as UserCell and
                                                                    // the code dialog closes, and any message from the
                                                                    // server appears in its own dialog. Any other status
                                                                    // shows the message inside the code dialog, or
                                                                    // "ERROR" when none is sent, and clears the code
                                                                    // field for another try.
                                                                    if (response.getString("status").equals("success")) {
                                                                        AppConfig.activeDatabase.putValue("UserCell", cellNumber);
                                                                        Toast.makeText(mActivity, "\u0633\u0648\u0627\u0644\u0627\u062a \u067e\u06cc\u200c\u0627\u0646\u200c\u06cc\u0648:\n\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f", Toast.LENGTH_LONG).show();
                                                                        diago2.dismiss();
                                                                        if (response.has("message")) {
                                                                            new AlertDialog.Builder(mActivity).setTitle("\u062a\u0648\u062c\u0647").setMessage(response.getString("message")).setPositiveButton("\u0628\u0633\u062a\u0646", null).show();
                                                                        }
                                                                    } else {
                                                                        String err = "ERROR";
                                                                        if (response.has("message"))
                                                                            err = response.getString("message");
                                                                        (dialog_2.findViewById(R.id.kabootar_login_error_message_2)).setVisibility(View.VISIBLE);
                                                                        ((TextView) dialog_2.findViewById(R.id.kabootar_login_error_message_2)).setText(err);
                                                                        ((TextInputEditText) dialog_2.findViewById(R.id.input_login_vnum)).setText("");
                                                                    }
                                                                } catch (JSONException x) {
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                        dialog2.show();
                                    } else if (response.getString("status").equals("penalty")) {
                                        String err = "ERROR";
                                        if (response.has("message"))
                                            err = response.getString("message");
                                        ((TextView) dialog_1.findViewById(R.id.kabootar_login_error_message)).setText(err);
                                        dialog_1.findViewById(R.id.kabootar_login_error_message).setVisibility(View.VISIBLE);
                                        final TextView err_timer = (TextView) ((View) dialog_1.findViewById(R.id.kabootar_login_error_timer));
                                        // Negating the penalty gives the length: a penalty of -45
                                        // becomes a 45000 ms countdown shown from about 00:45 down
                                        // to 00:00, with a tick each second.
                                        CountDownTimer timer = new CountDownTimer(-1 * response.getInt("penalty") * 1000, 1000) {
                                            @Override
                                            public void onFinish() {
                                                err_timer.setVisibility(View.GONE);
                                                dialog_1.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onTick(long intDurationMill) {
                                                err_timer.setText(formatDuration(intDurationMill));
                                            }
                                        };
                                        timer.start();
                                        ((View) dialog_1.findViewById(R.id.kabootar_login_error_timer)).setVisibility(View.VISIBLE);
                                    } else if (response.getString("status").equals("error")) {
                                        // Status "error" shows a toast with the server message, or
                                        // a default text when none is given, and the number dialog
                                        // stays open for another try. A status other than success,
                                        // penalty or error leaves the dialog unchanged.
                                        String err = "\u062e\u0637\u0627\u06cc\u06cc \u0631\u062e \u062f\u0627\u062f. \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f.";
                                        if (response.has("message"))
                                            err = response.getString("message");
                                        Toast.makeText(mActivity, "\u0633\u0648\u0627\u0644\u0627\u062a \u067e\u06cc\u200c\u0627\u0646\u200c\u06cc\u0648:\n" + err, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });
                    }
                });
            }
        });
        // Only the number dialog is shown at first. The code dialog opens from the success path
        // above.
        dialog.show();
    }


    /**
     * Fragment front end for the same steps. One layout holds a welcome box, a number box, a code
     * box and a full-name box, and the handlers show and hide these boxes instead of opening
     * dialogs.
     */
    public static class KabootarFragment extends Fragment {
        /**
         * Created lazily, so one instance, with its pendingCell, forced, appId and rand, serves
         * every button of this fragment.
         */
        KabootarAuth auth = null;

        /**
         * Builds auth the first time it is needed. While the fragment has no activity, auth stays
         * null.
         */
        private void ensureAuth() {
            if (auth == null) {
                if (getActivity() != null) {
                    auth = new KabootarAuth(getActivity());
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View root = inflater.inflate(R.layout.fragment_kabootar_login, container, false);
            // Going back from the code box shows the number box again and re-enables the send
            // button, which the send handler leaves disabled after a success.
            root.findViewById(R.id.kabootar_login_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    root.findViewById(R.id.kabootar_send_sms_box).setVisibility(View.VISIBLE);
                    root.findViewById(R.id.kabootar_verify_box).setVisibility(View.GONE);
                    root.findViewById(R.id.btn_login).setEnabled(true);
                    root.findViewById(R.id.kabootar_login_error_message_2).setVisibility(View.GONE);
                }
            });
            root.findViewById(R.id.btn_welcome).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When a forced update is required, the welcome box stays up and nothing else
                    // happens.
                    if (!AppUtils.isForceUpdateRequired(getActivity())) {
                        root.findViewById(R.id.kabootar_welcome).setVisibility(View.GONE);
                        root.findViewById(R.id.kabootar_send_sms_box).setVisibility(View.VISIBLE);
                        // The pre-login text is stored as HTML; a missing value becomes an empty
                        // string.
                        String preurl = AppConfig.activeDatabase.getValue("kabootar_prelogin_message");
                        if (preurl == null) preurl = "";
                        ((AutofitTextView) root.findViewById(R.id.enter_cell_number_text_extra)).setText(Html.fromHtml(preurl));
                    }
                }
            });
            root.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The send button stays disabled until a reply decides. It comes back at once
                    // for plain errors, after the countdown for a penalty, and after a success
                    // only through the back button.
                    ensureAuth();
                    v.setEnabled(false);
                    final String cellNumber = ((TextView) root.findViewById(R.id.input_login_cell)).getText().toString();
                    auth.startAuth(cellNumber, new ResponseCallback() {
                        @Override
                        public void onResult(JSONObject response) {
                            try {
                                if (response.getString("status").equals("success")) {
                                    // The number as typed fills the %s slot of confirmMessage.
                                    String resText = confirmMessage.replace("%s", cellNumber);
                                    ((TextView) root.findViewById(R.id.lbl_enter_verification_code)).setText(resText);
                                    root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                    root.findViewById(R.id.kabootar_login_error_timer).setVisibility(View.GONE);
                                    root.findViewById(R.id.kabootar_send_sms_box).setVisibility(View.GONE);
                                    root.findViewById(R.id.kabootar_verify_box).setVisibility(View.VISIBLE);
                                    // A received code fills the code field and taps the verify
                                    // button.
                                    AppUtils.registerSmsCodeListener(new SmsReceiver.SmsTextListener() {
                                        @Override
                                        public void onText(String what) {
                                            ((TextInputEditText) root.findViewById(R.id.input_login_vnum)).setText(what);
                                            (root.findViewById(R.id.btn_login_verify)).performClick();
                                        }
                                    });
                                    final TextView rtt = (TextView) root.findViewById(R.id.resend_timer_text);
                                    // Clears a resend handler left from an earlier round, so the
                                    // label cannot resend during the countdown.
                                    rtt.setOnClickListener(null);
                                    // The length comes from penalty, as in the other timers. If
                                    // the reply has no penalty, getInt throws, and the catch ends
                                    // the handler with the code box already shown and no
                                    // countdown.
                                    CountDownTimer timer = new CountDownTimer(-1 * response.getInt("penalty") * 1000, 1000) {
                                        @Override
                                        public void onFinish() {
                                            // The finished label is underlined, and tapping it
                                            // clicks the send button again, which requests a new
                                            // code for whatever number is in the field at that
                                            // time.
                                            SpannableString content = new SpannableString("\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f");
                                            content.setSpan(new UnderlineSpan(), 0, "\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f".length(), 0);
                                            rtt.setText(content);
                                            root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                            rtt.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    v.performClick();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onTick(long intDurationMill) {
                                            rtt.setText("\u0627\u06af\u0631 \u06a9\u062f \u062a\u0627\u06cc\u06cc\u062f \u0628\u0647 \u062f\u0633\u062a \u0634\u0645\u0627 \u0646\u0631\u0633\u06cc\u062f\u060c \u0628\u0639\u062f \u0627\u0632 %s \u0645\u062c\u062f\u062f \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u06a9\u062f \u062a\u0627\u06cc\u06cc\u062f \u06a9\u0646\u06cc\u062f."
                                                    .replace("%s", formatDuration(intDurationMill)));
                                        }
                                    };
                                    timer.start();
                                } else if (response.getString("status").equals("penalty")) {
                                    String err = "ERROR";
                                    if (response.has("message"))
                                        err = response.getString("message");
                                    ((TextView) root.findViewById(R.id.kabootar_login_error_message)).setText(err);
                                    root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.VISIBLE);
                                    final TextView err_timer = (TextView) root.findViewById(R.id.kabootar_login_error_timer);
                                    CountDownTimer timer = new CountDownTimer(-1 * response.getInt("penalty") * 1000, 1000) {
                                        @Override
                                        public void onFinish() {
                                            err_timer.setVisibility(View.GONE);
                                            root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.GONE);
                                            v.setEnabled(true);
                                        }

                                        @Override
                                        public void onTick(long intDurationMill) {
                                            err_timer.setText(formatDuration(intDurationMill));
                                        }
                                    };
                                    timer.start();
                                    root.findViewById(R.id.kabootar_login_error_timer).setVisibility(View.VISIBLE);
                                    com.crashlytics.android.answers.Answers.getInstance().logLogin((LoginEvent) new LoginEvent().putMethod("Kabootar").putSuccess(false).putCustomAttribute("Error", err));
                                } else {
                                    String err = "ERROR";
                                    if (response.has("message"))
                                        err = response.getString("message");
                                    ((TextView) root.findViewById(R.id.kabootar_login_error_message)).setText(err);
                                    root.findViewById(R.id.kabootar_login_error_message).setVisibility(View.VISIBLE);
                                    v.setEnabled(true);
                                    com.crashlytics.android.answers.Answers.getInstance().logLogin((LoginEvent) new LoginEvent().putMethod("Kabootar").putSuccess(false).putCustomAttribute("Error", err));
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                }
            });
            root.findViewById(R.id.btn_login_verify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The verify button is disabled until the reply arrives. The failure and
                    // confirm branches turn it back on, while success either leaves the screen or
                    // moves to the name box.
                    ensureAuth();
                    v.setEnabled(false);
                    final String verifyCode = ((TextView) root.findViewById(R.id.input_login_vnum)).getText().toString();
                  /*
                  1:success
                  2:error stringret
                  3:confirm stringret
                   */
                    auth.submitCode(verifyCode, new ResponseCallback() {
                        @Override
                        public void onResult(JSONObject response) {
                            // The user may have left the sign-in screen meanwhile: nothing is shown then.
                            if (getActivity() == null) return;
                            try {
                                if (response.getString("status").equals("success")) {
                                    // Saves the number this code was for, taken from pendingCell
                                    // rather than from the field, which may have changed since.
                                    AppConfig.activeDatabase.putValue("UserCell", auth.pendingCell);
                                    if (response.has("email")) {
                                        AppConfig.activeDatabase.putValue("UserEmail", response.getString("email"));
                                    }
                                    Toast.makeText(getActivity(), "\u0633\u0648\u0627\u0644\u0627\u062a \u067e\u06cc\u200c\u0627\u0646\u200c\u06cc\u0648:\n\u0648\u0631\u0648\u062f \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f", Toast.LENGTH_LONG).show();
                                    // A k_stat of NOK keeps app_id and rand on auth and shows the
                                    // full-name box. Any other value stores them at once and opens
                                    // MainActivity. A missing k_stat throws here after the toast,
                                    // and nothing else changes.
                                    if (response.getString("k_stat").equals("NOK")) {
                                        auth.appId = response.getInt("app_id");
                                        auth.rand = response.getString("rand");
                                        root.findViewById(R.id.kabootar_verify_box).setVisibility(View.GONE);
                                        root.findViewById(R.id.kabootar_complete).setVisibility(View.VISIBLE);
                                    } else {
                                        int app_id = response.getInt("app_id");
                                        String rand = response.getString("rand");
                                        // userId and userRand are saved to the database and copied
                                        // into AppConfig.selectedCourseName and
                                        // selectedCourseTitle, the same pair that submitFullName
                                        // and showAuthDialogs read.
                                        AppConfig.activeDatabase.putValue("userId", Integer.toString(app_id));
                                        AppConfig.activeDatabase.putValue("userRand", rand);
                                        AppConfig.selectedCourseName = Integer.toString(app_id);
                                        AppConfig.selectedCourseTitle = rand;
                                        // Finishing the sign-in activity removes it from the back
                                        // stack, so pressing back in MainActivity does not return
                                        // here.
                                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                                        getActivity().finish();
                                    }
                                    com.crashlytics.android.answers.Answers.getInstance().logLogin(new LoginEvent().putMethod("Kabootar").putSuccess(true));
                                } else if (response.getString("status").equals("confirm")) {
                                    String err = "ERROR";
                                    if (response.has("message"))
                                        err = response.getString("message");
                                    DialogInterface.OnClickListener kml2 = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dia, int which) {
                                            if (which == AlertDialog.BUTTON_NEGATIVE) {
                                                auth.forced = false;
                                            } else {
                                                auth.forced = true;
                                                (root.findViewById(R.id.btn_login_verify)).performClick();
                                            }
                                        }
                                    };
                                    new android.app.AlertDialog.Builder(getActivity())
                                            .setTitle("\u0627\u062e\u0637\u0627\u0631")
                                            .setMessage(err)
                                            .setCancelable(false)
                                            .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", kml2)
                                            .setPositiveButton("\u062a\u0627\u06cc\u06cc\u062f", kml2)
                                            .show();
                                    // The button is re-enabled before the user answers, so the
                                    // repeat click from the accept button runs the handler
                                    // normally.
                                    v.setEnabled(true);
                                } else {
                                    String err = "ERROR";
                                    if (response.has("message"))
                                        err = response.getString("message");
                                    root.findViewById(R.id.kabootar_login_error_message_2).setVisibility(View.VISIBLE);
                                    ((TextView) root.findViewById(R.id.kabootar_login_error_message_2)).setText(err);
                                    ((TextInputEditText) root.findViewById(R.id.input_login_vnum)).setText("");
                                    v.setEnabled(true);
                                    com.crashlytics.android.answers.Answers.getInstance().logLogin((LoginEvent) new LoginEvent().putMethod("Kabootar").putSuccess(false).putCustomAttribute("Error", err));
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                }
            });
            root.findViewById(R.id.btn_login_complete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the typed full name. On success, the handler uses the appId and rand
                    // that the NOK reply left on auth.
                    ensureAuth();
                    v.setEnabled(false);
                    final String fullName = ((TextView) root.findViewById(R.id.input_login_fullname)).getText().toString();
                  /*
                  1:success
                  2:error stringret
                   */
                    auth.submitFullName(fullName, new ResponseCallback() {
                        @Override
                        public void onResult(JSONObject response) {
                            // The user may have left the sign-in screen meanwhile: nothing is shown then.
                            if (getActivity() == null) return;
                            try {
                                if (response.getString("status").equals("success")) {
                                    // These values come from the NOK checkAuth reply. They are
                                    // saved and copied into AppConfig in the same way as a direct
                                    // sign-in.
                                    int app_id = auth.appId;
                                    String rand = auth.rand;
                                    AppConfig.activeDatabase.putValue("userId", Integer.toString(app_id));
                                    AppConfig.activeDatabase.putValue("userRand", rand);
                                    AppConfig.selectedCourseName = Integer.toString(app_id);
                                    AppConfig.selectedCourseTitle = rand;
                                    // Before MainActivity opens, this starts a service for the
                                    // com.google.firebase.INSTANCE_ID_EVENT action. setPackage
                                    // limits the implicit intent to this app's own package.
                                    Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
                                    intent.setPackage(getActivity().getPackageName());
                                    getActivity().startService(intent);
                                    getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                                    getActivity().finish();
                                } else {
                                    String err = "ERROR";
                                    if (response.has("message"))
                                        err = response.getString("message");
                                    Toast.makeText(getActivity(), "\u0633\u0648\u0627\u0644\u0627\u062a \u067e\u06cc\u200c\u0627\u0646\u200c\u06cc\u0648:\n" + err, Toast.LENGTH_LONG).show();
                                    root.findViewById(R.id.kabootar_login_error_message_3).setVisibility(View.VISIBLE);
                                    v.setEnabled(true);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                }
            });
            // Optional help links are stored as a JSON array of objects with title and url fields.
            // Without this key, no buttons are added.
            String lnkButtons = AppConfig.activeDatabase.getValue("prelogin_help_buttons_json");
            if (lnkButtons != null) {
                // A parse error stops the loop, and the buttons added before it stay.
                try {
                    LinearLayout lnkBtnHolder = (LinearLayout) root.findViewById(R.id.multiple_help_buttons_holder);
                    final JSONArray buttons = new JSONArray(lnkButtons);
                    // Each button sits in its own AutofitLayout with width 0 and weight 1, so the
                    // buttons share the row evenly: with three entries, each gets a third.
                    for (int i = 0; i < buttons.length(); i++) {
                        final JSONObject jsonObject = buttons.getJSONObject(i);
                        AutofitLayout wl = new AutofitLayout(getActivity());
                        wl.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        Button btn = new Button(getActivity());
                        btn.setText(jsonObject.getString("title"));
                        btn.setTextColor(Color.WHITE);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The url is read when the button is tapped; if it is missing,
                                    // the tap does nothing.
                                    Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                                    getActivity().startActivity(openURL);
                                } catch (JSONException x) {
                                }
                            }
                        });
                        wl.addView(btn);
                        lnkBtnHolder.addView(wl);
                    }
                } catch (JSONException e) {
                }
            }
            return root;
        }
    }
}
