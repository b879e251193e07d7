/*
 * Hosts the app's main screen. A bottom bar swaps fragments inside main_container_frame through
 * selectTab, while menu items, notification extras and link paths open further screens through
 * onOptionsItemSelected and routeTarget. onCreate wires everything in a fixed order. It then
 * starts a one-off background thread for global settings, the agreement, notes, charts and a
 * periodic user-info timer, plus two single-thread executors that keep calling refreshCharge and
 * checkNotifications. These workers share state with the UI through AppConfig statics and the
 * AppConfig.activeDatabase key-value store, and post their view updates through runOnUiThread.
 * onDestroy stops the pollers, the timer and the billing binding.
 */
package ir.selnerio.soalatpnuapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import io.fabric.sdk.android.Fabric;

import ir.selnerio.soalatpnuapp.fragments.ArchiveFragment;
import ir.selnerio.soalatpnuapp.fragments.CreditsFragment;
import ir.selnerio.soalatpnuapp.fragments.HomeFragment;
import ir.selnerio.soalatpnuapp.fragments.NewsListFragment;
import ir.selnerio.soalatpnuapp.fragments.SearchFragment;
import ir.selnerio.soalatpnuapp.fragments.SupportFragment;
import ir.selnerio.soalatpnuapp.fragments.UpdateFragment;
import ir.selnerio.soalatpnuapp.kabootar.KabootarAuth;

