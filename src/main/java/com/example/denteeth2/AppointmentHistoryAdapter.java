/*
 * Binds a list of appointment history records to expandable cards in a RecyclerView.
 * onBindViewHolder reads one record and cleans each text through safe. It then uses the lowercased
 * status to choose which sections show: clinical and feedback details for done or completed,
 * cancellation details for canceled or cancelled, and reschedule and cancel buttons only for a few
 * active statuses. The set of expanded cards is a set of string keys held by the adapter, so it
 * survives rebinds and recycling. A tap on a card flips its key and asks for that row to be
 * rebound, and button taps pass the bound record to optional listeners given at construction.
 */
package com.example.denteeth2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppointmentHistoryAdapter extends RecyclerView.Adapter<AppointmentHistoryAdapter.Holder> {
    public interface OnRateClickListener { void onRateClick(AppointmentHistoryModel item); }
    public interface OnRescheduleClickListener { void onRescheduleClick(AppointmentHistoryModel item); }
    public interface OnCancelClickListener { void onCancelClick(AppointmentHistoryModel item); }

    /**
     * The list is kept by reference, not copied, and getItemCount and every bind read it directly,
     * so a caller that changes it must also call the matching notify method.
     */
    private final ArrayList<AppointmentHistoryModel> items;
    private final OnRateClickListener rateClickListener;
    private final OnRescheduleClickListener rescheduleClickListener;
    private final OnCancelClickListener cancelClickListener;
    /**
     * Holds appointmentKey values for the cards that are open; entries are only removed by a tap,
     * so a key that reappears after the list changes opens its card again.
     */
    private final Set<String> expandedAppointments = new HashSet<>();

    public AppointmentHistoryAdapter(
            ArrayList<AppointmentHistoryModel> items,
            OnRescheduleClickListener rescheduleClickListener,
            OnCancelClickListener cancelClickListener,
            OnRateClickListener rateClickListener) {
        this.items = items;
        this.rescheduleClickListener = rescheduleClickListener;
        this.cancelClickListener = cancelClickListener;
        this.rateClickListener = rateClickListener;
    }

    /**
     * Display-only form: all three listeners are null, so the rate, reschedule and cancel buttons
     * do nothing when tapped even while visible.
     */
    public AppointmentHistoryAdapter(ArrayList<AppointmentHistoryModel> items) {
        this(items, null, null, null);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_appointment_history, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AppointmentHistoryModel item = items.get(position);
        // Status is cleaned once and lowercased with Locale.ROOT so matching doesn't depend on the
        // device language; two spellings of canceled and two words for finished are both accepted.
        String safeStatus = safe(item.getStatus(), "Unknown");
        String lowerStatus = safeStatus.toLowerCase(Locale.ROOT);
        boolean isCanceled = lowerStatus.equals("canceled") || lowerStatus.equals("cancelled");
        boolean completed = lowerStatus.equals("done") || lowerStatus.equals("completed");
        String appointmentKey = appointmentKey(item, position);
        boolean expanded = expandedAppointments.contains(appointmentKey);

        // Keep the card compact by default; tapping it toggles the detail section.
        holder.title.setText(safe(item.getServiceName(), "Dental appointment"));
        holder.status.setText(displayStatus(safeStatus));
        holder.clinic.setText(safe(item.getClinicName(), "Clinic not available"));
        holder.date.setText(safe(item.getAppointmentDate(), "Date not available"));
        holder.time.setText(safe(item.getAppointmentTime(), "Time not available"));
        holder.expandLabel.setText(expanded ? "Hide details" : "View details");
        holder.details.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // The position is read at tap time because the bound position can be stale after inserts
        // or moves; NO_POSITION means the row is leaving, so the tap is ignored. notifyItemChanged
        // reruns this bind, which refreshes the label and the detail visibility.
        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            String key = appointmentKey(items.get(adapterPosition), adapterPosition);
            boolean wasExpanded = expandedAppointments.contains(key);
            if (wasExpanded) expandedAppointments.remove(key);
            else expandedAppointments.add(key);
            notifyItemChanged(adapterPosition);
        });

        // Detail text is bound once here; visibility is controlled by expansion.
        holder.dentist.setText("Dentist: " + safe(item.getDentistName(), "Not assigned"));
        holder.specialization.setText("Specialization: " + safe(item.getSpecialization(), "Not available"));

        // Every status-dependent view has its visibility set on both branches, because a recycled
        // holder keeps whatever state the previous record left on it.
        holder.clinicalSection.setVisibility(completed ? View.VISIBLE : View.GONE);
        if (completed) {
            holder.completedAt.setText("Completed: " + safe(item.getCompletedAt(), "Not recorded"));
            holder.medical.setText("Medical history: " + safe(item.getMedicalHistory(), "None recorded"));
            holder.diagnosis.setText("Diagnosis: " + safe(item.getDiagnosis(), "Not recorded"));
            // The fallback here is the raw service name, which safe returns unchanged when not
            // null, and a null name becomes empty text.
            holder.treatment.setText("Treatment: " + safe(item.getTreatmentDone(), item.getServiceName()));
            holder.prescription.setText("Prescription: " + safe(item.getPrescription(), "None recorded"));
            holder.notes.setText("Notes: " + safe(item.getNotes(), "None recorded"));

            // Any positive category or summary rating, or a non-blank comment, counts as existing
            // feedback. The model copies the summary rating into a zero clinic rating, so a
            // summary-only review still appears under Clinic.
            boolean hasReview = item.getDentistRating() > 0 || item.getServiceRating() > 0
                    || item.getClinicRating() > 0 || item.getReviewRating() > 0
                    || !safe(item.getReviewComment(), "").isEmpty();
            holder.review.setVisibility(hasReview ? View.VISIBLE : View.GONE);
            if (hasReview) {
                StringBuilder review = new StringBuilder("Your feedback");
                appendReviewCategory(review, "Dentist", item.getDentistRating(), item.getDentistFeedback());
                appendReviewCategory(review, "Service", item.getServiceRating(), item.getServiceFeedback());
                appendReviewCategory(review, "Clinic", item.getClinicRating(), item.getClinicFeedback());
                // Moderation text is only built inside this branch, so a record with a violation
                // status but no ratings or comment shows nothing about moderation.
                appendViolationDecision(review, item);
                holder.review.setText(review.toString());
            }
            holder.rate.setVisibility(hasReview ? View.GONE : View.VISIBLE);
            // With feedback present the rate button is hidden and its listener cleared, so a
            // recycled holder can't fire a listener captured for an earlier record.
            if (!hasReview) holder.rate.setOnClickListener(v -> {
                if (rateClickListener != null) rateClickListener.onRateClick(item);
            });
            else holder.rate.setOnClickListener(null);
        } else {
            holder.review.setVisibility(View.GONE);
            holder.rate.setVisibility(View.GONE);
            holder.rate.setOnClickListener(null);
        }

        boolean canRescheduleOrCancel = item.isPastAppointment()
                && (lowerStatus.equals("pending")
                || lowerStatus.equals("confirmed")
                || lowerStatus.equals("accepted"));
        holder.actions.setVisibility(canRescheduleOrCancel ? View.VISIBLE : View.GONE);
        // Listeners are null-checked at tap time and receive the record bound now; outside this
        // case both listeners are cleared for the same recycling reason as the rate button.
        if (canRescheduleOrCancel) {
            holder.reschedule.setOnClickListener(v -> {
                if (rescheduleClickListener != null) rescheduleClickListener.onRescheduleClick(item);
            });
            holder.cancel.setOnClickListener(v -> {
                if (cancelClickListener != null) cancelClickListener.onCancelClick(item);
            });
        } else {
            holder.reschedule.setOnClickListener(null);
            holder.cancel.setOnClickListener(null);
        }

        holder.cancellationSection.setVisibility(isCanceled ? View.VISIBLE : View.GONE);
        // The three texts are only rewritten for canceled records; other records may keep stale
        // text here, but the section is hidden.
        if (isCanceled) {
            holder.cancellationReason.setText("Reason: " + safe(item.getCancellationReason(), "No reason recorded"));
            holder.canceledBy.setText("Canceled by: " + safe(item.getCanceledBy(), "Not recorded"));
            holder.canceledAt.setText("Canceled at: " + safe(item.getCanceledAt(), "Not recorded"));
        }
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Finds every child view once per inflated card, so each bind only sets text, visibility and
     * listeners.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.txtHistoryService);
            status = view.findViewById(R.id.txtHistoryStatus);
            clinic = view.findViewById(R.id.txtHistoryClinic);
            date = view.findViewById(R.id.txtHistoryDate);
            time = view.findViewById(R.id.txtHistoryTime);
            expandLabel = view.findViewById(R.id.txtHistoryExpand);
            details = view.findViewById(R.id.layoutHistoryDetails);
            dentist = view.findViewById(R.id.txtHistoryDentist);
            specialization = view.findViewById(R.id.txtHistorySpecialization);
            clinicalSection = view.findViewById(R.id.layoutHistoryClinical);
            completedAt = view.findViewById(R.id.txtHistoryCompletedAt);
            medical = view.findViewById(R.id.txtHistoryMedicalHistory);
            diagnosis = view.findViewById(R.id.txtHistoryDiagnosis);
            treatment = view.findViewById(R.id.txtHistoryTreatment);
            prescription = view.findViewById(R.id.txtHistoryPrescription);
            notes = view.findViewById(R.id.txtHistoryNotes);
            review = view.findViewById(R.id.txtHistoryReview);
            rate = view.findViewById(R.id.btnHistoryRate);
            cancellationSection = view.findViewById(R.id.layoutHistoryCancellation);
            cancellationReason = view.findViewById(R.id.txtHistoryCancellationReason);
            canceledBy = view.findViewById(R.id.txtHistoryCanceledBy);
            canceledAt = view.findViewById(R.id.txtHistoryCanceledAt);
            actions = view.findViewById(R.id.layoutHistoryActions);
            reschedule = view.findViewById(R.id.btnHistoryReschedule);
            cancel = view.findViewById(R.id.btnHistoryCancel);
        }

        TextView title, status, clinic, date, time, expandLabel, dentist, specialization, completedAt, medical,
                diagnosis, treatment, prescription, notes, review, cancellationReason, canceledBy, canceledAt;
        LinearLayout details, clinicalSection, cancellationSection, actions;
        Button rate, reschedule, cancel;
    }

    /**
     * Uses the cleaned appointment id when present, or else date|service|position, so a Cleaning
     * visit at position 3 with no id and no date gives "|Cleaning|3". Position-based keys follow
     * the row index, so after items move an open state can land on a different card.
     */
    private String appointmentKey(AppointmentHistoryModel item, int position) {
        String id = safe(item.getAppointmentId(), "");
        if (!id.isEmpty()) return id;
        return safe(item.getAppointmentDate(), "") + "|" + safe(item.getServiceName(), "") + "|" + position;
    }

    /**
     * Maps known statuses to fixed labels and otherwise capitalizes the first letter of the
     * lowercased value: "for_billing" gives "Awaiting invoice", "PENDING" gives "Pending", and a
     * blank status becomes "Unknown" through the fallback.
     */
    private String displayStatus(String value) {
        String status = safe(value, "Unknown").toLowerCase(Locale.ROOT);
        if (status.equals("done") || status.equals("completed")) return "Completed";
        if (status.equals("canceled") || status.equals("cancelled")) return "Cancelled";
        if (status.equals("for_billing")) return "Awaiting invoice";
        if (status.isEmpty()) return "Unknown";
        return status.substring(0, 1).toUpperCase(Locale.ROOT) + status.substring(1);
    }

    /**
     * Treats null, blank and the literal word null in any case as missing, and otherwise returns
     * the trimmed value: "  Root canal " gives "Root canal" and " NULL " gives the fallback. A
     * null fallback becomes "" so the result can always be appended.
     */
    private String safe(String value, String fallback) {
        if (value != null && !value.trim().isEmpty() && !value.trim().equalsIgnoreCase("null")) return value.trim();
        return fallback == null ? "" : fallback;
    }

    /**
     * Statuses other than PENDING, DISMISSED and CONFIRMED add only the heading. An empty status
     * returns before any text is added.
     */
    private void appendViolationDecision(StringBuilder text, AppointmentHistoryModel item) {
        // Uppercasing lets lowercase statuses in the record match the three cases below.
        String status = safe(item.getReviewViolationStatus(), "").toUpperCase(Locale.ROOT);
        if (status.isEmpty()) return;
        text.append("\n\n").append("Review moderation").append("\n");
        if (status.equals("PENDING")) {
            text.append("Status: Pending Association review").append("\n");
            text.append("Your review and ratings are temporarily hidden while the Dental Association reviews the detected language.");
        } else if (status.equals("DISMISSED")) {
            text.append("Status: Dismissed / False positive").append("\n");
            text.append("No offense was recorded. Your review and ratings are visible again.");
            appendPatientDecisionNote(text, item.getReviewViolationDecisionNote());
        } else if (status.equals("CONFIRMED")) {
            // Offense 0 adds no number and no action line, 1 adds a warning, 2 a 24-hour
            // restriction and 3 or more a 7-day one. So offense 2 with a restriction time reads
            // "Status: Confirmed violation • Offense #2", then the hidden-review line, the 24-hour
            // action and "Restriction until:" with the formatted time.
            int offense = item.getReviewViolationOffenseNumber();
            text.append("Status: Confirmed violation");
            if (offense > 0) text.append(" • Offense #").append(offense);
            text.append("\n").append("Your flagged review and ratings remain hidden.");
            if (offense == 1) {
                text.append("\n").append("Action: Warning only. No temporary review-posting restriction.");
            } else if (offense == 2) {
                text.append("\n").append("Action: 24-hour restriction from review-related posting.");
            } else if (offense >= 3) {
                text.append("\n").append("Action: 7-day restriction from review-related posting.");
            }
            String restriction = safe(item.getReviewViolationRestrictionUntil(), "");
            if (!restriction.isEmpty()) {
                text.append("\n").append("Restriction until: ").append(formatModerationDateTime(restriction));
            }
            appendPatientDecisionNote(text, item.getReviewViolationDecisionNote());
        }
    }

    /**
     * Adds nothing for a blank note, so the dismissed and confirmed texts never end with an empty
     * label.
     */
    private void appendPatientDecisionNote(StringBuilder text, String note) {
        String value = safe(note, "");
        if (value.isEmpty()) return;
        text.append("\n").append("Association decision note: ").append(value);
    }

    /**
     * Tries a space-separated and then a T-separated timestamp, with strict parsing in Locale.US,
     * and reformats the first match as month name, day, year and 12-hour time. DateFormat.parse
     * need not consume the whole string, so text after the seconds doesn't stop a match. If
     * neither pattern parses, the cleaned raw text is returned.
     */
    private String formatModerationDateTime(String raw) {
        String clean = safe(raw, "");
        if (clean.isEmpty()) return "";
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                // New formatters are made on each call because SimpleDateFormat keeps mutable
                // parsing state.
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
                in.setLenient(false);
                Date parsed = in.parse(clean);
                if (parsed != null) return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(parsed);
            } catch (Exception ignored) { }
        }
        return clean;
    }

    /**
     * Adds one line per category only when it has a rating or text: rating 4 with "Gentle" gives
     * "Dentist: 4/5 • Gentle", rating 0 with "Late" gives "Clinic: Late", and rating 0 with blank
     * text adds nothing.
     */
    private void appendReviewCategory(StringBuilder text, String label, int rating, String feedback) {
        String cleanFeedback = safe(feedback, "");
        if (rating <= 0 && cleanFeedback.isEmpty()) return;
        text.append("\n").append(label).append(": ");
        if (rating > 0) text.append(rating).append("/5");
        if (!cleanFeedback.isEmpty()) {
            if (rating > 0) text.append(" • ");
            text.append(cleanFeedback);
        }
    }
}
