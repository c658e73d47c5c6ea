/*
 * End-to-end Robolectric tests of the patient messaging screens against one backend per class,
 * started through TestBackend. They cover the conversation list and its archive toggle, contact
 * search, the chat screen, text and attachment sending, and leaving a screen while its requests
 * are still in flight. Tests use the backend's Store directly, both to seed rows (messages,
 * archive flags, patients) and to check what a click saved. Screens are reached by clicking
 * through a signed-in Mainview. Every view lookup goes through the fragment now in R.id.fragconts,
 * so the helpers follow whichever screen is showing. Picked files come from the nested PickedFiles
 * provider, which is registered before each test.
 */
package com.example.denteeth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final String FILES = "com.example.denteeth2.testfiles";
    /**
     * One server is shared by all tests in the class, so rows one test adds or changes stay
     * visible to later tests. That is why counts such as the archived total are computed from the
     * store rather than fixed.
     */
    private static BackendServer server;
    /**
     * Set by signIn. Every view helper reads the fragment container of this activity.
     */
    private Mainview activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = TestBackend.start();
    }

    @Before
    public void seedArchiveStateAndFiles() {
        room(1).addProperty("patient_archived", 0);
        room(2).addProperty("patient_archived", 1);
        // Registers PickedFiles under FILES so the content URIs that pick() hands back resolve to
        // it.
        Robolectric.setupContentProvider(PickedFiles.class, FILES);
    }

    @Test
    public void listShowsConversationsAndPollsForNewMessages() {
        openMessages("1");
        // waitForRow keeps polling because the list is filled from a backend reply that arrives
        // off the main thread.
        View row = waitForRow("Dr. Jose Reyes");
        assertEquals("Dentist • Bright Smile Dental Clinic", text(row, R.id.txtConversationClinic));
        assertEquals("DJ", text(row, R.id.txtConversationAvatar));

        JsonObject reply = addMessage(1, "dentist", "Your x-ray results are ready.", "2026-12-01 14:07:00");
        // Setting the last-read id to one below the new message's id leaves that message unread.
        // The badge is expected to show "1".
        room(1).addProperty("patient_last_read_message_id", reply.get("message_id").getAsLong() - 1);
        // Moving the main looper's clock 5 seconds ahead lets the list's scheduled poll run. Its
        // reply still comes back asynchronously, hence the waitFor that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestBackend.waitFor("polled preview", () -> "Your x-ray results are ready.".equals(
                text(findRow("Dr. Jose Reyes"), R.id.txtConversationLastMessage)));
        row = findRow("Dr. Jose Reyes");
        // sent_at "2026-12-01 14:07:00" is expected as "Dec 1, 2:07 PM": the 24-hour 14:07 becomes
        // 2:07 PM and the year and seconds are dropped.
        assertEquals("Dec 1, 2:07 PM", text(row, R.id.txtConversationTime));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtConversationUnread).getVisibility());
        assertEquals("1", text(row, R.id.txtConversationUnread));
        assertEquals(View.GONE, view(R.id.txtEmptyConversations).getVisibility());
    }

    @Test
    public void patientWithoutConversationsSeesEmptyText() {
        // Store.insert assigns patient_id on this object, which the next line reads back. The new
        // patient has no conversation rows.
        JsonObject patient = new JsonObject();
        patient.addProperty("firstname", "Lea");
        server.store.insert("patients", "patient_id", patient);
        openMessages(Store.text(patient, "patient_id"));
        TestBackend.waitFor("empty text", () -> view(R.id.txtEmptyConversations).getVisibility() == View.VISIBLE);
        assertEquals("No direct chats yet.\nTap ✎ New Message to start a conversation.", text(R.id.txtEmptyConversations));
        assertEquals(View.GONE, view(R.id.recyclerPatientConversations).getVisibility());
    }

    @Test
    public void archivedToggleShowsArchivedChatsAndBack() {
        openMessages("1");
        waitForRow("Dr. Jose Reyes");
        TextView toggle = (TextView) view(R.id.btnArchivedChats);
        // The expected count comes from the shared store, since other tests may have archived more
        // of patient 1's conversations.
        assertEquals("Archived Chats (" + archivedCount("1") + ")", toggle.getText().toString());

        // The same view switches between the active and archived lists. Its label and the section
        // title change with each click.
        toggle.performClick();
        View row = waitForRow("Ramon Torres");
        assertEquals("Clinic support • Makati Family Dentistry", text(row, R.id.txtConversationClinic));
        assertNull(findRow("Dr. Jose Reyes"));
        assertEquals("Archived Chats", text(R.id.txtConversationSectionTitle));
        assertEquals("← Active Chats", toggle.getText().toString());
        // Starting a new message is not offered while the archived list is showing.
        assertEquals(View.GONE, view(R.id.btnNewMessage).getVisibility());

        toggle.performClick();
        waitForRow("Dr. Jose Reyes");
        assertNull(findRow("Ramon Torres"));
        assertEquals("Direct Chats", text(R.id.txtConversationSectionTitle));
    }

    @Test
    public void searchAndRequestMessageStartsConversationAndOpensChat() {
        openMessages("1");
        view(R.id.btnNewMessage).performClick();
        assertEquals(View.VISIBLE, view(R.id.newMessagePanel).getVisibility());
        ((EditText) view(R.id.edtMessageSearch)).setText("ana");
        view(R.id.btnSearchMessageContacts).performClick();
        // The status line names the number of matches: "1 eligible result" here, "4 eligible
        // results" in the clinic search.
        TestBackend.waitFor("search results", () -> "1 eligible result".equals(text(R.id.txtContactSearchStatus)));
        Button action = findButton((ViewGroup) view(R.id.contactSearchResults), "Request Message");
        assertNotNull(action);

        action.performClick();
        TestBackend.waitFor("chat opens", () -> current() instanceof chatfrag);
        assertEquals("Dr. Ana Cruz • Bright Smile Dental Clinic", text(R.id.txtChatHeader));
        // The request must have created a conversation between patient 1 and dentist 2 in PENDING
        // status. get(0) throws if no such row exists.
        JsonObject started = conversationWith("1", "2");
        assertEquals("PENDING", Store.text(started, "status"));

        // Going back to the list shows the new conversation with "Request pending" as its preview
        // line.
        activity.getSupportFragmentManager().popBackStack();
        View row = waitForRow("Dr. Ana Cruz");
        assertEquals("Request pending", text(row, R.id.txtConversationLastMessage));
    }

    @Test
    public void leavingBeforeAStartFailsIsQuiet() {
        openMessages("1");
        view(R.id.btnNewMessage).performClick();
        ((EditText) view(R.id.edtMessageSearch)).setText("ana");
        view(R.id.btnSearchMessageContacts).performClick();
        TestBackend.waitFor("search results", () -> "1 eligible result".equals(text(R.id.txtContactSearchStatus)));
        Button action = findButton((ViewGroup) view(R.id.contactSearchResults), "Request Message");
        // The supplier is captured before the click. It is awaited after the lock is released so
        // the failing start's replies have landed before the final check.
        BooleanSupplier replied = TestBackend.repliesArrived();
        // While the backend's store is held, the start request times out (2.5 s, then 5 s on its retry) and fails.
        synchronized (server.store) {
            action.performClick();
            // The screen is left straight after the click, so the start request fails only after
            // its screen has been left.
            activity.getSupportFragmentManager().popBackStack();
            // 9 seconds covers the 2.5 s timeout plus the 5 s retry (7.5 s) with 1.5 s to spare.
            long failed = System.currentTimeMillis() + 9000;
            // Used as a plain delay: the store lock stays held for the whole wait.
            TestBackend.waitFor("the failed start", () -> System.currentTimeMillis() > failed);
        }
        TestBackend.waitFor("the other replies", replied);
        // The late failure must not move the app off the home screen that popBackStack returned
        // to.
        assertTrue(current() instanceof Homefrag);
    }

    @Test
    public void searchNeedsTwoCharactersAndFindsOnlyClinicsOfMyAppointments() {
        openMessages("1");
        view(R.id.btnNewMessage).performClick();
        EditText search = (EditText) view(R.id.edtMessageSearch);
        search.setText("a");
        view(R.id.btnSearchMessageContacts).performClick();
        // A one-letter query is refused on the device, so idling the main looper is enough and no
        // backend reply is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter at least 2 characters.", text(R.id.txtContactSearchStatus));

        search.setText("liza");
        view(R.id.btnSearchMessageContacts).performClick();
        TestBackend.waitFor("no result", () -> "No eligible account found.".equals(text(R.id.txtContactSearchStatus)));

        search.setText("bright smile");
        view(R.id.btnSearchMessageContacts).performClick();
        // Four rows match "bright smile". countButtons counts rows holding a matching button, not
        // buttons, so each label is checked over rows.
        TestBackend.waitFor("clinic results", () -> "4 eligible results".equals(text(R.id.txtContactSearchStatus)));
        ViewGroup results = (ViewGroup) view(R.id.contactSearchResults);
        assertEquals(4, results.getChildCount());
        assertEquals(2, countButtons(results, "Message"));
        assertEquals(2, countButtons(results, "Request Message"));
    }

    @Test
    public void openingConversationShowsMineAndTheirsAndPolls() {
        openChat("Dr. Jose Reyes");
        assertEquals("Dr. Jose Reyes • Bright Smile Dental Clinic", text(R.id.txtChatHeader));
        // These stored messages give both the expected order of bubbles and the count the polled
        // reply must add one to.
        List<JsonObject> stored = server.store.where("messages", "conversation_id", "1");
        RecyclerView list = (RecyclerView) view(R.id.recyclerMessages);
        TestBackend.waitFor("messages", () -> list.getAdapter().getItemCount() == stored.size());
        // A RecyclerView under Robolectric has no child rows until it is measured and laid out, so
        // getChildAt needs this first.
        layout(list);
        // The first stored message is the patient's own and shows as a sent bubble; the second is
        // the dentist's and shows as a received one.
        assertEquals(Store.text(stored.get(0), "message_text"), text(list.getChildAt(0), R.id.txtSentMessage));
        assertEquals(Store.text(stored.get(1), "message_text"), text(list.getChildAt(1), R.id.txtReceivedMessage));
        // A received row has no sent-text view at all, so the lookup returns null rather than a
        // hidden view.
        assertNull(list.getChildAt(1).findViewById(R.id.txtSentMessage));

        addMessage(1, "dentist", "Please bring your old x-rays.", "2026-12-02 09:00:00");
        // The chat polls sooner than the list: 3 seconds of looper time is enough here, against 5
        // on the list screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestBackend.waitFor("polled reply", () -> list.getAdapter().getItemCount() == stored.size() + 1);
        layout(list);
        assertEquals("Please bring your old x-rays.",
                text(list.getChildAt(list.getChildCount() - 1), R.id.txtReceivedMessage));
    }

    @Test
    public void sendTextMessage() {
        openChat("Dr. Jose Reyes");
        EditText input = (EditText) view(R.id.edtMessage);
        // Surrounding spaces must be trimmed in both the bubble and the stored text, and the input
        // field must be empty after the send.
        input.setText("  Is flossing okay tonight?  ");
        view(R.id.btnSend).performClick();
        TestBackend.waitFor("sent message shown", () -> "Is flossing okay tonight?".equals(lastSentText()));
        JsonObject saved = lastMessage(1);
        assertEquals("Is flossing okay tonight?", Store.text(saved, "message_text"));
        // The sender is the signed-in patient, whose id is 1.
        assertEquals("1", Store.text(saved, "sender_id"));
        assertEquals("", input.getText().toString());
    }

    @Test
    public void sendPhotoWithTextThenPdfAlone() throws Exception {
        byte[] png = png();
        byte[] pdf = "%PDF-1.4\n% treatment plan\n".getBytes(StandardCharsets.US_ASCII);
        // Here the reported size equals the real byte length, so the label below shows the true
        // size.
        PickedFiles.put("smile.png", "image/png", png, png.length);
        PickedFiles.put("plan.pdf", "application/pdf", pdf, pdf.length);
        openChat("Dr. Jose Reyes");

        pick("smile.png");
        // Label format: a paperclip, the file name, two spaces, a bullet, two spaces and the size
        // in bytes.
        assertEquals("📎 smile.png  •  " + png.length + " B", text(R.id.txtSelectedAttachment));
        assertEquals(View.VISIBLE, view(R.id.selectedAttachmentBar).getVisibility());
        ((EditText) view(R.id.edtMessage)).setText("Here is the swelling");
        view(R.id.btnSend).performClick();
        TestBackend.waitFor("photo stored", () -> "smile.png".equals(Store.text(lastMessage(1), "attachment_name")));
        JsonObject photo = lastMessage(1);
        assertEquals("Here is the swelling", Store.text(photo, "message_text"));
        assertEquals("image/png", Store.text(photo, "attachment_mime"));
        // Downloads the stored attachment_url over HTTP, so this checks the upload reached the
        // backend byte for byte.
        assertArrayEquals(png, fetch(Store.text(photo, "attachment_url")));
        RecyclerView list = (RecyclerView) view(R.id.recyclerMessages);
        // The image preview loads asynchronously, so the label and the drawable are awaited
        // together on the newest bubble.
        TestBackend.waitFor("photo preview", () -> {
            View bubble = lastChild(list);
            return bubble != null && ("📎 smile.png  •  " + png.length + " B").equals(text(bubble, R.id.txtSentAttachment))
                    && ((ImageView) bubble.findViewById(R.id.imgSentAttachment)).getDrawable() != null;
        });
        // After a send the pending-attachment bar is hidden again.
        assertEquals(View.GONE, view(R.id.selectedAttachmentBar).getVisibility());

        pick("plan.pdf");
        view(R.id.btnSend).performClick();
        // The PDF is sent with no text, so only its attachment label is awaited.
        TestBackend.waitFor("pdf shown", () -> lastChild(list) != null
                && ("📎 plan.pdf  •  " + pdf.length + " B").equals(text(lastChild(list), R.id.txtSentAttachment)));
        View bubble = lastChild(list);
        // A PDF sent alone shows neither a text line nor an image preview.
        assertEquals(View.GONE, bubble.findViewById(R.id.txtSentMessage).getVisibility());
        assertEquals(View.GONE, bubble.findViewById(R.id.imgSentAttachment).getVisibility());
        assertArrayEquals(pdf, fetch(Store.text(lastMessage(1), "attachment_url")));
    }

    @Test
    public void tooLargeOrWrongTypeIsRefusedAndEmptySendSendsNothing() {
        // One byte is registered but 11 MiB is reported through the size column. The refusal must
        // therefore come from the reported size, not from bytes read.
        PickedFiles.put("scan.png", "image/png", new byte[]{1}, 11L * 1024 * 1024);
        PickedFiles.put("notes.txt", "text/plain", new byte[]{1, 2}, 2);
        openChat("Dr. Jose Reyes");

        pick("scan.png");
        assertEquals("Attachment must be 10 MB or smaller.", ShadowToast.getTextOfLatestToast());
        pick("notes.txt");
        // A text/plain file is refused for its type, and neither refused pick leaves an attachment
        // selected.
        assertEquals("Choose a photo or PDF file.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.selectedAttachmentBar).getVisibility());

        ((EditText) view(R.id.edtMessage)).setText("   ");
        view(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Blank text with no attachment must send nothing and leave the send button enabled after
        // the looper is idle.
        assertTrue(view(R.id.btnSend).isEnabled());
    }

    @Test
    public void archiveAndUnarchiveFromChat() {
        openChat("Dr. Jose Reyes");
        assertEquals("Archive", text(R.id.btnArchiveConversation));
        view(R.id.btnArchiveConversation).performClick();
        // Archiving returns to the list and shows a toast. Both are awaited together because the
        // reply comes off the main thread.
        TestBackend.waitFor("back to list", () -> current() instanceof MessagesFragment
                && "Conversation archived".equals(ShadowToast.getTextOfLatestToast()));
        // The backend stores the flag as 1, which reads back as the text "1".
        assertEquals("1", Store.text(room(1), "patient_archived"));
        TestBackend.waitFor("Jose moved out", () -> findRow("Dr. Jose Reyes") == null);

        // The archived chat is opened from the archived list, where it now appears.
        view(R.id.btnArchivedChats).performClick();
        waitForRow("Dr. Jose Reyes").performClick();
        TestBackend.waitFor("archived chat", () -> current() instanceof chatfrag);
        EditText input = (EditText) view(R.id.edtMessage);
        // An archived chat is read-only: the input and the send button are disabled, and the hint
        // says why.
        assertFalse(input.isEnabled());
        assertEquals("Unarchive this chat to send messages", input.getHint().toString());
        assertFalse(view(R.id.btnSend).isEnabled());
        assertEquals("Unarchive", text(R.id.btnArchiveConversation));

        // The same button now reads "Unarchive" and restores the chat.
        view(R.id.btnArchiveConversation).performClick();
        TestBackend.waitFor("restored", () -> current() instanceof MessagesFragment
                && "Conversation restored".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", Store.text(room(1), "patient_archived"));
        // The list is still showing archived chats, so the restored one must disappear from it.
        TestBackend.waitFor("Jose left the archive", () -> findRow("Dr. Jose Reyes") == null);
    }

    @Test
    public void leavingTheChatBeforeItsRepliesIsQuiet() {
        openChat("Dr. Jose Reyes");
        // Captured before the send so that both later waits cover the replies of requests started
        // after leaving.
        BooleanSupplier replied = TestBackend.repliesArrived();
        ((EditText) view(R.id.edtMessage)).setText("Sent while leaving");
        view(R.id.btnSend).performClick();
        // The chat is left before the send reply arrives, yet the message must still be saved.
        activity.getSupportFragmentManager().popBackStack();
        TestBackend.waitFor("the send reply", replied);
        assertEquals("Sent while leaving", Store.text(lastMessage(1), "message_text"));

        waitForRow("Dr. Jose Reyes").performClick();
        TestBackend.waitFor("chat screen", () -> current() instanceof chatfrag);
        view(R.id.btnArchiveConversation).performClick();
        // The archive request also completes after its screen has gone. The list must stay current
        // and the flag must be stored.
        activity.getSupportFragmentManager().popBackStack();
        TestBackend.waitFor("the archive reply", replied);
        assertEquals("1", Store.text(room(1), "patient_archived"));
        assertTrue(current() instanceof MessagesFragment);
    }

    @Test
    public void aReboundBubbleShowsOnlyItsOwnPreview() throws Exception {
        // Only the activity is needed here, as a context for inflating the bubble.
        signIn("1");
        ArrayList<DirectMessageModel> messages = new ArrayList<>();
        // This URL names an upload that was never saved, while the next message points at a real
        // saved upload.
        messages.add(photo(server.baseUrl() + "uploads/gone.png"));
        messages.add(photo(server.saveUpload("smile.png", "image/png", png())));
        DirectMessageAdapter adapter = new DirectMessageAdapter(messages);
        // The FrameLayout only supplies layout parameters for inflation. One holder is bound
        // twice, as recycling would do.
        RecyclerView.ViewHolder bubble = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        BooleanSupplier replied = TestBackend.repliesArrived();
        // Both binds happen before either preview returns. The first, failing image must not hide
        // or replace the preview of the message bound last.
        adapter.onBindViewHolder(bubble, 0);
        adapter.onBindViewHolder(bubble, 1);
        TestBackend.waitFor("both previews", replied);
        ImageView preview = bubble.itemView.findViewById(R.id.imgSentAttachment);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(preview.getDrawable());
    }

    @Test
    public void pollingSendingAndPreviewsStartNoMoreRequestThreads() throws Exception {
        byte[] png = png();
        PickedFiles.put("smile.png", "image/png", png, png.length);
        openChat("Dr. Jose Reyes");
        RecyclerView list = (RecyclerView) view(R.id.recyclerMessages);
        BooleanSupplier replied = TestBackend.repliesArrived();
        long threads = 0;
        // Each round sends a photo, runs a poll and lays out the list so that previews load.
        for (int round = 0; round < 3; round++) {
            pick("smile.png");
            view(R.id.btnSend).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            TestBackend.waitFor("send and poll", replied);
            layout(list);
            TestBackend.waitFor("previews", replied);
            // The baseline is taken after the first round, once sending, polling and previews have
            // each run. The two later rounds must not raise the count.
            if (round == 0) threads = TestBackend.requestThreads();
        }
        assertEquals(threads, TestBackend.requestThreads());
    }

    // --- helpers ---

    private void signIn(String patientId) {
        // TestBackend.signedIn returns a Mainview signed in as the given patient.
        activity = TestBackend.signedIn(patientId);
    }

    private void openMessages(String patientId) {
        signIn(patientId);
        // The fragment transaction runs on the main looper, so idling it before the check makes
        // MessagesFragment current.
        activity.findViewById(R.id.btnchat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof MessagesFragment);
    }

    private void openChat(String name) {
        openMessages("1");
        waitForRow(name).performClick();
        // Opening a row replaces the list with chatfrag asynchronously, so the switch is awaited.
        TestBackend.waitFor("chat screen", () -> current() instanceof chatfrag);
    }

    private void pick(String name) {
        view(R.id.btnAttach).performClick();
        // Attach must start ACTION_OPEN_DOCUMENT for a result. The reply carries a PickedFiles
        // URI, which the app then queries for name, size and type and reads through the registered
        // stream.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + FILES + "/" + name)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragconts);
    }

    private View view(int id) {
        // requireView throws if the current fragment has no view yet.
        return current().requireView().findViewById(id);
    }

    private String text(int id) {
        return text(current().requireView(), id);
    }

    /**
     * Returns null for a missing parent or view, so waitFor conditions can poll before rows exist
     * without throwing.
     */
    private static String text(View parent, int id) {
        if (parent == null) return null;
        TextView view = parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * An exact 1080 × 20000 size makes the list tall enough to lay out every row as a child.
     * Without it, rows past the visible height would be missing from getChildAt.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    private View findRow(String name) {
        RecyclerView list = (RecyclerView) view(R.id.recyclerPatientConversations);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.txtConversationName))) return list.getChildAt(i);
        }
        return null;
    }

    private View waitForRow(String name) {
        // Checks the fragment type first, so the row lookup only runs while the list screen is
        // showing.
        TestBackend.waitFor("conversation " + name, () -> current() instanceof MessagesFragment && findRow(name) != null);
        // The row is looked up again because waitFor returns nothing.
        return findRow(name);
    }

    private View lastChild(RecyclerView list) {
        layout(list);
        // Null when the list is empty, which waitFor conditions treat as not ready yet.
        return list.getChildCount() == 0 ? null : list.getChildAt(list.getChildCount() - 1);
    }

    private String lastSentText() {
        return text(lastChild((RecyclerView) view(R.id.recyclerMessages)), R.id.txtSentMessage);
    }

    /**
     * A depth-first search that returns the first Button whose text equals label. contentEquals
     * compares any CharSequence, styled or not.
     */
    private static Button findButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Casts each direct child to ViewGroup and counts those holding at least one matching button.
     */
    private static int countButtons(ViewGroup results, String label) {
        int count = 0;
        for (int i = 0; i < results.getChildCount(); i++) {
            if (findButton((ViewGroup) results.getChildAt(i), label) != null) count++;
        }
        return count;
    }

    private static DirectMessageModel photo(String url) {
        // Both test messages share every field except the attachment URL.
        return new DirectMessageModel("9", "1", "patient", "1", "", "2026-12-02 09:00:00",
                "photo.png", "image/png", 100, url);
    }

    private static JsonObject room(int id) {
        return server.store.find("conversations", "conversation_id", String.valueOf(id));
    }

    private static JsonObject conversationWith(String patientId, String dentistId) {
        // get(0) throws if no conversation between the patient and that dentist exists.
        return server.store.select("conversations", c -> patientId.equals(Store.text(c, "patient_id"))
                && "DENTIST".equals(Store.text(c, "participant_type")) && dentistId.equals(Store.text(c, "participant_id"))).get(0);
    }

    private static long archivedCount(String patientId) {
        return server.store.where("conversations", "patient_id", patientId).stream()
                .filter(c -> "1".equals(Store.text(c, "patient_archived"))).count();
    }

    private static JsonObject lastMessage(int conversationId) {
        // The last row in store order is taken as the newest. This throws if the conversation has
        // no messages.
        List<JsonObject> rows = server.store.where("messages", "conversation_id", String.valueOf(conversationId));
        return rows.get(rows.size() - 1);
    }

    private static JsonObject addMessage(int conversationId, String senderType, String text, String sentAt) {
        JsonObject message = new JsonObject();
        message.addProperty("conversation_id", conversationId);
        message.addProperty("sender_type", senderType);
        message.addProperty("sender_id", 1);
        message.addProperty("message_text", text);
        message.addProperty("sent_at", sentAt);
        // insert assigns message_id on the returned object, which callers use to set the last-read
        // marker.
        return server.store.insert("messages", "message_id", message);
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole HTTP response body. A non-success status makes getInputStream throw,
            // failing the test.
            return in.readAllBytes();
        }
    }

    private static byte[] png() throws Exception {
        // A 4 × 4 image encoded by ImageIO gives real PNG bytes, so decoding for previews yields a
        // drawable.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The document provider behind the picker: each file has a name, type and reported size; its bytes are registered. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Maps a file name to {MIME type, bytes, reported size}. It is static, so entries outlive
         * provider instances and carry across tests.
         */
        private static final Map<String, Object[]> FILES = new HashMap<>();

        static void put(String name, String type, byte[] content, long size) {
            FILES.put(name, new Object[]{type, content, size});
            // Robolectric's resolver serves openInputStream for this URI from the supplier, with a
            // new stream on each call.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                    Uri.parse("content://" + MessagesTest.FILES + "/" + name), () -> new ByteArrayInputStream(content));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] file = FILES.get(uri.getLastPathSegment());
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Every requested column gets the file name except SIZE, which gets the reported
                // size. An unregistered name makes file null and throws here.
                row[i] = OpenableColumns.SIZE.equals(projection[i]) ? file[2] : uri.getLastPathSegment();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // An unregistered name throws here as well.
            return (String) FILES.get(uri.getLastPathSegment())[0];
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
