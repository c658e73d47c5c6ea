/*
 * Shows a patient's saved health cards from a server, with an inline form to add or edit a card
 * with supporting documents, make a card primary, or remove one. The provider spinner is backed by
 * two parallel lists, where index i of providerIds holds the id for the name at index i of
 * providerNames. Saving posts the card fields first. If the server returns a card id and new files
 * were picked, each file is then uploaded in turn as base64, and only after the last one does the
 * form close and the list reload. The form's mode lives in editingCardId,
 * editingExistingDocumentCount and selectedDocumentUris, which showAddForm and showEditForm set
 * and hideForm clears. Every request carries the tag "healthcards" so onDestroyView can cancel
 * them all, and most callbacks also check isAdded before touching views.
 */
package com.example.denteeth2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen holds either add mode or edit mode at a time. The mode is chosen by editingCardId
 * rather than by the form's title.
 */
public class cardfrag extends Fragment {
    /**
     * Caps how many new files one save can send. The picker callback enforces it, and the
     * selection label repeats the number as "max 3".
     */
    private static final int MAX_DOCUMENTS = 3;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes per file, checked while reading in readDocumentBytes.
     * Base64 grows the upload by about a third, so a file at the limit becomes 6,990,508
     * characters of request parameter.
     */
    private static final int MAX_DOCUMENT_BYTES = 5 * 1024 * 1024;

    private NestedScrollView cardScrollView;
    private TextView txtCardCount;
    private TextView txtEmptyHealthCards;
    private TextView txtFormTitle;
    private TextView txtSelectedDocuments;
    private LinearLayout healthCardsContainer;
    private Spinner spHealthcardProvider;
    private EditText etMemberName;
    private EditText etCardNumber;
    private EditText etValidity;
    private CheckBox cbPrimaryCard;
    private Button btnAddHealthCard;
    private Button btnSaveHealthCard;
    private Button btnCancelHealthCard;
    private Button btnChooseHealthcardDocuments;
    private CardView cardHealthCardForm;

    private RequestQueue requestQueue;
    /**
     * Filled from the "user_session" preferences in onCreateView. An empty string means no session
     * and blocks loading and saving.
     */
    private String patientId = "";
    /**
     * Zero means add mode and is sent as healthcard_id 0. A positive id means an existing card is
     * being updated. A successful save can also set it so that a retry targets the card just
     * created.
     */
    private int editingCardId = 0;
    /**
     * Number of documents the server reports for the card being edited. When it is above zero, a
     * save may go ahead without any newly picked files.
     */
    private int editingExistingDocumentCount = 0;
    /**
     * Kept index-aligned with providerNames. After a load, index 0 is the placeholder with id 0,
     * so a selection of 0 fails the providerId > 0 check in saveHealthCard.
     */
    private final ArrayList<Integer> providerIds = new ArrayList<>();
    private final ArrayList<String> providerNames = new ArrayList<>();

    /**
     * Files picked for the current form only, read and uploaded after the card itself is saved.
     * Opening the form, closing it and each new pick all clear the list.
     */
    private final ArrayList<Uri> selectedDocumentUris = new ArrayList<>();

    // Keeps at most MAX_DOCUMENTS of the picked files.
    private final ActivityResultLauncher<String[]> documentPicker = registerForActivityResult(
            new ActivityResultContracts.OpenMultipleDocuments(),
            uris -> {
                // A new pick replaces the earlier selection instead of adding to it. Picking five
                // files leaves the first three.
                selectedDocumentUris.clear();
                if (uris != null) {
                    for (Uri uri : uris) {
                        if (selectedDocumentUris.size() >= MAX_DOCUMENTS) break;
                        selectedDocumentUris.add(uri);
                    }
                }
                updateSelectedDocumentsLabel();
            });

    /**
     * All endpoints hang off ApiConfig.BASE_URL. The get, save and action endpoints take
     * patient_id as a POST parameter; the provider list is fetched with a plain GET.
     */
    private static final String URL_GET_HEALTHCARDS =
            ApiConfig.BASE_URL + "get_healthcard.php";
    private static final String URL_GET_HEALTHCARD_PROVIDERS =
            ApiConfig.BASE_URL + "get_healthcard_providers.php";
    private static final String URL_SAVE_HEALTHCARD =
            ApiConfig.BASE_URL + "save_healthcard.php";
    private static final String URL_DELETE_HEALTHCARD =
            ApiConfig.BASE_URL + "delete_healthcard.php";
    private static final String URL_SET_PRIMARY =
            ApiConfig.BASE_URL + "set_primary_healthcard.php";