import java.io.File;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Runs refreshCharge on its own thread. It is created in onCreate and shut down in onDestroy,
     * which assumes onCreate reached the point where it is assigned.
     */
    ScheduledExecutorService checkChargeExecutor;
    /**
     * Runs checkNotifications. scheduleWithFixedDelay starts the next run only after the previous
     * one returns, so two notification polls never overlap.
     */
    ScheduledExecutorService notifyExecutor;
    /**
     * Assigned on the startup background thread rather than in onCreate, so it can still be null
     * when onDestroy runs; that is why onDestroy checks it first.
     */
    Timer userInfoTimer;
    /**
     * Gate read by selectTab. It stays false through the first tab selection in onCreate, so that
     * selection does not push a fragment before setup finishes.
     */
    boolean fragmentsReady = false;

    /**
     * Set in onCreate. checkNotifications touches its tabs only inside runOnUiThread blocks,
     * because that method runs on a worker thread.
     */
    public BottomBar bottomBar;
    public Menu optionsMenu;

    /**
     * Built once in onCreate. checkNotifications shows it from the UI thread when the server
     * reports an update.
     */
    private Snackbar updateSnackbar;

    /**
     * Holds the "target" extra of the current intent. It starts as "" and becomes null when the
     * extras exist but lack "target"; every branch in routeTarget checks for null first.
     */
    private String pendingTarget = "";

    /**
     * Latest badge totals. The notification thread writes them and onCreateOptionsMenu reads them
     * on the UI thread to draw the menu badges; both start at 0.
     */
    public int newsCount = 0;
    public int eventsCount = 0;
    /**
     * Becomes 1 after an update section with status success and 0 after any other status. It is
     * left unchanged when the reply has no "update" section.
     */
    public int updateAvailable = 0;

    /**
     * Runs on the notifyExecutor thread. It sends the stored last news and event ids to
     * loadBackgroundAjaxData and handles each optional part of the reply (ticket, blog, event,
     * update) only when its key is present. Every failure, network or JSON, is caught here,
     * because an exception escaping a scheduled task would stop all later polls of that executor.
     */
    private void checkNotifications() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("app_id", AppConfig.selectedCourseName);
            String last_news_id = AppConfig.activeDatabase.getValue("last_news_id");
            // A stored id is sent as a string; a missing id is sent as the number 0.
            if (last_news_id != null) {
                obj.put("last_id", last_news_id);
            } else {
                obj.put("last_id", 0);
            }
            String last_event_id = AppConfig.activeDatabase.getValue("last_event_id");
            if (last_event_id != null) {
                obj.put("last_event_id", last_event_id);
            } else {
                obj.put("last_event_id", 0);
            }
            // The call returns the reply text directly, so it blocks this poll thread, not the UI
            // thread.
            String strRes = ApiClient.request(this, false, true, "AppV", "loadBackgroundAjaxData", obj, false);
            try {
                JSONObject jsonRes = new JSONObject(strRes);
                if (jsonRes.has("ticket")) {
                    JSONObject ticketData = jsonRes.getJSONObject("ticket");
                    if (ticketData.getString("status").equals("success")) {
                        // Declared final so the UI Runnable below can capture it.
                        final int count = ticketData.getInt("count");
                        if (count > 0) {
                            // AppConfig.currentProgress counts consecutive polls that report
                            // unread ticket replies. The badge and toast appear on polls 1 and 2
                            // and then on every tenth poll: counts 1 and 2 show, 3 to 9 are
                            // silent, and 10, 20 and 30 show. A zero count or a non-success status
                            // resets it to 0, so the next reply starts the cycle again.
                            AppConfig.currentProgress++;
                            if (AppConfig.currentProgress < 3 || (AppConfig.currentProgress% 10 == 0)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bottomBar.getTabWithId(R.id.bottomBarSupport).setBadgeCount(count);
                                        Toast.makeText(MainActivity.this, "سوالات پی‌ان‌یو:\nبه تیکت پشتیبانی شما در سوالات‌پی‌ان‌یو پاسخ داده شد", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            AppConfig.currentProgress = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bottomBar.getTabWithId(R.id.bottomBarSupport).removeBadge();
                                }
                            });
                        }
                    } else {
                        AppConfig.currentProgress = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bottomBar.getTabWithId(R.id.bottomBarSupport).removeBadge();
                            }
                        });
                    }
                }
                // Collects whether the news or the event total changed, so the menu is rebuilt at
                // most once per poll.
                boolean chargeNeedUpdate = false;
                if (jsonRes.has("blog")) {
                    JSONObject blogData = jsonRes.getJSONObject("blog");
                    if (blogData.getString("status").equals("success")) {
                        // The flag is set when the server total differs from the in-memory count.
                        // newsCount starts at 0, so the first nonzero result always triggers supportInvalidateOptionsMenu().
                        if (newsCount != blogData.getInt("result")) {
                            chargeNeedUpdate = true;
                        }
                        // Example for a first install. No last_news_id is stored, so last_id 0
                        // goes out and the server answers 12. Since 12 differs from 0 the flag is
                        // set, but newsCount stays 0 and "0" is stored. On the next poll last_id
                        // "0" goes out, 12 differs from 0 again, and newsCount becomes 12.
                        if (last_news_id != null) {
                            newsCount = blogData.getInt("result");
                        } else {
                            AppConfig.activeDatabase.putValue("last_news_id", "0");
                        }
                    }
                }
                if (jsonRes.has("event")) {
                    JSONObject eventData = jsonRes.getJSONObject("event");
                    if (eventData.getString("status").equals("success")) {
                        // Same rule as the blog section, using eventsCount and last_event_id.
                        if (eventsCount != eventData.getInt("result")) {
                            chargeNeedUpdate = true;
                        }
                        if (last_event_id != null) {
                            eventsCount = eventData.getInt("result");
                        } else {
                            AppConfig.activeDatabase.putValue("last_event_id", "0");
                        }
                    }
                }
                if (jsonRes.has("update")) {
                    JSONObject updateData = jsonRes.getJSONObject("update");
                    if (updateData.getString("status").equals("success")) {
                        // Set before the display decision, so it is 1 even when the snackbar is
                        // held back below.
                        updateAvailable = 1;
                        boolean isStore = false;
                        // isStore becomes true only if the literal equals the name of one of these
                        // two StoreType constants; when it is true the snackbar is never shown
                        // here.
                        if ("soalatpnu".equals(AppConfig.StoreType.cafebazaar.name()) || "soalatpnu".equals(AppConfig.StoreType.myket.name())) {
                            isStore = true;
                        }
                        // The snackbar appears only when show_updates is exactly "true"; a missing
                        // key keeps it hidden.
                        String showUpdates = AppConfig.activeDatabase.getValue("show_updates");
                        if (!isStore && showUpdates != null && showUpdates.equals("true") && updateAvailable > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateSnackbar.show();
                                }
                            });
                        }
                    } else {
                        updateAvailable = 0;
                    }
                }
                // supportInvalidateOptionsMenu() is called off the UI thread. It runs only when either badge total changed,
                // so the menu badges can be rebuilt with the new counts.
                if (chargeNeedUpdate) {
                    supportInvalidateOptionsMenu();
                }
            } catch (JSONException ignored) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Target of both the select and reselect listeners. The home tab is always allowed. The other
     * four tabs are skipped when AppUtils.isForceUpdateRequired is true, and in that case, or for
     * an unknown id, no transaction is committed and the current screen stays. Each swap replaces
     * the content and pushes a back-stack entry named by the tag, which onBackPressed later pops.
     */
    public void selectTab(int tabId) {
        // Returns at once during the first selection in onCreate, before the listeners should act.
        if (!fragmentsReady) return;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four animations are enter, exit, pop-enter and pop-exit, so popping the entry with
        // Back also zooms.
        transaction.setCustomAnimations(R.anim.zoom_in,R.anim.zoom_out,R.anim.zoom_in,R.anim.zoom_out);
        Fragment f = null;
        String tag = "";
        if (tabId == R.id.bottomBarMenu) {
            // Because reselecting calls this method too, tapping the active tab pushes another
            // fresh instance onto the back stack.
            f = HomeFragment.newInstance("", "");
            tag = "homeFragment";
        } else if (tabId == R.id.bottomBarSupport) {
            boolean forceUpdate = AppUtils.isForceUpdateRequired(this);
            if (!forceUpdate) {
                f = SupportFragment.newInstance("", "");
                tag = "supportFragment";
            }
        } else if (tabId == R.id.bottomBarSearch) {
            boolean forceUpdate = AppUtils.isForceUpdateRequired(this);
            if (!forceUpdate) {
                f = SearchFragment.newInstance("", "");
                tag = "searchFragment";
            }
        } else if (tabId == R.id.bottomBarCharge) {
            boolean forceUpdate = AppUtils.isForceUpdateRequired(this);
            if (!forceUpdate) {
                f = CreditsFragment.newInstance("", "");
                tag = "creditsFragment";
            }
        } else if (tabId == R.id.bottomBarArchive) {
            boolean forceUpdate = AppUtils.isForceUpdateRequired(this);
            if (!forceUpdate) {
                f = ArchiveFragment.newInstance("", "");
                tag = "archiveFragment";
            }
        }
        // f stays null when the tab was blocked or unknown, and the transaction is then dropped.
        if (f != null) {
            transaction.replace(R.id.main_container_frame, f, tag).addToBackStack(tag);
            transaction.commit();
        }
    }

    /**
     * Runs on the checkChargeExecutor thread and returns false on every path. It sends the stored
     * ids and version details to getCharge. On success it stores the combined credit in
     * AppConfig.selectedCourseId and shows it in the toolbar subtitle. Any other status clears the
     * stored user id and rand and finishes the activity.
     */
    public boolean refreshCharge() {
        try {
            // Checked before downloadFolder goes into the JSON; the later check also rejects an
            // empty string.
            if (AppConfig.downloadFolder == null) return false;
            JSONObject obj = new JSONObject();
            obj.put("app_id", AppConfig.selectedCourseName);
            obj.put("rand", AppConfig.selectedCourseTitle);
            obj.put("uuid", AppConfig.downloadFolder);
            // A missing or empty value skips the request, and the next scheduled run tries again.
            if (AppConfig.selectedCourseName == null || AppConfig.selectedCourseName.length() == 0)
                return false;
            if (AppConfig.selectedCourseTitle == null || AppConfig.selectedCourseTitle.length() == 0)
                return false;
            if (AppConfig.downloadFolder == null || AppConfig.downloadFolder.length() == 0)
                return false;
            PackageInfo pInfo;
            // A NameNotFoundException here lands in the catch below, like any network or JSON
            // failure.
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            obj.put("app_version", pInfo.versionCode);
            obj.put("app_vname", pInfo.versionName);
            obj.put("android", Build.VERSION.RELEASE);
            String strRes = ApiClient.request(getApplicationContext(), false, true, "AppV", "getCharge", obj, false);
            JSONObject jsonRes = new JSONObject(strRes);
            if (jsonRes.getString("status").equals("success")) {
                AppConfig.activeDatabase.putValue("LoginError", "0");
                int charge = jsonRes.getInt("charge");
                int extraCharge = jsonRes.getInt("extra_charge");
                // Example: charge 120 and extra_charge 30 store 150 and show "120 + 30" with the
                // unit suffix. With extra_charge 0 the subtitle shows "120".
                AppConfig.selectedCourseId = charge + extraCharge;
                String toast_text = extraCharge > 0 ? (charge + " + " + extraCharge) : Integer.toString(charge);
                final String finalToastText = toast_text + " تومان";
                // The action bar belongs to the UI thread. The null check covers a layout without
                // a support action bar.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setSubtitle("اعتبار: " + finalToastText);
                        }
                    }
                });
            } else {
                // Clearing the values both in memory and in the database means later polls stop at
                // the empty-id checks above, and the next launch reads empty strings.
                AppConfig.selectedCourseName = null;
                AppConfig.activeDatabase.putValue("userId", "");
                AppConfig.selectedCourseTitle = null;
                AppConfig.activeDatabase.putValue("userRand", "");
                finish();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode == 1001 || requestCode == 1002) {
            if (data == null) return;

            final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    final JSONObject jo = new JSONObject(purchaseData);
                    final String sku = jo.getString("productId");
                    // The consume request goes over the network, so it runs on a new thread that
                    // captures the final locals above.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject obj = new JSONObject();

                            String strRequestCode = "";

                            try {
                                if (requestCode == 1001) {
                                    strRequestCode = "CAFEBAZAAR";
                                } else if (requestCode == 1002) {
                                    strRequestCode = "MYKET";
                                }

                                obj.put("app_id", AppConfig.selectedCourseName);
                                obj.put("rand", AppConfig.selectedCourseTitle);
                                obj.put("pid", sku);
                                obj.put("market", strRequestCode);
                                obj.put("orig", purchaseData);
                                obj.put("signed", dataSignature);

                                String strRes = ApiClient.request(MainActivity.this, "InApp", "consume", obj);
                                JSONObject jsonRes = new JSONObject(strRes);
                                // primaryStore.b is called with 3, the package name and the
                                // purchase token only after the server accepts the consume
                                // request. Any exception in this thread is discarded, so a failed
                                // consume leaves nothing in the log.
                                if (jsonRes.getString("status").equals("success")) {
                                    AppConfig.primaryStore.b(3, getPackageName(), jo.getString("purchaseToken"));
                                }

                            } catch (Exception e) {

                            }
                        }
                    });
                    t.start();
                } catch (JSONException e) {
                    Log.e("RES", "Failed to parse purchase data.");
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // This transaction carries no operations. The animation seen on pop comes from the pop
            // animations recorded when the entry was pushed.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);
            fragmentManager.popBackStack();
            fragmentTransaction.commit();
        } else {
            String rated = AppConfig.activeDatabase.getValue("rated_app");
            // Any stored value, even "false", skips the prompt. Without one, the prompt appears on
            // every Back press at the root.
            if (rated == null) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the rate dialog. The negative button sends a
                        // HOME intent, which moves the app to the background without finishing it.
                        // The neutral button only dismisses the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            AppUtils.showRateDialog(MainActivity.this);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            MainActivity.this.startActivity(intent);
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setTitle("نظرسنجی")
                        .setMessage("لطفا با ثبت نظر خود، ما را در ارائه خدمات بهتر یاری کنید. نظرات شما باعث دلگرمی ما خواهد بود.")
                        .setPositiveButton("ثبت نظر", clickListener).setNegativeButton("بستن", clickListener).setNeutralButton("انصراف", clickListener).show();
                // Returning here skips super, so the activity is not finished while the prompt is
                // up.
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bottomBar != null) {
            bottomBar.invalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout is inflated, so the rest of onCreate runs
        // with it active.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (AppConfig.isDebugMode) {
            // This toast and the next are independent: one follows the config flag, the other the
            // manifest's debuggable flag, and both can appear.
            Toast.makeText(this, "اجرا در حالت انگولک", Toast.LENGTH_LONG).show();
        }
        if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            Toast.makeText(this, "اجرا در حالت دیباگ", Toast.LENGTH_LONG).show();
        }
        FirebaseMessaging.getInstance().subscribeToTopic("NEWS");
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        // 63sp converted to pixels, used as the right margin of the user-id text in the
        // right-to-left toolbar.
        int px20 = AppUtils.spToPx(63.0f, this);
        // View layout direction exists only from API 17; older devices just center the user-id
        // text.
        if (Build.VERSION.SDK_INT >= 17) {
            toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.toolbar_user_id_holder).getLayoutParams();
            p.rightMargin = px20;
            ((TextView) findViewById(R.id.toolbar_user_id_holder)).setGravity(Gravity.RIGHT);
        } else {
            ((TextView) findViewById(R.id.toolbar_user_id_holder)).setGravity(Gravity.CENTER);
        }
        AppUtils.runStartupChecks(this);
        // The billing service is bound only when the literal equals this StoreType constant's
        // name. The connection is kept in AppConfig so onDestroy can unbind it.
        // AppConfig.primaryStore stays null until the asynchronous connect callback sets it, and
        // becomes null again on disconnect.
        if ("soalatpnu".equals(AppConfig.StoreType.cafebazaar.name())) {
            AppConfig.serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    AppConfig.primaryStore = com.a.a.a.a_2.a_3.a(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    AppConfig.primaryStore = null;
                }
            };
            Intent serviceIntent =
                    new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
            // Since Android 5.0, binding a service needs an explicit package, or bindService
            // throws. A failure here is swallowed and leaves primaryStore null.
            serviceIntent.setPackage("com.farsitel.bazaar");
            try {
                getBaseContext().getApplicationContext().bindService(serviceIntent, AppConfig.serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        }
        // The first HomeFragment is added without a back-stack entry, so it is the base screen
        // that Back never pops.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment initF = HomeFragment.newInstance("", "");
        transaction.add(R.id.main_container_frame, initF, "homeFragment");
        transaction.commit();
        // read application settings
        if (AppConfig.activeDatabase == null) {
            AppConfig.activeDatabase = new CacheDatabase(getApplicationContext());
        }
        AppConfig.selectedCourseName = AppConfig.activeDatabase.getValue("userId");
        AppConfig.selectedCourseTitle = AppConfig.activeDatabase.getValue("userRand");
        // getToken can return null before registration finishes; nothing is sent in that case.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken != null) {
            AppUtils.sendFirebaseToken(this, refreshedToken);
        }
        String currentTheme = AppConfig.activeDatabase.getValue("theme");
        if (currentTheme == null) {
            currentTheme = "theme01";
        }
        // Example: theme "theme01" looks up the drawable theme01_back. getIdentifier returns 0 for
        // a missing name, and setBackgroundResource(0) clears the background.
        int res = getResources().getIdentifier(currentTheme + "_back", "drawable", getPackageName());
        findViewById(R.id.main_activity_container).setBackgroundResource(res);

        // The bar stays up until acted on, and the action opens the update fragment.
        updateSnackbar = Snackbar
                .make(findViewById(R.id.main_container_coordinator), "نرم‌افزار شما بروز نیست.", Snackbar.LENGTH_INDEFINITE)
                .setAction("بروزرسانی", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                        transaction.replace(R.id.main_container_frame, UpdateFragment.newInstance("", ""), "updateFragment").addToBackStack("updateFragment");
                        transaction.commit();
                    }
                });

        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        // The reselect handler also goes through selectTab, so tapping the active tab rebuilds its
        // fragment.
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(int tabId) {
                selectTab(tabId);
            }
        });
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                selectTab(tabId);
            }
        });
        // This first selection runs while fragmentsReady is false, so selectTab returns without
        // pushing anything on top of the initial HomeFragment.
        bottomBar.selectTabAtPosition(0, true);

        fragmentsReady = true;
        bottomBar.selectTabAtPosition(0, true);

        // Back-stack pops are queued after the commits above, so this removes every entry the tab
        // selections pushed. Back at the home screen then reaches the rating prompt.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Request code 1 matches case 1 in onRequestPermissionsResult, which sets up the device id
        // after a grant or closes the activity on denial. When the permission is already held,
        // setup runs at once here.
        if (AppUtils.ensurePermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1, "دسترسی به اطلاعات تلفن، جهت استخراج کد یکتای تلفن همراه شما جهت اهراز هویت مورد نیاز است.")) {
            AppUtils.initDeviceId(this);
        }

        ((TextView) findViewById(R.id.toolbar_user_id_holder)).setText("شناسه کاربری: " + AppConfig.selectedCourseName);

        final MainActivity thisActivity = this;
        // The startup steps run in sequence on this thread: global settings, the agreement check,
        // notes, charts, the user-info timer, then the video dialog. Each request blocks only this
        // thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("app_id", AppConfig.selectedCourseName);
                    obj.put("rand", AppConfig.selectedCourseTitle);
                    obj.put("app_version", 67);
                } catch (JSONException e) {

                }
                String strRes = ApiClient.request(thisActivity, "AppV", "getGlobalSettings", obj);
                try {
                    JSONObject jsonRes = new JSONObject(strRes);
                    // Each {key, value} pair is written to the database before the UI blocks below
                    // read k_cell_filled, sign_agreement_text and the videos_message keys. A JSON
                    // failure skips both dialogs and moves on to the notes.
                    JSONArray jsonArray = jsonRes.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject o = jsonArray.getJSONObject(i);
                        AppConfig.activeDatabase.putValue(o.getString("key"), o.getString("value"));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The KabootarAuth dialogs show unless k_cell_filled is exactly
                            // "true".
                            String k_cell_filled = AppConfig.activeDatabase.getValue("k_cell_filled");
                            if (k_cell_filled == null || (!k_cell_filled.equals("true"))) {
                                new KabootarAuth(MainActivity.this).showAuthDialogs();
                            }
                        }
                    });
                    // A missing signed_agreement, or any value other than 1, opens the agreement
                    // dialog. A non-numeric value makes getInt throw, which skips it.
                    if (!jsonRes.has("signed_agreement") || (jsonRes.has("signed_agreement") && jsonRes.getInt("signed_agreement") != 1)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // Agreeing sends signAgreement on a new thread.
                                            // Success is silent. A non-success or unparseable
                                            // reply shows an error toast and finishes the
                                            // activity.
                                            Thread t = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    JSONObject obj = new JSONObject();
                                                    try {
                                                        obj.put("app_id", AppConfig.selectedCourseName);
                                                        obj.put("rand", AppConfig.selectedCourseTitle);
                                                        String strRes = ApiClient.request(MainActivity.this, "AppV", "signAgreement", obj);
                                                        Log.e("STRRES", strRes);
                                                        JSONObject jsonRes = new JSONObject(strRes);
                                                        if (!jsonRes.has("status") || !jsonRes.getString("status").equals("success")) {
                                                            Log.e("STATUS", "NOT_SUCCESS");
                                                            MainActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(MainActivity.this, "سوالات پی‌ان‌یو:\nخطا در برقراری ارتباط با سرور، لطفا مجددا امتحان کنید.", Toast.LENGTH_LONG).show();
                                                                    finish();
                                                                }
                                                            });
                                                        }
                                                    } catch (JSONException e) {
                                                        MainActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(MainActivity.this, "سوالات پی‌ان‌یو:\nخطا در برقراری ارتباط با سرور، لطفا مجددا امتحان کنید.", Toast.LENGTH_LONG).show();
                                                                finish();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                            t.start();
                                        } else {
                                            Log.e("STATUS", "CANCEL");
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }
                                };
                                TextView msg = new TextView(MainActivity.this);
                                String text = AppConfig.activeDatabase.getValue("sign_agreement_text");
                                // The fallback text contains the quoted rules phrase. Linkify
                                // links only an exact match of that phrase, so server text without
                                // it shows no link.
                                if (text == null) {
                                    text = "جهت استفاده از نرم‌افزار، لازم است «قوانین استفاده از نرم‌افزار» را مطالعه کنید.";
                                }
                                msg.setText(text);
                                Linkify.addLinks(msg,
                                        Pattern.compile("«قوانین استفاده از نرم‌افزار»"),
                                        "https://exam-archive.example/?page=rules&ref=android");
                                // Without a movement method, taps on the link in a plain TextView
                                // are not handled.
                                msg.setMovementMethod(LinkMovementMethod.getInstance());
                                int px = AppUtils.spToPx(18, MainActivity.this);
                                msg.setPadding(px, px, px, px);
                                msg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                try {
                                    // The dialog cannot be cancelled, so Back and outside taps
                                    // cannot skip it; only the two buttons close it. Errors from
                                    // show, such as when the activity window is gone, are ignored.
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle("قوانین استفاده از نرم‌افزار")
                                            .setView(msg)
                                            .setPositiveButton("مطالعه کرده و موافقم", clickListener)
                                            .setNeutralButton("بستن نرم‌افزار", clickListener)
                                            .setCancelable(false)
                                            .show();
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                } catch (JSONException e) {

                }
                JSONObject obj_notes = new JSONObject();
                try {
                    obj_notes.put("app_version", 67);
                } catch (JSONException e) {

                }
                // The raw replies are stored whole under "notes" and "charts" without being parsed
                // here.
                String strRes_notes = ApiClient.request(MainActivity.this, "AppV", "getNotes", obj_notes);
                AppConfig.activeDatabase.putValue("notes", strRes_notes);
                JSONObject obj_charts = new JSONObject();
                String strRes_charts = ApiClient.request(MainActivity.this, "AppV", "getCharts", obj_charts);
                AppConfig.activeDatabase.putValue("charts", strRes_charts);
                // This Timer starts at once and repeats every 120,000 ms (2 minutes). onDestroy
                // cancels it, or it is cancelled here when the activity is already destroyed.
                userInfoTimer = new Timer();
                // Each run stores the email under UserEmail and reloads the profile image from
                // auth_image. A JSON failure skips that run only.
                userInfoTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("app_id", AppConfig.selectedCourseName);
                            obj.put("rand", AppConfig.selectedCourseTitle);
                            String strRes = ApiClient.request(MainActivity.this, "AppV", "getUserInfo", obj);
                            JSONObject jsonRes_email = new JSONObject(strRes);
                            String email = jsonRes_email.getString("email");
                            AppConfig.activeDatabase.putValue("UserEmail", email);
                            AppUtils.loadProfileImage(MainActivity.this, jsonRes_email.getString("auth_image"));
                        } catch (JSONException e) {

                        }
                    }
                }, 0, 2 * 60 * 1000);
                if (isDestroyed()) userInfoTimer.cancel();
                // A link path of /Credits/ or /Archive/ skips the video dialog, so the deep-linked
                // screen is not covered.
                if (getIntent().getData() != null && (getIntent().getData().getPath().equalsIgnoreCase("/Credits/") || getIntent().getData().getPath().equalsIgnoreCase("/Archive/"))) {
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stored version numbers are parsed to Integer; a missing or
                            // non-numeric value stays null.
                            String last_videos_update_html_int = AppConfig.activeDatabase.getValue("last_videos_update_html_int");
                            String videos_message_update_html_int = AppConfig.activeDatabase.getValue("videos_message_update_html_int");
                            Integer last_videos_update_int = null;
                            if (last_videos_update_html_int != null) {
                                try {
                                    last_videos_update_int = Integer.parseInt(last_videos_update_html_int);
                                } catch (Exception e){

                                }
                            }
                            Integer videos_message_update_int = null;
                            if (videos_message_update_html_int != null) {
                                try {
                                    videos_message_update_int = Integer.parseInt(videos_message_update_html_int);
                                } catch (Exception e){

                                }
                            }
                            String videos_message_html = AppConfig.activeDatabase.getValue("videos_message_main_html");
                            boolean show_dialog = false;
                            if (videos_message_html != null) {
                                show_dialog = true;
                                // First time: no seen version yet but the server sent one, say 5.
                                // dont_show is reset to "false", 5 is saved as seen, and the
                                // dialog shows.
                                if (last_videos_update_int == null && videos_message_update_int != null) {
                                    AppConfig.activeDatabase.putValue("video_message_dont_show", "false");
                                    AppConfig.activeDatabase.putValue("last_videos_update_html_int", AppConfig.activeDatabase.getValue("videos_message_update_html_int"));
                                    last_videos_update_int = videos_message_update_int;
                                }
                                // A newer version re-enables the dialog. Example: seen 5 and
                                // current 7 set dont_show to "false" and switch to
                                // videos_message_update_html when it is present.
                                if (last_videos_update_int != null && videos_message_update_int != null && videos_message_update_int > last_videos_update_int) {
                                    AppConfig.activeDatabase.putValue("video_message_dont_show", "false");
                                    String videos_message_update_html = AppConfig.activeDatabase.getValue("videos_message_update_html");
                                    if (videos_message_update_html != null) {
                                        videos_message_html = videos_message_update_html;
                                    }
                                }
                                String video_message_dont_show = AppConfig.activeDatabase.getValue("video_message_dont_show");
                                // The dialog shows unless video_message_dont_show is stored as
                                // something other than "false".
                                if (videos_message_html == null || video_message_dont_show == null || video_message_dont_show.equals("false")){
                                    show_dialog = true;
                                } else {
                                    show_dialog = false;
                                }
                            }
                            if (show_dialog){
                                final View view = getLayoutInflater().inflate(R.layout.video_tutorial_dialog, null);
                                TextView textView = (TextView) view.findViewById(R.id.videos_message_text);
                                // Html.fromHtml renders the stored message's HTML markup as styled
                                // text.
                                textView.setText(Html.fromHtml(videos_message_html));
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Ticking the box and pressing either button saves the
                                        // current version as seen and sets dont_show to "true".
                                        // The dialog then stays hidden until a higher version
                                        // number arrives.
                                        if (((CheckBox)view.findViewById(R.id.dont_show_again_check)).isChecked()) {
                                            AppConfig.activeDatabase.putValue("last_videos_update_html_int", AppConfig.activeDatabase.getValue("videos_message_update_html_int"));
                                            AppConfig.activeDatabase.putValue("video_message_dont_show", "true");
                                        }
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            String url = AppConfig.activeDatabase.getValue("videos_message_url");
                                            // Falls back to the built-in URL when the settings
                                            // have no videos_message_url.
                                            if (url == null) {
                                                url = "https://exam-archive.example/?videos";
                                            }
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            startActivity(i);
                                        }
                                    }
                                };
                                try {
                                    new android.support.v7.app.AlertDialog.Builder(MainActivity.this).setView(view)
                                            .setTitle("سوالات پی ان یو")
                                            .setPositiveButton("نمایش ویدئوها", clickListener)
                                            .setNeutralButton("بستن", clickListener).show();
                                } catch (Exception e) {

                                }
                            }
                        }
                    });
                }
            }
        });
        t.start();
        checkChargeExecutor = Executors.newSingleThreadScheduledExecutor();
        // Both pollers start after 1 second. Their fixed delays, in seconds, come from the
        // connectTimeout and readTimeout config values. onDestroy shuts both down.
        checkChargeExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                refreshCharge();
            }
        }, 1, AppConfig.connectTimeout, TimeUnit.SECONDS);
        notifyExecutor = Executors.newSingleThreadScheduledExecutor();
        notifyExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                checkNotifications();
            }
        }, 1, AppConfig.readTimeout, TimeUnit.SECONDS);
        // Runs last, because it may select tabs, which needs bottomBar, its listeners and
        // fragmentsReady.
        routeTarget();
    }

    /** Opens the screen that the intent's target extra or link path names. */
    private void routeTarget() {
        // When there are no extras, pendingTarget keeps its current value: "" from onCreate, or
        // the value onNewIntent just set.
        Bundle extrasNotify = getIntent().getExtras();
        if (extrasNotify != null) {
            // The target extra is cast directly. An extra that is not a string would throw a
            // ClassCastException here, for a launching or a new intent.
            pendingTarget = (String) extrasNotify.get("target");
        }
        // With archive_course_id present, the archive opens directly with the id's text. Without
        // it, position 4 is selected through the bottom bar and its listener. A required forced
        // update blocks both.
        if (pendingTarget != null && pendingTarget.equals("archive")) {
            boolean forceUpdate = AppUtils.isForceUpdateRequired(this);
            if (!forceUpdate) {
                if (extrasNotify != null && extrasNotify.get("archive_course_id") != null) {
                    // An int from the download notifications, a String from push messages.
                    Object archiveCourseId = extrasNotify.get("archive_course_id");
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Unlike selectTab, this push uses no custom animations.
                    transaction.replace(R.id.main_container_frame, ArchiveFragment.newInstance(archiveCourseId.toString(), ""), "archiveFragment").addToBackStack("archiveFragment");
                    transaction.commit();
                } else {
                    bottomBar.selectTabAtPosition(4, true);
                }
            }
        } else if (pendingTarget != null && pendingTarget.equals("support")) {
            boolean forceUpdate = AppUtils.isForceUpdateRequired(this);
            if (!forceUpdate) {
                bottomBar.selectTabAtPosition(1, true);
            }
        } else if (pendingTarget != null && pendingTarget.equals("news_list")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container_frame, NewsListFragment.newInstance("", ""), "newsListFragment").addToBackStack("newsListFragment");
            transaction.commit();
        } else if (pendingTarget != null && pendingTarget.equals("events_list")) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_container_frame, NewsListFragment.newInstance("EVENTS", ""), "eventsListFragment").addToBackStack("eventsListFragment");
            transaction.commit();
        }
        // The path checks run independently of the target extra, so both can act. For example,
        // target "support" plus path /Credits/ selects position 1 and then 3. The match ignores
        // case but needs the whole path with both slashes: "/credits/" matches, "/Credits" does
        // not.
        if (getIntent().getData() != null && getIntent().getData().getPath().equalsIgnoreCase("/Credits/")) {
            boolean forceUpdate = AppUtils.isForceUpdateRequired(this);
            if (!forceUpdate) {
                bottomBar.selectTabAtPosition(3, true);
            }
        }
        if (getIntent().getData() != null && getIntent().getData().getPath().equalsIgnoreCase("/Archive/")) {
            boolean forceUpdate = AppUtils.isForceUpdateRequired(this);
            if (!forceUpdate) {
                bottomBar.selectTabAtPosition(4, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);

        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.main_activity_menu_news).getIcon();
        Drawable badgeDrawable = icon.findDrawableByLayerId(R.id.ic_group_count);
        BadgeDrawable badge;
        // An existing BadgeDrawable in the layer is reused. Otherwise a new one replaces whatever
        // drawable holds that layer id.
        if (badgeDrawable != null && badgeDrawable instanceof BadgeDrawable) {
            badge = (BadgeDrawable) badgeDrawable;
        } else {
            badge = new BadgeDrawable(this);
        }
        badge.setBadgeText(Integer.toString(newsCount));
        // mutate gives this icon its own state, so changing the badge does not change other
        // drawables loaded from the same resource.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_group_count, badge);

        LayerDrawable iconE = (LayerDrawable) menu.findItem(R.id.main_activity_menu_events).getIcon();
        Drawable badgeDrawableE = iconE.findDrawableByLayerId(R.id.ic_group_count);
        BadgeDrawable badgeE;
        if (badgeDrawableE != null && badgeDrawableE instanceof BadgeDrawable) {
            badgeE = (BadgeDrawable) badgeDrawableE;
        } else {
            badgeE = new BadgeDrawable(this);
        }
        badgeE.setBadgeText(Integer.toString(eventsCount));
        iconE.mutate();
        iconE.setDrawableByLayerId(R.id.ic_group_count, badgeE);

        // The image URL comes from the oauth_user_image key and may be null when nothing is
        // stored.
        String itemUserImageUrl = AppConfig.activeDatabase.getValue("oauth_user_image");
        AppUtils.loadProfileImage(this, itemUserImageUrl);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a poll in progress and cancels every later run.
        checkChargeExecutor.shutdownNow();
        notifyExecutor.shutdownNow();
        if (userInfoTimer != null) userInfoTimer.cancel();
        if (AppConfig.serviceConnection != null) {
            try {
                unbindService(AppConfig.serviceConnection);
            } catch (Exception e) {
            }
        }
        // The store object is disposed and cleared. AppConfig.serviceConnection is unbound but
        // left in place.
        if (AppConfig.currentStore != null) {
            AppConfig.currentStore.dispose();
        }
        AppConfig.currentStore = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is routed as the launching one is in onCreate.
        setIntent(intent);
        // Reset so a target from an earlier intent is not reused; a non-string target is ignored
        // here.
        pendingTarget = "";
        Bundle extrasNew = intent.getExtras();
        if (extrasNew != null) {
            if (extrasNew.get("target") instanceof String) {
                pendingTarget = (String) extrasNew.get("target");
            }
        }
        routeTarget();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        FragmentTransaction transaction;
        switch (id) {
            case R.id.main_activity_menu_profile:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.main_activity_menu_news:
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                transaction.replace(R.id.main_container_frame, NewsListFragment.newInstance("", ""), "newsListFragment").addToBackStack("newsListFragment");
                transaction.commit();
                return true;
            case R.id.main_activity_menu_events:
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                transaction.replace(R.id.main_container_frame, NewsListFragment.newInstance("EVENTS", ""), "eventsListFragment").addToBackStack("eventsListFragment");
                transaction.commit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Masking keeps the low 16 bits, so a request code that carries extra high bits still
        // matches. For example, 0x10001 becomes 1.
        switch (requestCode & 0xffff) {
            case 1: {
                // Code 1 is the phone-state request from onCreate. Without it the activity closes,
                // since identification depends on it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.initDeviceId(getApplicationContext());
                } else {
                    Toast.makeText(this, "سوالات پی‌ان‌یو:\nبدون این دسترسی اهراز هویت امکان پذیر نیست.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Even after a grant, storage may not be writable in this running process. The
                    // dialog's only button kills the process.
                    if (!Environment.getExternalStorageDirectory().canWrite()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                                        .setTitle("توجه")
                                        .setMessage("جهت دانلود فایل، لازم است نرم‌افزار را ببندید و مجددا باز کنید.")
                                        .setPositiveButton("بستن", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                android.os.Process.killProcess(android.os.Process.myPid());
                                            }
                                        })
                                        .show();
                            }
                        });
                        return;
                    }
                    // mkdirs returns false when the folder already exists; the result is not
                    // checked.
                    File myDir = new File(Environment.getExternalStorageDirectory(), "SoalatPNU");
                    myDir.mkdirs();
                    // The download starts only when a progress view was registered and
                    // AppConfig.userToken holds a value. That value is parsed as an int for the
                    // task, so non-numeric text throws NumberFormatException.
                    if (AppConfig.progressView != null) {
                        if (AppConfig.userToken == null) {
                            return;
                        }
                        // The progress bar must be the second child of the progress view's parent
                        // FrameLayout.
                        ProgressBar loadingProgress = (ProgressBar) ((FrameLayout) AppConfig.progressView.getParent()).getChildAt(1);
                        PdfDownloadTask downloadTask = new PdfDownloadTask(this, loadingProgress, Integer.parseInt(AppConfig.userToken));
                        // Each value is URL-encoded. Example shape:
                        // app_id=...&rand=...&course_id=42, where course_id repeats userToken.
                        String queryString = "app_id=" + URLEncoder.encode(AppConfig.selectedCourseName)
                                + "&rand=" + URLEncoder.encode(AppConfig.selectedCourseTitle)
                                + "&course_id=" + URLEncoder.encode(AppConfig.userToken);

                        // THREAD_POOL_EXECUTOR lets this download run in parallel with other
                        // AsyncTasks instead of waiting on the default serial executor.
                        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://exam-archive.example/service/service.php?module=AppV&request=createPDF", queryString, AppConfig.userToken);
                    }
                } else {
                    Toast.makeText(this, "سوالات پی‌ان‌یو:\nبدون این دسترسی دریافت فایل PDF امکانپذیر نیست.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
