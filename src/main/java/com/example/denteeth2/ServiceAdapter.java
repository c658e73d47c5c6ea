/*
 * Shows a list of ServiceModel rows as cards and tracks at most one selected service by its id.
 * onBindViewHolder works out whether a row is selectable from dentist availability and time fit.
 * It then sets the card color, the text colors, the duration or reason text and the accessibility
 * description. The click handler re-reads the model at the row's current position, updates
 * selectedServiceId and rebinds every row through notifyDataSetChanged. The selected id is the
 * shared state between binding and clicks, and callers can change it with setSelectedServiceId and
 * clearSelection. An empty string means nothing is selected.
 */
package com.example.denteeth2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {

    /**
     * The list is kept by reference; getItemCount and click lookups read it directly, so the owner
     * must call a notify method after changing it.
     */
    private final ArrayList<ServiceModel> serviceList;
    private final OnServiceClickListener listener;

    /**
     * Empty string marks no selection; setSelectedServiceId maps null to empty.
     */
    private String selectedServiceId = "";

    public interface OnServiceClickListener {
        void onServiceClick(ServiceModel service);
    }

    public ServiceAdapter(ArrayList<ServiceModel> serviceList, OnServiceClickListener listener) {
        this.serviceList = serviceList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the view itself;
        // ServiceViewHolder treats the root of item_service as a CardView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_service, parent, false);
        return new ServiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceViewHolder holder, int position) {
        ServiceModel service = serviceList.get(position);

        boolean hasDentist = service.hasAvailableDentist();
        boolean fitsSchedule = service.isTimeFitAvailable();
        // isTimeFitAvailable returns true while no time-fit result is set, so services that have
        // not been checked count as fitting.
        boolean isSelectable = hasDentist && fitsSchedule;
        // Highlighting also requires the row to be selectable, so a stored id whose service has
        // become unselectable is kept but not drawn as selected.
        boolean isSelected = isSelectable && service.getServiceId().equals(selectedServiceId);

        holder.txtServiceName.setText(service.getServiceName());
        holder.txtServiceDescription.setText(service.getServiceDescription());
        holder.txtServicePrice.setText("₱" + service.getPrice());

        // The duration line doubles as the reason text, and a missing dentist takes precedence: a
        // service with zero dentists and a failed time fit shows "No available dentist".
        if (!hasDentist) {
            holder.txtTotalDuration.setText("No available dentist");
        } else if (!fitsSchedule) {
            holder.txtTotalDuration.setText("Does not fit the selected date/time");
        } else {
            holder.txtTotalDuration.setText(
                    "Estimated time: " + service.getTotalMinutes() + " minutes"
            );
        }

        // Every text color is reset to its default on each bind because holders are recycled;
        // without this, a row once drawn red would keep red text after becoming selectable.
        holder.txtServiceName.setTextColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                R.color.text_primary
        ));

        holder.txtServiceDescription.setTextColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                R.color.text_secondary
        ));

        holder.txtServicePrice.setTextColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                R.color.primary_blue_dark
        ));

        holder.txtTotalDuration.setTextColor(ContextCompat.getColor(
                holder.itemView.getContext(),
                R.color.primary_blue_dark
        ));

        if (!isSelectable) {
            holder.cardService.setCardBackgroundColor(Color.parseColor("#FFCDD2"));

            holder.txtServiceName.setTextColor(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    android.R.color.holo_red_dark
            ));

            holder.txtServicePrice.setTextColor(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    android.R.color.holo_red_dark
            ));

            holder.txtTotalDuration.setTextColor(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    android.R.color.holo_red_dark
            ));

            // Unavailable rows are slightly faded; the other branches set alpha back to 1.0 for
            // the same recycling reason.
            holder.itemView.setAlpha(0.92f);

            // The spoken description carries the same reason that the duration line shows.
            holder.itemView.setContentDescription(
                    service.getServiceName()
                            + (!hasDentist ? ", no available dentist" : ", does not fit selected date or time")
            );

        } else if (isSelected) {
            holder.cardService.setCardBackgroundColor(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    R.color.primary_blue_light
            ));

            holder.itemView.setAlpha(1.0f);
            holder.itemView.setContentDescription(service.getServiceName() + ", selected");

        } else {
            holder.cardService.setCardBackgroundColor(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    R.color.surface
            ));

            holder.itemView.setAlpha(1.0f);
            holder.itemView.setContentDescription(service.getServiceName());
        }

        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time rather than taken from onBindViewHolder, since
            // items may have moved since binding; NO_POSITION means the row has no current adapter
            // position, so the click is ignored.
            int currentPosition = holder.getBindingAdapterPosition();

            if (currentPosition == RecyclerView.NO_POSITION) {
                return;
            }

            ServiceModel selectedService = serviceList.get(currentPosition);

            // A service without a dentist clears any selection, but the listener is still told
            // about the click and no toast is shown.
            if (!selectedService.hasAvailableDentist()) {
                selectedServiceId = "";
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onServiceClick(selectedService);
                }

                return;
            }

            // A schedule mismatch also clears the selection, but it shows a short toast and does
            // not call the listener.
            if (!selectedService.isTimeFitAvailable()) {
                selectedServiceId = "";
                notifyDataSetChanged();

                Toast.makeText(
                        holder.itemView.getContext(),
                        "This treatment does not fit the selected date/time.",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            // Storing the id rather than the position keeps the highlight on the same service if
            // the list is reordered; the full rebind returns the previously selected card to the
            // surface color.
            selectedServiceId = selectedService.getServiceId();
            notifyDataSetChanged();

            if (listener != null) {
                listener.onServiceClick(selectedService);
            }
        });
    }

    @Override
    public int getItemCount() {
        return serviceList.size();
    }

    public void clearSelection() {
        // Skips the full rebind when nothing is selected.
        if (selectedServiceId.isEmpty()) {
            return;
        }

        selectedServiceId = "";
        notifyDataSetChanged();
    }

    public String getSelectedServiceId() {
        return selectedServiceId;
    }

    public void setSelectedServiceId(String serviceId) {
        // Trims the id, so " s1 " matches a service whose id is "s1"; the method rebinds every row
        // even if the id is unchanged.
        selectedServiceId = serviceId == null ? "" : serviceId.trim();
        notifyDataSetChanged();
    }

    public static class ServiceViewHolder extends RecyclerView.ViewHolder {

        CardView cardService;
        TextView txtServiceName;
        TextView txtServiceDescription;
        TextView txtServicePrice;
        TextView txtTotalDuration;

        public ServiceViewHolder(@NonNull View itemView) {
            super(itemView);

            // The item layout's root must be a CardView, or this cast throws ClassCastException.
            cardService = (CardView) itemView;
            txtServiceName = itemView.findViewById(R.id.txtServiceName);
            txtServiceDescription = itemView.findViewById(R.id.txtServiceDescription);
            txtServicePrice = itemView.findViewById(R.id.txtServicePrice);
            txtTotalDuration = itemView.findViewById(R.id.txtTotalDuration);
        }
    }
}
