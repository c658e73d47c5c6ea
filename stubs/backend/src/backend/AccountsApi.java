// Part of the backend stand-in (see BackendServer): the accounts endpoints. Sign-in, registration with
// e-mail verification, and password reset by e-mailed code. Mail is not sent: each code is printed on the
// console and kept in the table email_codes (purpose "verify" or "reset"; status "active", "used" or
// "replaced" once a newer code of the same purpose was issued).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;

final class AccountsApi {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern CODE = Pattern.compile("^[0-9]{6}$");
    private static final int CODE_MINUTES = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountsApi() {}

    static void register(BackendServer server) {
        Store store = server.store;
        server.on("login.php", req -> {
            synchronized (store) {
                return login(store, req);
            }
        });
        server.on("register.php", req -> {
            synchronized (store) {
                return register(store, req);
            }
        });
        server.on("verify_email_otp.php", req -> {
            synchronized (store) {
                return verifyEmail(store, req);
            }
        });
        server.on("resend_email_otp.php", req -> {
            synchronized (store) {
                return resendEmailCode(store, req);
            }
        });
        server.on("request_password_reset.php", req -> {
            synchronized (store) {
                return requestPasswordReset(store, req);
            }
        });
        server.on("reset_password.php", req -> {
            synchronized (store) {
                return resetPassword(store, req);
            }
        });
    }

    /** login: e-mail (any case) or phone, and password. An unverified account gets a new code. */
    private static JsonElement login(Store store, Request req) {
        String login = req.param("login");
        String password = req.param("password");
        if (login.isEmpty() || password.isEmpty()) return fail("Login and password are required.");
        JsonObject patient = login.contains("@")
                ? patientByEmail(store, login)
                : store.find("patients", "phone", login);
        if (patient == null || !password.equals(Store.text(patient, "password"))) {
            return fail("Incorrect email/phone or password.");
        }
        if (!isVerified(patient)) {
            issueCode(store, patient, "verify");
            JsonObject reply = fail("Please verify your email first. We sent a new code to "
                    + mask(Store.text(patient, "email")) + ".");
            reply.addProperty("verification_required", 1);
            addAccount(reply, patient);
            return reply;
        }
        JsonObject reply = ok("Signed in successfully.");
        addAccount(reply, patient);
        reply.addProperty("firstname", Store.text(patient, "firstname"));
        reply.addProperty("lastname", Store.text(patient, "lastname"));
        reply.addProperty("phone", Store.text(patient, "phone"));
        return reply;
    }

    /** register: creates an unverified patient and e-mails (prints) the verification code. */
    private static JsonElement register(Store store, Request req) {
        String firstname = req.param("firstname");
        String lastname = req.param("lastname");
        String email = req.param("email");
        String phone = req.param("phone");
        String password = req.param("password");
        if (firstname.isEmpty() || lastname.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty()) {
            return fail("All fields are required.");
        }
        if (!"1".equals(req.param("terms_accepted")) || !"1".equals(req.param("privacy_accepted"))) {
            return fail("Please accept the Terms and the Privacy notice.");
        }
        if (!EMAIL.matcher(email).matches()) return fail("Enter a valid email address.");
        if (password.length() < 6) return fail("Password must be at least 6 characters.");
        if (patientByEmail(store, email) != null) return fail("An account with this email already exists.");
        if (store.find("patients", "phone", phone) != null) return fail("An account with this phone number already exists.");

        JsonObject patient = new JsonObject();
        patient.addProperty("firstname", firstname);
        patient.addProperty("lastname", lastname);
        patient.addProperty("email", email);
        patient.addProperty("phone", phone);
        patient.addProperty("password", password);
        patient.addProperty("email_verified", 0);
        patient.addProperty("profile_picture_url", "");
        patient.addProperty("terms_version", req.param("terms_version"));
        patient.addProperty("privacy_version", req.param("privacy_version"));
        patient.addProperty("created_at", LocalDateTime.now().format(TIME));
        store.insert("patients", "patient_id", patient);
        issueCode(store, patient, "verify");

        JsonObject reply = ok("Account created. Enter the 6-digit code we sent to " + mask(email) + ".");
        reply.addProperty("verification_required", 1);
        addAccount(reply, patient);
        return reply;
    }

    /** verify_email_otp: the latest verification code of the account marks its e-mail verified. */
    private static JsonElement verifyEmail(Store store, Request req) {
        JsonObject patient = accountOf(store, req);
        if (patient == null) return fail("Account not found.");
        if (isVerified(patient)) return ok("Your email is already verified. You can sign in.");
        String problem = useCode(store, patient, "verify", req.param("code"));
        if (problem != null) return fail(problem);
        patient.addProperty("email_verified", 1);
        return ok("Email verified. You can now sign in.");
    }

    /** resend_email_otp: a new verification code replaces the earlier ones. */
    private static JsonElement resendEmailCode(Store store, Request req) {
        JsonObject patient = accountOf(store, req);
        if (patient == null) return fail("Account not found.");
        if (isVerified(patient)) return fail("Your email is already verified. You can sign in.");
        issueCode(store, patient, "verify");
        return ok("A new code was sent to " + mask(Store.text(patient, "email")) + ".");
    }

