/*
 * Loads the logged-in patient's bills from the billing server and shows them as a summary plus one
 * card per bill, taking the patient id from the "user_session" preferences on every call. Tapping
 * a card opens a server-rendered receipt page in a WebView dialog, posting the patient and billing
 * ids. A second path runs loadBillDetails, then showInvoiceDialog, which builds item rows and
 * payment cards; those cards open showOfficialReceiptDialog and openPaymentProof, which shows
 * images in-app and hands other files to another app. Every Volley request carries REQUEST_TAG and
 * is cancelled in onDestroyView. Shared string helpers treat blank text and the literal "null" as
 * missing, so the dialogs fall back to placeholder text.
 */
package com.example.denteeth2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are bound once in onCreateView and read by the network callbacks, so their order of
 * use is fixed: loadBills and every dialog method assume onCreateView has already run.
 */
public class billingfrag extends Fragment {

    /**
     * Every request this fragment queues is given this tag, so one cancelAll call in onDestroyView
     * stops them all; a new request that skips setTag would keep running after the view is gone.
     */
    private static final String REQUEST_TAG = "billing_requests";
    /**
     * Both endpoints are built from ApiConfig.BASE_URL when the fragment object is constructed.
     */
    private final String urlGetBills = ApiConfig.BASE_URL + "get_patient_bills.php";
    private final String urlGetBillDetails = ApiConfig.BASE_URL + "get_patient_bill_details.php";

