// Part of the backend stand-in (see BackendServer): the messages endpoints. A conversation joins one
// patient with one dentist or one clinic staff member (tables conversations, messages, clinic_staff).
// A patient may write to the dentists and staff of the clinics where they have appointments; with a
// dentist they were booked with (or staff of a clinic they were booked at, not cancelled) the chat
// opens at once, otherwise it starts as a message request.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class MessagesApi {
    static final long MAX_ATTACHMENT_BYTES = 10L * 1024L * 1024L;

    private MessagesApi() {}

    static void register(BackendServer server) {
        Store store = server.store;
        server.on("get_patient_conversations.php", req -> conversations(store, req));
        server.on("search_message_contacts.php", req -> searchContacts(store, req));
        server.on("start_message_conversation.php", req -> start(store, req));
        server.on("get_messages.php", req -> messages(store, req));
        server.on("send_message.php", req -> send(server, req));
        server.on("archive_conversation.php", req -> archive(store, req));
        server.on("get_or_create_room.php", req -> getOrCreateRoom(store, req));
    }

    private static JsonObject conversations(Store store, Request req) {
        String patientId = req.param("patient_id");
        if (store.find("patients", "patient_id", patientId) == null) return fail("Patient not found.");
        boolean archived = "1".equals(req.param("archived"));
        synchronized (store) {
            List<JsonObject> mine = store.where("conversations", "patient_id", patientId);
            JsonArray list = new JsonArray();
            int archivedCount = 0;
            List<JsonObject> shown = new ArrayList<>();
            for (JsonObject conversation : mine) {
                boolean isArchived = isArchived(conversation);
                if (isArchived) archivedCount++;
                if (isArchived == archived) shown.add(conversation);
            }
            shown.sort(Comparator.comparing((JsonObject c) -> lastActivity(store, c)).reversed());
            for (JsonObject conversation : shown) list.add(summary(store, conversation));
            JsonObject reply = ok();
            reply.addProperty("archived_count", archivedCount);
            reply.add("conversations", list);
            return reply;
        }
    }

    private static JsonObject summary(Store store, JsonObject conversation) {
        String id = Store.text(conversation, "conversation_id");
        List<JsonObject> messages = store.where("messages", "conversation_id", id);
        JsonObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        long lastRead = conversation.has("patient_last_read_message_id")
                ? conversation.get("patient_last_read_message_id").getAsLong() : 0;
        int unread = 0;
        for (JsonObject message : messages) {
            if (!"patient".equals(Store.text(message, "sender_type")) && message.get("message_id").getAsLong() > lastRead) {
                unread++;
            }
        }
        JsonObject participant = participant(store, conversation);
        JsonObject row = new JsonObject();
        row.addProperty("room_id", id);
        row.addProperty("participant_type", Store.text(conversation, "participant_type"));
        row.addProperty("participant_id", Store.text(conversation, "participant_id"));
        row.addProperty("display_name", displayName(conversation, participant));
        row.addProperty("context_label", clinicName(store, Store.text(conversation, "clinic_id")));
        row.addProperty("last_message", last == null ? "" : preview(last));
        row.addProperty("last_sent_at", last == null ? "" : Store.text(last, "sent_at"));
        row.addProperty("unread_count", unread);
        row.addProperty("request_direction", requestDirection(conversation));
        row.addProperty("can_send", !isArchived(conversation));
        row.addProperty("other_active", participant != null && !"inactive".equalsIgnoreCase(Store.text(participant, "status")));
        row.addProperty("archived", isArchived(conversation));
        return row;
    }

    private static JsonObject searchContacts(Store store, Request req) {
        String patientId = req.param("patient_id");
        String query = req.param("query").toLowerCase(Locale.ROOT);
        if (store.find("patients", "patient_id", patientId) == null) return fail("Patient not found.");
        if (query.length() < 2) return fail("Enter at least 2 characters.");
        JsonArray results = new JsonArray();
        synchronized (store) {
            for (String clinicId : appointmentClinics(store, patientId)) {
                String clinicName = clinicName(store, clinicId);
                boolean clinicMatches = clinicName.toLowerCase(Locale.ROOT).contains(query);
                for (JsonObject dentist : store.where("dentists", "clinic_id", clinicId)) {
                    String name = "Dr. " + fullName(dentist);
                    if (!clinicMatches && !name.toLowerCase(Locale.ROOT).contains(query)) continue;
                    results.add(result("DENTIST", dentist.get("dentist_id").getAsInt(), name,
                            Store.text(dentist, "specialization") + " • " + clinicName,
                            autoAccept(store, patientId, "DENTIST", Store.text(dentist, "dentist_id"), clinicId)));
                }
                for (JsonObject staff : store.where("clinic_staff", "clinic_id", clinicId)) {
                    String name = fullName(staff);
                    if (!clinicMatches && !name.toLowerCase(Locale.ROOT).contains(query)) continue;
                    results.add(result(Store.text(staff, "role"), staff.get("staff_id").getAsInt(), name,
                            "Clinic support • " + clinicName,
                            autoAccept(store, patientId, "STAFF", Store.text(staff, "staff_id"), clinicId)));
                }
            }
        }
        JsonObject reply = ok();
        reply.add("results", results);
        return reply;
    }

    private static JsonObject result(String type, int id, String name, String context, boolean autoAccept) {
        JsonObject row = new JsonObject();
        row.addProperty("target_type", type);
        row.addProperty("target_id", id);
        row.addProperty("target_name", name);
        row.addProperty("target_context", context);
        row.addProperty("auto_accept", autoAccept);
        return row;
    }

    private static JsonObject start(Store store, Request req) {
        String patientId = req.param("patient_id");
        String type = req.param("target_type").toUpperCase(Locale.ROOT);
        String targetId = req.param("target_id");
        if (store.find("patients", "patient_id", patientId) == null) return fail("Patient not found.");
        synchronized (store) {
            JsonObject target = "DENTIST".equals(type)
                    ? store.find("dentists", "dentist_id", targetId)
                    : store.find("clinic_staff", "staff_id", targetId);
            if (target == null || !"DENTIST".equals(type) && !type.equals(Store.text(target, "role"))) {
                return fail("Account not found.");
            }
            String clinicId = Store.text(target, "clinic_id");
            if (!appointmentClinics(store, patientId).contains(clinicId)) {
                return fail("You can only message clinics where you have appointments.");
            }
            boolean autoAccept = autoAccept(store, patientId, "DENTIST".equals(type) ? "DENTIST" : "STAFF", targetId, clinicId);
            JsonObject conversation = openConversation(store, patientId, type, targetId, clinicId, autoAccept);
            JsonObject reply = ok();
            reply.addProperty("conversation_id", Store.text(conversation, "conversation_id"));
            reply.addProperty("room_id", Store.text(conversation, "conversation_id"));
            reply.addProperty("display_name", displayName(conversation, target));
            reply.addProperty("context_label", clinicName(store, clinicId));
            reply.addProperty("message", autoAccept ? "Conversation ready." : "Message request sent.");
            return reply;
        }
    }

    private static JsonObject getOrCreateRoom(Store store, Request req) {
        String patientId = req.param("patient_id");
        String dentistId = req.param("dentist_id");
        String clinicId = req.param("clinic_id");
        if (store.find("patients", "patient_id", patientId) == null) return fail("Patient not found.");
        synchronized (store) {
            JsonObject dentist = store.find("dentists", "dentist_id", dentistId);
            if (dentist == null || !clinicId.equals(Store.text(dentist, "clinic_id"))) return fail("Dentist not found.");
            boolean booked = !store.select("appointments", a -> patientId.equals(Store.text(a, "patient_id"))
                    && dentistId.equals(Store.text(a, "dentist_id")) && clinicId.equals(Store.text(a, "clinic_id"))).isEmpty();
            if (!booked) return fail("You have no appointment with this dentist.");
            JsonObject conversation = openConversation(store, patientId, "DENTIST", dentistId, clinicId, true);
            JsonObject reply = ok();
            reply.addProperty("room_id", Store.text(conversation, "conversation_id"));
            reply.addProperty("message", "Chat room ready.");
            return reply;
        }
    }

    /** The patient's conversation with this account, brought back from the archive, or a new one. */
    private static JsonObject openConversation(Store store, String patientId, String type, String targetId,
                                               String clinicId, boolean active) {
        for (JsonObject conversation : store.where("conversations", "patient_id", patientId)) {
            if (type.equals(Store.text(conversation, "participant_type")) && targetId.equals(Store.text(conversation, "participant_id"))) {
                conversation.addProperty("patient_archived", 0);
                if (active) conversation.addProperty("status", "ACTIVE");
                return conversation;
            }
        }
        JsonObject conversation = new JsonObject();
        conversation.addProperty("patient_id", Long.parseLong(patientId));
        conversation.addProperty("participant_type", type);
        conversation.addProperty("participant_id", Long.parseLong(targetId));
        conversation.addProperty("clinic_id", Long.parseLong(clinicId));
        conversation.addProperty("status", active ? "ACTIVE" : "PENDING");
        conversation.addProperty("requested_by", "PATIENT");
        conversation.addProperty("patient_archived", 0);
        conversation.addProperty("patient_last_read_message_id", 0);
        conversation.addProperty("created_at", now());
        return store.insert("conversations", "conversation_id", conversation);
    }

    private static JsonObject messages(Store store, Request req) {
        synchronized (store) {
            JsonObject conversation = owned(store, req);
            if (conversation == null) return fail("Conversation not found.");
            String id = Store.text(conversation, "conversation_id");
            JsonArray list = new JsonArray();
            long lastId = 0;
            for (JsonObject message : store.where("messages", "conversation_id", id)) {
                JsonObject row = new JsonObject();
                row.addProperty("message_id", Store.text(message, "message_id"));
                row.addProperty("room_id", id);
                for (String field : new String[]{"sender_type", "sender_id", "message_text", "sent_at",
                        "attachment_name", "attachment_mime", "attachment_url"}) {
                    row.addProperty(field, Store.text(message, field));
                }
                row.addProperty("attachment_size", message.has("attachment_size") ? message.get("attachment_size").getAsLong() : 0);
                list.add(row);
                lastId = Math.max(lastId, message.get("message_id").getAsLong());
            }
            conversation.addProperty("patient_last_read_message_id", lastId);
            JsonObject reply = ok();
            reply.add("messages", list);
            return reply;
        }
    }

    private static JsonObject send(BackendServer server, Request req) {
        Store store = server.store;
        String text = req.param("message_text");
        Request.UploadedFile file = req.file("attachment");
        if (!"patient".equals(req.param("sender_type")) || !req.param("sender_id").equals(req.param("patient_id"))) {
            return fail("Sender does not match the signed-in patient.");
        }
        if (text.isEmpty() && file == null) return fail("Type a message or attach a file.");
        if (file != null) {
            String type = file.type.toLowerCase(Locale.ROOT);
            if (!type.startsWith("image/") && !"application/pdf".equals(type)) return fail("Choose a photo or PDF file.");
            if (file.content.length == 0 || file.content.length > MAX_ATTACHMENT_BYTES) {
                return fail("Attachment must be 10 MB or smaller.");
            }
        }
        synchronized (store) {
            JsonObject conversation = owned(store, req);
            if (conversation == null) return fail("Conversation not found.");
            if (isArchived(conversation)) return fail("Unarchive this chat to send messages.");
            JsonObject message = new JsonObject();
            message.addProperty("conversation_id", conversation.get("conversation_id").getAsLong());
            message.addProperty("sender_type", "patient");
            message.addProperty("sender_id", Long.parseLong(req.param("patient_id")));
            message.addProperty("message_text", text);
            message.addProperty("sent_at", now());
            if (file != null) {
                message.addProperty("attachment_name", file.fileName);
                message.addProperty("attachment_mime", file.type);
                message.addProperty("attachment_size", file.content.length);
                message.addProperty("attachment_url", server.saveUpload(file.fileName, file.type, file.content));
            }
            store.insert("messages", "message_id", message);
            conversation.addProperty("patient_last_read_message_id", message.get("message_id").getAsLong());
            JsonObject reply = ok();
            reply.addProperty("message_id", Store.text(message, "message_id"));
            reply.addProperty("message", "Message sent.");
            return reply;
        }
    }

    private static JsonObject archive(Store store, Request req) {
        boolean archived = "1".equals(req.param("archived"));
        synchronized (store) {
            JsonObject conversation = owned(store, req);
            if (conversation == null) return fail("Conversation not found.");
            conversation.addProperty("patient_archived", archived ? 1 : 0);
            JsonObject reply = ok();
            reply.addProperty("archived", archived ? 1 : 0);
            reply.addProperty("message", archived ? "Conversation archived." : "Conversation restored.");
            return reply;
        }
    }

    /** The conversation named by conversation_id (or room_id) if it is the patient's own, else null. */
    private static JsonObject owned(Store store, Request req) {
        String id = req.has("conversation_id") ? req.param("conversation_id") : req.param("room_id");
        JsonObject conversation = store.find("conversations", "conversation_id", id);
        if (conversation == null || !Store.text(conversation, "patient_id").equals(req.param("patient_id"))) return null;
        return conversation;
    }

    /** Clinic ids of the patient's appointments, in order of first appearance. */
    private static List<String> appointmentClinics(Store store, String patientId) {
        List<String> clinics = new ArrayList<>();
        for (JsonObject appointment : store.where("appointments", "patient_id", patientId)) {
            String clinicId = Store.text(appointment, "clinic_id");
            if (!clinics.contains(clinicId)) clinics.add(clinicId);
        }
        return clinics;
    }

    /** A chat opens at once with a dentist the patient was booked with, or staff of a clinic booked at. */
    private static boolean autoAccept(Store store, String patientId, String kind, String targetId, String clinicId) {
        return !store.select("appointments", a -> patientId.equals(Store.text(a, "patient_id"))
                && clinicId.equals(Store.text(a, "clinic_id"))
                && !Store.text(a, "status").toLowerCase(Locale.ROOT).startsWith("cancel")
                && (!"DENTIST".equals(kind) || targetId.equals(Store.text(a, "dentist_id")))).isEmpty();
    }

    private static JsonObject participant(Store store, JsonObject conversation) {
        String id = Store.text(conversation, "participant_id");
        return "DENTIST".equals(Store.text(conversation, "participant_type"))
                ? store.find("dentists", "dentist_id", id)
                : store.find("clinic_staff", "staff_id", id);
    }

    private static String displayName(JsonObject conversation, JsonObject participant) {
        if (participant == null) return "Account";
        String name = fullName(participant);
        return "DENTIST".equals(Store.text(conversation, "participant_type")) ? "Dr. " + name : name;
    }

    private static String fullName(JsonObject person) {
        return (Store.text(person, "firstname") + " " + Store.text(person, "lastname")).trim();
    }

    private static String clinicName(Store store, String clinicId) {
        JsonObject clinic = store.find("clinics", "clinic_id", clinicId);
        return clinic == null ? "" : Store.text(clinic, "clinic_name");
    }

    private static String preview(JsonObject message) {
        String text = Store.text(message, "message_text");
        return text.isEmpty() && !Store.text(message, "attachment_name").isEmpty()
                ? "📎 " + Store.text(message, "attachment_name") : text;
    }

    private static String lastActivity(Store store, JsonObject conversation) {
        List<JsonObject> messages = store.where("messages", "conversation_id", Store.text(conversation, "conversation_id"));
        return messages.isEmpty() ? Store.text(conversation, "created_at") : Store.text(messages.get(messages.size() - 1), "sent_at");
    }

    private static String requestDirection(JsonObject conversation) {
        if (!"PENDING".equals(Store.text(conversation, "status"))) return "";
        return "PATIENT".equals(Store.text(conversation, "requested_by")) ? "OUTGOING" : "INCOMING";
    }

    private static boolean isArchived(JsonObject conversation) {
        return "1".equals(Store.text(conversation, "patient_archived"));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static JsonObject ok() {
        return BackendServer.reply(1, null);
    }

    private static JsonObject fail(String message) {
        return BackendServer.reply(0, message);
    }
}