    /** request_password_reset: e-mails (prints) a reset code to an existing account. */
    private static JsonElement requestPasswordReset(Store store, Request req) {
        String email = req.param("email");
        if (!EMAIL.matcher(email).matches()) return fail("Enter a valid email address.");
        JsonObject patient = patientByEmail(store, email);
        if (patient == null) return fail("No account uses this email address.");
        issueCode(store, patient, "reset");
        return ok("We sent a 6-digit reset code to " + mask(Store.text(patient, "email")) + ".");
    }

    /** reset_password: the latest reset code of the account sets its new password. */
    private static JsonElement resetPassword(Store store, Request req) {
        String newPassword = req.param("new_password");
        JsonObject patient = patientByEmail(store, req.param("email"));
        if (patient == null) return fail("No account uses this email address.");
        if (newPassword.length() < 6) return fail("Password must be at least 6 characters.");
        String problem = useCode(store, patient, "reset", req.param("code"));
        if (problem != null) return fail(problem);
        patient.addProperty("password", newPassword);
        return ok("Password updated. Sign in with your new password.");
    }

    /** The patient named by patient_id, if the e-mail sent is that patient's. */
    private static JsonObject accountOf(Store store, Request req) {
        JsonObject patient = store.find("patients", "patient_id", req.param("patient_id"));
        if (patient == null || !Store.text(patient, "email").equalsIgnoreCase(req.param("email"))) return null;
        return patient;
    }

    private static JsonObject patientByEmail(Store store, String email) {
        List<JsonObject> rows = store.select("patients", row -> Store.text(row, "email").equalsIgnoreCase(email));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static boolean isVerified(JsonObject patient) {
        return "1".equals(Store.text(patient, "email_verified"));
    }

    /** Makes a new code (earlier active ones of the purpose are replaced), keeps it and "mails" it. */
    private static void issueCode(Store store, JsonObject patient, String purpose) {
        String patientId = Store.text(patient, "patient_id");
        for (JsonObject earlier : activeCodes(store, patientId, purpose)) earlier.addProperty("status", "replaced");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        LocalDateTime now = LocalDateTime.now();
        JsonObject row = new JsonObject();
        row.addProperty("patient_id", patient.get("patient_id").getAsLong());
        row.addProperty("email", Store.text(patient, "email"));
        row.addProperty("purpose", purpose);
        row.addProperty("code", code);
        row.addProperty("status", "active");
        row.addProperty("created_at", now.format(TIME));
        row.addProperty("expires_at", now.plusMinutes(CODE_MINUTES).format(TIME));
        store.insert("email_codes", "code_id", row);
        System.out.println("[mail] To: " + Store.text(patient, "email") + " | DeNTeeth "
                + ("reset".equals(purpose) ? "password reset" : "verification") + " code: " + code
                + " (expires in " + CODE_MINUTES + " minutes)");
    }

    /** Checks the code against the account's active one and uses it up; returns null or the problem. */
    private static String useCode(Store store, JsonObject patient, String purpose, String code) {
        List<JsonObject> active = activeCodes(store, Store.text(patient, "patient_id"), purpose);
        String kind = "reset".equals(purpose) ? "reset" : "verification";
        if (!CODE.matcher(code).matches() || active.isEmpty() || !code.equals(Store.text(active.get(0), "code"))) {
            return "Invalid " + kind + " code.";
        }
        JsonObject row = active.get(0);
        if (LocalDateTime.parse(Store.text(row, "expires_at"), TIME).isBefore(LocalDateTime.now())) {
            return "The " + kind + " code has expired. Request a new one.";
        }
        row.addProperty("status", "used");
        row.addProperty("used_at", LocalDateTime.now().format(TIME));
        return null;
    }

    private static List<JsonObject> activeCodes(Store store, String patientId, String purpose) {
        return store.select("email_codes", row -> patientId.equals(Store.text(row, "patient_id"))
                && purpose.equals(Store.text(row, "purpose")) && "active".equals(Store.text(row, "status")));
    }

    /** "maria.santos@example.com" becomes "m***s@example.com". */
    private static String mask(String email) {
        int at = email.indexOf('@');
        if (at <= 0) return email;
        String local = email.substring(0, at);
        String shown = local.length() <= 2 ? local.substring(0, 1) : local.charAt(0) + "***" + local.charAt(local.length() - 1);
        return (local.length() <= 2 ? shown + "***" : shown) + email.substring(at);
    }

    private static void addAccount(JsonObject reply, JsonObject patient) {
        reply.addProperty("patient_id", Store.text(patient, "patient_id"));
        reply.addProperty("email", Store.text(patient, "email"));
        reply.addProperty("masked_email", mask(Store.text(patient, "email")));
    }

    private static JsonObject ok(String message) {
        return BackendServer.reply(1, message);
    }

    private static JsonObject fail(String message) {
        return BackendServer.reply(0, message);
    }
}
