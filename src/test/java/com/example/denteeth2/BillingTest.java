/*
 * Drives the billing screen in Mainview under Robolectric against TestBackend. openBilling signs a
 * patient in, taps the billing button, then waits until billingfrag fills fragconts and its
 * progress bar is gone, before cards and totals are read. The class installs PostRecordingWebView
 * so the receipt test can read what the app posted. One test adds a payment to the backend store
 * and deletes it in finally, so the class's other tests still see the seeded invoices. The last
 * test reopens billing and history and counts request threads.
 */
package com.example.denteeth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingTest.PostRecordingWebView.class)
public class BillingTest {

    /** ShadowWebView keeps no record of postUrl: this one keeps what the app asked the WebView to post. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static, so the last postUrl from any WebView in the test wins; the receipt test reads
         * them right after its tap.
         */
        static String postedUrl;
        static byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /**
     * Kept for its store, which tests change directly, and for baseUrl, used to build the expected
     * receipt URL.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.start();
    }

    private static View openBilling(String patientId) {
        Mainview activity = TestBackend.signedIn(patientId);
        activity.findViewById(R.id.btnbilling).performClick();
        TestBackend.waitFor("billing screen", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragconts) instanceof billingfrag);
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.fragconts).getView();
        // A hidden progress bar is taken as the sign that the bills reply has been handled.
        TestBackend.waitFor("bills", () -> view.findViewById(R.id.progressBilling).getVisibility() == View.GONE);
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void assertCard(View card, String invoice, String status, int colour, String amount, String payment) {
        assertEquals(invoice, text(card, R.id.txtBillInvoice));
        assertEquals(status, text(card, R.id.txtBillStatus));
        // Compared as packed ARGB ints; Color.rgb gives a fully opaque colour, so the label's
        // colour must be opaque too.
        assertEquals(colour, ((TextView) card.findViewById(R.id.txtBillStatus)).getCurrentTextColor());
        assertEquals(amount, text(card, R.id.txtBillAmount));
        assertEquals(payment, text(card, R.id.txtBillPayment));
    }

    @Test
    public void billsShowTotalsAndCardsAndRefreshReloads() {
        View view = openBilling("1");
        LinearLayout list = view.findViewById(R.id.billingListContainer);
        assertEquals(3, list.getChildCount());
        // Unpaid is 1,000 left on INV-2026-0002 plus 6,000 on INV-2026-0003 = 7,000; paid is 800 +
        // 1,000 = 1,800.
        assertEquals("₱7,000.00", text(view, R.id.txtUnpaidTotal));
        assertEquals("₱1,800.00", text(view, R.id.txtPaidTotal));
        assertEquals("2 unpaid • 3 invoices", text(view, R.id.txtBillCount));

        View paid = list.getChildAt(0);
        assertCard(paid, "INV-2026-0001", "Paid", Color.rgb(22, 101, 52), "₱800.00", "Fully paid • ₱800.00");
        assertEquals("Bright Smile Dental Clinic", text(paid, R.id.txtBillClinic));
        assertEquals("Appointment: 2026-09-14 09:00:00", text(paid, R.id.txtBillAppointment));
        View partly = list.getChildAt(1);
        assertCard(partly, "INV-2026-0002", "Partially Paid", Color.rgb(146, 64, 14), "₱1,000.00",
                "Total ₱2,000.00 • Paid ₱1,000.00");
        assertEquals("Tooth Extraction, Dental X-ray", text(partly, R.id.txtBillServices));
        assertCard(list.getChildAt(2), "INV-2026-0003", "Unpaid", Color.rgb(153, 27, 27), "₱6,000.00",
                "Total ₱6,000.00 • Due 2026-12-20");

        // A payment recorded at the clinic shows after Refresh.
        JsonObject payment = new JsonObject();
        // Billing 3 is INV-2026-0003; paying its 6,000 should make the paid total 1,800 + 6,000 =
        // 7,800 and leave 7,000 − 6,000 = 1,000 unpaid.
        payment.addProperty("billing_id", 3);
        payment.addProperty("amount", 6000);
        backend.store.insert("payments", "payment_id", payment);
        try {
            view.findViewById(R.id.btnRefreshBills).performClick();
            // Refresh reloads asynchronously, so the test waits for the new paid total before
            // checking the rest.
            TestBackend.waitFor("reload", () -> text(view, R.id.txtPaidTotal).equals("₱7,800.00"));
            assertEquals("₱1,000.00", text(view, R.id.txtUnpaidTotal));
            assertEquals("1 unpaid • 3 invoices", text(view, R.id.txtBillCount));
            // The same container is reused after the reload, so its third child now shows
            // INV-2026-0003 as Paid.
            assertEquals("Paid", text(list.getChildAt(2), R.id.txtBillStatus));
        } finally {
            // Runs even when an assertion fails, so later tests start from the seeded totals.
            backend.store.delete("payments", payment);
        }
    }

    @Test
    public void patientWithoutInvoicesSeesEmptyState() {
        JsonObject patient = new JsonObject();
        patient.addProperty("firstname", "Nina");
        // A fresh patient with no invoices; the id comes from the row the store returns after
        // insert.
        String id = backend.store.insert("patients", "patient_id", patient).get("patient_id").getAsString();
        View view = openBilling(id);
        assertEquals(0, ((LinearLayout) view.findViewById(R.id.billingListContainer)).getChildCount());
        assertEquals("No issued invoices yet.", text(view, R.id.txtEmptyBills));
        assertEquals(View.VISIBLE, view.findViewById(R.id.txtEmptyBills).getVisibility());
        assertEquals("₱0.00", text(view, R.id.txtUnpaidTotal));
        assertEquals("0 unpaid • 0 invoices", text(view, R.id.txtBillCount));
    }

    @Test
    public void tappingACardPostsTheInvoiceToTheReceiptPage() {
        View view = openBilling("1");
        ((LinearLayout) view.findViewById(R.id.billingListContainer)).getChildAt(1).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(backend.baseUrl() + "patient_invoice_receipt.php", PostRecordingWebView.postedUrl);
        String body = new String(PostRecordingWebView.postedData, StandardCharsets.UTF_8);
        // The second card is INV-2026-0002, so billing_id is 2, posted form-encoded with the
        // signed-in patient's id.
        assertEquals("patient_id=1&billing_id=2", body);

        // The negative button dismisses the receipt dialog; idling runs the dismissal.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void reopeningBillingAndHistoryStartsNoMoreRequestThreads() {
        Mainview activity = TestBackend.signedIn("1");
        // Used to wait for each screen's reply before the next tap.
        BooleanSupplier replied = TestBackend.repliesArrived();
        long threads = 0;
        for (int round = 0; round < 3; round++) {
            activity.findViewById(R.id.btnbilling).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.waitFor("bills", replied);
            activity.findViewById(R.id.btnhistory).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TestBackend.waitFor("history", replied);
            // The baseline is taken after the first round, so threads created on first use are
            // allowed; rounds two and three must add none.
            if (round == 0) threads = TestBackend.requestThreads();
        }
        assertEquals(threads, TestBackend.requestThreads());
    }
}
