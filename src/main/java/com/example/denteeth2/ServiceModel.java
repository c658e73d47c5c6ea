/*
 * Describes one clinic service with fixed details plus one changeable time-fit flag. The shorter
 * constructors chain to the full one, and the five-argument form supplies an empty specialization,
 * 30 minutes duration, 10 preparation, 40 total and one dentist. The flag starts unset, and other
 * code sets it after checking the schedule. isBookableForSelectedSchedule combines dentist
 * availability with time fit, the same rule ServiceAdapter uses to decide whether a row is
 * selectable.
 */
package com.example.denteeth2;

public class ServiceModel {

    private final String serviceId;
    private final String clinicId;
    private final String serviceName;
    private final String serviceDescription;
    /**
     * The price is kept as text; ServiceAdapter shows it as given after a peso sign, and it is
     * never parsed here.
     */
    private final String price;

    private final String requiredSpecialization;
    private final int durationMinutes;
    private final int preparationMinutes;
    /**
     * totalMinutes is stored as passed and not computed from duration plus preparation; the
     * defaults agree only because 30 + 10 = 40.
     */
    private final int totalMinutes;
    private final int availableDentistCount;

    // Whether the service fits the selected date/time; null means not yet evaluated.
    private Boolean timeFitAvailable = null;

    public ServiceModel(
            String serviceId,
            String clinicId,
            String serviceName,
            String serviceDescription,
            String price,
            String requiredSpecialization,
            int durationMinutes,
            int preparationMinutes,
            int totalMinutes,
            int availableDentistCount
    ) {
        this.serviceId = serviceId;
        this.clinicId = clinicId;
        this.serviceName = serviceName;
        this.serviceDescription = serviceDescription;
        this.price = price;
        this.requiredSpecialization = requiredSpecialization;
        this.durationMinutes = durationMinutes;
        this.preparationMinutes = preparationMinutes;
        this.totalMinutes = totalMinutes;
        // Negative counts are clamped to zero, so -2 becomes 0 and hasAvailableDentist returns
        // false.
        this.availableDentistCount = Math.max(0, availableDentistCount);
    }

    // Assumes one available dentist when no count is given.
    public ServiceModel(
            String serviceId,
            String clinicId,
            String serviceName,
            String serviceDescription,
            String price,
            String requiredSpecialization,
            int durationMinutes,
            int preparationMinutes,
            int totalMinutes
    ) {
        this(
                serviceId,
                clinicId,
                serviceName,
                serviceDescription,
                price,
                requiredSpecialization,
                durationMinutes,
                preparationMinutes,
                totalMinutes,
                1
        );
    }

    // Uses default scheduling fields and one available dentist.
    public ServiceModel(
            String serviceId,
            String clinicId,
            String serviceName,
            String serviceDescription,
            String price
    ) {
        this(
                serviceId,
                clinicId,
                serviceName,
                serviceDescription,
                price,
                "",
                30,
                10,
                40,
                1
        );
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getClinicId() {
        return clinicId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public String getPrice() {
        return price;
    }

    public String getRequiredSpecialization() {
        return requiredSpecialization;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public int getPreparationMinutes() {
        return preparationMinutes;
    }

    public int getTotalMinutes() {
        return totalMinutes;
    }

    public int getAvailableDentistCount() {
        return availableDentistCount;
    }

    public boolean hasAvailableDentist() {
        return availableDentistCount > 0;
    }

    /**
     * Taking a boxed Boolean lets callers pass null, which has the same effect as
     * clearTimeFitAvailability.
     */
    public void setTimeFitAvailable(Boolean timeFitAvailable) {
        this.timeFitAvailable = timeFitAvailable;
    }

    public void clearTimeFitAvailability() {
        this.timeFitAvailable = null;
    }

    /**
     * Tells "not yet checked" apart from "checked and fits", which isTimeFitAvailable cannot do
     * because it returns true for both.
     */
    public boolean hasTimeFitResult() {
        return timeFitAvailable != null;
    }

    // Treated as available until a time-fit result has been set.
    public boolean isTimeFitAvailable() {
        // The null test short-circuits before unboxing, so an unset flag yields true without a
        // NullPointerException.
        return timeFitAvailable == null || timeFitAvailable;
    }

    public boolean isBookableForSelectedSchedule() {
        return hasAvailableDentist() && isTimeFitAvailable();
    }
}
