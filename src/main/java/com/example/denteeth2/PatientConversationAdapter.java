/*
 * Shows a list of patient conversations as RecyclerView rows, inflating one
 * item_patient_conversation layout per row. onBindViewHolder reads each model and runs its fields
 * through small private formatters for fallbacks, role labels, initials, preview text and time. It
 * then wires a click that reports the item back through OnConversationClickListener. The list is
 * held by reference, not copied, so the caller owns it and must issue the matching notify call
 * after changing it.
 */
package com.example.denteeth2;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PatientConversationAdapter extends RecyclerView.Adapter<PatientConversationAdapter.ConversationViewHolder> {

    public interface OnConversationClickListener {
        void onConversationClick(PatientConversationModel item);
    }

    private final ArrayList<PatientConversationModel> conversations;
    private final OnConversationClickListener listener;

    /**
     * listener may be null; taps on rows are then ignored.
     */
    public PatientConversationAdapter(ArrayList<PatientConversationModel> conversations,
                                      OnConversationClickListener listener) {
        this.conversations = conversations;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ConversationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_patient_conversation, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConversationViewHolder holder, int position) {
        // Text fields are read without null checks because PatientConversationModel stores an
        // empty string in place of any null.
        PatientConversationModel item = conversations.get(position);
        String displayName = clean(item.getDisplayName(), "Conversation");
        String role = roleLabel(item.getParticipantType());
        String context = item.getContextLabel().trim();
        holder.txtAvatar.setText(initials(displayName));
        holder.txtName.setText(displayName);
        holder.txtClinic.setText(formatContext(role, context));
        holder.txtLastMessage.setText(buildPreview(item));
        holder.txtTime.setText(formatTimestamp(item.getLastSentAt()));

        // The count is capped for the badge: 7 shows 7, 150 shows 99+, and zero hides it. Both
        // branches set visibility because a recycled holder would otherwise keep the previous
        // row's badge.
        int unread = Math.max(0, item.getUnreadCount());
        if (unread > 0) {
            holder.txtUnread.setVisibility(View.VISIBLE);
            holder.txtUnread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        } else {
            holder.txtUnread.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at bind time, so the right
            // item is reported after inserts or moves. NO_POSITION means the row is being removed,
            // and the tap is dropped.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onConversationClick(conversations.get(pos));
            }
        });
    }


    /**
     * Skips repeating the role when the context already begins with it, ignoring case. With role
     * Dentist, the context "dentist • Main office" is returned as is, while "Smile Care" becomes
     * "Dentist • Smile Care". An empty context returns just the role.
     */
    private String formatContext(String role, String context) {
        if (context.isEmpty()) return role;
        String contextLower = context.toLowerCase(Locale.US);
        String roleLower = role.toLowerCase(Locale.US);
        if (contextLower.equals(roleLower) || contextLower.startsWith(roleLower + " •") || contextLower.startsWith(roleLower + " -")) {
            return context;
        }
        return role + " • " + context;
    }

    /**
     * Request direction is checked first, so an INCOMING request shows Message request even when
     * it has messages. Next, an inactive, unarchived partner shows the history note. Only after
     * that does the trimmed last message, or its placeholder, appear.
     */
    private String buildPreview(PatientConversationModel item) {
        String direction = item.getRequestDirection().trim();
        if ("INCOMING".equalsIgnoreCase(direction)) return "Message request";
        if ("OUTGOING".equalsIgnoreCase(direction)) return "Request pending";
        if (!item.isOtherActive() && !item.isArchived()) return "Conversation kept as history";
        String lastMessage = item.getLastMessage().trim();
        return lastMessage.isEmpty() ? "No messages yet" : lastMessage;
    }

    private String clean(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * The type is compared trimmed and upper-cased. Null, blank and unknown types become Direct
     * chat, and clinic admin and clinic owner share one label.
     */
    private String roleLabel(String participantType) {
        if (participantType == null) return "Direct chat";
        switch (participantType.trim().toUpperCase(Locale.US)) {
            case "HEALTHCARD_PROVIDER": return "Healthcard provider";
            case "DENTIST": return "Dentist";
            case "CLINIC_ADMIN":
            case "CLINIC_OWNER": return "Clinic support";
            case "ASSOCIATION": return "Association";
            default: return "Direct chat";
        }
    }

    /**
     * Upper-cases the first letter of at most the first two whitespace-separated words: "north
     * side clinic" gives NS and "Support" gives S. Input that yields no letters shows ?.
     */
    private String initials(String displayName) {
        if (TextUtils.isEmpty(displayName)) return "?";
        String[] parts = displayName.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) out.append(Character.toUpperCase(part.charAt(0)));
            if (out.length() == 2) break;
        }
        return out.length() == 0 ? "?" : out.toString();
    }

    /**
     * Reformats server text of the form yyyy-MM-dd HH:mm:ss into a short month, day and 12-hour
     * time in the device locale. Blank input gives an empty label, and unparseable text is shown
     * as received. Non-lenient parsing rejects fields such as month 13 instead of rolling them
     * over.
     */
    private String formatTimestamp(String sentAt) {
        if (sentAt == null || sentAt.trim().isEmpty()) return "";
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        parser.setLenient(false);
        try {
            Date date = parser.parse(sentAt.trim());
            if (date != null) {
                SimpleDateFormat output = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
                return output.format(date);
            }
        } catch (ParseException ignored) {
            // Keep the raw value if the API returns a different timestamp format.
        }
        return sentAt;
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Finds the six row views once per inflated layout, so rebinding a recycled row skips the
     * lookups.
     */
    static class ConversationViewHolder extends RecyclerView.ViewHolder {
        TextView txtAvatar, txtName, txtClinic, txtLastMessage, txtTime, txtUnread;

        ConversationViewHolder(@NonNull View itemView) {
            super(itemView);
            txtAvatar = itemView.findViewById(R.id.txtConversationAvatar);
            txtName = itemView.findViewById(R.id.txtConversationName);
            txtClinic = itemView.findViewById(R.id.txtConversationClinic);
            txtLastMessage = itemView.findViewById(R.id.txtConversationLastMessage);
            txtTime = itemView.findViewById(R.id.txtConversationTime);
            txtUnread = itemView.findViewById(R.id.txtConversationUnread);
        }
    }
}
