// Part of the backend stand-in (see BackendServer): the booking endpoints. A day's capacity comes
// from the clinic's schedule (clinics.json "schedule": day/open/close; days without an entry are
// closed), the service's duration + preparation and the active appointments of the dentists whose
// specialization matches the service. The server picks the time and the dentist of a request.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class BookingApi {
    private BookingApi() {}

    static final Set<String> ACTIVE = Set.of("pending", "confirmed", "approved", "accepted");
    private static final Set<String> PREFERENCES = Set.of("AM", "PM", "ANY");
    private static final LocalTime NOON = LocalTime.NOON;
    private static final int STEP_MINUTES = 15;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(BackendServer server) {
        Store store = server.store;
        server.on("get_booking_dentists.php", req -> bookingDentists(store, req));
        server.on("get_fully_booked_dates.php", req -> fullyBookedDates(store, req));
        server.on("get_time_preference_availability.php", req -> timePreferences(store, req));
        server.on("save_appointment.php", req -> save(store, req, false));
        server.on("reschedule_appointment.php", req -> save(store, req, true));
        server.on("get_appointments.php", req -> appointments(store, req));
        server.on("cancel_appointment.php", req -> cancel(store, req));
    }

    // ---- endpoints ----

    private static JsonObject bookingDentists(Store store, Request req) {
        synchronized (store) {
            JsonObject clinic = store.find("clinics", "clinic_id", req.param("clinic_id"));
            if (clinic == null) return fail("Clinic not found.");
            JsonObject service = clinicService(store, clinic, req.param("service_id"));
            if (service == null) return fail("Treatment not found for this clinic.");
            List<JsonObject> dentists = eligibleDentists(store, clinic, service, "");
            if (dentists.isEmpty()) return fail("No eligible dentist is available for this treatment.");
            JsonArray list = new JsonArray();
            for (JsonObject dentist : dentists) {
                JsonObject row = new JsonObject();
                row.addProperty("dentist_id", Store.text(dentist, "dentist_id"));
                row.addProperty("dentist_name", dentistName(dentist));
                row.addProperty("specialization", Store.text(dentist, "specialization"));
                list.add(row);
            }
            JsonObject reply = ok("Eligible dentists loaded.");
            reply.add("dentists", list);
            return reply;
        }
    }

    private static JsonObject fullyBookedDates(Store store, Request req) {
        synchronized (store) {
            JsonObject clinic = store.find("clinics", "clinic_id", req.param("clinic_id"));
            if (clinic == null) return fail("Clinic not found.");
            if (isSuspended(clinic)) return suspended();
            YearMonth month;
            try {
                month = YearMonth.of(Integer.parseInt(req.param("year")), Integer.parseInt(req.param("month")));
            } catch (RuntimeException e) {
                return fail("A valid year and month are required.");
            }
            Scope scope = scope(store, clinic, req.param("service_id"), req.param("dentist_id"));
            if (scope.error != null) return fail(scope.error);

            JsonArray full = new JsonArray();
            JsonArray closed = new JsonArray();
            JsonObject slotsByDate = new JsonObject();
            LocalDate today = LocalDate.now();
            for (int day = 1; day <= month.lengthOfMonth(); day++) {
                LocalDate date = month.atDay(day);
                String key = date.toString();
                LocalTime[] hours = openingHours(clinic, date);
                if (hours == null) {
                    closed.add(key);
                    continue;
                }
                JsonArray slots = new JsonArray();
                for (JsonObject appointment : booked(store, clinic, date, scope.dentists, "")) {
                    JsonObject dentist = store.find("dentists", "dentist_id", Store.text(appointment, "dentist_id"));
                    JsonObject slot = new JsonObject();
                    slot.addProperty("start_time", Store.text(appointment, "appointment_time"));
                    slot.addProperty("duration_minutes", minutesBetween(
                            time(appointment, "appointment_time"), time(appointment, "appointment_end_time")));
                    slot.addProperty("dentist_id", Store.text(appointment, "dentist_id"));
                    slot.addProperty("dentist_name", dentist == null ? "" : dentistName(dentist));
                    slots.add(slot);
                }
                if (slots.size() > 0) slotsByDate.add(key, slots);
                if (!date.isBefore(today) && findSlot(store, clinic, date, "ANY", scope.dentists, scope.minutes, "") == null) {
                    full.add(key);
                }
            }
            JsonObject reply = ok("Availability loaded.");
            reply.add("fully_booked_dates", full);
            reply.add("closed_dates", closed);
            reply.add("booked_slots_by_date", slotsByDate);
            return reply;
        }
    }

    private static JsonObject timePreferences(Store store, Request req) {
        synchronized (store) {
            JsonObject clinic = store.find("clinics", "clinic_id", req.param("clinic_id"));
            if (clinic == null) return fail("Clinic not found.");
            if (isSuspended(clinic)) return suspended();
            LocalDate date = date(req.param("appointment_date"));
            if (date == null) return fail("A valid appointment date is required.");
            Scope scope = scope(store, clinic, req.param("service_id"), req.param("dentist_id"));
            if (scope.error != null) return fail(scope.error);
            boolean am = findSlot(store, clinic, date, "AM", scope.dentists, scope.minutes, "") != null;
            boolean pm = findSlot(store, clinic, date, "PM", scope.dentists, scope.minutes, "") != null;
            boolean any = findSlot(store, clinic, date, "ANY", scope.dentists, scope.minutes, "") != null;
            JsonObject reply = ok(any ? "Available periods loaded." : "No remaining schedule on this date.");
            reply.addProperty("am_available", am);
            reply.addProperty("pm_available", pm);
            reply.addProperty("any_available", any);
            return reply;
        }
    }

    /** save_appointment.php, or reschedule_appointment.php when reschedule is true. */
    private static JsonObject save(Store store, Request req, boolean reschedule) {
        synchronized (store) {
            String patientId = req.param("patient_id");
            if (store.find("patients", "patient_id", patientId) == null) return fail("Patient not found.");
            JsonObject clinic = store.find("clinics", "clinic_id", req.param("clinic_id"));
            if (clinic == null) return fail("Clinic not found.");
            if (isSuspended(clinic)) return suspended();
            JsonObject service = clinicService(store, clinic, req.param("service_id"));
            if (service == null) return fail("Treatment not found for this clinic.");
            LocalDate date = date(req.param("appointment_date"));
            if (date == null) return fail("A valid appointment date is required.");
            if (date.isBefore(LocalDate.now())) return fail("Past dates cannot be booked.");
            if (openingHours(clinic, date) == null) return fail("The clinic is closed on " + date + ".");
            String preference = req.param("time_preference").toUpperCase(Locale.ROOT);
            if (!PREFERENCES.contains(preference)) return fail("Please choose AM, PM or no preference.");
            String preferredDentist = req.param("preferred_dentist_id");
            List<JsonObject> dentists = eligibleDentists(store, clinic, service, preferredDentist);
            if (dentists.isEmpty()) {
                return fail(preferredDentist.isEmpty()
                        ? "No eligible dentist is available for this treatment."
                        : "The chosen dentist cannot perform this treatment.");
            }
            String medicalHistory = req.param("medical_history");
            String notes = req.param("notes");

            JsonObject appointment = null;
            if (reschedule) {
                appointment = store.find("appointments", "appointment_id", req.param("appointment_id"));
                if (appointment == null || !patientId.equals(Store.text(appointment, "patient_id"))) {
                    return fail("Appointment not found.");
                }
                if (!ACTIVE.contains(status(appointment))) return fail("This appointment can no longer be rescheduled.");
            } else {
                // A repeated request (Volley retry, double tap) returns the appointment it made.
                for (JsonObject existing : store.where("appointments", "patient_id", patientId)) {
                    if (ACTIVE.contains(status(existing))
                            && Store.text(existing, "clinic_id").equals(Store.text(clinic, "clinic_id"))
                            && Store.text(existing, "service_id").equals(Store.text(service, "service_id"))
                            && Store.text(existing, "appointment_date").equals(date.toString())) {
                        return saved("You already have this appointment request.", existing);
                    }
                }
            }

            String ignoreId = appointment == null ? "" : Store.text(appointment, "appointment_id");
            Slot slot = findSlot(store, clinic, date, preference, dentists, totalMinutes(service), ignoreId);
            if (slot == null) {
                return fail("No remaining schedule can fit this treatment on " + date + " ("
                        + preferenceLabel(preference) + "). Please choose another date or time.");
            }

            String now = LocalDateTime.now().format(STAMP);
            if (appointment == null) {
                appointment = new JsonObject();
                appointment.addProperty("patient_id", Integer.parseInt(patientId));
                appointment.addProperty("clinic_id", clinic.get("clinic_id").getAsInt());
                appointment.addProperty("service_id", service.get("service_id").getAsInt());
                appointment.addProperty("medical_history", medicalHistory);
                appointment.addProperty("created_at", now);
                store.insert("appointments", "appointment_id", appointment);
            } else {
                appointment.addProperty("rescheduled_at", now);
            }
            appointment.addProperty("dentist_id", slot.dentist.get("dentist_id").getAsInt());
            appointment.addProperty("appointment_date", date.toString());
            appointment.addProperty("appointment_time", slot.start + ":00");
            appointment.addProperty("appointment_end_time", slot.start.plusMinutes(totalMinutes(service)) + ":00");
            appointment.addProperty("time_preference", preference);
            appointment.addProperty("status", "pending");
            // The patient's own note; "notes" stays the dentist's clinical notes.
            if (!notes.isEmpty() || !reschedule) appointment.addProperty("patient_notes", notes);

            String when = date + " at " + slot.start.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
                    + " with Dr. " + dentistName(slot.dentist);
            return saved((reschedule ? "Reschedule request submitted for " : "Appointment request submitted for ")
                    + when + ".", appointment);
        }
    }

    private static JsonObject appointments(Store store, Request req) {
        synchronized (store) {
            String patientId = req.param("patient_id");
            if (patientId.isEmpty()) return fail("Patient ID is required.");
            List<JsonObject> rows = new ArrayList<>(store.where("appointments", "patient_id", patientId));
            rows.sort(Comparator.comparing((JsonObject a) -> Store.text(a, "appointment_date"))
                    .thenComparing(a -> Store.text(a, "appointment_time")).reversed());
            JsonArray list = new JsonArray();
            for (JsonObject appointment : rows) {
                JsonObject clinic = store.find("clinics", "clinic_id", Store.text(appointment, "clinic_id"));
                JsonObject dentist = store.find("dentists", "dentist_id", Store.text(appointment, "dentist_id"));
                JsonObject service = store.find("services", "service_id", Store.text(appointment, "service_id"));
                JsonObject row = new JsonObject();
                for (String field : new String[]{"appointment_id", "patient_id", "clinic_id", "dentist_id", "service_id",
                        "appointment_date", "appointment_time", "appointment_end_time", "time_preference", "status",
                        "medical_history", "diagnosis", "treatment_done", "prescription", "notes",
                        "cancellation_reason", "canceled_by", "canceled_at", "completed_at",
                        "review_comment", "clinic_reply"}) {
                    row.addProperty(field, Store.text(appointment, field));
                }
                row.addProperty("clinic_name", clinic == null ? "" : Store.text(clinic, "clinic_name"));
                row.addProperty("dentist_firstname", dentist == null ? "" : Store.text(dentist, "firstname"));
                row.addProperty("dentist_lastname", dentist == null ? "" : Store.text(dentist, "lastname"));
                row.addProperty("specialization", dentist == null ? "" : Store.text(dentist, "specialization"));
                row.addProperty("service_name", service == null ? "" : Store.text(service, "service_name"));
                boolean reviewed = appointment.has("review_rating") && !appointment.get("review_rating").isJsonNull();
                boolean finished = "completed".equals(status(appointment)) || "done".equals(status(appointment));
                row.addProperty("review_rating", reviewed ? appointment.get("review_rating").getAsInt() : 0);
                row.addProperty("review_submitted", reviewed ? 1 : 0);
                row.addProperty("can_review", finished && !reviewed ? 1 : 0);
                list.add(row);
            }
            JsonObject reply = ok("Appointments loaded.");
            reply.add("appointments", list);
            return reply;
        }
    }

    private static JsonObject cancel(Store store, Request req) {
        synchronized (store) {
            JsonObject appointment = store.find("appointments", "appointment_id", req.param("appointment_id"));
            if (appointment == null || !req.param("patient_id").equals(Store.text(appointment, "patient_id"))) {
                return fail("Appointment not found.");
            }
            if (!"pending".equals(status(appointment)) && !"confirmed".equals(status(appointment))) {
                return fail("This appointment can no longer be cancelled.");
            }
            String reason = req.param("cancellation_reason");
            if (reason.isEmpty() || reason.equals("Other:")) return fail("Please give a cancellation reason.");
            if (reason.length() > 255) return fail("The cancellation reason is too long.");
            appointment.addProperty("status", "cancelled");
            appointment.addProperty("cancellation_reason", reason);
            appointment.addProperty("canceled_by", "patient");
            appointment.addProperty("canceled_at", LocalDateTime.now().format(STAMP));
            return ok("Appointment cancelled.");
        }
    }

    // ---- scheduling rules ----

    private static final class Scope {
        List<JsonObject> dentists;
        int minutes;
        String error;
    }

    private static final class Slot {
        final LocalTime start;
        final JsonObject dentist;

        Slot(LocalTime start, JsonObject dentist) {
            this.start = start;
            this.dentist = dentist;
        }
    }

    /**
     * The dentists and length a calendar question is about: the service's eligible dentists and
     * its duration + preparation, narrowed to one dentist when given; without a service, every
     * dentist of the clinic and its shortest service.
     */
    private static Scope scope(Store store, JsonObject clinic, String serviceId, String dentistId) {
        Scope scope = new Scope();
        if (serviceId.isEmpty()) {
            scope.dentists = store.select("dentists", d -> Store.text(d, "clinic_id").equals(Store.text(clinic, "clinic_id"))
                    && (dentistId.isEmpty() || dentistId.equals(Store.text(d, "dentist_id"))));
            scope.minutes = store.where("services", "clinic_id", Store.text(clinic, "clinic_id")).stream()
                    .mapToInt(BookingApi::totalMinutes).min().orElse(30);
            return scope;
        }
        JsonObject service = clinicService(store, clinic, serviceId);
        if (service == null) {
            scope.error = "Treatment not found for this clinic.";
            return scope;
        }
        scope.dentists = eligibleDentists(store, clinic, service, dentistId);
        scope.minutes = totalMinutes(service);
        return scope;
    }

    private static JsonObject clinicService(Store store, JsonObject clinic, String serviceId) {
        JsonObject service = store.find("services", "service_id", serviceId);
        return service != null && Store.text(service, "clinic_id").equals(Store.text(clinic, "clinic_id")) ? service : null;
    }

    /** Dentists of the clinic whose specialization is the one the service requires. */
    private static List<JsonObject> eligibleDentists(Store store, JsonObject clinic, JsonObject service, String dentistId) {
        String specialization = Store.text(service, "required_specialization");
        return store.select("dentists", d -> Store.text(d, "clinic_id").equals(Store.text(clinic, "clinic_id"))
                && specialization.equalsIgnoreCase(Store.text(d, "specialization"))
                && (dentistId.isEmpty() || dentistId.equals(Store.text(d, "dentist_id"))));
    }

    static int totalMinutes(JsonObject service) {
        return service.get("duration_minutes").getAsInt() + service.get("preparation_minutes").getAsInt();
    }

    /** Opening and closing time on that date, or null when the schedule has no entry for its weekday. */
    private static LocalTime[] openingHours(JsonObject clinic, LocalDate date) {
        String day = date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
        if (!clinic.has("schedule")) return null;
        for (JsonElement entry : clinic.getAsJsonArray("schedule")) {
            JsonObject hours = entry.getAsJsonObject();
            if (day.equalsIgnoreCase(Store.text(hours, "day"))) {
                return new LocalTime[]{LocalTime.parse(Store.text(hours, "open")), LocalTime.parse(Store.text(hours, "close"))};
            }
        }
        return null;
    }

    /** Active appointments with a time at the clinic on that date, of the given dentists. */
    private static List<JsonObject> booked(Store store, JsonObject clinic, LocalDate date, List<JsonObject> dentists, String ignoreId) {
        List<String> ids = dentists.stream().map(d -> Store.text(d, "dentist_id")).toList();
        List<JsonObject> rows = store.select("appointments", a -> Store.text(a, "clinic_id").equals(Store.text(clinic, "clinic_id"))
                && Store.text(a, "appointment_date").equals(date.toString())
                && ACTIVE.contains(status(a))
                && time(a, "appointment_time") != null
                && ids.contains(Store.text(a, "dentist_id"))
                && !Store.text(a, "appointment_id").equals(ignoreId));
        rows.sort(Comparator.comparing(a -> Store.text(a, "appointment_time")));
        return rows;
    }

    /**
     * The earliest start, on a 15-minute grid inside the period (AM: opening to noon, PM: noon to
     * closing, ANY: the whole day), where one of the dentists is free for the whole length; on
     * today only starts still ahead count. Ties go to the dentist with fewer bookings that day.
     */
    private static Slot findSlot(Store store, JsonObject clinic, LocalDate date, String preference,
                                 List<JsonObject> dentists, int minutes, String ignoreId) {
        LocalTime[] hours = openingHours(clinic, date);
        if (hours == null || dentists.isEmpty() || date.isBefore(LocalDate.now())) return null;
        LocalTime from = hours[0];
        LocalTime to = hours[1];
        if ("AM".equals(preference) && to.isAfter(NOON)) to = NOON;
        if ("PM".equals(preference) && from.isBefore(NOON)) from = NOON;
        if (date.equals(LocalDate.now())) {
            LocalTime now = LocalTime.now();
            while (from.isBefore(now) && from.isBefore(to)) from = from.plusMinutes(STEP_MINUTES);
        }
        List<JsonObject> ordered = new ArrayList<>(dentists);
        ordered.sort(Comparator.comparingInt((JsonObject d) -> booked(store, clinic, date, List.of(d), ignoreId).size())
                .thenComparingInt(d -> d.get("dentist_id").getAsInt()));
        for (LocalTime start = from; !start.plusMinutes(minutes).isAfter(to) && !start.plusMinutes(minutes).isBefore(start);
             start = start.plusMinutes(STEP_MINUTES)) {
            LocalTime end = start.plusMinutes(minutes);
            for (JsonObject dentist : ordered) {
                boolean free = true;
                for (JsonObject taken : booked(store, clinic, date, List.of(dentist), ignoreId)) {
                    LocalTime takenStart = time(taken, "appointment_time");
                    LocalTime takenEnd = time(taken, "appointment_end_time");
                    if (takenEnd == null) takenEnd = takenStart.plusMinutes(30);
                    if (start.isBefore(takenEnd) && takenStart.isBefore(end)) {
                        free = false;
                        break;
                    }
                }
                if (free) return new Slot(start, dentist);
            }
        }
        return null;
    }

    // ---- helpers ----

    private static boolean isSuspended(JsonObject clinic) {
        return "suspended".equalsIgnoreCase(Store.text(clinic, "status"));
    }

    private static JsonObject suspended() {
        JsonObject reply = fail("This clinic is suspended and is not accepting bookings.");
        reply.addProperty("error_code", "CLINIC_SUSPENDED");
        return reply;
    }

    private static String status(JsonObject appointment) {
        return Store.text(appointment, "status").toLowerCase(Locale.ROOT);
    }

    private static String dentistName(JsonObject dentist) {
        return (Store.text(dentist, "firstname") + " " + Store.text(dentist, "lastname")).trim();
    }

    private static String preferenceLabel(String preference) {
        return "AM".equals(preference) ? "morning" : "PM".equals(preference) ? "afternoon" : "any time";
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static LocalTime time(JsonObject row, String field) {
        try {
            return LocalTime.parse(Store.text(row, field));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static int minutesBetween(LocalTime start, LocalTime end) {
        return start == null || end == null ? 30 : (int) java.time.Duration.between(start, end).toMinutes();
    }

    private static JsonObject saved(String message, JsonObject appointment) {
        JsonObject reply = ok(message);
        reply.addProperty("appointment_id", Store.text(appointment, "appointment_id"));
        reply.addProperty("dentist_id", Store.text(appointment, "dentist_id"));
        return reply;
    }

    private static JsonObject ok(String message) {
        return BackendServer.reply(1, message);
    }

    private static JsonObject fail(String message) {
        return BackendServer.reply(0, message);
    }
}
