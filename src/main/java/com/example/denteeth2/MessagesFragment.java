/*
 * Shows the signed-in patient's direct-chat list, polling the server every five seconds while the
 * fragment is resumed, and switches between the active and the archived set. load posts the
 * patient id and the archived flag, refills the shared conversations list that the adapter reads,
 * then redraws the header and the empty state. A new-message panel searches contacts and draws one
 * card per result. A card's button starts a conversation, and both that success and a tap on an
 * existing row go through openDirect, which saves the chat to preferences and swaps chatfrag into
 * the activity's fragconts container. The running flag keeps at most one list load in flight, and
 * toggling or destroying the view cancels that load by tag and clears the flag.
 */
package com.example.denteeth2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesFragment extends Fragment {
    /**
     * In milliseconds, as passed to postDelayed.
     */
    private static final int REFRESH_INTERVAL = 5000;

    private final String URL_CONVERSATIONS =
            ApiConfig.BASE_URL + "get_patient_conversations.php";
    private final String URL_SEARCH =
            ApiConfig.BASE_URL + "search_message_contacts.php";
    private final String URL_START =
            ApiConfig.BASE_URL + "start_message_conversation.php";

    /**
     * Bound to the main looper, so refresh runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The adapter is given this same instance, and load changes it in place, so it must never be
     * reassigned. Because it is a field, a view recreated from the back stack shows the previous
     * list until the next load returns.
     */
    private final ArrayList<PatientConversationModel> conversations = new ArrayList<>();

    private RecyclerView recycler;
    private PatientConversationAdapter adapter;
    private TextView empty;

    private TextView newMessageButton;
    private TextView archivedButton;
    private TextView listTitle;

    private MaterialCardView newPanel;
    private EditText search;
    private LinearLayout results;
    private TextView status;

    private RequestQueue queue;
    /**
     * True from the moment a list request is queued until either listener runs, or until the
     * request is cancelled by the toggle or by onDestroyView.
     */
    private boolean running = false;
    private boolean viewingArchived = false;
    /**
     * Taken from the last successful response and shown only in the archived button label.
     */
    private int archivedCount = 0;

    /**
     * Loads and then reschedules itself, so polling goes on until removeCallbacks runs in onPause
     * or onDestroyView. A tick that lands while a load is running does nothing, but it is still
     * rescheduled.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            load();
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        recycler = view.findViewById(R.id.recyclerPatientConversations);
        empty = view.findViewById(R.id.txtEmptyConversations);

        newPanel = view.findViewById(R.id.newMessagePanel);
        search = view.findViewById(R.id.edtMessageSearch);
        results = view.findViewById(R.id.contactSearchResults);
        status = view.findViewById(R.id.txtContactSearchStatus);
        listTitle = view.findViewById(R.id.txtConversationSectionTitle);
        archivedButton = view.findViewById(R.id.btnArchivedChats);

        newMessageButton = view.findViewById(R.id.btnNewMessage);

        newMessageButton.setOnClickListener(v -> {
            // The button is also hidden in the archived view, so this check only stops a stray
            // click.
            if (viewingArchived) return;

            newPanel.setVisibility(View.VISIBLE);
            search.requestFocus();
        });

        archivedButton.setOnClickListener(v -> {
            viewingArchived = !viewingArchived;
            // A load still in flight is for the other set, so it is dropped and this load goes out.
            queue.cancelAll("patient_conversations");
            running = false;
            // Leaving or entering the archived view also throws away any search state in the
            // panel.
            closePanel();
            updateHeader();
            load();
        });

        view.findViewById(R.id.btnCloseNewMessage).setOnClickListener(v -> closePanel());
        view.findViewById(R.id.btnSearchMessageContacts).setOnClickListener(v -> searchContacts());

        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new PatientConversationAdapter(conversations, this::openConversation);
        recycler.setAdapter(adapter);

        // Must be assigned before any load runs. onResume comes after onCreateView, so the first
        // load finds the queue set.
        queue = ApiConfig.requestQueue(requireContext());
        // Draws the header and empty state from the current fields before any response arrives.
        updateHeader();
        updateEmpty();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(refresh);
        // Only list requests carry this tag, so a search or start request may still answer later.
        // Their listeners check isAdded before acting.
        if (queue != null) queue.cancelAll("patient_conversations");
        // A cancelled request never reaches its listeners, so release the in-flight flag here.
        running = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops, but a list request already in flight is not cancelled here.
        handler.removeCallbacks(refresh);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first stops repeated resumes from stacking two polling loops. The list loads at
        // once, and the next tick comes five seconds later.
        handler.removeCallbacks(refresh);
        load();
        handler.postDelayed(refresh, REFRESH_INTERVAL);
    }

    /**
     * A missing key yields an empty string after trim, and every caller treats empty as "no
     * patient".
     */
    private String patientId() {
        return requireActivity()
                .getSharedPreferences("user_session", Context.MODE_PRIVATE)
                .getString("patient_id", "")
                .trim();
    }

    private void updateHeader() {
        // Returns before the view is built, when listTitle is still null.
        if (listTitle == null) return;

        listTitle.setText(viewingArchived ? "Archived Chats" : "Direct Chats");
        newMessageButton.setVisibility(viewingArchived ? View.GONE : View.VISIBLE);

        // With the active set shown and archivedCount 3, the label reads "Archived Chats (3)".
        // With 0 it reads "Archived Chats". In the archived view it reads "← Active Chats"
        // whatever the count.
        archivedButton.setText(
                viewingArchived
                        ? "← Active Chats"
                        : archivedCount > 0
                        ? "Archived Chats (" + archivedCount + ")"
                        : "Archived Chats"
        );
    }

    /**
     * Hides the panel, clears the query and the result cards, and puts back the hint text.
     */
    private void closePanel() {
        newPanel.setVisibility(View.GONE);
        search.setText("");
        results.removeAllViews();
        status.setText("Search by dentist, clinic, or clinic support name.");
    }

    private void load() {
        // Skips when the fragment is detached or a load is already running.
        if (!isAdded() || running) return;

        String pid = patientId();
        // With no patient id, the list is cleared and the empty state is shown without a request.
        if (pid.isEmpty()) {
            conversations.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            updateHeader();
            updateEmpty();
            return;
        }

        // Set before the request is queued. Both listeners clear it first thing.
        running = true;

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_CONVERSATIONS,
                response -> {
                    // Cleared before the isAdded check so that a detached fragment cannot leave
                    // the flag stuck true.
                    running = false;
                    if (!isAdded()) return;

                    try {
                        // trim tolerates whitespace around the JSON body.
                        JSONObject object = new JSONObject(response.trim());
                        // optString turns a numeric 1 into "1", so success may be sent as a number
                        // or a string. On failure the current list is left as it was.
                        if (!"1".equals(object.optString("success", "0"))) {
                            Toast.makeText(requireContext(), object.optString("message", "Unable to load messages"), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Read on every successful load, including in the archived view, so the
                        // label stays current.
                        archivedCount = object.optInt("archived_count", 0);

                        JSONArray array = object.optJSONArray("conversations");
                        // Cleared only once the response parsed and reported success. A missing
                        // array leaves the list empty.
                        conversations.clear();

                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);

                                // Older keys act as fallbacks: display_name falls back to
                                // dentist_name, and context_label to clinic_name. A missing
                                // archived flag takes the value of the set that was requested, and
                                // can_send and other_active default to true.
                                conversations.add(new PatientConversationModel(
                                        item.optString("room_id", ""),
                                        item.optString("participant_type", ""),
                                        item.optString("participant_id", ""),
                                        item.optString("display_name", item.optString("dentist_name", "")),
                                        item.optString("context_label", item.optString("clinic_name", "")),
                                        item.optString("last_message", ""),
                                        item.optString("last_sent_at", ""),
                                        item.optInt("unread_count", 0),
                                        item.optString("request_direction", ""),
                                        item.optBoolean("can_send", true),
                                        item.optBoolean("other_active", true),
                                        item.optBoolean("archived", viewingArchived)
                                ));
                            }
                        }

                        adapter.notifyDataSetChanged();
                        updateHeader();
                        updateEmpty();

                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "Unable to read conversations", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    // Also cleared on a network error so the next poll can try again.
                    running = false;

                    if (isAdded()) {
                        Toast.makeText(requireContext(), "Unable to load messages", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", pid);
                // The archived flag chooses which set the server returns, as "1" or "0".
                params.put("archived", viewingArchived ? "1" : "0");
                return params;
            }
        };

        // Caching is off so every poll reaches the server.
        request.setShouldCache(false);
        // This tag is what the toggle and onDestroyView cancel.
        request.setTag("patient_conversations");
        queue.add(request);
    }

    private void searchContacts() {
        String query = search.getText().toString().trim();

        // The length is checked after trim, so " a " becomes "a" (length 1) and is rejected.
        if (query.length() < 2) {
            status.setText("Enter at least 2 characters.");
            return;
        }

        String pid = patientId();
        // With no patient id, the search returns silently.
        if (pid.isEmpty()) return;

        status.setText("Searching eligible accounts...");
        // Old cards are removed before the request, so the results never mix with those of an
        // earlier query.
        results.removeAllViews();

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_SEARCH,
                response -> {
                    if (!isAdded()) return;

                    try {
                        JSONObject object = new JSONObject(response);

                        if (!"1".equals(object.optString("success", "0"))) {
                            status.setText(object.optString("message", "Search failed."));
                            return;
                        }

                        JSONArray array = object.optJSONArray("results");

                        if (array == null || array.length() == 0) {
                            status.setText("No eligible account found.");
                            return;
                        }

                        // One result reads "1 eligible result", and three read "3 eligible
                        // results".
                        status.setText(array.length() + " eligible result" + (array.length() == 1 ? "" : "s"));

                        for (int i = 0; i < array.length(); i++) {
                            addResult(array.getJSONObject(i));
                        }

                    } catch (Exception e) {
                        status.setText("Unable to read search results.");
                    }
                },
                error -> {
                    if (isAdded()) status.setText("Unable to search right now.");
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", pid);
                params.put("query", query);
                return params;
            }
        };

        request.setShouldCache(false);
        // An earlier search still in flight is dropped, so only this query's results are added.
        request.setTag("contact_search");
        // Cancelled before the add, so the new request is not caught by this cancel.
        queue.cancelAll("contact_search");
        queue.add(request);
    }

    private void addResult(JSONObject item) {
        // Built in code with sizes in dp, converted through dp() for the screen density.
        MaterialCardView card = new MaterialCardView(requireContext());
        card.setRadius(dp(14));
        card.setCardElevation(0f);
        card.setStrokeWidth(dp(1));
        card.setStrokeColor(requireContext().getColor(R.color.card_stroke));

        LinearLayout inner = new LinearLayout(requireContext());
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(14), dp(12), dp(14), dp(12));

        TextView name = new TextView(requireContext());
        name.setText(item.optString("target_name", "Account"));
        name.setTextColor(requireContext().getColor(R.color.text_primary));
        name.setTextSize(15);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        inner.addView(name);

        TextView contextLabel = new TextView(requireContext());
        contextLabel.setText(item.optString("target_context", ""));
        contextLabel.setTextColor(requireContext().getColor(R.color.primary_blue_dark));
        contextLabel.setTextSize(12);

        LinearLayout.LayoutParams contextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contextParams.setMargins(0, dp(3), 0, dp(8));
        contextLabel.setLayoutParams(contextParams);
        inner.addView(contextLabel);

        Button action = new Button(requireContext());
        // The label depends only on auto_accept. Both labels call the same startConversation.
        action.setText(item.optBoolean("auto_accept", false) ? "Message" : "Request Message");
        action.setAllCaps(false);
        // Each card's listener captures its own item, so a click starts the chat for that card's
        // target.
        action.setOnClickListener(v -> startConversation(item));
        inner.addView(action);

        card.addView(inner);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, 0, 0, dp(9));
        card.setLayoutParams(cardParams);

        results.addView(card);
    }

    private void startConversation(JSONObject item) {
        String pid = patientId();
        String targetType = item.optString("target_type", "");
        // optInt yields 0 for a missing or non-numeric id, and the check below then rejects "0".
        String targetId = String.valueOf(item.optInt("target_id", 0));

        if (pid.isEmpty() || targetType.isEmpty() || "0".equals(targetId)) return;

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_START,
                response -> {
                    if (!isAdded()) return;

                    try {
                        JSONObject object = new JSONObject(response);

                        if (!"1".equals(object.optString("success", "0"))) {
                            Toast.makeText(requireContext(), object.optString("message", "Unable to start conversation"), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The panel closes only once the server reports success.
                        closePanel();

                        // conversation_id is preferred, then room_id. The name and context fall
                        // back to the search item's values.
                        String startedRoomId = object.optString("conversation_id", object.optString("room_id", ""));
                        String startedName = object.optString("display_name", item.optString("target_name", "Account"));
                        String startedContext = object.optString("context_label", item.optString("target_context", ""));

                        // A conversation that was just started is passed as not archived.
                        openDirect(startedRoomId, startedName, startedContext, false);

                    } catch (Exception e) {
                        Toast.makeText(requireContext(), "Unable to open conversation", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (isAdded()) Toast.makeText(requireContext(), "Unable to start conversation", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", pid);
                params.put("target_type", targetType);
                params.put("target_id", targetId);
                return params;
            }
        };

        request.setShouldCache(false);
        // No tag, so neither the toggle nor onDestroyView cancels it. The isAdded check in its
        // listeners covers a closed view.
        queue.add(request);
    }

    private void updateEmpty() {
        boolean isEmpty = conversations.isEmpty();
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        recycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // The message follows the set being viewed, even while the empty view is hidden.
        empty.setText(viewingArchived
                ? "No archived chats."
                : "No direct chats yet.\nTap ✎ New Message to start a conversation."
        );
    }

    /**
     * Passed to the adapter as its row-click callback.
     */
    private void openConversation(PatientConversationModel item) {
        openDirect(item.getRoomId(), item.getDisplayName(), item.getContextLabel(), item.isArchived());
    }

    private void openDirect(String roomId, String displayName, String contextLabel, boolean archived) {
        // A null or empty room id opens nothing, for example when a start response carried neither
        // id.
        if (TextUtils.isEmpty(roomId)) return;

        // apply writes the preferences in the background. The last opened chat is stored under
        // these keys.
        requireActivity()
                .getSharedPreferences("chat_session", Context.MODE_PRIVATE)
                .edit()
                .putString("last_room_id", roomId)
                .putString("last_dentist_name", displayName)
                .putString("last_clinic_name", contextLabel)
                .apply();

        Bundle args = new Bundle();
        args.putString("room_id", roomId);
        args.putString("display_name", displayName);
        args.putString("context_label", contextLabel);
        // The same name and context go out under both the generic keys and the dentist and clinic
        // keys.
        args.putString("dentist_name", displayName);
        args.putString("clinic_name", contextLabel);
        args.putBoolean("archived", archived);

        chatfrag fragment = new chatfrag();
        fragment.setArguments(args);

        // Uses the activity's fragment manager and the same fragconts container that Mainview
        // uses. This fragment is replaced, so its onDestroyView cancels any list load. The named
        // back-stack entry lets Back return to the list.
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragconts, fragment)
                .setReorderingAllowed(true)
                .addToBackStack("patient_messages_list")
                .commit();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.0, dp(14) is 28 px, and
     * at 2.625 it is 36.75, which rounds to 37.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
