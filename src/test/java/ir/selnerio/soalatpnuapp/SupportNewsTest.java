/*
 * Robolectric tests, run with a tall screen qualifier, that open the support, news, events and
 * help screens from MainActivity against the TestSupport server. Ticket tests send through the
 * form that sits in the support list's first row, check validation and ordering, and check that a
 * reused card holder loses the unanswered style. News tests check list counts, the important
 * filter, the stored last-id markers, post loading with and without a network, and the filter
 * after coming back from a post. A lifecycle test destroys the activity while the list's answer is
 * still queued. The help test checks the HTML and base URL handed to the WebView.
 */
package ir.selnerio.soalatpnuapp;

import static ir.selnerio.soalatpnuapp.TestSupport.server;
import static ir.selnerio.soalatpnuapp.TestSupport.shown;
import static ir.selnerio.soalatpnuapp.TestSupport.visibleText;
import static ir.selnerio.soalatpnuapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import ir.selnerio.soalatpnuapp.fragments.HelpFragment;
import ir.selnerio.soalatpnuapp.fragments.HomeFragment;
import ir.selnerio.soalatpnuapp.fragments.MenuFragment;
import ir.selnerio.soalatpnuapp.fragments.NewsDetailFragment;
import ir.selnerio.soalatpnuapp.fragments.SupportFragment;