    private static final String URL_UPLOAD_HEALTHCARD_DOCUMENT =
            ApiConfig.BASE_URL + "upload_healthcard_document.php";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cardfragment, container, false);

        cardScrollView = view.findViewById(R.id.cardScrollView);
        txtCardCount = view.findViewById(R.id.txtCardCount);
        txtEmptyHealthCards = view.findViewById(R.id.txtEmptyHealthCards);
        txtFormTitle = view.findViewById(R.id.txtFormTitle);
        txtSelectedDocuments = view.findViewById(R.id.txtSelectedDocuments);
        healthCardsContainer = view.findViewById(R.id.healthCardsContainer);
        spHealthcardProvider = view.findViewById(R.id.spHealthcardProvider);
        etMemberName = view.findViewById(R.id.etMemberName);
        etCardNumber = view.findViewById(R.id.etCardNumber);
        etValidity = view.findViewById(R.id.etValidity);
        cbPrimaryCard = view.findViewById(R.id.cbPrimaryCard);
        btnAddHealthCard = view.findViewById(R.id.btnAddHealthCard);
        btnSaveHealthCard = view.findViewById(R.id.btnSaveHealthCard);
        btnCancelHealthCard = view.findViewById(R.id.btnCancelHealthCard);
        btnChooseHealthcardDocuments = view.findViewById(R.id.btnChooseHealthcardDocuments);
        cardHealthCardForm = view.findViewById(R.id.cardHealthCardForm);
        KeyboardInsetsHelper.keepFieldsVisible(
                cardScrollView, etMemberName, etCardNumber, etValidity);

        // Until the provider response arrives, the list holds only this label and providerIds
        // stays empty. A save pressed now finds index 0 outside providerIds, so providerId becomes
        // 0 and the validation message is shown.
        providerNames.add("Loading providers...");
        // This adapter wraps the same providerNames list object. The loader later clears and
        // refills that list and then installs a fresh adapter.
        ArrayAdapter<String> providerAdapter = new ArrayAdapter<>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                providerNames);
        providerAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spHealthcardProvider.setAdapter(providerAdapter);

        SharedPreferences prefs = requireActivity()
                .getSharedPreferences("user_session", Context.MODE_PRIVATE);
        // Providers still load with an empty id, but the card list does not, and saveHealthCard
        // refuses to send.
        patientId = prefs.getString("patient_id", "");
        requestQueue = ApiConfig.requestQueue(requireContext());

        btnAddHealthCard.setOnClickListener(v -> showAddForm());
        btnCancelHealthCard.setOnClickListener(v -> hideForm());
        btnSaveHealthCard.setOnClickListener(v -> saveHealthCard());
        // The picker is limited to PDF, JPEG and PNG. The chosen type is read again from the
        // content resolver at upload time.
        btnChooseHealthcardDocuments.setOnClickListener(v -> documentPicker.launch(
                new String[]{"application/pdf", "image/jpeg", "image/png"}));

        loadHealthcardProviders();

        if (patientId.isEmpty()) {
            Toast.makeText(getContext(), "User session not found. Please login again.",
                    Toast.LENGTH_LONG).show();
        } else {
            loadHealthCards();
        }
        return view;
    }

    private void loadHealthcardProviders() {
        StringRequest request = new StringRequest(
                Request.Method.GET,
                URL_GET_HEALTHCARD_PROVIDERS,
                response -> {
                    // Guards against the response landing after the fragment was detached, when
                    // requireContext below would throw.
                    if (!isAdded()) return;
                    try {
                        JSONObject data = new JSONObject(response);
                        JSONArray providers = data.optJSONArray("providers");
                        // Both lists are rebuilt together so their indexes stay aligned. Provider
                        // entries that are not JSON objects are skipped in both lists at once.
                        providerIds.clear();
                        providerNames.clear();
                        providerNames.add("Select Healthcard Provider");
                        providerIds.add(0);
                        if (providers != null) {
                            for (int i = 0; i < providers.length(); i++) {
                                JSONObject provider = providers.optJSONObject(i);
                                if (provider == null) continue;
                                // A missing provider_id becomes 0, and such an entry can never
                                // pass the providerId > 0 check when saving.
                                providerIds.add(provider.optInt("provider_id", 0));
                                providerNames.add(
                                        provider.optString("provider_name", "Healthcard Provider"));
                            }
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                requireContext(),
                                android.R.layout.simple_spinner_item,
                                providerNames);
                        adapter.setDropDownViewResource(
                                android.R.layout.simple_spinner_dropdown_item);
                        // Replacing the adapter resets the spinner to index 0, the "Select
                        // Healthcard Provider" placeholder.
                        spHealthcardProvider.setAdapter(adapter);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), "Unable to load Healthcard Providers.",
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    if (isAdded()) {
                        Toast.makeText(getContext(), "Unable to load Healthcard Providers.",
                                Toast.LENGTH_LONG).show();
                    }
                });
        // Turns off Volley's response cache so each screen load asks the server for the current
        // provider list.
        request.setShouldCache(false);
        request.setTag("healthcards");
        requestQueue.add(request);
    }

    /**
     * Selects the spinner entry for a card being edited. It first matches by id, and only positive
     * ids count, so the placeholder's 0 is never chosen that way. If no id matches, it falls back
     * to a case-insensitive name match. If neither matches, the current selection is left alone.
     */
    private void setProviderSelection(int providerId, String providerName) {
        if (spHealthcardProvider == null) return;
        for (int i = 0; i < providerIds.size(); i++) {
            if (providerIds.get(i) == providerId && providerId > 0) {
                spHealthcardProvider.setSelection(i);
                return;
            }
        }
        if (providerName == null || providerName.isEmpty()) return;
        for (int i = 0; i < providerNames.size(); i++) {
            if (providerName.equalsIgnoreCase(providerNames.get(i))) {
                spHealthcardProvider.setSelection(i);
                return;
            }
        }
    }

    private void loadHealthCards() {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_GET_HEALTHCARDS,
                response -> {
                    if (!isAdded()) return;
                    try {
                        JSONObject data = new JSONObject(response);
                        // A reply without "success": true is shown using its own message, and the
                        // list on screen is left as it was.
                        if (!data.optBoolean("success", false)) {
                            Toast.makeText(getContext(),
                                    data.optString("message", "Unable to load health cards"),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray cards = data.optJSONArray("cards");
                        // A success reply with no "cards" array is drawn as an empty list, which
                        // shows the empty-state text.
                        renderHealthCards(cards == null ? new JSONArray() : cards);
                    } catch (Exception e) {
                        Toast.makeText(getContext(),
                                "Unable to read health cards: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    if (isAdded()) {
                        Toast.makeText(getContext(),
                                "Unable to load health cards. Check your connection.",
                                Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The server decides which cards to return from this id alone.
                params.put("patient_id", patientId);
                return params;
            }
        };
        request.setTag("healthcards");
        requestQueue.add(request);
    }

    private void renderHealthCards(JSONArray cards) {
        // Each load rebuilds the whole list, so views and click handlers from the previous load
        // are dropped.
        healthCardsContainer.removeAllViews();
        int count = cards.length();
        // The label is singular only for exactly one card: 1 gives "1 saved health card", and 0 or
        // 2 give the plural form.
        txtCardCount.setText(count == 1 ? "1 saved health card" : count + " saved health cards");
        txtEmptyHealthCards.setVisibility(count == 0 ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (int i = 0; i < count; i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null) continue;

            View cardView = inflater.inflate(
                    R.layout.item_healthcard,
                    healthCardsContainer,
                    false);
            TextView txtName = cardView.findViewById(R.id.txtHealthCardName);
            TextView txtPrimaryBadge = cardView.findViewById(R.id.txtPrimaryBadge);
            TextView txtVerificationBox = cardView.findViewById(R.id.txtHealthCardVerificationBox);
            TextView txtVerificationLabel = cardView.findViewById(R.id.txtHealthCardVerificationLabel);
            TextView txtMember = cardView.findViewById(R.id.txtHealthCardMember);
            TextView txtNumber = cardView.findViewById(R.id.txtHealthCardNumber);
            TextView txtValidity = cardView.findViewById(R.id.txtHealthCardValidity);
            TextView txtLimit = cardView.findViewById(R.id.txtHealthCardAnnualLimit);
            Button btnEdit = cardView.findViewById(R.id.btnEditHealthCard);
            Button btnDelete = cardView.findViewById(R.id.btnDeleteHealthCard);
            Button btnSetPrimary = cardView.findViewById(R.id.btnSetPrimaryHealthCard);

            int cardId = card.optInt("healthcard_id", 0);
            // Falls back from provider_name to healthcard_name and then to the fixed text "Health
            // Card".
            String providerName = card.optString("provider_name", card.optString("healthcard_name", "Health Card"));
            String memberName = card.optString("member_name", "");
            String cardNumber = card.optString("card_number", "");
            String validity = card.optString("validity", "");
            String annualLimit = card.optString("annual_limit", "0.00");
            boolean limitConfigured = card.optBoolean("annual_limit_configured", false);
            boolean isPrimary = card.optBoolean("is_primary", false);
            // Upper-cased with Locale.ROOT so that a server value such as "verified" still
            // matches, whatever the device language.
            String verificationStatus = card.optString("verification_status", "PENDING").toUpperCase(Locale.ROOT);

            txtName.setText(providerName);
            txtMember.setText("Member: " + memberName);
            txtNumber.setText("Member / Card ID: " + cardNumber);
            txtValidity.setText("Valid until: " + validity);
            if (limitConfigured) {
                // A configured limit of "12345.5" is shown as "₱12,345.50" when the device locale
                // groups with commas. A value that does not parse as a double is shown as
                // received.
                try {
                    txtLimit.setText(String.format(
                            Locale.getDefault(),
                            "Annual benefit limit: ₱%,.2f",
                            Double.parseDouble(annualLimit)));
                } catch (NumberFormatException ignored) {
                    txtLimit.setText("Annual benefit limit: " + annualLimit);
                }
            } else {
                txtLimit.setText("Annual benefit limit: Not configured");
            }
            txtPrimaryBadge.setVisibility(isPrimary ? View.VISIBLE : View.GONE);
            // Only a non-primary card offers the "set primary" action. The badge and the button
            // are never visible together.
            btnSetPrimary.setVisibility(isPrimary ? View.GONE : View.VISIBLE);
            applyVerificationIndicator(txtVerificationBox, txtVerificationLabel, verificationStatus);

            // Each lambda captures that iteration's card, id and name, so every row edits, deletes
            // or promotes its own card.
            btnEdit.setOnClickListener(v -> showEditForm(card));
            btnDelete.setOnClickListener(v -> confirmDelete(cardId, providerName));
            btnSetPrimary.setOnClickListener(v -> setPrimaryCard(cardId));
            healthCardsContainer.addView(cardView);
        }
    }

    /**
     * Maps a status to a colour, a mark and a word. Anything other than VERIFIED or REJECTED,
     * including the PENDING default, is shown as grey "Pending" with an empty box.
     */
    private void applyVerificationIndicator(TextView box, TextView label, String status) {
        int color;
        String mark;
        String text;
        if ("VERIFIED".equals(status)) {
            color = Color.parseColor("#16803C");
            mark = "✓";
            text = "Verified";
        } else if ("REJECTED".equals(status)) {
            color = Color.parseColor("#B3261E");
            mark = "×";
            text = "Rejected";
        } else {
            color = Color.parseColor("#6B7280");
            mark = "";
            text = "Pending";
        }

        GradientDrawable outline = new GradientDrawable();
        outline.setShape(GradientDrawable.RECTANGLE);
        outline.setColor(Color.TRANSPARENT);
        // Stroke width and corner radius are given in dp and converted to pixels so the outline
        // looks the same on every screen density.
        outline.setStroke(dpToPx(2), color);
        outline.setCornerRadius(dpToPx(3));
        box.setBackground(outline);
        box.setText(mark);
        box.setTextColor(color);
        // Screen readers get the status as words, because the box itself may show only a symbol or
        // nothing.
        box.setContentDescription(text + " health card");
        label.setText(text);
        label.setTextColor(color);
    }

    private int dpToPx(int dp) {
        // Rounds rather than truncates. At density 2.75, 2 dp is 5.5 px and becomes 6.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void showAddForm() {
        // Zeroing both fields puts the form in add mode. With no existing documents, a save now
        // needs at least one picked file.
        editingCardId = 0;
        editingExistingDocumentCount = 0;
        txtFormTitle.setText("Add Health Card");
        btnSaveHealthCard.setText("Submit Health Card");
        spHealthcardProvider.setEnabled(true);
        if (spHealthcardProvider.getCount() > 0) {
            // Index 0 is the placeholder after a successful load, or the loading label before one.
            spHealthcardProvider.setSelection(0);
        }
        etMemberName.setText("");
        etCardNumber.setText("");
        etValidity.setText("");
        cbPrimaryCard.setChecked(false);
        selectedDocumentUris.clear();
        updateSelectedDocumentsLabel();
        cardHealthCardForm.setVisibility(View.VISIBLE);
        scrollToForm();
    }

    private void showEditForm(@NonNull JSONObject card) {
        // A card without a healthcard_id gives 0 here, so saving it would be sent as a new card.
        editingCardId = card.optInt("healthcard_id", 0);
        editingExistingDocumentCount = card.optInt("document_count", 0);
        txtFormTitle.setText("Edit Health Card");
        btnSaveHealthCard.setText("Save & Resubmit");
        setProviderSelection(
                card.optInt("provider_id", 0),
                card.optString("provider_name", ""));
        // The provider is locked while editing and can't be changed from this form. showAddForm
        // and hideForm enable it again.
        spHealthcardProvider.setEnabled(false);
        etMemberName.setText(card.optString("member_name", ""));
        etCardNumber.setText(card.optString("card_number", ""));
        etValidity.setText(card.optString("validity", ""));
        cbPrimaryCard.setChecked(card.optBoolean("is_primary", false));
        // Newly picked files are cleared, but the existing count stays, so the label shows how
        // many documents are already on file.
        selectedDocumentUris.clear();
        updateSelectedDocumentsLabel();
        cardHealthCardForm.setVisibility(View.VISIBLE);
        scrollToForm();
    }

    private void scrollToForm() {
        // Posted so the scroll runs after the now-visible form has been laid out. Before that,
        // getBottom may not yet reflect its place in the list.
        cardHealthCardForm.post(() ->
                cardScrollView.smoothScrollTo(0, cardHealthCardForm.getBottom()));
    }

    private void hideForm() {
        // Resets the same mode state as showAddForm, so a form that is reopened never keeps an
        // earlier card's id or documents.
        editingCardId = 0;
        editingExistingDocumentCount = 0;
        spHealthcardProvider.setEnabled(true);
        selectedDocumentUris.clear();
        updateSelectedDocumentsLabel();
        cardHealthCardForm.setVisibility(View.GONE);
    }

    private boolean validIsoDate(String date) {
        // Checks only the shape of four digits, dash, two digits, dash, two digits. Any digits in
        // each position pass, including text that is not a real calendar date.
        return date != null && date.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    private void saveHealthCard() {
        final int selectedIndex = spHealthcardProvider.getSelectedItemPosition();
        // The index is bounds-checked against each list separately, because providerIds is empty
        // until providers load.
        final int providerId = selectedIndex >= 0 && selectedIndex < providerIds.size()
                ? providerIds.get(selectedIndex) : 0;
        final String providerName = selectedIndex >= 0 && selectedIndex < providerNames.size()
                ? providerNames.get(selectedIndex) : "";
        final String memberName = etMemberName.getText().toString().trim();
        final String cardNumber = etCardNumber.getText().toString().trim();
        final String validity = etValidity.getText().toString().trim();

        // The checks run in a fixed order, and each one stops at the first failure with its own
        // message: session, then required fields, then date shape, then documents.
        if (patientId.isEmpty()) {
            Toast.makeText(getContext(), "Please login again.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (providerId <= 0 || memberName.isEmpty()
                || cardNumber.isEmpty() || validity.isEmpty()) {
            Toast.makeText(getContext(),
                    "Please enter the provider, member name, member/card ID and validity date.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!validIsoDate(validity)) {
            Toast.makeText(getContext(), "Validity date must use YYYY-MM-DD.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Adding a card needs at least one new file. Editing a card that already has documents on
        // file does not.
        if (editingExistingDocumentCount <= 0 && selectedDocumentUris.isEmpty()) {
            Toast.makeText(getContext(),
                    "Supporting documentation is required before submission.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Disabled to block a second submit while this save, and any uploads after it, are in
        // flight. Every failure path enables it again, and finishHealthcardSave does so on
        // success.
        btnSaveHealthCard.setEnabled(false);
        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_SAVE_HEALTHCARD,
                response -> {
                    if (!isAdded()) return;
                    try {
                        JSONObject data = new JSONObject(response);
                        if (!data.optBoolean("success", false)) {
                            btnSaveHealthCard.setEnabled(true);
                            Toast.makeText(getContext(),
                                    data.optString("message", "Unable to save health card"),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A positive id from the server makes a later save update this card and
                        // becomes the id that the document uploads attach to.
                        int savedCardId = data.optInt("healthcard_id", 0);
                        // Kept so that a save pressed again after a failed upload updates this card.
                        if (savedCardId > 0) editingCardId = savedCardId;
                        // Uploads start at index 0 and finish the save themselves. If no files
                        // were picked, the save completes here.
                        if (savedCardId > 0 && !selectedDocumentUris.isEmpty()) {
                            uploadHealthcardDocuments(savedCardId, 0);
                            return;
                        }

                        Toast.makeText(getContext(),
                                "Healthcard submitted for provider verification.",
                                Toast.LENGTH_SHORT).show();
                        finishHealthcardSave();
                    } catch (Exception e) {
                        btnSaveHealthCard.setEnabled(true);
                        Toast.makeText(getContext(),
                                "Unable to save health card: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    btnSaveHealthCard.setEnabled(true);
                    Toast.makeText(getContext(),
                            "Unable to save health card. Check your connection.",
                            Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                // providerId, providerName and the text fields are fixed when the save starts.
                // editingCardId and the checkbox are read only when Volley builds the request
                // body.
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                params.put("healthcard_id", String.valueOf(editingCardId));
                params.put("provider_id", String.valueOf(providerId));
                params.put("healthcard_name", providerName);
                params.put("member_name", memberName);
                params.put("card_number", cardNumber);
                params.put("validity", validity);
                // The primary flag is sent as "1" or "0".
                params.put("make_primary",
                        cbPrimaryCard.isChecked() ? "1" : "0");
                return params;
            }
        };
        request.setShouldCache(false);
        request.setTag("healthcards");
        requestQueue.add(request);
    }

    private void updateSelectedDocumentsLabel() {
        // The view can be null when the picker reports before the view is created or after it is
        // destroyed.
        if (txtSelectedDocuments == null) return;
        if (selectedDocumentUris.isEmpty()) {
            if (editingExistingDocumentCount > 0) {
                // With three documents already on file and none picked, this reads "3 existing
                // document(s) on file — you may add replacements".
                txtSelectedDocuments.setText(editingExistingDocumentCount
                        + " existing document(s) on file — you may add replacements");
            } else {
                txtSelectedDocuments.setText("Required: choose at least 1 supporting document");
            }
            return;
        }
        txtSelectedDocuments.setText(
                selectedDocumentUris.size() + " new document(s) selected (max 3)");
    }

    private void finishHealthcardSave() {
        // The final upload callback can arrive after the fragment is detached, so the view work
        // below is skipped then.
        if (!isAdded()) return;
        btnSaveHealthCard.setEnabled(true);
        hideForm();
        // Reloading the list shows the saved card, including a new primary flag or a reset
        // verification status.
        loadHealthCards();
    }

    // Uploads the selected documents one after another, starting at index.
    private void uploadHealthcardDocuments(int healthcardId, int index) {
        // The chain ends once the index passes the last selected file. A single success message
        // then covers the card and all its documents.
        if (index >= selectedDocumentUris.size()) {
            Toast.makeText(getContext(),
                    "Healthcard and documentation submitted for verification.",
                    Toast.LENGTH_SHORT).show();
            finishHealthcardSave();
            return;
        }

        Uri uri = selectedDocumentUris.get(index);
        final byte[] bytes;
        try {
            // Files are read on the calling thread just before each upload, not when they are
            // picked. A file that is too large or unreadable stops the chain at that file.
            bytes = readDocumentBytes(uri);
        } catch (IOException e) {
            btnSaveHealthCard.setEnabled(true);
            Toast.makeText(getContext(),
                    e.getMessage() == null ? "Could not read selected document." : e.getMessage(),
                    Toast.LENGTH_LONG).show();
            return;
        }
        String mimeType = requireContext().getContentResolver().getType(uri);
        // When the resolver reports no type, the file is declared as "application/pdf".
        final String safeMimeType = mimeType == null ? "application/pdf" : mimeType;
        final String originalName = getDocumentName(uri);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_UPLOAD_HEALTHCARD_DOCUMENT,
                response -> {
                    try {
                        JSONObject body = new JSONObject(response);
                        // A rejected file stops the chain here. Files already uploaded stay with
                        // the card, and the later ones are not sent.
                        if (!body.optBoolean("success", false)) {
                            btnSaveHealthCard.setEnabled(true);
                            Toast.makeText(getContext(),
                                    body.optString("message", "Document upload failed"),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The next upload starts only from this success callback, so the files
                        // reach the server one at a time and in the order they were picked.
                        uploadHealthcardDocuments(healthcardId, index + 1);
                    } catch (Exception e) {
                        btnSaveHealthCard.setEnabled(true);
                        Toast.makeText(getContext(), "Invalid document upload response.",
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    btnSaveHealthCard.setEnabled(true);
                    Toast.makeText(getContext(),
                            "Could not upload healthcard documentation.",
                            Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                params.put("healthcard_id", String.valueOf(healthcardId));
                // Every file in this flow is sent with the same document type, "CARD_COPY".
                params.put("document_type", "CARD_COPY");
                params.put("original_name", originalName);
                params.put("mime_type", safeMimeType);
                params.put("file_base64",
                        Base64.encodeToString(bytes, Base64.NO_WRAP));
                return params;
            }
        };
        request.setTag("healthcards");
        requestQueue.add(request);
    }

    private byte[] readDocumentBytes(Uri uri) throws IOException {
        try (InputStream input = requireContext().getContentResolver()
                .openInputStream(uri)) {
            // openInputStream may return null. A try-with-resources resource may be null without
            // error, so the explicit check turns that case into a readable message.
            if (input == null) {
                throw new IOException("Could not open selected document.");
            }
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    // The running total is checked before each write, so reading stops as soon as
                    // the limit is passed. A file of exactly 5,242,880 bytes is accepted, and one
                    // more byte is rejected.
                    total += read;
                    if (total > MAX_DOCUMENT_BYTES) {
                        throw new IOException("Each document must be 5 MB or smaller.");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        }
    }

    private String getDocumentName(Uri uri) {
        String result = "healthcard-document";
        // Queries all columns and reads only DISPLAY_NAME. The cursor is closed in the finally
        // block even if reading the name throws.
        Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (cursor.moveToFirst() && nameIndex >= 0) {
                    result = cursor.getString(nameIndex);
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        // A null, empty or blank display name becomes "healthcard-document".
        return result == null || result.trim().isEmpty() ? "healthcard-document" : result;
    }

    private void confirmDelete(int cardId, String cardName) {
        // Removal happens only after the user confirms. Cancel just closes the dialog.
        new AlertDialog.Builder(requireContext())
                .setTitle("Remove health card?")
                .setMessage("Remove " + cardName + " from your saved health cards? Historical billing claims will remain.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", (dialog, which) -> deleteHealthCard(cardId))
                .show();
    }

    private void deleteHealthCard(int cardId) {
        postCardAction(URL_DELETE_HEALTHCARD, cardId);
    }

    private void setPrimaryCard(int cardId) {
        postCardAction(URL_SET_PRIMARY, cardId);
    }

    /**
     * Shared by delete and set-primary, which send the same two parameters and handle replies the
     * same way. The server's message is shown whether or not the action succeeded, and the list
     * reloads only on success.
     */
    private void postCardAction(String url, int cardId) {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                url,
                response -> {
                    if (!isAdded()) return;
                    try {
                        JSONObject data = new JSONObject(response);
                        Toast.makeText(getContext(),
                                data.optString("message", "Request completed"),
                                Toast.LENGTH_SHORT).show();
                        if (data.optBoolean("success", false)) loadHealthCards();
                    } catch (Exception e) {
                        Toast.makeText(getContext(),
                                "Unable to update health card: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    if (isAdded()) {
                        Toast.makeText(getContext(),
                                "Unable to update health card. Check your connection.",
                                Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                params.put("healthcard_id", String.valueOf(cardId));
                return params;
            }
        };
        request.setTag("healthcards");
        requestQueue.add(request);
    }

    @Override
    public void onDestroyView() {
        // Cancelling by tag stops queued or running requests from calling back into this view once
        // it is gone. It runs before super so it happens while the fragment is still being torn
        // down.
        if (requestQueue != null) requestQueue.cancelAll("healthcards");
        super.onDestroyView();
    }
}
