/*
 * Robolectric tests drive booking, the home appointment card, the outcome screen and the history
 * tab against one in-process Store shared by the whole class. The backend starts once, and before
 * each test every appointment whose id is above 3 is deleted, so each test begins from the seeded
 * rows. A test inserts or edits rows directly under synchronized (store), signs a patient in, and
 * moves through fragments in the activity's fragconts container. It then idles the main looper or
 * passes a condition to TestBackend.waitFor before it asserts on views or on rows. The helpers at
 * the end find views by searching the laid-out view tree, so they only see rows and cells that are
 * currently attached.
 */
package com.example.denteeth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Store;

/**
 * Booking (bookingfrag), the home appointment card, the outcome screen and the history tab.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    /**
     * Shared by every test and by the running app; the tests make their direct row changes inside
     * synchronized (store) blocks.
     */
    private static Store store;
    // First Monday of next month: clinic 1 is open (09:00-17:00) and it is always in the future.
    private final LocalDate monday = LocalDate.now().plusMonths(1).with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY));

    /**
     * Runs once per class, so all tests share one backend and one store reference.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        store = TestBackend.start().store;
    }

    @Before
    public void keepOnlySeededAppointments() {
        synchronized (store) {
            // Rows added by earlier tests have ids above 3 and are dropped here, so they cannot
            // change this test's availability checks or appointment counts.
            store.table("appointments").removeIf(a -> a.get("appointment_id").getAsInt() > 3);
        }
    }

    @Test
    public void bookingFollowsAvailabilityAndHomeShowsThePendingAppointment() {
        // Dr. Reyes is busy all morning.
        appointment(2, 1, 1, monday, "09:00:00", "12:00:00", "confirmed");
        // Patient 1 already has two seeded appointments, which is why the save below is expected
        // to raise the count to 3.
        Mainview main = signedIn("1");
        View screen = openBooking(main);

        clickService(screen, "Dental Cleaning");
        TestBackend.waitFor("eligible dentists", () -> screen.findViewById(R.id.inputPreferredDentist).isEnabled());
        chooseDentist(screen, "Dr. Jose Reyes");
        assertEquals("Preferred dentist: Dr. Jose Reyes", text(screen, R.id.txtSummaryDentist));
        // showNextMonthDay presses next-month once, which is enough because monday always falls in
        // the next calendar month.
        showNextMonthDay(screen, monday, Color.parseColor("#2E7D32"));
        dayCell(screen, monday).performClick();
        // The day has a booking, so tapping it opens the booked-schedule dialog; that dialog is
        // dismissed before the form is checked.
        ShadowDialog.getLatestDialog().dismiss();
        // Dr. Reyes is booked 09:00-12:00, so the morning is refused while the afternoon stays
        // enabled.
        TestBackend.waitFor("AM refused", () -> !screen.findViewById(R.id.btnPreferenceAM).isEnabled());
        assertTrue(screen.findViewById(R.id.btnPreferencePM).isEnabled());
        assertEquals("Date: " + monday, text(screen, R.id.txtSummaryDate));

        ((EditText) screen.findViewById(R.id.inputBookingNotes)).setText("Sensitive left molar");
        screen.findViewById(R.id.btnSaveAppointment).performClick();
        // A count of 3 means exactly one row was created; get(2) below relies on where returning
        // rows in insertion order.
        TestBackend.waitFor("saved appointment", () -> patientAppointments("1").size() == 3);
        JsonObject saved = patientAppointments("1").get(2);
        assertEquals("pending", Store.text(saved, "status"));
        assertEquals("1", Store.text(saved, "dentist_id"));
        // The booking starts at 12:00, the first free time once the busy morning ends, and it ends
        // one hour later.
        assertEquals("12:00:00", Store.text(saved, "appointment_time"));
        assertEquals("13:00:00", Store.text(saved, "appointment_end_time"));
        assertEquals("Sensitive left molar", Store.text(saved, "patient_notes"));

        // The card is read only after the time text appears, so the assertions check data reloaded
        // from the server, not a half-filled card.
        TestBackend.waitFor("home card with server data", () -> current(main) instanceof Homefrag
                && homeCard(main).contains("Time: 12:00 PM - 1:00 PM"));
        String card = homeCard(main);
        assertTrue(card, card.contains("Clinic: Bright Smile Dental Clinic") && card.contains("Status: Pending")
                && card.contains("Dentist: Jose Reyes") && card.contains("Service: Dental Cleaning"));
        // textView20 is the activity's title text, which the home screen sets to "Appointment"
        // once a card is showing.
        assertEquals("Appointment", text(main.getWindow().getDecorView(), R.id.textView20));
    }

    @Test
    public void saveWithoutDateOrTreatmentShowsTheMessageAndSendsNothing() {
        Mainview main = signedIn("1");
        View screen = openBooking(main);

        // With nothing chosen, the date check fires first; the treatment message appears only
        // after a date is picked.
        screen.findViewById(R.id.btnSaveAppointment).performClick();
        assertEquals("Please select a date", ShadowToast.getTextOfLatestToast());
        showNextMonthDay(screen, monday, Color.WHITE);
        dayCell(screen, monday).performClick();
        screen.findViewById(R.id.btnSaveAppointment).performClick();
        assertEquals("Please select a treatment", ShadowToast.getTextOfLatestToast());
        // Half a second of looper time would let any request that was started run; the count must
        // still be the seeded 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, patientAppointments("1").size());
    }

    @Test
    public void calendarMarksClosedAndFullyBookedDays() {
        // Every General Dentistry dentist of clinic 1 is booked the whole Monday.
        for (JsonObject dentist : store.where("dentists", "clinic_id", "1")) {
            if (Store.text(dentist, "specialization").equals("General Dentistry")) {
                appointment(2, dentist.get("dentist_id").getAsInt(), 1, monday, "09:00:00", "17:00:00", "pending");
            }
        }
        Mainview main = signedIn("1");
        View screen = openBooking(main);
        clickService(screen, "Dental Cleaning");
        TestBackend.waitFor("eligible dentists", () -> screen.findViewById(R.id.inputPreferredDentist).isEnabled());

        // Cleaning then fits nowhere that Monday: the day is red and not selectable.
        showNextMonthDay(screen, monday, Color.parseColor("#D32F2F"));
        dayCell(screen, monday).performClick();
        // The summary keeps its empty "Date:" label, which shows that the tap on a full day did
        // not select it.
        assertEquals("Date:", text(screen, R.id.txtSummaryDate));
        // Sundays are not in the clinic's schedule.
        dayCell(screen, monday.minusDays(1).getMonth() == monday.getMonth() ? monday.minusDays(1) : monday.plusDays(6))
                .performClick();
        assertEquals("Clinic is closed on this day", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dayWithBookingsShowsTheBookedSlots() {
        // This is a 40-minute booking (10:00 to 10:40) by dentist 2 for service 3, made by another
        // patient.
        appointment(2, 2, 3, monday, "10:00:00", "10:40:00", "confirmed");
        Mainview main = signedIn("1");
        View screen = openBooking(main);

        showNextMonthDay(screen, monday, Color.parseColor("#2E7D32"));
        dayCell(screen, monday).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView());
        // The dialog must name the dentist and show the 40-minute length worked out from the start
        // and end times.
        assertTrue(shown, shown.contains("Booked schedule") && shown.contains("1 occupied appointment")
                && shown.contains("Booked • Dr. Ana Cruz") && shown.contains("40 min"));
        // The dialog only reports the bookings; the day is still selected behind it.
        assertEquals("Date: " + monday, text(screen, R.id.txtSummaryDate));
    }

    @Test
    public void homeCardShowsTheActiveAppointmentAndFollowsItsStatus() {
        // The returned row is changed in place later on, so the test relies on insert handing back
        // the object the store holds.
        JsonObject appointment = appointment(1, 1, 1, monday, "09:00:00", "10:00:00", "pending");
        Mainview main = signedIn("1");
        TestBackend.waitFor("home card", () -> homeCard(main).contains("Status: Pending"));
        View card = cardView(main);
        assertTrue(homeCard(main).contains("Date: " + monday) && homeCard(main).contains("Time: 9:00 AM - 10:00 AM"));
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnMessageDentist).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnCancelAppointment).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.btnRescheduleAppointment).getVisibility());

        // The clinic accepts it: the next poll shows it, and an accepted appointment can't be cancelled.
        synchronized (store) {
            appointment.addProperty("status", "accepted");
        }
        // Advancing the main looper by five seconds lets the home screen's next poll run and pick
        // up the new status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestBackend.waitFor("polled status", () -> homeCard(main).contains("Status: Accepted"));
        // Once the status is accepted, the cancel button is hidden while messaging stays
        // available.
        assertEquals(View.GONE, cardView(main).findViewById(R.id.btnCancelAppointment).getVisibility());
        assertEquals(View.VISIBLE, cardView(main).findViewById(R.id.btnMessageDentist).getVisibility());
    }

    @Test
    public void messageFromCardOpensTheChatOfTheDentistsRoom() {
        appointment(1, 1, 1, monday, "09:00:00", "10:00:00", "confirmed");
        Mainview main = signedIn("1");
        TestBackend.waitFor("home card", () -> homeCard(main).contains("Status: Confirmed"));
        cardView(main).findViewById(R.id.btnMessageDentist).performClick();
        TestBackend.waitFor("chat", () -> current(main) instanceof chatfrag);
        // This looks up patient 1's conversation with dentist 1, which is the room the chat screen
        // is expected to open.
        JsonObject room = store.select("conversations", c -> "1".equals(Store.text(c, "patient_id"))
                && "DENTIST".equals(Store.text(c, "participant_type")) && "1".equals(Store.text(c, "participant_id"))).get(0);
        assertEquals(Store.text(room, "conversation_id"), ((chatfrag) current(main)).roomId);
    }

    @Test
    public void cancelFromCardNeedsAReasonThenShowsTheOutcomeAndHistory() {
        JsonObject appointment = appointment(1, 1, 1, monday, "09:00:00", "10:00:00", "pending");
        Mainview main = signedIn("1");
        TestBackend.waitFor("home card", () -> homeCard(main).contains("Status: Pending"));
        cardView(main).findViewById(R.id.btnCancelAppointment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // Choosing "Other" without typing a reason must raise a field error and keep the dialog
        // open.
        radio(dialog, "Other").setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EditText other = find(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals("Please enter your reason", String.valueOf(other.getError()));
        assertTrue(dialog.isShowing());
        // After half a second of looper time the row is still pending, so the refused attempt sent
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("pending", Store.text(appointment, "status"));

        // The same dialog is reused; picking a preset reason passes the check and sends the
        // cancellation.
        radio(dialog, "Not feeling well").setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("cancelled", () -> "cancelled".equals(Store.text(appointment, "status")));
        assertEquals("Not feeling well", Store.text(appointment, "cancellation_reason"));
        // The store records who cancelled and why, alongside the new status.
        assertEquals("patient", Store.text(appointment, "canceled_by"));

        TestBackend.waitFor("outcome screen", () -> current(main) instanceof AppointmentStatusFragment);
        View outcome = current(main).requireView();
        assertEquals("CANCELLED", text(outcome, R.id.txtAppointmentResultStatus));
        assertEquals("Reason: Not feeling well", text(outcome, R.id.txtAppointmentResultReason));
        // The outcome screen swaps the activity title to "Appointment Update".
        assertEquals("Appointment Update", text(main.getWindow().getDecorView(), R.id.textView20));

        // The history button on the outcome screen leads to the history tab with its own title.
        outcome.findViewById(R.id.btnAppointmentResultHistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof AppointmentHistoryFragment);
        assertEquals("Appointment History", text(main.getWindow().getDecorView(), R.id.textView20));
    }

    @Test
    public void rescheduleFromCardKeepsTreatmentAndMovesTheDate() {
        JsonObject appointment = appointment(1, 1, 1, monday, "09:00:00", "10:00:00", "pending");
        LocalDate tuesday = monday.plusDays(1);
        // On Wednesday both dentists for cleaning are free only from 11:30 to 12:30: the hour of
        // cleaning fits neither the morning nor the afternoon.
        LocalDate wednesday = monday.plusDays(2);
        // Dentists 1 and 5 are the ones the test treats as doing cleaning. Each is left free only
        // from 11:30 to 12:30, and the one-hour cleaning fits neither period that day.
        for (int dentist : new int[]{1, 5}) {
            appointment(2, dentist, 1, wednesday, "09:00:00", "11:30:00", "confirmed");
            appointment(2, dentist, 1, wednesday, "12:30:00", "17:00:00", "confirmed");
        }
        Mainview main = signedIn("1");
        TestBackend.waitFor("home card", () -> homeCard(main).contains("Status: Pending"));
        cardView(main).findViewById(R.id.btnRescheduleAppointment).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = current(main).requireView();
        assertTrue(current(main) instanceof bookingfrag);
        assertEquals("Reschedule appointment", text(main.getWindow().getDecorView(), R.id.textView20));
        // When rescheduling, the treatment picker is hidden and the current dentist and treatment
        // are loaded from the appointment.
        assertEquals(View.GONE, screen.findViewById(R.id.cardTreatmentSelection).getVisibility());
        TestBackend.waitFor("current dentist kept", () -> text(screen, R.id.txtSummaryDentist).equals("Preferred dentist: Dr. Jose Reyes")
                && text(screen, R.id.txtSummaryTreatment).startsWith("Treatment: Dental Cleaning"));
        showNextMonthDay(screen, tuesday, Color.WHITE);
        // Wednesday is tapped first so its availability replies arrive while Tuesday is still to
        // come; the dialog it opens is dismissed.
        dayCell(screen, wednesday).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // This waits one second of wall time with no condition, so Wednesday's replies have
        // arrived before the treatment summary is checked.
        long settled = System.currentTimeMillis() + 1000;
        TestBackend.waitFor("Wednesday's replies", () -> System.currentTimeMillis() > settled);
        // A day that fits no period must not clear the kept treatment.
        assertTrue(text(screen, R.id.txtSummaryTreatment).startsWith("Treatment: Dental Cleaning"));
        dayCell(screen, tuesday).performClick();
        TestBackend.waitFor("periods loaded", () -> screen.findViewById(R.id.btnPreferencePM).isEnabled());
        screen.findViewById(R.id.btnPreferencePM).performClick();
        assertEquals("Preferred time: Afternoon (PM)", text(screen, R.id.txtSummaryTime));
        screen.findViewById(R.id.btnSaveAppointment).performClick();

        // The existing row is moved rather than a new one created; its date, start, period and
        // service are checked on the same object.
        TestBackend.waitFor("rescheduled", () -> tuesday.toString().equals(Store.text(appointment, "appointment_date")));
        // With the PM period chosen, the start becomes 12:00.
        assertEquals("12:00:00", Store.text(appointment, "appointment_time"));
        assertEquals("PM", Store.text(appointment, "time_preference"));
        assertEquals("1", Store.text(appointment, "service_id"));
        TestBackend.waitFor("card with the new date", () -> current(main) instanceof Homefrag
                && homeCard(main).contains("Date: " + tuesday) && homeCard(main).contains("12:00 PM"));
    }

    @Test
    public void leavingBookingBeforeItsRepliesIsQuiet() {
        Mainview main = signedIn("1");
        View screen = openBooking(main);
        clickService(screen, "Dental Cleaning");
        showNextMonthDay(screen, monday, Color.WHITE);
        // The supplier is taken before the first request is sent, and the test reuses it for each
        // later wait.
        BooleanSupplier replied = TestBackend.repliesArrived();
        dayCell(screen, monday).performClick();
        // Leaving the screen while replies are still pending must not break anything when they
        // arrive.
        main.getSupportFragmentManager().popBackStack();
        TestBackend.waitFor("the availability replies", replied);

        View again = openBooking(main);
        clickService(again, "Dental Cleaning");
        showNextMonthDay(again, monday, Color.WHITE);
        dayCell(again, monday).performClick();
        TestBackend.waitFor("periods loaded", replied);
        // This save is sent and then the screen is left at once; the row must still be created and
        // home must be shown afterwards.
        again.findViewById(R.id.btnSaveAppointment).performClick();
        main.getSupportFragmentManager().popBackStack();
        TestBackend.waitFor("the save reply", replied);
        assertEquals(3, patientAppointments("1").size());
        assertTrue(current(main) instanceof Homefrag);
    }

    @Test
    public void dateTapsStartNoMoreRequestThreads() {
        View screen = openBooking(signedIn("1"));
        clickService(screen, "Dental Cleaning");
        showNextMonthDay(screen, monday, Color.WHITE);
        BooleanSupplier replied = TestBackend.repliesArrived();
        long threads = 0;
        // The thread count is sampled after the first date's replies; the second and third taps
        // must not raise it.
        for (int round = 0; round < 3; round++) {
            dayCell(screen, monday.plusDays(round)).performClick();
            TestBackend.waitFor("periods", replied);
            if (round == 0) threads = TestBackend.requestThreads();
        }
        assertEquals(threads, TestBackend.requestThreads());
    }

    @Test
    public void finishedAppointmentOpensOutcomeScreenWhoseHomeButtonReturnsHome() {
        JsonObject appointment = appointment(1, 1, 1, monday, "09:00:00", "10:00:00", "confirmed");
        Mainview main = signedIn("1");
        TestBackend.waitFor("home card", () -> homeCard(main).contains("Status: Confirmed"));
        synchronized (store) {
            // The row becomes completed with a diagnosis, and the next poll is expected to open
            // the outcome screen by itself.
            appointment.addProperty("status", "completed");
            appointment.addProperty("diagnosis", "Tartar build-up");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestBackend.waitFor("outcome screen", () -> current(main) instanceof AppointmentStatusFragment);
        View outcome = current(main).requireView();
        assertEquals("COMPLETED", text(outcome, R.id.txtAppointmentResultStatus));
        assertEquals("Tartar build-up", text(outcome, R.id.txtAppointmentResultDiagnosis));
        // The outcome shows the status in capitals plus the diagnosis and the service name.
        assertEquals("Dental Cleaning", text(outcome, R.id.txtAppointmentResultService));

        outcome.findViewById(R.id.btnAppointmentResultHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current(main) instanceof Homefrag);
        // The home button returns to Homefrag, whose title is "Discover clinics" once no active
        // appointment is shown.
        assertEquals("Discover clinics", text(main.getWindow().getDecorView(), R.id.textView20));
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void historyTabListsPastAppointmentsThatExpand() {
        // A pending appointment is not history.
        appointment(1, 1, 1, monday, "09:00:00", "10:00:00", "pending");
        Mainview main = signedIn("1");
        main.findViewById(R.id.btnhistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = current(main).requireView().findViewById(R.id.recyclerAppointmentHistory);
        // The wait needs both the adapter count and the laid-out children, because the view
        // holders are read by position next.
        TestBackend.waitFor("history rows", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        // The seeded history holds a cancelled visit at another clinic and a completed cleaning;
        // the pending row added above is left out.
        View cancelled = list.findViewHolderForAdapterPosition(0).itemView;
        View completed = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Cancelled", text(cancelled, R.id.txtHistoryStatus));
        assertEquals("Makati Family Dentistry", text(cancelled, R.id.txtHistoryClinic));
        assertEquals("Dental Cleaning", text(completed, R.id.txtHistoryService));
        assertEquals(View.GONE, completed.findViewById(R.id.layoutHistoryDetails).getVisibility());
        completed.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The holder is fetched again after the click because the expanded row may be rebound to a
        // different itemView.
        View expanded = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.layoutHistoryDetails).getVisibility());
        assertEquals("Dentist: Jose Reyes", text(expanded, R.id.txtHistoryDentist));
        assertEquals("Diagnosis: Mild gingivitis", text(expanded, R.id.txtHistoryDiagnosis));
        assertEquals(View.GONE, current(main).requireView().findViewById(R.id.txtNoAppointmentHistory).getVisibility());
    }

    @Test
    public void emptyHistoryShowsItsEmptyText() {
        synchronized (store) {
            // The patient is inserted only when absent, so a second run in the same class does not
            // add another.
            if (store.find("patients", "patient_id", "3") == null) {
                JsonObject patient = new JsonObject();
                patient.addProperty("firstname", "Nina");
                store.insert("patients", "patient_id", patient);
            }
        }
        Mainview main = signedIn("3");
        main.findViewById(R.id.btnhistory).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = current(main).requireView();
        TestBackend.waitFor("empty text", () -> screen.findViewById(R.id.txtNoAppointmentHistory).getVisibility() == View.VISIBLE);
        assertEquals("No past appointments yet.", text(screen, R.id.txtNoAppointmentHistory));
    }

    // ---- helpers ----

    private static JsonObject appointment(int patient, int dentist, int service, LocalDate date,
                                          String start, String end, String status) {
        // Every row is placed in clinic 1 with an AM time preference whatever its times are. The
        // object returned by insert is what tests later read and change.
        JsonObject row = new JsonObject();
        row.addProperty("patient_id", patient);
        row.addProperty("clinic_id", 1);
        row.addProperty("dentist_id", dentist);
        row.addProperty("service_id", service);
        row.addProperty("appointment_date", date.toString());
        row.addProperty("appointment_time", start);
        row.addProperty("appointment_end_time", end);
        row.addProperty("time_preference", "AM");
        row.addProperty("status", status);
        return store.insert("appointments", "appointment_id", row);
    }

    private static List<JsonObject> patientAppointments(String patientId) {
        // The tests index this list by position, so they depend on the store's row order.
        return store.where("appointments", "patient_id", patientId);
    }

    private static Mainview signedIn(String patientId) {
        Mainview main = TestBackend.signedIn(patientId);
        // Idling lets the signed-in activity attach its first fragment before any view is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens bookingfrag with the arguments Homefrag.openBookingFragment passes for clinic 1. */
    private static View openBooking(Mainview main) {
        Bundle args = new Bundle();
        args.putString("clinic_id", "1");
        args.putString("clinic_name", "Bright Smile Dental Clinic");
        args.putString("location", "12 Katipunan Ave, Quezon City");
        args.putString("clinic_contact_number", "0287001234");
        args.putString("accepted_healthcards_details", "Maxicare, Intellicare");
        args.putInt("accepted_healthcard_count", 2);
        bookingfrag booking = new bookingfrag();
        booking.setArguments(args);
        // The fragment is added to the back stack, so popBackStack in the tests returns to the
        // screen that was shown before.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragconts, booking).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        View screen = booking.requireView();
        // Only returns once the Dental Cleaning row is laid out, since clickService needs it on
        // screen.
        TestBackend.waitFor("services", () -> serviceRow(screen, "Dental Cleaning") != null);
        return screen;
    }

    private static View serviceRow(View screen, String name) {
        // Only attached children are searched, so a row scrolled out of view returns null.
        RecyclerView list = screen.findViewById(R.id.recyclerServices);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.txtServiceName))) return list.getChildAt(i);
        }
        return null;
    }

    private static void clickService(View screen, String name) {
        // Throws a NullPointerException if the named service is not on screen.
        serviceRow(screen, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a row of the preferred-dentist dropdown, as a tap on it does. */
    private static void chooseDentist(View screen, String label) {
        AutoCompleteTextView input = screen.findViewById(R.id.inputPreferredDentist);
        input.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(input.isPopupShowing());
        for (int i = 0; i < input.getAdapter().getCount(); i++) {
            // Matches by prefix because the dropdown item text may carry more than the dentist's
            // name.
            if (String.valueOf(input.getAdapter().getItem(i)).startsWith(label)) {
                // The listener is called directly with no parent or view, using the position as
                // both position and id.
                input.getOnItemClickListener().onItemClick(null, null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No dentist " + label);
    }

    /** Moves the calendar to next month and waits until the day shows the given fill. */
    private static void showNextMonthDay(View screen, LocalDate day, int expectedFill) {
        screen.findViewById(R.id.btnNextMonth).performClick();
        // Both the cell lookup and its colour are checked again on each poll, because the grid
        // rebinds as availability arrives.
        TestBackend.waitFor("calendar of " + day, () -> {
            View cell = dayCell(screen, day);
            return cell != null && fill(cell) == expectedFill;
        });
    }

    private static TextView dayCell(View screen, LocalDate day) {
        RecyclerView grid = screen.findViewById(R.id.recyclerCalendarDays);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView cell = grid.getChildAt(i).findViewById(R.id.txtCalendarDay);
            // Cells are identified by their ISO date content description; a matching cell that is
            // not visible is skipped.
            if (day.toString().contentEquals(String.valueOf(cell.getContentDescription()))
                    && cell.getVisibility() == View.VISIBLE) {
                return cell;
            }
        }
        return null;
    }

    private static int fill(View cell) {
        // Returns 0 when the background is not a GradientDrawable; the tests never expect a fill
        // of 0.
        return cell.getBackground() instanceof GradientDrawable
                ? ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor() : 0;
    }

    private static Fragment current(Mainview main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragconts);
    }

    private static View cardView(Mainview main) {
        RecyclerView cards = current(main).requireView().findViewById(R.id.recyclerHomeAppointment);
        // Only the first card is read; it returns null while the list is empty.
        return cards.getChildCount() == 0 ? null : cards.getChildAt(0);
    }

    private static String homeCard(Mainview main) {
        // Returns an empty string while another fragment is shown or the view is gone, so wait
        // conditions can call it during transitions.
        if (!(current(main) instanceof Homefrag) || current(main).getView() == null) return "";
        View card = cardView(main);
        return card == null ? "" : texts(card);
    }

    private static RadioButton radio(AlertDialog dialog, String label) {
        for (RadioButton button : all(dialog.getWindow().getDecorView(), RadioButton.class)) {
            // Matches the exact label; a missing reason fails the test with a named error.
            if (label.contentEquals(button.getText())) return button;
        }
        throw new AssertionError("No reason " + label);
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String texts(View root) {
        StringBuilder out = new StringBuilder();
        // Buttons are included because they are TextViews too; only each view's own visibility is
        // checked, not its parents'.
        for (TextView view : all(root, TextView.class)) {
            if (view.getVisibility() == View.VISIBLE) out.append(view.getText()).append('\n');
        }
        return out.toString();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        List<T> views = all(root, type);
        // The first match is taken in depth-first, parent-before-children order.
        assertFalse(views.isEmpty());
        return views.get(0);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new java.util.ArrayList<>();
        // The root is checked before its children, which gives the order that find depends on.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
