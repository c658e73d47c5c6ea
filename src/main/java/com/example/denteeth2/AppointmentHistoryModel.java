/*
 * Holds one appointment as shown in the history list, with its clinical notes, per-category
 * ratings and review moderation outcome. The three shorter constructors all end in the widest one,
 * filling per-category and moderation values with zeros, empty strings and false. The widest
 * constructor normalizes only review and moderation fields; clinic, date, status and clinical
 * texts are stored as given and may be null or untrimmed, which the adapter's safe handles when
 * displaying them. No field changes after construction.
 */
package com.example.denteeth2;

public class AppointmentHistoryModel {
    private final String appointmentId;
    private final String clinicName;
    private final String appointmentDate;
    private final String appointmentTime;
    private final String status;
    private final String completedAt;
    private final String dentistName;
    private final String specialization;
    private final String serviceName;
    private final String medicalHistory;
    private final String diagnosis;
    private final String treatmentDone;
    private final String prescription;
    private final String notes;
    private final String cancellationReason;
    private final String canceledBy;
    private final String canceledAt;
    /**
     * Single overall rating; it also becomes the clinic rating whenever the clinic rating passed
     * in is zero or less.
     */
    private final int reviewRating;
    private final String reviewComment;
    private final int dentistRating;
    private final String dentistFeedback;
    private final int serviceRating;
    private final String serviceFeedback;
    private final int clinicRating;
    private final String clinicFeedback;
    /**
     * Never null and kept trimmed; the adapter uppercases it and recognizes PENDING, DISMISSED and
     * CONFIRMED.
     */
    private final String reviewViolationStatus;
    /**
     * Clamped to zero or more, and the adapter treats 0 as having no offense number.
     */
    private final int reviewViolationOffenseNumber;
    private final String reviewViolationRestrictionUntil;
    private final String reviewViolationDecisionNote;
    private final String reviewViolationDetectedAt;
    private final String reviewViolationResolvedAt;
    private final boolean reviewHiddenByViolation;
    private final boolean pastAppointment;

    /**
     * Puts the summary rating and comment into the clinic slots and leaves dentist and service
     * empty. It sets no moderation status and passes false for both the hidden flag and
     * pastAppointment, so cards built this way never show reschedule or cancel buttons.
     */
    public AppointmentHistoryModel(String appointmentId, String clinicName, String appointmentDate,
                                   String appointmentTime, String status, String completedAt,
                                   String dentistName, String specialization, String serviceName,
                                   String medicalHistory, String diagnosis, String treatmentDone,
                                   String prescription, String notes, String cancellationReason,
                                   String canceledBy, String canceledAt, int reviewRating,
                                   String reviewComment) {
        this(appointmentId, clinicName, appointmentDate, appointmentTime, status, completedAt,
                dentistName, specialization, serviceName, medicalHistory, diagnosis, treatmentDone,
                prescription, notes, cancellationReason, canceledBy, canceledAt, reviewRating,
                reviewComment, 0, "", 0, "", reviewRating, reviewComment, "", 0, "", "", "", "", false, false);
    }

    // The rating summary argument is ignored.
    public AppointmentHistoryModel(String appointmentId, String clinicName, String appointmentDate,
                                   String appointmentTime, String status, String completedAt,
                                   String dentistName, String specialization, String serviceName,
                                   String medicalHistory, String diagnosis, String treatmentDone,
                                   String prescription, String notes, String cancellationReason,
                                   String canceledBy, String canceledAt, int reviewRating,
                                   String reviewComment, String ignoredLegacyRatingSummary,
                                   boolean pastAppointment) {
        // Forwards to the boolean form below, so it builds exactly what that constructor builds
        // from the same leading values.
        this(appointmentId, clinicName, appointmentDate, appointmentTime, status, completedAt,
                dentistName, specialization, serviceName, medicalHistory, diagnosis, treatmentDone,
                prescription, notes, cancellationReason, canceledBy, canceledAt, reviewRating,
                reviewComment, pastAppointment);
    }

    // Per-category review and moderation fields fall back to defaults.
    public AppointmentHistoryModel(String appointmentId, String clinicName, String appointmentDate,
                                   String appointmentTime, String status, String completedAt,
                                   String dentistName, String specialization, String serviceName,
                                   String medicalHistory, String diagnosis, String treatmentDone,
                                   String prescription, String notes, String cancellationReason,
                                   String canceledBy, String canceledAt, int reviewRating,
                                   String reviewComment, boolean pastAppointment) {
        // Passing reviewRating and reviewComment as the clinic values gives the same result the
        // widest constructor would give for a zero clinic rating and blank clinic feedback.
        this(appointmentId, clinicName, appointmentDate, appointmentTime, status, completedAt,
                dentistName, specialization, serviceName, medicalHistory, diagnosis, treatmentDone,
                prescription, notes, cancellationReason, canceledBy, canceledAt, reviewRating,
                reviewComment, 0, "", 0, "", reviewRating, reviewComment, "", 0, "", "", "", "", false, pastAppointment);
    }

