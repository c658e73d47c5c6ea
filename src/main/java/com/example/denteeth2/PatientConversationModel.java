/*
 * Holds one conversation row as immutable values. The constructor normalizes input so every String
 * field is non-null and trimmed and the unread count is never negative. Callers such as the
 * adapter rely on this to call trim or isEmpty without null checks.
 */
package com.example.denteeth2;

public class PatientConversationModel {
    private final String roomId;
    private final String participantType;
    private final String participantId;
    private final String displayName;
    private final String contextLabel;
    private final String lastMessage;
    private final String lastSentAt;
    private final int unreadCount;
    private final String requestDirection;
    private final boolean canSend;
    private final boolean otherActive;
    private final boolean archived;

    public PatientConversationModel(String roomId, String participantType, String participantId, String displayName,
                                    String contextLabel, String lastMessage, String lastSentAt, int unreadCount,
                                    String requestDirection, boolean canSend, boolean otherActive, boolean archived) {
        this.roomId = safe(roomId);
        this.participantType = safe(participantType);
        this.participantId = safe(participantId);
        this.displayName = safe(displayName);
        this.contextLabel = safe(contextLabel);
        this.lastMessage = safe(lastMessage);
        this.lastSentAt = safe(lastSentAt);
        // Negative counts become zero; for example, -3 is stored as 0.
        this.unreadCount = Math.max(0, unreadCount);
        this.requestDirection = safe(requestDirection);
        this.canSend = canSend;
        this.otherActive = otherActive;
        this.archived = archived;
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    public boolean canSend() { return canSend; }
    public String getContextLabel() { return contextLabel; }
    public String getDisplayName() { return displayName; }
    public String getLastMessage() { return lastMessage; }
    public String getLastSentAt() { return lastSentAt; }
    public String getParticipantId() { return participantId; }
    public String getParticipantType() { return participantType; }
    public String getRequestDirection() { return requestDirection; }
    public String getRoomId() { return roomId; }
    public int getUnreadCount() { return unreadCount; }
    public boolean isArchived() { return archived; }
    public boolean isOtherActive() { return otherActive; }

    /**
     * These accessors present the conversation under clinic and dentist style names. Clinic id and
     * latest appointment date are fixed empty strings, the clinic name is the context label, and
     * the dentist name is the display name.
     */
    public String getClinicId() { return ""; }
    public String getClinicName() { return contextLabel; }
    /**
     * Returns the participant id only when the type is DENTIST in any letter case, so any other
     * participant yields an empty id.
     */
    public String getDentistId() { return "DENTIST".equalsIgnoreCase(participantType) ? participantId : ""; }
    public String getDentistName() { return displayName; }
    public String getLatestAppointmentDate() { return ""; }
}
