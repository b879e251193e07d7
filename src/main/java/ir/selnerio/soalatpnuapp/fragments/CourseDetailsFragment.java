/*
 * Shows one course's per-semester question-package table and lets the user buy, update or open
 * that package. onCreate reads the course id and name that newInstance put in the arguments;
 * onActivityCreated starts loadCourseDetails, which fetches the details on a background thread and
 * then, on the UI thread, rebuilds the table, stores the prices in the fields and picks which of
 * the update, buy and open buttons to show. The buy and update buttons pass those stored prices to
 * the static showPurchaseDialog, which ArchiveFragment can also call, and which refreshes
 * whichever fragment called it after a successful purchase request. Network calls run on plain
 * threads, and every view change goes back through runOnUiThread.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.ApiClient;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.MainActivity;
import ir.selnerio.soalatpnuapp.R;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the course id and name from its arguments, the table view that loadCourseDetails refills,
 * and the three prices from the last successful load, which the buy and update buttons read when
 * clicked.
 */
public class CourseDetailsFragment extends Fragment {

    public interface Marker {
    }

    /**
     * Assigned in onCreateView. loadCourseDetails clears and refills it from the UI thread, so the
     * view must exist before a load's UI runnable runs.
     */
    TableLayout detailsTable;

    // prices in toman
    int price, discountPrice, openPrice;

    /**
     * Read from the "course_id" argument in onCreate. It is sent in the request parameters, shown
     * in the header and the analytics screen name, and passed to showPurchaseDialog and
     * ArchiveFragment.newInstance.
     */
    private String courseId;
    private String courseName;

    private Marker archiveRef;

    /**
     * A fragment needs a public no-argument constructor so the framework can recreate it. Callers
     * use newInstance so that the id and name travel in the arguments Bundle.
     */
    public CourseDetailsFragment() {
    }

    /**
     * Stores both values under "course_id" and "course_name", the keys onCreate reads back.
     * Arguments set here are kept when the framework recreates the fragment.
     */
    public static CourseDetailsFragment newInstance(String courseId, String courseName) {

        CourseDetailsFragment fragment = new CourseDetailsFragment();
        Bundle args = new Bundle();
        args.putString("course_id", courseId);
        args.putString("course_name", courseName);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Builds and shows the buy/update dialog for courseId. btn1 sends a buyPackage request paid
     * from the user's charge, btn2 takes the open-price route, and btn3 closes the dialog.
     * fragment may be an ArchiveFragment or a CourseDetailsFragment and decides how the screen is
     * refreshed on success. view is only dereferenced when fragment is an ArchiveFragment, which
     * is why CourseDetailsFragment passes null. Prices are whole units already divided by 10, and
     * a negative discountPrice means there is no discount.
     */
    public static void showPurchaseDialog(final Fragment fragment, final String courseId, final int price, final int discountPrice, final int openPrice, final boolean isUpdate, final View view) {
        final AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();

        // Deletes the files-dir folder named after courseId as soon as the dialog is built, before
        // the user picks any button, and does the same on every opening.
        final String packageLocation = activity.getFilesDir() + "/" + courseId;
        File packageDir = new File(packageLocation);
        if (packageDir.exists())
            AppUtils.deleteRecursive(packageDir);

        // Selects the update label when isUpdate is true and the purchase label otherwise. The
        // success message and the dialog title both start with it, and the success runnable
        // compares against the purchase label to choose a different message.
        final String actionLabel = isUpdate ? "بروزرسانی" : "خرید";

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    JSONObject params = new JSONObject();
                                    params.put("user_id", AppConfig.selectedCourseName);
                                    params.put("rand", AppConfig.selectedCourseTitle);
                                    params.put("course_id", courseId);
                                    params.put("app_version", 67);

                                    String response = ApiClient.request(activity, "AppV", "buyPackage", params);
                                    JSONObject json = new JSONObject(response);

                                    if (json.getString("status").equals("success")) {

                                        if (isUpdate) {

                                            // be careful. this is located on public folder: phone/SoalatPNU
                                            File mobileFile = new File(Environment.getExternalStorageDirectory() + "/SoalatPNU/" + courseId + ".pdf");
                                            if (mobileFile.exists())
                                                mobileFile.renameTo(new File(Environment.getExternalStorageDirectory() + "/SoalatPNU/" + courseId + "_old.pdf"));

                                            // be careful. this is located on private folder: files/courses
                                            final String rootPath = activity.getFilesDir() + "/courses/" + courseId;
                                            AppUtils.deleteRecursive(new File(rootPath));
                                        }

                                        if (fragment instanceof ArchiveFragment)
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {

                                                    view.findViewById(R.id.fl_mobile_dl).setVisibility(View.VISIBLE);
                                                    view.findViewById(R.id.fl_pdf_dl).setVisibility(View.VISIBLE);
                                                    view.findViewById(R.id.btn_update).setVisibility(View.GONE);

                                                    ImageView btn_download_phone = view.findViewById(R.id.btn_download_phone);
                                                    btn_download_phone.setImageResource(R.drawable.ic_phone_iphone_black_24dp);
                                                    ImageView btn_download_pdf = view.findViewById(R.id.btn_download_pdf);
                                                    btn_download_pdf.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);

                                                    TextView tvTitle = view.findViewById(R.id.txt_course_name);
                                                    String title = tvTitle.getText().toString().replace(" (" + "بروزرسانی کنید" + ")", "");
                                                    tvTitle.setText(title);

                                                    // reload listview as soon as possible
                                                    ((ArchiveFragment) fragment).reloadCourses(false);

                                                    // scroll to top
                                                    final ScrollView scrollView = fragment.getView().findViewById(R.id.archive_parent_scroll);
                                                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                                                }
                                            });

