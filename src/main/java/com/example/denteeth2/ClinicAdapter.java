/*
 * Binds a list of Clinic records to card views in a RecyclerView and turns the raw schedule,
 * healthcard, rating and distance values into display text. The clinic logo comes from embedded
 * base64 data when present; otherwise it is loaded from its URL through one Volley queue that
 * every adapter instance shares. Taps on the map button, the book button and the whole card are
 * passed to the listener along with the clinic at the holder's position at click time. The adapter
 * keeps the caller's list object rather than a copy, so changes the caller makes to it appear at
 * the next bind.
 */
package com.example.denteeth2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Locale;

public class ClinicAdapter extends RecyclerView.Adapter<ClinicAdapter.ClinicViewHolder> {

    // ── Callback interface ────────────────────────────────────────────────────
    public interface OnClinicActionListener {
        void onShowOnMap(Clinic clinic);
        void onBookClinic(Clinic clinic);
        void onClinicClick(Clinic clinic);
    }

    private final ArrayList<Clinic> clinicList;
    private final OnClinicActionListener listener;
    private static final String CLINIC_LOGO_REQUEST_TAG = "denteeth_clinic_logo";
    /**
     * Static, so every ClinicAdapter shares one queue. It stays null until the first URL-based
     * logo is bound.
     */
    private static RequestQueue clinicLogoRequestQueue;

