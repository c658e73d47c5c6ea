// Part of the backend stand-in (see BackendServer): the clinics endpoints. Clinic discovery
// (get_clinics, get_clinic_filter_options), a clinic's services with the dentists who can do them
// (get_services) and its patient reviews (get_clinic_reviews). Reviews are the rated appointments
// plus the rows of the clinic_reviews table.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ClinicsApi {
    private static final List<String> WEEK = List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun");

    private ClinicsApi() {}

    static void register(BackendServer server) {
        server.on("get_clinics.php", req -> getClinics(server));
        server.on("get_clinic_filter_options.php", req -> getFilterOptions(server.store));
        server.on("get_services.php", req -> getServices(server.store, req.param("clinic_id")));
        server.on("get_clinic_reviews.php", req -> getReviews(server.store, req.param("clinic_id")));
    }

    private static boolean isListed(JsonObject clinic) {
        String status = Store.text(clinic, "status");
        return status.isEmpty() || status.equalsIgnoreCase("active");
    }

    private static JsonObject getClinics(BackendServer server) throws IOException {
        Store store = server.store;
        JsonArray clinics = new JsonArray();
        synchronized (store) {
            for (JsonObject row : store.select("clinics", ClinicsApi::isListed)) {
                String id = Store.text(row, "clinic_id");
                JsonObject clinic = new JsonObject();
                for (String field : List.of("clinic_id", "clinic_name", "location", "clinic_contact_number",
                        "verification_status", "business_verification_id")) {
                    clinic.addProperty(field, Store.text(row, field));
                }
                clinic.add("latitude", coordinate(row, "latitude"));
                clinic.add("longitude", coordinate(row, "longitude"));
                clinic.addProperty("clinic_logo_url", logoUrl(server, row));

                List<JsonObject> schedule = schedule(row);
                clinic.addProperty("open_days_summary", daysLabel(openDays(schedule)));
                clinic.addProperty("open_hours_summary", hoursSummary(schedule));

                List<JsonObject> reviews = reviews(store, id);
                double total = 0;
                for (JsonObject review : reviews) total += review.get("rating").getAsInt();
                clinic.addProperty("average_rating",
                        reviews.isEmpty() ? 0 : Math.round(total / reviews.size() * 100) / 100.0);
                clinic.addProperty("review_count", reviews.size());

                JsonArray providers = new JsonArray();
                JsonElement cards = row.get("accepted_healthcards");
                if (cards != null && cards.isJsonArray()) {
                    for (JsonElement card : cards.getAsJsonArray()) {
                        JsonObject provider = new JsonObject();
                        provider.addProperty("provider_name", card.getAsString());
                        providers.add(provider);
                    }
                }
                clinic.add("accepted_healthcards", providers);
                clinics.add(clinic);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("clinics", clinics);
        return reply;
    }

    private static JsonElement coordinate(JsonObject row, String field) {
        JsonElement value = row.get(field);
        return value == null || value.isJsonNull() ? JsonNull.INSTANCE : value;
    }

    /** The clinic's logo URL; its PNG in the seed's logos folder is kept as an upload on first use. */
    private static String logoUrl(BackendServer server, JsonObject row) throws IOException {
        if (Store.text(row, "clinic_logo_url").isEmpty()) {
            String file = "clinic_logo_" + Store.text(row, "clinic_id") + ".png";
            row.addProperty("clinic_logo_url",
                    server.saveUpload(file, "image/png", Files.readAllBytes(server.seed.resolve("logos").resolve(file))));
        }
        return Store.text(row, "clinic_logo_url");
    }

    private static List<JsonObject> schedule(JsonObject row) {
        List<JsonObject> days = new ArrayList<>();
        JsonElement schedule = row.get("schedule");
        if (schedule != null && schedule.isJsonArray()) {
            for (JsonElement day : schedule.getAsJsonArray()) {
                if (WEEK.contains(Store.text(day.getAsJsonObject(), "day"))) days.add(day.getAsJsonObject());
            }
        }
        days.sort(Comparator.comparingInt(day -> WEEK.indexOf(Store.text(day, "day"))));
        return days;
    }

    private static List<String> openDays(List<JsonObject> schedule) {
        List<String> days = new ArrayList<>();
        for (JsonObject day : schedule) days.add(Store.text(day, "day"));
        return days;
    }

    /** Runs of three or more consecutive days become "Mon-Fri"; other days are listed: "Mon-Fri, Sun". */
    private static String daysLabel(List<String> days) {
        List<String> parts = new ArrayList<>();
        int i = 0;
        while (i < days.size()) {
            int j = i;
            while (j + 1 < days.size() && WEEK.indexOf(days.get(j + 1)) == WEEK.indexOf(days.get(j)) + 1) j++;
            if (j - i >= 2) {
                parts.add(days.get(i) + "-" + days.get(j));
            } else {
                for (int k = i; k <= j; k++) parts.add(days.get(k));
            }
            i = j + 1;
        }
        return String.join(", ", parts);
    }

    /** Days grouped by equal hours, e.g. "Mon-Fri: 9:00 AM - 5:00 PM; Sat: 9:00 AM - 12:00 PM". */
    private static String hoursSummary(List<JsonObject> schedule) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (JsonObject day : schedule) {
            String hours = clock(Store.text(day, "open")) + " - " + clock(Store.text(day, "close"));
            groups.computeIfAbsent(hours, h -> new ArrayList<>()).add(Store.text(day, "day"));
        }
        List<String> parts = new ArrayList<>();
        groups.forEach((hours, days) -> parts.add(daysLabel(days) + ": " + hours));
        return String.join("; ", parts);
    }

    private static String clock(String time) {
        return LocalTime.parse(time).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
    }

    private static JsonObject getFilterOptions(Store store) {
        JsonArray services = new JsonArray();
        JsonObject clinicServices = new JsonObject();
        List<String> names = new ArrayList<>();
        synchronized (store) {
            for (JsonObject clinic : store.select("clinics", ClinicsApi::isListed)) {
                String id = Store.text(clinic, "clinic_id");
                JsonArray offered = new JsonArray();
                for (JsonObject service : store.where("services", "clinic_id", id)) {
                    String name = Store.text(service, "service_name");
                    offered.add(name);
                    if (names.stream().noneMatch(name::equalsIgnoreCase)) names.add(name);
                }
                clinicServices.add(id, offered);
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            JsonObject service = new JsonObject();
            service.addProperty("service_name", name);
            services.add(service);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("services", services);
        reply.add("clinic_services", clinicServices);
        return reply;
    }

    /** Answers GET with a query string (bookingfrag) and POST with a form (ClinicDetailsFragment). */
    private static JsonObject getServices(Store store, String clinicId) {
        if (clinicId.isEmpty()) return failure("Clinic ID is required");
        JsonArray services = new JsonArray();
        synchronized (store) {
            JsonObject clinic = store.find("clinics", "clinic_id", clinicId);
            if (clinic == null) return failure("Clinic not found");
            if (Store.text(clinic, "status").equalsIgnoreCase("suspended")) {
                return failure("This clinic is suspended and is not accepting bookings.");
            }
            List<JsonObject> dentists = store.where("dentists", "clinic_id", clinicId);
            for (JsonObject row : store.where("services", "clinic_id", clinicId)) {
                JsonObject service = row.deepCopy();
                String required = Store.text(row, "required_specialization");
                long count = dentists.stream()
                        .filter(d -> Store.text(d, "specialization").equalsIgnoreCase(required))
                        .count();
                int total = minutes(row, "duration_minutes") + minutes(row, "preparation_minutes");
                service.addProperty("total_minutes", total);
                service.addProperty("available_dentist_count", count);
                service.addProperty("is_available", count > 0);
                services.add(service);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        reply.add("services", services);
        return reply;
    }

    private static int minutes(JsonObject row, String field) {
        String value = Store.text(row, field);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static JsonObject getReviews(Store store, String clinicId) {
        if (clinicId.isEmpty()) return failure("Clinic ID is required");
        JsonArray array = new JsonArray();
        synchronized (store) {
            if (store.find("clinics", "clinic_id", clinicId) == null) return failure("Clinic not found");
            for (JsonObject review : reviews(store, clinicId)) {
                JsonObject item = new JsonObject();
                JsonObject patient = store.find("patients", "patient_id", Store.text(review, "patient_id"));
                item.addProperty("patient_name", patient == null ? "Patient"
                        : Store.text(patient, "firstname") + " " + initial(Store.text(patient, "lastname")));
                String date = Store.text(review, "reviewed_at");
                item.addProperty("review_date_label", date.length() < 10 ? date
                        : LocalDate.parse(date.substring(0, 10)).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)));
                item.addProperty("rating", review.get("rating").getAsInt());
                item.addProperty("review_comment", Store.text(review, "review_comment"));
                JsonObject service = store.find("services", "service_id", Store.text(review, "service_id"));
                item.addProperty("services", service == null ? "Dental service" : Store.text(service, "service_name"));
                JsonObject dentist = store.find("dentists", "dentist_id", Store.text(review, "dentist_id"));
                item.addProperty("dentist_name", dentist == null ? "Dentist"
                        : "Dr. " + Store.text(dentist, "firstname") + " " + Store.text(dentist, "lastname"));
                if (!Store.text(review, "clinic_reply").isEmpty()) {
                    item.addProperty("clinic_reply", Store.text(review, "clinic_reply"));
                }
                array.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", 1);
        reply.add("reviews", array);
        return reply;
    }

    private static String initial(String lastname) {
        return lastname.isEmpty() ? "" : lastname.charAt(0) + ".";
    }

    /**
     * A clinic's reviews, newest first: its rated appointments (review_rating, review_comment,
     * clinic_reply, reviewed_at) and the rows of the clinic_reviews table. Each has a rating.
     */
    private static List<JsonObject> reviews(Store store, String clinicId) {
        List<JsonObject> reviews = new ArrayList<>();
        for (JsonObject appointment : store.where("appointments", "clinic_id", clinicId)) {
            if (Store.text(appointment, "review_rating").isEmpty()) continue;
            JsonObject review = appointment.deepCopy();
            review.add("rating", appointment.get("review_rating"));
            reviews.add(review);
        }
        for (JsonObject row : store.where("clinic_reviews", "clinic_id", clinicId)) {
            if (!Store.text(row, "rating").isEmpty()) reviews.add(row);
        }
        reviews.sort(Comparator.comparing((JsonObject r) -> Store.text(r, "reviewed_at")).reversed());
        return reviews;
    }

    private static JsonObject failure(String message) {
        return BackendServer.reply(0, message);
    }
}
