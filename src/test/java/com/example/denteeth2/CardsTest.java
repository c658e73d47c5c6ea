/*
 * Robolectric tests of the health-card screen run against the shared BackendServer: the card list,
 * adding cards with documents, form checks, a duplicate refusal, editing, moving the primary badge
 * and removal. The three health-card tables are deep-copied once per class and put back before
 * each test, so one test's changes do not reach the next. Each test opens the screen through the
 * card tab, fills the form, and answers the document picker with content URIs whose bytes the
 * shadow content resolver serves. It then checks the list rows and toasts, and reads the stored
 * rows and uploaded bytes back from the server.
 */
package com.example.denteeth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    /**
     * Only these tables are put back before each test; any other table keeps its changes.
     */
    private static final String[] TABLES = {"healthcards", "healthcard_documents", "healthcard_providers"};
    /**
     * Holds deep copies of the seeded rows, keyed by table name.
     */
    private static final Map<String, List<JsonObject>> SEED = new java.util.HashMap<>();
    private static BackendServer server;
    /**
     * openCards sets both fields, so the helpers that use them can run only after it.
     */
    private Mainview activity;
    private View screen;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = TestBackend.start();
        // Copying here keeps later in-place edits of live rows out of the snapshot.
        for (String table : TABLES) SEED.put(table, copy(server.store.table(table)));
    }

    @Before
    public void resetCards() {
        synchronized (server.store) {
            for (String table : TABLES) {
                server.store.table(table).clear();
                // The snapshot is copied again so the rows put back are new objects and the
                // snapshot itself never becomes live.
                server.store.table(table).addAll(copy(SEED.get(table)));
            }
        }
    }

    @Test
    public void listShowsProvidersAndCards() {
        openCards("1");
        Spinner providers = screen.findViewById(R.id.spHealthcardProvider);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < providers.getCount(); i++) names.add(providers.getItemAtPosition(i));
        // Position 0 is the placeholder prompt; the providers from the backend follow it.
        assertEquals(List.of("Select Healthcard Provider", "Intellicare", "Maxicare", "Medicard"), names);

        assertEquals("2 saved health cards", text(screen, R.id.txtCardCount));
        assertEquals(View.GONE, screen.findViewById(R.id.txtEmptyHealthCards).getVisibility());
        View maxicare = row("MX-1029-3344");
        assertEquals("Maxicare", text(maxicare, R.id.txtHealthCardName));
        assertEquals("Member: Maria Santos", text(maxicare, R.id.txtHealthCardMember));
        assertEquals("Valid until: 2027-12-31", text(maxicare, R.id.txtHealthCardValidity));
        // A configured limit is shown as a peso amount with two decimals; a missing one shows "Not
        // configured".
        assertEquals("Annual benefit limit: ₱50,000.00", text(maxicare, R.id.txtHealthCardAnnualLimit));
        assertEquals("Verified", text(maxicare, R.id.txtHealthCardVerificationLabel));
        assertEquals(View.VISIBLE, maxicare.findViewById(R.id.txtPrimaryBadge).getVisibility());
        // The primary card shows the badge and hides its set-primary button.
        assertEquals(View.GONE, maxicare.findViewById(R.id.btnSetPrimaryHealthCard).getVisibility());
        View medicard = row("MC-7781-0020");
        assertEquals("Pending", text(medicard, R.id.txtHealthCardVerificationLabel));
        assertEquals("Annual benefit limit: Not configured", text(medicard, R.id.txtHealthCardAnnualLimit));
        assertEquals(View.GONE, medicard.findViewById(R.id.txtPrimaryBadge).getVisibility());
    }

    @Test
    public void patientWithoutCardsSeesEmptyText() {
        openCards("2");
        assertEquals("0 saved health cards", text(screen, R.id.txtCardCount));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtEmptyHealthCards).getVisibility());
        // No card rows are added when the patient has no cards.
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.healthCardsContainer)).getChildCount());
    }

    @Test
    public void addCardUploadsPickedDocuments() {
        openCards("1");
        click(screen, R.id.btnAddHealthCard);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardHealthCardForm).getVisibility());
        fillForm("Intellicare", "Maria Santos", "IC-5550-1212", "2031-03-31");
        byte[] front = "front of card".getBytes(StandardCharsets.UTF_8);
        byte[] back = "back of card".getBytes(StandardCharsets.UTF_8);
        pickDocuments(front, back);
        // Two picked files are counted against the limit of three shown in the label.
        assertEquals("2 new document(s) selected (max 3)", text(screen, R.id.txtSelectedDocuments));

        click(screen, R.id.btnSaveHealthCard);
        TestBackend.waitFor("the new card in the list", () -> row("IC-5550-1212") != null);
        assertEquals("Healthcard and documentation submitted for verification.", ShadowToast.getTextOfLatestToast());
        assertEquals("3 saved health cards", text(screen, R.id.txtCardCount));
        assertEquals("Pending", text(row("IC-5550-1212"), R.id.txtHealthCardVerificationLabel));
        assertEquals(View.GONE, screen.findViewById(R.id.cardHealthCardForm).getVisibility());
        JsonObject card = server.store.find("healthcards", "card_number", "IC-5550-1212");
        // Intellicare is stored with provider id 2.
        assertEquals("2", card.get("provider_id").getAsString());
        List<JsonObject> documents = server.store.where("healthcard_documents", "healthcard_id",
                card.get("healthcard_id").getAsString());
        assertEquals(2, documents.size());
        // The uploads are read back by file_url and must match the picked bytes in picking order.
        assertArrayEquals(front, server.upload(documents.get(0).get("file_url").getAsString()));
        assertArrayEquals(back, server.upload(documents.get(1).get("file_url").getAsString()));
    }

    @Test
    public void saveAgainAfterAFailedUploadUpdatesTheSavedCard() {
        openCards("1");
        click(screen, R.id.btnAddHealthCard);
        fillForm("Intellicare", "Maria Santos", "IC-5550-3434", "2031-03-31");
        // One byte over 5 MB (5 * 1024 * 1024 + 1) must be refused.
        pickDocuments(new byte[5 * 1024 * 1024 + 1]);
        click(screen, R.id.btnSaveHealthCard);
        TestBackend.waitFor("the refused document",
                () -> "Each document must be 5 MB or smaller.".equals(ShadowToast.getTextOfLatestToast()));

        byte[] copy = "card copy".getBytes(StandardCharsets.UTF_8);
        // The URI numbering restarts at 0 on each pick, so index 0 is registered again with the
        // new bytes.
        pickDocuments(copy);
        click(screen, R.id.btnSaveHealthCard);
        TestBackend.waitFor("the card in the list", () -> row("IC-5550-3434") != null);
        List<JsonObject> cards = server.store.where("healthcards", "card_number", "IC-5550-3434");
        // Only one card with this number exists, so the second save updated the card from the
        // failed attempt instead of adding another.
        assertEquals(1, cards.size());
        List<JsonObject> documents = server.store.where("healthcard_documents", "healthcard_id",
                cards.get(0).get("healthcard_id").getAsString());
        // Only the replacement document is stored; the refused one left no row.
        assertEquals(1, documents.size());
        assertArrayEquals(copy, server.upload(documents.get(0).get("file_url").getAsString()));
    }

    @Test
    public void formChecksStopTheSave() {
        openCards("1");
        click(screen, R.id.btnAddHealthCard);
        // Leaving the placeholder selected counts as a missing provider.
        fillForm("Select Healthcard Provider", "Maria Santos", "IC-5550-1212", "2031-03-31");
        assertNotSent("Please enter the provider, member name, member/card ID and validity date.");
        fillForm("Intellicare", "Maria Santos", "IC-5550-1212", "2026/01/01");
        // A date with slashes fails the YYYY-MM-DD check.
        assertNotSent("Validity date must use YYYY-MM-DD.");
        fillForm("Intellicare", "Maria Santos", "IC-5550-1212", "2031-03-31");
        // With valid fields but no documents, saving is still refused.
        assertNotSent("Supporting documentation is required before submission.");
    }

    @Test
    public void backendRefusesADuplicateCard() {
        openCards("1");
        click(screen, R.id.btnAddHealthCard);
        fillForm("Maxicare", "Maria Santos", "MX-1029-3344", "2031-03-31");
        pickDocuments("copy".getBytes(StandardCharsets.UTF_8));
        click(screen, R.id.btnSaveHealthCard);
        // The save button being enabled again marks that the backend's reply has come back.
        TestBackend.waitFor("the refusal", () -> screen.findViewById(R.id.btnSaveHealthCard).isEnabled());
        assertEquals("This health card is already saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editResubmitsTheSameCard() {
        // The card is marked rejected before the screen opens, so its row and edit form start from
        // that state.
        server.store.find("healthcards", "healthcard_id", "2").addProperty("verification_status", "REJECTED");
        openCards("1");
        assertEquals("Rejected", text(row("MC-7781-0020"), R.id.txtHealthCardVerificationLabel));
        click(row("MC-7781-0020"), R.id.btnEditHealthCard);
        assertEquals("Edit Health Card", text(screen, R.id.txtFormTitle));
        Spinner providers = screen.findViewById(R.id.spHealthcardProvider);
        assertEquals("Medicard", providers.getSelectedItem());
        // When editing, the provider is locked; the card number and validity can still change.
        assertFalse(providers.isEnabled());
        assertEquals("Maria Santos", text(screen, R.id.etMemberName));
        assertEquals("2027-06-30", text(screen, R.id.etValidity));
        assertEquals("1 existing document(s) on file — you may add replacements",
                text(screen, R.id.txtSelectedDocuments));

        ((EditText) screen.findViewById(R.id.etCardNumber)).setText("MC-7781-0021");
        ((EditText) screen.findViewById(R.id.etValidity)).setText("2031-06-30");
        click(screen, R.id.btnSaveHealthCard);
        TestBackend.waitFor("the edited card in the list", () -> row("MC-7781-0021") != null);
        assertEquals("Pending", text(row("MC-7781-0021"), R.id.txtHealthCardVerificationLabel));
        assertEquals("Valid until: 2031-06-30", text(row("MC-7781-0021"), R.id.txtHealthCardValidity));
        // There are still two cards: the edit changed row 2 in place and set it back to PENDING.
        assertEquals(2, server.store.table("healthcards").size());
        JsonObject card = server.store.find("healthcards", "healthcard_id", "2");
        assertEquals("MC-7781-0021", card.get("card_number").getAsString());
        assertEquals("PENDING", card.get("verification_status").getAsString());
    }

    @Test
    public void setPrimaryMovesTheBadge() {
        openCards("1");
        click(row("MC-7781-0020"), R.id.btnSetPrimaryHealthCard);
        TestBackend.waitFor("the badge on Medicard",
                () -> row("MC-7781-0020").findViewById(R.id.txtPrimaryBadge).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row("MX-1029-3344").findViewById(R.id.txtPrimaryBadge).getVisibility());
        assertEquals(View.VISIBLE, row("MX-1029-3344").findViewById(R.id.btnSetPrimaryHealthCard).getVisibility());
        assertEquals("Medicard is now your primary health card.", ShadowToast.getTextOfLatestToast());
        // Only one card stays primary; the old one's flag is cleared in the store.
        assertFalse(server.store.find("healthcards", "healthcard_id", "1").get("is_primary").getAsBoolean());
        assertTrue(server.store.find("healthcards", "healthcard_id", "2").get("is_primary").getAsBoolean());
    }

    @Test
    public void removeAfterConfirmation() {
        openCards("1");
        click(row("MX-1029-3344"), R.id.btnDeleteHealthCard);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Remove health card?", shadowOf(dialog).getTitle().toString());
        // Removal happens only after the confirmation dialog's positive button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("the card to leave the list", () -> row("MX-1029-3344") == null);
        assertEquals("1 saved health card", text(screen, R.id.txtCardCount));
        assertNull(server.store.find("healthcards", "healthcard_id", "1"));
        // The card's documents are removed along with it.
        assertNull(server.store.find("healthcard_documents", "healthcard_id", "1"));
    }

    private void openCards(String patientId) {
        activity = TestBackend.signedIn(patientId);
        activity.findViewById(R.id.btncard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragconts).requireView();
        // This waits for both the count text and the providers loaded beyond the placeholder,
        // since tests use both at once.
        TestBackend.waitFor("providers and cards", () -> text(screen, R.id.txtCardCount).contains("saved")
                && ((Spinner) screen.findViewById(R.id.spHealthcardProvider)).getCount() > 1);
    }

    private void fillForm(String provider, String member, String number, String validity) {
        Spinner providers = screen.findViewById(R.id.spHealthcardProvider);
        for (int i = 0; i < providers.getCount(); i++) {
            // Every matching entry is selected; an unknown name leaves the current selection as it
            // is.
            if (provider.equals(providers.getItemAtPosition(i))) providers.setSelection(i);
        }
        ((EditText) screen.findViewById(R.id.etMemberName)).setText(member);
        ((EditText) screen.findViewById(R.id.etCardNumber)).setText(number);
        ((EditText) screen.findViewById(R.id.etValidity)).setText(validity);
    }

    /** Answers the document picker with content URIs whose bytes the content resolver serves. */
    private void pickDocuments(byte[]... files) {
        click(screen, R.id.btnChooseHealthcardDocuments);
        // Takes the picker request the button started and answers it directly instead of opening a
        // real picker.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        ClipData clip = null;
        for (int i = 0; i < files.length; i++) {
            Uri uri = Uri.parse("content://com.example.documents/healthcard/" + i);
            byte[] bytes = files[i];
            shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            // The first file starts the ClipData and later files are added to it; with no files
            // the clip stays null.
            if (clip == null) clip = ClipData.newRawUri("documents", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // The result goes back through the activity's result path, followed by an idle so the
        // screen can read the streams.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNotSent(String message) {
        click(screen, R.id.btnSaveHealthCard);
        // The toast shows the reason, and the still-enabled button shows that no request was sent.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.btnSaveHealthCard).isEnabled());
    }

    private View row(String cardNumber) {
        LinearLayout list = screen.findViewById(R.id.healthCardsContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by their card-number label; the method returns null when no row
            // shows that number.
            if (text(row, R.id.txtHealthCardNumber).equals("Member / Card ID: " + cardNumber)) return row;
        }
        return null;
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Idling after each click lets posted UI work finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<JsonObject> copy(List<JsonObject> rows) {
        List<JsonObject> copies = new ArrayList<>();
        // Deep copies keep the snapshot and the live store from sharing JsonObject instances.
        for (JsonObject row : rows) copies.add(row.deepCopy());
        return copies;
    }
}
