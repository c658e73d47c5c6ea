/*
 * Runs a clinic booking screen. The patient picks a treatment, an optional dentist, a calendar
 * date and a morning/afternoon preference, then submits either a new appointment or a reschedule
 * of an existing one. The caller's arguments fix the clinic and, in reschedule mode, the original
 * treatment, dentist and preference. Each change of choice fans out into HTTP GETs for services,
 * eligible dentists, month availability and per-date time-of-day availability. A reply is applied
 * only if the fragment is still attached and the choice it was asked for is still current, which
 * generation counters and snapshots of the selected ids check. The file also holds
 * appointment-list, chat, cancellation and review flows that POST form fields, reload the
 * patient's appointments, and can run a main-thread refresh loop that onPause and onDestroyView
 * stop.
 */
package com.example.denteeth2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose state lives entirely in the fields below. View callbacks, Volley replies and
 * refreshHandler all deliver on the main thread, so these fields are read and written from that
 * one thread and need no locking.
 */
public class bookingfrag extends Fragment {

    private EditText inputBookingMedicalHistory;
    private EditText inputBookingNotes;
    private RecyclerView recyclerServices;

    private TextView txtTopClinicName;
    private TextView txtTopClinicAddress;
    private TextView txtTopAcceptedHealthcards;
    private TextView txtSummaryClinicName;
    private TextView txtSummaryDate;
    private TextView txtSummaryTime;
    private TextView txtSummaryTreatment;
    private TextView txtSummaryDentist;
    private AutoCompleteTextView inputPreferredDentist;
    private TextView txtPreferredDentistHint;
    private TextView txtDentistStepTitle;
    private TextView txtCalendarStepTitle;
    private TextView txtTimeStepTitle;
    /**
     * Whole cards and sections that configureRescheduleMode hides or shows as a block. That method
     * null-checks each of them before use.
     */
    private View cardTreatmentSelection;
    private View cardBookingAdditionalInfo;
    private View layoutMedicalHistorySection;
    private TextView txtBookingNotesTitle;
    private TextView txtBookingNotesDescription;

    private Button btnSaveAppointment;
    private Button btnKeepOldSchedule;

    private TextView txtCalendarMonth;
    private TextView txtCalendarScope;
    private Button btnPreviousMonth;
    private Button btnNextMonth;
    private RecyclerView recyclerCalendarDays;

    private RecyclerView recyclerAppointments;
    private RecyclerView recyclerToRateAppointments;
    /**
     * Backing lists handed to the two AppointmentAdapter instances. loadAppointments clears and
     * refills them in place, so the adapters keep the same list objects and only need
     * notifyDataSetChanged afterwards.
     */
    private ArrayList<AppointmentModel> appointmentList;
    private ArrayList<AppointmentModel> toRateAppointmentList;

    private AppointmentAdapter appointmentAdapter;
    private ServiceAdapter serviceAdapter;
    private BookingCalendarAdapter bookingCalendarAdapter;
    private MaterialButtonToggleGroup timePreferenceGroup;
    private MaterialButton btnPreferenceAM;
    private MaterialButton btnPreferencePM;
    private MaterialButton btnPreferenceAny;

    private AppointmentAdapter toRateAppointmentAdapter;

    private ArrayList<ServiceModel> serviceList;

    private TextView txtNoActiveAppointments;
    private TextView txtNoToRateAppointments;
    private Button btnToggleToRate;
    private LinearLayout layoutToRateContent;

    /**
     * Read from the "user_session" preferences in onCreateView. An empty value means no logged-in
     * patient; the refresh loop and submitReview then skip reloading appointments.
     */
    private String patientId = "";
    private String clinicId = "";
    private String clinicName = "";
    private String clinicAddress = "";
    private String acceptedHealthcardsDetails = "";
    /**
     * Shown only together with a non-empty details string, as displayClinicDetails requires both.
     */
    private int acceptedHealthcardCount = 0;

    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread and may touch views
     * and lists directly.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private Runnable refreshRunnable;

    /**
     * Delay in milliseconds between appointment reloads in the refresh loop, i.e. five seconds.
     */
    private static final int REFRESH_INTERVAL = 5000;

    /**
     * Current booking choices, where an empty string means not chosen. saveAppointment refuses to
     * submit while selectedDate, selectedServiceId, selectedTreatment or selectedTimePreference is
     * empty.
     */
    private String selectedServiceId = "";
    private String selectedTreatment = "";
    private String selectedDate = "";
    /**
     * Holds "AM", "PM" or "ANY". It is emptied when applyTimePreferenceAvailability finds no open
     * period for the chosen date, and saveAppointment then refuses to submit.
     */
    private String selectedTimePreference = "ANY";

    /**
     * Reschedule inputs that readArguments copies from the Bundle. While rescheduleMode is false
     * they keep these defaults and only the new-booking path runs.
     */
    private boolean rescheduleMode = false;
    private String rescheduleAppointmentId = "";
    private String rescheduleServiceId = "";
    private String rescheduleServiceName = "";
    private String rescheduleCurrentDate = "";
    private String rescheduleCurrentPreference = "ANY";
    private String rescheduleCurrentDentistId = "";
    private String rescheduleCurrentDentistName = "";

    /**
     * An empty id means no preference, i.e. automatic assignment. The name is display text only:
     * it holds the dropdown label before " • ", including its "Dr. " prefix.
     */
    private String selectedPreferredDentistId = "";
    private String selectedPreferredDentistName = "No preference";
    /**
     * Parallel lists behind the dentist dropdown: index i of one belongs to index i of the other.
     * Each rebuild in this file clears both and re-adds the no-preference entry with an empty id
     * at index 0 before appending dentists.
     */
    private final ArrayList<String> preferredDentistLabels = new ArrayList<>();
    private final ArrayList<String> preferredDentistIds = new ArrayList<>();
    /**
     * Whether the To Rate section is open. btnToggleToRate flips it, and
     * maybeAutoPromptCompletedReview forces it to true before opening a review dialog.
     */
    private boolean toRateExpanded = false;
    /**
     * True while a review dialog is open; its dismiss listener clears it. showReviewDialog refuses
     * to open a second dialog while it is set.
     */
    private boolean reviewDialogShowing = false;
    /**
     * Maps appointment id to the trimmed, lower-cased status from the last successful appointment
     * load. It is compared with the next load to spot statuses that have just turned to done or
     * completed.
     */
    private final Map<String, String> lastAppointmentStatuses = new HashMap<>();
    /**
     * Ids of completed, unreviewed appointments waiting for an automatic review prompt.
     * maybeAutoPromptCompletedReview removes each id as it opens that appointment's dialog.
     */
    private final Set<String> autoReviewPendingAppointmentIds = new HashSet<>();
    /**
     * Stays false until the first successful appointment load. That keeps appointments already
     * completed at that moment from being auto-prompted.
     */
    private boolean appointmentStatusBaselineLoaded = false;

    /**
     * Wall-clock milliseconds of the first successful appointment load. A completed_at time no
     * earlier than 2000 ms before this value counts as a new completion.
     */
    private long appointmentStatusBaselineMillis = 0L;

    /**
     * Endpoints built from ApiConfig.BASE_URL. The GET loaders append their query parameters to
     * these strings by plain concatenation.
     */
    private final String URL_SERVICES = ApiConfig.BASE_URL + "get_services.php";

    private final String URL_SAVE_APPOINTMENT = ApiConfig.BASE_URL + "save_appointment.php";

    private final String URL_RESCHEDULE_APPOINTMENT = ApiConfig.BASE_URL + "reschedule_appointment.php";

    private final String URL_FULLY_BOOKED_DATES = ApiConfig.BASE_URL + "get_fully_booked_dates.php";
    private final String URL_TIME_PREFERENCE_AVAILABILITY = ApiConfig.BASE_URL + "get_time_preference_availability.php";
    private final String URL_BOOKING_DENTISTS = ApiConfig.BASE_URL + "get_booking_dentists.php";
    private final String URL_SUBMIT_REVIEW = ApiConfig.BASE_URL + "submit_review.php";

    /**
     * Month shown in the calendar. setupCalendar pins it to day 1, and afterwards only the month
     * arrows move it.
     */
    private final Calendar displayedMonth = Calendar.getInstance();
    /**
     * Availability caches for displayedMonth, keyed by date text in the zero-padded year-month-day
     * form that renderCalendar produces. The calendarData* fields below record which clinic,
     * service, dentist, year and month the caches were loaded for.
     */
    private final Set<String> fullyBookedDates = new HashSet<>();
    private final Set<String> closedDates = new HashSet<>();
    private final Map<String, List<BookingCalendarDay.BookedSlot>> bookedSlotsByDate = new HashMap<>();

    /**
     * Tags placed on requests in calendarRequestQueue, so that cancelAll can drop an earlier
     * calendar request or service-fit batch before a new one is sent.
     */
    private static final String CALENDAR_REQUEST_TAG = "booking_calendar_availability";
    private static final String SERVICE_FIT_REQUEST_TAG = "booking_service_fit_availability";
    /**
     * Queue owned by this fragment. onCreateView creates it and onDestroyView stops it and sets it
     * to null. The two loaders that use it create a new one if it is null.
     */
    private RequestQueue calendarRequestQueue;
    // Generation counters let late responses from superseded requests be ignored.
    private int serviceFitRequestGeneration = 0;
    private int calendarRequestGeneration = 0;
    /**
     * Context of the cached availability. calendarDataMonth is 1-based like the request parameter.
     * The initial -1 values guarantee that the first load counts as a change of context.
     */
    private String calendarDataClinicId = "";
    private String calendarDataServiceId = "";
    private String calendarDataDentistId = "";
    private int calendarDataYear = -1;
    private int calendarDataMonth = -1;
    /**
     * Time-of-day availability for selectedDate. Until preferenceAvailabilityLoaded is true, all
     * three periods count as available, so the toggle listener accepts any choice.
     */
    private boolean amPreferenceAvailable = true;
    private boolean pmPreferenceAvailable = true;
    private boolean anyPreferenceAvailable = true;
    private boolean preferenceAvailabilityLoaded = false;

    /**
     * Builds the screen. It inflates the layout, creates the owned queue, applies arguments, wires
     * every booking step and then starts the service and month loads for the clinic.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(
                R.layout.fragment_bookingfrag,
                container,
                false
        );

        // Created before any loader runs, because loadFullyBookedDatesForDisplayedMonth and
        // refreshServiceFitAvailability use this queue.
        calendarRequestQueue = Volley.newRequestQueue(requireContext());

        // Order matters here. Arguments must be read before views are filled, and
        // setupTimePreference must register its listener before configureRescheduleMode checks a
        // button. configureRescheduleMode runs last so its texts and preset choices override the
        // defaults the setup methods wrote.
        readArguments();
        bindViews(view);
        setupServices();
        setupPreferredDentist();
        setupCalendar();
        setupTimePreference();
        displayClinicDetails();
        configureRescheduleMode();

        // keepOldSchedule does nothing outside reschedule mode, where configureRescheduleMode
        // hides its button anyway.
        btnSaveAppointment.setOnClickListener(v -> saveAppointment());
        btnKeepOldSchedule.setOnClickListener(v -> keepOldSchedule());

        SharedPreferences pref =
                requireActivity().getSharedPreferences(
                        "user_session",
                        Context.MODE_PRIVATE
                );

        // An empty id is tolerated here. saveAppointment re-reads the preference and refuses to
        // submit without one.
        patientId = pref.getString("patient_id", "");

        // Both loads need a clinic. Without one the screen keeps empty lists and only a toast is
        // shown.
        if (!clinicId.isEmpty()) {
            loadServices(clinicId);
            loadFullyBookedDatesForDisplayedMonth();
        } else {
            Toast.makeText(
                    getContext(),
                    "Clinic ID not received",
                    Toast.LENGTH_SHORT
            ).show();
        }

        return view;
    }

    /**
     * Copies the caller's Bundle into fields. With no Bundle every field keeps its default, so
     * clinicId stays empty and onCreateView skips the loads. Strings pass through safe, so missing
     * keys become empty strings and present values are trimmed.
     */
    private void readArguments() {
        if (getArguments() == null) return;

        clinicId =
                safe(getArguments().getString("clinic_id"));

        clinicName =
                safe(getArguments().getString("clinic_name"));

        clinicAddress =
                safe(getArguments().getString("location"));

        acceptedHealthcardsDetails =
                safe(
                        getArguments().getString("accepted_healthcards_details")
                );

        // Defaults to 0 when the key is absent, which makes displayClinicDetails show "None
        // listed".
        acceptedHealthcardCount =
                getArguments().getInt("accepted_healthcard_count", 0);

        rescheduleMode =
                getArguments().getBoolean("reschedule_mode", false);

        rescheduleAppointmentId =
                safe(getArguments().getString("reschedule_appointment_id"));

        rescheduleServiceId =
                safe(getArguments().getString("reschedule_service_id"));

        rescheduleServiceName =
                safe(getArguments().getString("reschedule_service_name"));

        rescheduleCurrentDate =
                safe(getArguments().getString("reschedule_current_date"));

        // Bundle.getString with a default returns "ANY" when the key is missing or maps to null.
        // Upper-casing lets "am" match "AM" in configureRescheduleMode; any other text, including
        // "", falls back to ANY there.
        rescheduleCurrentPreference =
                safe(getArguments().getString(
                                "reschedule_current_preference",
                                "ANY"
                        )).toUpperCase(Locale.ROOT);

        rescheduleCurrentDentistId =
                safe(getArguments().getString("reschedule_current_dentist_id"));

        rescheduleCurrentDentistName =
                safe(getArguments().getString("reschedule_current_dentist_name"));
    }

    /**
     * Maps null to "" and trims everything else, e.g. "  12 " becomes "12", so callers can test
     * isEmpty without null checks.
     */
    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Looks up each view by id. The top clinic name and address sit at the generic layout ids
     * textView23 and textView24. configureRescheduleMode and several helpers null-check the
     * optional views before using them.
     */
    private void bindViews(View view) {

        inputBookingMedicalHistory =
                view.findViewById(R.id.inputBookingMedicalHistory);

        inputBookingNotes =
                view.findViewById(R.id.inputBookingNotes);

        recyclerServices =
                view.findViewById(R.id.recyclerServices);

        txtTopClinicName =
                view.findViewById(R.id.textView23);

        txtTopClinicAddress =
                view.findViewById(R.id.textView24);

        txtTopAcceptedHealthcards =
                view.findViewById(R.id.txtTopAcceptedHealthcards);

        txtSummaryClinicName =
                view.findViewById(R.id.txtSummaryClinicName);

        txtSummaryDate =
                view.findViewById(R.id.txtSummaryDate);

        txtSummaryTime =
                view.findViewById(R.id.txtSummaryTime);

        txtSummaryTreatment =
                view.findViewById(R.id.txtSummaryTreatment);

        txtSummaryDentist =
                view.findViewById(R.id.txtSummaryDentist);

        inputPreferredDentist =
                view.findViewById(R.id.inputPreferredDentist);

        txtPreferredDentistHint =
                view.findViewById(R.id.txtPreferredDentistHint);

        txtDentistStepTitle =
                view.findViewById(R.id.txtDentistStepTitle);

        txtCalendarStepTitle =
                view.findViewById(R.id.txtCalendarStepTitle);

        txtTimeStepTitle =
                view.findViewById(R.id.txtTimeStepTitle);

        cardTreatmentSelection =
                view.findViewById(R.id.cardTreatmentSelection);

        cardBookingAdditionalInfo =
                view.findViewById(R.id.cardBookingAdditionalInfo);

        layoutMedicalHistorySection =
                view.findViewById(R.id.layoutMedicalHistorySection);

        txtBookingNotesTitle =
                view.findViewById(R.id.txtBookingNotesTitle);

        txtBookingNotesDescription =
                view.findViewById(R.id.txtBookingNotesDescription);

        txtCalendarScope =
                view.findViewById(R.id.txtCalendarScope);

        btnSaveAppointment =
                view.findViewById(R.id.btnSaveAppointment);

        btnKeepOldSchedule =
                view.findViewById(R.id.btnKeepOldSchedule);

        txtCalendarMonth =
                view.findViewById(R.id.txtCalendarMonth);

        btnPreviousMonth =
                view.findViewById(R.id.btnPreviousMonth);

        btnNextMonth =
                view.findViewById(R.id.btnNextMonth);

        recyclerCalendarDays =
                view.findViewById(R.id.recyclerCalendarDays);

        timePreferenceGroup =
                view.findViewById(R.id.timePreferenceGroup);

        btnPreferenceAM =
                view.findViewById(R.id.btnPreferenceAM);

        btnPreferencePM =
                view.findViewById(R.id.btnPreferencePM);

        btnPreferenceAny =
                view.findViewById(R.id.btnPreferenceAny);

    }

