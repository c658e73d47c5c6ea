/*
 * Immutable record of one direct message and its optional file attachment. The full constructor
 * turns null text and attachment fields into empty strings and clamps a negative size to 0. The
 * attachment checks below therefore never see null. Message ID, room ID, sender fields and send
 * time are stored exactly as given.
 */
package com.example.denteeth2;

import java.util.Locale;

public class DirectMessageModel {
    private final String messageId;
    private final String roomId;
    private final String senderType;
    private final String senderId;
    private final String messageText;
    private final String sentAt;
    private final String attachmentName;
    private final String attachmentMime;
    private final long attachmentSize;
    private final String attachmentUrl;

    public DirectMessageModel(String messageId, String roomId, String senderType, String senderId, String messageText, String sentAt) {
        // Builds a message without an attachment: empty name, MIME type and URL, and size 0.
        this(messageId, roomId, senderType, senderId, messageText, sentAt, "", "", 0, "");
    }

    public DirectMessageModel(String messageId, String roomId, String senderType, String senderId, String messageText,
                              String sentAt, String attachmentName, String attachmentMime,
                              long attachmentSize, String attachmentUrl) {
        this.messageId = messageId;
        this.roomId = roomId;
        this.senderType = senderType;
        this.senderId = senderId;
        this.messageText = messageText == null ? "" : messageText;
        this.sentAt = sentAt;
        this.attachmentName = attachmentName == null ? "" : attachmentName;
        this.attachmentMime = attachmentMime == null ? "" : attachmentMime;
        // A negative size becomes 0, which display code treats as an unknown size.
        this.attachmentSize = Math.max(0, attachmentSize);
        this.attachmentUrl = attachmentUrl == null ? "" : attachmentUrl;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSenderType() {
        return senderType;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getSentAt() {
        return sentAt;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public String getAttachmentMime() {
        return attachmentMime;
    }

    public long getAttachmentSize() {
        return attachmentSize;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    /**
     * Both a non-blank name and a non-blank URL are required; either one alone does not count as
     * an attachment.
     */
    public boolean hasAttachment() {
        return !attachmentName.trim().isEmpty() && !attachmentUrl.trim().isEmpty();
    }

    /**
     * Matches MIME types such as "IMAGE/PNG" too, since the comparison is lowercased with
     * Locale.ROOT.
     */
    public boolean isImageAttachment() {
        return hasAttachment() && attachmentMime.toLowerCase(Locale.ROOT).startsWith("image/");
    }
}
