// Part of the backend stand-in (see BackendServer): the billing endpoints. An invoice's total is the sum
// of its items less its discount and health-card deduction; what is paid is the sum of its payments.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class BillingApi {
    private BillingApi() {}

    static void register(BackendServer server) {
        server.on("get_patient_bills.php", req -> bills(server.store, req));
        server.on("patient_invoice_receipt.php", req -> receipt(server.store, req));
    }

    private static JsonObject bills(Store store, Request req) {
        String patientId = req.param("patient_id");
        JsonObject reply = new JsonObject();
        if (store.find("patients", "patient_id", patientId) == null) {
            reply.addProperty("success", 0);
            reply.addProperty("message", "Patient account not found.");
            return reply;
        }
        JsonArray bills = new JsonArray();
        int unpaidCount = 0;
        double unpaidTotal = 0;
        double paidTotal = 0;
        synchronized (store) {
            for (JsonObject invoice : store.where("invoices", "patient_id", patientId)) {
                Invoice inv = new Invoice(store, invoice);
                JsonObject bill = new JsonObject();
                bill.addProperty("billing_id", Store.text(invoice, "billing_id"));
                bill.addProperty("invoice_number", Store.text(invoice, "invoice_number"));
                bill.addProperty("clinic_name", inv.clinicName());
                bill.addProperty("services", String.join(", ", inv.descriptions()));
                bill.addProperty("appointment_date", inv.appointmentDate());
                bill.addProperty("appointment_time", inv.appointmentTime());
                bill.addProperty("due_date", Store.text(invoice, "due_date"));
                bill.addProperty("payment_status", inv.status());
                bill.addProperty("total_amount", inv.total());
                bill.addProperty("amount_paid", inv.paid());
                bill.addProperty("balance_due", inv.balance());
                bills.add(bill);
                paidTotal += inv.paid();
                if (inv.balance() > 0) {
                    unpaidCount++;
                    unpaidTotal += inv.balance();
                }
            }
        }
        reply.addProperty("success", 1);
        reply.add("bills", bills);
        reply.addProperty("unpaid_count", unpaidCount);
        reply.addProperty("unpaid_total", unpaidTotal);
        reply.addProperty("paid_total", paidTotal);
        return reply;
    }

    private static String receipt(Store store, Request req) {
        String patientId = req.param("patient_id");
        JsonObject invoice = store.find("invoices", "billing_id", req.param("billing_id"));
        if (invoice == null || patientId.isEmpty() || !patientId.equals(Store.text(invoice, "patient_id"))) {
            return page("Invoice not available", "<p>This invoice was not found for your account.</p>");
        }
        Invoice inv;
        synchronized (store) {
            inv = new Invoice(store, invoice);
        }
        JsonObject patient = store.find("patients", "patient_id", patientId);
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(esc(Store.text(invoice, "invoice_number"))).append("</h1>")
                .append("<p>").append(esc(inv.status())).append("</p>")
                .append("<h2>").append(esc(inv.clinicName())).append("</h2>")
                .append("<p>").append(esc(Store.text(inv.clinic, "location"))).append(" &middot; ")
                .append(esc(Store.text(inv.clinic, "clinic_contact_number"))).append("</p>")
                .append("<p>Patient: ").append(esc(Store.text(patient, "firstname") + " " + Store.text(patient, "lastname")))
                .append("</p>");
        if (inv.dentist != null) {
            body.append("<p>Dentist: Dr. ").append(esc(Store.text(inv.dentist, "firstname") + " "
                    + Store.text(inv.dentist, "lastname"))).append("</p>");
        }
        body.append("<p>Appointment: ").append(esc((inv.appointmentDate() + " " + inv.appointmentTime()).trim()))
                .append("</p><p>Issued: ").append(esc(Store.text(invoice, "issued_at")))
                .append(" &middot; Due: ").append(esc(Store.text(invoice, "due_date").isEmpty()
                        ? "Upon receipt" : Store.text(invoice, "due_date"))).append("</p>");
        body.append("<table><tr><th>Item</th><th>Qty</th><th>Unit price</th><th>Amount</th></tr>");
        for (JsonObject item : inv.items) {
            double quantity = item.get("quantity").getAsDouble();
            double price = item.get("unit_price").getAsDouble();
            body.append("<tr><td>").append(esc(Store.text(item, "description"))).append("</td><td>")
                    .append(Store.text(item, "quantity")).append("</td><td>").append(peso(price))
                    .append("</td><td>").append(peso(quantity * price)).append("</td></tr>");
        }
        body.append("</table><table>")
                .append(row("Subtotal", peso(inv.subtotal())));
        if (inv.discount() > 0) {
            body.append(row("Discount", "&minus;" + peso(inv.discount())));
        }
        if (inv.healthcardDeduction() > 0) {
            body.append(row("Health card", "&minus;" + peso(inv.healthcardDeduction())));
        }
        body.append(row("Total", peso(inv.total())))
                .append(row("Paid", peso(inv.paid())))
                .append(row("Balance due", peso(inv.balance())))
                .append("</table><h3>Payments</h3>");
        if (inv.payments.isEmpty()) {
            body.append("<p>No payments recorded.</p>");
        } else {
            body.append("<table><tr><th>Receipt</th><th>Date</th><th>Method</th><th>Reference</th><th>Amount</th></tr>");
            for (JsonObject payment : inv.payments) {
                body.append("<tr><td>").append(esc(Store.text(payment, "receipt_number")))
                        .append("</td><td>").append(esc(Store.text(payment, "paid_at")))
                        .append("</td><td>").append(esc(Store.text(payment, "payment_method")))
                        .append("</td><td>").append(esc(Store.text(payment, "reference_number")))
                        .append("</td><td>").append(peso(payment.get("amount").getAsDouble())).append("</td></tr>");
            }
            body.append("</table>");
        }
        if (!Store.text(invoice, "notes").isEmpty()) {
            body.append("<p>").append(esc(Store.text(invoice, "notes"))).append("</p>");
        }
        return page(Store.text(invoice, "invoice_number"), body.toString());
    }

    /** One invoice with its clinic, appointment, dentist, items and payments. */
    private static final class Invoice {
        final JsonObject row;
        final JsonObject clinic;
        final JsonObject appointment;
        final JsonObject dentist;
        final List<JsonObject> items;
        final List<JsonObject> payments;

        Invoice(Store store, JsonObject row) {
            this.row = row;
            String billingId = Store.text(row, "billing_id");
            clinic = store.find("clinics", "clinic_id", Store.text(row, "clinic_id"));
            String appointmentId = Store.text(row, "appointment_id");
            appointment = appointmentId.isEmpty() ? null : store.find("appointments", "appointment_id", appointmentId);
            String dentistId = appointment != null ? Store.text(appointment, "dentist_id") : Store.text(row, "dentist_id");
            dentist = dentistId.isEmpty() ? null : store.find("dentists", "dentist_id", dentistId);
            items = store.where("invoice_items", "billing_id", billingId);
            payments = store.where("payments", "billing_id", billingId);
        }

        String clinicName() {
            return clinic == null ? "Dental clinic" : Store.text(clinic, "clinic_name");
        }

        List<String> descriptions() {
            List<String> names = new ArrayList<>();
            for (JsonObject item : items) names.add(Store.text(item, "description"));
            return names;
        }

        String appointmentDate() {
            return Store.text(appointment != null ? appointment : row, "appointment_date");
        }

        String appointmentTime() {
            return Store.text(appointment != null ? appointment : row, "appointment_time");
        }

        double subtotal() {
            double sum = 0;
            for (JsonObject item : items) {
                sum += item.get("quantity").getAsDouble() * item.get("unit_price").getAsDouble();
            }
            return sum;
        }

        double discount() {
            return number(row, "discount_amount");
        }

        double healthcardDeduction() {
            return number(row, "healthcard_deduction");
        }

        double total() {
            return Math.max(0, subtotal() - discount() - healthcardDeduction());
        }

        double paid() {
            double sum = 0;
            for (JsonObject payment : payments) sum += payment.get("amount").getAsDouble();
            return sum;
        }

        double balance() {
            return Math.max(0, total() - paid());
        }

        String status() {
            if (balance() <= 0) return "Paid";
            return paid() > 0 ? "Partially Paid" : "Unpaid";
        }
    }

    private static double number(JsonObject row, String field) {
        String text = Store.text(row, field);
        return text.isEmpty() ? 0 : Double.parseDouble(text);
    }

    private static String row(String label, String value) {
        return "<tr><td>" + label + "</td><td>" + value + "</td></tr>";
    }

    private static String peso(double amount) {
        return NumberFormat.getCurrencyInstance(new Locale("en", "PH")).format(amount);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }
}