    /**
     * Switches the screen to reschedule form. The treatment card is hidden because the treatment
     * stays fixed, the medical-history part is hidden while notes remain, and the steps are
     * renumbered dentist 1, date 2, time 3, notes 4. Outside reschedule mode it only hides the
     * keep-old-schedule button.
     */
    private void configureRescheduleMode() {
        if (!rescheduleMode) {
            btnKeepOldSchedule.setVisibility(View.GONE);
            return;
        }

        if (cardTreatmentSelection != null) {
            cardTreatmentSelection.setVisibility(View.GONE);
        }

        if (cardBookingAdditionalInfo != null) {
            cardBookingAdditionalInfo.setVisibility(View.VISIBLE);
        }

        if (layoutMedicalHistorySection != null) {
            layoutMedicalHistorySection.setVisibility(View.GONE);
        }

        if (txtBookingNotesTitle != null) {
            txtBookingNotesTitle.setText("4. Appointment notes (optional)");
        }

        if (txtBookingNotesDescription != null) {
            txtBookingNotesDescription.setText(
                    "Add any new request or information you want the clinic to know about this rescheduled appointment."
            );
        }

        if (txtDentistStepTitle != null) {
            txtDentistStepTitle.setText("1. Select dentist");
        }

        if (txtCalendarStepTitle != null) {
            txtCalendarStepTitle.setText("2. Select new appointment date");
        }

        if (txtTimeStepTitle != null) {
            txtTimeStepTitle.setText("3. Preferred appointment time");
        }

        btnSaveAppointment.setText("Submit Reschedule Request");
        btnKeepOldSchedule.setVisibility(View.VISIBLE);
        btnPreferenceAny.setVisibility(View.VISIBLE);

        // Repeats the null guard and normalization from readArguments, so the method works on its
        // own. Unknown values such as "" end up as ANY in the else branch below.
        String preference =
                rescheduleCurrentPreference == null
                        ? "ANY"
                        : rescheduleCurrentPreference.trim().toUpperCase(Locale.ROOT);

        // check fires the toggle listener registered in setupTimePreference. The fields and
        // summary are also set directly here, so the outcome is the same even if the listener does
        // not fire for a button that is already checked.
        if ("AM".equals(preference)) {
            timePreferenceGroup.check(R.id.btnPreferenceAM);
            selectedTimePreference = "AM";
            txtSummaryTime.setText("Preferred time: Morning (AM)");
        } else if ("PM".equals(preference)) {
            timePreferenceGroup.check(R.id.btnPreferencePM);
            selectedTimePreference = "PM";
            txtSummaryTime.setText("Preferred time: Afternoon (PM)");
        } else {
            timePreferenceGroup.check(R.id.btnPreferenceAny);
            selectedTimePreference = "ANY";
            txtSummaryTime.setText("Preferred time: No preference");
        }

        // The old date is never preselected. A reschedule needs a new date, and saveAppointment
        // refuses to submit until one is picked.
        selectedDate = "";
        txtSummaryDate.setText("Date: Choose a new date");

        // The current dentist is preselected. The display name falls back to "Current dentist"
        // when only an id was passed, and to "No preference" when neither an id nor a name was
        // passed.
        selectedPreferredDentistId = rescheduleCurrentDentistId;
        if (!rescheduleCurrentDentistName.isEmpty()) {
            selectedPreferredDentistName = rescheduleCurrentDentistName;
        } else {
            selectedPreferredDentistName =
                    selectedPreferredDentistId.isEmpty()
                            ? "No preference"
                            : "Current dentist";
        }

        // Disabled until loadPreferredDentistsForSelectedService has fetched the dentists for the
        // original treatment. Passing false to setText skips filtering, so the dropdown does not
        // open.
        if (inputPreferredDentist != null) {
            inputPreferredDentist.setText(selectedPreferredDentistName, false);
            inputPreferredDentist.setEnabled(false);
        }

        if (txtPreferredDentistHint != null) {
            txtPreferredDentistHint.setText(
                    "Only the dentist, date, and time can be changed. The clinic and treatment stay the same."
            );
        }

        if (txtSummaryDentist != null) {
            txtSummaryDentist.setText("Preferred dentist: " + selectedPreferredDentistName);
        }
    }

    /**
     * Leaves the screen without sending any request, by popping the parent fragment manager's back
     * stack.
     */
    private void keepOldSchedule() {
        if (!rescheduleMode) return;

        getParentFragmentManager().popBackStack();
    }

    /**
     * Wires the two appointment lists: upcoming active appointments, and completed ones awaiting a
     * review. Both adapters get the same three callbacks (open chat, cancel, review). The To Rate
     * section starts collapsed, because toRateExpanded is false.
     */
    private void setupAppointments() {
        recyclerAppointments.setLayoutManager(
                new LinearLayoutManager(getContext())
        );

        // Nested scrolling is off, so the list moves with its outer scroll container rather than
        // scrolling on its own.
        recyclerAppointments.setNestedScrollingEnabled(false);

        appointmentList = new ArrayList<>();

        appointmentAdapter = new AppointmentAdapter(
                appointmentList,
                this::openConfirmedChatRoom,
                this::confirmCancelAppointment,
                this::showReviewDialog
        );

        recyclerAppointments.setAdapter(appointmentAdapter);

        recyclerToRateAppointments.setLayoutManager(
                new LinearLayoutManager(getContext())
        );

        recyclerToRateAppointments.setNestedScrollingEnabled(false);

        toRateAppointmentList = new ArrayList<>();
        toRateAppointmentAdapter = new AppointmentAdapter(
                toRateAppointmentList,
                this::openConfirmedChatRoom,
                this::confirmCancelAppointment,
                this::showReviewDialog
        );
        recyclerToRateAppointments.setAdapter(toRateAppointmentAdapter);

        // The flag flips first, and updateToRateVisibility then redraws both the section and the
        // button label with its count.
        btnToggleToRate.setOnClickListener(v -> {
            toRateExpanded = !toRateExpanded;
            updateToRateVisibility();
        });

        updateAppointmentEmptyStates();
        updateToRateVisibility();
    }

    /**
     * Trims and lower-cases before comparing, so " Done " counts as completed; null does not. It
     * is used on stored previous statuses, which are already lower-cased.
     */
    private boolean isCompletedStatus(String status) {
        if (status == null) return false;
        String normalized = status.trim().toLowerCase(Locale.ROOT);
        return "done".equals(normalized) || "completed".equals(normalized);
    }

    // Compares the appointment's end (or start) time, or else its date, with the current time in Manila.
    private boolean hasAppointmentPassed(JSONObject item) {
        // With no date the appointment is never treated as past. cleanNullableText also turns a
        // literal "null" from the JSON into an empty string.
        String dateText = cleanNullableText(item.optString("appointment_date", ""));
        if (dateText.isEmpty()) return false;

        String endTimeText = cleanNullableText(item.optString("appointment_end_time", ""));
        String startTimeText = cleanNullableText(item.optString("appointment_time", ""));

        try {
            TimeZone manila = TimeZone.getTimeZone("Asia/Manila");
            Calendar now = Calendar.getInstance(manila);
            // The end time wins when present, so an appointment counts as passed only once it has
            // finished. Without an end time, its start time is used.
            String timeText = endTimeText.isEmpty() ? startTimeText : endTimeText;

            if (!timeText.isEmpty()) {
                // Parsing is non-lenient and in the Manila zone, so an impossible value such as
                // "25:00:00" throws and the method returns false. A time in HH:mm form without
                // seconds also fails this pattern and ends as not passed; it does not fall through
                // to the date-only check.
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                parser.setLenient(false);
                parser.setTimeZone(manila);
                Date appointmentTime = parser.parse(dateText + " " + timeText);
                return appointmentTime != null && appointmentTime.before(now.getTime());
            }

            // Date-only case: the day counts as passed only when it lies before today's midnight
            // in Manila, so an appointment dated today stays active all day.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            parser.setLenient(false);
            parser.setTimeZone(manila);
            Date appointmentDate = parser.parse(dateText);
            Calendar startOfToday = Calendar.getInstance(manila);
            resetToStartOfDay(startOfToday);
            if (appointmentDate != null && appointmentDate.before(startOfToday.getTime())) {
                return true;
            }
        } catch (ParseException ignored) {
        }
        return false;
    }

    /**
     * Exact, case-sensitive match, so callers must pass the status already trimmed and
     * lower-cased. Both spellings of canceled are accepted.
     */
    private boolean isArchivedStatus(String status) {
        return "done".equals(status)
                || "completed".equals(status)
                || "canceled".equals(status)
                || "cancelled".equals(status)
                || "expired".equals(status)
                || "no_show".equals(status);
    }

    /**
     * Each list shows either its RecyclerView or its empty-state text, never both at once.
     */
    private void updateAppointmentEmptyStates() {
        boolean noActive = appointmentList.isEmpty();
        boolean noToRate = toRateAppointmentList.isEmpty();

        txtNoActiveAppointments.setVisibility(noActive ? View.VISIBLE : View.GONE);
        recyclerAppointments.setVisibility(noActive ? View.GONE : View.VISIBLE);

        txtNoToRateAppointments.setVisibility(noToRate ? View.VISIBLE : View.GONE);
        recyclerToRateAppointments.setVisibility(noToRate ? View.GONE : View.VISIBLE);
    }

    /**
     * The label carries the list size, e.g. "Show To Rate (2)" when collapsed with two entries, so
     * it must be redrawn after every reload.
     */
    private void updateToRateVisibility() {
        layoutToRateContent.setVisibility(
                toRateExpanded ? View.VISIBLE : View.GONE
        );

        String text = toRateExpanded
                ? "Hide To Rate (" + toRateAppointmentList.size() + ")"
                : "Show To Rate (" + toRateAppointmentList.size() + ")";

        btnToggleToRate.setText(text);
    }

    /**
     * Sets up the treatment list. Its click handler is the entry point of a booking: picking a
     * treatment resets the date and time choice, then reloads dentists, month availability and
     * time-of-day availability, all of which depend on the service.
     */
    private void setupServices() {
        recyclerServices.setVisibility(View.VISIBLE);
        recyclerServices.setNestedScrollingEnabled(false);
        // Not fixed-size, because loadServices fills the list later and its height changes then.
        recyclerServices.setHasFixedSize(false);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(
                        requireContext(),
                        LinearLayoutManager.VERTICAL,
                        false
                );

        recyclerServices.setLayoutManager(layoutManager);

        serviceList = new ArrayList<>();

        serviceAdapter = new ServiceAdapter(
                serviceList,
                model -> {
                    // In reschedule mode a different treatment is refused, while re-tapping the
                    // treatment already selected passes through to the normal handling.
                    if (rescheduleMode
                            && !selectedServiceId.isEmpty()
                            && !selectedServiceId.equals(model.getServiceId())) {
                        Toast.makeText(
                                requireContext(),
                                "Treatment cannot be changed while rescheduling.",
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    // A treatment with no available dentist cannot be booked. The treatment and
                    // dentist choice are dropped, and every dependent view is refreshed for the
                    // no-treatment state before the dialog appears.
                    if (!model.hasAvailableDentist()) {
                        selectedServiceId = "";
                        selectedTreatment = "";
                        txtSummaryTreatment.setText("Treatment:");
                        resetPreferredDentistSelection();
                        loadPreferredDentistsForSelectedService();
                        loadFullyBookedDatesForDisplayedMonth();
                        refreshTimePreferenceAvailability();

                        new AlertDialog.Builder(requireContext())
                                .setTitle("Service Unavailable")
                                .setMessage("No available dentist")
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }

                    selectedServiceId =
                            model.getServiceId();

                    selectedTreatment =
                            model.getServiceName();

                    // The summary shows the service's total minutes. For example, a 30-minute
                    // treatment with 10 minutes of preparation and no server total shows 40, as
                    // computed in loadServices.
                    txtSummaryTreatment.setText(
                            "Treatment: "
                                    + selectedTreatment
                                    + "\nEstimated time: "
                                    + model.getTotalMinutes()
                                    + " minutes"
                    );

                    Toast.makeText(
                            requireContext(),
                            selectedTreatment + " selected",
                            Toast.LENGTH_SHORT
                    ).show();
                    // The date is cleared before the reloads, because month availability and time
                    // fit differ per service. The calls that follow therefore run with no date, so
                    // refreshTimePreferenceAvailability only resets the toggles.
                    resetDateForDentistScopeChange();
                    loadPreferredDentistsForSelectedService();
                    updateCalendarScopeLabel();
                    loadFullyBookedDatesForDisplayedMonth();
                    refreshTimePreferenceAvailability();
                }
        );

        recyclerServices.setAdapter(serviceAdapter);
    }

    /**
     * Starts the dropdown with only the no-preference entry, and disabled.
     * loadPreferredDentistsForSelectedService fills and enables it once a treatment is chosen.
     */
    private void setupPreferredDentist() {
        preferredDentistLabels.clear();
        preferredDentistIds.clear();

        preferredDentistLabels.add("No preference — automatic assignment");
        preferredDentistIds.add("");

        inputPreferredDentist.setAdapter(buildPreferredDentistAdapter());
        inputPreferredDentist.setText("No preference", false);
        inputPreferredDentist.setEnabled(false);
        inputPreferredDentist.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A tap opens the list only while the field is enabled, so nothing can be picked before
        // dentists are loaded.
        inputPreferredDentist.setOnClickListener(v -> {
            if (inputPreferredDentist.isEnabled()) {
                inputPreferredDentist.showDropDown();
            }
        });

        // Position indexes preferredDentistIds, and out-of-range positions are ignored. Picking a
        // dentist narrows the calendar to that dentist's schedule, so the date is cleared and the
        // month is reloaded.
        inputPreferredDentist.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= preferredDentistIds.size()) return;

            selectedPreferredDentistId = preferredDentistIds.get(position);
            if (selectedPreferredDentistId.isEmpty()) {
                selectedPreferredDentistName = "No preference";
            } else {
                String selectedLabel = preferredDentistLabels.get(position);
                // The display name is the label text before " • ", so "Dr. Name • Orthodontics"
                // gives "Dr. Name". A label without the separator, or one that starts with it, is
                // used whole.
                int separatorIndex = selectedLabel.indexOf(" • ");
                selectedPreferredDentistName = separatorIndex > 0
                        ? selectedLabel.substring(0, separatorIndex)
                        : selectedLabel;
            }
            applyPreferredDentistSelectionText(position);
            updatePreferredDentistSelectionHint();
            txtSummaryDentist.setText("Preferred dentist: " + selectedPreferredDentistName);
            updateCalendarScopeLabel();
            // resetDateForDentistScopeChange also resets time-of-day availability. That
            // availability is not fetched again here, because no date remains selected.
            resetDateForDentistScopeChange();
            loadFullyBookedDatesForDisplayedMonth();
        });

