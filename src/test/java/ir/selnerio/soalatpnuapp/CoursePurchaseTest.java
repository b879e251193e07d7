/*
 * Robolectric tests for the course details screen and for buying its question package against the
 * test server. Each test starts a signed-in MainActivity. openCourse() swaps in a
 * CourseDetailsFragment and waits until the semester table and one of the buy, update or open
 * buttons appear, and openPurchaseDialog() taps buy and returns the dialog. The tests check prices
 * and their strike-through, where each purchase route lands (archive, credits tab, payment page),
 * the files handled on update, and the credits tab's charge list and transactions. Server state
 * such as credit, owned packages and published updates is set through the server object before the
 * course opens.
 */
package ir.selnerio.soalatpnuapp;

import static ir.selnerio.soalatpnuapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;
import ir.selnerio.soalatpnuapp.fragments.ArchiveFragment;
import ir.selnerio.soalatpnuapp.fragments.CourseDetailsFragment;
import ir.selnerio.soalatpnuapp.fragments.CreditsFragment;

/** Course details (getCourseDetails), buying or updating a package from them, and the credits tab. */
@RunWith(RobolectricTestRunner.class)
public class CoursePurchaseTest {
    private static final String COURSE = "1213001"; // price 120000, discount 100000, open 150000 rial
    /**
     * Set in setUp; user[0] is the id passed to the server's credit and package calls and expected
     * in payment links.
     */
    private BackendServer server;
    private String[] user;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        user = TestSupport.signIn("09121112233");
        TestSupport.videoSeen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() drives the activity through create, start and resume, so its views exist before
        // a test looks them up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void detailsShowSemesterTablePriceAndOnlyBuy() {
        CourseDetailsFragment f = openCourse();
        // Each table row holds one semester; icon() reads a column's drawable resource, and
        // columns 3 and 4 hold the semester label and a count.
        TableLayout table = f.getView().findViewById(R.id.detailsHolder);
        TableRow row = (TableRow) table.getChildAt(4); // 1401-1: anat na, test yes, pages yes
        assertEquals(R.drawable.detail_icon_na, icon(row, 0));
        assertEquals(R.drawable.detail_icon_yes, icon(row, 1));
        assertEquals("1401-1", ((TextView) row.getChildAt(3)).getText().toString());
        assertEquals("4", ((TextView) row.getChildAt(4)).getText().toString());
        assertEquals(R.drawable.detail_icon_no, icon((TableRow) table.getChildAt(2), 1)); // 1402-1 test no
        // With the package not owned, update and open stay gone and only buy can show.
        assertEquals(View.GONE, activity.findViewById(R.id.btnUpdatePackage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnOpenPackage).getVisibility());