    public ClinicAdapter(ArrayList<Clinic> clinicList, OnClinicActionListener listener) {
        this.clinicList = clinicList;
        this.listener   = listener;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two queues. Using the application
     * context keeps the long-lived static queue from holding on to an Activity.
     */
    private static synchronized RequestQueue getClinicLogoRequestQueue(View view) {
        if (clinicLogoRequestQueue == null) {
            clinicLogoRequestQueue = Volley.newRequestQueue(view.getContext().getApplicationContext());
        }
        return clinicLogoRequestQueue;
    }

    @NonNull
    @Override
    public ClinicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clinic_card, parent, false);
        return new ClinicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ClinicViewHolder holder, int position) {
        Clinic clinic = clinicList.get(position);

        // ── Basic info ────────────────────────────────────────────────────────
        holder.txtClinicName.setText(clinic.getClinicName());
        holder.txtClinicLocation.setText(clinic.getClinicLocation());
        holder.txtClinicContact.setText(clinic.getClinicContactNumber());

        // ── Clinic schedule ──────────────────────────────────────────────────
        String openDays = clinic.getOpenDaysSummary();
        String openHours = clinic.getOpenHoursSummary();
        // A null summary becomes an empty string and surrounding spaces are trimmed, so the empty
        // checks below cover null and blank input alike.
        String daysLine = openDays == null ? "" : openDays.trim();
        String hoursLine = openHours == null ? "" : openHours.trim();

        if (daysLine.isEmpty()) {
            daysLine = "Schedule not configured";
        }
        holder.txtClinicOpenDays.setText(daysLine);

        if (hoursLine.isEmpty()) {
            holder.txtClinicOpenHours.setText("Opening hours not configured");
        } else {
            // When the hours text repeats the days line as its prefix, the prefix is dropped. For
            // example, days "Mon - Fri" and hours "Mon - Fri: 9 AM - 5 PM" show as "9 AM - 5 PM".
            // Text containing ';' holds several segments and is left whole.
            String prefix = daysLine + ": ";
            if (hoursLine.startsWith(prefix) && hoursLine.indexOf(';') < 0) {
                hoursLine = hoursLine.substring(prefix.length());
            }
            // Each "; " separator starts a new line and each ", " becomes a bullet separator, so
            // "Mon: 9-5; Sat: 9-12" shows on two lines.
            holder.txtClinicOpenHours.setText(hoursLine.replace("; ", "\n").replace(", ", "  •  "));
        }

        // ── Clinic logo ───────────────────────────────────────────────────────
        holder.imgClinicLogo.setTag(null);
        holder.imgClinicLogo.setImageResource(
                R.drawable.clean_stethoscope_logo_with_gradient_background_removebg_preview);

        String logoBase64 = clinic.getClinicLogoBase64();
        if (logoBase64 != null && !logoBase64.trim().isEmpty()) {
            try {
                // Malformed base64 throws IllegalArgumentException, which is caught below. Bytes
                // that are not an image make decodeByteArray return null. In both cases the
                // default logo stays.
                byte[] bytes = Base64.decode(logoBase64, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp != null) {
                    holder.imgClinicLogo.setImageBitmap(bmp);
                }
            } catch (IllegalArgumentException ignored) {
                // Keep the default clinic logo when a record has malformed image data.
            }
        } else {
            // The URL is used only when no base64 logo is present.
            String logoUrl = clinic.getClinicLogoUrl();
            if (logoUrl != null && !logoUrl.trim().isEmpty()) {
                final String finalLogoUrl = logoUrl.trim();
                // The trimmed URL is stored as the tag. The callbacks apply their result only
                // while the holder still carries this exact URL.
                holder.imgClinicLogo.setTag(finalLogoUrl);

                // Decodes at most 600x600 with center-crop scaling. RGB_565 uses 2 bytes per pixel
                // instead of 4 and has no alpha. On error, the default logo is restored only if
                // the tag still matches.
                ImageRequest logoRequest = new ImageRequest(
                        finalLogoUrl,
                        bitmap -> {
                            Object currentTag = holder.imgClinicLogo.getTag();
                            if (currentTag != null && finalLogoUrl.equals(currentTag.toString())) {
                                holder.imgClinicLogo.setImageBitmap(bitmap);
                            }
                        },
                        600,
                        600,
                        ImageView.ScaleType.CENTER_CROP,
                        Bitmap.Config.RGB_565,
                        error -> {
                            Object currentTag = holder.imgClinicLogo.getTag();
                            if (currentTag != null && finalLogoUrl.equals(currentTag.toString())) {
                                holder.imgClinicLogo.setImageResource(
                                        R.drawable.clean_stethoscope_logo_with_gradient_background_removebg_preview);
                            }
                        }
                );
                logoRequest.setShouldCache(true);
                // The shared tag groups every logo request so they can be cancelled together by
                // tag.
                logoRequest.setTag(CLINIC_LOGO_REQUEST_TAG);
                getClinicLogoRequestQueue(holder.itemView).add(logoRequest);
            }
        }

        String acceptedHealthcards = clinic.getAcceptedHealthcardsSummary();
        if (acceptedHealthcards == null || acceptedHealthcards.trim().isEmpty()) {
            holder.txtAcceptedHealthcards.setText("No provider listed");
        } else {
            holder.txtAcceptedHealthcards.setText(formatHealthcardProviders(acceptedHealthcards));
        }

        // A null status shows as "Pending". A non-null blank status shows as an empty value after
        // the label.
        String verificationStatus = clinic.getVerificationStatus() == null
                ? "Pending"
                : clinic.getVerificationStatus().trim();
        holder.txtVerificationStatus.setText("Verification Status: " + verificationStatus);


        // ── Ratings ───────────────────────────────────────────────────────────
        if (clinic.getReviewCount() > 0) {
            holder.txtClinicRating.setText(String.format(Locale.getDefault(),
                    "★ %.1f  (%d review%s)",
                    clinic.getAverageRating(),
                    clinic.getReviewCount(),
                    clinic.getReviewCount() == 1 ? "" : "s"));
        } else {
            holder.txtClinicRating.setText("☆ No reviews yet");
        }

        // ── Distance ──────────────────────────────────────────────────────────
        if (clinic.getDistanceKm() > 0.01 && clinic.getDistanceKm() < Double.MAX_VALUE / 2) {
            holder.txtClinicDistance.setVisibility(View.VISIBLE);
            holder.txtClinicDistance.setText(String.format(Locale.getDefault(),
                    "%.1f km away", clinic.getDistanceKm()));
        } else {
            holder.txtClinicDistance.setVisibility(View.GONE);
        }

        // ── Buttons ───────────────────────────────────────────────────────────
        holder.btnClinicMap.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null)
                listener.onShowOnMap(clinicList.get(pos));
        });

        holder.btnClinicBook.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null)
                listener.onBookClinic(clinicList.get(pos));
        });

        // Whole card tap -> clinic details
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null)
                listener.onClinicClick(clinicList.get(pos));
        });
    }

    /**
     * Splits on commas along with any spaces around them, skips empty pieces, and puts each
     * provider on its own bulleted line. For example, "A, ,B" becomes "• A\n• B". Input that
     * leaves nothing, such as ", ,", returns the placeholder.
     */
    private String formatHealthcardProviders(String summary) {
        if (summary == null) {
            return "No provider listed";
        }

        String trimmed = summary.trim();
        if (trimmed.isEmpty()) {
            return "No provider listed";
        }

        String[] parts = trimmed.split("\\s*,\\s*");
        StringBuilder builder = new StringBuilder();

        for (String part : parts) {
            String provider = part == null ? "" : part.trim();
            if (provider.isEmpty()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append("\n");
            }

            builder.append("• ").append(provider);
        }

        return builder.length() == 0 ? "No provider listed" : builder.toString();
    }

    @Override public int getItemCount() { return clinicList.size(); }

    // ── ViewHolder ────────────────────────────────────────────────────────────
    public static class ClinicViewHolder extends RecyclerView.ViewHolder {
        ImageView    imgClinicLogo;
        TextView     txtClinicName, txtClinicLocation, txtClinicContact;
        TextView     txtClinicOpenDays, txtClinicOpenHours;
        TextView     txtAcceptedHealthcards, txtVerificationStatus;
        TextView     txtClinicRating, txtClinicDistance;
        MaterialButton btnClinicMap, btnClinicBook;

        /**
         * Looks up every child view once per holder, so binding does not repeat findViewById.
         */
        public ClinicViewHolder(@NonNull View v) {
            super(v);
            imgClinicLogo         = v.findViewById(R.id.imgClinicLogo);
            txtClinicName         = v.findViewById(R.id.txtClinicName);
            txtClinicLocation     = v.findViewById(R.id.txtClinicLocation);
            txtClinicContact      = v.findViewById(R.id.txtClinicContact);
            txtClinicOpenDays     = v.findViewById(R.id.txtClinicOpenDays);
            txtClinicOpenHours    = v.findViewById(R.id.txtClinicOpenHours);
            txtAcceptedHealthcards = v.findViewById(R.id.txtAcceptedHealthcards);
            txtVerificationStatus  = v.findViewById(R.id.txtVerificationStatus);
            txtClinicRating       = v.findViewById(R.id.txtClinicRating);
            txtClinicDistance     = v.findViewById(R.id.txtClinicDistance);
            btnClinicMap          = v.findViewById(R.id.btnClinicMap);
            btnClinicBook         = v.findViewById(R.id.btnClinicBook);
        }
    }
}