        updatePreferredDentistSelectionHint();
        updateCalendarScopeLabel();
    }

    /**
     * Returns the dentist choice to no preference in the fields, the summary and the field text.
     * The option lists are left untouched.
     */
    private void resetPreferredDentistSelection() {
        selectedPreferredDentistId = "";
        selectedPreferredDentistName = "No preference";
        txtSummaryDentist.setText("Preferred dentist: No preference");

        if (inputPreferredDentist != null) {
            inputPreferredDentist.setText("No preference", false);
        }

        updateCalendarScopeLabel();
    }

    /**
     * Clears the chosen date in every place it is mirrored: the field, the summary and the
     * calendar highlight. It also drops the per-service and time-of-day results, which were
     * computed for that date.
     */
    private void resetDateForDentistScopeChange() {
        selectedDate = "";
        txtSummaryDate.setText("Date:");
        if (bookingCalendarAdapter != null) {
            bookingCalendarAdapter.setSelectedDate("");
        }
        clearServiceFitAvailability();
        resetTimePreferenceAvailability();
    }

    /**
     * Builds an ArrayAdapter over the live label list, whose rows are drawn by
     * bindPreferredDentistOptionView. The loaders set a fresh adapter after each refill of the
     * lists.
     */
    private ArrayAdapter<String> buildPreferredDentistAdapter() {
        return new ArrayAdapter<String>(
                requireContext(),
                R.layout.item_preferred_dentist_dropdown,
                R.id.txtOptionTitle,
                preferredDentistLabels
        ) {
            // getView draws the chosen value inside the field, and getDropDownView draws the list
            // rows. Only the dropdown variant passes true, which shows the badge and uses per-row
            // padding.
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                return bindPreferredDentistOptionView(position, convertView, parent, false);
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                return bindPreferredDentistOptionView(position, convertView, parent, true);
            }
        };
    }

    /**
     * Reuses convertView when one is given, otherwise inflates a row, then fills title, subtitle
     * and badge. Row 0 always reads as the no-preference option whatever its label; the other rows
     * split their label into name and specialization.
     */
    private View bindPreferredDentistOptionView(
            int position,
            View convertView,
            @NonNull ViewGroup parent,
            boolean dropDown
    ) {
        if (convertView == null) {
            convertView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_preferred_dentist_dropdown, parent, false);
        }

        TextView txtTitle = convertView.findViewById(R.id.txtOptionTitle);
        TextView txtSubtitle = convertView.findViewById(R.id.txtOptionSubtitle);
        TextView txtBadge = convertView.findViewById(R.id.txtOptionBadge);

        String optionText = preferredDentistLabels.get(position);

        // Row 0's texts are fixed here rather than taken from its label.
        if (position == 0) {
            txtTitle.setText("No preference");
            txtSubtitle.setText("Show all eligible dentists and let SmileBook assign the best available dentist.");
            txtBadge.setText("Recommended");
        } else {
            // For example, the label "Dr. Name • Orthodontics" gives title "Dr. Name" and subtitle
            // "Orthodontics • Only this dentist's schedule will be shown". A label without a
            // specialization gets the longer generic sentence.
            String[] parts = splitPreferredDentistLabel(optionText);
            txtTitle.setText(parts[0]);
            txtSubtitle.setText(
                    parts[1].isEmpty()
                            ? "Only this dentist's schedule will be shown in the calendar."
                            : parts[1] + " • Only this dentist's schedule will be shown"
            );
            txtBadge.setText("Dentist");
        }

        txtBadge.setVisibility(dropDown ? View.VISIBLE : View.GONE);

        // Padding values are raw pixels. In the dropdown, the first row gets 18 at the top, the
        // last row gets 18 at the bottom and inner edges get 14, so a single-row list has 18 on
        // both edges. The closed field always uses 16 vertically.
        if (dropDown) {
            int left = 18;
            int top = position == 0 ? 18 : 14;
            int right = 18;
            int bottom = position == preferredDentistLabels.size() - 1 ? 18 : 14;
            convertView.setPadding(left, top, right, bottom);
        } else {
            convertView.setPadding(18, 16, 18, 16);
        }

        return convertView;
    }

    /**
     * Always returns two elements. It splits at the first " • ", which is three characters long,
     * hence the +3. An index of 0 or -1 means no usable name before the separator, so the whole
     * text becomes the name and the second part is empty. Null gives two empty strings.
     */
    private String[] splitPreferredDentistLabel(String optionText) {
        if (optionText == null) return new String[]{"", ""};
        int separatorIndex = optionText.indexOf(" • ");
        if (separatorIndex > 0) {
            return new String[]{
                    optionText.substring(0, separatorIndex),
                    optionText.substring(separatorIndex + 3)
            };
        }
        return new String[]{optionText, ""};
    }

    /**
     * Shows only the name part in the field. A position of 0 or below writes "No preference".
     * Filtering is off so the list does not pop open.
     */
    private void applyPreferredDentistSelectionText(int position) {
        if (inputPreferredDentist == null) return;
        if (position <= 0) {
            inputPreferredDentist.setText("No preference", false);
            return;
        }
        String[] parts = splitPreferredDentistLabel(preferredDentistLabels.get(position));
        inputPreferredDentist.setText(parts[0], false);
    }

    /**
     * Chooses the hint from three states in order: reschedule with a treatment, no treatment yet,
     * then dentist chosen or not. The reschedule branch is tested first, so its wording wins once
     * the original treatment is selected.
     */
    private void updatePreferredDentistSelectionHint() {
        if (txtPreferredDentistHint == null) return;

        if (rescheduleMode && !selectedServiceId.isEmpty()) {
            if (selectedPreferredDentistId.isEmpty()) {
                txtPreferredDentistHint.setText(
                        "No preference selected. SmileBook will assign an eligible dentist for the new schedule."
                );
            } else {
                txtPreferredDentistHint.setText(
                        selectedPreferredDentistName + " selected for the new schedule."
                );
            }
            return;
        }

        if (selectedServiceId.isEmpty()) {
            txtPreferredDentistHint.setText(
                    "Select a treatment first, then choose a preferred dentist or keep no preference."
            );
            return;
        }

        if (selectedPreferredDentistId.isEmpty()) {
            txtPreferredDentistHint.setText(
                    "No preference selected. The calendar now shows all eligible dentists for this treatment."
            );
        } else {
            txtPreferredDentistHint.setText(
                    selectedPreferredDentistName + " selected. The calendar now shows only this dentist's schedule."
            );
        }
    }

    /**
     * A chosen dentist takes priority over everything else. Otherwise the label says a treatment
     * is needed first, or names the treatment whose eligible dentists are shown.
     */
    private void updateCalendarScopeLabel() {
        if (txtCalendarScope == null) return;

        if (!selectedPreferredDentistId.isEmpty()) {
            txtCalendarScope.setText(
                    "Showing " + selectedPreferredDentistName + " only"
            );
            return;
        }

        if (selectedServiceId.isEmpty()) {
            txtCalendarScope.setText(
                    "Select a treatment to see eligible dentist availability"
            );
            return;
        }

        txtCalendarScope.setText(
                "Showing all eligible dentists for " + selectedTreatment
        );
    }

    /**
     * Rebuilds the dentist dropdown for selectedServiceId. The list is first reset to the
     * no-preference entry and disabled, and without a treatment or clinic it stops there.
     * Otherwise it fetches the eligible dentists, restores the previous choice if that dentist is
     * still listed, then reloads month and time-of-day availability for the resulting scope.
     */
    private void loadPreferredDentistsForSelectedService() {
        // Captured before resetPreferredDentistSelection wipes the fields, so the earlier choice
        // can be restored once the fetch returns.
        String previousDentistId = selectedPreferredDentistId;
        String previousDentistName = selectedPreferredDentistName;

        resetPreferredDentistSelection();
        preferredDentistLabels.clear();
        preferredDentistIds.clear();
        preferredDentistLabels.add("No preference — automatic assignment");
        preferredDentistIds.add("");
        inputPreferredDentist.setAdapter(buildPreferredDentistAdapter());
        inputPreferredDentist.setText("No preference", false);

        if (selectedServiceId.isEmpty() || clinicId.isEmpty()) {
            inputPreferredDentist.setEnabled(false);
            txtPreferredDentistHint.setText(
                    "Select a treatment first, then choose a preferred dentist or keep no preference."
            );
            updateCalendarScopeLabel();
            return;
        }

        // The field stays disabled until the reply shows whether there is anything to choose.
        inputPreferredDentist.setEnabled(false);
        txtPreferredDentistHint.setText(
                "Loading eligible dentists for " + selectedTreatment + "..."
        );

        // The requested service is kept, and the reply is discarded if the fragment has been
        // detached or the treatment has changed since. That stops a slower reply for an older
        // treatment from overwriting the list.
        String requestedServiceId = selectedServiceId;
        String url = URL_BOOKING_DENTISTS
                + "?clinic_id=" + clinicId
                + "&service_id=" + requestedServiceId;

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    if (!isAdded() || !requestedServiceId.equals(selectedServiceId)) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response.trim());
                        // A non-success reply keeps the list holding only the no-preference entry,
                        // and shows the server's message, or a default, as the hint.
                        if (!"1".equals(json.optString("success", "0"))) {
                            inputPreferredDentist.setEnabled(false);
                            txtPreferredDentistHint.setText(
                                    json.optString("message", "No eligible dentist is available.")
                            );
                            return;
                        }

                        JSONArray dentists = json.optJSONArray("dentists");
                        preferredDentistLabels.clear();
                        preferredDentistIds.clear();
                        preferredDentistLabels.add("No preference — automatic assignment");
                        preferredDentistIds.add("");

                        // Each dentist needs both an id and a name; entries missing either are
                        // skipped, which keeps labels and ids paired. A label reads "Dr. " plus
                        // the name, plus " • " and the specialization when one is present.
                        if (dentists != null) {
                            for (int index = 0; index < dentists.length(); index++) {
                                JSONObject dentistJson = dentists.optJSONObject(index);
                                if (dentistJson == null) continue;

                                String dentistId = dentistJson.optString("dentist_id", "").trim();
                                String dentistName = dentistJson.optString("dentist_name", "").trim();
                                String specialization = dentistJson.optString("specialization", "").trim();
                                if (dentistId.isEmpty() || dentistName.isEmpty()) continue;

                                StringBuilder label = new StringBuilder(
                                        "Dr. " + dentistName
                                );
                                if (!specialization.isEmpty()) {
                                    label.append(" • ").append(specialization);
                                }

                                preferredDentistIds.add(dentistId);
                                preferredDentistLabels.add(label.toString());
                            }
                        }

                        inputPreferredDentist.setAdapter(buildPreferredDentistAdapter());
                        // Looks for the previous dentist in the new list, starting at 1 to skip
                        // the no-preference entry. If that dentist is no longer eligible, or none
                        // was chosen, the choice falls back to index 0, i.e. no preference.
                        int selectedIndex = 0;
                        for (int index = 1; index < preferredDentistIds.size(); index++) {
                            if (!previousDentistId.isEmpty()
                                    && previousDentistId.equals(preferredDentistIds.get(index))) {
                                selectedIndex = index;
                                break;
                            }
                        }

                        selectedPreferredDentistId = preferredDentistIds.get(selectedIndex);
                        if (selectedIndex > 0) {
                            String[] parts = splitPreferredDentistLabel(
                                    preferredDentistLabels.get(selectedIndex)
                            );
                            selectedPreferredDentistName = parts[0];
                        } else {
                            // In reschedule mode with no previous id, the previous name is kept
                            // for display while the id stays empty. That name is either the name
                            // passed in by the caller or "No preference".
                            selectedPreferredDentistName = "No preference";
                            if (rescheduleMode
                                    && !previousDentistName.isEmpty()
                                    && previousDentistId.isEmpty()) {
                                selectedPreferredDentistName = previousDentistName;
                            }
                        }
                        applyPreferredDentistSelectionText(selectedIndex);
                        // Enabled only when at least one dentist was added besides the
                        // no-preference entry.
                        inputPreferredDentist.setEnabled(preferredDentistLabels.size() > 1);
                        txtSummaryDentist.setText(
                                "Preferred dentist: " + selectedPreferredDentistName
                        );
                        if (rescheduleMode) {
                            txtPreferredDentistHint.setText(
                                    "Choose the dentist for the new schedule, or keep no preference for automatic assignment."
                            );
                        } else {
                            txtPreferredDentistHint.setText(
                                    preferredDentistLabels.size() > 1
                                            ? "Optional. You may stay on no preference or focus the calendar on one dentist."
                                            : "Only one eligible dentist is currently available for this treatment."
                            );
                        }
                        // Runs after the texts above, so it sets the final hint according to the
                        // selection that was just settled.
                        updatePreferredDentistSelectionHint();
                        updateCalendarScopeLabel();
                        // Both reloads follow because the dentist scope may have changed. If
                        // selectedDate is empty at this point, the time-of-day call only resets
                        // the toggles.
                        loadFullyBookedDatesForDisplayedMonth();
                        refreshTimePreferenceAvailability();
                    } catch (JSONException e) {
                        inputPreferredDentist.setEnabled(false);
                        txtPreferredDentistHint.setText("Unable to load eligible dentists.");
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    // On a network failure the field stays disabled and the hint reports that
                    // dentists could not be loaded.
                    inputPreferredDentist.setEnabled(false);
                    txtPreferredDentistHint.setText("Unable to load eligible dentists.");
                }
        );

        // Volley's response cache is bypassed, so every load asks the server again.
        request.setShouldCache(false);
        // Sent through the queue from ApiConfig.requestQueue rather than calendarRequestQueue, so
        // it carries no tag and the calendar cancellations do not touch it.
        ApiConfig.requestQueue(requireContext()).add(request);
    }

    /**
     * Sets up a seven-column grid of days. A tapped day is filtered in order: past, closed, has
     * bookings (shows the booked list), fully booked. Only a day that passes every filter becomes
     * selectedDate and triggers the per-service and time-of-day checks.
     */
    private void setupCalendar() {
        // Pinned to day 1, so month steps with Calendar.add never have to clamp a day such as 31
        // into a shorter month.
        displayedMonth.set(Calendar.DAY_OF_MONTH, 1);

        recyclerCalendarDays.setLayoutManager(
                new GridLayoutManager(getContext(), 7)
        );
        recyclerCalendarDays.setNestedScrollingEnabled(false);

        bookingCalendarAdapter = new BookingCalendarAdapter(day -> {
            if (day.isPastDate()) {
                Toast.makeText(
                        getContext(),
                        "Past dates cannot be selected",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            if (day.isClinicClosed()) {
                Toast.makeText(
                        getContext(),
                        "Clinic is closed on this day",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // A day with bookings shows its booked times but is not rejected for that alone.
            // Unless it is also fully booked, it is still selected below, with the dialog on top.
            if (day.hasAppointments()) {
                showBookedTimesDialog(day);
            }

            if (day.isFullyBooked()) {
                // The "Fully booked" toast is skipped when the dialog has already opened, so only
                // one of the two messages appears.
                if (!day.hasAppointments()) {
                    Toast.makeText(
                            getContext(),
                            "Fully booked",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                return;
            }

            // This is the only place a tap sets selectedDate. The adapter is told so it can mark
            // the day, and both availability checks then run for the new date.
            selectedDate = day.getDateValue();
            bookingCalendarAdapter.setSelectedDate(selectedDate);
            txtSummaryDate.setText("Date: " + selectedDate);
            refreshServiceFitAvailability();
            refreshTimePreferenceAvailability();
        });

        recyclerCalendarDays.setAdapter(bookingCalendarAdapter);

        btnPreviousMonth.setOnClickListener(v -> {
            // Months before the current one cannot be shown. renderCalendar also disables this
            // button in the current month, and this check repeats that rule for any click that
            // still arrives.
            if (isDisplayedMonthCurrentMonth()) {
                Toast.makeText(
                        getContext(),
                        "Previous months are not available",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            // Changing month drops the selected date and every result computed for it before the
            // new month's availability is loaded.
            displayedMonth.add(Calendar.MONTH, -1);
            selectedDate = "";
            txtSummaryDate.setText("Date:");
            bookingCalendarAdapter.setSelectedDate("");
            clearServiceFitAvailability();
            resetTimePreferenceAvailability();
            loadFullyBookedDatesForDisplayedMonth();
        });

        btnNextMonth.setOnClickListener(v -> {
            // Forward navigation has no limit. The same reset as for the previous month follows.
            displayedMonth.add(Calendar.MONTH, 1);
            selectedDate = "";
            txtSummaryDate.setText("Date:");
            bookingCalendarAdapter.setSelectedDate("");
            clearServiceFitAvailability();
            resetTimePreferenceAvailability();
            loadFullyBookedDatesForDisplayedMonth();
        });

        renderCalendar();
    }

    /**
     * Starts on ANY, with all three buttons styled as available. The listener accepts a choice
     * only while availability is unknown or the chosen period is open; otherwise it redirects
     * through selectFirstAvailablePreference.
     */
    private void setupTimePreference() {
        timePreferenceGroup.check(R.id.btnPreferenceAny);
        selectedTimePreference = "ANY";
        txtSummaryTime.setText("Preferred time: No preference");

        applyPreferenceButtonStyle(btnPreferenceAM, true);
        applyPreferenceButtonStyle(btnPreferencePM, true);
        applyPreferenceButtonStyle(btnPreferenceAny, true);

        timePreferenceGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // Events for the button being unchecked are ignored; only the newly checked button
            // matters.
            if (!isChecked) {
                return;
            }

            if (checkedId == R.id.btnPreferenceAM) {
                if (preferenceAvailabilityLoaded && !amPreferenceAvailable) {
                    // Redirecting checks another button, which re-enters this listener with an
                    // open period. Returning here skips the fit refresh for the rejected period.
                    selectFirstAvailablePreference();
                    return;
                }
                selectedTimePreference = "AM";
                txtSummaryTime.setText("Preferred time: Morning (AM)");
            } else if (checkedId == R.id.btnPreferencePM) {
                if (preferenceAvailabilityLoaded && !pmPreferenceAvailable) {
                    selectFirstAvailablePreference();
                    return;
                }
                selectedTimePreference = "PM";
                txtSummaryTime.setText("Preferred time: Afternoon (PM)");
            } else {
                if (preferenceAvailabilityLoaded && !anyPreferenceAvailable) {
                    selectFirstAvailablePreference();
                    return;
                }
                selectedTimePreference = "ANY";
                txtSummaryTime.setText("Preferred time: No preference");
            }

            // Each accepted period re-runs the per-service fit check, because which services fit
            // depends on the period.
            refreshServiceFitAvailability();
        });
    }

    /**
     * Returns to the unknown state: every period counts as available, every button is styled
     * enabled, saving is enabled and ANY is checked. The flags are cleared before check, so if the
     * listener fires it accepts ANY rather than redirecting.
     */
    private void resetTimePreferenceAvailability() {
        preferenceAvailabilityLoaded = false;
        amPreferenceAvailable = true;
        pmPreferenceAvailable = true;
        anyPreferenceAvailable = true;

        applyPreferenceButtonStyle(btnPreferenceAM, true);
        applyPreferenceButtonStyle(btnPreferencePM, true);
        applyPreferenceButtonStyle(btnPreferenceAny, true);
        // Re-enabled because any earlier disable came from an availability result that no longer
        // applies.
        btnSaveAppointment.setEnabled(true);
        btnPreferenceAny.setVisibility(View.VISIBLE);

        timePreferenceGroup.check(R.id.btnPreferenceAny);
        selectedTimePreference = "ANY";
        txtSummaryTime.setText("Preferred time: No preference");
    }

    /**
     * Invalidates pending per-service fit requests in two ways: the generation bump makes late
     * replies fail their check, and cancelAll drops those still queued. Each service's fit result
     * is then cleared and the list redrawn.
     */
    private void clearServiceFitAvailability() {
        serviceFitRequestGeneration++;
        if (calendarRequestQueue != null) {
            calendarRequestQueue.cancelAll(SERVICE_FIT_REQUEST_TAG);
        }
        if (serviceList != null) {
            for (ServiceModel service : serviceList) {
                service.clearTimeFitAvailability();
            }
        }
        if (serviceAdapter != null) {
            serviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For the selected date and period, asks the time-availability endpoint once per service
     * whether that service still fits, and stores each answer on its ServiceModel. Its
     * preconditions are an attached fragment, a clinic, a date and a non-empty service list.
     */
    private void refreshServiceFitAvailability() {
        if (!isAdded()
                || clinicId.isEmpty()
                || selectedDate.isEmpty()
                || serviceList == null
                || serviceList.isEmpty()) {
            // Only a missing date clears the old results; the other early exits leave them as they
            // are.
            if (selectedDate.isEmpty()) {
                clearServiceFitAvailability();
            }
            return;
        }

        if (calendarRequestQueue == null) {
            calendarRequestQueue = Volley.newRequestQueue(requireContext());
        }
        calendarRequestQueue.cancelAll(SERVICE_FIT_REQUEST_TAG);

        // The generation, date and period are snapshotted now. A reply is used only if all three
        // still match when it arrives.
        final int requestGeneration = ++serviceFitRequestGeneration;
        final String requestedDate = selectedDate;
        // A null or blank period counts as ANY, e.g. "" gives "ANY" and " pm " gives "PM".
        String preferredTimeSnapshot = selectedTimePreference == null || selectedTimePreference.trim().isEmpty()
                ? "ANY"
                : selectedTimePreference.trim().toUpperCase(Locale.ROOT);

        for (ServiceModel service : serviceList) {
            // Services with no available dentist are marked unfit without sending a request.
            if (!service.hasAvailableDentist()) {
                service.setTimeFitAvailable(false);
                continue;
            }

            final String serviceId = service.getServiceId();
            // No dentist_id is sent, so fit is judged across all eligible dentists even when one
            // dentist is preferred.
            String url = URL_TIME_PREFERENCE_AVAILABILITY
                    + "?clinic_id=" + clinicId
                    + "&appointment_date=" + requestedDate
                    + "&service_id=" + serviceId;

            StringRequest request = new StringRequest(
                    Request.Method.GET,
                    url,
                    response -> {
                        if (!isAdded()
                                || requestGeneration != serviceFitRequestGeneration
                                || !requestedDate.equals(selectedDate)) {
                            return;
                        }

                        // The period is normalized the same way as the snapshot, so " am" and "AM"
                        // compare as equal.
                        String currentPreference = selectedTimePreference == null
                                || selectedTimePreference.trim().isEmpty()
                                ? "ANY"
                                : selectedTimePreference.trim().toUpperCase(Locale.ROOT);
                        // Checked in addition to the generation and date; a period change since
                        // the request was sent makes the reply stale.
                        if (!preferredTimeSnapshot.equals(currentPreference)) {
                            return;
                        }

                        try {
                            JSONObject json = new JSONObject(response.trim());
                            if (!"1".equals(json.optString("success", "0"))) {
                                updateServiceFitResult(serviceId, false);
                                return;
                            }

                            // Fit rule: AM needs am_available, PM needs pm_available, and ANY
                            // needs either of the two; any_available from the reply is not read
                            // here. For example, am false with pm true fits PM and ANY but not AM.
                            boolean amAvailable = readJsonBoolean(json, "am_available");
                            boolean pmAvailable = readJsonBoolean(json, "pm_available");
                            boolean fitForPreference;
                            if ("AM".equals(preferredTimeSnapshot)) {
                                fitForPreference = amAvailable;
                            } else if ("PM".equals(preferredTimeSnapshot)) {
                                fitForPreference = pmAvailable;
                            } else {
                                fitForPreference = amAvailable || pmAvailable;
                            }
                            updateServiceFitResult(serviceId, fitForPreference);
                        } catch (JSONException e) {
                            // Null means unknown. A JSON parse failure here, or a network error,
                            // leaves the service undecided rather than unfit, so the selection is
                            // not cleared.
                            updateServiceFitResult(serviceId, null);
                        }
                    },
                    error -> {
                        if (requestGeneration == serviceFitRequestGeneration) {
                            updateServiceFitResult(serviceId, null);
                        }
                    }
            );

            request.setShouldCache(false);
            // The tag lets the next refresh, or clearServiceFitAvailability, cancel this whole
            // batch.
            request.setTag(SERVICE_FIT_REQUEST_TAG);
            calendarRequestQueue.add(request);
        }

        // Redrawn right away, so services marked unfit without a request show that at once.
        serviceAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the result on the first service whose id matches, then redraws the list. A null
     * service list ends the call.
     */
    private void updateServiceFitResult(String serviceId, Boolean fitForPreference) {
        if (serviceList == null) {
            return;
        }

        for (ServiceModel service : serviceList) {
            if (!service.getServiceId().equals(serviceId)) {
                continue;
            }

            // Boolean.FALSE.equals keeps a null, i.e. unknown, result from clearing the selection;
            // only a definite false does.
            service.setTimeFitAvailable(fitForPreference);
            // A reschedule keeps its original treatment, since its list is hidden and cannot be
            // picked from again.
            if (Boolean.FALSE.equals(fitForPreference) && serviceId.equals(selectedServiceId) && !rescheduleMode) {
                selectedServiceId = "";
                selectedTreatment = "";
                txtSummaryTreatment.setText("Treatment:");
                if (serviceAdapter != null) {
                    serviceAdapter.clearSelection();
                }
            }
            break;
        }

        if (serviceAdapter != null) {
            serviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks which periods of selectedDate can still take an appointment, narrowed by treatment and
     * dentist when those are chosen, and applies the answer to the toggle buttons and the save
     * button. Without a date there is nothing to ask, so the toggles return to the unknown state.
     */
    private void refreshTimePreferenceAvailability() {
        if (!isAdded()
                || clinicId.isEmpty()
                || selectedDate.isEmpty()) {
            resetTimePreferenceAvailability();
            return;
        }

        final String requestedDate = selectedDate;
        final String requestedServiceId = selectedServiceId;
        final String requestedDentistId = selectedPreferredDentistId;
        String url = URL_TIME_PREFERENCE_AVAILABILITY
                + "?clinic_id=" + clinicId
                + "&appointment_date=" + requestedDate;

        // Service and dentist are optional; with only a date chosen, the query carries just
        // clinic_id and appointment_date.
        if (!requestedServiceId.isEmpty()) {
            url += "&service_id=" + requestedServiceId;
        }

        if (!requestedDentistId.isEmpty()) {
            url += "&dentist_id=" + requestedDentistId;
        }

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    if (!isAdded()) return;
                    // The reply must match the date, treatment and dentist it was requested for;
                    // otherwise a newer selection owns the toggles.
                    if (!requestedDate.equals(selectedDate)
                            || !requestedServiceId.equals(selectedServiceId)
                            || !requestedDentistId.equals(selectedPreferredDentistId)) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response.trim());
                        // A non-success reply resets to unknown, which leaves every period
                        // selectable, and shows the server's message or a default text.
                        if (!"1".equals(json.optString("success", "0"))) {
                            resetTimePreferenceAvailability();
                            Toast.makeText(
                                    requireContext(),
                                    json.optString(
                                            "message",
                                            "Unable to check time availability"
                                    ),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }

                        applyTimePreferenceAvailability(
                                readJsonBoolean(json, "am_available"),
                                readJsonBoolean(json, "pm_available"),
                                readJsonBoolean(json, "any_available")
                        );
                    } catch (JSONException e) {
                        resetTimePreferenceAvailability();
                        Toast.makeText(
                                requireContext(),
                                "Time availability response error",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                },
                error -> {
                    // On a network error the toggles reset only if the date and treatment are
                    // unchanged.
                    if (isAdded()
                            && requestedDate.equals(selectedDate)
                            && requestedServiceId.equals(selectedServiceId)) {
                        resetTimePreferenceAvailability();
                    }
                }
        );

        request.setShouldCache(false);
        // Sent through ApiConfig's queue, untagged, so a newer date does not cancel it; the
        // snapshot check above discards the stale reply instead.
        ApiConfig.requestQueue(requireContext()).add(request);
    }

    /**
     * Accepts a JSON boolean, or the text "1" or "true" in any case. For example, true, "1",
     * "TRUE" and the number 1 give true, while 0, "0", "yes" and a missing key, which reads as
     * "false", give false.
     */
    private boolean readJsonBoolean(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        String text = json.optString(key, "false");
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * Records the three flags and styles each button. The current choice is kept only if its
     * period is still open; otherwise the choice moves to another open period. With no period
     * open, saving is disabled and the period is emptied.
     */
    private void applyTimePreferenceAvailability(
            boolean amAvailable,
            boolean pmAvailable,
            boolean anyAvailable
    ) {
        preferenceAvailabilityLoaded = true;
        amPreferenceAvailable = amAvailable;
        pmPreferenceAvailable = pmAvailable;
        anyPreferenceAvailable = anyAvailable;

        applyPreferenceButtonStyle(btnPreferenceAM, amAvailable);
        applyPreferenceButtonStyle(btnPreferencePM, pmAvailable);
        applyPreferenceButtonStyle(btnPreferenceAny, anyAvailable);
        // ANY stays visible even when it is unavailable; it is then shown in the red, disabled
        // style instead.
        btnPreferenceAny.setVisibility(View.VISIBLE);

        // For example, a current choice of "PM" with pm false and am true is no longer available,
        // so the choice moves to AM.
        boolean currentStillAvailable =
                ("AM".equals(selectedTimePreference)
                        && amAvailable)
                        || ("PM".equals(selectedTimePreference)
                        && pmAvailable)
                        || ("ANY".equals(selectedTimePreference)
                        && anyAvailable);

        if (!currentStillAvailable) {
            selectFirstAvailablePreference();
        }

        boolean anyScheduleAvailable = amAvailable || pmAvailable || anyAvailable;
        btnSaveAppointment.setEnabled(anyScheduleAvailable);
        if (!anyScheduleAvailable) {
            // Set after selectFirstAvailablePreference, which has already cleared the toggle in
            // this case; saveAppointment then rejects the empty period.
            selectedTimePreference = "";
            txtSummaryTime.setText("Preferred time: No available period");
            Toast.makeText(
                    requireContext(),
                    "No remaining schedule can fit the selected date/service.",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Picks by priority: AM when open, else PM, else ANY. With nothing open it clears both the
     * toggle and the period. Each check re-enters the toggle listener, which accepts the period
     * because its flag is true.
     */
    private void selectFirstAvailablePreference() {
        if (pmPreferenceAvailable && !amPreferenceAvailable) {
            timePreferenceGroup.check(R.id.btnPreferencePM);
            selectedTimePreference = "PM";
            txtSummaryTime.setText("Preferred time: Afternoon (PM)");
        } else if (amPreferenceAvailable) {
            timePreferenceGroup.check(R.id.btnPreferenceAM);
            selectedTimePreference = "AM";
            txtSummaryTime.setText("Preferred time: Morning (AM)");
        } else if (pmPreferenceAvailable) {
            timePreferenceGroup.check(R.id.btnPreferencePM);
            selectedTimePreference = "PM";
            txtSummaryTime.setText("Preferred time: Afternoon (PM)");
        } else if (anyPreferenceAvailable) {
            timePreferenceGroup.check(R.id.btnPreferenceAny);
            selectedTimePreference = "ANY";
            txtSummaryTime.setText("Preferred time: No preference");
        } else {
            timePreferenceGroup.clearChecked();
            selectedTimePreference = "";
        }
    }

    /**
     * Colors are looked up on every call. ColorStateList uses the first matching state set, here
     * in the order disabled, checked, default. An available button is surface-colored with dark
     * text and turns primary blue with white text when checked; an unavailable one is disabled and
     * drawn light red with red text and border in every state.
     */
    private void applyPreferenceButtonStyle(MaterialButton button, boolean enabled) {
        int primaryBlue = ContextCompat.getColor(requireContext(), R.color.primary_blue);
        int errorRed = ContextCompat.getColor(requireContext(), R.color.error_red);
        int errorRedLight = ContextCompat.getColor(requireContext(), R.color.error_red_light);
        int surface = ContextCompat.getColor(requireContext(), R.color.surface);
        int textPrimary = ContextCompat.getColor(requireContext(), R.color.text_primary);
        int white = ContextCompat.getColor(requireContext(), R.color.white);

        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        };

        if (enabled) {
            button.setEnabled(true);
            button.setAlpha(1f);
            button.setBackgroundTintList(
                    new ColorStateList(states, new int[]{surface, primaryBlue, surface})
            );
            button.setTextColor(
                    new ColorStateList(states, new int[]{textPrimary, white, textPrimary})
            );
            button.setStrokeColor(
                    new ColorStateList(states, new int[]{primaryBlue, primaryBlue, primaryBlue})
            );
        } else {
            button.setEnabled(false);
            button.setAlpha(1f);
            button.setBackgroundTintList(ColorStateList.valueOf(errorRedLight));
            button.setTextColor(ColorStateList.valueOf(errorRed));
            button.setStrokeColor(ColorStateList.valueOf(errorRed));
        }
    }

    /**
     * Fills the header and the summary from the arguments, using "Clinic Name" and "Address" when
     * those are empty.
     */
    private void displayClinicDetails() {
        txtTopClinicName.setText(
                clinicName.isEmpty()
                        ? "Clinic Name"
                        : clinicName
        );

        txtTopClinicAddress.setText(
                clinicAddress.isEmpty()
                        ? "Address"
                        : clinicAddress
        );

        // Cards are listed only when the count is positive and the details are present. For
        // example, a count of 2 with details gives "Accepted Health Cards (2):" followed by the
        // details on the next line.
        if (acceptedHealthcardCount > 0
                && !acceptedHealthcardsDetails.isEmpty()) {

            txtTopAcceptedHealthcards.setText(
                    "Accepted Health Cards ("
                            + acceptedHealthcardCount
                            + "):\n"
                            + acceptedHealthcardsDetails
            );

        } else {
            txtTopAcceptedHealthcards.setText(
                    "Accepted Health Cards: None listed"
            );
        }

        // The summary uses clinicName as it is, with no placeholder for an empty name.
        txtSummaryClinicName.setText(
                "Clinic Name: " + clinicName
        );
    }

    /**
     * Compares year and month with the device's current date in its default time zone.
     */
    private boolean isDisplayedMonthCurrentMonth() {
        Calendar now = Calendar.getInstance();
        return displayedMonth.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && displayedMonth.get(Calendar.MONTH) == now.get(Calendar.MONTH);
    }

    /**
     * Loads fully booked days, closed days and booked slots for the shown month, narrowed by
     * treatment and dentist when chosen, then redraws the calendar. Each call supersedes the
     * previous one: the queued request is cancelled, and the generation and context snapshots make
     * any older reply that still arrives be ignored.
     */
    private void loadFullyBookedDatesForDisplayedMonth() {
        if (clinicId.isEmpty()) return;

        final String requestedClinicId = clinicId;
        final int requestedYear = displayedMonth.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so the request and calendarDataMonth use the 1-based
        // number; for example, index 0 is sent as month=1.
        final int requestedMonth = displayedMonth.get(Calendar.MONTH) + 1;
        final int requestGeneration = ++calendarRequestGeneration;
        final String requestedServiceId = selectedServiceId;
        final String requestedDentistId = selectedPreferredDentistId;

        // When the same context is simply reloaded, as after a cancellation, the caches stay on
        // screen until the reply replaces them.
        boolean monthContextChanged =
                !requestedClinicId.equals(calendarDataClinicId)
                        || !requestedServiceId.equals(calendarDataServiceId)
                        || !requestedDentistId.equals(calendarDataDentistId)
                        || requestedYear != calendarDataYear
                        || requestedMonth != calendarDataMonth;

        // Cached calendar data belongs to another clinic, service, dentist or month.
        if (monthContextChanged) {
            fullyBookedDates.clear();
            closedDates.clear();
            bookedSlotsByDate.clear();
            calendarDataClinicId = requestedClinicId;
            calendarDataServiceId = requestedServiceId;
            calendarDataDentistId = requestedDentistId;
            calendarDataYear = requestedYear;
            calendarDataMonth = requestedMonth;
            // Redrawn at once, so the grid never shows another month's or service's marks while
            // the request is pending.
            renderCalendar();
        }

        String url = URL_FULLY_BOOKED_DATES
                + "?clinic_id=" + requestedClinicId
                + "&year=" + requestedYear
                + "&month=" + requestedMonth;

        if (!requestedServiceId.isEmpty()) {
            url += "&service_id=" + requestedServiceId;
        }

        if (!requestedDentistId.isEmpty()) {
            url += "&dentist_id=" + requestedDentistId;
        }

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    // Any change of generation, clinic, treatment, dentist or month since sending
                    // makes this reply stale.
                    if (!isAdded()
                            || requestGeneration != calendarRequestGeneration
                            || !requestedClinicId.equals(clinicId)
                            || !requestedServiceId.equals(selectedServiceId)
                            || !requestedDentistId.equals(selectedPreferredDentistId)
                            || requestedYear != displayedMonth.get(Calendar.YEAR)
                            || requestedMonth != displayedMonth.get(Calendar.MONTH) + 1) {
                        return;
                    }

                    try {
                        // Cleared before parsing. On a non-success reply, fully booked and closed
                        // marks are removed, but booked slots are left as they were.
                        fullyBookedDates.clear();
                        closedDates.clear();

                        JSONObject json =
                                new JSONObject(response.trim());

                        if (!"1".equals(
                                json.optString("success", "0")
                        )) {
                            Toast.makeText(
                                    requireContext(),
                                    json.optString(
                                            "message",
                                            "Unable to load availability"
                                    ),
                                    Toast.LENGTH_SHORT
                            ).show();
                            renderCalendar();
                            return;
                        }

                        JSONArray dates =
                                json.optJSONArray(
                                        "fully_booked_dates"
                                );

                        if (dates != null) {
                            // Empty entries are skipped. Dates are stored as sent and mark a day
                            // only if they equal renderCalendar's zero-padded keys.
                            for (int i = 0; i < dates.length(); i++) {
                                String date =
                                        dates.optString(i, "");
                                if (!date.isEmpty()) {
                                    fullyBookedDates.add(date);
                                }
                            }
                        }

                        JSONArray closedDateArray =
                                json.optJSONArray("closed_dates");

                        if (closedDateArray != null) {
                            for (int i = 0; i < closedDateArray.length(); i++) {
                                String date =
                                        closedDateArray.optString(i, "");
                                if (!date.isEmpty()) {
                                    closedDates.add(date);
                                }
                            }
                        }

                        // booked_slots_by_date takes precedence. booked_times_by_date, which holds
                        // bare start times, is read only when the first key is absent.
                        bookedSlotsByDate.clear();

                        JSONObject bookedSlotsJson =
                                json.optJSONObject("booked_slots_by_date");

                        if (bookedSlotsJson != null) {
                            Iterator<String> dateKeys =
                                    bookedSlotsJson.keys();

                            while (dateKeys.hasNext()) {
                                String dateKey = dateKeys.next();
                                JSONArray slotArray =
                                        bookedSlotsJson.optJSONArray(dateKey);

                                if (slotArray == null) continue;

                                List<BookingCalendarDay.BookedSlot> slots =
                                        new ArrayList<>();

                                for (int i = 0; i < slotArray.length(); i++) {
                                    JSONObject slotJson =
                                            slotArray.optJSONObject(i);

                                    if (slotJson == null) continue;

                                    String startTime =
                                            slotJson.optString("start_time", "");
                                    // A slot without duration_minutes counts as 30 minutes. Slots
                                    // without start_time are skipped, and a date left with no
                                    // usable slots gets no entry.
                                    int durationMinutes =
                                            slotJson.optInt("duration_minutes", 30);

                                    if (!startTime.isEmpty()) {
                                        slots.add(
                                                new BookingCalendarDay.BookedSlot(
                                                        startTime,
                                                        durationMinutes,
                                                        slotJson.optString("dentist_id", ""),
                                                        slotJson.optString("dentist_name", "")
                                                )
                                        );
                                    }
                                }

                                if (!slots.isEmpty()) {
                                    bookedSlotsByDate.put(dateKey, slots);
                                }
                            }
                        } else {
                            JSONObject bookedTimesJson =
                                    json.optJSONObject("booked_times_by_date");

                            if (bookedTimesJson != null) {
                                Iterator<String> dateKeys =
                                        bookedTimesJson.keys();

                                while (dateKeys.hasNext()) {
                                    String dateKey = dateKeys.next();
                                    JSONArray times =
                                            bookedTimesJson.optJSONArray(dateKey);

                                    if (times == null) continue;

                                    List<BookingCalendarDay.BookedSlot> slots =
                                            new ArrayList<>();

                                    for (int i = 0; i < times.length(); i++) {
                                        String startTime =
                                                times.optString(i, "");

                                        // These bare start times become slots with a fixed
                                        // 30-minute duration.
                                        if (!startTime.isEmpty()) {
                                            slots.add(
                                                    new BookingCalendarDay.BookedSlot(
                                                            startTime,
                                                            30
                                                    )
                                            );
                                        }
                                    }

                                    if (!slots.isEmpty()) {
                                        bookedSlotsByDate.put(dateKey, slots);
                                    }
                                }
                            }
                        }

                        // A selected date that the reply marks as closed is dropped, together with
                        // every result derived from it.
                        if (closedDates.contains(selectedDate)) {
                            selectedDate = "";
                            txtSummaryDate.setText("Date:");
                            bookingCalendarAdapter.setSelectedDate("");
                            clearServiceFitAvailability();
                            resetTimePreferenceAvailability();
                        }

                        renderCalendar();

                    } catch (JSONException e) {
                        // A malformed reply empties all three caches, so no day is marked, and the
                        // raw reply is shown in a long toast.
                        fullyBookedDates.clear();
                        closedDates.clear();
                        bookedSlotsByDate.clear();
                        renderCalendar();

                        Toast.makeText(
                                requireContext(),
                                "Calendar response error: " + response,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    // Errors for a stale request stay silent. Otherwise the old marks remain and a
                    // toast reports the failure.
                    if (!isAdded()
                            || requestGeneration != calendarRequestGeneration
                            || !requestedClinicId.equals(clinicId)) {
                        return;
                    }

                    Toast.makeText(
                            requireContext(),
                            "Unable to refresh calendar availability",
                            Toast.LENGTH_SHORT
                    ).show();
                }
        );
        request.setShouldCache(false);
        request.setTag(CALENDAR_REQUEST_TAG);
        // Created again if onDestroyView has already stopped the queue and set it to null.
        if (calendarRequestQueue == null) {
            calendarRequestQueue = Volley.newRequestQueue(requireContext());
        }
        // Cancelling before adding leaves at most one calendar request in this queue at a time.
        calendarRequestQueue.cancelAll(CALENDAR_REQUEST_TAG);
        calendarRequestQueue.add(request);
    }

    /**
     * Rebuilds the whole grid from displayedMonth and the three caches. Leading placeholders fill
     * up to the first weekday, then come one cell per day and trailing placeholders to finish the
     * last week. For example, a 30-day month starting on a Wednesday (DAY_OF_WEEK 4) gets 3
     * blanks, 33 cells, padded to 35.
     */
    private void renderCalendar() {
        txtCalendarMonth.setText(
                String.format(
                        Locale.getDefault(),
                        "%1$tB %1$tY",
                        displayedMonth
                )
        );

        // Disabled in the current month, matching the click guard in setupCalendar.
        btnPreviousMonth.setEnabled(
                !isDisplayedMonthCurrentMonth()
        );

        Calendar monthCalendar =
                (Calendar) displayedMonth.clone();
        monthCalendar.set(Calendar.DAY_OF_MONTH, 1);

        int firstDayOfWeek =
                monthCalendar.get(Calendar.DAY_OF_WEEK);
        // Weeks start on Sunday regardless of locale, since Calendar.SUNDAY is 1; a month starting
        // on Sunday gets no blanks.
        int leadingBlanks = firstDayOfWeek - Calendar.SUNDAY;
        int daysInMonth =
                monthCalendar.getActualMaximum(
                        Calendar.DAY_OF_MONTH
                );

        List<BookingCalendarDay> days =
                new ArrayList<>();

        for (int i = 0; i < leadingBlanks; i++) {
            days.add(BookingCalendarDay.placeholder());
        }

        // Past days are judged against the device's midnight, so today itself stays selectable.
        Calendar today = Calendar.getInstance();
        resetToStartOfDay(today);

        for (int day = 1; day <= daysInMonth; day++) {
            Calendar dayCalendar =
                    (Calendar) monthCalendar.clone();
            dayCalendar.set(Calendar.DAY_OF_MONTH, day);
            resetToStartOfDay(dayCalendar);

            // Builds the cache key with Locale.US digits and zero padding. For example, month
            // index 2 and day 5 give "03" and "05" after the four-digit year, which must equal the
            // server's date text for a mark to apply.
            String dateValue = String.format(
                    Locale.US,
                    "%04d-%02d-%02d",
                    dayCalendar.get(Calendar.YEAR),
                    dayCalendar.get(Calendar.MONTH) + 1,
                    day
            );

            boolean isClosed =
                    closedDates.contains(dateValue);

            boolean isPastDate =
                    dayCalendar.before(today);

            boolean isFullyBooked =
                    fullyBookedDates.contains(dateValue);

            List<BookingCalendarDay.BookedSlot> bookedSlots =
                    bookedSlotsByDate.get(dateValue);

            days.add(
                    new BookingCalendarDay(
                            day,
                            dateValue,
                            false,
                            isFullyBooked,
                            isClosed,
                            isPastDate,
                            bookedSlots
                    )
            );
        }

        while (days.size() % 7 != 0) {
            days.add(BookingCalendarDay.placeholder());
        }

        bookingCalendarAdapter.setDays(days);
        // The selection is passed again after setDays replaces the cells.
        bookingCalendarAdapter.setSelectedDate(selectedDate);
    }

    /**
     * Builds the booked-times dialog in code: a title, the formatted date, a count badge, one card
     * per slot and a privacy note.
     */
    private void showBookedTimesDialog(
            BookingCalendarDay day
    ) {
        if (!isAdded() || day == null) return;

        List<BookingCalendarDay.BookedSlot> bookedSlots =
                day.getBookedSlots();

        if (!day.hasAppointments()) {
            return;
        }

        LinearLayout container =
                new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(
                dp(20),
                dp(18),
                dp(20),
                dp(18)
        );

        TextView title =
                new TextView(requireContext());
        title.setText("Booked schedule");
        title.setTextColor(Color.parseColor("#12344D"));
        title.setTextSize(20);
        title.setTypeface(
                title.getTypeface(),
                Typeface.BOLD
        );
        container.addView(title);

        TextView dateText =
                new TextView(requireContext());
        dateText.setText(formatBookedDate(day.getDateValue()));
        dateText.setTextColor(Color.parseColor("#60798C"));
        dateText.setTextSize(13);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dateParams.setMargins(0, dp(3), 0, dp(12));
        dateText.setLayoutParams(dateParams);
        container.addView(dateText);

        TextView countText =
                new TextView(requireContext());
        // The plural suffix is added only when the count is not 1, e.g. "1 occupied appointment"
        // but "3 occupied appointments".
        countText.setText(
                bookedSlots.size()
                        + " occupied appointment"
                        + (bookedSlots.size() == 1 ? "" : "s")
        );
        countText.setTextColor(Color.parseColor("#0F6F91"));
        countText.setTextSize(12);
        countText.setTypeface(
                countText.getTypeface(),
                Typeface.BOLD
        );
        GradientDrawable countBadge = new GradientDrawable();
        countBadge.setColor(Color.parseColor("#EAF7FB"));
        // A 999 dp corner radius is far larger than the badge's height, so its ends are drawn
        // fully rounded.
        countBadge.setCornerRadius(dp(999));
        countText.setBackground(countBadge);
        countText.setPadding(
                dp(11),
                dp(6),
                dp(11),
                dp(6)
        );
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        countParams.setMargins(0, 0, 0, dp(12));
        countText.setLayoutParams(countParams);
        container.addView(countText);

        ScrollView scrollView =
                new ScrollView(requireContext());

        LinearLayout slotContainer =
                new LinearLayout(requireContext());
        slotContainer.setOrientation(
                LinearLayout.VERTICAL
        );

        for (BookingCalendarDay.BookedSlot slot : bookedSlots) {
            slotContainer.addView(createBookedSlotCard(slot));
        }

        scrollView.addView(slotContainer);

        // The slot list scrolls inside a 350 dp box once there are more than four slots; with up
        // to four it wraps its content.
        LinearLayout.LayoutParams scrollParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        bookedSlots.size() > 4
                                ? dp(350)
                                : LinearLayout.LayoutParams.WRAP_CONTENT
                );

        scrollView.setLayoutParams(scrollParams);
        container.addView(scrollView);

        TextView note =
                new TextView(requireContext());
        note.setText(
                "Booked time, duration, and scheduled dentist are shown. Patient information stays private."
        );
        note.setTextColor(Color.parseColor("#718596"));
        note.setTextSize(11);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        noteParams.setMargins(0, dp(8), 0, 0);
        note.setLayoutParams(noteParams);
        container.addView(note);

        new AlertDialog.Builder(requireContext())
                .setView(container)
                .setPositiveButton(
                        "Close",
                        null
                )
                .show();
    }

    /**
     * Draws one row per slot: start–end time and dentist on the left, and a duration badge on the
     * right. For example, start "09:30:00" with 45 minutes shows "9:30 AM – 10:15 AM" and "45 min"
     * in an English locale.
     */
    private View createBookedSlotCard(BookingCalendarDay.BookedSlot slot) {
        LinearLayout card = new LinearLayout(requireContext());
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#F8FBFD"));
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), Color.parseColor("#DCE8EF"));
        card.setBackground(background);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(0, 0, 0, dp(9));
        card.setLayoutParams(cardParams);

        LinearLayout details = new LinearLayout(requireContext());
        details.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the details take all the width left of the badge.
        details.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        String start = formatBookedTime(slot.getStartTime());
        String end = formatBookedEndTime(slot.getStartTime(), slot.getDurationMinutes());

        TextView time = new TextView(requireContext());
        time.setText(start + " – " + end);
        time.setTextColor(Color.parseColor("#12344D"));
        time.setTextSize(15);
        time.setTypeface(time.getTypeface(), Typeface.BOLD);
        details.addView(time);

        TextView dentist = new TextView(requireContext());
        String dentistName = slot.getDentistName();
        // Without a dentist name the card reads "Occupied appointment"; otherwise it reads "Booked
        // • Dr. " followed by the name.
        dentist.setText(dentistName.isEmpty() ? "Occupied appointment" : "Booked • Dr. " + dentistName);
        dentist.setTextColor(Color.parseColor("#718596"));
        dentist.setTextSize(11);
        LinearLayout.LayoutParams dentistParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dentistParams.setMargins(0, dp(3), 0, 0);
        dentist.setLayoutParams(dentistParams);
        details.addView(dentist);

        card.addView(details);

        TextView duration = new TextView(requireContext());
        duration.setText(slot.getDurationMinutes() + " min");
        duration.setTextColor(Color.parseColor("#0F6F91"));
        duration.setTextSize(12);
        duration.setTypeface(duration.getTypeface(), Typeface.BOLD);
        GradientDrawable durationBadge = new GradientDrawable();
        durationBadge.setColor(Color.parseColor("#EAF7FB"));
        durationBadge.setCornerRadius(dp(999));
        duration.setBackground(durationBadge);
        duration.setPadding(dp(10), dp(6), dp(10), dp(6));
        card.addView(duration);

        return card;
    }

    /**
     * Turns year-month-day text into a long, localized date with weekday, month name, day and
     * year. Text that does not parse is returned unchanged.
     */
    private String formatBookedDate(String value) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            parser.setLenient(false);
            Date parsed = parser.parse(value);
            if (parsed != null) {
                return new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault()).format(parsed);
            }
        } catch (ParseException ignored) {
        }
        return value;
    }

    /**
     * Tries HH:mm:ss first, then HH:mm, and adds the duration before formatting as h:mm a. For
     * example, "13:50" fails the first pattern, parses with the second and plus 20 minutes gives
     * "2:10 PM". Returns "" if neither pattern parses.
     */
    private String formatBookedEndTime(String startTime, int durationMinutes) {
        String[] patterns = new String[]{"HH:mm:ss", "HH:mm"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                parser.setLenient(false);
                Date parsed = parser.parse(startTime);
                if (parsed != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(parsed);
                    // Math.max keeps the end at least one minute after the start, even for a
                    // duration of 0 or below.
                    calendar.add(Calendar.MINUTE, Math.max(1, durationMinutes));
                    return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(calendar.getTime());
                }
            } catch (ParseException ignored) {
            }
        }
        return "";
    }

    /**
     * Converts dp to pixels with rounding; for example, 14 dp at density 2.625 is 36.75, which
     * gives 37.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Uses the same two patterns as the end-time formatter on the trimmed text. "09:30:00" matches
     * HH:mm:ss, while "09:30" fails it and matches HH:mm. A value neither pattern matches is shown
     * trimmed; null or blank gives "".
     */
    private String formatBookedTime(String value) {
        if (value == null || value.trim().isEmpty()) return "";

        String normalized = value.trim();
        String[] patterns = new String[]{"HH:mm:ss", "HH:mm"};

        for (String pattern : patterns) {
            try {
                SimpleDateFormat parser =
                        new SimpleDateFormat(pattern, Locale.US);
                parser.setLenient(false);

                Date parsedTime =
                        parser.parse(normalized);

                if (parsedTime != null) {
                    return new SimpleDateFormat(
                            "h:mm a",
                            Locale.getDefault()
                    ).format(parsedTime);
                }
            } catch (ParseException ignored) {
            }
        }

        return normalized;
    }

    /**
     * Moves the calendar to 00:00:00.000 of its own day in its own time zone, leaving the date
     * untouched.
     */
    private void resetToStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * POSTs the patient id and rebuilds both appointment lists from the reply. Completed,
     * unreviewed appointments go to To Rate; the others go to the active list unless archived or
     * already past, and the rest are left out. It also updates the status snapshot behind
     * automatic review prompts and may then open one.
     */
    private void loadAppointments(String patientId) {
        StringRequest request = new StringRequest(
                Request.Method.POST,
                ApiConfig.BASE_URL + "get_appointments.php",
                response -> {
                    try {
                        JSONObject json =
                                new JSONObject(response);

                        String success =
                                json.optString("success", "0");

                        // Both lists are cleared before the success check, so a failure reply
                        // leaves both lists empty.
                        appointmentList.clear();
                        toRateAppointmentList.clear();

                        Map<String, String> currentAppointmentStatuses =
                                new HashMap<>();

                        if ("1".equals(success)) {
                            JSONArray array =
                                    json.optJSONArray(
                                            "appointments"
                                    );

                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item =
                                            array.getJSONObject(i);

                                    String timeText =
                                            cleanNullableText(
                                                    item.optString(
                                                            "appointment_time",
                                                            ""
                                                    )
                                            );

                                    String endTimeText =
                                            cleanNullableText(
                                                    item.optString(
                                                            "appointment_end_time",
                                                            ""
                                                    )
                                            );

                                    String preferenceText =
                                            item.optString(
                                                    "time_preference",
                                                    "ANY"
                                            );

                                    // Shows a time range when a time is set, e.g. "09:00:00" and
                                    // "09:40:00" give "9:00 AM - 9:40 AM". Without a time it shows
                                    // the requested period instead.
                                    String displayTime =
                                            !timeText.isEmpty()
                                                    ? formatAppointmentTimeRange(
                                                    timeText,
                                                    endTimeText
                                            )
                                                    : formatPreferenceForAppointmentCard(
                                                    preferenceText
                                            );

                                    // First and last names are joined with a space and trimmed, so
                                    // a missing part leaves no stray space.
                                    String dentistName =
                                            (
                                                    item.optString(
                                                            "dentist_firstname",
                                                            ""
                                                    )
                                                            + " "
                                                            + item.optString(
                                                            "dentist_lastname",
                                                            ""
                                                    )
                                            ).trim();

                                    // review_submitted and can_review count as true only when they
                                    // read as the integer 1; optInt also converts numeric strings.
                                    AppointmentModel model =
                                            new AppointmentModel(
                                                    item.optString("appointment_id"),
                                                    item.optString("patient_id"),
                                                    item.optString("clinic_id"),
                                                    item.optString("dentist_id"),
                                                    item.optString("clinic_name"),
                                                    item.optString("appointment_date"),
                                                    displayTime,
                                                    item.optString("status"),
                                                    dentistName,
                                                    item.optString("specialization"),
                                                    item.optString("service_name"),
                                                    item.optString("cancellation_reason", ""),
                                                    item.optString("canceled_by", ""),
                                                    item.optString("canceled_at", ""),
                                                    item.optInt("review_submitted", 0) == 1,
                                                    item.optInt("can_review", 0) == 1
                                            );

                                    // Trimmed and lower-cased once here, then used for every
                                    // status check below.
                                    String normalizedStatus =
                                            item.optString("status", "")
                                                    .trim()
                                                    .toLowerCase(Locale.ROOT);

                                    String appointmentId =
                                            item.optString("appointment_id", "")
                                                    .trim();

                                    // Appointments without an id are still listed, but they cannot
                                    // be tracked for review prompts.
                                    if (!appointmentId.isEmpty()) {
                                        currentAppointmentStatuses.put(
                                                appointmentId,
                                                normalizedStatus
                                        );

                                        // Queue an automatic review prompt for appointments completed since the first load.
                                        if (appointmentStatusBaselineLoaded
                                                && !model.isReviewSubmitted()
                                                && (
                                                "done".equals(normalizedStatus)
                                                        || "completed".equals(normalizedStatus)
                                        )) {
                                            String previousStatus =
                                                    lastAppointmentStatuses.get(appointmentId);

                                            // A status change counts only when a previous status
                                            // was recorded and it was not already done or
                                            // completed. An appointment seen for the first time in
                                            // this load has no previous status.
                                            boolean statusJustChanged =
                                                    previousStatus != null
                                                            && !isCompletedStatus(previousStatus);

                                            long completedAtMillis =
                                                    parseCompletedAtMillis(
                                                            item.optString(
                                                                    "completed_at",
                                                                    ""
                                                            )
                                                    );

                                            // Alternatively, completed_at must be no earlier than
                                            // 2 seconds before the baseline. For example, with a
                                            // baseline of 100000 ms, completed_at 98500 qualifies
                                            // and 97000 does not; an unparsable completed_at, read
                                            // as 0, never qualifies.
                                            boolean completedSinceBaseline =
                                                    completedAtMillis > 0L
                                                            && appointmentStatusBaselineMillis > 0L
                                                            && completedAtMillis
                                                            >= appointmentStatusBaselineMillis - 2000L;

                                            if (statusJustChanged || completedSinceBaseline) {
                                                autoReviewPendingAppointmentIds.add(appointmentId);
                                            }
                                        }
                                    }

                                    // To Rate wins over the active list. A completed appointment
                                    // that has already been reviewed is archived, so it appears in
                                    // neither list.
                                    boolean isToRate =
                                            (
                                                    "done".equals(normalizedStatus)
                                                            || "completed".equals(normalizedStatus)
                                            )
                                                    && !model.isReviewSubmitted();
                                    // A non-archived appointment whose end, start or date is
                                    // already past is left out of the active list.
                                    boolean appointmentPassed = hasAppointmentPassed(item);

                                    if (isToRate) {
                                        toRateAppointmentList.add(model);
                                    } else if (!isArchivedStatus(normalizedStatus)
                                            && !appointmentPassed) {
                                        appointmentList.add(model);
                                    }
                                }
                            }
                        } else {
                            // A failure reply leaves both lists empty and shows the server's
                            // message or a default text.
                            Toast.makeText(
                                    requireContext(),
                                    json.optString(
                                            "message",
                                            "Unable to load appointments"
                                    ),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        // The snapshot and the baseline change only on a successful reply, so a
                        // failed load does not disturb change detection.
                        if ("1".equals(success)) {
                            lastAppointmentStatuses.clear();
                            lastAppointmentStatuses.putAll(currentAppointmentStatuses);

                            if (!appointmentStatusBaselineLoaded) {
                                appointmentStatusBaselineLoaded = true;
                                appointmentStatusBaselineMillis = System.currentTimeMillis();
                            }
                        }

                        // The adapters hold the cleared and refilled lists, so a full redraw is
                        // enough.
                        appointmentAdapter.notifyDataSetChanged();
                        toRateAppointmentAdapter.notifyDataSetChanged();
                        updateAppointmentEmptyStates();
                        updateToRateVisibility();
                        // Runs only after the lists are final, because it looks for pending ids
                        // among the To Rate entries.
                        maybeAutoPromptCompletedReview();

                    } catch (JSONException e) {
                        Toast.makeText(
                                getContext(),
                                "Appointment JSON error: "
                                        + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error ->
                        Toast.makeText(
                                getContext(),
                                "Unable to load appointments",
                                Toast.LENGTH_LONG
                        ).show()
        ) {
            // Form body of the POST. It uses the method's patientId parameter, which shadows the
            // field of the same name.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> p =
                        new HashMap<>();

                p.put(
                        "patient_id",
                        patientId
                );

                return p;
            }
        };

        request.setShouldCache(false);

        ApiConfig.requestQueue(requireContext())
                .add(request);
    }

    /**
     * Trims, and maps null, blank and the text "null" in any case to "". This matters because
     * org.json's optString returns "null" for a JSON null value.
     */
    private String cleanNullableText(String value) {
        if (value == null) return "";

        String trimmed = value.trim();

        if (
                trimmed.isEmpty()
                        || "null".equalsIgnoreCase(trimmed)
        ) {
            return "";
        }

        return trimmed;
    }

    /**
     * Returns the start alone when there is no end, otherwise "start - end"; each side goes
     * through formatDatabaseTime.
     */
    private String formatAppointmentTimeRange(
            String startTime,
            String endTime
    ) {
        String startDisplay =
                formatDatabaseTime(startTime);

        if (
                endTime == null
                        || endTime.trim().isEmpty()
        ) {
            return startDisplay;
        }

        String endDisplay =
                formatDatabaseTime(endTime);

        return startDisplay + " - " + endDisplay;
    }

    /**
     * Parses like formatBookedTime, but the output uses Locale.US, so the AM/PM markers are always
     * English. Unparsable text is returned trimmed.
     */
    private String formatDatabaseTime(String value) {
        if (
                value == null
                        || value.trim().isEmpty()
        ) {
            return "";
        }

        String normalized =
                value.trim();

        String[] patterns =
                new String[]{
                        "HH:mm:ss",
                        "HH:mm"
                };

        SimpleDateFormat displayFormat =
                new SimpleDateFormat(
                        "h:mm a",
                        Locale.US
                );

        for (String pattern : patterns) {
            SimpleDateFormat parser =
                    new SimpleDateFormat(
                            pattern,
                            Locale.US
                    );

            parser.setLenient(false);

            try {
                Date parsedTime =
                        parser.parse(normalized);

                if (parsedTime != null) {
                    return displayFormat.format(parsedTime);
                }

            } catch (ParseException ignored) {
            }
        }

        return normalized;
    }

    /**
     * Matches case-insensitively, so "am" gives "Preferred: AM". Anything else, including "ANY"
     * and an empty value, gives "No preferred time".
     */
    private String formatPreferenceForAppointmentCard(
            String value
    ) {
        if (
                "AM".equalsIgnoreCase(value)
        ) {
            return "Preferred: AM";
        }

        if (
                "PM".equalsIgnoreCase(value)
        ) {
            return "Preferred: PM";
        }

        return "No preferred time";
    }

    /**
     * Case-insensitive substring test: "Clinic is SUSPENDED" and "suspension" both match, and null
     * does not.
     */
    private boolean isClinicSuspendedMessage(String message) {
        if (message == null) {
            return false;
        }

        String normalized = message
                .toLowerCase(Locale.US);

        return normalized.contains("suspend");
    }

    /**
     * Modal dialog that the back key or an outside touch cannot dismiss. Its only button pops the
     * activity's back stack, leaving the booking screen. A blank message is replaced by a default
     * text.
     */
    private void showSuspendedClinicDialog(String message) {
        if (!isAdded()) {
            return;
        }

        new AlertDialog.Builder(requireContext())
                .setTitle("Clinic unavailable")
                .setMessage(
                        message == null || message.trim().isEmpty()
                                ? "This clinic is suspended and is not accepting bookings."
                                : message.trim()
                )
                .setCancelable(false)
                .setPositiveButton(
                        "Back to clinics",
                        (dialog, which) ->
                                requireActivity()
                                        .getSupportFragmentManager()
                                        .popBackStack()
                )
                .show();
    }

    /**
     * Loads the clinic's treatments and builds one ServiceModel per entry. In reschedule mode it
     * then preselects the original treatment, and in every mode it checks that any selected
     * treatment has an available dentist.
     */
    private void loadServices(
            String clinicId
    ) {
        if (!isAdded()) {
            return;
        }

        String url =
                URL_SERVICES
                        + "?clinic_id="
                        + clinicId.trim();

        StringRequest request =
                new StringRequest(
                        Request.Method.GET,
                        url,
                        response -> {
                            if (!isAdded()) {
                                return;
                            }

                            try {
                                JSONObject json =
                                        new JSONObject(
                                                response.trim()
                                        );

                                if (
                                        !"1".equals(
                                                json.optString(
                                                        "success",
                                                        "0"
                                                )
                                        )
                                ) {
                                    String message =
                                            json.optString(
                                                    "message",
                                                    "Unable to load treatments"
                                            );

                                    // A message that mentions suspension empties the list and
                                    // blocks the screen with the suspended-clinic dialog, not just
                                    // a toast.
                                    if (isClinicSuspendedMessage(message)) {
                                        serviceList.clear();

                                        if (serviceAdapter != null) {
                                            serviceAdapter.notifyDataSetChanged();
                                        }

                                        showSuspendedClinicDialog(message);
                                        return;
                                    }

                                    Toast.makeText(
                                            requireContext(),
                                            message,
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                JSONArray array =
                                        json.optJSONArray(
                                                "services"
                                        );

                                serviceList.clear();

                                if (array != null) {
                                    for (int i = 0; i < array.length(); i++) {
                                        // getJSONObject throws for an entry that is not an object,
                                        // which aborts the parse and leads to the error toast.
                                        JSONObject item =
                                                array.getJSONObject(i);

                                        String serviceId =
                                                item.optString(
                                                        "service_id",
                                                        ""
                                                );

                                        // Entries without their own clinic_id take the clinic that
                                        // was requested.
                                        String itemClinicId =
                                                item.optString(
                                                        "clinic_id",
                                                        clinicId
                                                );

                                        String serviceName =
                                                item.optString(
                                                        "service_name",
                                                        ""
                                                );

                                        String serviceDescription =
                                                item.optString(
                                                        "service_description",
                                                        ""
                                                );

                                        String price =
                                                item.optString(
                                                        "price",
                                                        "0.00"
                                                );

                                        String requiredSpecialization =

                                                item.optString(
                                                        "required_specialization",
                                                        ""
                                                );

                                        // Defaults are 30 minutes of treatment and 10 of
                                        // preparation, and total_minutes defaults to their sum.
                                        // For example, a duration of 45 with no preparation or
                                        // total given yields 55.
                                        int durationMinutes =

                                                item.optInt(
                                                        "duration_minutes",
                                                        30
                                                );

                                        int preparationMinutes =

                                                item.optInt(
                                                        "preparation_minutes",
                                                        10
                                                );

                                        int totalMinutes =

                                                item.optInt(
                                                        "total_minutes",

                                                        durationMinutes
                                                                + preparationMinutes
                                                );

                                        // available_dentist_count wins when present. If it is
                                        // absent, is_available true counts as one dentist and
                                        // false or missing as none.
                                        int availableDentistCount =
                                                item.optInt(
                                                        "available_dentist_count",
                                                        item.optBoolean(
                                                                "is_available",
                                                                false
                                                        ) ? 1 : 0
                                                );

                                        ServiceModel service =
                                                new ServiceModel(
                                                        serviceId,
                                                        itemClinicId,
                                                        serviceName,
                                                        serviceDescription,
                                                        price,
                                                        requiredSpecialization,

                                                        durationMinutes,
                                                        preparationMinutes,
                                                        totalMinutes,
                                                        availableDentistCount
                                                );

                                        serviceList.add(service);
                                    }
                                }

                                // In reschedule mode, preselect the original treatment by id, else by name.
                                if (
                                        rescheduleMode
                                                && selectedServiceId.isEmpty()
                                ) {
                                    ServiceModel matchedService = null;

                                    if (!rescheduleServiceId.isEmpty()) {
                                        for (ServiceModel service : serviceList) {
                                            if (rescheduleServiceId.equals(service.getServiceId())) {
                                                matchedService = service;
                                                break;
                                            }
                                        }
                                    }

                                    if (matchedService == null
                                            && !rescheduleServiceName.isEmpty()) {
                                        for (ServiceModel service : serviceList) {
                                            if (rescheduleServiceName.equalsIgnoreCase(
                                                    service.getServiceName()
                                            )) {
                                                matchedService = service;
                                                break;
                                            }
                                        }
                                    }

                                    // The adapter is told about the match, so the row is marked as
                                    // selected even though the list will be hidden.
                                    if (matchedService != null) {
                                        selectedServiceId = matchedService.getServiceId();
                                        selectedTreatment = matchedService.getServiceName();
                                        txtSummaryTreatment.setText(
                                                "Treatment: "
                                                        + selectedTreatment
                                                        + "\nEstimated time: "
                                                        + matchedService.getTotalMinutes()
                                                        + " minutes"
                                        );
                                        serviceAdapter.setSelectedServiceId(selectedServiceId);
                                    }
                                }

                                // In a reschedule an empty selection means the original treatment was not found.
                                boolean hasSelectedAvailableService = selectedServiceId.isEmpty() && !rescheduleMode;

                                // A selection is valid only if its service is still in the list
                                // and still has an available dentist.
                                if (!hasSelectedAvailableService) {
                                    for (ServiceModel service : serviceList) {
                                        if (selectedServiceId.equals(service.getServiceId())
                                                && service.hasAvailableDentist()) {
                                            hasSelectedAvailableService = true;
                                            break;
                                        }
                                    }
                                }

                                // A reschedule whose treatment is missing or has no dentist cannot
                                // be submitted, so saving is disabled. A new booking instead drops
                                // the invalid selection.
                                if (!hasSelectedAvailableService) {
                                    if (rescheduleMode) {
                                        btnSaveAppointment.setEnabled(false);
                                        Toast.makeText(
                                                requireContext(),
                                                "The original treatment is not currently available for rescheduling.",
                                                Toast.LENGTH_LONG
                                        ).show();
                                    } else {
                                        selectedServiceId = "";
                                        selectedTreatment = "";
                                        txtSummaryTreatment.setText("Treatment:");
                                        serviceAdapter.clearSelection();

                                        Toast.makeText(
                                                requireContext(),
                                                "No available dentist",
                                                Toast.LENGTH_SHORT
                                        ).show();
                                    }
                                } else {
                                    // Redrawn so the loaded services show their current
                                    // availability.
                                    serviceAdapter.notifyDataSetChanged();

                                    // In reschedule mode the dentist list is fetched only now,
                                    // once the original treatment id is known.
                                    if (rescheduleMode
                                            && !selectedServiceId.isEmpty()) {
                                        loadPreferredDentistsForSelectedService();
                                    }
                                }

                                // Hidden in reschedule mode, because the treatment cannot change
                                // there.
                                recyclerServices.setVisibility(
                                        rescheduleMode ? View.GONE : View.VISIBLE
                                );

                                recyclerServices.requestLayout();
                                // Runs last, so an already chosen date gets fit results for the
                                // fresh list; with no date it just clears them.
                                refreshServiceFitAvailability();

                            } catch (JSONException e) {
                                Toast.makeText(
                                        requireContext(),
                                        "Service response error:\n"
                                                + response,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },
                        error -> {
                            // The HTTP status is added when the server answered, e.g. "(HTTP
                            // 500)"; failures without a response get the plain text.
                            String message;

                            if (error.networkResponse != null) {
                                message =
                                        "Unable to connect to services (HTTP "
                                                + error.networkResponse
                                                .statusCode
                                                + ")";
                            } else {
                                message =
                                        "Unable to connect to services";
                            }

                            Toast.makeText(
                                    requireContext(),
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
                        });

        request.setShouldCache(false);

        ApiConfig.requestQueue(
                requireContext()
        ).add(request);
    }

    /**
     * Validates in a fixed order (login, clinic, date, treatment, period, text lengths, reschedule
     * id) and stops at the first failure with a toast. It then POSTs to the save or reschedule
     * endpoint; on success it hands a summary Bundle to the home screen and resets the form.
     */
    private void saveAppointment() {
        if (!isAdded() || getContext() == null) {
            return;
        }

        SharedPreferences pref =
                requireActivity().getSharedPreferences(
                        "user_session",
                        Context.MODE_PRIVATE
                );

        // Read again at submit time rather than taken from the patientId field, so the session as
        // it stands now is used.
        String loggedPatientId =
                pref.getString(
                        "patient_id",
                        ""
                );

        if (loggedPatientId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Patient not logged in",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (clinicId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Clinic ID missing",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (selectedDate.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Please select a date",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (
                selectedServiceId.isEmpty()
                        || selectedTreatment.isEmpty()
        ) {
            Toast.makeText(
                    getContext(),
                    "Please select a treatment",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Empty when applyTimePreferenceAvailability found no open period.
        if (selectedTimePreference.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Please select a time preference",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Medical history is not sent for a reschedule; its section is hidden there, and an empty
        // string is posted in its place.
        String medicalHistory =
            !rescheduleMode && inputBookingMedicalHistory != null
                    ? inputBookingMedicalHistory.getText()
                    .toString()
                    .trim()
                : "";

        // Limits count the characters of the trimmed text: 3000 for medical history and, below,
        // 2000 for notes.
        if (medicalHistory.length() > 3000) {
            Toast.makeText(
                    getContext(),
                    "Medical history is too long",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        String notes =
            inputBookingNotes != null
                    ? inputBookingNotes.getText()
                    .toString()
                    .trim()
                : "";

        if (notes.length() > 2000) {
            Toast.makeText(
                    getContext(),
                    "Notes are too long",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // A reschedule without the original appointment id cannot be matched on the server, so it
        // is refused here.
        if (rescheduleMode && rescheduleAppointmentId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Appointment ID missing for reschedule",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Both endpoints get the same form fields, except that the reschedule endpoint also gets
        // appointment_id.
        String requestUrl = rescheduleMode
                ? URL_RESCHEDULE_APPOINTMENT
                : URL_SAVE_APPOINTMENT;

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        requestUrl,
                        response -> {
                            // The button is re-enabled on every reply, success or not, undoing the
                            // disable before sending.
                            if (getContext() == null) return;
                            btnSaveAppointment.setEnabled(true);
                            try {
                                JSONObject json =
                                        new JSONObject(response);

                                String success =
                                        json.optString("success");

                                String message =
                                        json.optString(
                                                "message",
                                                rescheduleMode
                                                        ? "Reschedule request submitted"
                                                        : "Appointment request submitted"
                                        );

                                // Suspension is recognized only on a non-success reply, by the
                                // error_code CLINIC_SUSPENDED or by the message text.
                                if (
                                        !"1".equals(success)
                                                && (
                                                "CLINIC_SUSPENDED".equalsIgnoreCase(
                                                        json.optString("error_code", "")
                                                )
                                                        || isClinicSuspendedMessage(message)
                                        )
                                ) {
                                    showSuspendedClinicDialog(message);
                                    return;
                                }

                                Toast.makeText(
                                        getContext(),
                                        message,
                                        Toast.LENGTH_SHORT
                                ).show();

                                if ("1".equals(success)) {
                                    Bundle bundle =
                                            new Bundle();

                                    bundle.putBoolean(
                                            "show_saved_appointment",
                                            true
                                    );

                                    // The server's appointment_id is preferred. Otherwise a
                                    // reschedule falls back to the id it was opened with, and a
                                    // new booking to "".
                                    bundle.putString(
                                            "appointment_id",
                                            json.optString(
                                                    "appointment_id",
                                                    rescheduleMode
                                                            ? rescheduleAppointmentId
                                                            : ""
                                            )
                                    );

                                    bundle.putString(
                                            "patient_id",
                                            loggedPatientId
                                    );

                                    bundle.putString(
                                            "clinic_id",
                                            clinicId
                                    );

                                    bundle.putString(
                                            "dentist_id",
                                            json.optString(
                                                    "dentist_id",
                                                    ""
                                            )
                                    );

                                    bundle.putString(
                                            "clinic_name",
                                            clinicName
                                    );

                                    bundle.putString(
                                            "appointment_date",
                                            selectedDate
                                    );

                                    bundle.putString(
                                            "time_preference",
                                            selectedTimePreference
                                    );

                                    bundle.putString(
                                            "service_name",
                                            selectedTreatment
                                    );

                                    // Mainview handles the hand-off itself. For any other host a
                                    // Homefrag replaces the container without a back stack entry,
                                    // so back does not return to the submitted form.
                                    if (requireActivity() instanceof Mainview) {
                                        ((Mainview) requireActivity())
                                                .showHomeAfterBooking(bundle);
                                    } else {
                                        Homefrag homeFragment =
                                                new Homefrag();

                                        homeFragment.setArguments(bundle);

                                        requireActivity()
                                                .getSupportFragmentManager()
                                                .beginTransaction()
                                                .replace(
                                                        R.id.fragconts,
                                                        homeFragment
                                                )
                                                .commit();
                                    }

                                    // The form is reset after navigating away. With the treatment
                                    // now empty, the dentist reload only resets and disables the
                                    // dropdown.
                                    selectedDate = "";
                                    selectedServiceId = "";
                                    selectedTreatment = "";
                                    resetPreferredDentistSelection();
                                    loadPreferredDentistsForSelectedService();

                                    serviceAdapter.clearSelection();
                                    bookingCalendarAdapter.setSelectedDate("");
                                    resetTimePreferenceAvailability();

                                    if (inputBookingMedicalHistory != null) {
                                        inputBookingMedicalHistory.setText("");
                                    }

                                    if (inputBookingNotes != null) {
                                        inputBookingNotes.setText("");
                                    }
                                }

                            } catch (JSONException e) {
                                Toast.makeText(
                                        getContext(),
                                        "Invalid booking response: "
                                                + response,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },
                        error -> {
                            // A failure leaves every choice in place so the same request can be
                            // sent again.
                            if (getContext() == null) return;
                            btnSaveAppointment.setEnabled(true);
                            String message =
                                    rescheduleMode
                                            ? "Unable to submit reschedule request"
                                            : "Unable to save appointment request";

                            if (error.networkResponse != null) {
                                message +=
                                        " (HTTP "
                                                + error.networkResponse
                                                .statusCode
                                                + ")";
                            }

                            Toast.makeText(
                                    getContext(),
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                ) {
                    // Called when Volley builds the request body, so selectedDate and the other
                    // fields are read at that moment; medicalHistory and notes were fixed when the
                    // button was tapped.
                    @Override
                    protected Map<String, String> getParams()
                            throws AuthFailureError {
                        Map<String, String> p =
                                new HashMap<>();

                        p.put(
                                "patient_id",
                                loggedPatientId
                        );

                        if (rescheduleMode) {
                            p.put(
                                    "appointment_id",
                                    rescheduleAppointmentId
                            );
                        }

                        p.put(
                                "clinic_id",
                                clinicId
                        );

                        p.put(
                                "appointment_date",
                                selectedDate
                        );

                        p.put(
                                "time_preference",
                                selectedTimePreference
                        );

                        p.put(
                                "service_id",
                                selectedServiceId
                        );

                        p.put(
                                "preferred_dentist_id",
                                selectedPreferredDentistId
                        );

                        p.put(
                                "medical_history",
                                medicalHistory
                        );

                        p.put(
                                "notes",
                                notes
                        );

                        return p;
                    }
                };

        request.setShouldCache(false);

        // Disabled until the reply arrives so one tap cannot send twice.
        btnSaveAppointment.setEnabled(false);
        ApiConfig.requestQueue(
                requireContext()
        ).add(request);
    }

    /**
     * Asks the server for a chat room for the patient and the appointment's dentist and clinic. It
     * stores the room id and display names under "chat_session", then opens chatfrag with the room
     * id.
     */
    private void openConfirmedChatRoom(
            AppointmentModel appointment
    ) {
        SharedPreferences pref =
                requireActivity().getSharedPreferences(
                        "user_session",
                        Context.MODE_PRIVATE
                );

        String loggedPatientId =
                pref.getString(
                        "patient_id",
                        ""
                );

        if (loggedPatientId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Patient not logged in",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        ApiConfig.BASE_URL + "get_or_create_room.php",
                        response -> {
                            try {
                                JSONObject json =
                                        new JSONObject(response);

                                if (
                                        "1".equals(
                                                json.optString("success")
                                        )
                                ) {
                                    String roomId =
                                            json.optString("room_id");

                                    // Written with apply, which updates memory at once and saves
                                    // to disk in the background.
                                    requireActivity()
                                            .getSharedPreferences(
                                                    "chat_session",
                                                    Context.MODE_PRIVATE
                                            )
                                            .edit()
                                            .putString(
                                                    "last_room_id",
                                                    roomId
                                            )
                                            .putString(
                                                    "last_dentist_name",
                                                    appointment.getDentistName()
                                            )
                                            .putString(
                                                    "last_clinic_name",
                                                    appointment.getClinicName()
                                            )
                                            .apply();

                                    Bundle bundle =
                                            new Bundle();

                                    bundle.putString(
                                            "room_id",
                                            roomId
                                    );

                                    chatfrag chatFragment =
                                            new chatfrag();

                                    chatFragment.setArguments(bundle);

                                    // addToBackStack lets the back key return to this screen.
                                    requireActivity()
                                            .getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(
                                                    R.id.fragconts,
                                                    chatFragment
                                            )
                                            .addToBackStack(null)
                                            .commit();

                                } else {
                                    Toast.makeText(
                                            getContext(),
                                            json.optString(
                            "message",
                            "Unable to open chat"
                                            ),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }

                            } catch (JSONException e) {
                                Toast.makeText(
                                        getContext(),
                                        "Chat JSON error: "
                                                + e.getMessage(),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        },
                        error ->
                                Toast.makeText(
                                        getContext(),
                                        "Unable to open chat",
                                        Toast.LENGTH_SHORT
                                ).show()
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> p =
                                new HashMap<>();

                        p.put(
                                "patient_id",
                                loggedPatientId
                        );

                        p.put(
                                "dentist_id",
                                appointment.getDentistId()
                        );

                        p.put(
                                "clinic_id",
                                appointment.getClinicId()
                        );

                        return p;
                    }
                };

        request.setShouldCache(false);

        ApiConfig.requestQueue(
                requireContext()
        ).add(request);
    }

    /**
     * Builds a reason picker in code: a question, six radio reasons and a hidden text box that
     * appears for "Other". The appointment is cancelled only after a reason is chosen and, for
     * Other, also typed in.
     */
    private void confirmCancelAppointment(
            AppointmentModel appointment
    ) {
        if (!isAdded()) {
            return;
        }

        int paddingHorizontal = dpToPx(24);
        int paddingTop = dpToPx(8);

        LinearLayout container =
                new LinearLayout(requireContext());

        container.setOrientation(
                LinearLayout.VERTICAL
        );

        container.setPadding(
                paddingHorizontal,
                paddingTop,
                paddingHorizontal,
                0
        );

        TextView message =
                new TextView(requireContext());

        message.setText(
                "Why are you canceling your appointment at "
                        + appointment.getClinicName()
                        + "?"
        );

        message.setTextSize(15);

        message.setPadding(
                0,
                0,
                0,
                paddingTop
        );

        container.addView(message);

        RadioGroup reasonGroup =
                new RadioGroup(requireContext());

        reasonGroup.setOrientation(
                LinearLayout.VERTICAL
        );

        String[] reasons =
                new String[]{
                        "Schedule conflict",
                        "Not feeling well",
                        "Transportation problem",
                        "Financial concern",
                        "No longer need the appointment",
                        "Other"
                };

        for (String reason : reasons) {
            RadioButton button =
                    new RadioButton(requireContext());

            // Each button gets a unique id so the RadioGroup can keep a single one checked and
            // report which.
            button.setId(View.generateViewId());
            button.setText(reason);
            button.setTextSize(15);
            button.setPadding(
                    0,
                    dpToPx(2),
                    0,
                    dpToPx(2)
            );

            reasonGroup.addView(button);
        }

        container.addView(reasonGroup);

        EditText otherReason =
                new EditText(requireContext());

        otherReason.setHint(
                "Enter your reason"
        );

        otherReason.setMinLines(2);
        otherReason.setMaxLines(4);

        // The free-text reason is capped at 248 characters; with the 7-character "Other: " prefix
        // added later, the posted reason is at most 255.
        otherReason.setFilters(
                new InputFilter[]{
                        new InputFilter.LengthFilter(
                                248
                        )
                }
        );

        otherReason.setVisibility(
                View.GONE
        );

        otherReason.setBackgroundResource(
                R.drawable.bg_text_field
        );

        otherReason.setPadding(
                dpToPx(14),
                dpToPx(10),
                dpToPx(14),
                dpToPx(10)
        );

        LinearLayout.LayoutParams otherParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        otherParams.topMargin = paddingTop;

        container.addView(
                otherReason,
                otherParams
        );

        // Switching away from Other hides the box and clears its text, so an abandoned entry is
        // never sent.
        reasonGroup.setOnCheckedChangeListener(
                (group, checkedId) -> {
                    RadioButton selected =
                            group.findViewById(checkedId);

                    boolean isOther = selected != null
                            && "Other".contentEquals(
                            selected.getText()
                    );

                    otherReason.setVisibility(
                            isOther
                                    ? View.VISIBLE
                                    : View.GONE
                    );

                    if (!isOther) {
                        otherReason.setText("");
                    }
                }
        );

        AlertDialog dialog =
                new AlertDialog.Builder(
                        requireContext()
                )
                        .setTitle(
                                "Cancel Appointment"
                        )
                        .setView(container)
                        .setPositiveButton(
                                "Cancel appointment",
                                null
                        )
                        .setNegativeButton(
                                "Keep appointment",
                                (d, which) -> d.dismiss()
                        )
                        .create();

        // The positive button is wired after showing so the dialog stays open on invalid input.
        dialog.setOnShowListener(
                alertDialog ->
                        dialog.getButton(
                                AlertDialog.BUTTON_POSITIVE
                        ).setOnClickListener(
                                v -> {
                                    int selectedId =
                                            reasonGroup
                                                    .getCheckedRadioButtonId();

                                    if (
                                            selectedId == View.NO_ID
                                    ) {
                                        // With no reason chosen, a toast is shown and the dialog
                                        // stays open.
                                        Toast.makeText(
                                                requireContext(),
                                                "Please select a cancellation reason",
                                                Toast.LENGTH_SHORT
                                        ).show();
                                        return;
                                    }

                                    RadioButton selectedReason =
                                            reasonGroup.findViewById(
                                                    selectedId
                                            );

                                    // The posted reason is the button label, or "Other: " plus the
                                    // typed text, e.g. "Other: Moving away".
                                    String cancellationReason =
                                            selectedReason
                                                    .getText()
                                                    .toString()
                                                    .trim();

                                    if (
                                            "Other".equals(
                                                    cancellationReason
                                            )
                                    ) {
                                        String other =
                                                otherReason.getText()
                                                        .toString()
                                                        .trim();

                                        // Other with an empty box marks the field with an error,
                                        // focuses it and keeps the dialog open.
                                        if (other.isEmpty()) {
                                            otherReason.setError(
                                                    "Please enter your reason"
                                            );
                                            otherReason.requestFocus();
                                            return;
                                        }

                                        cancellationReason =
                                                "Other: "
                                                        + other;
                                    }

                                    // The dialog closes at once; the outcome arrives later as a
                                    // toast.
                                    cancelAppointment(
                                            appointment,
                                            cancellationReason
                                    );

                                    dialog.dismiss();
                                }
                        )
        );

        dialog.show();
    }

    /**
     * Truncates instead of rounding, so it can be one pixel below dp(): 14 dp at density 2.625
     * gives 36 here but 37 there.
     */
    private int dpToPx(int dp) {
        return (int) (
                dp * getResources()
                        .getDisplayMetrics()
                        .density
        );
    }

    /**
     * POSTs the appointment id, the patient and the reason.
     */
    private void cancelAppointment(
            AppointmentModel appointment,
            String cancellationReason
    ) {
        if (!isAdded()) {
            return;
        }

        SharedPreferences pref =
                requireActivity().getSharedPreferences(
                        "user_session",
                        Context.MODE_PRIVATE
                );

        String loggedPatientId =
                pref.getString(
                        "patient_id",
                        ""
                );

        if (loggedPatientId.isEmpty()) {
            Toast.makeText(
                    requireContext(),
                    "Patient not logged in",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        ApiConfig.BASE_URL + "cancel_appointment.php",
                        response -> {
                            if (!isAdded()) {
                                return;
                            }

                            try {
                                JSONObject json =
                                        new JSONObject(
                                                response.trim()
                                        );

                                String success =
                                        json.optString(
                                                "success",
                                                "0"
                                        );

                                String message =
                                        json.optString(
                                                "message",
                                                "Unable to cancel appointment"
                                        );

                                Toast.makeText(
                                        requireContext(),
                                        message,
                                        Toast.LENGTH_SHORT
                                ).show();

                                // On success both the appointment lists and, when a clinic is set,
                                // the month availability reload, since a cancellation can free a
                                // slot.
                                if ("1".equals(success)) {
                                    loadAppointments(
                                            loggedPatientId
                                    );

                                    if (!clinicId.isEmpty()) {
                                        loadFullyBookedDatesForDisplayedMonth();
                                    }
                                }

                            } catch (JSONException e) {
                                Toast.makeText(
                                        requireContext(),
                                        "Invalid cancellation response: "
                                                + response,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },
                        error -> {
                            String message =
                                    error.networkResponse != null
                                            ? "Unable to cancel appointment (HTTP "
                                            + error.networkResponse
                                            .statusCode
                                            + ")"
                                            : "Unable to cancel appointment";

                            Toast.makeText(
                                    requireContext(),
                                    message,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams()
                            throws AuthFailureError {
                        Map<String, String> p =
                                new HashMap<>();

                        p.put(
                                "appointment_id",
                                appointment.getAppointmentId()
                        );

                        p.put(
                                "patient_id",
                                loggedPatientId
                        );

                        p.put(
                                "cancellation_reason",
                                cancellationReason
                        );

                        return p;
                    }
                };

        request.setShouldCache(false);

        ApiConfig.requestQueue(
                requireContext()
        ).add(request);
    }

    /**
     * Parses completed_at as Manila local time into epoch milliseconds, trying a space-separated
     * form and then two forms with a T. Blank or unparsable text gives 0, which the caller treats
     * as unknown. Because parse ignores trailing text, a value with fractional seconds already
     * matches the second pattern and loses its milliseconds.
     */
    private long parseCompletedAtMillis(String value) {
        String normalized = cleanNullableText(value);

        if (normalized.isEmpty()) {
            return 0L;
        }

        String[] patterns =
                new String[]{
                        "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS"
                };

        for (String pattern : patterns) {
            try {
                SimpleDateFormat parser =
                        new SimpleDateFormat(
                                pattern,
                                Locale.US
                        );

                parser.setLenient(false);

                parser.setTimeZone(
                        TimeZone.getTimeZone(
                                "Asia/Manila"
                        )
                );

                Date date =
                        parser.parse(normalized);

                if (date != null) {
                    return date.getTime();
                }
            } catch (ParseException ignored) {
            }
        }

        return 0L;
    }

    /**
     * Posted so it runs after the layout pass that shows the section. It climbs the parents to the
     * first NestedScrollView, then scrolls to 12 dp above the section's top, never below 0.
     */
    private void scrollToToRateSection() {
        if (!isAdded()
                || layoutToRateContent == null) {
            return;
        }

        // If no NestedScrollView encloses the section, the loop reaches the root and nothing
        // scrolls.
        layoutToRateContent.post(() -> {
            View parent = layoutToRateContent;

            while (
                    parent.getParent() instanceof View
            ) {
                parent =
                        (View) parent.getParent();

                if (
                        parent instanceof androidx
                                .core
                                .widget
                                .NestedScrollView
                ) {
                    androidx.core.widget.NestedScrollView
                            scrollView =
                            (androidx.core
                                    .widget
                                    .NestedScrollView) parent;

                    int targetY = Math.max(
                            0,
                            layoutToRateContent.getTop()
                                    - dpToPx(12)
                    );

                    scrollView.smoothScrollTo(
                            0,
                            targetY
                    );
                    return;
                }
            }
        });
    }

    /**
     * Opens at most one review dialog per call, for the first To Rate appointment whose id is
     * pending. Ids still pending wait for later calls, such as the next reload.
     */
    private void maybeAutoPromptCompletedReview() {
        if (!isAdded()
                || reviewDialogShowing
                || toRateAppointmentList == null
                || toRateAppointmentList.isEmpty()
                || autoReviewPendingAppointmentIds.isEmpty()) {

            return;
        }

        for (AppointmentModel appointment :
                toRateAppointmentList) {

            if (appointment == null
                    || appointment.isReviewSubmitted()) {
                continue;
            }

            String appointmentId =
                    appointment.getAppointmentId();

            if (appointmentId == null
                    || appointmentId.trim().isEmpty()
                    || !autoReviewPendingAppointmentIds
                    .contains(
                            appointmentId.trim()
                    )) {

                continue;
            }

            autoReviewPendingAppointmentIds
                    .remove(
                            appointmentId.trim()
                    );

            // The id is removed above before the dialog opens, so choosing Later does not bring
            // the same prompt back on the next reload.
            toRateExpanded = true;
            updateToRateVisibility();
            scrollToToRateSection();
            showReviewDialog(appointment);

            return;
        }
    }

    /**
     * Fills the review layout with service, clinic and dentist names and collects three star
     * ratings plus optional feedback. Submit is wired after the dialog shows, so a missing rating
     * keeps it open.
     */
    private void showReviewDialog(
            AppointmentModel appointment
    ) {
        if (!isAdded()
                || reviewDialogShowing) {

            return;
        }

        reviewDialogShowing = true;

        View dialogView =
                getLayoutInflater()
                        .inflate(
                                R.layout.dialog_review,
                                null,
                                false
                        );

        TextView txtService =
                dialogView.findViewById(R.id.txtReviewService);

        TextView txtDentistTitle =
                dialogView.findViewById(R.id.txtReviewDentistTitle);

        TextView txtServiceTitle =
                dialogView.findViewById(R.id.txtReviewServiceTitle);

        TextView txtClinicTitle =
                dialogView.findViewById(R.id.txtReviewClinicTitle);

        RatingBar ratingBarDentist =
                dialogView.findViewById(R.id.ratingBarDentist);

        RatingBar ratingBarService =
                dialogView.findViewById(R.id.ratingBarService);

        RatingBar ratingBarClinic =
                dialogView.findViewById(R.id.ratingBarClinic);

        EditText edtDentistFeedback =
                dialogView.findViewById(R.id.edtDentistFeedback);

        EditText edtServiceFeedback =
                dialogView.findViewById(R.id.edtServiceFeedback);

        EditText edtClinicFeedback =
                dialogView.findViewById(R.id.edtClinicFeedback);

        // Blank or null names get generic labels, so the titles never read as empty.
        String serviceName =
                appointment.getServiceName() == null
                        || appointment.getServiceName().trim().isEmpty()
                        ? "Dental service"
                        : appointment.getServiceName();

        String clinicName =
                appointment.getClinicName() == null
                        || appointment.getClinicName().trim().isEmpty()
                        ? "Clinic"
                        : appointment.getClinicName();

        String dentistName =
                appointment.getDentistName() == null
                        || appointment.getDentistName().trim().isEmpty()
                        ? "Assigned dentist"
                        : appointment.getDentistName();

        txtService.setText(
                serviceName + " at " + clinicName
        );

        txtDentistTitle.setText(
                "Dentist • " + dentistName
        );

        txtServiceTitle.setText(
                "Service • " + serviceName
        );

        txtClinicTitle.setText(
                "Clinic • " + clinicName
        );

        AlertDialog dialog =
                new AlertDialog.Builder(
                        requireContext()
                )
                        .setTitle("Rate your visit")
                        .setView(dialogView)
                        .setPositiveButton("Submit", null)
                        .setNegativeButton("Later", null)
                        .create();

        dialog.setOnShowListener(shownDialog ->

                dialog.getButton(
                        AlertDialog.BUTTON_POSITIVE
                ).setOnClickListener(view -> {

                    // Ratings are rounded to whole stars, so 3.5 becomes 4 and 0.4 becomes 0,
                    // which fails the at-least-1 check below.
                    int dentistRating =
                            Math.round(
                                    ratingBarDentist.getRating()
                            );

                    int serviceRating =
                            Math.round(
                                    ratingBarService.getRating()
                            );

                    int clinicRating =
                            Math.round(
                                    ratingBarClinic.getRating()
                            );

                    String dentistFeedback =
                            edtDentistFeedback.getText()
                                    .toString()
                                    .trim();

                    String serviceFeedback =
                            edtServiceFeedback.getText()
                                    .toString()
                                    .trim();

                    String clinicFeedback =
                            edtClinicFeedback.getText()
                                    .toString()
                                    .trim();

                    if (dentistRating < 1
                            || serviceRating < 1
                            || clinicRating < 1) {

                        Toast.makeText(
                                requireContext(),
                                "Please rate the dentist, service, and clinic.",
                                Toast.LENGTH_SHORT
                        ).show();

                        return;
                    }

                    // Disabled while the request runs; submitReview re-enables it on any failure.
                    dialog.getButton(
                            AlertDialog.BUTTON_POSITIVE
                    ).setEnabled(false);

                    submitReview(
                            appointment,
                            dentistRating,
                            dentistFeedback,
                            serviceRating,
                            serviceFeedback,
                            clinicRating,
                            clinicFeedback,
                            dialog
                    );
                })
        );

        // Cleared on every dismissal, whether by Later, by a successful submit or by an outside
        // touch, so a later prompt can open.
        dialog.setOnDismissListener(dialogInterface ->

                reviewDialogShowing = false
        );

        dialog.show();
    }

    /**
     * POSTs the three ratings and feedback texts. On success the model is marked reviewed, the
     * dialog dismissed and appointments reloaded when patientId is known. Each failure path
     * re-enables Submit and leaves the dialog open.
     */
    private void submitReview(
            AppointmentModel appointment,
            int dentistRating,
            String dentistFeedback,
            int serviceRating,
            String serviceFeedback,
            int clinicRating,
            String clinicFeedback,
            AlertDialog dialog
    ) {
        StringRequest request =

                new StringRequest(

                        Request.Method.POST,

                        URL_SUBMIT_REVIEW,

                        response -> {
                            try {
                                JSONObject json =
                                        new JSONObject(
                                                response.trim()
                                        );

                                if (!"1".equals(
                                        json.optString(
                                                "success",
                                                "0"
                                        )
                                )) {

                                    dialog.getButton(
                                            AlertDialog.BUTTON_POSITIVE
                                    ).setEnabled(true);

                                    Toast.makeText(
                                            requireContext(),
                                            json.optString(
                                                    "message",
                                                    "Unable to submit feedback."
                                            ),
                                            Toast.LENGTH_LONG
                                    ).show();

                                    return;
                                }

                                // Marked locally at once; the reload that follows then replaces
                                // the lists with server data.
                                appointment.setReviewSubmitted(true);

                                Toast.makeText(
                                        requireContext(),
                                        json.optString(
                                                "message",
                                                "Thank you for your feedback!"
                                        ),
                                        Toast.LENGTH_LONG
                                ).show();

                                dialog.dismiss();

                                if (!patientId.isEmpty()) {
                                    loadAppointments(patientId);
                                }

                            } catch (JSONException e) {

                                dialog.getButton(
                                        AlertDialog.BUTTON_POSITIVE
                                ).setEnabled(true);

                                Toast.makeText(
                                        requireContext(),
                                        "Invalid feedback response.",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        },

                        error -> {

                            dialog.getButton(
                                    AlertDialog.BUTTON_POSITIVE
                            ).setEnabled(true);

                            Toast.makeText(
                                    requireContext(),
                                    "Cannot connect to the feedback server.",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                ) {

                    @Override
                    protected Map<String, String> getParams()
                            throws AuthFailureError {

                        Map<String, String> params =
                                new HashMap<>();

                        params.put(
                                "patient_id",
                                patientId
                        );

                        params.put(
                                "appointment_id",
                                appointment.getAppointmentId()
                        );

                        params.put(
                                "dentist_rating",
                                String.valueOf(dentistRating)
                        );

                        params.put(
                                "dentist_feedback",
                                dentistFeedback
                        );

                        params.put(
                                "service_rating",
                                String.valueOf(serviceRating)
                        );

                        params.put(
                                "service_feedback",
                                serviceFeedback
                        );

                        params.put(
                                "clinic_rating",
                                String.valueOf(clinicRating)
                        );

                        params.put(
                                "clinic_feedback",
                                clinicFeedback
                        );

                        return params;
                    }
                };

        request.setShouldCache(false);

        ApiConfig.requestQueue(
                requireContext()
        ).add(request);
    }

    /**
     * Starts a self-rescheduling loop on refreshHandler that reloads appointments now and then
     * every REFRESH_INTERVAL milliseconds. A second start while a loop exists is ignored.
     */
    private void startAutoRefreshAppointments() {
        if (refreshRunnable != null) return;

        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop once the fragment is no longer
                // attached.
                if (!isAdded()) return;

                if (!patientId.isEmpty()) {
                    loadAppointments(patientId);
                }

                refreshHandler.postDelayed(
                        this,
                        REFRESH_INTERVAL
                );
            }
        };

        refreshHandler.post(refreshRunnable);
    }

    /**
     * Removes the pending run and clears the field, so a later start can create a new loop.
     */
    private void stopAutoRefreshAppointments() {
        if (refreshRunnable != null) {
            refreshHandler.removeCallbacks(
                    refreshRunnable
            );
            refreshRunnable = null;
        }
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops the refresh loop, so no appointment reload runs while the screen is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAutoRefreshAppointments();
    }

    /**
     * The generation bump makes any calendar reply still in flight fail its check. The owned queue
     * is then cancelled, stopped and released, and the loaders create a new one if a view is built
     * again.
     */
    @Override
    public void onDestroyView() {
        calendarRequestGeneration++;
        if (calendarRequestQueue != null) {
            calendarRequestQueue.cancelAll(CALENDAR_REQUEST_TAG);
            calendarRequestQueue.stop();
            calendarRequestQueue = null;
        }
        stopAutoRefreshAppointments();
        super.onDestroyView();
    }
}
