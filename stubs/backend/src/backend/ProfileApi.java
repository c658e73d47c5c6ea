// Part of the backend stand-in (see BackendServer): the profile endpoints, on the patients table.
package backend;

import com.google.gson.JsonObject;

import java.util.Base64;

final class ProfileApi {
    private static final int MAX_PICTURE_BYTES = 3 * 1024 * 1024;

    private ProfileApi() {}

    static void register(BackendServer server) {
        server.on("get_patient_profile.php", req -> profile(server.store, req));
        server.on("update_credentials.php", req -> updateCredentials(server.store, req));
        server.on("upload_patient_profile_picture.php", req -> picture(server, req));
    }

    private static JsonObject profile(Store store, Request req) {
        JsonObject patient = store.find("patients", "patient_id", req.param("patient_id"));
        if (patient == null) return fail("Patient account not found.");
        JsonObject reply = ok("Profile loaded.");
        for (String field : new String[] {"firstname", "lastname", "email", "phone", "profile_picture_url"}) {
            reply.addProperty(field, Store.text(patient, field));
        }
        return reply;
    }

    /** With new_password it changes the password; with firstname it changes the personal information. */
    private static JsonObject updateCredentials(Store store, Request req) {
        synchronized (store) {
            JsonObject patient = store.find("patients", "patient_id", req.param("patient_id"));
            if (patient == null) return fail("Patient account not found.");
            String current = req.param("current_password");
            if (current.isEmpty() || !current.equals(Store.text(patient, "password"))) {
                return fail("Current password is incorrect.");
            }
            if (req.has("new_password")) {
                String password = req.param("new_password");
                if (password.length() < 6) return fail("New password must be at least 6 characters.");
                patient.addProperty("password", password);
                return ok("Password updated successfully.");
            }
            if (!req.has("firstname")) return fail("Nothing to update.");
            String firstname = req.param("firstname");
            String lastname = req.param("lastname");
            String email = req.param("email");
            String phone = req.param("phone");
            if (firstname.isEmpty() || lastname.isEmpty()) return fail("First name and last name are required.");
            if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) return fail("Enter a valid email address.");
            if (!phone.matches("^[0-9]{10,15}$")) return fail("Phone must contain 10 to 15 digits.");
            String id = Store.text(patient, "patient_id");
            for (JsonObject other : store.table("patients")) {
                if (Store.text(other, "patient_id").equals(id)) continue;
                if (Store.text(other, "email").equalsIgnoreCase(email)) {
                    return fail("That email address is already used by another account.");
                }
                if (Store.text(other, "phone").equals(phone)) {
                    return fail("That phone number is already used by another account.");
                }
            }
            patient.addProperty("firstname", firstname);
            patient.addProperty("lastname", lastname);
            patient.addProperty("email", email);
            patient.addProperty("phone", phone);
            JsonObject reply = ok("Profile updated successfully.");
            reply.addProperty("firstname", firstname);
            reply.addProperty("lastname", lastname);
            reply.addProperty("email", email);
            reply.addProperty("phone", phone);
            return reply;
        }
    }

    /** action=remove clears the photo; otherwise image_base64 (with mime_type) becomes the new photo. */
    private static JsonObject picture(BackendServer server, Request req) {
        JsonObject patient = server.store.find("patients", "patient_id", req.param("patient_id"));
        if (patient == null) return fail("Patient account not found.");
        if ("remove".equals(req.param("action"))) {
            synchronized (server.store) {
                patient.addProperty("profile_picture_url", "");
            }
            return ok("Profile picture removed.");
        }
        String type = req.param("mime_type").isEmpty() ? "image/jpeg" : req.param("mime_type");
        if (!type.startsWith("image/")) return fail("The profile picture must be an image.");
        byte[] image;
        try {
            image = Base64.getDecoder().decode(req.param("image_base64"));
        } catch (IllegalArgumentException e) {
            return fail("The picture could not be read.");
        }
        if (image.length == 0) return fail("Choose a picture to upload.");
        if (image.length > MAX_PICTURE_BYTES) return fail("Profile picture must be 3 MB or smaller.");
        String extension = type.substring("image/".length()).replace("jpeg", "jpg");
        String url = server.saveUpload("patient-" + Store.text(patient, "patient_id") + "." + extension, type, image);
        synchronized (server.store) {
            patient.addProperty("profile_picture_url", url);
        }
        JsonObject reply = ok("Profile picture updated.");
        reply.addProperty("profile_picture_url", url);
        return reply;
    }

    private static JsonObject ok(String message) {
        return BackendServer.reply(1, message);
    }

    private static JsonObject fail(String message) {
        return BackendServer.reply(0, message);
    }
}
