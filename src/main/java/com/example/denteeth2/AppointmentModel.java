/*
 * Holds one appointment with its ids, display texts and cancellation details, most of them fixed
 * at construction. Only the review-submitted flag, the time preference and the service id can
 * change afterward. The last two start as ANY and empty, are not constructor parameters, and have
 * setters that normalize their input.
 */
package com.example.denteeth2;

public class AppointmentModel {
    private final String appointmentId;
    private final String patientId;
    private final String clinicId;
    private final String dentistId;
    private final String clinicName;
    private final String appointmentDate;
    private final String appointmentTime;
    private final String status;
    private final String dentistName;
    private final String specialization;
    private final String serviceName;
    private final String cancellationReason;
    private final String canceledBy;
    private final String canceledAt;

    /**
     * The only constructor value that can change later, through setReviewSubmitted.
     */
    private boolean reviewSubmitted;
    private final boolean canReview;
    /**
     * Holds only AM, PM or ANY, because setTimePreference maps anything else to ANY.
     */
    private String timePreference = "ANY";
    /**
     * Never null; empty until set, and trimmed when set.
     */
    private String serviceId = "";

    public AppointmentModel(String appointmentId, String patientId, String clinicId, String dentistId,
                            String clinicName, String appointmentDate, String appointmentTime, String status,
                            String dentistName, String specialization, String serviceName,
                            String cancellationReason, String canceledBy, String canceledAt,
                            boolean reviewSubmitted, boolean canReview) {
        this.appointmentId = appointmentId;
        this.patientId = patientId;
        this.clinicId = clinicId;
        this.dentistId = dentistId;
        this.clinicName = clinicName;
        this.appointmentDate = appointmentDate;
        this.appointmentTime = appointmentTime;
        this.status = status;
        this.dentistName = dentistName;
        this.specialization = specialization;
        this.serviceName = serviceName;
        this.cancellationReason = cancellationReason;
        this.canceledBy = canceledBy;
        this.canceledAt = canceledAt;
        this.reviewSubmitted = reviewSubmitted;
        this.canReview = canReview;
    }

    public String getAppointmentId() { return appointmentId; }
    public String getPatientId() { return patientId; }
    public String getClinicId() { return clinicId; }
    public String getDentistId() { return dentistId; }
    public String getClinicName() { return clinicName; }
    public String getAppointmentDate() { return appointmentDate; }
    public String getAppointmentTime() { return appointmentTime; }
    public String getStatus() { return status; }
    public String getDentistName() { return dentistName; }
    public String getSpecialization() { return specialization; }
    public String getServiceName() { return serviceName; }
    public String getTimePreference() { return timePreference; }
    public String getServiceId() { return serviceId; }
    public String getCancellationReason() { return cancellationReason; }
    public String getCanceledBy() { return canceledBy; }
    public String getCanceledAt() { return canceledAt; }
    public boolean isReviewSubmitted() { return reviewSubmitted; }
    public boolean canReview() { return canReview; }

    public void setReviewSubmitted(boolean reviewSubmitted) {
        this.reviewSubmitted = reviewSubmitted;
    }

    /**
     * Trims and uppercases, then keeps only AM or PM: " pm " gives PM, while null, blank or
     * "evening" give ANY.
     */
    public void setTimePreference(String timePreference) {
        String safe = timePreference == null ? "" : timePreference.trim().toUpperCase();
        this.timePreference = "AM".equals(safe) || "PM".equals(safe) ? safe : "ANY";
    }

    /**
     * Null becomes empty, so callers can test with isEmpty without a null check.
     */
    public void setServiceId(String serviceId) {
        this.serviceId = serviceId == null ? "" : serviceId.trim();
    }
}
