/*
 * Builds a result screen for one appointment from string arguments in the fragment's Bundle. Each
 * argument is made null-safe and trimmed, and the lowercased status picks one of four branches
 * that set the status chip text, its background, the title and the message. Clinic, date and
 * service then fall back to fixed text when blank. The treatment-details card appears only for
 * billing or completed statuses, and the cancellation reason only for cancelled ones that carry a
 * reason. Both buttons pass navigation to the host activity when it is a Mainview, and do nothing
 * otherwise.
 */
package com.example.denteeth2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppointmentStatusFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_status, container, false);
        TextView txtStatus = view.findViewById(R.id.txtAppointmentResultStatus);
        TextView txtTitle = view.findViewById(R.id.txtAppointmentResultTitle);
        TextView txtMessage = view.findViewById(R.id.txtAppointmentResultMessage);
        TextView txtClinic = view.findViewById(R.id.txtAppointmentResultClinic);
        TextView txtDate = view.findViewById(R.id.txtAppointmentResultDate);
        TextView txtService = view.findViewById(R.id.txtAppointmentResultService);
        TextView txtReason = view.findViewById(R.id.txtAppointmentResultReason);
        View cardTreatmentDetails = view.findViewById(R.id.cardAppointmentTreatmentDetails);
        TextView txtMedicalHistory = view.findViewById(R.id.txtAppointmentResultMedicalHistory);
        TextView txtDiagnosis = view.findViewById(R.id.txtAppointmentResultDiagnosis);
        TextView txtTreatmentDone = view.findViewById(R.id.txtAppointmentResultTreatment);
        TextView txtPrescription = view.findViewById(R.id.txtAppointmentResultPrescription);
        TextView txtClinicalNotes = view.findViewById(R.id.txtAppointmentResultClinicalNotes);
        MaterialButton btnHistory = view.findViewById(R.id.btnAppointmentResultHistory);
        MaterialButton btnHome = view.findViewById(R.id.btnAppointmentResultHome);

        Bundle args = getArguments();
        // A missing Bundle makes every value empty, so the status lands in the generic "UPDATED"
        // branch and every fallback text is shown.
        String status = args == null ? "" : safe(args.getString("status"));
        String clinicName = args == null ? "" : safe(args.getString("clinic_name"));
        String appointmentDate = args == null ? "" : safe(args.getString("appointment_date"));
        String serviceName = args == null ? "" : safe(args.getString("service_name"));
        String cancellationReason = args == null ? "" : safe(args.getString("cancellation_reason"));
        String medicalHistory = args == null ? "" : safe(args.getString("medical_history"));
        String diagnosisFindings = args == null ? "" : safe(args.getString("diagnosis"));
        String treatmentDone = args == null ? "" : safe(args.getString("treatment_done"));
        String prescription = args == null ? "" : safe(args.getString("prescription"));
        String clinicalNotes = args == null ? "" : safe(args.getString("clinical_notes"));

        // Locale.ROOT keeps matching independent of the device language; under a Turkish locale,
        // for example, "DECLINED" would otherwise lowercase with a dotless i and miss the
        // cancelled set.
        String normalizedStatus = status.toLowerCase(Locale.ROOT);
        // Each flag covers a set of synonymous status strings. The sets do not overlap, so at most
        // one flag is true and the branch order below only picks among disjoint cases.
        boolean forBilling = "for_billing".equals(normalizedStatus) || "awaiting_invoice".equals(normalizedStatus);
        boolean completed = "done".equals(normalizedStatus) || "completed".equals(normalizedStatus);
        boolean cancelled = "canceled".equals(normalizedStatus)
                || "cancelled".equals(normalizedStatus)
                || "rejected".equals(normalizedStatus)
                || "declined".equals(normalizedStatus);

        if (forBilling) {
            txtStatus.setText("AWAITING INVOICE");
            txtStatus.setBackgroundResource(R.drawable.bg_soft_blue);
            txtTitle.setText("Treatment completed");
            txtMessage.setText("Your treatment has been completed. The clinic is preparing your invoice. Your appointment will be marked completed after the invoice is issued.");
        } else if (completed) {
            txtStatus.setText("COMPLETED");
            txtStatus.setBackgroundResource(R.drawable.bg_success_chip);
            txtTitle.setText("Appointment completed");
            txtMessage.setText("Your dental appointment has been completed. You can review the visit details in Appointment History.");
        } else if (cancelled) {
            txtStatus.setText("CANCELLED");
            txtStatus.setBackgroundResource(R.drawable.bg_danger_soft);
            txtTitle.setText("Appointment cancelled");
            txtMessage.setText("This appointment is no longer active. You can review the cancellation details in Appointment History.");
        } else {
            // Any unrecognised status is shown as given but uppercased, so "pending" becomes
            // "PENDING". An empty status shows "UPDATED".
            txtStatus.setText(normalizedStatus.isEmpty() ? "UPDATED" : normalizedStatus.toUpperCase(Locale.ROOT));
            txtStatus.setBackgroundResource(R.drawable.bg_soft_blue);
            txtTitle.setText("Appointment updated");
            txtMessage.setText("The status of your appointment has changed.");
        }

        txtClinic.setText(clinicName.isEmpty() ? "Clinic not available" : clinicName);
        // formatDate is only reached with a non-empty value, so the fallback text covers a missing
        // date and formatDate covers a malformed one.
        txtDate.setText(appointmentDate.isEmpty() ? "Date not available" : formatDate(appointmentDate));
        txtService.setText(serviceName.isEmpty() ? "Dental service" : serviceName);

        // Both treatment-finished states show the same card. Each blank field reads "None
        // provided" rather than leaving an empty line.
        if (forBilling || completed) {
            cardTreatmentDetails.setVisibility(View.VISIBLE);
            txtMedicalHistory.setText(valueOrNone(medicalHistory));
            txtDiagnosis.setText(valueOrNone(diagnosisFindings));
            txtTreatmentDone.setText(valueOrNone(treatmentDone));
            txtPrescription.setText(valueOrNone(prescription));
            txtClinicalNotes.setText(valueOrNone(clinicalNotes));
        } else {
            cardTreatmentDetails.setVisibility(View.GONE);
        }

        // The reason needs both a cancelled-type status and non-empty text, so a reason sent along
        // with any other status stays hidden.
        if (cancelled && !cancellationReason.isEmpty()) {
            txtReason.setVisibility(View.VISIBLE);
            txtReason.setText("Reason: " + cancellationReason);
        } else {
            txtReason.setVisibility(View.GONE);
        }

        // The host is checked when the button is clicked, not when the view is created.
        // requireActivity throws if the fragment is no longer attached at that moment.
        btnHistory.setOnClickListener(v -> {
            if (requireActivity() instanceof Mainview) {
                ((Mainview) requireActivity()).showAppointmentHistoryScreen();
            }
        });
        btnHome.setOnClickListener(v -> {
            if (requireActivity() instanceof Mainview) {
                ((Mainview) requireActivity()).showHomeDiscoveryScreen();
            }
        });
        return view;
    }

    /**
     * Trimming here means a value made only of spaces counts as empty in every isEmpty check that
     * follows.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Runs safe again so the method also works on untrimmed or null input.
     */
    private String valueOrNone(String value) {
        String cleanValue = safe(value);
        return cleanValue.isEmpty() ? "None provided" : cleanValue;
    }
    /**
     * Parses a strict year-month-day string and reformats it as the full month name, the day
     * without a leading zero and the year. Any string that cannot be parsed is returned unchanged.
     */
    private String formatDate(String value) {
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing makes month 13 or day 32 throw ParseException instead of rolling
            // over into the next year or month.
            input.setLenient(false);
            // DateFormat.parse may stop before the end of the text, so a value with a trailing
            // time part still formats as its date.
            Date date = input.parse(value);
            // The input is parsed with Locale.US so the fixed pattern reads the same on every
            // device. The output uses the device locale, so the month name follows the user's
            // language.
            return date == null ? value : new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(date);
        } catch (ParseException ignored) {
            return value;
        }
    }
}
