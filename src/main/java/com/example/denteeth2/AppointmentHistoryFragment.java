/*
 * Shows a patient's finished and cancelled appointments. onCreateView builds the list and the
 * empty-state label, reads patient_id from the "user_session" preferences, and passes it to
 * loadHistory, which POSTs it to get_appointments.php. The reply handler filters the returned rows
 * by status and refills the shared history list, which the adapter already displays. Views and the
 * adapter must exist before the request is queued, because the reply callbacks use adapter and
 * emptyState directly. A server refusal, malformed JSON or a network error shows the "Unable to
 * load" text and a toast instead of rows.
 */
package com.example.denteeth2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists past appointments only: server rows whose status is done, completed, canceled or
 * cancelled.
 */
public class AppointmentHistoryFragment extends Fragment {
    /**
     * The adapter is handed this exact list object, so it is emptied and refilled in place rather
     * than replaced; a new list would leave the adapter showing the old one.
     */
    private final ArrayList<AppointmentHistoryModel> history = new ArrayList<>();
    private AppointmentHistoryAdapter adapter;
    /**
     * Shown when no row passes the status filter and after any failure; hidden only when at least
     * one row is listed.
     */
    private TextView emptyState;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_history, container, false);

        MaterialButton btnHistoryBack = view.findViewById(R.id.btnHistoryBack);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerAppointmentHistory);
        emptyState = view.findViewById(R.id.txtNoAppointmentHistory);

        // The cast assumes the host activity is Mainview; any other host would throw
        // ClassCastException when the button is tapped.
        btnHistoryBack.setOnClickListener(v -> ((Mainview) requireActivity()).showHomeDiscoveryScreen());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Created with the empty list before loadHistory runs, so the reply callback always has an
        // adapter to notify.
        adapter = new AppointmentHistoryAdapter(history);
        recyclerView.setAdapter(adapter);

        // A missing or blank patient id shows a toast and leaves the list empty; no request is sent.
        String patientId = requireContext().getSharedPreferences("user_session", android.content.Context.MODE_PRIVATE).getString("patient_id", "");
        if (patientId == null || patientId.trim().isEmpty()) {
            Toast.makeText(requireContext(), "Patient not logged in", Toast.LENGTH_SHORT).show();
            return view;
        }

        // The trimmed id is sent, so " 12 " in preferences is posted as "12".
        loadHistory(patientId.trim());
        return view;
    }

    private void loadHistory(String patientId) {
        // POSTs patient_id and rebuilds the whole list from the response.
        StringRequest request = new StringRequest(
                Request.Method.POST,
                ApiConfig.BASE_URL + "get_appointments.php",
                response -> {
                    try {
                        JSONObject object = new JSONObject(response);
                        // optString also turns a numeric 1 into "1", but a boolean true does not
                        // match.
                        if (!"1".equals(object.optString("success"))) {
                            // Throwing routes a server-side failure into the same catch as
                            // malformed JSON, and the toast shows the server's message.
                            throw new IllegalStateException(object.optString("message", "Unable to load history"));
                        }

                        // Cleared only after the success check, so a failed response leaves the
                        // previous list shown.
                        history.clear();
                        JSONArray arr = object.optJSONArray("appointments");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                // Normalising first means " Completed " matches "completed";
                                // Locale.ROOT keeps lowercasing from depending on the device
                                // language.
                                String status = item.optString("status", "").trim().toLowerCase(Locale.ROOT);

                                // Any other status, such as a pending or upcoming one, is skipped,
                                // so a reply with only such rows ends with an empty list and the
                                // empty state visible.
                                if (status.equals("done") || status.equals("completed") || status.equals("canceled") || status.equals("cancelled")) {
                                    // Trimming avoids a stray space when one name part is missing;
                                    // both missing gives "".
                                    String dentistName = (item.optString("dentist_firstname", "") + " " + item.optString("dentist_lastname", "")).trim();
                                    String timeDisplay = formatTimeRange(item.optString("appointment_time", ""), item.optString("appointment_end_time", ""));

                                    // The model gets the raw status string, not the normalised
                                    // one, so the original capitalisation is what the item shows;
                                    // a missing review_rating becomes 0.
                                    history.add(new AppointmentHistoryModel(
                                            item.optString("appointment_id", ""),
                                            item.optString("clinic_name", ""),
                                            item.optString("appointment_date", ""),
                                            timeDisplay,
                                            item.optString("status", ""),
                                            item.optString("completed_at", ""),
                                            dentistName,
                                            item.optString("specialization", ""),
                                            item.optString("service_name", ""),
                                            item.optString("medical_history", ""),
                                            item.optString("diagnosis", ""),
                                            item.optString("treatment_done", ""),
                                            item.optString("prescription", ""),
                                            item.optString("notes", ""),
                                            item.optString("cancellation_reason", ""),
                                            item.optString("canceled_by", ""),
                                            item.optString("canceled_at", ""),
                                            item.optInt("review_rating", 0),
                                            item.optString("review_comment", ""),
                                            item.optString("clinic_reply", ""),
                                            false
                                    ));
                                }
                            }
                        }

                        // A full refresh is needed because the list was cleared and rebuilt.
                        adapter.notifyDataSetChanged();
                        // The empty state depends on the filtered list, not on the reply: three
                        // upcoming rows still give an empty list and a visible label.
                        emptyState.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        emptyState.setVisibility(View.VISIBLE);
                        emptyState.setText("Unable to load appointment history.");
                        // The toast text is either the server's message or the JSON parser's error
                        // message.
                        Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    // Reached for network and HTTP errors, before any parsing, so the previous
                    // list stays on screen.
                    emptyState.setVisibility(View.VISIBLE);
                    emptyState.setText("Unable to load appointment history.");
                    Toast.makeText(requireContext(), "Unable to load appointment history", Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these params as a form-encoded POST body, e.g. patient_id=12.
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                return params;
            }
        };

        // Caching is off so every visit shows the current status instead of a stored response.
        request.setShouldCache(false);
        ApiConfig.requestQueue(requireContext()).add(request);
    }

    /**
     * ("09:00", "10:00") gives "09:00 - 10:00" and ("09:00", "") gives "09:00". A blank start
     * gives "Not recorded" even when an end is present.
     */
    private String formatTimeRange(String startTime, String endTime) {
        // Null is treated like a blank value, so both go to the "Not recorded" branch for the
        // start time.
        String start = startTime == null ? "" : startTime.trim();
        String end = endTime == null ? "" : endTime.trim();

        if (start.isEmpty()) {
            return "Not recorded";
        }

        if (end.isEmpty()) {
            return start;
        }

        return start + " - " + end;
    }
}
