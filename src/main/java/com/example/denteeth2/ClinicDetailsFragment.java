/*
 * Shows one clinic's details, taken from the fragment arguments, then fetches the clinic's
 * services and patient reviews from two POST endpoints and builds every card in code. onCreateView
 * copies the arguments into fields, fills the static header, looks up the section views and starts
 * both requests, whose callbacks fill their own sections. Parsed reviews are kept in
 * loadedReviews, which both the inline preview and the full-list dialog read. readArguments must
 * run before anything that reads the fields, and the view lookups must happen before the loads,
 * because both loaders write to those views at once. The book button passes part of the clinic
 * data to a booking fragment that replaces the fragconts container.
 */
package com.example.denteeth2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicDetailsFragment extends Fragment {
    /**
     * Number of review cards shown inline. With 5 loaded reviews, 2 cards show, the status reads
     * "Showing the latest 2 of 5 reviews" and the button reads "View all 5 reviews". With 2 or
     * fewer, every card shows and the button stays hidden.
     */
    private static final int REVIEW_PREVIEW_LIMIT = 2;

    /**
     * These defaults hold when there is no arguments bundle; readArguments uses the same defaults
     * for missing keys. An empty clinicId turns off the services, reviews and booking paths.
     */
    private String clinicId = "";
    private String clinicName = "Clinic";
    private String location = "";
    private String contactNumber = "";
    private String verificationStatus = "";
    private String acceptedHealthcardsSummary = "";
    private String acceptedHealthcardsDetails = "";
    private int acceptedHealthcardCount = 0;
    /**
     * averageRating and reviewCount come from the arguments, not from the fetched list, so the
     * header and the dialog summary can disagree with loadedReviews.size().
     */
    private double averageRating = 0.0;
    private int reviewCount = 0;
    /**
     * Read only when hasUserLocation is true; otherwise the distance line is hidden whatever this
     * holds.
     */
    private double distanceKm = 0.0;
    private boolean hasUserLocation = false;

    /**
     * Assigned in onCreateView before either request starts; the Volley callbacks write straight
     * into these views.
     */
    private LinearLayout servicesContainer;
    private TextView txtServicesStatus;
    private LinearLayout reviewsContainer;
    private TextView txtReviewsStatus;
    private Button btnViewAllReviews;
    /**
     * Parsed review objects in the order the server sent them. Each load clears the list, and only
     * a successful response refills it. The preview takes the first REVIEW_PREVIEW_LIMIT entries
     * and the dialog shows them all.
     */
    private final List<JSONObject> loadedReviews = new ArrayList<>();

    /**
     * Both endpoints receive clinic_id as a form field via getParams and answer with a JSON object
     * carrying a success flag.
     */
    private final String SERVICES_URL = ApiConfig.BASE_URL + "get_services.php";
    private final String REVIEWS_URL = ApiConfig.BASE_URL + "get_clinic_reviews.php";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_clinic_details, container, false);

        // Fields must be filled before bindClinicInformation and the loaders read them, or the
        // defaults would be shown and sent.
        readArguments();
        bindClinicInformation(view);

        // The loaders set status text and visibility on these views right away, even on the
        // empty-id path, so the lookups must come first.
        servicesContainer = view.findViewById(R.id.servicesContainer);
        txtServicesStatus = view.findViewById(R.id.txtServicesStatus);
        reviewsContainer = view.findViewById(R.id.clinicReviewsContainer);
        txtReviewsStatus = view.findViewById(R.id.txtClinicReviewsStatus);
        btnViewAllReviews = view.findViewById(R.id.btnViewAllClinicReviews);
        btnViewAllReviews.setOnClickListener(v -> showAllReviewsDialog());

        // Popping the back stack returns to whatever fragment transaction opened this screen.
        view.findViewById(R.id.btnClinicDetailsBack).setOnClickListener(v ->
                requireActivity().getSupportFragmentManager().popBackStack());

        view.findViewById(R.id.btnClinicDetailsBook).setOnClickListener(v ->
                openBooking());

        // Sets the activity's header text; isAdded is true during onCreateView, so the guard in
        // updateMainPageTitle passes here.
        updateMainPageTitle("Clinic details");
        // Both requests run at the same time and may finish in either order; each callback touches
        // only its own section and status text.
        loadServices();
        loadReviews();

        return view;
    }

    /**
     * Returns with the field defaults when there is no bundle. Bundle.getString with a default
     * also yields that default when a key maps to null, so the string fields stay non-null.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args == null) return;

        clinicId = args.getString("clinic_id", "");
        clinicName = args.getString("clinic_name", "Clinic");
        location = args.getString("location", "");
        contactNumber = args.getString("clinic_contact_number", "");
        verificationStatus = args.getString("verification_status", "");
        acceptedHealthcardsSummary = args.getString("accepted_healthcards_summary", "");
        acceptedHealthcardsDetails = args.getString("accepted_healthcards_details", "");
        acceptedHealthcardCount = args.getInt("accepted_healthcard_count", 0);
        averageRating = args.getDouble("average_rating", 0.0);
        reviewCount = args.getInt("review_count", 0);
        distanceKm = args.getDouble("distance_km", 0.0);
        hasUserLocation = args.getBoolean("has_user_location", false);
    }

    /**
     * Fills the header views from the fields once. Empty location or contact text is replaced by a
     * placeholder rather than left blank.
     */
    private void bindClinicInformation(View view) {
        TextView txtName = view.findViewById(R.id.txtClinicDetailsName);
        TextView txtLocation = view.findViewById(R.id.txtClinicDetailsLocation);
        TextView txtContact = view.findViewById(R.id.txtClinicDetailsContact);
        TextView txtVerification = view.findViewById(R.id.txtClinicDetailsVerification);
        TextView txtRating = view.findViewById(R.id.txtClinicDetailsRating);
        TextView txtDistance = view.findViewById(R.id.txtClinicDetailsDistance);
        TextView txtHealthcards = view.findViewById(R.id.txtClinicDetailsHealthcards);

        txtName.setText(clinicName);
        txtLocation.setText(location.isEmpty() ? "Location not provided" : location);
        txtContact.setText(contactNumber.isEmpty() ? "Contact number not provided" : contactNumber);

        // Trimming means a whitespace-only status counts as missing and shows "Pending
        // verification".
        String safeVerification = verificationStatus == null ? "" : verificationStatus.trim();
        txtVerification.setText("Verification: " + (safeVerification.isEmpty() ? "Pending verification" : safeVerification));

        // Example: averageRating 4.46 and reviewCount 1 give "★ 4.5 from 1 review"; with 12
        // reviews the "s" is added. The default locale can change the decimal separator, for
        // example to a comma.
        if (reviewCount > 0) {
            txtRating.setText(String.format(Locale.getDefault(), "★ %.1f from %d review%s",
                    averageRating,
                    reviewCount,
                    reviewCount == 1 ? "" : "s"));
        } else {
            txtRating.setText("☆ No reviews yet");
        }

        // Only show a distance when it is a sane, finite value
        if (hasUserLocation && distanceKm >= 0 && distanceKm < Double.MAX_VALUE / 2) {
            txtDistance.setVisibility(View.VISIBLE);
            txtDistance.setText(String.format(Locale.getDefault(), "Approximately %.1f km away", distanceKm));
        } else {
            txtDistance.setVisibility(View.GONE);
        }

        // The count decides first: with a count of 0 the placeholder shows even if the details
        // text is filled. With a positive count the details are preferred and the summary is the
        // fallback, which may itself be empty.
        if (acceptedHealthcardCount <= 0) {
            txtHealthcards.setText("No accepted health cards listed.");
        } else if (!acceptedHealthcardsDetails.trim().isEmpty()) {
            txtHealthcards.setText(acceptedHealthcardsDetails);
        } else {
            txtHealthcards.setText(acceptedHealthcardsSummary);
        }
    }

    /**
     * With no clinic id it only sets the status text and sends nothing. Otherwise it shows a
     * loading message, clears old rows and posts the id; the response either adds one row per
     * service or leaves a status message.
     */
    private void loadServices() {
        if (clinicId.trim().isEmpty()) {
            txtServicesStatus.setText("Clinic services are unavailable.");
            return;
        }

        txtServicesStatus.setVisibility(View.VISIBLE);
        txtServicesStatus.setText("Loading services...");
        // Clearing first stops a repeat load from appending a second copy of every row.
        servicesContainer.removeAllViews();

        StringRequest request = new StringRequest(
                Request.Method.POST,
                SERVICES_URL,
                response -> {
                    // The response can arrive after the fragment has left its activity;
                    // addServiceRow calls requireContext, which would throw then.
                    if (!isAdded()) return;
                    try {
                        JSONObject json = new JSONObject(response);
                        // Accepts the flag as the string or number 1 (optString turns 1 into "1")
                        // or as boolean true. A value of true fails the first test because
                        // optString gives "true", and optBoolean then matches it.
                        boolean success = "1".equals(json.optString("success", "0")) || json.optBoolean("success", false);
                        if (!success) {
                            // Shows the server's message when it sends one, else the generic text.
                            txtServicesStatus.setText(json.optString("message", "Unable to load services."));
                            return;
                        }

                        // A missing array and an empty array are treated alike; the status stays
                        // visible with the empty message.
                        JSONArray services = json.optJSONArray("services");
                        if (services == null || services.length() == 0) {
                            txtServicesStatus.setText("No services listed for this clinic yet.");
                            return;
                        }

                        // The status is hidden only once at least one service row is sure to be
                        // added.
                        txtServicesStatus.setVisibility(View.GONE);
                        for (int i = 0; i < services.length(); i++) {
                            // getJSONObject throws JSONException when an element isn't an object,
                            // which jumps to the catch below.
                            addServiceRow(services.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        txtServicesStatus.setText("Unable to read clinic services.");
                    }
                },
                error -> txtServicesStatus.setText("Unable to connect to clinic services.")
        ) {
            // Volley form-encodes this map as the POST body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("clinic_id", clinicId);
                return params;
            }
        };

        // Turning off the cache makes each visit fetch fresh data instead of reusing an earlier
        // response.
        request.setShouldCache(false);
        ApiConfig.requestQueue(requireContext()).add(request);
    }

    /**
     * Same request shape as loadServices. It also clears the cached reviews and hides the view-all
     * button, so nothing from an earlier load can be shown while the new one runs.
     */
    private void loadReviews() {
        if (clinicId.trim().isEmpty()) {
            txtReviewsStatus.setText("Clinic reviews are unavailable.");
            btnViewAllReviews.setVisibility(View.GONE);
            return;
        }

        txtReviewsStatus.setVisibility(View.VISIBLE);
        txtReviewsStatus.setText("Loading patient reviews...");
        reviewsContainer.removeAllViews();
        // The dialog returns early on an empty list, so clearing here also makes the button
        // useless until new data arrives.
        loadedReviews.clear();
        btnViewAllReviews.setVisibility(View.GONE);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                REVIEWS_URL,
                response -> {
                    if (!isAdded()) return;
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean success = "1".equals(json.optString("success", "0")) || json.optBoolean("success", false);
                        if (!success) {
                            txtReviewsStatus.setText(json.optString("message", "Unable to load reviews."));
                            return;
                        }

                        JSONArray reviews = json.optJSONArray("reviews");
                        if (reviews == null || reviews.length() == 0) {
                            txtReviewsStatus.setText("No patient reviews yet.");
                            return;
                        }

                        // If an element fails to parse, the catch skips renderReviewPreview, the
                        // button stays hidden and the partial list can't be opened.
                        loadedReviews.clear();
                        for (int i = 0; i < reviews.length(); i++) {
                            loadedReviews.add(reviews.getJSONObject(i));
                        }

                        // Reached only with at least one review, so the preview never sees an
                        // empty list.
                        renderReviewPreview();
                    } catch (JSONException e) {
                        txtReviewsStatus.setText("Unable to read clinic reviews.");
                    }
                },
                error -> {
                    // Unlike success, an error does no parsing, but it still writes to a view, so
                    // it is skipped once the fragment has been detached.
                    if (isAdded()) {
                        txtReviewsStatus.setText("Unable to connect to clinic reviews.");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("clinic_id", clinicId);
                return params;
            }
        };

        request.setShouldCache(false);
        ApiConfig.requestQueue(requireContext()).add(request);
    }

    /**
     * Rebuilds the inline section from loadedReviews: compact cards for the first entries, then
     * the status text and the button state.
     */
    private void renderReviewPreview() {
        reviewsContainer.removeAllViews();

        // Example: 1 loaded review gives previewCount 1; 9 loaded reviews give 2.
        int previewCount = Math.min(REVIEW_PREVIEW_LIMIT, loadedReviews.size());
        for (int i = 0; i < previewCount; i++) {
            reviewsContainer.addView(createReviewCard(loadedReviews.get(i), true));
        }

        // With 1 review the status reads "1 patient review", with 2 it reads "2 patient reviews".
        // A count of 0 never gets here, because loadReviews returns first.
        if (loadedReviews.size() <= REVIEW_PREVIEW_LIMIT) {
            txtReviewsStatus.setText(loadedReviews.size() == 1
                    ? "1 patient review"
                    : loadedReviews.size() + " patient reviews");
            btnViewAllReviews.setVisibility(View.GONE);
            return;
        }

        // Example: 7 loaded reviews give "Showing the latest 2 of 7 reviews" and a "View all 7
        // reviews" button.
        txtReviewsStatus.setText("Showing the latest " + previewCount + " of "
                + loadedReviews.size() + " reviews");
        btnViewAllReviews.setText("View all " + loadedReviews.size() + " reviews");
        btnViewAllReviews.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the dialog layout in code: a title, a rating summary, a scrolling list with every
     * loaded review in full, and a footnote. It does nothing when detached or before any reviews
     * have loaded.
     */
    private void showAllReviewsDialog() {
        if (!isAdded() || loadedReviews.isEmpty()) return;

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(18), dp(20), dp(18));

        TextView title = new TextView(requireContext());
        title.setText("Patient reviews");
        title.setTextColor(requireContext().getColor(R.color.text_primary));
        title.setTextSize(20f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        root.addView(title);

        TextView summary = new TextView(requireContext());
        // The argument totals are used when they report reviews. Otherwise the count of loaded
        // reviews is shown; for example, a reviewCount of 0 with 3 loaded gives "3 patient
        // reviews".
        if (reviewCount > 0) {
            summary.setText(String.format(Locale.getDefault(), "★ %.1f  •  %d review%s",
                    averageRating, reviewCount, reviewCount == 1 ? "" : "s"));
        } else {
            summary.setText(loadedReviews.size() + " patient review"
                    + (loadedReviews.size() == 1 ? "" : "s"));
        }
        summary.setTextColor(Color.parseColor("#F59E0B"));
        summary.setTextSize(14f);
        summary.setTypeface(summary.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams summaryParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryParams.setMargins(0, dp(5), 0, dp(13));
        summary.setLayoutParams(summaryParams);
        root.addView(summary);

        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setFillViewport(false);
        LinearLayout reviewsList = new LinearLayout(requireContext());
        reviewsList.setOrientation(LinearLayout.VERTICAL);
        // compact is false, so comments, service lines and replies show without line limits here.
        for (JSONObject review : loadedReviews) {
            reviewsList.addView(createReviewCard(review, false));
        }
        scrollView.addView(reviewsList);
        // With more than 3 reviews the list is capped at 470dp and scrolls; with 3 or fewer it
        // wraps its content.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                loadedReviews.size() > 3 ? dp(470) : ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scrollView);

        TextView note = new TextView(requireContext());
        note.setText("Clinic responses are shown directly under the review they belong to.");
        note.setTextColor(requireContext().getColor(R.color.text_secondary));
        note.setTextSize(11f);
        LinearLayout.LayoutParams noteParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        noteParams.setMargins(0, dp(4), 0, 0);
        note.setLayoutParams(noteParams);
        root.addView(note);

        // A null listener on the positive button just lets AlertDialog dismiss itself when it is
        // tapped.
        new AlertDialog.Builder(requireContext())
                .setView(root)
                .setPositiveButton("Close", null)
                .show();
    }

    /**
     * Builds one review card from the keys patient_name, review_date_label, rating,
     * review_comment, services, dentist_name and clinic_reply, each with a fallback. When compact
     * is true, the comment is cut to 3 lines, the service line to 1 and the reply to 2, each with
     * a trailing ellipsis.
     */
    private View createReviewCard(JSONObject review, boolean compact) {
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_surface_card);
        card.setPadding(dp(15), dp(13), dp(15), dp(13));

        LinearLayout.LayoutParams cardParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces stacked cards in both the preview and the dialog list.
        cardParams.setMargins(0, 0, 0, dp(11));
        card.setLayoutParams(cardParams);

        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.TOP);

        TextView txtPatient = new TextView(requireContext());
        txtPatient.setText(review.optString("patient_name", "Patient"));
        txtPatient.setTextColor(requireContext().getColor(R.color.text_primary));
        txtPatient.setTextSize(14f);
        txtPatient.setTypeface(txtPatient.getTypeface(), Typeface.BOLD);
        // Zero width with weight 1 lets the name take the leftover width, so the date keeps its
        // own width at the right edge.
        LinearLayout.LayoutParams patientParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        txtPatient.setLayoutParams(patientParams);
        header.addView(txtPatient);

        TextView txtDate = new TextView(requireContext());
        txtDate.setText(review.optString("review_date_label", ""));
        txtDate.setTextColor(requireContext().getColor(R.color.text_secondary));
        txtDate.setTextSize(10f);
        header.addView(txtDate);
        card.addView(header);

        TextView txtStars = new TextView(requireContext());
        // A missing or non-numeric rating becomes 0, which shows five empty stars.
        txtStars.setText(ratingStars(review.optInt("rating", 0)));
        txtStars.setTextColor(Color.parseColor("#F59E0B"));
        txtStars.setTextSize(16f);
        LinearLayout.LayoutParams starsParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        starsParams.setMargins(0, dp(4), 0, 0);
        txtStars.setLayoutParams(starsParams);
        card.addView(txtStars);

        // A comment that is empty after trimming shows a placeholder in the secondary colour
        // instead of a blank line.
        String comment = review.optString("review_comment", "").trim();
        TextView txtComment = new TextView(requireContext());
        txtComment.setText(comment.isEmpty() ? "No written feedback." : comment);
        txtComment.setTextColor(comment.isEmpty()
                ? requireContext().getColor(R.color.text_secondary)
                : requireContext().getColor(R.color.text_primary));
        txtComment.setTextSize(13f);
        txtComment.setLineSpacing(0f, 1.08f);
        if (compact) {
            txtComment.setMaxLines(3);
            txtComment.setEllipsize(TextUtils.TruncateAt.END);
        }
        LinearLayout.LayoutParams commentParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        commentParams.setMargins(0, dp(8), 0, 0);
        txtComment.setLayoutParams(commentParams);
        card.addView(txtComment);

        // The defaults apply only when a key is absent; a present but empty value shows as an
        // empty side of the separator.
        String services = review.optString("services", "Dental service").trim();
        String dentistName = review.optString("dentist_name", "Dentist").trim();
        TextView txtMeta = new TextView(requireContext());
        txtMeta.setText(services + "  •  " + dentistName);
        txtMeta.setTextColor(requireContext().getColor(R.color.text_secondary));
        txtMeta.setTextSize(10f);
        if (compact) {
            txtMeta.setMaxLines(1);
            txtMeta.setEllipsize(TextUtils.TruncateAt.END);
        }
        LinearLayout.LayoutParams metaParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        metaParams.setMargins(0, dp(7), 0, 0);
        txtMeta.setLayoutParams(metaParams);
        card.addView(txtMeta);

        // The reply box is added only for a reply that is non-empty after trimming, and it is
        // titled with the clinic name from the arguments.
        String reply = review.optString("clinic_reply", "").trim();
        if (!reply.isEmpty()) {
            LinearLayout replyBox = new LinearLayout(requireContext());
            replyBox.setOrientation(LinearLayout.VERTICAL);
            replyBox.setPadding(dp(11), dp(9), dp(11), dp(9));
            // A new drawable for each card gives a light fill, 10dp corners and a 1dp border.
            GradientDrawable replyBackground = new GradientDrawable();
            replyBackground.setColor(Color.parseColor("#EEF8FB"));
            replyBackground.setCornerRadius(dp(10));
            replyBackground.setStroke(dp(1), Color.parseColor("#CBE8F2"));
            replyBox.setBackground(replyBackground);
            LinearLayout.LayoutParams replyBoxParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            replyBoxParams.setMargins(0, dp(10), 0, 0);
            replyBox.setLayoutParams(replyBoxParams);

            TextView replyTitle = new TextView(requireContext());
            replyTitle.setText("Response from " + clinicName);
            replyTitle.setTextColor(requireContext().getColor(R.color.primary_blue_dark));
            replyTitle.setTextSize(11f);
            replyTitle.setTypeface(replyTitle.getTypeface(), Typeface.BOLD);
            replyBox.addView(replyTitle);

            TextView replyText = new TextView(requireContext());
            replyText.setText(reply);
            replyText.setTextColor(requireContext().getColor(R.color.text_primary));
            replyText.setTextSize(12f);
            if (compact) {
                replyText.setMaxLines(2);
                replyText.setEllipsize(TextUtils.TruncateAt.END);
            }
            LinearLayout.LayoutParams replyTextParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            replyTextParams.setMargins(0, dp(4), 0, 0);
            replyText.setLayoutParams(replyTextParams);
            replyBox.addView(replyText);
            card.addView(replyBox);
        }

        return card;
    }

    /**
     * Clamps the rating to 0..5, then writes one filled star per point and pads with empty stars
     * to five. Example: 3 gives "★★★☆☆", 7 gives five filled, and -2 gives five empty.
     */
    private String ratingStars(int rating) {
        int safeRating = Math.max(0, Math.min(5, rating));
        StringBuilder value = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            value.append(i <= safeRating ? '★' : '☆');
        }
        return value.toString();
    }

    /**
     * Builds one service card and appends it directly to servicesContainer. The card has a name
     * and price row, an optional description, a divider, an optional duration and specialization,
     * and an availability chip.
     */
    private void addServiceRow(JSONObject service) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_surface_card);
        row.setPadding(dp(15), dp(14), dp(15), dp(15));

        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, dp(12));
        row.setLayoutParams(rowParams);

        String serviceName = service.optString("service_name", "Dental service").trim();
        String serviceDescription = service.optString("service_description", "").trim();
        // The price text is used as sent; a missing price becomes "0.00".
        String priceLabel = service.optString("price", "0.00").trim();
        String requiredSpecialization = service.optString("required_specialization", "").trim();
        int durationMinutes = service.optInt("total_minutes", 0);
        int availableDentistCount = service.optInt("available_dentist_count", 0);
        // Either signal is enough. Example: is_available true with a count of 0 shows "Dentist
        // available", a count of 3 shows "3 dentists available", and a count of 1 also shows
        // "Dentist available".
        boolean bookingAvailable = service.optBoolean("is_available", false) || availableDentistCount > 0;

        LinearLayout titleRow = new LinearLayout(requireContext());
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleRow.setLayoutParams(titleRowParams);

        TextView txtService = new TextView(requireContext());
        // optString's fallback covers only a missing key; this test also covers a name that is
        // present but empty after trimming.
        txtService.setText(serviceName.isEmpty() ? "Dental service" : serviceName);
        txtService.setTextColor(requireContext().getColor(R.color.text_primary));
        txtService.setTextSize(15f);
        txtService.setTypeface(txtService.getTypeface(), Typeface.BOLD);
        txtService.setIncludeFontPadding(false);
        txtService.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        txtService.setLineSpacing(0f, 1.08f);
        // Zero width with weight 1 gives the name the leftover width, and the end margin keeps it
        // from touching the price.
        LinearLayout.LayoutParams serviceParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f);
        serviceParams.setMarginEnd(dp(14));
        txtService.setLayoutParams(serviceParams);
        titleRow.addView(txtService);

        TextView txtPrice = new TextView(requireContext());
        // Adds the peso sign unless the server already sent it: "150.00" becomes "₱150.00", while
        // "₱150.00" is left alone.
        txtPrice.setText(priceLabel.startsWith("₱") ? priceLabel : "₱" + priceLabel);
        txtPrice.setTextColor(requireContext().getColor(R.color.primary_blue));
        txtPrice.setTextSize(15f);
        txtPrice.setTypeface(txtPrice.getTypeface(), Typeface.BOLD);
        txtPrice.setIncludeFontPadding(false);
        txtPrice.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        titleRow.addView(txtPrice);
        row.addView(titleRow);

        if (!serviceDescription.isEmpty()) {
            TextView txtDescription = new TextView(requireContext());
            txtDescription.setText(serviceDescription);
            txtDescription.setTextColor(requireContext().getColor(R.color.text_secondary));
            txtDescription.setTextSize(13f);
            txtDescription.setIncludeFontPadding(false);
            txtDescription.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            txtDescription.setLineSpacing(0f, 1.12f);
            LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            descriptionParams.setMargins(0, dp(7), 0, 0);
            txtDescription.setLayoutParams(descriptionParams);
            row.addView(txtDescription);
        }

        // The divider is always added, even when neither the duration nor the specialization line
        // follows it.
        View divider = new View(requireContext());
        divider.setBackgroundColor(requireContext().getColor(R.color.divider));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1));
        dividerParams.setMargins(0, dp(11), 0, dp(10));
        divider.setLayoutParams(dividerParams);
        row.addView(divider);

        // A missing, non-numeric or zero duration leaves the line out.
        if (durationMinutes > 0) {
            TextView txtDuration = new TextView(requireContext());
            txtDuration.setText("Estimated time: " + durationMinutes + " minutes");
            txtDuration.setTextColor(requireContext().getColor(R.color.primary_blue_dark));
            txtDuration.setTextSize(12f);
            txtDuration.setTypeface(txtDuration.getTypeface(), Typeface.BOLD);
            txtDuration.setIncludeFontPadding(false);
            txtDuration.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.addView(txtDuration);
        }

        if (!requiredSpecialization.isEmpty()) {
            TextView txtRequirement = new TextView(requireContext());
            txtRequirement.setText(requiredSpecialization);
            txtRequirement.setTextColor(requireContext().getColor(R.color.text_secondary));
            txtRequirement.setTextSize(12f);
            txtRequirement.setIncludeFontPadding(false);
            txtRequirement.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams requirementParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            requirementParams.setMargins(0, dp(5), 0, 0);
            txtRequirement.setLayoutParams(requirementParams);
            row.addView(txtRequirement);
        }

        TextView txtAvailability = new TextView(requireContext());
        if (bookingAvailable) {
            if (availableDentistCount > 1) {
                txtAvailability.setText(availableDentistCount + " dentists available");
            } else {
                txtAvailability.setText("Dentist available");
            }
            txtAvailability.setTextColor(requireContext().getColor(R.color.success_green_dark));
            txtAvailability.setBackgroundResource(R.drawable.bg_success_chip);
        } else {
            txtAvailability.setText("No available dentist right now");
            txtAvailability.setTextColor(requireContext().getColor(R.color.error_red));
            txtAvailability.setBackgroundResource(R.drawable.bg_danger_soft);
        }
        txtAvailability.setTextSize(11f);
        txtAvailability.setIncludeFontPadding(false);
        txtAvailability.setGravity(Gravity.CENTER);
        txtAvailability.setTypeface(txtAvailability.getTypeface(), Typeface.BOLD);
        txtAvailability.setPadding(dp(9), dp(5), dp(9), dp(5));
        LinearLayout.LayoutParams availabilityParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        availabilityParams.setMargins(0, dp(9), 0, 0);
        txtAvailability.setLayoutParams(availabilityParams);
        row.addView(txtAvailability);

        servicesContainer.addView(row);
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding. Example: at density
     * 2.75, dp(15) is 41.25, which rounds to 41. getResources needs the fragment to be attached.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Refuses with a toast when there is no clinic id. Otherwise it forwards the id, name,
     * location, contact and health card details, but not the rating, distance or verification.
     */
    private void openBooking() {
        if (clinicId.trim().isEmpty()) {
            Toast.makeText(requireContext(), "Clinic information is incomplete", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("clinic_id", clinicId);
        bundle.putString("clinic_name", clinicName);
        bundle.putString("location", location);
        bundle.putString("clinic_contact_number", contactNumber);
        bundle.putString("accepted_healthcards_details", acceptedHealthcardsDetails);
        bundle.putInt("accepted_healthcard_count", acceptedHealthcardCount);

        Fragment bookingFragment = new bookingfrag();
        bookingFragment.setArguments(bundle);

        // Adding the transaction to the back stack lets the back key return to this details
        // screen.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragconts, bookingFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Looks the header up in the activity layout, so the text changes only when that view exists.
     * The null check covers layouts without it.
     */
    private void updateMainPageTitle(String title) {
        if (!isAdded()) return;
        TextView txtHeader = requireActivity().findViewById(R.id.textView20);
        if (txtHeader != null) txtHeader.setText(title);
    }
}
