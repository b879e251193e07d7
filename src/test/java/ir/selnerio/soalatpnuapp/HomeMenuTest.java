/*
 * Robolectric tests for the home screen and the services menu of MainActivity. setUp waits for the
 * global settings, since menu entries, the share text and several flags come from them. Tests then
 * change stored values, tap home buttons, slides or menu cells, and check which fragment is on
 * show, which intents were started and which dialog appeared. The helpers read state through the
 * view tree and the slider's private adapter, and started() drains the started-activity queue in
 * launch order.
 */
package ir.selnerio.soalatpnuapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import ir.selnerio.soalatpnuapp.fragments.ArchiveFragment;
import ir.selnerio.soalatpnuapp.fragments.ChartFragment;
import ir.selnerio.soalatpnuapp.fragments.CreditsFragment;
import ir.selnerio.soalatpnuapp.fragments.HelpFragment;
import ir.selnerio.soalatpnuapp.fragments.HomeFragment;
import ir.selnerio.soalatpnuapp.fragments.MenuFragment;
import ir.selnerio.soalatpnuapp.fragments.NewsListFragment;
import ir.selnerio.soalatpnuapp.fragments.SearchFragment;
import ir.selnerio.soalatpnuapp.fragments.SupportFragment;
import ir.selnerio.soalatpnuapp.fragments.UpdateFragment;

