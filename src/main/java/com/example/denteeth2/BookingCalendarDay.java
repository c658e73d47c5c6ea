/*
 * Immutable value for one calendar cell: its day number, its date string, its state flags and the
 * slots already booked on that date. Each slot holds a start time, a duration and optional dentist
 * details. The constructor copies the slot list, so hasAppointments and getBookedSlots reflect the
 * list as it was at construction. placeholder() builds the blank cell that the adapter hides.
 */
package com.example.denteeth2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookingCalendarDay {
    public static class BookedSlot {
        private final String startTime;
        private final int durationMinutes;
        private final String dentistId;
        private final String dentistName;

        public BookedSlot(String startTime, int durationMinutes, String dentistId, String dentistName) {
            // Null strings become empty, so the getters never return null.
            this.startTime = startTime == null ? "" : startTime;
            // The duration is at least one minute, so 0 or a negative value is stored as 1.
            this.durationMinutes = Math.max(1, durationMinutes);
            this.dentistId = dentistId == null ? "" : dentistId.trim();
            this.dentistName = dentistName == null ? "" : dentistName.trim();
        }

        /**
         * Leaves both dentist fields empty, for slots with no assigned dentist.
         */
        public BookedSlot(String startTime, int durationMinutes) {
            this(startTime, durationMinutes, "", "");
        }

        public String getStartTime() { return startTime; }
        public int getDurationMinutes() { return durationMinutes; }
        public String getDentistId() { return dentistId; }
        public String getDentistName() { return dentistName; }
    }

    private final int dayNumber;
    private final String dateValue;
    private final boolean placeholder;
    private final boolean fullyBooked;
    private final boolean clinicClosed;
    private final boolean pastDate;
    private final List<BookedSlot> bookedSlots;

    public BookingCalendarDay(int dayNumber, String dateValue, boolean placeholder,
                              boolean fullyBooked, boolean clinicClosed, boolean pastDate,
                              List<BookedSlot> bookedSlots) {
        this.dayNumber = dayNumber;
        this.dateValue = dateValue;
        this.placeholder = placeholder;
        this.fullyBooked = fullyBooked;
        this.clinicClosed = clinicClosed;
        this.pastDate = pastDate;
        // The copy keeps later changes to the caller's list out of this day. The unmodifiable
        // wrapper makes add or remove through getBookedSlots throw UnsupportedOperationException.
        this.bookedSlots = bookedSlots == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(bookedSlots));
    }

    /**
     * Uses day 0, an empty date and all flags false. Only isPlaceholder distinguishes it.
     */
    public static BookingCalendarDay placeholder() {
        return new BookingCalendarDay(0, "", true, false, false, false, Collections.emptyList());
    }

    public int getDayNumber() { return dayNumber; }
    public String getDateValue() { return dateValue; }
    public boolean isPlaceholder() { return placeholder; }
    public boolean isFullyBooked() { return fullyBooked; }
    public boolean isClinicClosed() { return clinicClosed; }
    public boolean isPastDate() { return pastDate; }
    /**
     * True whenever at least one slot exists, independent of the fullyBooked flag.
     */
    public boolean hasAppointments() { return !bookedSlots.isEmpty(); }
    public List<BookedSlot> getBookedSlots() { return bookedSlots; }
}