    /**
     * Assigned in onCreateView; getPatientId reads it with no null check, so calling it earlier
     * throws a NullPointerException.
     */
    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;
    private LinearLayout billingListContainer;
    private TextView txtUnpaidTotal;
    private TextView txtPaidTotal;
    private TextView txtBillCount;
    private TextView txtEmptyBills;
    private ProgressBar progressBilling;
    private Button btnRefreshBills;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_billingfrag, container, false);
        // The session is read from the private "user_session" preferences file, the same file
        // getPatientId reads the patient_id key from.
        sharedPreferences = requireActivity().getSharedPreferences("user_session", Context.MODE_PRIVATE);
        requestQueue = ApiConfig.requestQueue(requireContext());

        billingListContainer = view.findViewById(R.id.billingListContainer);
        txtUnpaidTotal = view.findViewById(R.id.txtUnpaidTotal);
        txtPaidTotal = view.findViewById(R.id.txtPaidTotal);
        txtBillCount = view.findViewById(R.id.txtBillCount);
        txtEmptyBills = view.findViewById(R.id.txtEmptyBills);
        progressBilling = view.findViewById(R.id.progressBilling);
        btnRefreshBills = view.findViewById(R.id.btnRefreshBills);

        // The listener is attached before the first load; setLoading then disables this button
        // while a request is in flight, so taps during loading do not queue duplicate requests.
        btnRefreshBills.setOnClickListener(v -> loadBills());
        loadBills();
        return view;
    }

    /**
     * Returns the stored id trimmed, or "" when the key is missing; for example " 42 " becomes
     * "42". Every caller treats "" as no session.
     */
    private String getPatientId() {
        return sharedPreferences.getString("patient_id", "").trim();
    }

    /**
     * Fetches the bill list by POST with the patient id as a form field, then fills the three
     * summary views and adds one card per bill. Every failure path (no session, success flag not
     * "1", bad JSON, network error) ends in showEmptyState, which also clears any cards.
     */
    private void loadBills() {
        String patientId = getPatientId();
        if (patientId.isEmpty()) {
            showEmptyState("Patient session not found. Please log in again.");
            return;
        }

        // Old cards are removed before the request is sent, so a refresh replaces the list instead
        // of appending to it; the empty-state text stays hidden until the response decides.
        setLoading(true);
        billingListContainer.removeAllViews();
        txtEmptyBills.setVisibility(View.GONE);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                urlGetBills,
                response -> {
                    setLoading(false);
                    try {
                        // A body that is not a JSON object throws JSONException and lands in the
                        // catch below.
                        JSONObject root = new JSONObject(response.trim());
                        // The flag is compared as text: optString turns a numeric 1 into "1", so
                        // both "1" and 1 pass, while true, "true" or a missing key fail.
                        if (!"1".equals(root.optString("success", "0"))) {
                            showEmptyState(root.optString("message", "Unable to load invoices."));
                            return;
                        }

                        // A missing or non-array "bills" value gives count 0 and leads to the
                        // empty state below.
                        JSONArray bills = root.optJSONArray("bills");
                        int count = bills == null ? 0 : bills.length();
                        // The unpaid count and both totals are taken from the server as sent, not
                        // summed from the bills; each defaults to 0 when absent.
                        int unpaidCount = root.optInt("unpaid_count", 0);
                        double unpaidTotal = root.optDouble("unpaid_total", 0);
                        double paidTotal = root.optDouble("paid_total", 0);

                        txtUnpaidTotal.setText(formatPeso(unpaidTotal));
                        txtPaidTotal.setText(formatPeso(paidTotal));
                        // For example, unpaid_count 2 with five bills gives "2 unpaid • 5
                        // invoices".
                        txtBillCount.setText(unpaidCount + " unpaid • " + count + " invoices");

                        // The totals set above stay on screen even when no cards are shown.
                        if (count == 0) {
                            showEmptyState("No issued invoices yet.");
                            return;
                        }

                        // getJSONObject throws when an element is not an object; the catch then
                        // calls showEmptyState, which also removes any cards already added in this
                        // loop.
                        for (int i = 0; i < bills.length(); i++) {
                            addBillCard(bills.getJSONObject(i));
                        }

                    } catch (JSONException e) {
                        showEmptyState("The billing server returned invalid data.");
                        Toast.makeText(requireContext(),
                                "JSON error: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    setLoading(false);
                    showEmptyState("Cannot connect to the billing server.");
                    // Picks the most specific text available: "HTTP 500" when a response arrived
                    // with status 500, otherwise the error's own message, otherwise "Network
                    // error".
                    String message = error.networkResponse != null
                            ? "HTTP " + error.networkResponse.statusCode
                            : error.getMessage() == null ? "Network error" : error.getMessage();
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                }
        ) {
            // Volley calls getParams when building the POST body and sends the map form-encoded.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                return params;
            }
        };

        request.setTag(REQUEST_TAG);
        requestQueue.add(request);
    }

    /**
     * Inflates one item_billing card with the list as parent only to get its layout params (attach
     * is false), fills it from the bill object, and appends it with addView at the end.
     */
    private void addBillCard(JSONObject bill) {
        View card = getLayoutInflater().inflate(R.layout.item_billing, billingListContainer, false);
        TextView txtInvoice = card.findViewById(R.id.txtBillInvoice);
        TextView txtClinic = card.findViewById(R.id.txtBillClinic);
        TextView txtStatus = card.findViewById(R.id.txtBillStatus);
        TextView txtServices = card.findViewById(R.id.txtBillServices);
        TextView txtAppointment = card.findViewById(R.id.txtBillAppointment);
        TextView txtAmount = card.findViewById(R.id.txtBillAmount);
        TextView txtPayment = card.findViewById(R.id.txtBillPayment);

        // Values in this method are used as optString returns them, without cleanJsonValue; each
        // fallback applies only when its key is absent.
        String billingId = bill.optString("billing_id", "");
        String invoiceNumber = bill.optString("invoice_number", "Invoice #" + billingId);
        String clinicName = bill.optString("clinic_name", "Dental clinic");
        String services = bill.optString("services", "Dental service");
        String appointmentDate = bill.optString("appointment_date", "");
        String appointmentTime = bill.optString("appointment_time", "");
        String dueDate = bill.optString("due_date", "");
        String status = bill.optString("payment_status", "Unpaid");
        double total = bill.optDouble("total_amount", 0);
        double paid = bill.optDouble("amount_paid", 0);
        // The card shows the balance by default; only the "Paid" branch below replaces it with the
        // total.
        double balance = bill.optDouble("balance_due", 0);

        txtInvoice.setText(invoiceNumber);
        txtClinic.setText(clinicName);
        txtServices.setText(services);
        txtAppointment.setText("Appointment: " + appointmentDate + " " + appointmentTime);
        txtAmount.setText(formatPeso(balance));
        txtStatus.setText(status);

        // Status matching ignores case. "Paid" shows the total, e.g. total 1500 with balance 0
        // shows the 1500 figure; "Partially Paid" shows total and paid; any other value, including
        // unknown ones, takes the unpaid branch with a due-date label.
        if ("Paid".equalsIgnoreCase(status)) {
            txtStatus.setTextColor(Color.rgb(22, 101, 52));
            txtAmount.setText(formatPeso(total));
            txtPayment.setText("Fully paid • " + formatPeso(paid));
        } else if ("Partially Paid".equalsIgnoreCase(status)) {
            txtStatus.setTextColor(Color.rgb(146, 64, 14));
            txtPayment.setText("Total " + formatPeso(total) + " • Paid " + formatPeso(paid));
        } else {
            txtStatus.setTextColor(Color.rgb(153, 27, 27));
            // An empty due_date gives "Due upon receipt"; otherwise the text is "Due " followed by
            // the date as sent.
            String dueLabel = dueDate.isEmpty() ? "Due upon receipt" : "Due " + dueDate;
            txtPayment.setText("Total " + formatPeso(total) + " • " + dueLabel);
        }

        // The bill's id is captured per card, so each tap opens the receipt for its own bill.
        card.setOnClickListener(v -> showSharedReceipt(billingId));
        billingListContainer.addView(card);
    }

    /**
     * Shows the server-rendered receipt page for one bill in a full-screen dialog. A fresh WebView
     * is created on each call and destroyed when the dialog closes.
     */
    private void showSharedReceipt(String billingId) {
        String patientId = getPatientId();

        // Both ids are required because the receipt page is requested with them; a blank billing
        // id stops here with a short toast.
        if (patientId.isEmpty() || billingId == null || billingId.trim().isEmpty()) {
            Toast.makeText(requireContext(), "Invoice is not available.", Toast.LENGTH_SHORT).show();
            return;
        }

        WebView webView = new WebView(requireContext());
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are off, so the page is shown as static HTML.
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        webView.setBackgroundColor(Color.rgb(238, 245, 248));
        // With a WebViewClient set, links and redirects load inside this WebView instead of being
        // passed to another app.
        webView.setWebViewClient(new WebViewClient());

        // The receipt page is rendered by the server from a form-encoded POST body
        String payload = "patient_id=" + patientId + "&billing_id=" + billingId.trim();
        // postUrl sends the payload bytes as the request body; for patient 42 and bill 7 the body
        // is "patient_id=42&billing_id=7".
        webView.postUrl(
                ApiConfig.BASE_URL + "patient_invoice_receipt.php",
                payload.getBytes(StandardCharsets.UTF_8)
        );

        // Close stops loading, destroys the WebView and dismisses. Dismissal then also runs the
        // dismiss listener below, so destroy is called a second time on that path.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(webView)
                .setNegativeButton("Close", (d, which) -> {
                    webView.stopLoading();
                    webView.destroy();
                    d.dismiss();
                })
                .create();

        // The dialog's own background is made transparent so only the WebView's light background
        // colour shows, and the window is stretched to fill the screen.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            }
        });

        // Runs on every way the dialog can close, including back press and touching outside, so
        // the WebView is released even when Close is not used; the try/catch swallows any
        // exception from the repeated destroy after Close.
        dialog.setOnDismissListener(d -> {
            try {
                webView.stopLoading();
                webView.destroy();
            } catch (Exception ignored) {
            }
        });

        // The window size is also set right after show(), because AlertDialog applies its own
        // window layout when it is shown.
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
        }
    }

    /**
     * Fetches one invoice's full details by POST and passes the "invoice" object to
     * showInvoiceDialog. billingId must be non-null, since isEmpty is called on it directly.
     */
    private void loadBillDetails(String billingId) {
        String patientId = getPatientId();
        if (patientId.isEmpty() || billingId.isEmpty()) {
            return;
        }

        // Only loading is shown here; the bill list is not cleared, unlike in loadBills.
        setLoading(true);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                urlGetBillDetails,
                response -> {
                    setLoading(false);
                    try {
                        JSONObject root = new JSONObject(response.trim());
                        if (!"1".equals(root.optString("success", "0"))) {
                            Toast.makeText(requireContext(),
                                    root.optString("message", "Unable to load invoice."),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // getJSONObject throws when "invoice" is missing or not an object, which
                        // shows the "Invalid invoice details." toast.
                        showInvoiceDialog(root.getJSONObject("invoice"));

                    } catch (JSONException e) {
                        Toast.makeText(requireContext(),
                                "Invalid invoice details.",
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    setLoading(false);
                    Toast.makeText(requireContext(),
                            "Unable to load invoice details.",
                            Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                params.put("billing_id", billingId);
                return params;
            }
        };

        request.setTag(REQUEST_TAG);
        requestQueue.add(request);
    }

    /**
     * Builds the invoice detail dialog from one invoice object: header, clinic, patient, dentist
     * and appointment text, an optional clinical section, item rows, totals, an optional
     * healthcard section, payment cards and notes. Each string goes through safeJson or
     * cleanJsonValue, so absent, blank and "null" values all show fallback text.
     */
    private void showInvoiceDialog(JSONObject invoice) {
        // Inflated with a null root because the dialog, not this fragment, supplies the parent.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_invoice_details, null, false);

        TextView txtInvoiceNumber = dialogView.findViewById(R.id.txtInvoiceNumberDetail);
        TextView txtInvoiceStatus = dialogView.findViewById(R.id.txtInvoiceStatusDetail);
        TextView txtClinicName = dialogView.findViewById(R.id.txtInvoiceClinicDetail);
        TextView txtClinicAddress = dialogView.findViewById(R.id.txtInvoiceClinicAddressDetail);
        TextView txtClinicContact = dialogView.findViewById(R.id.txtInvoiceClinicContactDetail);
        TextView txtPatientName = dialogView.findViewById(R.id.txtInvoicePatientDetail);
        TextView txtPatientContact = dialogView.findViewById(R.id.txtInvoicePatientContactDetail);
        TextView txtDentist = dialogView.findViewById(R.id.txtInvoiceDentistDetail);
        TextView txtSpecialization = dialogView.findViewById(R.id.txtInvoiceDentistSpecializationDetail);
        TextView txtAppointment = dialogView.findViewById(R.id.txtInvoiceAppointmentDetail);
        TextView txtIssuedAt = dialogView.findViewById(R.id.txtInvoiceIssuedDetail);
        TextView txtDueDate = dialogView.findViewById(R.id.txtInvoiceDueDetail);
        LinearLayout clinicalLayout = dialogView.findViewById(R.id.layoutInvoiceClinicalDetails);
        TextView txtMedicalHistory = dialogView.findViewById(R.id.txtInvoiceMedicalHistory);
        TextView txtDiagnosis = dialogView.findViewById(R.id.txtInvoiceDiagnosis);
        TextView txtTreatmentDone = dialogView.findViewById(R.id.txtInvoiceTreatment);
        TextView txtPrescription = dialogView.findViewById(R.id.txtInvoicePrescription);
        TextView txtTreatmentNotes = dialogView.findViewById(R.id.txtInvoiceTreatmentNotes);
        LinearLayout itemsContainer = dialogView.findViewById(R.id.invoiceItemsContainer);
        TextView txtSubtotal = dialogView.findViewById(R.id.txtInvoiceSubtotal);
        TextView txtDiscount = dialogView.findViewById(R.id.txtInvoiceDiscount);
        TextView txtDiscountLabel = dialogView.findViewById(R.id.txtInvoiceDiscountLabel);
        LinearLayout healthcardLayout = dialogView.findViewById(R.id.layoutInvoiceHealthcard);
        TextView txtHealthcardProvider = dialogView.findViewById(R.id.txtInvoiceHealthcardProvider);
        TextView txtHealthcardMember = dialogView.findViewById(R.id.txtInvoiceHealthcardMember);
        TextView txtHealthcardReference = dialogView.findViewById(R.id.txtInvoiceHealthcardReference);
        TextView txtHealthcardDeduction = dialogView.findViewById(R.id.txtInvoiceHealthcardDeduction);
        TextView txtTotal = dialogView.findViewById(R.id.txtInvoiceTotal);
        TextView txtPaid = dialogView.findViewById(R.id.txtInvoicePaid);
        TextView txtBalance = dialogView.findViewById(R.id.txtInvoiceBalance);
        LinearLayout paymentsContainer = dialogView.findViewById(R.id.invoicePaymentsContainer);
        TextView txtNoPayments = dialogView.findViewById(R.id.txtInvoiceNoPayments);
        LinearLayout notesLayout = dialogView.findViewById(R.id.layoutInvoiceNotes);
        TextView txtNotes = dialogView.findViewById(R.id.txtInvoiceNotes);
        Button btnClose = dialogView.findViewById(R.id.btnCloseInvoiceDetails);

        // safeJson returns the fallback when the key is missing, blank or "null", so a JSON null
        // never shows up as the word "null".
        String invoiceNumber = safeJson(invoice, "invoice_number", "Invoice");
        String status = safeJson(invoice, "payment_status", "Unpaid");

        txtInvoiceNumber.setText(invoiceNumber);
        txtInvoiceStatus.setText(status);
        applyInvoiceStatusStyle(txtInvoiceStatus, status);

        txtClinicName.setText(safeJson(invoice, "clinic_name", "Dental clinic"));
        txtClinicAddress.setText(safeJson(invoice, "clinic_location", "Address not available"));

        // joinNonEmpty drops empty parts, so "X" and "" give "X", "X" and "Y" give "X • Y", and
        // two empty parts give "" and so the fallback text.
        String clinicContact = joinNonEmpty(
                " • ",
                safeJson(invoice, "clinic_contact", ""),
                safeJson(invoice, "clinic_email", "")
        );
        txtClinicContact.setText(clinicContact.isEmpty() ? "Contact information not available" : clinicContact);

        txtPatientName.setText(safeJson(invoice, "patient_name", "Patient"));
        String patientContact = joinNonEmpty(
                " • ",
                safeJson(invoice, "patient_phone", ""),
                safeJson(invoice, "patient_email", "")
        );
        txtPatientContact.setText(patientContact.isEmpty() ? "Patient contact not available" : patientContact);

        txtDentist.setText(safeJson(invoice, "dentist_name", "Dentist not recorded"));
        txtSpecialization.setText(safeJson(invoice, "dentist_specialization", "Specialization not available"));

        String appointment = joinNonEmpty(
                " • ",
                safeJson(invoice, "appointment_date", ""),
                safeJson(invoice, "appointment_time", "")
        );
        txtAppointment.setText(appointment.isEmpty() ? "Appointment date not available" : appointment);

        // A missing issue time shows "Issued —".
        txtIssuedAt.setText("Issued " + safeJson(invoice, "issued_at", "—"));

        String dueDate = safeJson(invoice, "due_date", "");
        txtDueDate.setText("Due " + (dueDate.isEmpty() ? "upon receipt" : dueDate));

        // The clinical section is shown only when at least one of its five fields is non-empty
        // after cleaning; a record whose fields are all "null" or blank is hidden like a missing
        // one.
        JSONObject clinicalRecord = invoice.optJSONObject("clinical_record");
        boolean hasClinicalRecord = clinicalRecord != null && (
                !cleanJsonValue(clinicalRecord.optString("medical_history", "")).isEmpty()
                        || !cleanJsonValue(clinicalRecord.optString("diagnosis", "")).isEmpty()
                        || !cleanJsonValue(clinicalRecord.optString("treatment_done", "")).isEmpty()
                        || !cleanJsonValue(clinicalRecord.optString("prescription", "")).isEmpty()
                        || !cleanJsonValue(clinicalRecord.optString("notes", "")).isEmpty()
        );
        clinicalLayout.setVisibility(hasClinicalRecord ? View.VISIBLE : View.GONE);
        if (hasClinicalRecord) {
            // Inside the section each field still gets its own fallback, because only one of the
            // five needs a value to make the section visible.
            txtMedicalHistory.setText(valueOrFallback(clinicalRecord.optString("medical_history", ""), "None recorded"));
            txtDiagnosis.setText(valueOrFallback(clinicalRecord.optString("diagnosis", ""), "Not recorded"));
            txtTreatmentDone.setText(valueOrFallback(clinicalRecord.optString("treatment_done", ""), "Not recorded"));
            txtPrescription.setText(valueOrFallback(clinicalRecord.optString("prescription", ""), "None recorded"));
            txtTreatmentNotes.setText(valueOrFallback(clinicalRecord.optString("notes", ""), "None recorded"));
        }

        // Clears the container before adding rows or the placeholder.
        itemsContainer.removeAllViews();
        JSONArray items = invoice.optJSONArray("items");
        if (items == null || items.length() == 0) {
            itemsContainer.addView(createInvoiceText(
                    "No invoice items recorded.",
                    13,
                    R.color.text_secondary,
                    false
            ));
        } else {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // optJSONObject returns null for elements that are not objects, so such elements
                // are skipped instead of failing the whole dialog.
                if (item != null) {
                    addInvoiceItemRow(itemsContainer, item);
                }
            }
        }

        // All money figures are shown as the server sent them; nothing here recomputes total or
        // balance from items, discount or payments.
        double subtotal = invoice.optDouble("subtotal", 0);
        double discount = invoice.optDouble("discount_amount", 0);
        double healthcardDeduction = invoice.optDouble("healthcard_deduction", 0);
        double total = invoice.optDouble("total_amount", 0);
        double paid = invoice.optDouble("amount_paid", 0);
        double balance = invoice.optDouble("balance_due", 0);

        txtSubtotal.setText(formatPeso(subtotal));
        txtDiscountLabel.setText(formatDiscountLabel(safeJson(invoice, "discount_type", "NONE")));
        // The discount always has a leading minus, so a zero discount shows as "-" followed by the
        // formatted zero amount.
        txtDiscount.setText("-" + formatPeso(discount));
        txtTotal.setText(formatPeso(total));
        txtPaid.setText(formatPeso(paid));
        txtBalance.setText(formatPeso(balance));

        // Show the healthcard section when there is a deduction or a provider on file
        JSONObject healthcard = invoice.optJSONObject("healthcard");
        // The 0.009 threshold treats a deduction below one centavo as none: 0.005 alone keeps the
        // section hidden, while 0.01 shows it.
        boolean hasHealthcard = healthcardDeduction > 0.009
                || (healthcard != null && !cleanJsonValue(healthcard.optString("provider_name", "")).isEmpty());
        healthcardLayout.setVisibility(hasHealthcard ? View.VISIBLE : View.GONE);

        if (hasHealthcard) {
            // healthcard can be null here when only the deduction made the section visible, so
            // each read falls back to "" first.
            txtHealthcardProvider.setText(valueOrFallback(
                    healthcard == null ? "" : healthcard.optString("provider_name", ""),
                    "Healthcard provider"
            ));
            // When both member name and card number are missing this line is left empty, with no
            // fallback text.
            txtHealthcardMember.setText(joinNonEmpty(
                    " • ",
                    healthcard == null ? "" : healthcard.optString("member_name", ""),
                    healthcard == null ? "" : healthcard.optString("card_number", "")
            ));

            // The claim reference line is hidden when the reference is empty, and its text is
            // still set so it is correct if it becomes visible.
            String reference = healthcard == null ? "" : healthcard.optString("claim_reference", "");
            txtHealthcardReference.setVisibility(reference.isEmpty() ? View.GONE : View.VISIBLE);
            txtHealthcardReference.setText("Claim reference: " + reference);
            txtHealthcardDeduction.setText("-" + formatPeso(healthcardDeduction));
        }

        // The "no payments" text and the payment cards are mutually exclusive; the text shows for
        // a missing or empty array.
        paymentsContainer.removeAllViews();
        JSONArray payments = invoice.optJSONArray("payments");
        boolean hasPayments = payments != null && payments.length() > 0;
        txtNoPayments.setVisibility(hasPayments ? View.GONE : View.VISIBLE);

        if (hasPayments) {
            for (int i = 0; i < payments.length(); i++) {
                JSONObject payment = payments.optJSONObject(i);
                if (payment != null) {
                    // The whole invoice is passed along so the official receipt dialog can show
                    // clinic and patient fields next to the payment.
                    addPaymentReceiptCard(paymentsContainer, payment, invoice);
                }
            }
        }

        // Notes are cleaned first, so a "null" value hides the notes section.
        String notes = cleanJsonValue(invoice.optString("notes", ""));
        notesLayout.setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
        txtNotes.setText(notes);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();
        // The close button is wired after create() because its listener needs the dialog
        // reference.
        btnClose.setOnClickListener(v -> dialog.dismiss());

        // Sizing happens on show, once the window exists: on a 1080 × 2400 px screen the dialog
        // becomes 1026 × 2184 px (95% width, 91% height).
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95f);
            params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.91f);
            window.setAttributes(params);
        });

        dialog.show();
    }

    /**
     * Adds one card-styled row per invoice item: a bold description line and a smaller "quantity ×
     * unit price = line total" line below it.
     */
    private void addInvoiceItemRow(LinearLayout container, JSONObject item) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rowParams.bottomMargin = dp(7);
        row.setLayoutParams(rowParams);
        row.setBackgroundResource(R.drawable.bg_surface_card);

        String description = valueOrFallback(item.optString("description", ""), "Invoice item");
        row.addView(createInvoiceText(description, 14, R.color.text_primary, true));

        double quantity = item.optDouble("quantity", 0);
        double unitPrice = item.optDouble("unit_price", 0);
        double lineTotal = item.optDouble("line_total", 0);
        // Quantity 2, unit price 500 and line total 1000 give "2 × ₱500.00  =  ₱1,000.00"; the
        // line total is read as sent, not multiplied here.
        TextView amounts = createInvoiceText(
                formatQuantity(quantity) + " × " + formatPeso(unitPrice) + "  =  " + formatPeso(lineTotal),
                12,
                R.color.text_secondary,
                false
        );
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        amountParams.topMargin = dp(4);
        amounts.setLayoutParams(amountParams);
        row.addView(amounts);

        container.addView(row);
    }

    /**
     * Builds one payment card in code: heading, receipt number, paid time, method, optional
     * reference and receiver rows, amount, optional note, and a row of action buttons.
     */
    private void addPaymentReceiptCard(LinearLayout container, JSONObject payment, JSONObject invoice) {
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        card.setBackgroundResource(R.drawable.bg_surface_card);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.bottomMargin = dp(10);
        card.setLayoutParams(cardParams);

        card.addView(createInvoiceText("OFFICIAL RECEIPT", 11, R.color.primary_blue, true));

        TextView receiptNumber = createInvoiceText(
                valueOrFallback(payment.optString("receipt_number", ""), "Receipt"),
                16,
                R.color.text_primary,
                true
        );
        LinearLayout.LayoutParams receiptParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        receiptParams.topMargin = dp(3);
        receiptNumber.setLayoutParams(receiptParams);
        card.addView(receiptNumber);

        card.addView(createInvoiceText(
                "Paid: " + valueOrFallback(payment.optString("paid_at", ""), "—"),
                12,
                R.color.text_secondary,
                false
        ));

        card.addView(createInvoiceText(
                "Method: " + valueOrFallback(payment.optString("payment_method", ""), "Not recorded"),
                13,
                R.color.text_primary,
                false
        ));

        // Reference, receiver and note rows are added only when their cleaned value is non-empty,
        // so missing fields take no space on the card.
        String reference = cleanJsonValue(payment.optString("reference_number", ""));
        if (!reference.isEmpty()) {
            card.addView(createInvoiceText("Reference: " + reference, 13, R.color.text_primary, false));
        }

        String receivedBy = cleanJsonValue(payment.optString("received_by_name", ""));
        if (!receivedBy.isEmpty()) {
            card.addView(createInvoiceText("Received by: " + receivedBy, 12, R.color.text_secondary, false));
        }

        TextView amount = createInvoiceText(
                formatPeso(payment.optDouble("amount", 0)),
                19,
                R.color.success_green_dark,
                true
        );
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        amountParams.topMargin = dp(8);
        amount.setLayoutParams(amountParams);
        card.addView(amount);

        String notes = cleanJsonValue(payment.optString("notes", ""));
        if (!notes.isEmpty()) {
            card.addView(createInvoiceText("Note: " + notes, 12, R.color.text_secondary, false));
        }

        // optBoolean also accepts the strings "true" and "false"; anything else counts as no
        // proof.
        boolean hasProof = payment.optBoolean("proof_available", false);
        LinearLayout actions = new LinearLayout(requireContext());
        actions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        actionParams.topMargin = dp(10);
        actions.setLayoutParams(actionParams);

        Button btnReceipt = new Button(requireContext());
        btnReceipt.setText("Official receipt");
        btnReceipt.setTextSize(12);
        btnReceipt.setAllCaps(false);
        // Width 0 with weight 1 lets the buttons share the row evenly: the receipt button fills it
        // alone, or takes half when the proof button is added.
        btnReceipt.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                dp(46),
                1
        ));
        btnReceipt.setOnClickListener(v -> showOfficialReceiptDialog(invoice, payment));
        actions.addView(btnReceipt);

        if (hasProof) {
            Button btnProof = new Button(requireContext());
            btnProof.setText("Payment proof");
            btnProof.setTextSize(12);
            btnProof.setAllCaps(false);
            LinearLayout.LayoutParams proofParams = new LinearLayout.LayoutParams(
                    0,
                    dp(46),
                    1
            );
            proofParams.leftMargin = dp(8);
            btnProof.setLayoutParams(proofParams);
            btnProof.setOnClickListener(v -> openPaymentProof(payment));
            actions.addView(btnProof);
        }

        card.addView(actions);
        container.addView(card);
    }

    /**
     * Fills the payment receipt layout from one payment and its invoice and shows it at 92% of
     * screen width with wrapped height. The proof area and its button are used only when
     * proof_available is true.
     */
    private void showOfficialReceiptDialog(JSONObject invoice, JSONObject payment) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_payment_receipt, null, false);

        TextView txtReceiptNumber = dialogView.findViewById(R.id.txtReceiptNumber);
        TextView txtReceiptClinic = dialogView.findViewById(R.id.txtReceiptClinic);
        TextView txtReceiptClinicDetails = dialogView.findViewById(R.id.txtReceiptClinicDetails);
        TextView txtReceiptInvoice = dialogView.findViewById(R.id.txtReceiptInvoice);
        TextView txtReceiptPatient = dialogView.findViewById(R.id.txtReceiptPatient);
        TextView txtReceiptPaidAt = dialogView.findViewById(R.id.txtReceiptPaidAt);
        TextView txtReceiptMethod = dialogView.findViewById(R.id.txtReceiptMethod);
        TextView txtReceiptReference = dialogView.findViewById(R.id.txtReceiptReference);
        TextView txtReceiptReceivedBy = dialogView.findViewById(R.id.txtReceiptReceivedBy);
        TextView txtReceiptAmount = dialogView.findViewById(R.id.txtReceiptAmount);
        TextView txtReceiptNotes = dialogView.findViewById(R.id.txtReceiptNotes);
        LinearLayout proofLayout = dialogView.findViewById(R.id.layoutReceiptProof);
        TextView txtReceiptProofName = dialogView.findViewById(R.id.txtReceiptProofName);
        Button btnReceiptProof = dialogView.findViewById(R.id.btnReceiptProof);
        Button btnCloseReceipt = dialogView.findViewById(R.id.btnCloseReceipt);

        txtReceiptNumber.setText(valueOrFallback(payment.optString("receipt_number", ""), "Official receipt"));
        txtReceiptClinic.setText(safeJson(invoice, "clinic_name", "Dental clinic"));

        // The inner join is done first, so location "L", contact "C" and no email give "L\nC";
        // with all three empty the fallback text is shown.
        String clinicDetails = joinNonEmpty(
                "\n",
                safeJson(invoice, "clinic_location", ""),
                joinNonEmpty(" • ", safeJson(invoice, "clinic_contact", ""), safeJson(invoice, "clinic_email", ""))
        );
        txtReceiptClinicDetails.setText(clinicDetails.isEmpty() ? "Clinic contact information not available" : clinicDetails);

        txtReceiptInvoice.setText(safeJson(invoice, "invoice_number", "Invoice"));
        txtReceiptPatient.setText(safeJson(invoice, "patient_name", "Patient"));
        txtReceiptPaidAt.setText(valueOrFallback(payment.optString("paid_at", ""), "—"));
        txtReceiptMethod.setText(valueOrFallback(payment.optString("payment_method", ""), "Not recorded"));

        String reference = cleanJsonValue(payment.optString("reference_number", ""));
        txtReceiptReference.setText(reference.isEmpty() ? "—" : reference);

        String receivedBy = cleanJsonValue(payment.optString("received_by_name", ""));
        txtReceiptReceivedBy.setText(receivedBy.isEmpty() ? "Not recorded" : receivedBy);
        txtReceiptAmount.setText(formatPeso(payment.optDouble("amount", 0)));

        String notes = cleanJsonValue(payment.optString("notes", ""));
        txtReceiptNotes.setText(notes.isEmpty() ? "No payment notes." : notes);

        boolean hasProof = payment.optBoolean("proof_available", false);
        proofLayout.setVisibility(hasProof ? View.VISIBLE : View.GONE);
        if (hasProof) {
            String fileName = valueOrFallback(payment.optString("proof_original_name", ""), "Payment proof");
            // A missing or zero size shows the file name alone; 2048 bytes shows the name followed
            // by " • 2.0 KB".
            int fileSize = payment.optInt("proof_size", 0);
            txtReceiptProofName.setText(fileSize > 0 ? fileName + " • " + formatFileSize(fileSize) : fileName);
            btnReceiptProof.setOnClickListener(v -> openPaymentProof(payment));
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();

        btnCloseReceipt.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.92f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        });

        dialog.show();
    }

    /**
     * Returns "" for zero or negative sizes, whole bytes below 1024, then one-decimal KB or MB:
     * 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB". Locale.US keeps the decimal
     * point a dot.
     */
    private String formatFileSize(int bytes) {
        if (bytes <= 0) {
            return "";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kilobytes = bytes / 1024.0;
        if (kilobytes < 1024) {
            return String.format(Locale.US, "%.1f KB", kilobytes);
        }
        return String.format(Locale.US, "%.1f MB", kilobytes / 1024.0);
    }

    /**
     * Builds a plain TextView for the code-built rows; sizeSp is in sp (the default unit of
     * setTextSize), and colorRes is a colour resource id resolved through the context.
     */
    private TextView createInvoiceText(String value, int sizeSp, int colorRes, boolean bold) {
        TextView textView = new TextView(requireContext());
        textView.setText(value);
        textView.setTextSize(sizeSp);
        textView.setTextColor(requireContext().getColor(colorRes));
        if (bold) {
            textView.setTypeface(textView.getTypeface(), android.graphics.Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Opens a payment's proof file. A relative proof_url is prefixed with ApiConfig.BASE_URL, e.g.
     * "uploads/p.jpg" becomes BASE_URL + "uploads/p.jpg". An image MIME type is shown in-app, and
     * any other type is handed to another app with ACTION_VIEW.
     */
    private void openPaymentProof(JSONObject payment) {
        String proofUrl = cleanJsonValue(payment.optString("proof_url", ""));
        if (proofUrl.isEmpty()) {
            Toast.makeText(requireContext(), "Payment proof is not available.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!proofUrl.startsWith("http://") && !proofUrl.startsWith("https://")) {
            proofUrl = ApiConfig.BASE_URL + proofUrl;
        }

        String mimeType = cleanJsonValue(payment.optString("proof_mime_type", "")).toLowerCase(Locale.ROOT);
        String fileName = valueOrFallback(payment.optString("proof_original_name", ""), "Payment proof");

        if (mimeType.startsWith("image/")) {
            showProofImage(proofUrl, fileName);
            return;
        }

        // startActivity throws when no installed app can handle the URL; the catch turns that into
        // a toast instead of a crash.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(proofUrl));
            startActivity(intent);
        } catch (Exception exception) {
            Toast.makeText(requireContext(),
                    "No app is available to open this proof file.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the image with Volley and shows the dialog only once a bitmap arrives, so on failure
     * there is only a toast and no empty dialog.
     */
    private void showProofImage(String proofUrl, String fileName) {
        ImageView imageView = new ImageView(requireContext());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = dp(12);
        imageView.setPadding(padding, padding, padding, padding);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(fileName)
                .setView(imageView)
                .setNegativeButton("Close", null)
                .create();

        // Volley decodes the image to fit within 1600 × 1600 px, keeping its aspect ratio, which
        // limits the memory used by large uploads.
        ImageRequest imageRequest = new ImageRequest(
                proofUrl,
                bitmap -> {
                    imageView.setImageBitmap(bitmap);
                    // The isShowing check keeps a second delivery from calling show() again on the
                    // same dialog.
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                },
                1600,
                1600,
                ImageView.ScaleType.FIT_CENTER,
                Bitmap.Config.ARGB_8888,
                error -> Toast.makeText(requireContext(),
                        "Unable to load the payment proof.",
                        Toast.LENGTH_LONG).show()
        );

        imageRequest.setTag(REQUEST_TAG);
        requestQueue.add(imageRequest);
    }

    /**
     * The status is trimmed and lower-cased: exactly "paid" is green, anything containing
     * "partial" (e.g. "Partially Paid") is amber, and everything else, including "unpaid", empty
     * and null, is red.
     */
    private void applyInvoiceStatusStyle(TextView txtStatus, String status) {
        String value = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        int color = R.color.error_red;

        if (value.equals("paid")) {
            color = R.color.success_green_dark;
        } else if (value.contains("partial")) {
            color = R.color.warning_amber_dark;
        }

        txtStatus.setTextColor(requireContext().getColor(color));
    }

    /**
     * Input is trimmed and upper-cased before matching, so " senior20 " matches "SENIOR20" and
     * gives "Senior Citizen discount"; any unknown type gives "Discount".
     */
    private String formatDiscountLabel(String discountType) {
        String normalized = discountType == null ? "" : discountType.trim().toUpperCase(Locale.ROOT);
        switch (normalized) {
            case "SENIOR":
            case "SENIOR_CITIZEN":
            case "SENIOR20":
                return "Senior Citizen discount";
            case "PWD":
            case "PWD20":
                return "PWD discount";
            case "CUSTOM":
                return "Custom discount";
            default:
                return "Discount";
        }
    }

    /**
     * Reads a key as text and applies valueOrFallback, so absent, blank and "null" values all
     * return the fallback.
     */
    private String safeJson(JSONObject json, String key, String fallback) {
        return valueOrFallback(json.optString(key, ""), fallback);
    }

    /**
     * Returns the cleaned value, or the fallback when cleaning leaves "".
     */
    private String valueOrFallback(String value, String fallback) {
        String clean = cleanJsonValue(value);
        return clean.isEmpty() ? fallback : clean;
    }

    /**
     * optString renders a JSON null as the text "null", so that word is treated as empty,
     * case-insensitively: " NULL " gives "", and a null argument also gives "".
     */
    private String cleanJsonValue(String value) {
        if (value == null) {
            return "";
        }
        String clean = value.trim();
        return clean.equalsIgnoreCase("null") ? "" : clean;
    }

    /**
     * Each part is cleaned first, and the separator is placed only between kept parts, so no
     * leading, trailing or doubled separators appear.
     */
    private String joinNonEmpty(String separator, String... parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            String clean = cleanJsonValue(part);
            if (clean.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(clean);
        }
        return result.toString();
    }

    /**
     * Converts dp to pixels with the screen density, rounding: at density 2.75, dp(12) is 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Whole quantities show without decimals and others with two: 3.0 gives "3", 1.5 gives "1.50".
     */
    private String formatQuantity(double quantity) {
        if (Math.floor(quantity) == quantity) {
            return String.valueOf((int) quantity);
        }
        return String.format(Locale.US, "%.2f", quantity);
    }

    /**
     * Formats with the en-PH currency format, e.g. 1234.5 becomes "₱1,234.50"; a new formatter is
     * made on each call.
     */
    private String formatPeso(double amount) {
        return NumberFormat.getCurrencyInstance(new Locale("en", "PH")).format(amount);
    }

    /**
     * The null checks let this run before the views are bound.
     */
    private void setLoading(boolean loading) {
        if (progressBilling != null) {
            progressBilling.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (btnRefreshBills != null) {
            btnRefreshBills.setEnabled(!loading);
        }
    }

    /**
     * Removing the cards here means a failure partway through building the list never leaves a
     * partial list next to the message.
     */
    private void showEmptyState(String message) {
        if (billingListContainer != null) {
            billingListContainer.removeAllViews();
        }
        if (txtEmptyBills != null) {
            txtEmptyBills.setText(message);
            txtEmptyBills.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests are cancelled before the view is destroyed; Volley does not deliver responses for
     * cancelled requests, so no callback tries to update views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        if (requestQueue != null) {
            requestQueue.cancelAll(REQUEST_TAG);
        }
        super.onDestroyView();
    }
}
