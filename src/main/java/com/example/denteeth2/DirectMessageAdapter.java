/*
 * Shows a direct-message thread using two bubble layouts. A message whose sender type equals
 * "patient" (ignoring case) uses the sent layout, and every other message uses the received
 * layout. Both holder types go through bindMessage. It resets the reused views, shows the text,
 * and for attachments shows a labelled link that opens the URL with ACTION_VIEW. Image attachments
 * also get a preview loaded through ApiConfig's request queue.
 */
package com.example.denteeth2;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.Locale;

public class DirectMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_SENT = 1;
    private static final int VIEW_TYPE_RECEIVED = 2;

    private final ArrayList<DirectMessageModel> messageList;

    public DirectMessageAdapter(ArrayList<DirectMessageModel> messageList) {
        this.messageList = messageList;
    }

    @Override
    public int getItemViewType(int position) {
        DirectMessageModel message = messageList.get(position);
        // The constant is the receiver of equalsIgnoreCase, so a null sender type does not throw
        // and yields the received layout.
        return "patient".equalsIgnoreCase(message.getSenderType()) ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVED;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the value returned by getItemViewType, so only the two constants above reach
        // this method.
        if (viewType == VIEW_TYPE_SENT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_sent, parent, false);
            return new SentMessageViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_received, parent, false);
        return new ReceivedMessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DirectMessageModel message = messageList.get(position);

        // The concrete holder class picks which view IDs are passed; both branches then share the
        // same binding logic.
        if (holder instanceof SentMessageViewHolder) {
            SentMessageViewHolder sentHolder = (SentMessageViewHolder) holder;
            bindMessage(sentHolder.txtMessage, sentHolder.imgAttachment, sentHolder.txtAttachment, message);
        } else if (holder instanceof ReceivedMessageViewHolder) {
            ReceivedMessageViewHolder receivedHolder = (ReceivedMessageViewHolder) holder;
            bindMessage(receivedHolder.txtMessage, receivedHolder.imgAttachment, receivedHolder.txtAttachment, message);
        }
    }

    private void bindMessage(TextView txtMessage, ImageView imgAttachment, TextView txtAttachment, DirectMessageModel message) {
        // Text is trimmed and its view is hidden when empty, so an attachment-only message shows
        // no blank bubble.
        String messageText = message.getMessageText() == null ? "" : message.getMessageText().trim();
        txtMessage.setText(messageText);
        txtMessage.setVisibility(messageText.isEmpty() ? View.GONE : View.VISIBLE);

        // Every attachment view, listener and tag is reset before the early return. A recycled
        // holder would otherwise keep the previous message's preview, click target or pending
        // image tag.
        imgAttachment.setImageDrawable(null);
        imgAttachment.setTag(null);
        imgAttachment.setVisibility(View.GONE);
        imgAttachment.setOnClickListener(null);
        txtAttachment.setVisibility(View.GONE);
        txtAttachment.setOnClickListener(null);

        if (!message.hasAttachment()) {
            return;
        }

        // For example, name "scan.pdf" with size 2048 gives "📎 scan.pdf  •  2 KB". A size of 0
        // leaves out the size part.
        String label = "📎 " + message.getAttachmentName();
        if (message.getAttachmentSize() > 0) {
            label += "  •  " + formatSize(message.getAttachmentSize());
        }
        txtAttachment.setText(label);
        txtAttachment.setVisibility(View.VISIBLE);

        // Any exception from starting the viewer, such as no app being able to open the URL, is
        // swallowed, so the tap then does nothing.
        txtAttachment.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getAttachmentUrl()));
                v.getContext().startActivity(intent);
            } catch (Exception ignored) {
            }
        });

        if (message.isImageAttachment()) {
            imgAttachment.setVisibility(View.VISIBLE);
            imgAttachment.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getAttachmentUrl()));
                    v.getContext().startActivity(intent);
                } catch (Exception ignored) {
                }
            });

            RequestQueue queue = ApiConfig.requestQueue(imgAttachment.getContext());
            // The URL is kept as the view tag, so a reply that arrives after the holder was bound
            // to another message is not applied to it.
            String url = message.getAttachmentUrl();
            imgAttachment.setTag(url);
            // Decodes at most 900x900 with center-crop scaling. A failed load hides the preview
            // only, and the text link stays visible.
            ImageRequest request = new ImageRequest(
                    url,
                    bitmap -> {
                        if (url.equals(imgAttachment.getTag())) imgAttachment.setImageBitmap(bitmap);
                    },
                    900,
                    900,
                    ImageView.ScaleType.CENTER_CROP,
                    null,
                    error -> {
                        if (url.equals(imgAttachment.getTag())) imgAttachment.setVisibility(View.GONE);
                    }
            );
            request.setShouldCache(true);
            queue.add(request);
        }
    }

    /**
     * Uses 1024-based units with Locale.US so the decimal point is always a dot. For example, 500
     * gives "500 B", 1536 gives "2 KB" (1.5 rounded), and 5242880 gives "5.0 MB".
     */
    private String formatSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.US, "%.0f KB", size / 1024.0);
        return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Holds the sent bubble's views; the received holder below mirrors it with its own IDs.
     */
    public static class SentMessageViewHolder extends RecyclerView.ViewHolder {
        TextView txtMessage;
        ImageView imgAttachment;
        TextView txtAttachment;

        public SentMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            txtMessage = itemView.findViewById(R.id.txtSentMessage);
            imgAttachment = itemView.findViewById(R.id.imgSentAttachment);
            txtAttachment = itemView.findViewById(R.id.txtSentAttachment);
        }
    }

    public static class ReceivedMessageViewHolder extends RecyclerView.ViewHolder {
        TextView txtMessage;
        ImageView imgAttachment;
        TextView txtAttachment;

        public ReceivedMessageViewHolder(@NonNull View itemView) {
            super(itemView);
            txtMessage = itemView.findViewById(R.id.txtReceivedMessage);
            imgAttachment = itemView.findViewById(R.id.imgReceivedAttachment);
            txtAttachment = itemView.findViewById(R.id.txtReceivedAttachment);
        }
    }
}
