/*
 * Renders a grid of BookingCalendarDay cells in a RecyclerView. setDays replaces the list and
 * setSelectedDate stores a date string that is compared against each day's dateValue; both trigger
 * a full rebind. Each bind first resets the recycled TextView, hides placeholders, and then builds
 * a rounded GradientDrawable whose colours come from the first state that matches in a fixed
 * priority order. Clicking any non-placeholder cell, including past, closed or fully booked days,
 * reports that day to the listener, which decides what may be chosen.
 */
package com.example.denteeth2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class BookingCalendarAdapter extends RecyclerView.Adapter<BookingCalendarAdapter.DayViewHolder> {
    public interface OnDayClickListener {
        void onDayClick(BookingCalendarDay day);
    }

    /**
     * Holds the adapter's own copy, so later changes to the caller's list do not reach the grid
     * until setDays is called again.
     */
    private final List<BookingCalendarDay> days = new ArrayList<>();
    private final OnDayClickListener listener;
    /**
     * An empty string means nothing is selected. Selection matches with exact string equality, so
     * it must use the same format as getDateValue.
     */
    private String selectedDate = "";

    public BookingCalendarAdapter(OnDayClickListener listener) {
        this.listener = listener;
    }

    public void setDays(List<BookingCalendarDay> newDays) {
        days.clear();
        if (newDays != null) days.addAll(newDays);
        notifyDataSetChanged();
    }

    public void setSelectedDate(String date) {
        // Placeholder days also have an empty dateValue, but they return before the selection
        // check, so an empty selection never highlights them.
        selectedDate = date == null ? "" : date;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_booking_calendar_day, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        BookingCalendarDay day = days.get(position);

        // Holders are recycled, so every property set below is reset first. Otherwise a cell last
        // used as a placeholder would stay invisible, or keep a previous day's click listener.
        holder.txtDay.setVisibility(View.VISIBLE);
        holder.txtDay.setText("");
        holder.txtDay.setBackground(null);
        holder.txtDay.setOnClickListener(null);
        holder.txtDay.setAlpha(1f);
        holder.txtDay.setEnabled(true);

        if (day.isPlaceholder()) {
            // INVISIBLE rather than GONE keeps the cell's space, so leading placeholders still
            // push the first real day into its column.
            holder.txtDay.setVisibility(View.INVISIBLE);
            return;
        }

        holder.txtDay.setText(String.valueOf(day.getDayNumber()));
        holder.txtDay.setContentDescription(day.getDateValue());

        boolean selected = day.getDateValue() != null && day.getDateValue().equals(selectedDate);
        int fillColor;
        int strokeColor;
        int textColor;

        // Priority is past, fully booked, closed, has appointments, selected, then default. A
        // selected past, full or closed day therefore shows no selection. On a day with
        // appointments, selection changes only the stroke.
        if (day.isPastDate()) {
            fillColor = Color.parseColor("#ECEFF1");
            strokeColor = Color.parseColor("#CFD8DC");
            textColor = Color.parseColor("#90A4AE");
        } else if (day.isFullyBooked()) {
            fillColor = Color.parseColor("#D32F2F");
            strokeColor = Color.parseColor("#B71C1C");
            textColor = Color.WHITE;
        } else if (day.isClinicClosed()) {
            fillColor = Color.parseColor("#ECEFF1");
            strokeColor = Color.parseColor("#CFD8DC");
            textColor = Color.parseColor("#90A4AE");
        } else if (day.hasAppointments()) {
            fillColor = Color.parseColor("#2E7D32");
            strokeColor = Color.parseColor(selected ? "#1565C0" : "#1B5E20");
            textColor = Color.WHITE;
        } else if (selected) {
            fillColor = Color.parseColor("#1565C0");
            strokeColor = Color.parseColor("#0D47A1");
            textColor = Color.WHITE;
        } else {
            fillColor = Color.WHITE;
            strokeColor = Color.parseColor("#CFD8DC");
            textColor = Color.parseColor("#263238");
        }

        // A new drawable is built for each bind, so cells never share one mutable background.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        // dpToPx scales by screen density and rounds: 10 dp at density 2.0 gives 20 px, and 1 dp
        // at density 2.625 rounds to 3 px.
        drawable.setCornerRadius(dpToPx(holder.itemView, 10));
        drawable.setStroke(dpToPx(holder.itemView, 1), strokeColor);

        holder.txtDay.setBackground(drawable);
        holder.txtDay.setTextColor(textColor);

        holder.txtDay.setOnClickListener(v -> {
            // A null listener is allowed and turns clicks into no-ops.
            if (listener != null) listener.onDayClick(day);
        });
    }

    private int dpToPx(@NonNull View view, int dp) {
        float density = view.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDay;

        DayViewHolder(@NonNull View itemView) {
            super(itemView);
            txtDay = itemView.findViewById(R.id.txtCalendarDay);
        }
    }
}
