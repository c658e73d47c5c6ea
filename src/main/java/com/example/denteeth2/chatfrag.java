/*
 * Shows one patient-to-dentist chat room and lets the patient read, send and archive it. The room
 * id and names come from the fragment arguments, fall back to the "chat_session" preferences, and
 * are saved back there. Messages are fetched by a POST whose result replaces the whole adapter
 * list, and a main-thread Handler repeats that fetch every 3 seconds until onDestroyView removes
 * it. Picking a file runs a size and type check and stores the URI, name and MIME in fields that
 * sendMessage reads, uploads as multipart together with the text, and clears only after the server
 * reports success. The archive button posts the opposite of the current archived flag and closes
 * the chat on success.
 */
package com.example.denteeth2;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class chatfrag extends Fragment {

    TextView txtChatHeader;
    RecyclerView recyclerMessages;
    EditText edtMessage;
    ImageButton btnAttach, btnSend, btnRemoveAttachment;
    View selectedAttachmentBar;
    TextView txtSelectedAttachment;

    MaterialButton btnArchiveConversation;

    String roomId, patientId, dentistName = "", clinicName = "", displayName = "", contextLabel = "";
    boolean archivedConversation = false;
    private Uri selectedAttachmentUri;
    private String selectedAttachmentName = "";
    private String selectedAttachmentMime = "";

    /**
     * Equals 10,485,760 bytes. It is checked twice: against the size the provider reports when a
     * file is picked, and again against the bytes actually streamed when the message is sent.
     */
    private static final long MAX_ATTACHMENT_BYTES = 10L * 1024L * 1024L; // 10 MB

    DirectMessageAdapter adapter;
    ArrayList<DirectMessageModel> messageList;

    String URL_GET_MESSAGES = ApiConfig.BASE_URL + "get_messages.php";
    String URL_SEND_MESSAGE = ApiConfig.BASE_URL + "send_message.php";
    String URL_ARCHIVE_CONVERSATION = ApiConfig.BASE_URL + "archive_conversation.php";
    /**
     * Registered in a field initializer so the launcher exists before the fragment is created,
     * which androidx requires of registerForActivityResult. The picked URI, or null if the user
     * cancels, goes to handlePickedAttachment.
     */
    private final ActivityResultLauncher<String[]> attachmentPicker =
            registerForActivityResult(
                    new ActivityResultContracts.OpenDocument(),
                    this::handlePickedAttachment
            );

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Polling loop that refetches the room on the main looper.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (roomId != null && !roomId.isEmpty()) {
                loadMessages();
            }

            // Reposts itself whether or not a room id is set, so the loop only stops when
            // onDestroyView removes the callback.
            handler.postDelayed(this, 3000); // refresh every 3 seconds
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chatfragment, container, false);

        txtChatHeader = view.findViewById(R.id.txtChatHeader);
        recyclerMessages = view.findViewById(R.id.recyclerMessages);
        edtMessage = view.findViewById(R.id.edtMessage);
        btnAttach = view.findViewById(R.id.btnAttach);
        btnSend = view.findViewById(R.id.btnSend);
        selectedAttachmentBar = view.findViewById(R.id.selectedAttachmentBar);
        txtSelectedAttachment = view.findViewById(R.id.txtSelectedAttachment);
        btnRemoveAttachment = view.findViewById(R.id.btnRemoveAttachment);

        btnArchiveConversation = view.findViewById(R.id.btnArchiveConversation);

        recyclerMessages.setLayoutManager(new LinearLayoutManager(getContext()));

        messageList = new ArrayList<>();
        adapter = new DirectMessageAdapter(messageList);
        recyclerMessages.setAdapter(adapter);

        if (getArguments() != null) {
            // Bundle.getString with a default returns that default when the key is missing, so
            // display_name falls back to the dentist name and context_label to the clinic name.
            roomId = getArguments().getString("room_id", "");
            dentistName = getArguments().getString("dentist_name", "");
            clinicName = getArguments().getString("clinic_name", "");
            displayName = getArguments().getString("display_name", dentistName);
            contextLabel = getArguments().getString("context_label", clinicName);
            archivedConversation = getArguments().getBoolean("archived", false);
        }


        // Fallback for a chat reopened without names, for example with only room_id in the
        // arguments: the names from the last saved session are used instead.
        if (dentistName == null || dentistName.trim().isEmpty()) {
            dentistName = requireActivity()
                    .getSharedPreferences("chat_session", Context.MODE_PRIVATE)
                    .getString("last_dentist_name", "");
        }

        if (clinicName == null || clinicName.trim().isEmpty()) {
            clinicName = requireActivity()
                    .getSharedPreferences("chat_session", Context.MODE_PRIVATE)
                    .getString("last_clinic_name", "");
        }

        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = dentistName != null ? dentistName : "";
        }

        if (contextLabel == null || contextLabel.trim().isEmpty()) {
            contextLabel = clinicName != null ? clinicName : "";
        }

        // Example: "Dr A" and "Clinic B" give "Dr A • Clinic B". If displayName is empty, setText
        // is never called and the header keeps its layout text.
        if (!displayName.isEmpty() && !contextLabel.isEmpty()) {
            txtChatHeader.setText(displayName + " • " + contextLabel);
        } else if (!displayName.isEmpty()) {
            txtChatHeader.setText(displayName);
        }

        // Saved only when a room id is known, so an empty room never overwrites the last good
        // session.
        if (roomId != null && !roomId.isEmpty()) {
            requireActivity()
                    .getSharedPreferences("chat_session", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_room_id", roomId)
                    .putString("last_dentist_name", dentistName == null ? "" : dentistName)
                    .putString("last_clinic_name", clinicName == null ? "" : clinicName)
                    .apply();
        }

        SharedPreferences pref =
                requireActivity().getSharedPreferences("user_session", Context.MODE_PRIVATE);

        // Empty string when no patient is stored in the session; setConversationArchived then
        // returns without a request.
        patientId = pref.getString("patient_id", "");
        btnArchiveConversation.setText(archivedConversation ? "Unarchive" : "Archive");
        // Always requests the opposite of the state the fragment was opened with. The screen
        // closes on success, so that flag is never updated here.
        btnArchiveConversation.setOnClickListener(v -> setConversationArchived(!archivedConversation));

        btnAttach.setOnClickListener(v -> openAttachmentPicker());
        btnRemoveAttachment.setOnClickListener(v -> clearSelectedAttachment());
        btnSend.setOnClickListener(v -> sendMessage());
        // An archived room is read-only: input, attach and send are disabled and dimmed, but
        // polling still runs.
        if (archivedConversation) {
            edtMessage.setEnabled(false);
            edtMessage.setHint("Unarchive this chat to send messages");
            btnAttach.setEnabled(false);
            btnAttach.setAlpha(0.45f);
            btnSend.setEnabled(false);
            btnSend.setAlpha(0.45f);
        }


        if (roomId != null && !roomId.isEmpty()) {
            loadMessages();
        } else {
            Toast.makeText(getContext(), "Room ID missing", Toast.LENGTH_SHORT).show();
        }

        // The first poll comes 3 seconds after the initial load above.
        handler.postDelayed(refreshRunnable, 3000);

        edtMessage.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // The 250 ms delay lets any layout change caused by focusing settle before the
                // list jumps to its last item.
                recyclerMessages.postDelayed(this::scrollToLatestMessage, 250);
            }
        });

        // Keep the latest message visible when the list shrinks (e.g. keyboard opens)
        recyclerMessages.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                    oldLeft, oldTop, oldRight, oldBottom) -> {
            // bottom smaller than oldBottom means the list has become shorter.
            if (bottom < oldBottom) {
                recyclerMessages.post(this::scrollToLatestMessage);
            }
        });
        return view;
    }

    private void openAttachmentPicker() {
        // These MIME types only filter what the system picker offers. handlePickedAttachment
        // checks the type again from the content resolver.
        attachmentPicker.launch(new String[]{
                "image/jpeg",
                "image/png",
                "image/webp",
                "image/gif",
                "image/heic",
                "image/heif",
                "application/pdf"
        });
    }

    /**
     * Checks run in order: cancelled or detached, unknown size, over the limit, then type. Any
     * failure shows a toast and leaves the previous selection unchanged. Example: a 12 MB file is
     * 12,582,912 bytes, which is above 10,485,760, so it is rejected before its type is looked at.
     */
    private void handlePickedAttachment(Uri uri) {
        if (uri == null || !isAdded()) return;

        final long size = queryAttachmentSize(uri);

        // queryAttachmentSize returns 0 when the provider has no SIZE column or the query fails,
        // so such files are treated as unreadable rather than uploaded with an unknown size.
        if (size <= 0) {
            Toast.makeText(requireContext(), "Unable to read this file.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (size > MAX_ATTACHMENT_BYTES) {
            Toast.makeText(
                    requireContext(),
                    "Attachment must be 10 MB or smaller.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        String type = requireContext().getContentResolver().getType(uri);
        if (type == null) type = "";
        // Lower-cased with Locale.US so the prefix test does not depend on the device locale. The
        // unmodified type is what gets stored and uploaded.
        String mime = type.toLowerCase(Locale.US);

        boolean allowed = mime.startsWith("image/") || "application/pdf".equals(mime);
        if (!allowed) {
            Toast.makeText(
                    requireContext(),
                    "Choose a photo or PDF file.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        selectedAttachmentUri = uri;
        selectedAttachmentName = queryAttachmentName(uri);
        selectedAttachmentMime = type;

        if (selectedAttachmentName.trim().isEmpty()) {
            // A placeholder name is used when the provider gives none, because the multipart part
            // needs a file name.
            selectedAttachmentName = mime.startsWith("image/") ? "Photo" : "Document.pdf";
        }

        // Example: a 250,880-byte file named scan.pdf shows as "📎 scan.pdf  •  245 KB".
        txtSelectedAttachment.setText("📎 " + selectedAttachmentName + "  •  " + formatAttachmentSize(size));
        selectedAttachmentBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the provider's DISPLAY_NAME. It returns "" when the cursor is null, empty, lacks the
     * column, holds a null value or the query throws.
     */
    private String queryAttachmentName(Uri uri) {
        String name = "";

        try (Cursor cursor = requireContext().getContentResolver().query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Exception ignored) {
        }

        return name == null ? "" : name;
    }

    /**
     * Reads the provider's SIZE column and returns 0 on any of the same failures as
     * queryAttachmentName.
     */
    private long queryAttachmentSize(Uri uri) {
        long size = 0;

        try (Cursor cursor = requireContext().getContentResolver().query(
                uri,
                new String[]{OpenableColumns.SIZE},
                null,
                null,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0) size = cursor.getLong(index);
            }
        } catch (Exception ignored) {
        }

        return size;
    }

    /**
     * Copies the whole file into memory in 8 KB chunks, checking the limit before each write. A
     * file that grew past 10 MB after it was picked therefore fails with "Attachment is too
     * large." and is not buffered beyond the limit. The exception message is shown to the user by
     * sendMessage.
     */
    private byte[] readAttachmentBytes(Uri uri) throws Exception {
        try (InputStream input = requireContext().getContentResolver().openInputStream(uri);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

            // openInputStream can return null for some providers, so that case becomes an
            // exception with a readable message.
            if (input == null) {
                throw new IllegalStateException("Unable to open attachment.");
            }

            byte[] data = new byte[8192];
            int nRead;
            long totalRead = 0;

            while ((nRead = input.read(data)) != -1) {
                totalRead += nRead;
                if (totalRead > MAX_ATTACHMENT_BYTES) {
                    throw new IllegalStateException("Attachment is too large.");
                }
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
        }
    }

    /**
     * Examples: 512 gives "512 B", 1,536 gives "2 KB" because %.0f rounds 1.5 up, and 5,242,880
     * gives "5.0 MB".
     */
    private String formatAttachmentSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Resets the three selection fields together so sendMessage never sees a URI without its name
     * and MIME.
     */
    private void clearSelectedAttachment() {
        selectedAttachmentUri = null;
        selectedAttachmentName = "";
        selectedAttachmentMime = "";

        // The view checks keep this usable when the views have not been bound.
        if (selectedAttachmentBar != null) {
            selectedAttachmentBar.setVisibility(View.GONE);
        }

        if (txtSelectedAttachment != null) {
            txtSelectedAttachment.setText("");
        }
    }

    private void setConversationArchived(boolean archived) {
        // Returns silently when either id is missing, so the button just does nothing.
        if (roomId == null || roomId.trim().isEmpty() || patientId == null || patientId.trim().isEmpty()) return;

        // Disabled while the request is in flight so repeated taps do not send duplicate requests.
        // Both callbacks re-enable it before checking that the fragment is still attached.
        btnArchiveConversation.setEnabled(false);

        StringRequest request = new StringRequest(Request.Method.POST, URL_ARCHIVE_CONVERSATION,
                response -> {
                    btnArchiveConversation.setEnabled(true);
                    if (!isAdded()) return;
                    try {
                        JSONObject json = new JSONObject(response);
                        // optString turns a numeric 1 into "1" as well, so the server may send
                        // success as either a number or a string.
                        if ("1".equals(json.optString("success", "0"))) {
                            Toast.makeText(requireContext(), archived ? "Conversation archived" : "Conversation restored", Toast.LENGTH_SHORT).show();
                            // On success the chat is closed by popping the back stack instead of
                            // updating the button in place.
                            requireActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(requireContext(), json.optString("message", "Unable to update conversation"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "Unable to update conversation", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    btnArchiveConversation.setEnabled(true);
                    if (isAdded()) Toast.makeText(requireContext(), "Unable to update conversation", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("patient_id", patientId);
                data.put("conversation_id", roomId);
                data.put("archived", archived ? "1" : "0");
                return data;
            }
        };

        ApiConfig.requestQueue(requireContext()).add(request);
    }


    /**
     * Each successful poll clears messageList and rebuilds it from the response, then scrolls to
     * the newest message. A response without success "1" leaves the current list as it is.
     */
    private void loadMessages() {
        StringRequest request = new StringRequest(Request.Method.POST, URL_GET_MESSAGES,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        if ("1".equals(json.optString("success", "0"))) {
                            JSONArray messages = json.getJSONArray("messages");

                            messageList.clear();

                            for (int i = 0; i < messages.length(); i++) {
                                JSONObject obj = messages.getJSONObject(i);

                                // Relative attachment paths are resolved against the backend base URL
                                String attachmentUrl = obj.optString("attachment_url", "").trim();
                                if (!attachmentUrl.isEmpty() && !attachmentUrl.startsWith("http://") && !attachmentUrl.startsWith("https://")) {
                                    attachmentUrl = ApiConfig.BASE_URL + attachmentUrl;
                                }

                                messageList.add(new DirectMessageModel(
                                        obj.optString("message_id", ""),
                                        obj.optString("room_id", roomId),
                                        obj.optString("sender_type", ""),
                                        obj.optString("sender_id", ""),
                                        obj.optString("message_text", ""),
                                        obj.optString("sent_at", ""),
                                        obj.optString("attachment_name", ""),
                                        obj.optString("attachment_mime", ""),
                                        obj.optLong("attachment_size", 0),
                                        attachmentUrl
                                ));
                            }

                            // A full refresh is signalled because the whole list was replaced.
                            adapter.notifyDataSetChanged();
                            scrollToLatestMessage();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Unable to read messages", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (isAdded()) {
                        Toast.makeText(getContext(), "Unable to load messages", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The room id is sent under both room_id and conversation_id.
                params.put("room_id", roomId);
                params.put("conversation_id", roomId);
                params.put("patient_id", patientId);
                return params;
            }
        };

        ApiConfig.requestQueue(requireContext()).add(request);
    }

    private void scrollToLatestMessage() {
        // The guard avoids scrolling to position -1 when the list is empty.
        if (messageList != null && !messageList.isEmpty()) {
            recyclerMessages.scrollToPosition(messageList.size() - 1);
        }
    }

    private void sendMessage() {
        String msg = edtMessage.getText().toString().trim();

        // A message needs text or an attachment. With only an attachment, message_text is sent as
        // an empty string.
        if (TextUtils.isEmpty(msg) && selectedAttachmentUri == null) return;

        Map<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        params.put("conversation_id", roomId);
        params.put("sender_type", "patient");
        params.put("sender_id", patientId);
        params.put("patient_id", patientId);
        params.put("message_text", msg);

        Map<String, VolleyMultipartRequest.DataPart> attachments = new HashMap<>();

        // The file is read on the calling thread before the request is built. If reading fails,
        // nothing is sent and the text and selection stay as they are.
        if (selectedAttachmentUri != null) {
            try {
                byte[] bytes = readAttachmentBytes(selectedAttachmentUri);
                attachments.put("attachment", new VolleyMultipartRequest.DataPart(
                        selectedAttachmentName,
                        bytes,
                        selectedAttachmentMime
                ));
            } catch (Exception e) {
                Toast.makeText(
                        requireContext(),
                        e.getMessage() == null ? "Unable to read attachment." : e.getMessage(),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
        }

        // Send and attach stay disabled until a response or error arrives, so the same message
        // cannot be queued twice.
        btnSend.setEnabled(false);
        btnAttach.setEnabled(false);

        VolleyMultipartRequest request = new VolleyMultipartRequest(
                Request.Method.POST,
                URL_SEND_MESSAGE,
                params,
                attachments,
                response -> {
                    btnSend.setEnabled(true);
                    // Attach is re-enabled only for rooms that are not archived.
                    btnAttach.setEnabled(!archivedConversation);
                    if (!isAdded()) return;

                    try {
                        JSONObject json = new JSONObject(response.trim());

                        if ("1".equals(json.optString("success", "0"))) {
                            // Input and selection are cleared only on success, and loadMessages
                            // runs at once so the new message shows without waiting for the next
                            // poll. On failure both are kept so the user can retry.
                            edtMessage.setText("");
                            clearSelectedAttachment();
                            loadMessages();
                        } else {
                            Toast.makeText(
                                    requireContext(),
                                    json.optString("message", "Send failed"),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "Unable to read send response.", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    btnSend.setEnabled(true);
                    btnAttach.setEnabled(!archivedConversation);
                    if (isAdded()) {
                        Toast.makeText(getContext(), "Send failed", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // Caching is turned off so the send result is never served from Volley's cache.
        request.setShouldCache(false);
        ApiConfig.requestQueue(requireContext()).add(request);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the self-reposting refresh runnable would keep running after the view is
        // gone.
        handler.removeCallbacks(refreshRunnable);
    }
}