                                        if (fragment instanceof CourseDetailsFragment)
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() { // refresh cached course
                                                    ((CourseDetailsFragment) fragment).loadCourseDetails(false);

                                                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                                    transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                                                    transaction.replace(R.id.main_container_frame, ArchiveFragment.newInstance("", ""), "archiveFragment").addToBackStack("archiveFragment");
                                                    transaction.commit();
                                                }
                                            });

                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {

                                                String message = actionLabel + " با موفقیت انجام شد.";
                                                // not an update
                                                if (actionLabel.equals("خرید"))
                                                    message = "خرید با موفقیت به منوی «بسته‌ها» اضافه شد";

                                                Toast.makeText(activity, "سوالات پی‌ان‌یو:\n" + message, Toast.LENGTH_SHORT).show();

                                                if (activity instanceof MainActivity)
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ((MainActivity) activity).refreshCharge();
                                                        }
                                                    }).start();
                                            }
                                        });

                                    } else if (json.getString("status").equals("failed") && json.getString("result").equals("CHARGE_ERROR")) {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(activity, "سوالات پی‌ان‌یو:\n" + "شارژ شما جهت خرید از شارژ کافی نیست. شما به منوی افزایش اعتبار منتقل می‌شوید.", Toast.LENGTH_LONG).show();
                                                ((MainActivity) fragment.getActivity()).bottomBar.selectTabAtPosition(3, true);
                                            }
                                        });

                                    } else if (json.getString("status").equals("failed")) {
                                        final String message = json.getString("message");
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                new AlertDialog.Builder(activity).setTitle("خطا").setMessage(message).setNegativeButton("بستن", null).show();
                                            }
                                        });
                                    }

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/plugins/epayment/select.php?open_course_id=" + courseId + "&app_id=" + AppConfig.selectedCourseName));
                        activity.startActivity(web);
                        break;
                }
            }
        };

        // Inflated with a null parent because an AlertDialog hosts it. The ids btn1, btn2, btn3,
        // title and text must all exist in buy_alert_layout.
        View dialogView = fragment.getActivity().getLayoutInflater().inflate(R.layout.buy_alert_layout, null);

        // Shows the discount only when it is real: discountPrice must be at least 0 and below
        // price. For example, price 12500 and discount 10000 give "12500 10000", with spans over
        // 0..5 that strike through the old price and shrink it to 75%. A discount equal to price,
        // or -1, leaves just "12500".
        SpannableString s = new SpannableString(Integer.toString(price));
        if (discountPrice >= 0 && discountPrice < price) {
            int len = s.length();
            s = new SpannableString(s + " " + Integer.toString(discountPrice));
            s.setSpan(new StrikethroughSpan(), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new RelativeSizeSpan(0.75f), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The open price is shown as plain text with no discount handling, and its value is
        // whatever the caller passed.
        SpannableString o = new SpannableString(Integer.toString(openPrice));
        ((Button) dialogView.findViewById(R.id.btn1)).setText(TextUtils.concat("خرید از شارژ کاربری (", s, " تومان)"));
        ((Button) dialogView.findViewById(R.id.btn2)).setText(TextUtils.concat("خرید آزاد (", o, " تومان)"));
        ((Button) dialogView.findViewById(R.id.btn3)).setText("انصراف");

        // Hides the open-purchase button when the full price, or a valid discounted price, is no
        // greater than AppConfig.selectedCourseId. For example, with AppConfig.selectedCourseId at
        // 20000, a price of 12500 hides btn2, and a price of 30000 with no discount shows it.
        if (price <= AppConfig.selectedCourseId || (discountPrice >= 0 && discountPrice <= AppConfig.selectedCourseId))
            dialogView.findViewById(R.id.btn2).setVisibility(View.GONE);
        else
            dialogView.findViewById(R.id.btn2).setVisibility(View.VISIBLE);

        // Created before the button listeners are attached, because each listener captures this
        // dialog in order to dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setView(dialogView).create();
        dialog.show();

        ((TextView) dialogView.findViewById(R.id.title)).setText(actionLabel + " بسته سوال");

        // Reads the confirmation text from the active database. A null or empty value falls back
        // to the built-in warning, which asks the user to check the course code, name and
        // semesters.
        String hashtagString = AppConfig.activeDatabase.getValue("buy_course_confirm_string");
        if (hashtagString == null || hashtagString.length() <= 0)
            hashtagString = "از صحت کد درس، نام درس و نیمسال‌ها اطمینان حاصل کنید. نرم‌افزار مسئولیتی در قبال خرید اشتباه ندارد.\nشارژ حساب کاربری شما برای ترم‌های آینده هم قابل استفاده خواهد بود.";
        ((TextView) dialogView.findViewById(R.id.text)).setText(hashtagString);

        ((Button) dialogView.findViewById(R.id.btn1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs the charge purchase on a new thread so the network call stays off the UI
                // thread. Every view change inside goes back through activity.runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Builds the buyPackage request. The course id is sent together with
                            // the two AppConfig values and a fixed app_version of 67.
                            JSONObject params = new JSONObject();
                            params.put("user_id", AppConfig.selectedCourseName);
                            params.put("rand", AppConfig.selectedCourseTitle);
                            params.put("course_id", courseId);
                            params.put("app_version", 67);

                            // The reply must be JSON with a "status" string. A missing key or a
                            // malformed body throws a JSONException, which the catch below only
                            // prints.
                            String response = ApiClient.request(activity, "AppV", "buyPackage", params);
                            JSONObject json = new JSONObject(response);

                            // Three reply shapes are handled: success, failed with result
                            // CHARGE_ERROR, and any other failed reply with a "message". Any other
                            // status does nothing visible.
                            if (json.getString("status").equals("success")) {

                                // On update, the public copy in SoalatPNU/<id>.pdf is renamed to
                                // <id>_old.pdf so the previous file is kept, and the private
                                // files/courses/<id> folder is deleted so the package is fetched
                                // again.
                                if (isUpdate) {

                                    // be careful. this is located on public folder: phone/SoalatPNU
                                    File mobileFile = new File(Environment.getExternalStorageDirectory() + "/SoalatPNU/" + courseId + ".pdf");
                                    if (mobileFile.exists())
                                        mobileFile.renameTo(new File(Environment.getExternalStorageDirectory() + "/SoalatPNU/" + courseId + "_old.pdf"));

                                    // be careful. this is located on private folder: files/courses
                                    final String rootPath = activity.getFilesDir() + "/courses/" + courseId;
                                    AppUtils.deleteRecursive(new File(rootPath));
                                }

                                // For the archive list, the passed row view is switched back to a
                                // not-yet-downloaded state: both download frames are shown, the
                                // update button is hidden and the download icons are reset.
                                if (fragment instanceof ArchiveFragment)
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            view.findViewById(R.id.fl_mobile_dl).setVisibility(View.VISIBLE);
                                            view.findViewById(R.id.fl_pdf_dl).setVisibility(View.VISIBLE);
                                            view.findViewById(R.id.btn_update).setVisibility(View.GONE);

                                            ImageView btn_download_phone = view.findViewById(R.id.btn_download_phone);
                                            btn_download_phone.setImageResource(R.drawable.ic_phone_iphone_black_24dp);
                                            ImageView btn_download_pdf = view.findViewById(R.id.btn_download_pdf);
                                            btn_download_pdf.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);

                                            TextView tvTitle = view.findViewById(R.id.txt_course_name);
                                            // Removes the " (update it)" suffix that the archive
                                            // list appends to titles of packages that need an
                                            // update. The text must match character for character,
                                            // or the title is left unchanged.
                                            String title = tvTitle.getText().toString().replace(" (" + "بروزرسانی کنید" + ")", "");
                                            tvTitle.setText(title);

                                            // reload listview as soon as possible
                                            ((ArchiveFragment) fragment).reloadCourses(false);

                                            // scroll to top
                                            final ScrollView scrollView = fragment.getView().findViewById(R.id.archive_parent_scroll);
                                            // Scrolls the archive's parent scroll view to the top
                                            // after the reload, using the fragment's own root view
                                            // rather than the row view.
                                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                                        }
                                    });

                                // On the details screen, the data is first reloaded with reload
                                // false, and then the archive list replaces the details screen. It
                                // is added to the back stack, so Back returns here.
                                if (fragment instanceof CourseDetailsFragment)
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() { // refresh cached course
                                            ((CourseDetailsFragment) fragment).loadCourseDetails(false);

                                            // Uses the same zoom animations and the same
                                            // "archiveFragment" tag as the open button in
                                            // onCreateView.
                                            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                            transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                                            transaction.replace(R.id.main_container_frame, ArchiveFragment.newInstance("", ""), "archiveFragment").addToBackStack("archiveFragment");
                                            transaction.commit();
                                        }
                                    });

                                // The success toast is shown for both fragment types, after the
                                // fragment-specific refresh runnables have been queued on the UI
                                // thread.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {

                                        // An update shows the label plus "done successfully", and
                                        // a purchase shows a message saying the item was added to
                                        // the packages menu.
                                        String message = actionLabel + " با موفقیت انجام شد.";
                                        // not an update
                                        if (actionLabel.equals("خرید"))
                                            message = "خرید با موفقیت به منوی «بسته‌ها» اضافه شد";

                                        Toast.makeText(activity, "سوالات پی‌ان‌یو:\n" + message, Toast.LENGTH_SHORT).show();

                                        // refreshCharge runs on yet another thread so that it
                                        // stays off the UI thread. It is skipped when the host is
                                        // not a MainActivity.
                                        if (activity instanceof MainActivity)
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((MainActivity) activity).refreshCharge();
                                                }
                                            }).start();
                                    }
                                });

                            } else if (json.getString("status").equals("failed") && json.getString("result").equals("CHARGE_ERROR")) {
                                // Not enough charge: a long toast explains this, and the bottom
                                // bar jumps to tab 3, which the toast describes as the top-up
                                // menu.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(activity, "سوالات پی‌ان‌یو:\n" + "شارژ شما جهت خرید از شارژ کافی نیست. شما به منوی افزایش اعتبار منتقل می‌شوید.", Toast.LENGTH_LONG).show();
                                        ((MainActivity) fragment.getActivity()).bottomBar.selectTabAtPosition(3, true);
                                    }
                                });

                            } else if (json.getString("status").equals("failed")) {
                                // Read on the worker thread so that a missing "message" throws
                                // there and is caught. The UI runnable then only shows it in an
                                // error dialog.
                                final String message = json.getString("message");
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(activity).setTitle("خطا").setMessage(message).setNegativeButton("بستن", null).show();
                                    }
                                });
                            }

                        } catch (Exception ex) {
                            // Network and JSON errors are only printed. The dialog is already
                            // dismissed, so the user gets no feedback in that case.
                            ex.printStackTrace();
                        }
                    }
                }).start();

                // Dismisses at once, without waiting for the request. The result appears later as
                // a toast or a dialog.
                dialog.dismiss();
            }
        });

        ((Button) dialogView.findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
            // btn2 either launches an in-app purchase through AppConfig.primaryStore or opens the
            // open-price payment page in a browser, depending on the store-type comparison and a
            // database setting that must be absent or "true".
            @Override
            public void onClick(View v) {

                if ("soalatpnu".equals(AppConfig.StoreType.cafebazaar.name()) && (AppConfig.activeDatabase.getValue("bazaar_inapp_new") == null || AppConfig.activeDatabase.getValue("bazaar_inapp_new").equals("true")))
                    try {
                        // With no store connection, the user is told to start the store app and
                        // then restart this app, and no purchase starts.
                        if (AppConfig.primaryStore == null)
                            Toast.makeText(fragment.getActivity(), "سوالات پی‌ان‌یو:\n" + "شما نرم‌افزار بازار را باز ندارید. لطفا آن‌را اجرا کرده و نرم‌افزار را مجددا اجرا کنید.", Toast.LENGTH_LONG).show();
                        else {
                            // Requests a buy intent (API version 3, type "inapp") whose payload
                            // string ends with courseId, and launches its BUY_INTENT pending
                            // intent with request code 1001, so the host activity's
                            // onActivityResult receives the outcome under that code.
                            Bundle buyIntentBundle = AppConfig.primaryStore.getBuyIntent(3, fragment.getActivity().getPackageName(), "10", "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ" + courseId);
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            fragment.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        }
                    } catch (RemoteException ex) {
                        ex.printStackTrace();
                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                    } else {
                    // The browser route passes the course id and AppConfig.selectedCourseName as
                    // query parameters, and the payment then happens outside the app.
                    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://payments.example/plugins/epayment/select.php?open_course_id=" + courseId + "&app_id=" + AppConfig.selectedCourseName));
                    activity.startActivity(web);
                }

                // Dismissed on both routes, and also after a store exception has been printed.
                dialog.dismiss();
            }
        });

        ((Button) dialogView.findViewById(R.id.btn3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and sends no request.
                dialog.dismiss();
            }
        });
    }


    /**
     * Fetches getCourseDetails for courseId on a new thread and, on success, rebuilds the table
     * and the button state on the UI thread. The reload flag is passed to ApiClient.request. When
     * it is true, the method calls itself once more with false after this run, so the table can be
     * built twice. The second call does not recurse again.
     */
    private void loadCourseDetails(final boolean reload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The details request also sends AppConfig.selectedCourseName as user_id,
                    // which the reply needs in order to report "owned" and "update_needed".
                    JSONObject params = new JSONObject();
                    params.put("course_id", courseId);
                    params.put("user_id", AppConfig.selectedCourseName);
                    params.put("app_version", 67);

                    String response = ApiClient.request(getActivity(), "AppV", "getCourseDetails", params, reload);
                    JSONObject json = new JSONObject(response);

                    // Only a success status is acted on. Any other status leaves the table and
                    // buttons as they were.
                    if (json.getString("status").equals("success")) {

                        // "result" must be an array with one object per semester package. Each
                        // object is read for the anat, test, pages and semi keys.
                        final JSONArray packages = json.getJSONArray("result");

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                // Clears the previous rows, including the header, so that repeated
                                // loads, such as the double load on reload, do not stack rows.
                                detailsTable.removeAllViews();

                                // stop if the fragment is no longer attached
                                if (getActivity() == null)
                                    return;

                                // Converts dp to pixels for the current density: 3dp of cell
                                // padding, 1dp for margins and 15dp for the icons. At density 2
                                // these are 6, 2 and 30 px.
                                int cellPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
                                int smallMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                                int micro = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

                                // Border and header share the same grey. Together with the table's
                                // 1dp padding and each cell's 1dp margins, the grey shows between
                                // cells as grid lines.
                                int borderColor = Color.rgb(0xAA, 0xAA, 0xAA);
                                int headerBackgroundColor = Color.rgb(0xAA, 0xAA, 0xAA);
                                int headerTextColor = Color.rgb(0x00, 0x00, 0x00);
                                int backgroundOdd = Color.rgb(0xEE, 0xEE, 0xEE);
                                int backgroundEven = Color.rgb(0xFF, 0xFF, 0xFF);

                                detailsTable.setPadding(smallMargin, smallMargin, smallMargin, smallMargin);
                                detailsTable.setBackgroundColor(borderColor);

                                // Weights 2+2+2+3+1 add up to the weight sum of 10, so the three
                                // icon columns each take 20% of the width, the semester takes 30%
                                // and the number takes 10%.
                                TableRow headerRow = new TableRow(getContext());
                                headerRow.setWeightSum(10);
                                headerRow.setBackgroundColor(borderColor);

                                TextView cellView;
                                // One LayoutParams object per column kind is shared by every cell
                                // of that kind, in all rows. Changing one instance changes every
                                // cell that uses it.
                                TableRow.LayoutParams subject = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                                TableRow.LayoutParams syllabus = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 2);
                                TableRow.LayoutParams icon = new TableRow.LayoutParams(micro, micro, 2);
                                TableRow.LayoutParams index = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 3);

                                subject.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);
                                syllabus.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);
                                icon.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);
                                index.setMargins(smallMargin, smallMargin, smallMargin, smallMargin);


                                // Header cells are added in this order: descriptive answers,
                                // multiple-choice answers, question, semester, then "#". Each data
                                // row must add its cells in the same order.
                                cellView = new TextView(getContext());
                                cellView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                cellView.setLayoutParams(syllabus);
                                cellView.setBackgroundColor(headerBackgroundColor);
                                cellView.setText("پ.تشریحی");
                                cellView.setTextColor(headerTextColor);
                                cellView.setGravity(Gravity.CENTER);
                                headerRow.addView(cellView);

                                cellView = new TextView(getContext());
                                cellView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                cellView.setLayoutParams(syllabus);
                                cellView.setBackgroundColor(headerBackgroundColor);
                                cellView.setText("پ.تستی");
                                cellView.setTextColor(headerTextColor);
                                cellView.setGravity(Gravity.CENTER);
                                headerRow.addView(cellView);

                                cellView = new TextView(getContext());
                                cellView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                cellView.setLayoutParams(syllabus);
                                cellView.setBackgroundColor(headerBackgroundColor);
                                cellView.setText("سوال");
                                cellView.setTextColor(headerTextColor);
                                cellView.setGravity(Gravity.CENTER);
                                headerRow.addView(cellView);

                                cellView = new TextView(getContext());
                                cellView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                cellView.setLayoutParams(index);
                                cellView.setBackgroundColor(headerBackgroundColor);
                                cellView.setText("نیمسال");
                                cellView.setTextColor(headerTextColor);
                                cellView.setGravity(Gravity.CENTER);
                                headerRow.addView(cellView);

                                cellView = new TextView(getContext());
                                cellView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                cellView.setLayoutParams(subject);
                                cellView.setBackgroundColor(headerBackgroundColor);
                                cellView.setText("#");
                                cellView.setTextColor(headerTextColor);
                                cellView.setGravity(Gravity.CENTER);
                                headerRow.addView(cellView);

                                // The header is always the first child, so data rows begin at
                                // child index 1.
                                detailsTable.addView(headerRow);

                                int backgroundColor;
                                // An empty result array leaves just the header row. Prices and
                                // buttons are still updated below.
                                for (int i = 0; i < packages.length(); i++) {

                                    // Each row has its own try block, so an object missing a key
                                    // drops only that row and the loop goes on with the rest.
                                    try {
                                        JSONObject obj = packages.getJSONObject(i);

                                        // Rows alternate by index. Index 0 is white, index 1 is
                                        // light grey, index 2 is white again, and so on.
                                        if (i % 2 == 0)
                                            backgroundColor = backgroundEven;
                                        else
                                            backgroundColor = backgroundOdd;

                                        TableRow row = new TableRow(getContext());
                                        row.setWeightSum(10);
                                        row.setBackgroundColor(borderColor);

                                        RelativeLayout detailLayout;
                                        ImageView detailSubIcon;

                                        // Each icon sits centred in a RelativeLayout cell that
                                        // carries the row's background colour, while the row
                                        // itself keeps the border grey.
                                        detailLayout = new RelativeLayout(getContext());
                                        detailLayout.setLayoutParams(syllabus);
                                        detailLayout.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                        detailLayout.setBackgroundColor(backgroundColor);
                                        detailLayout.setGravity(Gravity.CENTER);
                                        detailSubIcon = new ImageView(getContext());
                                        detailSubIcon.setLayoutParams(icon);
                                        // "anat" accepts only yes, no or na. Any other value
                                        // leaves the ImageView with no image, and the cell is
                                        // still added.
                                        if (obj.getString("anat").equals("yes"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_yes);
                                        else if (obj.getString("anat").equals("no"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_no);
                                        else if (obj.getString("anat").equals("na"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_na);
                                        detailLayout.addView(detailSubIcon);
                                        row.addView(detailLayout);

                                        detailLayout = new RelativeLayout(getContext());
                                        detailLayout.setLayoutParams(syllabus);
                                        detailLayout.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                        detailLayout.setBackgroundColor(backgroundColor);
                                        detailLayout.setGravity(Gravity.CENTER);
                                        detailSubIcon = new ImageView(getContext());
                                        detailSubIcon.setLayoutParams(icon);
                                        // Same three-way mapping as above, applied to the "test"
                                        // key for the second column.
                                        if (obj.getString("test").equals("yes"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_yes);
                                        else if (obj.getString("test").equals("no"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_no);
                                        else if (obj.getString("test").equals("na"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_na);
                                        detailLayout.addView(detailSubIcon);
                                        row.addView(detailLayout);

                                        detailLayout = new RelativeLayout(getContext());
                                        detailLayout.setLayoutParams(syllabus);
                                        detailLayout.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                        detailLayout.setBackgroundColor(backgroundColor);
                                        detailLayout.setGravity(Gravity.CENTER);
                                        detailSubIcon = new ImageView(getContext());
                                        detailSubIcon.setLayoutParams(icon);
                                        // Same mapping for the "pages" key, which fills the
                                        // question column.
                                        if (obj.getString("pages").equals("yes"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_yes);
                                        else if (obj.getString("pages").equals("no"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_no);
                                        else if (obj.getString("pages").equals("na"))
                                            detailSubIcon.setImageResource(R.drawable.detail_icon_na);
                                        detailLayout.addView(detailSubIcon);
                                        row.addView(detailLayout);

                                        // The semester cell shows the "semi" string as it comes
                                        // from the server.
                                        cellView = new TextView(getContext());
                                        cellView.setLayoutParams(index);
                                        cellView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                        cellView.setBackgroundColor(backgroundColor);
                                        cellView.setText(obj.getString("semi"));
                                        cellView.setTextColor(Color.rgb(0x00, 0x00, 0x00));
                                        cellView.setGravity(Gravity.CENTER);
                                        row.addView(cellView);

                                        cellView = new TextView(getContext());
                                        cellView.setLayoutParams(subject);
                                        cellView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
                                        cellView.setBackgroundColor(backgroundColor);
                                        // The row number is 1-based. Index 0 shows "1".
                                        cellView.setText(i + 1 + "");
                                        cellView.setTextColor(Color.rgb(0x00, 0x00, 0x00));
                                        cellView.setGravity(Gravity.CENTER);
                                        row.addView(cellView);

                                        detailsTable.addView(row);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                try {
                                    // Server prices are divided by 10 for display; for example,
                                    // 125000 becomes 12500. Integer division drops any remainder.
                                    // A missing discount means the price itself; the open price
                                    // keeps its previous value when its key is absent.
                                    price = json.getInt("price") / 10;
                                    discountPrice = json.getInt(json.has("price_discount") ? "price_discount" : "price") / 10;
                                    if (json.has("open_price"))
                                        openPrice = json.getInt("open_price") / 10;

                                    // Three states: owned and needs an update shows only the
                                    // update button, owned shows only the open button, and
                                    // anything else shows only the buy button. These buttons are
                                    // found through the activity's view hierarchy.
                                    if (json.getInt("owned") == 1 && json.getBoolean("update_needed")) {
                                        getActivity().findViewById(R.id.btnUpdatePackage).setVisibility(View.VISIBLE);
                                        getActivity().findViewById(R.id.btnBuyPackage).setVisibility(View.GONE);
                                        getActivity().findViewById(R.id.btnOpenPackage).setVisibility(View.GONE);
                                    } else if (json.getInt("owned") == 1) {
                                        getActivity().findViewById(R.id.btnUpdatePackage).setVisibility(View.GONE);
                                        getActivity().findViewById(R.id.btnBuyPackage).setVisibility(View.GONE);
                                        getActivity().findViewById(R.id.btnOpenPackage).setVisibility(View.VISIBLE);
                                    } else {
                                        getActivity().findViewById(R.id.btnUpdatePackage).setVisibility(View.GONE);
                                        getActivity().findViewById(R.id.btnBuyPackage).setVisibility(View.VISIBLE);
                                        getActivity().findViewById(R.id.btnOpenPackage).setVisibility(View.GONE);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Request and parse failures are only printed. The table stays as it was, and
                    // a second pass still runs when reload is true.
                    ex.printStackTrace();
                }

                // Runs after the first pass has finished its network call, but the first pass's UI
                // runnable may not have run yet.
                if (reload)
                    loadCourseDetails(false);
            }
        }).start();
    }

    /**
     * Inflates fragment_course and wires its three action buttons. The table itself is filled
     * later by loadCourseDetails from onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_course, container, false);

        // Keeps the table container for loadCourseDetails, which needs it before any UI runnable
        // runs.
        detailsTable = rootView.findViewById(R.id.detailsHolder);
        ((TextView) rootView.findViewById(R.id.course_name)).setText(courseName);
        ((TextView) rootView.findViewById(R.id.course_id)).setText(String.format(Locale.getDefault(), "کد درس: %s", courseId));

        // Price fields are read at click time, so a click before the first successful load passes
        // their default values of 0. A null row view is passed because this fragment is never an
        // ArchiveFragment.
        rootView.findViewById(R.id.btnUpdatePackage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog(CourseDetailsFragment.this, courseId, price, discountPrice, openPrice, true, null);
            }
        });

        // Same as the update button but with isUpdate false, so no local files are renamed or
        // deleted after a successful purchase.
        rootView.findViewById(R.id.btnBuyPackage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog(CourseDetailsFragment.this, courseId, price, discountPrice, openPrice, false, null);
            }
        });

        // Opens the archive list for this course id. It is added to the back stack under
        // "archiveFragment", so Back returns to the details screen.
        rootView.findViewById(R.id.btnOpenPackage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                transaction.replace(R.id.main_container_frame, ArchiveFragment.newInstance(courseId, ""), "archiveFragment").addToBackStack("archiveFragment");
                transaction.commit();
            }
        });
        // Logs a "PageView" custom event with the attribute Page set to CourseDetails each time
        // the view is created.
        com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("PageView").putCustomAttribute("Page", "CourseDetails"));
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Fills courseId and courseName from the arguments. Without arguments both stay null, and the
     * requests and header then use null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            courseId = getArguments().getString("course_id");
            courseName = getArguments().getString("course_name");
        }
    }

    /**
     * Clears archiveRef when the fragment leaves its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        archiveRef = null;
    }

    /**
     * Starts the first load with reload true, once the activity exists, because the UI runnables
     * call getActivity and its findViewById.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadCourseDetails(true);
    }

    /**
     * Sends an analytics screen name on every resume. The name is the "course details" label
     * followed by the course id.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.sendAnalyticsScreen("جزئیات درس: " + courseId);
    }

}
