/*
 * Holds one clinic's listing data. Identity, contact, verification, logo and rating fields are
 * fixed at construction, while coordinates, distance, accepted healthcards, working hours and
 * offered services are filled in later through setters. The logo strings and every string passed
 * to those setters are null-safe and trimmed. The other constructor strings are stored as passed
 * and may be null. The services list is deduplicated case-insensitively, and getOfferedServices
 * hands out a copy, so setOfferedServices is the only way to change it.
 */
package com.example.denteeth2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Clinic {
    private final String clinicId;
    private final String clinicName;
    private final String clinicLocation;
    private final String clinicContactNumber;
    private final String verificationStatus;
    private final String businessVerificationId;
    private final String clinicLogoUrl;
    private final String clinicLogoBase64;
    private final double averageRating;
    private final int reviewCount;
    /**
     * Coordinates and distance stay 0.0 until their setters run, so 0.0 can also mean "never set".
     */
    private double latitude;
    private double longitude;
    private double distanceKm;
    private int acceptedHealthcardCount;
    /**
     * These start as empty strings so their getters return non-null text even before
     * setAcceptedHealthcards or setWorkingHours is called.
     */
    private String acceptedHealthcardsSummary = "";
    private String acceptedHealthcardsDetails = "";
    private String openDaysSummary = "";
    private String openHoursSummary = "";
    private final ArrayList<String> offeredServices = new ArrayList<>();

    public Clinic(String clinicId, String clinicName, String clinicLocation,
                  String clinicContactNumber, String verificationStatus, String businessVerificationId,
                  String clinicLogoUrl, String clinicLogoBase64,
                  double averageRating, int reviewCount) {
        this.clinicId = clinicId;
        this.clinicName = clinicName;
        this.clinicLocation = clinicLocation;
        this.clinicContactNumber = clinicContactNumber;
        this.verificationStatus = verificationStatus;
        this.businessVerificationId = businessVerificationId;
        // Null logo values become empty strings, so callers can test isEmpty to choose between the
        // URL and the inline Base64 logo.
        this.clinicLogoUrl = clinicLogoUrl == null ? "" : clinicLogoUrl.trim();
        this.clinicLogoBase64 = clinicLogoBase64 == null ? "" : clinicLogoBase64.trim();
        this.averageRating = averageRating;
        this.reviewCount = reviewCount;
    }

    public String getClinicId() {
        return clinicId;
    }

    public String getClinicName() {
        return clinicName;
    }

    public String getClinicLocation() {
        return clinicLocation;
    }

    public String getClinicContactNumber() {
        return clinicContactNumber;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public String getBusinessVerificationId() {
        return businessVerificationId;
    }

    public String getClinicLogoUrl() {
        return clinicLogoUrl;
    }

    public String getClinicLogoBase64() {
        return clinicLogoBase64;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Setting coordinates does not update distanceKm. The distance has to be set separately
     * through setDistanceKm.
     */
    public void setCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getDistanceKm() {
        return distanceKm;
    }

    public void setDistanceKm(double distanceKm) {
        this.distanceKm = distanceKm;
    }

    public void setAcceptedHealthcards(int count, String summary, String details) {
        // A negative count is stored as 0. The count is kept independently of the summary and
        // details text, which are not parsed.
        this.acceptedHealthcardCount = Math.max(0, count);
        this.acceptedHealthcardsSummary = summary == null ? "" : summary.trim();
        this.acceptedHealthcardsDetails = details == null ? "" : details.trim();
    }

    public int getAcceptedHealthcardCount() {
        return acceptedHealthcardCount;
    }

    public String getAcceptedHealthcardsSummary() {
        return acceptedHealthcardsSummary;
    }

    public String getAcceptedHealthcardsDetails() {
        return acceptedHealthcardsDetails;
    }

    public void setWorkingHours(String openDaysSummary, String openHoursSummary) {
        this.openDaysSummary = openDaysSummary == null ? "" : openDaysSummary.trim();
        this.openHoursSummary = openHoursSummary == null ? "" : openHoursSummary.trim();
    }

    public String getOpenDaysSummary() {
        return openDaysSummary;
    }

    public String getOpenHoursSummary() {
        return openHoursSummary;
    }

    public void setOfferedServices(List<String> services) {
        // Clearing first makes this a full replacement, so passing null or an empty list removes
        // every service.
        offeredServices.clear();
        if (services == null) return;

        for (String service : services) {
            if (service == null) continue;
            String clean = service.trim();
            // offersService checks against entries already added, so the first spelling wins:
            // ["Cleaning", " cleaning ", ""] stores only "Cleaning".
            if (!clean.isEmpty() && !offersService(clean)) {
                offeredServices.add(clean);
            }
        }
    }

    /**
     * Returns a copy, so changes to the returned list do not affect the clinic.
     */
    public ArrayList<String> getOfferedServices() {
        return new ArrayList<>(offeredServices);
    }

    /**
     * Matches the whole trimmed name ignoring case, so " CLEANING" matches "Cleaning" but
     * "Whitening" does not match "Teeth Whitening". A null or blank name is always false.
     */
    public boolean offersService(String serviceName) {
        if (serviceName == null) return false;

        String normalized = serviceName.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return false;

        for (String service : offeredServices) {
            if (service != null
                    && service.trim().toLowerCase(Locale.ROOT).equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    public String getOfferedServicesSummary() {
        if (offeredServices.isEmpty()) return "";
        // Joins the names in insertion order, for example "Cleaning, Extraction".
        return String.join(", ", offeredServices);
    }

}