/** Home screen (slider, action buttons, search button) and the services menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    /**
     * Built fresh for each test after the server is started and the user signed in.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.signIn("09121234567");
        TestSupport.videoSeen();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu entries and the share text come from the global settings fetched at start;
        // the charts are stored after the last of them.
        TestSupport.waitFor("global settings", () -> AppConfig.activeDatabase.getValue("charts") != null);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private SliderAdapter slides() {
        // The adapter is read by reflection from the layout's private field mSliderAdapter.
        SliderLayout slider = activity.findViewById(R.id.slider_holder);
        return ReflectionHelpers.getField(slider, "mSliderAdapter");
    }

    private Fragment shown() {
        TestSupport.waitFor("idle", () -> true);
        return TestSupport.shown(activity);
    }

    private void back() {
        // Pops synchronously, so the previous fragment is back before the next line looks at it.
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    private String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails if the newest dialog has already been dismissed; returns the text visible in its
        // window.
        assertTrue(d.isShowing());
        return TestSupport.visibleText(d.getWindow().getDecorView());
    }

    private void homeButton(String key) {
        activity.findViewById(R.id.home_action_button_holder).findViewWithTag(key).performClick();
    }

    private GridView openMenu() {
        homeButton("services");
        assertTrue(shown() instanceof MenuFragment);
        return activity.findViewById(R.id.menu_holder);
    }

    /**
     * Finds a menu entry by key among the items the adapter lists now, or -1 when the settings
     * hide it.
     */
    private int position(GridView grid, String key) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((MenuFragment.MenuItem2) grid.getAdapter().getItem(i)).key.equals(key)) return i;
        return -1;
    }

    private void tap(String key) {
        GridView grid = activity.findViewById(R.id.menu_holder);
        int i = position(grid, key);
        assertTrue("menu entry " + key, i >= 0);
        // The view built by the adapter is passed to the click, with the row as both position and
        // id.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        TestSupport.waitFor("idle", () -> true);
    }

    /** Every activity started so far, oldest first. */
    private List<Intent> started() {
        LinkedList<Intent> out = new LinkedList<>();
        // getNextStartedActivity returns and removes the newest intent first; adding each at the
        // front reverses that, so A then B started gives [A, B], and the queue is left empty.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) out.addFirst(i);
        return out;
    }

    @Test
    public void sliderShowsASlidePerSavedImage() {
        // The fourth image is awaited first; then images 1 to 4 must all be non-empty.
        TestSupport.waitFor("slider images", () -> new File(activity.getFilesDir(), "sliders/4.jpg").length() > 0);
        for (int id = 1; id <= 4; id++)
            assertTrue(new File(activity.getFilesDir(), "sliders/" + id + ".jpg").length() > 0);
        // On this first start the home screen on show fills in a slide per saved image.
        assertTrue(shown() instanceof HomeFragment);
        // The slider adapter must end with four slides, one per saved image.
        TestSupport.waitFor("a slide per image", () -> slides().getCount() == 4);
    }

    @Test
    public void slideActionsDispatch() throws Exception {
        // Twelve actions matched by index with opens; null marks the three with no fragment check:
        // the web link, the alert and settings.
        String[] actions = {"https://exam-archive.example/x", "alert://hello", "app://search", "app://archive",
                "app://news_list", "app://events_list", "app://credits", "app://support", "app://charts",
                "app://update", "app://settings", "app://help"};
        Class<?>[] opens = {null, null, SearchFragment.class, ArchiveFragment.class, NewsListFragment.class,
                NewsListFragment.class, CreditsFragment.class, SupportFragment.class, ChartFragment.class,
                UpdateFragment.class, null, HelpFragment.class};
        // A home screen built from a stored list: one slide per action, all on image 1.
        TestSupport.waitFor("slider images", () -> new File(activity.getFilesDir(), "sliders/4.jpg").length() > 0);
        // Every slide uses image id 1, which the wait above has seen saved, so each action gets a
        // slide.
        JSONArray list = new JSONArray();
        for (String a : actions) list.put(new JSONObject().put("id", 1).put("action", a));
        AppConfig.activeDatabase.putValue("slider", list.toString());
        // Selecting the menu tab and running pending transactions makes the slider be filled from
        // the stored list before its views are read.
        activity.selectTab(R.id.bottomBarMenu);
        activity.getSupportFragmentManager().executePendingTransactions();
        BaseSliderView[] slide = new BaseSliderView[actions.length];
        for (int i = 0; i < slide.length; i++) slide[i] = slides().getSliderView(i);
        // Drains intents started before the loop, so only the slides' intents are counted after
        // it.
        started();

        for (int i = 0; i < slide.length; i++) {
            slide[i].getView().performClick();
            if (opens[i] != null) assertEquals(actions[i], opens[i], shown().getClass());
            if (actions[i].startsWith("alert")) assertTrue(dialogText().contains("hello"));
            // events_list opens the same news fragment, told apart by param1 "EVENTS".
            if (actions[i].endsWith("events_list")) assertEquals("EVENTS", shown().getArguments().getString("param1"));
        }
        List<Intent> intents = started();
        assertEquals(2, intents.size());
        assertEquals(Intent.ACTION_VIEW, intents.get(0).getAction());
        assertEquals(actions[0], intents.get(0).getDataString());
        assertEquals(SettingsActivity.class.getName(), intents.get(1).getComponent().getClassName());
    }

    @Test
    public void homeButtonsOpenServicesChartShareAndSearch() {
        homeButton("services");
        assertTrue(shown() instanceof MenuFragment);
        back();
        homeButton("chart");
        assertTrue(shown() instanceof ChartFragment);
        back();
        homeButton("share");
        // Share starts a chooser that wraps the actual share intent in EXTRA_INTENT, whose text is
        // the stored share_string.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AppConfig.activeDatabase.getValue("share_string"), share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.home_search_btn).performClick();
        assertTrue(shown() instanceof SearchFragment);
    }

    @Test
    public void homeSearchIsBlockedWhileAnUpdateIsForced() {
        // With force_update "true" the search button leaves home on show and opens a dialog
        // containing the first line of the stored force_update message.
        AppConfig.activeDatabase.putValue("force_update", "true");
        activity.findViewById(R.id.home_search_btn).performClick();
        assertTrue(shown() instanceof HomeFragment);
        assertTrue(dialogText().contains(AppConfig.activeDatabase.getValue("force_update_message").split("\n")[0]));
    }

    @Test
    public void menuEntriesDoWhatTheirCaseSays() {
        openMenu();
        // Keys and the fragment each must open are matched by index; each is popped before the
        // next tap, so every tap starts from the menu.
        String[] keys = {"search", "archive", "news", "events", "chart", "credits", "support", "update", "help"};
        Class<?>[] opens = {SearchFragment.class, ArchiveFragment.class, NewsListFragment.class, NewsListFragment.class,
                ChartFragment.class, CreditsFragment.class, SupportFragment.class, UpdateFragment.class, HelpFragment.class};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            assertEquals(keys[i], opens[i], shown().getClass());
            if (keys[i].equals("events")) assertEquals("EVENTS", shown().getArguments().getString("param1"));
            back();
        }
        tap("telegram");
        // The telegram entry's intent names a target package as well as the link.
        Intent tg = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://telegram.example/soalatpnu", tg.getDataString());
        assertEquals("org.telegram.messenger", tg.getPackage());
        tap("account");
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap("share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        tap("review");
        assertTrue(dialogText().contains("از قسمت پشتیبانی ما را مطلع فرمایید"));
        ShadowDialog.getLatestDialog().dismiss();
        // Exit asks first; its negative button kills the process, which Robolectric's
        // ShadowProcess records.
        tap("exit");
        assertTrue(dialogText().contains("ما را در ارائه خدمات بهتر یاری کنید"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("idle", () -> true);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void themeChoiceIsStoredAndShownAtOnce() {
        openMenu();
        tap("theme");
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = chooser.getListView();
        // Six themes; row 2 is the third, theme03: its thumbnail appears in the row, and picking
        // it stores "theme03" and sets its background on the main container straight away.
        assertEquals(6, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals(R.drawable.theme03_thumb, shadowOf(((ImageView) row.findViewById(R.id.theme_item_image)).getDrawable()).getCreatedFromResId());
        rows.performItemClick(row, 2, 2);
        assertEquals("theme03", AppConfig.activeDatabase.getValue("theme"));
        assertEquals(R.drawable.theme03_back, shadowOf(activity.findViewById(R.id.main_activity_container).getBackground()).getCreatedFromResId());
    }

    @Test
    public void creditsAndUpdateAreListedOnlyWhenTheirSettingIsTrue() {
        GridView grid = openMenu();
        assertTrue(position(grid, "credits") >= 0 && position(grid, "update") >= 0);
        back();
        // "false" hides credits, and "1" for show_updates hides update too, so "1" is not taken as
        // on.
        AppConfig.activeDatabase.putValue("show_transactions", "false");
        AppConfig.activeDatabase.putValue("show_updates", "1");
        grid = openMenu();
        assertEquals(-1, position(grid, "credits"));
        assertEquals(-1, position(grid, "update"));
    }

    @Test
    public void menuBadgesShowMainActivityCounts() {
        GridView grid = openMenu();
        // The counts are set on the activity after the menu shows; the badges read them when
        // getView builds each cell: 3 shows "3", 0 hides the badge, and chart shows none.
        activity.newsCount = 3;
        activity.eventsCount = 0;
        activity.updateAvailable = 1;
        TextView news = badge(grid, "news"), events = badge(grid, "events"), update = badge(grid, "update");
        assertEquals(View.VISIBLE, news.getVisibility());
        assertEquals("3", news.getText().toString());
        assertEquals(View.GONE, events.getVisibility());
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals("1", update.getText().toString());
        assertEquals(View.GONE, badge(grid, "chart").getVisibility());
    }

    @Test
    public void aHiddenEntrysBlankCellIsNotReusedForAnother() {
        GridView grid = openMenu();
        // Hiding credits while the menu is up makes getView return a blank cell for its old
        // position; passing that blank as convertView for news must still come back with the news
        // title in text1.
        AppConfig.activeDatabase.putValue("show_transactions", "false"); // turned off while shown
        View blank = grid.getAdapter().getView(position(grid, "credits"), null, grid);
        View news = grid.getAdapter().getView(position(grid, "news"), blank, grid);
        assertEquals("اخبار", ((TextView) news.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void menuTimerEndsWithItsView() {
        openMenu();
        // Counts timer threads, then rebuilds the menu view three times through help and back; the
        // old views' timers must end, bringing the count back to at most the starting one.
        int timers = timerThreads();
        for (int i = 0; i < 3; i++) {
            tap("help");
            back(); // the menu's view is made again
        }
        assertTrue(shown() instanceof MenuFragment);
        TestSupport.waitFor("the old views' timers to end", () -> timerThreads() <= timers);
    }

    private static int timerThreads() {
        int n = 0;
        // java.util.Timer names its thread "Timer-" plus a serial number by default, so counting
        // that prefix covers every such timer.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) n++;
        return n;
    }

    private TextView badge(GridView grid, String key) {
        // The badge is the noti_holder view inside a cell built fresh for that key's position.
        return grid.getAdapter().getView(position(grid, key), null, grid).findViewById(R.id.noti_holder);
    }
}