        /**
         * Only review and moderation values are normalized here: comments and feedback go from
         * null to empty, moderation strings are trimmed, and the offense number is clamped so -1
         * becomes 0.
         */
        public AppointmentHistoryModel(String appointmentId, String clinicName, String appointmentDate,
                                   String appointmentTime, String status, String completedAt,
                                   String dentistName, String specialization, String serviceName,
                                   String medicalHistory, String diagnosis, String treatmentDone,
                                   String prescription, String notes, String cancellationReason,
                                   String canceledBy, String canceledAt, int reviewRating,
                                   String reviewComment, int dentistRating, String dentistFeedback,
                                   int serviceRating, String serviceFeedback, int clinicRating,
                                   String clinicFeedback, String reviewViolationStatus,
                                   int reviewViolationOffenseNumber, String reviewViolationRestrictionUntil,
                                   String reviewViolationDecisionNote, String reviewViolationDetectedAt,
                                   String reviewViolationResolvedAt, boolean reviewHiddenByViolation,
                                   boolean pastAppointment) {
        this.appointmentId = appointmentId;
        this.clinicName = clinicName;
        this.appointmentDate = appointmentDate;
        this.appointmentTime = appointmentTime;
        this.status = status;
        this.completedAt = completedAt;
        this.dentistName = dentistName;
        this.specialization = specialization;
        this.serviceName = serviceName;
        this.medicalHistory = medicalHistory;
        this.diagnosis = diagnosis;
        this.treatmentDone = treatmentDone;
        this.prescription = prescription;
        this.notes = notes;
        this.cancellationReason = cancellationReason;
        this.canceledBy = canceledBy;
        this.canceledAt = canceledAt;
        this.reviewRating = reviewRating;
        this.reviewComment = reviewComment == null ? "" : reviewComment;
        this.dentistRating = dentistRating;
        this.dentistFeedback = dentistFeedback == null ? "" : dentistFeedback;
        this.serviceRating = serviceRating;
        this.serviceFeedback = serviceFeedback == null ? "" : serviceFeedback;
        // A zero or negative clinic rating takes the summary rating, so clinicRating 0 with
        // reviewRating 4 stores 4.
        this.clinicRating = clinicRating > 0 ? clinicRating : reviewRating;
        // This reads this.reviewComment, so it must stay after that assignment; the result is
        // never null, and clinic feedback made only of whitespace also takes the summary comment.
        this.clinicFeedback = clinicFeedback == null || clinicFeedback.trim().isEmpty() ? this.reviewComment : clinicFeedback;
        this.reviewViolationStatus = reviewViolationStatus == null ? "" : reviewViolationStatus.trim();
        this.reviewViolationOffenseNumber = Math.max(0, reviewViolationOffenseNumber);
        this.reviewViolationRestrictionUntil = reviewViolationRestrictionUntil == null ? "" : reviewViolationRestrictionUntil.trim();
        this.reviewViolationDecisionNote = reviewViolationDecisionNote == null ? "" : reviewViolationDecisionNote.trim();
        this.reviewViolationDetectedAt = reviewViolationDetectedAt == null ? "" : reviewViolationDetectedAt.trim();
        this.reviewViolationResolvedAt = reviewViolationResolvedAt == null ? "" : reviewViolationResolvedAt.trim();
        this.reviewHiddenByViolation = reviewHiddenByViolation;
        this.pastAppointment = pastAppointment;
    }

    /**
     * Getters for fields the constructor didn't normalize return null or untrimmed text exactly as
     * passed in.
     */
    public String getAppointmentId() { return appointmentId; }
    public String getClinicName() { return clinicName; }
    public String getAppointmentDate() { return appointmentDate; }
    public String getAppointmentTime() { return appointmentTime; }
    public String getStatus() { return status; }
    public String getCompletedAt() { return completedAt; }
    public String getDentistName() { return dentistName; }
    public String getSpecialization() { return specialization; }
    public String getServiceName() { return serviceName; }
    public String getMedicalHistory() { return medicalHistory; }
    public String getDiagnosis() { return diagnosis; }
    public String getTreatmentDone() { return treatmentDone; }
    public String getPrescription() { return prescription; }
    public String getNotes() { return notes; }
    public String getCancellationReason() { return cancellationReason; }
    public String getCanceledBy() { return canceledBy; }
    public String getCanceledAt() { return canceledAt; }
    public int getReviewRating() { return reviewRating; }
    public String getReviewComment() { return reviewComment; }
    public int getDentistRating() { return dentistRating; }
    public String getDentistFeedback() { return dentistFeedback; }
    public int getServiceRating() { return serviceRating; }
    public String getServiceFeedback() { return serviceFeedback; }
    public int getClinicRating() { return clinicRating; }
    public String getClinicFeedback() { return clinicFeedback; }
    public String getReviewViolationStatus() { return reviewViolationStatus; }
    public int getReviewViolationOffenseNumber() { return reviewViolationOffenseNumber; }
    public String getReviewViolationRestrictionUntil() { return reviewViolationRestrictionUntil; }
    public String getReviewViolationDecisionNote() { return reviewViolationDecisionNote; }
    public String getReviewViolationDetectedAt() { return reviewViolationDetectedAt; }
    public String getReviewViolationResolvedAt() { return reviewViolationResolvedAt; }
    public boolean isReviewHiddenByViolation() { return reviewHiddenByViolation; }
    public boolean isPastAppointment() { return pastAppointment; }
}
