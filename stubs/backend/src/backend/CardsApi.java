// Part of the backend stand-in (see BackendServer): the cards endpoints. A patient keeps health cards of
// the active providers (table healthcard_providers); each card (healthcards) waits for the provider's
// verification after every submission, carries its supporting documents (healthcard_documents, files
// kept by saveUpload) and at most one card per patient is the primary one. cardfrag reads `success` as
// JSON true/false.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class CardsApi {
    static final String PROVIDERS = "healthcard_providers";
    static final String CARDS = "healthcards";
    static final String DOCUMENTS = "healthcard_documents";
    private static final int MAX_DOCUMENT_BYTES = 5 * 1024 * 1024;
    private static final Set<String> DOCUMENT_TYPES = Set.of("application/pdf", "image/jpeg", "image/png");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private CardsApi() {}

    static void register(BackendServer server) {
        Store store = server.store;

        server.on("get_healthcard_providers.php", req -> {
            JsonArray providers = new JsonArray();
            synchronized (store) {
                store.select(PROVIDERS, p -> "active".equalsIgnoreCase(Store.text(p, "status")))
                        .stream()
                        .sorted(Comparator.comparing(p -> Store.text(p, "provider_name")))
                        .forEach(p -> {
                            JsonObject row = new JsonObject();
                            row.addProperty("provider_id", p.get("provider_id").getAsInt());
                            row.addProperty("provider_name", Store.text(p, "provider_name"));
                            providers.add(row);
                        });
            }
            JsonObject reply = ok("Providers loaded");
            reply.add("providers", providers);
            return reply;
        });

        server.on("get_healthcard.php", req -> {
            synchronized (store) {
                String patientId = req.param("patient_id");
                if (store.find("patients", "patient_id", patientId) == null) {
                    return fail("Patient not found. Please login again.");
                }
                JsonArray cards = new JsonArray();
                store.where(CARDS, "patient_id", patientId).stream()
                        .sorted(Comparator.comparing((JsonObject c) -> !isPrimary(c))
                                .thenComparing(c -> c.get("healthcard_id").getAsLong()))
                        .forEach(c -> cards.add(cardJson(store, c)));
                JsonObject reply = ok("Health cards loaded");
                reply.add("cards", cards);
                return reply;
            }
        });

        server.on("save_healthcard.php", req -> {
            synchronized (store) {
                String patientId = req.param("patient_id");
                if (store.find("patients", "patient_id", patientId) == null) {
                    return fail("Patient not found. Please login again.");
                }
                long cardId = number(req.param("healthcard_id"));
                JsonObject card = null;
                if (cardId > 0) {
                    card = ownCard(store, patientId, String.valueOf(cardId));
                    if (card == null) return fail("Health card not found.");
                }
                // A saved card keeps its provider; a new one names an active provider.
                String providerId = card != null ? Store.text(card, "provider_id") : req.param("provider_id");
                JsonObject provider = store.find(PROVIDERS, "provider_id", providerId);
                if (provider == null || (card == null
                        && !"active".equalsIgnoreCase(Store.text(provider, "status")))) {
                    return fail("Please choose an available healthcard provider.");
                }
                String memberName = req.param("member_name");
                String cardNumber = req.param("card_number");
                String validity = req.param("validity");
                if (memberName.isEmpty() || cardNumber.isEmpty() || validity.isEmpty()) {
                    return fail("Please enter the member name, member/card ID and validity date.");
                }
                LocalDate validUntil;
                try {
                    validUntil = LocalDate.parse(validity);
                } catch (DateTimeParseException e) {
                    return fail("Validity date must be a real date in YYYY-MM-DD.");
                }
                if (validUntil.isBefore(LocalDate.now())) {
                    return fail("This health card has already expired.");
                }
                final JsonObject editing = card;
                boolean duplicate = !store.select(CARDS, c -> c != editing
                        && Store.text(c, "patient_id").equals(patientId)
                        && Store.text(c, "provider_id").equals(providerId)
                        && Store.text(c, "card_number").equalsIgnoreCase(cardNumber)).isEmpty();
                if (duplicate) return fail("This health card is already saved.");

                if (card == null) {
                    card = new JsonObject();
                    card.addProperty("patient_id", Integer.parseInt(patientId));
                    card.addProperty("provider_id", provider.get("provider_id").getAsInt());
                    card.add("annual_limit", JsonNull.INSTANCE);
                    card.addProperty("is_primary", false);
                    store.insert(CARDS, "healthcard_id", card);
                }
                card.addProperty("healthcard_name", Store.text(provider, "provider_name"));
                card.addProperty("member_name", memberName);
                card.addProperty("card_number", cardNumber);
                card.addProperty("validity", validity);
                // Every submission goes back to the provider for verification.
                card.addProperty("verification_status", "PENDING");
                card.addProperty("submitted_at", LocalDateTime.now().format(STAMP));
                card.add("verified_at", JsonNull.INSTANCE);
                if ("1".equals(req.param("make_primary"))
                        || store.select(CARDS, c -> Store.text(c, "patient_id").equals(patientId)
                                && isPrimary(c)).isEmpty()) {
                    makePrimary(store, card);
                }
                JsonObject reply = ok(cardId > 0 ? "Health card resubmitted for verification."
                        : "Health card submitted for verification.");
                reply.addProperty("healthcard_id", card.get("healthcard_id").getAsLong());
                return reply;
            }
        });

        server.on("upload_healthcard_document.php", req -> {
            String patientId = req.param("patient_id");
            JsonObject card;
            synchronized (store) {
                card = ownCard(store, patientId, req.param("healthcard_id"));
            }
            if (card == null) return fail("Health card not found.");
            String mimeType = req.param("mime_type").toLowerCase(Locale.ROOT);
            if (!DOCUMENT_TYPES.contains(mimeType)) {
                return fail("Supporting documents must be PDF, JPG or PNG files.");
            }
            byte[] content;
            try {
                content = Base64.getDecoder().decode(req.param("file_base64"));
            } catch (IllegalArgumentException e) {
                return fail("The document could not be read.");
            }
            if (content.length == 0) return fail("The document is empty.");
            if (content.length > MAX_DOCUMENT_BYTES) return fail("Each document must be 5 MB or smaller.");
            String name = req.param("original_name").isEmpty() ? "healthcard-document" : req.param("original_name");
            String url = server.saveUpload(name, mimeType, content);
            synchronized (store) {
                JsonObject document = new JsonObject();
                document.addProperty("healthcard_id", card.get("healthcard_id").getAsLong());
                document.addProperty("patient_id", card.get("patient_id").getAsLong());
                document.addProperty("document_type",
                        req.param("document_type").isEmpty() ? "CARD_COPY" : req.param("document_type"));
                document.addProperty("original_name", name);
                document.addProperty("mime_type", mimeType);
                document.addProperty("file_size", content.length);
                document.addProperty("file_url", url);
                document.addProperty("uploaded_at", LocalDateTime.now().format(STAMP));
                store.insert(DOCUMENTS, "document_id", document);
                card.addProperty("verification_status", "PENDING");
                JsonObject reply = ok("Document uploaded.");
                reply.addProperty("document_id", document.get("document_id").getAsLong());
                reply.addProperty("file_url", url);
                reply.addProperty("document_count", documentCount(store, card));
                return reply;
            }
        });

        server.on("set_primary_healthcard.php", req -> {
            synchronized (store) {
                JsonObject card = ownCard(store, req.param("patient_id"), req.param("healthcard_id"));
                if (card == null) return fail("Health card not found.");
                if (isPrimary(card)) return ok("This is already your primary health card.");
                makePrimary(store, card);
                return ok(Store.text(card, "healthcard_name") + " is now your primary health card.");
            }
        });

        server.on("delete_healthcard.php", req -> {
            synchronized (store) {
                String patientId = req.param("patient_id");
                JsonObject card = ownCard(store, patientId, req.param("healthcard_id"));
                if (card == null) return fail("Health card not found.");
                store.delete(CARDS, card);
                for (JsonObject document : store.where(DOCUMENTS, "healthcard_id", Store.text(card, "healthcard_id"))) {
                    store.delete(DOCUMENTS, document);
                }
                // The patient keeps one primary card while any card is left: the oldest one takes over.
                if (isPrimary(card)) {
                    store.where(CARDS, "patient_id", patientId).stream()
                            .min(Comparator.comparing(c -> c.get("healthcard_id").getAsLong()))
                            .ifPresent(next -> makePrimary(store, next));
                }
                return ok("Health card removed.");
            }
        });
    }

    private static JsonObject cardJson(Store store, JsonObject card) {
        JsonObject provider = store.find(PROVIDERS, "provider_id", Store.text(card, "provider_id"));
        JsonElement limit = card.get("annual_limit");
        boolean limitConfigured = limit != null && !limit.isJsonNull();
        JsonObject row = new JsonObject();
        row.addProperty("healthcard_id", card.get("healthcard_id").getAsLong());
        row.addProperty("provider_id", card.get("provider_id").getAsLong());
        row.addProperty("provider_name", provider != null
                ? Store.text(provider, "provider_name") : Store.text(card, "healthcard_name"));
        row.addProperty("healthcard_name", Store.text(card, "healthcard_name"));
        row.addProperty("member_name", Store.text(card, "member_name"));
        row.addProperty("card_number", Store.text(card, "card_number"));
        row.addProperty("validity", Store.text(card, "validity"));
        row.addProperty("annual_limit", limitConfigured
                ? String.format(Locale.ROOT, "%.2f", limit.getAsDouble()) : "0.00");
        row.addProperty("annual_limit_configured", limitConfigured);
        row.addProperty("is_primary", isPrimary(card));
        row.addProperty("verification_status", Store.text(card, "verification_status"));
        row.addProperty("document_count", documentCount(store, card));
        return row;
    }

    private static JsonObject ownCard(Store store, String patientId, String cardId) {
        JsonObject card = store.find(CARDS, "healthcard_id", cardId);
        return card != null && !patientId.isEmpty() && Store.text(card, "patient_id").equals(patientId) ? card : null;
    }

    private static void makePrimary(Store store, JsonObject card) {
        List<JsonObject> cards = store.where(CARDS, "patient_id", Store.text(card, "patient_id"));
        for (JsonObject other : cards) other.addProperty("is_primary", other == card);
    }

    private static boolean isPrimary(JsonObject card) {
        JsonElement value = card.get("is_primary");
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static int documentCount(Store store, JsonObject card) {
        return store.where(DOCUMENTS, "healthcard_id", Store.text(card, "healthcard_id")).size();
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject ok(String message) {
        return BackendServer.reply(true, message);
    }

    private static JsonObject fail(String message) {
        return BackendServer.reply(false, message);
    }
}
