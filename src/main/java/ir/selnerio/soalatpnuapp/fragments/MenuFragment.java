/*
 * Builds the app's main menu as a grid of entries and turns a tap on an entry into navigation.
 * onCreateView builds the entry list from stored settings and binds it through an inline
 * ArrayAdapter, which draws titles, icons and badge counts read from the hosting MainActivity. A
 * click handler switches on each entry's key to open a fragment, select a bottom-bar tab, start an
 * activity, show a dialog or end the process. A Timer started with the view redraws the grid every
 * ten seconds so the badges follow MainActivity's counters, and onDestroyView cancels it.
 */
package ir.selnerio.soalatpnuapp.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ir.selnerio.soalatpnuapp.AppConfig;
import ir.selnerio.soalatpnuapp.AppUtils;
import ir.selnerio.soalatpnuapp.LoginActivity;
import ir.selnerio.soalatpnuapp.MainActivity;
import ir.selnerio.soalatpnuapp.R;
import ir.selnerio.soalatpnuapp.SettingsActivity;
import ir.selnerio.soalatpnuapp.ThemeAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MenuFragment extends Fragment {

    /**
     * Reset to null in onDetach; MenuCallback declares no methods.
     */
    private MenuCallback callback;
    /**
     * Replaced each time onCreateView runs and cancelled in onDestroyView, so each view has its
     * own badge-refresh timer.
     */
    private Timer timer;

    /**
     * Returns a new fragment with an empty argument bundle.
     */
    public static MenuFragment newInstance(String param1, String param2) {
        MenuFragment fragment = new MenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        // Declared final because the click listener and the timer task read it after onCreateView
        // returns.
        final GridView menuGrid = (GridView) v.findViewById(R.id.menu_holder);

        String showTransactions = AppConfig.activeDatabase.getValue("show_transactions");
        // The credits entry is shown only when the stored value is exactly "true"; an unset key
        // (null) or any other text such as "TRUE" hides it, because equals is case-sensitive.
        boolean hideCredit = showTransactions == null || !showTransactions.equals("true");

        // True only when the fixed string equals the name() of the cafebazaar or myket StoreType
        // constant; when true, the update entry is hidden whatever show_updates holds.
        boolean fromGooglePlay = "soalatpnu".equals(AppConfig.StoreType.cafebazaar.name()) || "soalatpnu"
                .equals(AppConfig.StoreType.myket.name());

        String showUpdates = AppConfig.activeDatabase.getValue("show_updates");
        // The update entry needs both conditions: fromGooglePlay false and show_updates exactly
        // "true".
        boolean hideUpdate = fromGooglePlay || (showUpdates == null || !showUpdates.equals("true"));

        // Order here is the grid order. Without the two optional entries the list has 15 items,
        // and with both it has 17, so positions shift: support is at 6 when credits is hidden and
        // at 7 when it is shown. Clicks dispatch on key, not position, so the shift is harmless.
        ArrayList<MenuItem2> menuItemList = new ArrayList<>();
        menuItemList.add(new MenuItem2("search", "جستجو و دریافت نمونه سوالات", R.drawable.ic_search_black_24dp));
        menuItemList.add(new MenuItem2("archive", "بسته‌های خریداری شده", R.drawable.ic_archive_black_24dp));
        menuItemList.add(new MenuItem2("news", "اخبار", R.drawable.ic_notifications_active_black_24dp));
        menuItemList.add(new MenuItem2("events", "رویدادها", R.drawable.ic_volume_up_black_24dp));
        menuItemList.add(new MenuItem2("chart", "چارت درسی و منابع", R.drawable.ic_school_black_24dp));
        menuItemList.add(new MenuItem2("calendar", "تقویم امتحانات", R.drawable.ic_school_black_24dp));
        if (!hideCredit)
            menuItemList.add(new MenuItem2("credits", "افزایش اعتبار و تراکنش‌ها", R.drawable.ic_attach_money_black_24dp));
        menuItemList.add(new MenuItem2("support", "پشتیبانی (تیکت)", R.drawable.ic_message_black_24dp));
        menuItemList.add(new MenuItem2("telegram", "کانال تلگرام", R.drawable.ic_phone_iphone_black_24dp));
        if (!hideUpdate)
            menuItemList.add(new MenuItem2("update", "بروزرسانی", R.drawable.ic_update_black_24dp));
        menuItemList.add(new MenuItem2("account", "اطلاعات کاربری", R.drawable.ic_person_black_24dp));
        menuItemList.add(new MenuItem2("theme", "تنظیم ظاهر", R.drawable.ic_settings_black_24dp));
        menuItemList.add(new MenuItem2("share", "اشتراک گذاری", R.drawable.ic_share_black_24dp));
        menuItemList.add(new MenuItem2("help", "راهنما و درباره ما", R.drawable.ic_help_outline_black_24dp));
        menuItemList.add(new MenuItem2("review", "نظر دادن", R.drawable.ic_star_rate_black_18dp));
        menuItemList.add(new MenuItem2("logout", "خروج از کاربری", R.drawable.ic_exit_to_app_black_24dp));
        menuItemList.add(new MenuItem2("exit", "خروج از برنامه", R.drawable.ic_power_settings_new_black_18dp));


        // Copied into an array for the ArrayAdapter constructor, so the adapter holds exactly the
        // entries chosen above and no later additions.
        final MenuItem2[] menuItems = new MenuItem2[menuItemList.size()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = menuItemList.get(i);
        }

        // getView reads the entry's key at each bind to pick its badge, so the badge logic stays
        // correct however the list was filtered.
        final ArrayAdapter<MenuItem2> adapter = new ArrayAdapter<MenuItem2>(getContext(), R.layout
                .main_menu_item, menuItems) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A hidden entry's bare View may come back here for another position.
                if (convertView == null || convertView.findViewById(R.id.noti_holder) == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout
                            .main_menu_item, null);
                }

                final MenuItem2 item = getItem(position);

                // Entries that are currently disabled get an empty view
                if (item.key.equals("credits")) {
                    String showTransactions = AppConfig.activeDatabase.getValue("show_transactions");
                    boolean hideCredit = showTransactions == null || !showTransactions.equals("true");
                    if (hideCredit)
                        return new View(getActivity());
                }
                else if (item.key.equals("update")) {
                    boolean fromGooglePlay = "soalatpnu".equals(AppConfig.StoreType.cafebazaar.name()) || "soalatpnu"
                            .equals(AppConfig.StoreType.myket.name());
                    String showUpdates = AppConfig.activeDatabase.getValue("show_updates");
                    boolean hideUpdate = fromGooglePlay || (showUpdates == null || !showUpdates.equals("true"));
                    if (hideUpdate)
                        return new View(getActivity());
                }

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                TextView title = (TextView) convertView.findViewById(android.R.id.text1);
                TextView notiCount = (TextView) convertView.findViewById(R.id.noti_holder);

                // Hidden first because a recycled view may still show the badge of the news,
                // events or update entry it last displayed.
                notiCount.setVisibility(View.GONE);

                title.setText(item.title);

                int icId = item.iconRes;
                // Zero means the entry has no icon resource, so setImageResource is not called.
                if (icId != 0)
                    icon.setImageResource(icId);

                // Casts the host activity to MainActivity on every bind; this fragment can only be
                // hosted by MainActivity, and getActivity() must be non-null while the grid is drawing.
                int newsCount = ((MainActivity) getActivity()).newsCount;
                int eventsCount = ((MainActivity) getActivity()).eventsCount;
                int updateAvailable = ((MainActivity) getActivity()).updateAvailable;

                // Each badge shows the host's counter only when it is above zero; for example
                // newsCount 3 shows "3", while 0 keeps the badge hidden.
                if (item.key.equals("news")) {
                    notiCount.setText(Integer.toString(newsCount));
                    if (newsCount > 0)
                        notiCount.setVisibility(View.VISIBLE);
                    else
                        notiCount.setVisibility(View.GONE);
                }
                else if (item.key.equals("events")) {
                    notiCount.setText(Integer.toString(eventsCount));
                    if (eventsCount > 0)
                        notiCount.setVisibility(View.VISIBLE);
                    else
                        notiCount.setVisibility(View.GONE);
                }
                else if (item.key.equals("update")) {
                    notiCount.setText(Integer.toString(updateAvailable));
                    if (updateAvailable > 0)
                        notiCount.setVisibility(View.VISIBLE);
                    else
                        notiCount.setVisibility(View.GONE);
                }

                return convertView;
            }
        };

        menuGrid.setAdapter(adapter);
        menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A transaction is begun for every tap but committed only when a fragment was
                // chosen; every case that returns early leaves it uncommitted.
                final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out, R.anim.zoom_in, R.anim.zoom_out);
                // Used both as the fragment tag and as the back-stack entry name; news and events
                // share "newsListFragment" and differ only in the argument passed to newInstance.
                String tag = "";

                Fragment menuFragment = null;

                switch (adapter.getItem(position).key) {
                    case "search":
                        menuFragment = SearchFragment.newInstance("", "");
                        tag = "searchFragment";
                        break;
                    // Entries that map to a bottom-bar tab select that tab (archive 4, credits 3,
                    // support 1) instead of opening a fragment in the menu's container.
                    case "archive":
                        ((MainActivity) getActivity()).bottomBar.selectTabAtPosition(4, true);
                        return;
                    case "news":
                        menuFragment = NewsListFragment.newInstance("", "");
                        tag = "newsListFragment";
                        break;
                    case "events":
                        menuFragment = NewsListFragment.newInstance("EVENTS", "");
                        tag = "newsListFragment";
                        break;
                    case "chart":
                        menuFragment = ChartFragment.newInstance("", "");
                        tag = "chartFragment";
                        break;
                    case "calendar":
                        menuFragment = CalendarFragment.newInstance("", "");
                        tag = "calendarFragment";
                        break;
                    case "credits":
                        ((MainActivity) getActivity()).bottomBar.selectTabAtPosition(3, true);
                        return;
                    case "support":
                        ((MainActivity) getActivity()).bottomBar.selectTabAtPosition(1, true);
                        return;
                    case "telegram":
                        String channelUrl = AppConfig.activeDatabase.getValue("telegram_channel_url");
                        // Setting the package aims the link at the Telegram app. If that app
                        // cannot handle it, startActivity throws, and the catch retries the same
                        // link without a package so any handler can open it.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channelUrl));
                            intent.setPackage("org.telegram.messenger");
                            startActivity(intent);
                        }
                        catch (Exception ex) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(channelUrl));
                            startActivity(intent);
                        }
                        return;
                    case "update":
                        menuFragment = UpdateFragment.newInstance("", "");
                        tag = "updateFragment";
                        break;
                    case "account":
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        startActivity(intent);
                        return;
                    case "theme":
                        // themeNames and images must stay the same length and order, since the
                        // dialog's "which" index is used on themeNames and ThemeAdapter receives
                        // both arrays together.
                        final String[] themeNames = {"theme01", "theme02", "theme03",
                                "theme04", "theme05", "theme06"};
                        final Integer[] images = { R.drawable.theme01_thumb, R.drawable.theme02_thumb,
                                R.drawable.theme03_thumb, R.drawable.theme04_thumb,
                                R.drawable.theme05_thumb, R.drawable.theme06_thumb};
                        ThemeAdapter themeAdapter = new ThemeAdapter(getActivity(), themeNames, images);
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("انتخاب قالب")
                                        .setAdapter(themeAdapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String themeName = themeNames[which];
                                                // Stores the chosen name, then finds the background
                                                // drawable by name. For example "theme03" looks up
                                                // "theme03_back"; getIdentifier returns 0 when no
                                                // such drawable exists.
                                                AppConfig.activeDatabase.putValue("theme", themeName);
                                                getActivity().findViewById(R.id.main_activity_container).setBackgroundResource(
                                                        getActivity().getResources().getIdentifier(themeName + "_back", "drawable", getActivity().getPackageName()));
                                            }
                                        });
                        builder.show();
                        return;
                    case "share":
                        AppUtils.shareApp(getContext());
                        return;
                    case "logout":
                        AlertDialog.Builder logoutDialog =
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("خروج از حساب")
                                        .setMessage("آیا نسبت به خروج از حساب اطمینان دارید؟ جهت ورود مجدد، باید با شماره موبایل خود وارد شوید.")
                                        .setNegativeButton("خیر", null)
                                        .setPositiveButton("بلی", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Logging out clears the selected course and blanks
                                                // the stored userId and userRand. It then starts
                                                // LoginActivity and finishes the host, so Back
                                                // cannot return to the logged-in screens.
                                                AppConfig.selectedCourseName = null;
                                                AppConfig.activeDatabase.putValue("userId", "");
                                                AppConfig.selectedCourseTitle = null;
                                                AppConfig.activeDatabase.putValue("userRand", "");
                                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                                startActivity(intent);
                                                getActivity().finish();
                                            }
                                        });
                        logoutDialog.show();
                        return;
                    case "help":
                        menuFragment = HelpFragment.newInstance("", "");
                        tag = "helpFragment";
                        break;
                    case "review":
                        AppUtils.showRateDialog(getActivity());
                        return;
                    case "exit":
                        // Ask for a review before exiting if the app has not been rated yet
                        if (AppConfig.activeDatabase.getValue("rated_app") == null) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        AppUtils.showRateDialog(getActivity());
                                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }
                            };

                            AlertDialog.Builder rateDialog =
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("نظرسنجی")
                                            .setMessage("لطفا با ثبت نظر خود، ما را در ارائه خدمات بهتر یاری کنید. نظرات شما باعث دلگرمی ما خواهد بود.")
                                            .setPositiveButton("ثبت نظر", dialogClickListener)
                                            .setNegativeButton("بستن", dialogClickListener)
                                            .setNeutralButton("انصراف", dialogClickListener);
                            rateDialog.show();
                        } else
                            android.os.Process.killProcess(android.os.Process.myPid());
                        return;
                }

                // Only the fragment-opening cases reach here. replace puts the new screen in
                // main_container_frame, and addToBackStack makes Back restore this menu with the
                // reverse zoom animation.
                if (menuFragment != null) {
                    ft.replace(R.id.main_container_frame, menuFragment, tag).addToBackStack(tag);
                    ft.commit();
                }
            }
        });

        // Refresh the notification badges every 10 seconds, until this view is destroyed
        timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // run() executes on the timer's own thread; the adapter refresh is posted to the
                // UI thread because list views must only be changed there. getActivity() is null once the
                // fragment is detached, so it is read once.
                final android.app.Activity host = getActivity();
                if (menuGrid.getAdapter() == null || host == null)
                    return;

                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ArrayAdapter<MenuItem2>) menuGrid.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        };
        // The zero delay runs the first refresh right away; after that it repeats every 10000 ms,
        // that is ten seconds.
        timer.schedule(task, 0, 10000L);

        // Logged once per view creation under the page name "Services", while onResume reports the
        // screen on every resume.
        com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("PageView").putCustomAttribute("Page", "Services"));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The badge timer of this view ends with it; a new view starts its own.
        timer.cancel();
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
        callback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including when Back returns from a fragment opened from this menu.
        AppUtils.sendAnalyticsScreen("منو");
    }

    /**
     * One grid entry: key identifies it for binding and click dispatch and must match a case in
     * onItemClick, title is the displayed label, and iconRes is a drawable id where 0 means no
     * icon.
     */
    public static class MenuItem2 {
        public String key;
        public String title;
        public int iconRes;

        public MenuItem2(String key, String title, int iconRes) {
            this.key = key;
            this.title = title;
            this.iconRes = iconRes;
        }
    }


    public interface MenuCallback {

    }

}