/** Support tickets, news and events, help: each opened from MainActivity as the app does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SupportNewsTest {
    /**
     * The signed-in user's pair; index 0 is the id the server uses to answer that user's tickets.
     */
    private String[] user;

    @Before
    public void setUp() {
        TestSupport.startServer();
        user = TestSupport.signIn("09121234567");
        TestSupport.videoSeen();
        // Markers as after the first notification poll, so that poll does not race the lists' own.
        AppConfig.activeDatabase.putValue("last_news_id", "0");
        AppConfig.activeDatabase.putValue("last_event_id", "0");
        // Granted before any activity starts, for every test in the class.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static RecyclerView openSupport(final MainActivity a) {
        // Child 1 of the bottom bar opens support. The wait ends only when the form's send button
        // exists inside the fragment's view.
        a.bottomBar.getChildAt(1).performClick();
        waitFor("support form", () -> shown(a) instanceof SupportFragment
                && shown(a).getView().findViewById(R.id.inf_layout_btn_send) != null);
        return shown(a).getView().findViewById(R.id.my_recycler_view);
    }

    /** Fills the form row and presses send; confirms the dialog when one comes up. */
    private static void send(RecyclerView list, int cat, String title, String text) {
        // The form is the list's first child. cat is a spinner position, and position 0 is refused
        // as a missing category.
        View form = list.getChildAt(0);
        ((Spinner) form.findViewById(R.id.ticket_cats)).setSelection(cat);
        ((EditText) form.findViewById(R.id.inf_layout_input_title)).setText(title);
        ((EditText) form.findViewById(R.id.inf_layout_input_text)).setText(text);
        // Dialogs are compared by identity. A new latest dialog after the click means the form
        // passed its checks and asked for confirmation.
        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.inf_layout_btn_send).performClick();
        if (ShadowDialog.getLatestDialog() != before)
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(visibleText(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' ')).append('\n');
        return b.toString();
    }

    @Test
    public void supportTicketsListedWithRepliesAndSentFromTheForm() {
        final MainActivity a = TestSupport.startMain();
        final RecyclerView list = openSupport(a);
        send(list, 1, "مشکل ورود", "کد پیامک نمی‌رسد.");
        waitFor("first ticket listed", () -> visibleText(list).contains("بدون پاسخ"));
        // The reply is passed with a backslash-n escape, and the list shows it as two lines.
        server.answerTicket(user[0], "کد دوباره فرستاده شد.\\nلطفا بررسی کنید.");
        send(list, 3, "بسته باز نمی‌شود", "پس از دریافت خطا می‌دهد.");
        // The form keeps the title until the list is loaded again, with the reply.
        waitFor("second ticket listed", () -> visibleText(list).contains("لطفا بررسی کنید."));

        // Newest first: the new ticket is marked unanswered, the older one shows its reply.
        String shown = visibleText(list);
        // The newest ticket comes before the unanswered mark, which comes before the older ticket.
        assertTrue(shown, shown.indexOf("بسته باز نمی‌شود") < shown.indexOf("بدون پاسخ"));
        assertTrue(shown, shown.indexOf("بدون پاسخ") < shown.indexOf("مشکل ورود"));
        assertTrue(shown, shown.endsWith("کد پیامک نمی‌رسد.\nکد دوباره فرستاده شد.\nلطفا بررسی کنید.\n"));

        // A card holder reused for an answered ticket (as scrolling does) drops the unanswered mark.
        RecyclerView.Adapter adapter = list.getAdapter();
        // Position 0 is the form, 1 the new unanswered ticket and 2 the older answered one. The
        // one holder is bound to 1, then to 2.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 1);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 2);
        TextView reply = holder.itemView.findViewById(R.id.inf_layout_reply);
        // Binding the answered ticket must reset the red colour and the centred gravity left over
        // from the unanswered one.
        assertNotEquals(Color.RED, reply.getCurrentTextColor());
        assertNotEquals(Gravity.CENTER, reply.getGravity());
    }

    @Test
    public void supportLeftWhileItsListIsOnTheWay() throws InterruptedException {
        final MainActivity a = TestSupport.startMain();
        openSupport(a); // the list is then cached, so the form shows before the network answer
        a.bottomBar.getChildAt(0).performClick();
        waitFor("home", () -> shown(a) instanceof HomeFragment);
        synchronized (server) { // holds the list's network answer until the form is shown
            openSupport(a);
        }
        Thread.sleep(1000); // the answer comes and its update waits on the main looper
        android.app.Instrumentation i = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The activity is destroyed before the main looper has run the queued update. The idle
        // that follows runs it, and the test passes if nothing throws.
        i.callActivityOnPause(a);
        i.callActivityOnStop(a);
        i.callActivityOnDestroy(a);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String snackbar(MainActivity a) {
        // Returns null while no snackbar is shown.
        TextView t = a.findViewById(R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void supportFormRefusesMissingCategoryAndShortTitle() {
        final MainActivity a = TestSupport.startMain();
        RecyclerView list = openSupport(a);
        Dialog before = ShadowDialog.getLatestDialog();
        send(list, 0, "عنوان درخواست", "متن کامل درخواست");
        // Each refusal is shown as a snackbar message.
        waitFor("category refused", () -> "موضوع درخواست را انتخاب کنید".equals(snackbar(a)));
        send(list, 2, "شارژ", "متن کامل درخواست");
        waitFor("title refused", () -> "فیلد عنوان خیلی کوتاه است".equals(snackbar(a)));
        // Neither bad form opened a confirmation, and the list still holds only the form row.
        assertSame("no confirm dialog", before, ShadowDialog.getLatestDialog());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The shown news/events list's row count, -1 while none is shown. */
    private static int newsRows(MainActivity a) {
        ListView l = a.findViewById(R.id.lst_news);
        // Returns -1 both when no list is shown and when it has no adapter yet.
        return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount();
    }

    @Test
    public void newsAndEventsListedFilteredAndPostOpened() {
        final MainActivity a = TestSupport.startMain();
        shadowOf(a).clickMenuItem(R.id.main_activity_menu_news);
        // All twelve news rows are listed, and the filter button cuts them to four.
        waitFor("news list", () -> newsRows(a) == 12);
        ListView lst = a.findViewById(R.id.lst_news);
        assertTrue(rows(lst).startsWith("بسته‌های جدید کارشناسی ارشد 1403/11/28 13:20\n"));
        a.findViewById(R.id.btnImp).performClick();
        waitFor("important only", () -> newsRows(a) == 4);
        assertEquals("آغاز امتحانات میان‌ترم 1403/11/24 10:10\nتمدید مهلت حذف و اضافه 1403/11/06 09:30\n"
                + "زمان‌بندی امتحانات پایان نیمسال 1403/10/25 08:15\nآغاز ثبت‌نام نیمسال دوم 1403/10/20 09:00\n", rows(lst));
        // After listing, the news marker holds the highest id, 12.
        assertEquals("12", AppConfig.activeDatabase.getValue("last_news_id"));

        // The item click passes the row view, position and id all from index 1.
        lst.performItemClick(lst.getChildAt(1), 1, 1);
        waitFor("post shown", () -> shown(a) instanceof NewsDetailFragment
                && "تمدید مهلت حذف و اضافه".equals(((TextView) a.findViewById(R.id.news_title)).getText().toString()));
        // The post body is loaded into the WebView as data, and its HTML ends with the post's
        // paragraph.
        ShadowWebView.LoadData page = shadowOf((WebView) a.findViewById(R.id.news_text)).getLastLoadData();
        assertTrue(page.data, page.data.endsWith("<p>مهلت حذف و اضافه تا پایان هفته دوم بهمن تمدید شد.</p>"));

        shadowOf(a).clickMenuItem(R.id.main_activity_menu_events);
        waitFor("events list", () -> newsRows(a) == 5);
        assertEquals("لیست رویدادها", ((TextView) a.findViewById(R.id.course_name)).getText().toString());
        // The events list reuses the news list view, with a different title and the filter button
        // hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btnImp).getVisibility());
        assertTrue(rows((ListView) a.findViewById(R.id.lst_news)).startsWith("نمایشگاه کتاب دانشگاهی 1403/12/02 10:00\n"));
        // After listing, the events marker holds 5, the count of rows shown.
        assertEquals("5", AppConfig.activeDatabase.getValue("last_event_id"));
    }

    @Test
    public void postShowsAnErrorWhenItCannotBeLoaded() {
        final MainActivity a = TestSupport.startMain();
        shadowOf(a).clickMenuItem(R.id.main_activity_menu_news);
        waitFor("news list", () -> newsRows(a) == 12);
        // Clearing the active network after the list loaded makes the post fetch fail, so the
        // WebView shows the error text.
        shadowOf((android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView lst = a.findViewById(R.id.lst_news);
        lst.performItemClick(lst.getChildAt(1), 1, 1);
        waitFor("error in place of the placeholder", () -> shown(a) instanceof NewsDetailFragment
                && shadowOf((WebView) a.findViewById(R.id.news_text)).getLastLoadData().data.contains("خطا در دریافت اطلاعات"));
    }

    @Test
    public void newsFilterWorksAfterReturningFromAPost() {
        final MainActivity a = TestSupport.startMain();
        shadowOf(a).clickMenuItem(R.id.main_activity_menu_news);
        waitFor("news list", () -> newsRows(a) == 12);
        a.findViewById(R.id.btnImp).performClick();
        waitFor("important only", () -> newsRows(a) == 4);
        ListView lst = a.findViewById(R.id.lst_news);
        lst.performItemClick(lst.getChildAt(0), 0, 0);
        waitFor("post", () -> shown(a) instanceof NewsDetailFragment);
        // Going back shows the full list again, not the filtered one, and the filter still works
        // after that.
        a.onBackPressed();
        waitFor("whole list again", () -> newsRows(a) == 12);
        a.findViewById(R.id.btnImp).performClick();
        waitFor("important only again", () -> newsRows(a) == 4);
    }

    @Test
    public void helpShownRightToLeft() {
        final MainActivity a = TestSupport.startMain();
        shown(a).getView().findViewWithTag("services").performClick();
        waitFor("menu", () -> shown(a) instanceof MenuFragment && shown(a).getView() != null);
        GridView grid = shown(a).getView().findViewById(R.id.menu_holder);
        int row = 0;
        while (!((MenuFragment.MenuItem2) grid.getAdapter().getItem(row)).key.equals("help")) row++;
        grid.performItemClick(null, row, row);
        waitFor("help page", () -> shown(a) instanceof HelpFragment
                && shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        // The help HTML starts with an rtl direction style and is loaded with the asset folder as
        // its base URL. It must not contain the text "null".
        assertTrue(page.data, page.data.startsWith("<style>html{direction:rtl;}</style><h3>راهنمای نرم‌افزار</h3>"));
        assertEquals("file:///android_asset/", page.baseUrl);
        assertFalse(page.data, page.data.contains("null"));
    }
}