        Dialog dialog = openPurchaseDialog();
        CharSequence buy = ((Button) dialog.findViewById(R.id.btn1)).getText();
        // Prices arrive in rial and show in toman, a tenth: price 120000 and discount 100000 give
        // "12000 10000", and only "12000" carries the strike-through span.
        assertEquals("خرید از شارژ کاربری (12000 10000 تومان)", buy.toString());
        StrikethroughSpan[] struck = ((Spanned) buy).getSpans(0, buy.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        assertEquals("12000", buy.subSequence(((Spanned) buy).getSpanStart(struck[0]), ((Spanned) buy).getSpanEnd(struck[0])).toString());
        // The open price of 150000 rial reads 15000 toman.
        assertEquals("خرید آزاد (15000 تومان)", ((Button) dialog.findViewById(R.id.btn2)).getText().toString());

        dialog.dismiss();
        // The second course has four semester rows and no discount, so the button shows one price,
        // 90000 / 10 = 9000, with no strike span, and open purchase still shows.
        openCourse("1218008", "مبانی سازمان و مدیریت", 4); // price 90000 rial, no discount
        dialog = openPurchaseDialog();
        buy = ((Button) dialog.findViewById(R.id.btn1)).getText();
        assertEquals("خرید از شارژ کاربری (9000 تومان)", buy.toString());
        assertEquals(0, ((Spanned) buy).getSpans(0, buy.length(), StrikethroughSpan.class).length);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn2).getVisibility());
    }

    @Test
    public void buyFromCreditOpensArchiveAndRefreshesCredit() {
        // 20000 toman of credit covers the discounted 10000 toman, leaving 10000, which must
        // appear in the action bar subtitle once the credit is refreshed.
        server.addCredit(user[0], 20000);
        openCourse();
        openPurchaseDialog().findViewById(R.id.btn1).performClick();
        waitFor("the archive", () -> shown() instanceof ArchiveFragment);
        assertEquals("سوالات پی‌ان‌یو:\nخرید با موفقیت به منوی «بسته‌ها» اضافه شد", ShadowToast.getTextOfLatestToast());
        waitFor("the new credit", () -> "اعتبار: 10000 تومان".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
    }

    @Test
    public void buyWithoutCreditGoesToCreditsTab() {
        // No credit was added, so buying from credit lands on the credits tab with a toast
        // carrying the not-enough-charge message.
        openCourse();
        openPurchaseDialog().findViewById(R.id.btn1).performClick();
        waitFor("the credits tab", () -> shown() instanceof CreditsFragment);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("شارژ شما جهت خرید از شارژ کافی نیست"));
    }

    @Test
    public void refusedPurchaseShowsServerMessage() {
        // The refused purchase leaves the details screen on show, and the server's reply appears
        // as the message of a dialog.
        openCourse();
        Dialog purchase = openPurchaseDialog();
        AppConfig.selectedCourseTitle = "stale"; // signed in again elsewhere: this login's rand is no longer valid
        purchase.findViewById(R.id.btn1).performClick();
        waitFor("the server's message", () -> "اطلاعات حساب کاربری نامعتبر است. لطفا دوباره وارد شوید.".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertTrue(shown() instanceof CourseDetailsFragment);
    }

    @Test
    public void openPurchaseOpensPaymentPage() {
        openCourse();
        Dialog dialog = openPurchaseDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn2).getVisibility());
        dialog.findViewById(R.id.btn2).performClick();
        // The open purchase leaves the app through a view intent carrying the course id and the
        // user's id.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://payments.example/plugins/epayment/select.php?open_course_id=" + COURSE + "&app_id=" + user[0],
                web.getDataString());
    }

    @Test
    public void updateRemovesOldPackageFiles() throws Exception {
        // The user owns the course and an update is published, so the details show update instead
        // of buy; 5000 toman of credit is added before the update is bought.
        server.givePackage(user[0], COURSE);
        server.publishUpdate(COURSE);
        server.addCredit(user[0], 5000);
        // A page image under the app's files and a pdf on external storage are created first, so
        // the update has old files to act on.
        File pages = new File(activity.getFilesDir(), "courses/" + COURSE + "/1402-2");
        assertTrue(pages.mkdirs() && new File(pages, "q01.png").createNewFile());
        File pdfs = new File(Environment.getExternalStorageDirectory(), "SoalatPNU");
        assertTrue(pdfs.mkdirs() && new File(pdfs, COURSE + ".pdf").createNewFile());

        CourseDetailsFragment f = openCourse();
        assertTrue(visible(R.id.btnUpdatePackage));
        assertEquals(View.GONE, activity.findViewById(R.id.btnBuyPackage).getVisibility());
        f.getView().findViewById(R.id.btnUpdatePackage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("بروزرسانی بسته سوال", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.btn1).performClick();
        waitFor("the archive", () -> shown() instanceof ArchiveFragment);
        assertEquals("سوالات پی‌ان‌یو:\nبروزرسانی با موفقیت انجام شد.", ShadowToast.getTextOfLatestToast());
        // After updating, the course's folder under files is gone entirely, while the external pdf
        // is renamed with an "_old" suffix rather than deleted.
        assertFalse(new File(activity.getFilesDir(), "courses/" + COURSE).exists());
        assertFalse(new File(pdfs, COURSE + ".pdf").exists());
        assertTrue(new File(pdfs, COURSE + "_old.pdf").exists());
    }

    @Test
    public void creditsTabListsChargesAndTransactionsAndOpensPaymentPage() {
        server.addCredit(user[0], 10000);
        // Waits for the setting the vpn note shows, so the first card can be compared with it.
        waitFor("the global settings", () -> AppConfig.activeDatabase.getValue("turn_off_vpn_note_credit") != null);
        // Tab 3 is the credits tab; the wait needs three rows: the charges card, the transactions
        // heading and the one payment from the 10000 credit.
        activity.bottomBar.selectTabAtPosition(3, true);
        waitFor("the credits", () -> shown() instanceof CreditsFragment
                && ((RecyclerView) shown().getView().findViewById(R.id.rec_credits)).getAdapter().getItemCount() == 3);
        RecyclerView rec = shown().getView().findViewById(R.id.rec_credits);
        View root = activity.getWindow().getDecorView();
        // A measure and layout at 1080 × 1920 makes the RecyclerView create its child rows, which
        // getChildAt reads next.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        View charges = rec.getChildAt(0);
        assertEquals(View.VISIBLE, charges.findViewById(R.id.vpn_note_holder).getVisibility());
        assertEquals(AppConfig.activeDatabase.getValue("turn_off_vpn_note_credit"), text(charges, R.id.vpn_note_text));
        ListView list = charges.findViewById(R.id.lst_charges);
        // Four charge choices; row 1 reads 10000 toman plus a 1000 toman gift and is checked by
        // default.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("10000 تومان + 1000 تومان هدیه", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("لیست تراکنش‌ها", text(rec.getChildAt(1), R.id.inf_layout_text));
        View payment = rec.getChildAt(2);
        // The payment row shows index 1, amount 10000 and a success state, with the card-network
        // logo as its image.
        assertEquals("1 10000 موفق", text(payment, R.id.txt_trans_index) + " " + text(payment, R.id.txt_trans_amount)
                + " " + text(payment, R.id.txt_trans_state));
        assertEquals(R.drawable.shetab_logo_small,
                shadowOf(((ImageView) payment.findViewById(R.id.img_trans_psp)).getDrawable()).getCreatedFromResId());

        // Picking row 2 and confirming the charge dialog opens the payment page with charge_id=2;
        // idling the main looper lets queued work finish before the started intent is read.
        list.performItemClick(null, 2, 2);
        charges.findViewById(R.id.btnCharge).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://payments.example/plugins/epayment/select.php?charge_id=2&app_id=" + user[0],
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the course's details as the course lists do and waits for the table and a button. */
    private CourseDetailsFragment openCourse() {
        return openCourse(COURSE, "اصول حسابداری ۱", 5);
    }

    /**
     * Replaces the main container with the details under the tag CourseFragment and adds it to the
     * back stack; the wait needs both the expected row count and a visible action button before
     * the fragment is returned.
     */
    private CourseDetailsFragment openCourse(String course, String name, int rows) {
        CourseDetailsFragment f = CourseDetailsFragment.newInstance(course, name);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container_frame, f, "CourseFragment").addToBackStack("CourseFragment").commit();
        waitFor("the course details", () -> ((ViewGroup) f.getView().findViewById(R.id.detailsHolder)).getChildCount() == rows
                && (visible(R.id.btnBuyPackage) || visible(R.id.btnUpdatePackage) || visible(R.id.btnOpenPackage)));
        return f;
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Dialog openPurchaseDialog() {
        // Fails at once unless buy is visible, rather than clicking a hidden button.
        assertTrue(visible(R.id.btnBuyPackage));
        activity.findViewById(R.id.btnBuyPackage).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private Fragment shown() {
        return TestSupport.shown(activity);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(TableRow row, int column) {
        // Each column cell is a ViewGroup whose first child is the icon; the Robolectric shadow
        // reports the resource the drawable came from, for comparison with R.drawable ids.
        ImageView image = (ImageView) ((ViewGroup) row.getChildAt(column)).getChildAt(0);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
