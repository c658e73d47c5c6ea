/*
 * Shows a list of appointments as rows of a RecyclerView, filling each row's text with fallbacks
 * for blank values. It uses the appointment's normalized status to pick which action buttons and
 * cancellation details are visible. onBindViewHolder reads one AppointmentModel and trims and
 * lowercases its status once. It then passes that string to the cancellation helper and the four
 * button helpers, each of which sets visibility and click handler together. Clicks go to the
 * listener interfaces given to the constructor. The reschedule and review buttons stay hidden when
 * their listener is null, while the message and cancel buttons still show but ignore clicks.
 */
package com.example.denteeth2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.AppointmentViewHolder> {

    public interface OnCancelClickListener {
        void onCancelClick(AppointmentModel appointment);
    }

    public interface OnReviewClickListener {
        void onReviewClick(AppointmentModel appointment);
    }

    public interface OnRescheduleClickListener {
        void onRescheduleClick(AppointmentModel appointment);
    }

    public interface OnMessageClickListener {
        void onMessageClick(AppointmentModel appointment);
    }

    /**
     * Holds the caller's list itself, so getItemCount and onBindViewHolder read its current
     * contents, and the caller must notify the adapter after changing it.
     */
    private final ArrayList<AppointmentModel> appointmentList;
    private final OnMessageClickListener messageClickListener;
    private final OnCancelClickListener cancelClickListener;
    private final OnReviewClickListener reviewClickListener;
    private final OnRescheduleClickListener rescheduleClickListener;

    /**
     * Passes null for the review and reschedule listeners, so those two buttons stay hidden on
     * every row.
     */
    public AppointmentAdapter(ArrayList<AppointmentModel> appointmentList,
                              OnMessageClickListener messageClickListener,
                              OnCancelClickListener cancelClickListener) {
        this(appointmentList, messageClickListener, cancelClickListener, null, null);
    }

    /**
     * Passes null for the reschedule listener, so the reschedule button stays hidden on every row.
     */
    public AppointmentAdapter(ArrayList<AppointmentModel> appointmentList,
                              OnMessageClickListener messageClickListener,
                              OnCancelClickListener cancelClickListener,
                              OnReviewClickListener reviewClickListener) {
        this(appointmentList, messageClickListener, cancelClickListener, reviewClickListener, null);
    }

    public AppointmentAdapter(ArrayList<AppointmentModel> appointmentList,
                              OnMessageClickListener messageClickListener,
                              OnCancelClickListener cancelClickListener,
                              OnReviewClickListener reviewClickListener,
                              OnRescheduleClickListener rescheduleClickListener) {
        this.appointmentList = appointmentList;
        this.messageClickListener = messageClickListener;
        this.cancelClickListener = cancelClickListener;
        this.reviewClickListener = reviewClickListener;
        this.rescheduleClickListener = rescheduleClickListener;
    }

    @NonNull
    @Override
    public AppointmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_appointment, parent, false);
        return new AppointmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppointmentViewHolder holder, int position) {
        // The position comes from RecyclerView and must lie within the list's current size.
        AppointmentModel appointment = appointmentList.get(position);

        holder.txtAppointmentClinic.setText("Clinic: " + safeText(appointment.getClinicName(), "Not available"));
        holder.txtAppointmentDate.setText("Date: " + safeText(appointment.getAppointmentDate(), "Not available"));
        holder.txtAppointmentTime.setText("Time: " + safeText(appointment.getAppointmentTime(), "Waiting for schedule"));
        holder.txtAppointmentStatus.setText("Status: " + formatStatusLabel(appointment.getStatus()));
        holder.txtAppointmentDentist.setText("Dentist: " + safeText(appointment.getDentistName(), "Not assigned"));
        holder.txtAppointmentSpecialization.setText("Specialization: " + safeText(appointment.getSpecialization(), "Not available"));
        holder.txtAppointmentService.setText("Service: " + safeText(appointment.getServiceName(), "No service"));

        // Normalized once for all helpers; for example " Confirmed " becomes "confirmed", and
        // null, blank or the text "null" become an empty string, which matches no button rule.
        String status = safeText(appointment.getStatus(), "").trim().toLowerCase(Locale.ROOT);
        
        // Display cancellation details if appointment is canceled
        showCancellationDetails(holder, appointment, status);
        
        // Every helper sets both visibility and the click handler in each branch, because a
        // recycled holder keeps the previous row's state and would otherwise show stale buttons or
        // send clicks for the wrong appointment.
        setupMessageButton(holder, appointment, status);
        setupCancelButton(holder, appointment, status);
        setupRescheduleButton(holder, appointment, status);
        setupReviewButton(holder, appointment, status);
    }

    /**
     * Fixed labels cover a few status codes; any other status has underscores turned to spaces and
     * its first letter capitalized, so "in_progress" becomes "In progress". A missing status falls
     * back to "Unknown", which is lowercased and then capitalized back to "Unknown".
     */
    private String formatStatusLabel(String rawStatus) {
        String normalized = safeText(rawStatus, "Unknown").trim().toLowerCase(Locale.ROOT);
        switch (normalized) {
            case "no_show":
                return "No-show";
            case "for_billing":
                return "Awaiting Invoice";
            case "expired":
                return "Expired";
            case "":
                return "Unknown";
            default:
                return capitalizeFirstLetter(normalized.replace('_', ' '));
        }
    }

    /**
     * Accepts both spellings, "canceled" and "cancelled"; every other status hides the whole
     * details block so a recycled row cannot keep old cancellation text.
     */
    private void showCancellationDetails(AppointmentViewHolder holder, AppointmentModel appointment, String status) {
        boolean isCanceled = "canceled".equals(status) || "cancelled".equals(status);
        
        if (isCanceled) {
            holder.layoutCancellationDetails.setVisibility(View.VISIBLE);
            
            String reason = safeText(appointment.getCancellationReason(), "No reason recorded");
            String canceledBy = safeText(appointment.getCanceledBy(), "Not recorded");
            String canceledAt = safeText(appointment.getCanceledAt(), "Not recorded");
            
            // Format "canceled_by" for user-friendly display
            String canceledByFormatted = canceledBy;
            // Leaves the fallback text unchanged and capitalizes only real values, so "patient" is
            // shown as "Patient".
            if (!"Not recorded".equals(canceledBy)) {
                canceledByFormatted = capitalizeFirstLetter(canceledBy);
            }
            
            holder.txtCancellationReason.setText("Reason: " + reason);
            holder.txtCanceledBy.setText("Canceled by: " + canceledByFormatted);
            holder.txtCanceledAt.setText("Canceled at: " + canceledAt);
        } else {
            holder.layoutCancellationDetails.setVisibility(View.GONE);
        }
    }

    private void setupMessageButton(AppointmentViewHolder holder,
                                    AppointmentModel appointment,
                                    String status) {
        // Message is offered for pending, confirmed and accepted appointments.
        if ("pending".equals(status) || "confirmed".equals(status) || "accepted".equals(status)) {
            holder.btnMessageDentist.setVisibility(View.VISIBLE);
            holder.btnMessageDentist.setOnClickListener(v -> {
                // With no message listener the button still shows but a tap does nothing.
                if (messageClickListener != null) {
                    messageClickListener.onMessageClick(appointment);
                }
            });
        } else {
            holder.btnMessageDentist.setVisibility(View.GONE);
            holder.btnMessageDentist.setOnClickListener(null);
        }
    }

    private void setupCancelButton(AppointmentViewHolder holder,
                                   AppointmentModel appointment,
                                   String status) {
        // Cancel is narrower than message and reschedule, because an accepted appointment gets no
        // cancel button.
        if ("pending".equals(status) || "confirmed".equals(status)) {
            holder.btnCancelAppointment.setVisibility(View.VISIBLE);
            holder.btnCancelAppointment.setOnClickListener(v -> {
                if (cancelClickListener != null) {
                    cancelClickListener.onCancelClick(appointment);
                }
            });
        } else {
            holder.btnCancelAppointment.setVisibility(View.GONE);
            holder.btnCancelAppointment.setOnClickListener(null);
        }
    }

    private void setupRescheduleButton(AppointmentViewHolder holder,
                                       AppointmentModel appointment,
                                       String status) {
        boolean isEligible = "pending".equals(status) || "confirmed".equals(status) || "accepted".equals(status);
        // The listener is checked at bind time, so the lambda below can call it without a null
        // check.
        if (isEligible && rescheduleClickListener != null) {
            holder.btnRescheduleAppointment.setVisibility(View.VISIBLE);
            holder.btnRescheduleAppointment.setOnClickListener(v -> rescheduleClickListener.onRescheduleClick(appointment));
        } else {
            holder.btnRescheduleAppointment.setVisibility(View.GONE);
            holder.btnRescheduleAppointment.setOnClickListener(null);
        }
    }

    private void setupReviewButton(AppointmentViewHolder holder,
                                   AppointmentModel appointment,
                                   String status) {
        // Review is offered only for done or completed appointments whose review has not yet been
        // submitted, so a submitted review hides the button on the next bind.
        boolean canReview = ("done".equals(status) || "completed".equals(status)) && !appointment.isReviewSubmitted();
        if (canReview && reviewClickListener != null) {
            holder.btnRateFeedback.setVisibility(View.VISIBLE);
            holder.btnRateFeedback.setOnClickListener(v -> reviewClickListener.onReviewClick(appointment));
        } else {
            holder.btnRateFeedback.setVisibility(View.GONE);
            holder.btnRateFeedback.setOnClickListener(null);
        }
    }

    /**
     * Returns the value trimmed, or the fallback when it is null, blank, or the literal text
     * "null" in any case; for example "  NULL " gives the fallback and " Dr A " gives "Dr A".
     */
    private String safeText(String value, String fallback) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            return fallback;
        }
        return value.trim();
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged, so "dentist" becomes
     * "Dentist" and "dR" becomes "DR". Null or blank input gives an empty string.
     */
    private String capitalizeFirstLetter(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }

        String trimmed = value.trim();
        return trimmed.substring(0, 1).toUpperCase(Locale.ROOT) + trimmed.substring(1);
    }

    @Override
    public int getItemCount() {
        return appointmentList.size();
    }

    /**
     * Caches each row's views so the layout lookup happens once per inflated row rather than on
     * every bind.
     */
    public static class AppointmentViewHolder extends RecyclerView.ViewHolder {

        TextView txtAppointmentClinic;
        TextView txtAppointmentDate;
        TextView txtAppointmentTime;
        TextView txtAppointmentStatus;
        TextView txtAppointmentDentist;
        TextView txtAppointmentSpecialization;
        TextView txtAppointmentService;
        LinearLayout layoutCancellationDetails;
        TextView txtCancellationReason;
        TextView txtCanceledBy;
        TextView txtCanceledAt;
        Button btnMessageDentist;
        Button btnRescheduleAppointment;
        Button btnCancelAppointment;
        Button btnRateFeedback;

        /**
         * Every id must exist in item_appointment; findViewById returns null for a missing id, and
         * binding would then throw a NullPointerException.
         */
        public AppointmentViewHolder(@NonNull View itemView) {
            super(itemView);
            txtAppointmentClinic = itemView.findViewById(R.id.txtAppointmentClinic);
            txtAppointmentDate = itemView.findViewById(R.id.txtAppointmentDate);
            txtAppointmentTime = itemView.findViewById(R.id.txtAppointmentTime);
            txtAppointmentStatus = itemView.findViewById(R.id.txtAppointmentStatus);
            txtAppointmentDentist = itemView.findViewById(R.id.txtAppointmentDentist);
            txtAppointmentSpecialization = itemView.findViewById(R.id.txtAppointmentSpecialization);
            txtAppointmentService = itemView.findViewById(R.id.txtAppointmentService);
            layoutCancellationDetails = itemView.findViewById(R.id.layoutCancellationDetails);
            txtCancellationReason = itemView.findViewById(R.id.txtCancellationReason);
            txtCanceledBy = itemView.findViewById(R.id.txtCanceledBy);
            txtCanceledAt = itemView.findViewById(R.id.txtCanceledAt);
            btnMessageDentist = itemView.findViewById(R.id.btnMessageDentist);
            btnRescheduleAppointment = itemView.findViewById(R.id.btnRescheduleAppointment);
            btnCancelAppointment = itemView.findViewById(R.id.btnCancelAppointment);
            btnRateFeedback = itemView.findViewById(R.id.btnRateFeedback);
        }
    }
}
