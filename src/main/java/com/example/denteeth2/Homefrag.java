/*
 * Runs the patient home screen, which shows either one appointment card or a clinic discovery view
 * with a list mode and a map mode. While resumed, a Runnable polls the server every five seconds
 * for the patient's appointments. When the appointment on screen reaches a billing, done,
 * completed, canceled, rejected or declined status, the poll hands off to a status screen.
 * Discovery loads clinics only after the map is ready, creating markers tagged with their Clinic,
 * and then loads service filter options. Search keystrokes, filter changes, location fixes and
 * reloads all end in applyClinicSearchAndFilter, which rebuilds the adapter's list from allClinics
 * and updates which markers are visible. Cards, pins and appointment actions open details,
 * booking, rescheduling, chat or cancellation through fragment transactions or Volley POST
 * requests.
 */
package com.example.denteeth2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreateView delivers the GoogleMap to
 * onMapReady. Clinic loading waits for that callback.
 */
public class Homefrag extends Fragment implements OnMapReadyCallback {

    /**
     * Request code for the location permission prompt. onRequestPermissionsResult reacts only to
     * this code.
     */
    private static final int LOCATION_PERMISSION_CODE = 100;
    /**
     * Delay in milliseconds between appointment polls. The polling Runnable re-posts itself with
     * this delay after each run.
     */
    private static final int HOME_REFRESH_INTERVAL = 5000;
    private RecyclerView recyclerClinics;
    private ClinicAdapter clinicAdapter;
    /**
     * Filtered, displayed subset of allClinics. The same instance is handed to ClinicAdapter, so
     * it is cleared and refilled in place and never replaced.
     */
    private ArrayList<Clinic> clinicList;

    private final String CLINICS_URL = ApiConfig.BASE_URL + "get_clinics.php";
    private MapView mapView;
    private GoogleMap googleMap;

    private FusedLocationProviderClient fusedLocationProviderClient;

    private TextView btnMapMyLocation;
    private TextView btnMapShowAll;
    private TextView btnInlineMapMode;
    private TextView btnListMode;
    private TextView btnMapMode;
    private TextView btnMapBackToList;
    private EditText searchClinicInput;
    private TextView txtClinicFilter;
    private TextView txtClinicResults;

    /**
     * Full set of clinics from the last successful load. Search and filters always read from here
     * and write their result into clinicList. sortClinicsByDistance reorders it in place.
     */
    private final ArrayList<Clinic> allClinics = new ArrayList<>();
    private TextView txtMapHint;
    private TextView nearbyTitle;
    private View homeTitle;
    private View homeSubtitle;
    private View mapCard;
    private View homeDiscoveryContent;
    private View homeAppointmentContent;
    private View mapControlsRow;
    private View homeHeaderContent;
    private View clinicViewModeToggle;
    private View clinicSearchRow;
    private View txtClinicResultsView;
    private MapTouchFrameLayout mapTouchContainer;
    private AppBarLayout homeAppBar;
    /**
     * True while the map card is shown instead of the list. selectClinicMarker reads it to decide
     * whether to scroll the list, and the posted auto-fit reads it to abandon a resize if the user
     * has left map mode.
     */
    private boolean mapMode = false;
    /**
     * One-shot flag that suppresses the automatic fit-all-clinics camera move on the next
     * setClinicViewMode call. That call clears it, whatever mode it sets.
     */
    private boolean skipNextMapAutoFit = false;

    /**
     * Committed filter choices. They change only when Apply is pressed in the filter dialog, and
     * each true flag adds one to the count on the filter label.
     */
    private boolean filterVerifiedOnly = false;
    private boolean filterHealthcardOnly = false;
    private boolean filterTopRatedOnly = false;
    private boolean filterNearestFirst = false;

    /**
     * Service names offered as checkboxes in the filter dialog, deduplicated without regard to
     * case or surrounding spaces and sorted case-insensitively.
     */
    private final ArrayList<String> availableServiceFilters = new ArrayList<>();
    /**
     * Service names the user ticked. A clinic passes the filter only if it offers every name in
     * this set.
     */
    private final HashSet<String> selectedServiceFilters = new HashSet<>();
    /**
     * Maps a clinic id to that clinic's service names, as last returned by the filter-options
     * endpoint. applyServiceMappingsToClinics copies the lists onto the Clinic objects.
     */
    private final HashMap<String, ArrayList<String>> clinicServicesByClinicId = new HashMap<>();

    private final String CLINIC_FILTER_OPTIONS_URL = ApiConfig.BASE_URL + "get_clinic_filter_options.php";

    /**
     * Last known device coordinates. They mean nothing until hasUserLocation is true, so the 0.0
     * defaults are never used for distance.
     */
    private double userLatitude = 0.0;
    private double userLongitude = 0.0;
    /**
     * Set once a location fix arrives. It gates distance calculation during loading, the
     * nearest-first sort and whether the user position is included in the map bounds.
     */
    private boolean hasUserLocation = false;
    /**
     * Id of the last pin the user selected. It is cleared by a tap on empty map and by every
     * clinic reload.
     */
    private String selectedClinicMarkerId = "";

    /**
     * Markers keyed by clinic id, filled during loading only for clinics that have coordinates. It
     * drives marker visibility, pin lookup from cards, and the fit-all camera move.
     */
    private HashMap<String, Marker> clinicMarkers = new HashMap<>();

    private RecyclerView recyclerHomeAppointment;
    private AppointmentAdapter homeAppointmentAdapter;
    /**
     * Holds at most one appointment: showAppointmentMode replaces its contents with a single item
     * and showDiscoveryMode empties it. onResume picks the page title from whether it is empty.
     */
    private final ArrayList<AppointmentModel> homeAppointmentList = new ArrayList<>();

    private final String APPOINTMENTS_URL =
            ApiConfig.BASE_URL + "get_appointments.php";

    /**
     * Bound to the main looper, so the polling Runnable and the UI updates it triggers run on the
     * UI thread.
     */
    private final Handler homeRefreshHandler = new Handler(Looper.getMainLooper());
    private Runnable homeRefreshRunnable;
    /**
     * Guards against overlapping polls. It is set before a request is queued and cleared in both
     * the success and the error callbacks, so a slow response makes the next five-second ticks
     * skip rather than stack requests.
     */
    private boolean homeAppointmentRequestRunning = false;
    /**
     * Id of the appointment currently on the card, or empty. findDisplayedTerminalAppointment
     * watches only this id for a finished or canceled status.
     */
    private String displayedHomeAppointmentId = "";

    public Homefrag() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.fragment_homefrag,
                container,
                false
        );

        // Obtained here because moveToCurrentLocation, which runs from onMapReady and from the
        // location button, needs it before any location request.
        fusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(requireActivity());

        homeAppBar = view.findViewById(R.id.homeAppBar);
        homeDiscoveryContent = view.findViewById(R.id.homeDiscoveryContent);
        homeAppointmentContent = view.findViewById(R.id.homeAppointmentContent);

        mapView = view.findViewById(R.id.mapView2);
        mapCard = view.findViewById(R.id.mapCard);
        mapControlsRow = view.findViewById(R.id.mapControlsRow);
        homeHeaderContent = view.findViewById(R.id.homeHeaderContent);
        mapTouchContainer = view.findViewById(R.id.mapTouchContainer);
        btnMapMyLocation = view.findViewById(R.id.btnMapMyLocation);
        btnMapShowAll = view.findViewById(R.id.btnMapShowAll);
        btnInlineMapMode = view.findViewById(R.id.btnInlineMapMode);
        btnListMode = view.findViewById(R.id.btnListMode);
        btnMapMode = view.findViewById(R.id.btnMapMode);
        btnMapBackToList = view.findViewById(R.id.btnMapBackToList);
        txtMapHint = view.findViewById(R.id.txtMapHint);
        nearbyTitle = view.findViewById(R.id.nearbyTitle);
        homeTitle = view.findViewById(R.id.homeTitle);
        homeSubtitle = view.findViewById(R.id.homeSubtitle);
        clinicViewModeToggle = view.findViewById(R.id.clinicViewModeToggle);
        clinicSearchRow = view.findViewById(R.id.clinicSearchRow);
        txtClinicResultsView = view.findViewById(R.id.txtClinicResults);

        // MapView needs its lifecycle calls forwarded. onCreate must come before getMapAsync, and
        // the matching start, resume, pause, stop and destroy calls are forwarded in the lifecycle
        // overrides below.
        mapView.onCreate(savedInstanceState);
        // The map arrives asynchronously in onMapReady. Until then googleMap is null, and the
        // map-dependent methods either return early or show a "Map not ready yet" toast.
        mapView.getMapAsync(this);

        btnMapMyLocation.setOnClickListener(v -> moveToCurrentLocation());
        btnMapShowAll.setOnClickListener(v -> showAllVisibleClinicsOnMap());
        btnMapBackToList.setOnClickListener(v -> setClinicViewMode(false));
        if (btnInlineMapMode != null) {
            btnInlineMapMode.setOnClickListener(v -> setClinicViewMode(true));
        }
        btnListMode.setOnClickListener(v -> setClinicViewMode(false));
        btnMapMode.setOnClickListener(v -> setClinicViewMode(true));

        recyclerClinics = view.findViewById(R.id.recyclerClinics);
        recyclerClinics.setLayoutManager(
                new LinearLayoutManager(getContext())
        );

        searchClinicInput = view.findViewById(R.id.searchClinicInput);
        txtClinicFilter = view.findViewById(R.id.txtClinicFilter);
        txtClinicResults = view.findViewById(R.id.txtClinicResults);

        // Created before the adapter and kept as the same instance, because the adapter holds this
        // reference and applyClinicSearchAndFilter mutates it in place.
        clinicList = new ArrayList<>();

        // Card taps open clinic details, "show on map" switches to map mode and selects the pin,
        // and booking opens a new booking screen for that clinic.
        clinicAdapter = new ClinicAdapter(
                clinicList,
                new ClinicAdapter.OnClinicActionListener() {
                    @Override
                    public void onClinicClick(Clinic clinic) {
                        handleClinicCardClick(clinic);
                    }

                    @Override
                    public void onShowOnMap(Clinic clinic) {
                        goToClinicPin(clinic);
                    }

                    @Override
                    public void onBookClinic(Clinic clinic) {
                        openBookingFragment(clinic);
                    }
                }
        );

        recyclerClinics.setAdapter(clinicAdapter);
        // Wired before the first data arrives, so typing in the search box and the filter label
        // work as soon as clinics load.
        setupClinicSearchAndFilter();
        updateClinicFilterLabel();
        // Starts in list mode. This hides the map card and controls, and sets the header scroll
        // flags for list scrolling.
        setClinicViewMode(false);

        recyclerHomeAppointment = view.findViewById(R.id.recyclerHomeAppointment);
        recyclerHomeAppointment.setLayoutManager(
                new LinearLayoutManager(getContext())
        );
        recyclerHomeAppointment.setNestedScrollingEnabled(false);

        // The review listener is null, so the review action is left unhandled.
        homeAppointmentAdapter = new AppointmentAdapter(
                homeAppointmentList,
                this::openConfirmedChatRoom,
                this::confirmCancelAppointment,
                null,
                this::openRescheduleBooking
        );

        recyclerHomeAppointment.setAdapter(homeAppointmentAdapter);

        // A saved-appointment argument shows a placeholder card at once. Otherwise discovery shows
        // until the first poll from onResume decides what to display.
        if (!showSavedAppointmentFromArguments()) {
            showDiscoveryMode();
        }

        return view;
    }

    /**
     * Returns false unless the arguments carry show_saved_appointment set to true. Otherwise it
     * builds a card from the passed booking fields and returns true. The card stays only until the
     * first poll replaces it with server data or switches to discovery.
     */
    private boolean showSavedAppointmentFromArguments() {
        Bundle bundle = getArguments();
        if (bundle == null || !bundle.getBoolean("show_saved_appointment", false)) {
            return false;
        }

        // Missing preference defaults to "ANY", which formatPreferenceForAppointmentCard turns
        // into "No preferred time".
        String timePreference = bundle.getString("time_preference", "ANY");

        // Status is fixed to "pending" and the dentist, specialization and cancellation fields are
        // left empty, because a freshly saved booking has none of these yet. Both review flags are
        // false.
        AppointmentModel appointment = new AppointmentModel(
                bundle.getString("appointment_id", ""),
                bundle.getString("patient_id", ""),
                bundle.getString("clinic_id", ""),
                bundle.getString("dentist_id", ""),
                bundle.getString("clinic_name", "Clinic"),
                bundle.getString("appointment_date", ""),
                formatPreferenceForAppointmentCard(timePreference),
                "pending",
                "",
                "",
                bundle.getString("service_name", ""),
                "",
                "",
                "",
                false,
                false
        );

        // Setting displayedHomeAppointmentId through showAppointmentMode lets later polls detect
        // when this booking becomes terminal.
        showAppointmentMode(appointment);
        return true;
    }

    /**
     * Runs a poll immediately and then every HOME_REFRESH_INTERVAL milliseconds until
     * stopHomeRefresh is called. onResume starts it, and onPause and onDestroyView stop it.
     */
    private void startHomeRefresh() {
        // Cancels any earlier chain first. Without this, a second call would leave two
        // self-reposting Runnables polling in parallel.
        stopHomeRefresh();

        // A new Runnable is created each time, and stopHomeRefresh removes by this exact
        // reference, so the field must hold the Runnable currently being posted.
        homeRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                loadHomeAppointment();
                // Re-posts itself after each run. The chain ends only when removeCallbacks drops
                // the pending post.
                homeRefreshHandler.postDelayed(this, HOME_REFRESH_INTERVAL);
            }
        };

        // The first post has no delay, so the appointment card refreshes as soon as the screen
        // resumes.
        homeRefreshHandler.post(homeRefreshRunnable);
    }

    /**
     * Does nothing before the first start. Removing callbacks stops future runs but does not
     * cancel a request already queued.
     */
    private void stopHomeRefresh() {
        if (homeRefreshRunnable != null) {
            homeRefreshHandler.removeCallbacks(homeRefreshRunnable);
        }
    }

    /**
     * Posts patient_id and decides what to show, in this order: a watched appointment that turned
     * terminal opens the status screen, then the nearest active appointment fills the card, and
     * otherwise discovery shows. A network error changes nothing on screen, so the current view
     * stays until a later poll succeeds.
     */
    private void loadHomeAppointment() {
        if (!isAdded()) return;
        // Skips the tick when the previous request has not answered yet.
        if (homeAppointmentRequestRunning) return;

        String patientId = getCurrentPatientId();

        // With no stored patient id there is nothing to poll, so discovery shows and no request is
        // sent.
        if (patientId.isEmpty()) {
            showDiscoveryMode();
            return;
        }

        // Set only after the early returns, so a skipped tick never leaves the flag stuck on true.
        homeAppointmentRequestRunning = true;

        StringRequest request = new StringRequest(
                Request.Method.POST,
                APPOINTMENTS_URL,
                response -> {
                    // Cleared before the isAdded check, so a response that arrives after detaching
                    // still frees the flag.
                    homeAppointmentRequestRunning = false;

                    if (!isAdded()) return;

                    try {
                        JSONObject object = new JSONObject(
                                response.trim()
                        );

                        // Compared as text, so a JSON number 1 or the string "1" both count as
                        // success, while true, 0 or a missing key fall back to discovery.
                        if (!"1".equals(object.optString("success", "0"))) {
                            showDiscoveryMode();
                            return;
                        }

                        JSONArray appointments =
                                object.optJSONArray("appointments");

                        // Checked before the active search. A card whose appointment was completed
                        // or canceled must hand off to the status screen rather than silently
                        // disappear or be replaced by another appointment.
                        JSONObject terminalAppointment =
                                findDisplayedTerminalAppointment(appointments);

                        if (terminalAppointment != null) {
                            showAppointmentResultScreen(terminalAppointment);
                            return;
                        }

                        // Terminal appointments are skipped here because
                        // findNearestActiveAppointment accepts only pending, confirmed, approved
                        // and accepted statuses.
                        JSONObject appointment =
                                findNearestActiveAppointment(appointments);

                        if (appointment == null) {
                            showDiscoveryMode();
                            return;
                        }

                        showAppointmentMode(
                                createAppointmentModel(appointment)
                        );

                    } catch (JSONException e) {
                        showDiscoveryMode();
                    }
                },
                error -> {
                    // Leaves the current view in place. The next tick retries because the running
                    // flag is cleared.
                    homeAppointmentRequestRunning = false;
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                return params;
            }
        };

        // Caching is turned off, because a cached answer would hide status changes between polls.
        request.setShouldCache(false);

        ApiConfig.requestQueue(requireContext()).add(request);
    }

    /**
     * Returns the appointment whose id equals the displayed one only if its status, trimmed and
     * lowercased, is terminal. For example, with id "42" displayed and a row
     * {"appointment_id":"42","status":" Completed"}, the status becomes "completed" and the row is
     * returned. The first row with a matching id decides the result.
     */
    private JSONObject findDisplayedTerminalAppointment(JSONArray appointments)
            throws JSONException {
        if (appointments == null || appointments.length() == 0) {
            return null;
        }
        // With nothing on the card there is nothing to watch, so a terminal appointment never
        // opens the status screen by itself.
        if (displayedHomeAppointmentId == null
                || displayedHomeAppointmentId.trim().isEmpty()) {
            return null;
        }

        // Only the id match matters. Other appointments in the array, terminal or not, are
        // ignored.
        for (int i = 0; i < appointments.length(); i++) {
            JSONObject appointment = appointments.getJSONObject(i);
            String appointmentId = appointment.optString("appointment_id", "").trim();

            if (!displayedHomeAppointmentId.equals(appointmentId)) {
                continue;
            }

            String status = appointment.optString("status", "")
                    .trim()
                    .toLowerCase(Locale.ROOT);

            // These statuses mean the visit has ended or been refused, so the card should give way
            // to the result screen. Any other status of the matched row returns null and the card
            // continues.
            if ("for_billing".equals(status)
                    || "awaiting_invoice".equals(status)
                    || "done".equals(status)
                    || "completed".equals(status)
                    || "canceled".equals(status)
                    || "cancelled".equals(status)
                    || "rejected".equals(status)
                    || "declined".equals(status)) {
                return appointment;
            }

            // The matching row is still active, so the search stops without checking later rows.
            return null;
        }

        return null;
    }

    /**
     * Opens AppointmentStatusFragment with the appointment's outcome and clinical fields. The
     * server's "notes" key is renamed to clinical_notes, and missing clinic and service names get
     * display defaults.
     */
    private void showAppointmentResultScreen(JSONObject appointment) {
        if (!isAdded()) return;

        // Cleared first, so if this fragment polls again before being replaced, the same terminal
        // appointment is not matched and the screen is not opened twice.
        displayedHomeAppointmentId = "";

        Bundle args = new Bundle();
        args.putString("appointment_id", appointment.optString("appointment_id", ""));
        args.putString("status", appointment.optString("status", ""));
        args.putString("clinic_name", appointment.optString("clinic_name", "Clinic"));
        args.putString("appointment_date", appointment.optString("appointment_date", ""));
        args.putString("service_name", appointment.optString("service_name", "Dental service"));
        args.putString("cancellation_reason", appointment.optString("cancellation_reason", ""));
        args.putString("medical_history", appointment.optString("medical_history", ""));
        args.putString("diagnosis", appointment.optString("diagnosis", ""));
        args.putString("treatment_done", appointment.optString("treatment_done", ""));
        args.putString("prescription", appointment.optString("prescription", ""));
        args.putString("clinical_notes", appointment.optString("notes", ""));

        AppointmentStatusFragment fragment = new AppointmentStatusFragment();
        fragment.setArguments(args);

        // The hosting Mainview handles showing the status screen. Any other activity gets a plain
        // replace of the fragconts container, without a back stack entry.
        if (requireActivity() instanceof Mainview) {
            ((Mainview) requireActivity()).showAppointmentStatus(fragment);
        } else {
            requireActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragconts, fragment)
                    .setReorderingAllowed(true)
                    .commit();
        }
    }

    /**
     * Chooses the active appointment (pending, confirmed, approved or accepted) with the earliest
     * date and time from the start of today onward. If none qualifies, it falls back to the first
     * active one in array order. For example, active rows dated yesterday, in two days, and
     * tomorrow yield tomorrow's. Three active rows all in the past yield the first of them.
     */
    private JSONObject findNearestActiveAppointment(JSONArray appointments)
            throws JSONException {

        if (appointments == null || appointments.length() == 0) {
            return null;
        }

        // Midnight of today in the device's default time zone, so an appointment earlier today
        // still counts as upcoming.
        long todayStart = startOfTodayMillis();
        long bestUpcomingTime = Long.MAX_VALUE;

        JSONObject nearestUpcoming = null;
        JSONObject firstActive = null;

        for (int i = 0; i < appointments.length(); i++) {
            JSONObject item = appointments.getJSONObject(i);

            String status = item.optString("status", "")
                    .trim()
                    .toLowerCase(Locale.ROOT);

            // Statuses are trimmed and lowercased, so "Confirmed " matches. Terminal and unknown
            // statuses are skipped entirely.
            if (!"pending".equals(status)
                    && !"confirmed".equals(status)
                    && !"approved".equals(status)
                    && !"accepted".equals(status)) {
                continue;
            }

            // Recorded before the date check, so a past or unparseable active appointment can
            // still be shown when nothing upcoming exists.
            if (firstActive == null) {
                firstActive = item;
            }

            long appointmentTime = getAppointmentSortTime(item);

            // Past appointments are skipped. An unparseable date yields Long.MAX_VALUE, passes
            // this test, and then fails the strict comparison below, so it can only be shown
            // through the firstActive fallback.
            if (appointmentTime < todayStart) {
                continue;
            }

            // Strict less-than keeps the earlier array entry when two appointments share the same
            // time.
            if (appointmentTime < bestUpcomingTime) {
                bestUpcomingTime = appointmentTime;
                nearestUpcoming = item;
            }
        }

        // Upcoming wins over the fallback even when the fallback came first in the array.
        if (nearestUpcoming != null) {
            return nearestUpcoming;
        }

        return firstActive;
    }

    /**
     * Takes the current local time and zeroes the hour, minute, second and millisecond fields to
     * get today's midnight in epoch milliseconds.
     */
    private long startOfTodayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Converts appointment_date and appointment_time into epoch milliseconds for ordering, or
     * Long.MAX_VALUE when no pattern parses. A missing time, or the text "null", is treated as
     * noon, so date-only rows still sort within their day.
     */
    private long getAppointmentSortTime(JSONObject item) {
        String date = item.optString("appointment_date", "").trim();
        String time = cleanNullableText(item.optString("appointment_time", ""));

        // Noon puts a date-only appointment in the middle of its day, after midnight and therefore
        // still upcoming today.
        if (time.isEmpty()) {
            time = "12:00:00";
        }

        // With seconds first, then without. For example, "… 14:30:00" parses with the first
        // pattern, while "… 14:30" fails it and parses with the second.
        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm"
        };

        // A new formatter is built for each pattern, and non-lenient parsing makes values such as
        // month 13 or hour 25 fail instead of rolling over.
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);

            try {
                Date parsedDate = format.parse(date + " " + time);
                if (parsedDate != null) {
                    return parsedDate.getTime();
                }
            } catch (ParseException ignored) {
                // Try next format.
            }
        }

        // The largest value makes unparseable appointments sort last and never win the upcoming
        // comparison.
        return Long.MAX_VALUE;
    }

    /**
     * Builds the card model from a server row. The time shown is the formatted start–end range
     * when appointment_time exists, or else the time preference wording. The review flags are true
     * only when the server sends the number 1.
     */
    private AppointmentModel createAppointmentModel(JSONObject object) {
        String appointmentTime = cleanNullableText(
                object.optString("appointment_time", "")
        );
        String appointmentEndTime = cleanNullableText(
                object.optString("appointment_end_time", "")
        );
        // For example, "14:30:00" and "15:00:00" become "2:30 PM - 3:00 PM". With no start time,
        // preference "PM" becomes "Preferred: PM".
        String displayTime = !appointmentTime.isEmpty()
                ? formatAppointmentTimeRange(appointmentTime, appointmentEndTime)
                : formatPreferenceForAppointmentCard(
                object.optString("time_preference", "ANY")
        );

        // Joined and trimmed, so a missing last name leaves no trailing space and two missing
        // names give an empty string.
        String dentistName =
                (object.optString("dentist_firstname", "")
                        + " "
                        + object.optString("dentist_lastname", ""))
                        .trim();

        AppointmentModel appointment = new AppointmentModel(
                object.optString("appointment_id"),
                object.optString("patient_id"),
                object.optString("clinic_id"),
                object.optString("dentist_id"),
                object.optString("clinic_name"),
                object.optString("appointment_date"),
                displayTime,
                object.optString("status"),
                dentistName,
                object.optString("specialization"),
                object.optString("service_name"),
                object.optString("cancellation_reason", ""),
                object.optString("canceled_by", ""),
                object.optString("canceled_at", ""),
                object.optInt("review_submitted", 0) == 1,
                object.optInt("can_review", 0) == 1
        );
        // Preference and service id are set after construction because rescheduling passes them on
        // through openRescheduleBooking.
        appointment.setTimePreference(object.optString("time_preference", "ANY"));
        appointment.setServiceId(object.optString("service_id", ""));
        return appointment;
    }

    /**
     * Replaces the list with this one appointment, remembers its id for terminal detection, and
     * swaps the visible content. Does nothing before the views are bound.
     */
    private void showAppointmentMode(AppointmentModel appointment) {
        if (homeDiscoveryContent == null || homeAppointmentContent == null) {
            return;
        }

        // Cleared before adding, so the card list never holds more than one item.
        homeAppointmentList.clear();
        homeAppointmentList.add(appointment);
        displayedHomeAppointmentId = appointment.getAppointmentId();
        homeAppointmentAdapter.notifyDataSetChanged();

        homeDiscoveryContent.setVisibility(View.GONE);
        homeAppointmentContent.setVisibility(View.VISIBLE);
        updateMainPageTitle("Appointment");
    }

    /**
     * Empties the card list, stops watching any appointment id, and shows clinic discovery. It is
     * called for a missing patient, a failed or malformed poll, and the case of no active
     * appointment.
     */
    private void showDiscoveryMode() {
        if (homeDiscoveryContent == null || homeAppointmentContent == null) {
            return;
        }

        homeAppointmentList.clear();
        displayedHomeAppointmentId = "";

        if (homeAppointmentAdapter != null) {
            homeAppointmentAdapter.notifyDataSetChanged();
        }

        homeAppointmentContent.setVisibility(View.GONE);
        homeDiscoveryContent.setVisibility(View.VISIBLE);
        updateMainPageTitle("Discover clinics");
    }

    /**
     * Writes into a title view owned by the host activity, but only while resumed. onResume
     * applies the correct title itself, so updates made while paused are not lost.
     */
    private void updateMainPageTitle(String title) {
        if (!isAdded() || !isResumed()) {
            return;
        }

        TextView mainTitle = requireActivity().findViewById(R.id.textView20);
        if (mainTitle != null) {
            mainTitle.setText(title);
        }
    }

    /**
     * Reads patient_id from the "user_session" preferences and trims it. Returns an empty string
     * when detached or when nothing is stored, and callers treat empty as not logged in.
     */
    private String getCurrentPatientId() {
        if (!isAdded()) return "";

        SharedPreferences preferences =
                requireActivity().getSharedPreferences(
                        "user_session",
                        Context.MODE_PRIVATE
                );

        String patientId =
                preferences.getString("patient_id", "");

        // The null branch covers a stored null value. Trimming means a whitespace-only id counts
        // as missing.
        return patientId == null ? "" : patientId.trim();
    }

    /**
     * Turns null and the literal text "null" (any case, any surrounding spaces) into an empty
     * string. Servers that serialize SQL NULL through JSON often produce that text.
     */
    private String cleanNullableText(String value) {
        if (value == null || "null".equalsIgnoreCase(value.trim())) {
            return "";
        }
        return value.trim();
    }

    /**
     * Returns only the formatted start when there is no end time. A start that cannot be parsed is
     * passed through unchanged.
     */
    private String formatAppointmentTimeRange(String startValue, String endValue) {
        String start = formatDatabaseTime(startValue);
        if (endValue == null || endValue.trim().isEmpty()) {
            return start;
        }
        return start + " - " + formatDatabaseTime(endValue);
    }

    /**
     * Converts a 24-hour database time to 12-hour US form. For example, "14:30:00" gives "2:30 PM"
     * and "09:05" gives "9:05 AM". Blank input gives an empty string, and text matching neither
     * pattern is returned trimmed.
     */
    private String formatDatabaseTime(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }

        String trimmed = value.trim();
        // Seconds are tried first, but parse(String) need not consume the whole input, so "HH:mm"
        // alone would also accept "14:30:00". The order only matters for strictness of the first
        // match.
        String[] patterns = {"HH:mm:ss", "HH:mm"};
        SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm a", Locale.US);

        for (String pattern : patterns) {
            SimpleDateFormat inputFormat = new SimpleDateFormat(pattern, Locale.US);
            inputFormat.setLenient(false);
            try {
                Date parsed = inputFormat.parse(trimmed);
                if (parsed != null) {
                    return outputFormat.format(parsed);
                }
            } catch (ParseException ignored) {
            }
        }

        // Unparseable text is shown as-is rather than hidden.
        return trimmed;
    }

    /**
     * Case-insensitive: "am" and "AM" both give "Preferred: AM". "ANY", empty and any other value
     * give "No preferred time".
     */
    private String formatPreferenceForAppointmentCard(String value) {
        if ("AM".equalsIgnoreCase(value)) {
            return "Preferred: AM";
        }
        if ("PM".equalsIgnoreCase(value)) {
            return "Preferred: PM";
        }
        return "No preferred time";
    }

    /**
     * Asks the server for the chat room belonging to this patient, dentist and clinic, creating it
     * if needed. On success it stores the room and names for later and opens the chat screen on
     * the back stack. Failures only show a toast.
     */
    private void openConfirmedChatRoom(AppointmentModel appointment) {
        String patientId = getCurrentPatientId();

        if (patientId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Patient not logged in",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // The dentist and clinic ids come from the appointment model, so a card built from saved
        // arguments sends an empty dentist id.
        StringRequest request = new StringRequest(
                Request.Method.POST,
                ApiConfig.BASE_URL + "get_or_create_room.php",
                response -> {
                    if (!isAdded()) return;

                    try {
                        JSONObject object = new JSONObject(response);

                        if ("1".equals(object.optString("success"))) {
                            String roomId = object.optString("room_id");

                            // Saved to "chat_session" before navigating, so the room id and names
                            // persist after the chat fragment opens. apply() writes
                            // asynchronously.
                            requireActivity()
                                    .getSharedPreferences(
                                            "chat_session",
                                            Context.MODE_PRIVATE
                                    )
                                    .edit()
                                    .putString("last_room_id", roomId)
                                    .putString(
                                            "last_dentist_name",
                                            appointment.getDentistName()
                                    )
                                    .putString(
                                            "last_clinic_name",
                                            appointment.getClinicName()
                                    )
                                    .apply();

                            // The chat fragment gets only the room id. The names stay in the
                            // preferences written above.
                            Bundle bundle = new Bundle();
                            bundle.putString("room_id", roomId);

                            chatfrag chatFragment = new chatfrag();
                            chatFragment.setArguments(bundle);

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
                                    object.optString(
                                            "message",
                                            "Unable to open chat"
                                    ),
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(
                                getContext(),
                                "Chat JSON error: " + e.getMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                },
                error -> {
                    Toast.makeText(
                            getContext(),
                            "Unable to open chat",
                            Toast.LENGTH_SHORT
                    ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                params.put("dentist_id", appointment.getDentistId());
                params.put("clinic_id", appointment.getClinicId());
                return params;
            }
        };

        // Caching is disabled so that each tap asks the server again rather than reusing a stored
        // room response.
        request.setShouldCache(false);

        ApiConfig.requestQueue(requireContext())
                .add(request);
    }

    /**
     * Builds the cancellation dialog in code: a prompt, six radio reasons, and a text field shown
     * only for "Other". A reason is required, and "Other" also needs text. Valid input calls
     * cancelAppointment and closes the dialog.
     */
    private void confirmCancelAppointment(AppointmentModel appointment) {
        if (!isAdded()) return;

        int padding24 = dpToPx(24);
        int padding8 = dpToPx(8);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding24, padding8, padding24, 0);

        TextView message = new TextView(requireContext());
        message.setText("Why are you canceling your appointment at " + appointment.getClinicName() + "?");
        message.setTextSize(15);
        message.setPadding(0, 0, 0, padding8);
        layout.addView(message);

        RadioGroup reasonGroup = new RadioGroup(requireContext());
        reasonGroup.setOrientation(RadioGroup.VERTICAL);

        String[] reasons = new String[]{
                "Schedule conflict",
                "Not feeling well",
                "Transportation problem",
                "Financial concern",
                "No longer need the appointment",
                "Other"
        };

        // Each button gets a generated id, because RadioGroup tracks the checked button by view id
        // and findViewById needs a unique one.
        for (String reason : reasons) {
            RadioButton radioButton = new RadioButton(requireContext());
            radioButton.setId(View.generateViewId());
            radioButton.setText(reason);
            radioButton.setTextSize(15);
            radioButton.setPadding(0, dpToPx(2), 0, dpToPx(2));
            reasonGroup.addView(radioButton);
        }

        layout.addView(reasonGroup);

        // Hidden until "Other" is chosen. Its text is cleared whenever another reason is picked,
        // so stale text never carries over.
        EditText otherInput = new EditText(requireContext());
        otherInput.setHint("Enter your reason");
        otherInput.setMinLines(2);
        otherInput.setMaxLines(4);
        // Limits typing to 248 characters. The final reason adds the "Other: " prefix on top of
        // this.
        otherInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(248)});
        otherInput.setVisibility(View.GONE);
        otherInput.setBackgroundResource(R.drawable.bg_text_field);
        otherInput.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        otherParams.topMargin = padding8;
        layout.addView(otherInput, otherParams);

        // Compares the label text with "Other" to decide visibility. The null check covers the
        // callback that can fire with no selected button, for example after clearCheck.
        reasonGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton selected = group.findViewById(checkedId);
            boolean otherSelected = selected != null && "Other".contentEquals(selected.getText());
            otherInput.setVisibility(otherSelected ? View.VISIBLE : View.GONE);
            if (!otherSelected) otherInput.setText("");
        });

        // The positive button is created with a null listener and rewired in the show listener.
        // Its real handler is attached there.
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("Cancel Appointment")
                .setView(layout)
                .setPositiveButton("Cancel appointment", null)
                .setNegativeButton("Keep appointment", (d, which) -> d.dismiss())
                .create();

        // Replacing the positive button's click listener after the dialog shows stops AlertDialog
        // from dismissing automatically. That is why the dialog can stay open while it shows the
        // missing-reason toast or the field error.
        dialog.setOnShowListener(d -> {
            Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirmButton.setOnClickListener(v -> {
                // Returns -1 when no reason is checked, so nothing is sent until a choice is made.
                int selectedId = reasonGroup.getCheckedRadioButtonId();
                if (selectedId == -1) {
                    Toast.makeText(requireContext(), "Please select a cancellation reason", Toast.LENGTH_SHORT).show();
                    return;
                }

                RadioButton selected = reasonGroup.findViewById(selectedId);
                String finalReason = selected.getText().toString().trim();

                // For example, choosing "Other" and typing " moved away " sends "Other: moved
                // away". Any other choice sends its label unchanged.
                if ("Other".equals(finalReason)) {
                    String customReason = otherInput.getText().toString().trim();
                    if (customReason.isEmpty()) {
                        otherInput.setError("Please enter your reason");
                        otherInput.requestFocus();
                        return;
                    }
                    finalReason = "Other: " + customReason;
                }

                cancelAppointment(appointment, finalReason);
                dialog.dismiss();
            });
        });

        dialog.show();
    }

    /**
     * Multiplies by the display density and truncates. For example, 24 dp at density 2.75 is 66.0,
     * which gives 66 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * POSTs appointment_id, patient_id and cancellation_reason, then shows the server's message
     * whether or not it succeeded. On success it polls again. If the server now lists the watched
     * appointment as canceled, that poll opens the status screen.
     */
    private void cancelAppointment(
            AppointmentModel appointment,
            String cancellationReason
    ) {
        String patientId = getCurrentPatientId();

        if (patientId.isEmpty()) {
            Toast.makeText(
                    requireContext(),
                    "Patient not logged in",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.POST,
                ApiConfig.BASE_URL + "cancel_appointment.php",
                response -> {
                    if (!isAdded()) return;

                    try {
                        JSONObject object = new JSONObject(
                                response.trim()
                        );

                        String success =
                                object.optString(
                                        "success",
                                        "0"
                                );

                        String message =
                                object.optString(
                                        "message",
                                        "Unable to cancel appointment"
                                );

                        Toast.makeText(
                                requireContext(),
                                message,
                                Toast.LENGTH_SHORT
                        ).show();

                        // Reloads right away instead of waiting for the next five-second tick. If
                        // a poll is already running, this call returns immediately because of the
                        // running flag.
                        if ("1".equals(success)) {
                            loadHomeAppointment();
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
                    if (!isAdded()) return;
                    String message =
                            "Unable to cancel appointment";

                    // The HTTP status is appended when the server answered. Timeouts and
                    // connection failures show the plain message.
                    if (error.networkResponse != null) {
                        message +=
                                " (HTTP "
                                        + error.networkResponse.statusCode
                                        + ")";
                    }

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

                Map<String, String> params =
                        new HashMap<>();

                params.put(
                        "appointment_id",
                        appointment.getAppointmentId()
                );

                params.put(
                        "patient_id",
                        patientId
                );
                params.put(
                        "cancellation_reason",
                        cancellationReason
                );

                return params;
            }
        };

        request.setShouldCache(false);

        ApiConfig.requestQueue(requireContext())
                .add(request);
    }

    /**
     * Configures gestures and controls, places a fallback camera, requests the user's location,
     * wires the marker, info window and map tap listeners, and only then loads clinics. Marker
     * creation during loading needs googleMap to be set.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        googleMap = map;

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        // Enabling all gestures and then disabling rotate and tilt leaves pan and zoom only.
        // Reversing the order would turn rotate and tilt back on.
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // A fixed starting view at zoom 13, used until moveToCurrentLocation animates to a real
        // fix.
        LatLng fallbackLocation = new LatLng(14.676, 120.536);
        googleMap.moveCamera(
                CameraUpdateFactory.newLatLngZoom(fallbackLocation, 13f)
        );

        // Either starts the location flow or asks for permission. The camera keeps the fallback
        // view until a fix arrives.
        enableUserLocation();

        // Marker tags hold the Clinic set during loading. Untagged markers return false and keep
        // the map's default behavior.
        googleMap.setOnMarkerClickListener(marker -> {
            Clinic clinic = (Clinic) marker.getTag();

            if (clinic == null) {
                return false;
            }

            selectClinicMarker(clinic, marker);
            // Returning true consumes the click, so the map's default centering does not compete
            // with the camera animation in selectClinicMarker.
            return true;
        });

        googleMap.setOnInfoWindowClickListener(marker -> {
            Clinic clinic = (Clinic) marker.getTag();

            if (clinic != null) {
                openClinicDetails(clinic);
            }
        });

        // Tapping empty map clears the selection and restores the hint text.
        googleMap.setOnMapClickListener(latLng -> {
            selectedClinicMarkerId = "";
            if (txtMapHint != null) {
                txtMapHint.setText("Drag or pinch the map. Tap a clinic pin to select it.");
            }
        });

        // Clinics load here rather than in onCreateView, so markers can be added in the same pass
        // as the list is built.
        loadClinics();
    }

    /**
     * With permission, it turns on the blue-dot layer and moves to the current location. Without
     * it, it asks. onRequestPermissionsResult calls this method again once permission is granted.
     */
    private void enableUserLocation() {
        if (googleMap == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {

            googleMap.setMyLocationEnabled(true);
            moveToCurrentLocation();

        } else {
            // The fragment's own requestPermissions is used, so the answer comes back to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_CODE
            );
        }
    }

    /**
     * Uses the last cached fix, which can be null right after boot or with location off, and then
     * shows a toast. A fix stores the coordinates, zooms to level 16 and re-sorts clinics by
     * distance.
     */
    @SuppressLint("MissingPermission")
    private void moveToCurrentLocation() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Returns silently without permission above. The lint suppression covers this call because
        // that check sits in the same method.
        fusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null && googleMap != null) {
                        userLatitude = location.getLatitude();
                        userLongitude = location.getLongitude();
                        hasUserLocation = true;

                        LatLng currentLocation =
                                new LatLng(userLatitude, userLongitude);

                        googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(currentLocation, 16f)
                        );

                        // Recomputes every clinic's distance from the new fix and re-filters, so
                        // the nearest-first sort and the distances shown update.
                        sortClinicsByDistance();

                    } else if (isAdded()) {
                        Toast.makeText(
                                requireContext(),
                                "Current location not available yet. Please turn on GPS.",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
    }

    /**
     * Fits the camera to a square box around the center. The box's half-width is half of
     * preferredRadiusKm, but never less than 1 km. For example, 10 km at latitude 60 gives a
     * half-width of 5 km, so latDelta ≈ 5/111.32 ≈ 0.0449° and lngDelta ≈ 5/(111.32 × 0.5) ≈
     * 0.0898°.
     */
    private void zoomToLocalArea(LatLng center, double preferredRadiusKm) {
        if (googleMap == null || mapView == null) return;

        // Fit a box around the center, half the given distance (at least 1 km) in each direction.
        double radiusKm = Math.max(1.0, preferredRadiusKm / 2.0);
        // Divides by 111.32, taken as the number of km in one degree of latitude, to turn km into
        // degrees.
        double latDelta = radiusKm / 111.32;
        double cosLat = Math.cos(Math.toRadians(center.latitude));
        // Longitude degrees shrink with cos(latitude). Clamping at 0.01 keeps the division finite
        // near the poles.
        if (Math.abs(cosLat) < 0.01) cosLat = 0.01;
        double lngDelta = radiusKm / (111.32 * cosLat);

        LatLng southwest = new LatLng(center.latitude - latDelta, center.longitude - lngDelta);
        LatLng northeast = new LatLng(center.latitude + latDelta, center.longitude + lngDelta);
        LatLngBounds bounds = new LatLngBounds(southwest, northeast);

        // Posted to the MapView so the bounds update runs after pending layout. newLatLngBounds
        // throws IllegalStateException if the map has no size yet, and that case falls back to
        // zoom 12.5 on the center.
        mapView.post(() -> {
            if (googleMap == null) return;
            try {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dpToPx(36)));
            } catch (IllegalStateException e) {
                // If the map has not finished layout yet, use a safe local zoom fallback.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 12.5f));
            }
        });
    }


    private void handleClinicCardClick(Clinic clinic) {
        openClinicDetails(clinic);
    }

    /**
     * Re-filters on every text change, so results and marker visibility follow each keystroke. The
     * filter label opens the filter dialog.
     */
    private void setupClinicSearchAndFilter() {
        if (searchClinicInput != null) {
            searchClinicInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reacts in onTextChanged. The other two callbacks are left empty on purpose.
                    applyClinicSearchAndFilter();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        if (txtClinicFilter != null) {
            txtClinicFilter.setOnClickListener(v -> showClinicFilterDialog());
        }
    }

    /**
     * Shows the filter dialog with checkboxes preloaded from the committed filters. Nothing
     * changes the committed state until Apply, so Cancel, or Reset without Apply, leaves the list
     * exactly as it was.
     */
    private void showClinicFilterDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_clinic_filter, null);
        MaterialCheckBox checkVerified = dialogView.findViewById(R.id.checkFilterVerified);
        MaterialCheckBox checkHealthcard = dialogView.findViewById(R.id.checkFilterHealthcard);
        MaterialCheckBox checkTopRated = dialogView.findViewById(R.id.checkFilterTopRated);
        MaterialCheckBox checkNearest = dialogView.findViewById(R.id.checkFilterNearest);
        LinearLayout serviceFilterContainer = dialogView.findViewById(R.id.serviceFilterContainer);
        TextView txtNoServiceFilters = dialogView.findViewById(R.id.txtNoServiceFilters);
        MaterialButton btnReset = dialogView.findViewById(R.id.btnResetClinicFilters);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancelClinicFilters);
        MaterialButton btnApply = dialogView.findViewById(R.id.btnApplyClinicFilters);

        // Seeded from the committed fields, so reopening the dialog shows the filters currently in
        // effect.
        checkVerified.setChecked(filterVerifiedOnly);
        checkHealthcard.setChecked(filterHealthcardOnly);
        checkTopRated.setChecked(filterTopRatedOnly);
        checkNearest.setChecked(filterNearestFirst);

        // A LinkedHashMap keeps dialog order and maps each service name back to its checkbox, for
        // Reset and Apply.
        Map<String, MaterialCheckBox> serviceCheckBoxes = new LinkedHashMap<>();
        serviceFilterContainer.removeAllViews();

        // An empty service list means either that clinics are still loading or that the filter
        // options returned no services. allClinics being empty tells the two apart.
        if (availableServiceFilters.isEmpty()) {
            txtNoServiceFilters.setVisibility(View.VISIBLE);
            txtNoServiceFilters.setText(allClinics.isEmpty()
                    ? "Service filters are loading..."
                    : "No active clinic services are available.");
        } else {
            txtNoServiceFilters.setVisibility(View.GONE);

            // One styled checkbox per known service. A checkbox starts ticked if its name is
            // already selected, ignoring case and spaces.
            for (String serviceName : availableServiceFilters) {
                MaterialCheckBox serviceCheck = new MaterialCheckBox(requireContext());
                serviceCheck.setText(serviceName);
                serviceCheck.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));
                serviceCheck.setTextSize(14);
                serviceCheck.setTypeface(serviceCheck.getTypeface(), android.graphics.Typeface.BOLD);
                serviceCheck.setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.primary_blue)));
                serviceCheck.setMinHeight(dpToPx(52));
                serviceCheck.setPadding(dpToPx(6), 0, dpToPx(12), 0);
                serviceCheck.setBackgroundResource(R.drawable.bg_filter_checkbox_selector);
                // Matched with containsServiceFilter rather than HashSet.contains, so a stored "
                // Cleaning" still ticks the "cleaning" checkbox.
                serviceCheck.setChecked(containsServiceFilter(selectedServiceFilters, serviceName));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(0, 0, 0, dpToPx(8));
                serviceCheck.setLayoutParams(params);

                serviceFilterContainer.addView(serviceCheck);
                serviceCheckBoxes.put(serviceName, serviceCheck);
            }
        }

        AlertDialog filterDialog = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .create();

        // Unchecks every box inside the dialog only. The committed filters stay as they are until
        // Apply.
        btnReset.setOnClickListener(v -> {
            checkVerified.setChecked(false);
            checkHealthcard.setChecked(false);
            checkTopRated.setChecked(false);
            checkNearest.setChecked(false);
            for (MaterialCheckBox checkBox : serviceCheckBoxes.values()) {
                checkBox.setChecked(false);
            }
        });

        btnCancel.setOnClickListener(v -> filterDialog.dismiss());

        // Copies all checkbox states into the fields, rebuilds the selected service set from
        // scratch, updates the label count, re-filters, and closes the dialog.
        btnApply.setOnClickListener(v -> {
            filterVerifiedOnly = checkVerified.isChecked();
            filterHealthcardOnly = checkHealthcard.isChecked();
            filterTopRatedOnly = checkTopRated.isChecked();
            filterNearestFirst = checkNearest.isChecked();

            // Cleared first, so services unticked in this session are dropped.
            selectedServiceFilters.clear();
            for (Map.Entry<String, MaterialCheckBox> entry : serviceCheckBoxes.entrySet()) {
                if (entry.getValue().isChecked()) {
                    selectedServiceFilters.add(entry.getKey());
                }
            }

            updateClinicFilterLabel();
            applyClinicSearchAndFilter();
            filterDialog.dismiss();
        });

        // Sizing runs on show, because the dialog window exists only then. The transparent
        // background lets the layout's own background shape show.
        filterDialog.setOnShowListener(dialog -> {
            Window window = filterDialog.getWindow();
            if (window == null) return;

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // For example, a 1080×2400 px screen at density 3 gives a width of min(1080−72, 1560)
            // = 1008 px and a height of min(2016, 1950) = 1950 px.
            int maxWidth = Math.min(screenWidth - dpToPx(24), dpToPx(520));
            int maxHeight = Math.min((int) (screenHeight * 0.84f), dpToPx(650));

            window.setLayout(maxWidth, maxHeight);
        });

        filterDialog.show();
    }

    /**
     * Membership test that ignores case and surrounding spaces. It returns false for a null
     * collection or name, and null entries are skipped.
     */
    private boolean containsServiceFilter(Collection<String> serviceNames, String serviceName) {
        if (serviceNames == null || serviceName == null) return false;
        for (String existingName : serviceNames) {
            if (existingName != null && existingName.trim().equalsIgnoreCase(serviceName.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the four boolean filters plus the selected services. For example, verified-only and
     * two services give "Filter (3)" and the description "3 clinic filters active". Zero shows
     * plain "Filter".
     */
    private void updateClinicFilterLabel() {
        if (txtClinicFilter == null) return;

        int activeCount = 0;
        if (filterVerifiedOnly) activeCount++;
        if (filterHealthcardOnly) activeCount++;
        if (filterTopRatedOnly) activeCount++;
        if (filterNearestFirst) activeCount++;
        // Each selected service counts as a separate filter.
        activeCount += selectedServiceFilters.size();

        txtClinicFilter.setText(activeCount > 0 ? "Filter (" + activeCount + ")" : "Filter");
        txtClinicFilter.setContentDescription(activeCount > 0
                ? activeCount + " clinic filters active"
                : "Filter clinics");
    }

    /**
     * Loads the service list and the per-clinic service mapping, copies the mapping onto the
     * loaded clinics, and re-filters. It is called at the end of each clinic load, so the mapping
     * refers to clinics already in allClinics.
     */
    private void loadClinicFilterOptions() {
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                CLINIC_FILTER_OPTIONS_URL,
                null,
                response -> {
                    if (!isAdded() || !response.optBoolean("success", false)) {
                        return;
                    }

                    // Both collections are cleared only after a successful reply, so a failure
                    // keeps whatever options were known before.
                    availableServiceFilters.clear();
                    clinicServicesByClinicId.clear();

                    JSONArray services = response.optJSONArray("services");
                    if (services != null) {
                        for (int i = 0; i < services.length(); i++) {
                            JSONObject service = services.optJSONObject(i);
                            if (service == null) continue;
                            String name = service.optString("service_name", "").trim();
                            // Blank names are skipped. Duplicates differing only in case or spaces
                            // keep the first spelling.
                            if (!name.isEmpty() && !containsServiceFilter(availableServiceFilters, name)) {
                                availableServiceFilters.add(name);
                            }
                        }
                    }
                    // Case-insensitive order, so "braces" and "Braces" sort together regardless of
                    // capitals.
                    Collections.sort(availableServiceFilters, String.CASE_INSENSITIVE_ORDER);

                    // Expected as an object keyed by clinic id, each value an array of service
                    // names. Ids missing here get an empty service list when the mappings are
                    // applied.
                    JSONObject clinicServices = response.optJSONObject("clinic_services");
                    if (clinicServices != null) {
                        Iterator<String> keys = clinicServices.keys();
                        while (keys.hasNext()) {
                            String clinicId = keys.next();
                            JSONArray serviceArray = clinicServices.optJSONArray(clinicId);
                            ArrayList<String> serviceNames = new ArrayList<>();
                            if (serviceArray != null) {
                                for (int i = 0; i < serviceArray.length(); i++) {
                                    String serviceName = serviceArray.optString(i, "").trim();
                                    // The same deduplication as the global list, applied to each
                                    // clinic.
                                    if (!serviceName.isEmpty() && !containsServiceFilter(serviceNames, serviceName)) {
                                        serviceNames.add(serviceName);
                                    }
                                }
                            }
                            clinicServicesByClinicId.put(clinicId, serviceNames);
                        }
                    }

                    // Mappings are applied before filtering, so the new services take part in both
                    // search text and service filters.
                    applyServiceMappingsToClinics();
                    applyClinicSearchAndFilter();
                },
                error -> {
                    // Filter options are optional. The clinic list and search should still work.
                }
        );
        request.setShouldCache(false);
        ApiConfig.requestQueue(requireContext()).add(request);
    }

    /**
     * Gives each clinic in allClinics its mapped services, or an empty list when its id has no
     * entry.
     */
    private void applyServiceMappingsToClinics() {
        for (Clinic clinic : allClinics) {
            List<String> services = clinicServicesByClinicId.get(clinic.getClinicId());
            clinic.setOfferedServices(services != null ? services : Collections.emptyList());
        }
    }

    /**
     * Rebuilds clinicList from allClinics. A clinic must contain the lowercase query in its
     * combined name, location, contact, healthcard and service text, and pass every active filter.
     * The result may then be reordered, and marker visibility is updated to match. For example,
     * the query "Ortho" is lowercased and matches any clinic whose service summary contains
     * "ortho".
     */
    private void applyClinicSearchAndFilter() {
        if (clinicList == null) return;

        String query = "";
        if (searchClinicInput != null && searchClinicInput.getText() != null) {
            query = searchClinicInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        }

        ArrayList<Clinic> filteredClinics = new ArrayList<>();
        for (Clinic clinic : allClinics) {
            // All searchable fields are joined into one lowercase string, so a query can match any
            // of them.
            String searchableText = (
                    clinic.getClinicName() + " " +
                            clinic.getClinicLocation() + " " +
                            clinic.getClinicContactNumber() + " " +
                            clinic.getAcceptedHealthcardsSummary() + " " +
                            clinic.getOfferedServicesSummary()
            ).toLowerCase(Locale.ROOT);

            // An empty query matches every clinic, leaving only the filters to exclude any.
            if (!query.isEmpty() && !searchableText.contains(query)) {
                continue;
            }

            if (filterVerifiedOnly && !"verified".equalsIgnoreCase(clinic.getVerificationStatus())) {
                continue;
            }

            if (filterHealthcardOnly && clinic.getAcceptedHealthcardCount() <= 0) {
                continue;
            }

            if (filterTopRatedOnly && (clinic.getReviewCount() <= 0 || clinic.getAverageRating() <= 0)) {
                continue;
            }

            // AND across services: a clinic offering only one of two selected services is
            // excluded. With no services selected, every clinic passes.
            boolean servicesMatch = true;
            for (String serviceFilter : selectedServiceFilters) {
                if (!clinic.offersService(serviceFilter)) {
                    servicesMatch = false;
                    break;
                }
            }
            if (!servicesMatch) {
                continue;
            }

            filteredClinics.add(clinic);
        }

        // Nearest-first needs a location fix. Without one it falls through to the rating sort or
        // keeps the allClinics order.
        if (filterNearestFirst && hasUserLocation) {
            Collections.sort(filteredClinics, Comparator.comparingDouble(Clinic::getDistanceKm));
        } else if (filterTopRatedOnly) {
            // Highest rating first. Ties go to the clinic with more reviews, and a full tie keeps
            // the input order because the sort is stable.
            Collections.sort(filteredClinics, (a, b) -> {
                int ratingCompare = Double.compare(b.getAverageRating(), a.getAverageRating());
                if (ratingCompare != 0) return ratingCompare;
                return Integer.compare(b.getReviewCount(), a.getReviewCount());
            });
        }

        // The shared list is refilled in place because the adapter holds this exact instance.
        clinicList.clear();
        clinicList.addAll(filteredClinics);
        clinicAdapter.notifyDataSetChanged();

        if (txtClinicResults != null) {
            int count = clinicList.size();
            txtClinicResults.setText(count == 1 ? "1 clinic found" : count + " clinics found");
        }

        // Markers follow the list: a clinic filtered out of the list also loses its pin.
        updateClinicMarkerVisibility();
    }

    /**
     * Shows exactly the markers whose clinic id is in the current clinicList. Does nothing before
     * any markers exist.
     */
    private void updateClinicMarkerVisibility() {
        if (clinicMarkers.isEmpty()) return;

        HashSet<String> visibleIds = new HashSet<>();
        for (Clinic clinic : clinicList) {
            visibleIds.add(clinic.getClinicId());
        }

        // Clinics without coordinates have no entry here, so they never produce a visible pin.
        for (Map.Entry<String, Marker> entry : clinicMarkers.entrySet()) {
            Marker marker = entry.getValue();
            if (marker != null) {
                marker.setVisible(visibleIds.contains(entry.getKey()));
            }
        }
    }

    /**
     * Opens clinic details on the back stack with the clinic's fields.
     */
    private void openClinicDetails(Clinic clinic) {
        Bundle bundle = new Bundle();
        bundle.putString("clinic_id", clinic.getClinicId());
        bundle.putString("clinic_name", clinic.getClinicName());
        bundle.putString("location", clinic.getClinicLocation());
        bundle.putString("clinic_contact_number", clinic.getClinicContactNumber());
        bundle.putString("verification_status", clinic.getVerificationStatus());
        bundle.putDouble("average_rating", clinic.getAverageRating());
        bundle.putInt("review_count", clinic.getReviewCount());
        bundle.putDouble("distance_km", clinic.getDistanceKm());
        // Sent with distance_km because distances are set only after a location fix. The flag
        // tells whether distance_km was computed.
        bundle.putBoolean("has_user_location", hasUserLocation);
        bundle.putString("accepted_healthcards_summary", clinic.getAcceptedHealthcardsSummary());
        bundle.putString("accepted_healthcards_details", clinic.getAcceptedHealthcardsDetails());
        bundle.putInt("accepted_healthcard_count", clinic.getAcceptedHealthcardCount());

        ClinicDetailsFragment clinicDetailsFragment = new ClinicDetailsFragment();
        clinicDetailsFragment.setArguments(bundle);

        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragconts, clinicDetailsFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Remembers the selection, opens the pin's info window, and zooms to the pin at level 15.5 or
     * more. For example, zoom 12 becomes 15.5, while zoom 17 stays at 17. In list mode it also
     * scrolls the list to the clinic.
     */
    private void selectClinicMarker(Clinic clinic, Marker marker) {
        if (clinic == null || marker == null || googleMap == null) return;

        selectedClinicMarkerId = clinic.getClinicId();
        marker.showInfoWindow();

        // Math.max keeps a deeper zoom the user already chose instead of zooming out.
        googleMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                        marker.getPosition(),
                        Math.max(googleMap.getCameraPosition().zoom, 15.5f)
                )
        );

        // Scrolls only in list mode, because the list is hidden in map mode.
        if (!mapMode) {
            focusClinicInList(clinic);
        }

        if (txtMapHint != null) {
            txtMapHint.setText("Selected " + clinic.getClinicName() + ". Tap the clinic label for details.");
        }
    }

    /**
     * Switches to map mode and selects the clinic's pin. A toast explains when the map is not
     * ready or the clinic has no pin because it lacks coordinates.
     */
    private void goToClinicPin(Clinic clinic) {
        if (googleMap == null) {
            Toast.makeText(requireContext(), "Map not ready yet", Toast.LENGTH_SHORT).show();
            return;
        }

        Marker marker = clinicMarkers.get(clinic.getClinicId());
        if (marker == null) {
            Toast.makeText(requireContext(), "Clinic location is not available on the map", Toast.LENGTH_SHORT).show();
            return;
        }

        // Suppresses the automatic fit-all in setClinicViewMode. Otherwise that delayed fit would
        // run after the selection and zoom the camera back out.
        skipNextMapAutoFit = true;
        setClinicViewMode(true);

        if (homeAppBar != null) {
            homeAppBar.setExpanded(true, false);
        }

        if (mapView != null) {
            // The 120 ms delay gives the map card time to become visible and lay out after the
            // mode switch, before the camera animates.
            mapView.postDelayed(() -> selectClinicMarker(clinic, marker), 120);
        } else {
            selectClinicMarker(clinic, marker);
        }
    }

    /**
     * Finds the clinic's position in the filtered list by id and smooth-scrolls there after 180
     * ms. Clinics hidden by the current filter are not found, and then nothing happens.
     */
    private void focusClinicInList(Clinic clinic) {
        if (clinic == null || clinicList == null || recyclerClinics == null) return;

        int position = -1;
        for (int i = 0; i < clinicList.size(); i++) {
            Clinic listClinic = clinicList.get(i);
            if (listClinic != null && clinic.getClinicId().equals(listClinic.getClinicId())) {
                position = i;
                break;
            }
        }

        if (position >= 0) {
            int targetPosition = position;
            // Delayed so the scroll runs after any pending list layout. The position is copied
            // into a final local for the lambda.
            recyclerClinics.postDelayed(
                    () -> recyclerClinics.smoothScrollToPosition(targetPosition),
                    180
            );
        }
    }

    /**
     * Switches between list and map layouts by toggling views, header padding, scroll flags, card
     * margins and corners. Entering map mode without the skip flag resizes the map card once
     * content is measured, then fits all visible clinics.
     */
    private void setClinicViewMode(boolean showMap) {
        mapMode = showMap;

        // The title, subtitle and mode toggle are hidden in both modes. Only the back button and
        // inline controls switch modes here.
        if (homeTitle != null) {
            homeTitle.setVisibility(View.GONE);
        }

        if (homeSubtitle != null) {
            homeSubtitle.setVisibility(View.GONE);
        }

        if (clinicViewModeToggle != null) {
            clinicViewModeToggle.setVisibility(View.GONE);
        }

        if (nearbyTitle != null) {
            nearbyTitle.setVisibility(showMap ? View.GONE : View.VISIBLE);
            nearbyTitle.setText("Find a clinic");
        }

        if (clinicSearchRow != null) {
            clinicSearchRow.setVisibility(showMap ? View.GONE : View.VISIBLE);
        }

        if (txtClinicResultsView != null) {
            txtClinicResultsView.setVisibility(showMap ? View.GONE : View.VISIBLE);
        }

        if (txtMapHint != null) {
            txtMapHint.setVisibility(View.GONE);
        }

        if (mapCard != null) {
            mapCard.setVisibility(showMap ? View.VISIBLE : View.GONE);
        }

        if (mapControlsRow != null) {
            mapControlsRow.setVisibility(showMap ? View.VISIBLE : View.GONE);
        }

        if (btnMapBackToList != null) {
            btnMapBackToList.setVisibility(showMap ? View.VISIBLE : View.GONE);
        }

        if (recyclerClinics != null) {
            recyclerClinics.setVisibility(showMap ? View.GONE : View.VISIBLE);
            recyclerClinics.setNestedScrollingEnabled(!showMap);
        }

        // In list mode the header scrolls away and comes back on any upward scroll. Flags of 0 pin
        // it in map mode, so map drags do not collapse the app bar.
        if (homeHeaderContent != null) {
            if (showMap) {
                homeHeaderContent.setPadding(0, 0, 0, 0);
            } else {
                homeHeaderContent.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(3));
            }

            ViewGroup.LayoutParams headerParams = homeHeaderContent.getLayoutParams();
            // Scroll flags exist only on AppBarLayout.LayoutParams. With other params the padding
            // change still applies.
            if (headerParams instanceof AppBarLayout.LayoutParams) {
                AppBarLayout.LayoutParams appBarParams = (AppBarLayout.LayoutParams) headerParams;
                if (showMap) {
                    appBarParams.setScrollFlags(0);
                } else {
                    appBarParams.setScrollFlags(
                            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    );
                }
                homeHeaderContent.setLayoutParams(appBarParams);
            }
        }

        // In map mode the container's parent-scroll lock is turned on, so map gestures go to the
        // map.
        if (mapTouchContainer != null) {
            mapTouchContainer.setLockParentScroll(showMap);
        }

        if (homeAppBar != null) {
            homeAppBar.setExpanded(true, false);
        }

        if (mapCard != null) {
            ViewGroup.LayoutParams cardParams = mapCard.getLayoutParams();
            if (cardParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams cardMargins = (ViewGroup.MarginLayoutParams) cardParams;
                if (showMap) {
                    cardMargins.setMargins(0, 0, 0, 0);
                } else {
                    cardMargins.setMargins(0, dpToPx(8), 0, 0);
                }
                mapCard.setLayoutParams(cardMargins);
            }

            // Square corners in map mode, rounded corners in list mode.
            if (mapCard instanceof MaterialCardView) {
                MaterialCardView materialCard = (MaterialCardView) mapCard;
                materialCard.setRadius(showMap ? 0f : dpToPx(18));
            }
        }

        // The flag is read and cleared in one step, so it affects only this single mode switch.
        boolean shouldAutoFitClinics = showMap && !skipNextMapAutoFit;
        skipNextMapAutoFit = false;

        // Resize the map card once the content has a measured height, then fit the clinics.
        if (shouldAutoFitClinics && mapCard != null && homeDiscoveryContent != null) {
            // Posted so getHeight returns the measured content height. The re-check of mapMode
            // abandons the resize if the user switched back to the list in the meantime.
            homeDiscoveryContent.post(() -> {
                if (!mapMode || mapCard == null || homeDiscoveryContent == null) {
                    return;
                }

                int visibleContentHeight = homeDiscoveryContent.getHeight();
                ViewGroup.LayoutParams params = mapCard.getLayoutParams();
                // The card is at least 360 dp tall. For example, content 1500 px tall at density 3
                // gives max(1080, 1500) = 1500 px.
                params.height = Math.max(dpToPx(360), visibleContentHeight);
                mapCard.setLayoutParams(params);

                // Waits 140 ms after resizing so the map can use its new size before fitting
                // bounds.
                if (mapView != null && googleMap != null && !clinicMarkers.isEmpty()) {
                    mapView.postDelayed(this::showAllVisibleClinicsOnMap, 140);
                }
            });
        }
    }

    /**
     * Moves the camera to show every visible clinic pin, plus the user's position when known. A
     * single pin gets a fixed zoom of 15.5, and no visible pins give a toast.
     */
    private void showAllVisibleClinicsOnMap() {
        if (googleMap == null || clinicMarkers.isEmpty()) {
            Toast.makeText(requireContext(), "No clinic locations to show", Toast.LENGTH_SHORT).show();
            return;
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        int visibleMarkers = 0;

        // Follows clinicList, so only clinics that passed the current search and filters are
        // fitted.
        for (Clinic clinic : clinicList) {
            Marker marker = clinicMarkers.get(clinic.getClinicId());
            if (marker != null && marker.isVisible()) {
                boundsBuilder.include(marker.getPosition());
                visibleMarkers++;
            }
        }

        // Include the current user pin only when clinic results are visible.
        if (hasUserLocation && visibleMarkers > 0) {
            boundsBuilder.include(new LatLng(userLatitude, userLongitude));
        }

        // Checked after the loop because every marker may exist yet be hidden by filters.
        if (visibleMarkers == 0) {
            Toast.makeText(requireContext(), "No visible clinic locations to show", Toast.LENGTH_SHORT).show();
            return;
        }

        if (homeAppBar != null) {
            homeAppBar.setExpanded(true, true);
        }

        // One pin would make a degenerate bounds box, so it zooms to that pin directly, leaving
        // out the user's position.
        if (visibleMarkers == 1) {
            for (Clinic clinic : clinicList) {
                Marker marker = clinicMarkers.get(clinic.getClinicId());
                if (marker != null && marker.isVisible()) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15.5f));
                    return;
                }
            }
        }

        // Posted so the bounds move runs after layout. It needs a laid-out map, and if the map
        // still has no size the exception is caught and the camera stays where it was.
        mapView.post(() -> {
            try {
                googleMap.animateCamera(
                        CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), dpToPx(54))
                );
            } catch (IllegalStateException ignored) {
                // The map has not finished layout yet.
            }
        });
    }

    /**
     * Opens booking in reschedule mode, passing the current appointment's clinic, service, date,
     * preference and dentist. Only pending, confirmed or accepted appointments pass. A null status
     * becomes empty and is refused with a toast.
     */
    private void openRescheduleBooking(AppointmentModel appointment) {
        if (appointment == null || !isAdded()) return;
        String status = appointment.getStatus() == null
                ? ""
                : appointment.getStatus().trim().toLowerCase(Locale.ROOT);

        // Compared after trimming and lowercasing, so "Confirmed" qualifies.
        if (!"pending".equals(status)
                && !"confirmed".equals(status)
                && !"accepted".equals(status)) {
            Toast.makeText(requireContext(),
                    "This appointment can no longer be rescheduled.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();

        // This flag tells bookingfrag to update the existing appointment. All other reschedule
        // keys carry the current values.
        bundle.putBoolean("reschedule_mode", true);

        bundle.putString(
                "reschedule_appointment_id",
                appointment.getAppointmentId()
        );

        bundle.putString(
                "clinic_id",
                appointment.getClinicId()
        );

        bundle.putString(
                "clinic_name",
                appointment.getClinicName()
        );

        bundle.putString(
                "reschedule_service_id",
                appointment.getServiceId()
        );

        bundle.putString(
                "reschedule_service_name",
                appointment.getServiceName()
        );

        bundle.putString(
                "reschedule_current_date",
                appointment.getAppointmentDate()
        );

        bundle.putString(
                "reschedule_current_preference",
                appointment.getTimePreference()
        );

        bundle.putString(
                "reschedule_current_dentist_id",
                appointment.getDentistId()
        );

        bundle.putString(
                "reschedule_current_dentist_name",
                appointment.getDentistName()
        );

        bookingfrag bookingFragment = new bookingfrag();
        bookingFragment.setArguments(bundle);

        // Mainview shows the reschedule screen itself. Any other host gets a replace of fragconts
        // with a back stack entry.
        if (requireActivity() instanceof Mainview) {
            ((Mainview) requireActivity())
                    .showRescheduleBookingScreen(bookingFragment);
        } else {
            requireActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragconts, bookingFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Starts a new booking for the tapped clinic. reschedule_mode is not set, which separates it
     * from openRescheduleBooking.
     */
    private void openBookingFragment(Clinic clinic) {
        Bundle bundle = new Bundle();
        bundle.putString("clinic_id", clinic.getClinicId());
        bundle.putString("clinic_name", clinic.getClinicName());
        bundle.putString("location", clinic.getClinicLocation());
        bundle.putString("clinic_contact_number", clinic.getClinicContactNumber());
        bundle.putString("accepted_healthcards_details", clinic.getAcceptedHealthcardsDetails());
        bundle.putInt("accepted_healthcard_count", clinic.getAcceptedHealthcardCount());

        bookingfrag bookingFragment = new bookingfrag();
        bookingFragment.setArguments(bundle);

        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragconts, bookingFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Every response that arrives while attached clears clinics, markers and the map before
     * parsing. A success=false reply therefore leaves an empty list and no pins. A missing
     * "clinics" array throws JSONException and shows a toast.
     */
    private void loadClinics() {
        // Not marked setShouldCache(false), unlike the other requests here, so Volley's default
        // caching applies to this GET.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                CLINICS_URL,
                null,
                response -> {
                    // Everything is cleared before the success check. A later Toast return
                    // therefore leaves the list, markers and map empty.
                    if (!isAdded()) return;
                    allClinics.clear();
                    clinicList.clear();
                    selectedClinicMarkerId = "";
                    clinicMarkers.clear();

                    if (googleMap != null) {
                        googleMap.clear();
                    }

                    try {
                        boolean success = response.optBoolean("success", false);

                        if (!success) {
                            Toast.makeText(
                                    getContext(),
                                    "Failed to load clinics",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }

                        // getJSONArray throws when "clinics" is missing. The catch below shows the
                        // error text.
                        JSONArray clinics = response.getJSONArray("clinics");

                        for (int i = 0; i < clinics.length(); i++) {
                            JSONObject item = clinics.getJSONObject(i);

                            String clinicId = item.optString("clinic_id", "");
                            String clinicName = item.optString("clinic_name", "");
                            String location = item.optString("location", "");

                            String contactNumber =
                                    item.optString("clinic_contact_number", "");

                            String verificationStatus =
                                    item.optString("verification_status", "");

                            String businessVerificationId =
                                    item.optString("business_verification_id", "");

                            String clinicLogoUrl =
                                    item.optString("clinic_logo_url", "").trim();

                            String clinicLogoBase64 =
                                    item.optString("clinic_logo_base64", "").trim();

                            double averageRating =
                                    item.optDouble("average_rating", 0);

                            int reviewCount =
                                    item.optInt("review_count", 0);

                            Clinic clinic = new Clinic(
                                    clinicId,
                                    clinicName,
                                    location,
                                    contactNumber,
                                    verificationStatus,
                                    businessVerificationId,
                                    clinicLogoUrl,
                                    clinicLogoBase64,
                                    averageRating,
                                    reviewCount
                            );

                            applyAcceptedHealthcards(clinic, item);

                            clinic.setWorkingHours(
                                    item.optString("open_days_summary", ""),
                                    item.optString("open_hours_summary", "")
                            );

                            // Both keys must exist and be non-null. Otherwise the clinic is still
                            // listed but gets no coordinates, distance or marker.
                            if (item.has("latitude")
                                    && item.has("longitude")
                                    && !item.isNull("latitude")
                                    && !item.isNull("longitude")) {

                                double latitude = item.getDouble("latitude");
                                double longitude = item.getDouble("longitude");

                                clinic.setCoordinates(latitude, longitude);

                                // Computes the distance here when a fix already exists.
                                // sortClinicsByDistance recomputes it anyway after the loop.
                                if (hasUserLocation) {
                                    float[] distanceResult = new float[1];

                                    Location.distanceBetween(
                                            userLatitude,
                                            userLongitude,
                                            latitude,
                                            longitude,
                                            distanceResult
                                    );

                                    // Location.distanceBetween gives metres. For example, 2500 m
                                    // is stored as 2.5 km.
                                    clinic.setDistanceKm(distanceResult[0] / 1000.0);
                                }

                                if (googleMap != null) {
                                    LatLng clinicLocation =
                                            new LatLng(latitude, longitude);

                                    // The title and snippet feed the info window, whose tap opens
                                    // clinic details.
                                    Marker marker = googleMap.addMarker(
                                            new MarkerOptions()
                                                    .position(clinicLocation)
                                                    .title(clinicName)
                                                    .snippet(location)
                                    );

                                    if (marker != null) {
                                        // The tag carries the Clinic to the marker and info window
                                        // listeners. The map entry keys it by id for visibility
                                        // and pin lookup.
                                        marker.setTag(clinic);
                                        clinicMarkers.put(clinicId, marker);
                                    }
                                }
                            }

                            // Added in server order. Distance sorting, when possible, happens
                            // after all rows are read.
                            allClinics.add(clinic);
                        }

                        // The known services are mapped first, because sortClinicsByDistance always
                        // ends in applyClinicSearchAndFilter. loadClinicFilterOptions filters once
                        // more when its mapping arrives.
                        applyServiceMappingsToClinics();
                        sortClinicsByDistance();
                        loadClinicFilterOptions();

                    } catch (JSONException e) {
                        Toast.makeText(
                                getContext(),
                                "JSON Error: " + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    // The HTTP status is preferred when the server answered. Otherwise Volley's
                    // message is used, falling back to "Volley Error".
                    if (!isAdded()) return;
                    String message = "Volley Error";

                    if (error.networkResponse != null) {
                        message =
                                "HTTP Status Code: "
                                        + error.networkResponse.statusCode;
                    } else if (error.getMessage() != null) {
                        message = error.getMessage();
                    }

                    Toast.makeText(
                            getContext(),
                            message,
                            Toast.LENGTH_LONG
                    ).show();
                }
        );

        ApiConfig.requestQueue(requireContext()).add(request);
    }

    /**
     * Reads accepted_healthcards as provider objects and stores the count, a comma-joined summary,
     * and a bulleted list with one provider per line. Null entries and blank names are skipped.
     * For example, the names "A", "" and "B" give count 2, the summary "A, B" and two bullet
     * lines.
     */
    private void applyAcceptedHealthcards(Clinic clinic, JSONObject item) {
        JSONArray providers = item.optJSONArray("accepted_healthcards");

        // A missing or empty array stores zero and empty texts, so the healthcard filter excludes
        // the clinic.
        if (providers == null || providers.length() == 0) {
            clinic.setAcceptedHealthcards(0, "", "");
            return;
        }

        StringBuilder summary = new StringBuilder();
        StringBuilder details = new StringBuilder();
        int count = 0;

        // Separators are added only between entries, so there are no leading commas or blank
        // lines.
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.optJSONObject(i);

            if (provider == null) {
                continue;
            }

            String providerName =
                    provider.optString("provider_name", "").trim();

            if (providerName.isEmpty()) {
                continue;
            }

            if (summary.length() > 0) {
                summary.append(", ");
            }
            summary.append(providerName);

            if (details.length() > 0) {
                details.append("\n");
            }
            details.append("• ").append(providerName);

            // Counts only names that were appended, so the count matches the summary.
            count++;
        }

        clinic.setAcceptedHealthcards(
                count,
                summary.toString(),
                details.toString()
        );
    }

    /**
     * Recomputes every clinic's distance from the user and sorts allClinics by it, then
     * re-filters. Without clinics or without a fix it only re-filters. Every path ends in
     * applyClinicSearchAndFilter, which keeps the list and markers in step.
     */
    private void sortClinicsByDistance() {
        if (allClinics.isEmpty()) {
            applyClinicSearchAndFilter();
            return;
        }

        if (!hasUserLocation) {
            applyClinicSearchAndFilter();
            return;
        }

        // Coordinates of exactly (0,0) are treated as absent. Double.MAX_VALUE pushes those
        // clinics to the end of the sort.
        for (Clinic clinic : allClinics) {
            if (clinic.getLatitude() == 0 && clinic.getLongitude() == 0) {
                clinic.setDistanceKm(Double.MAX_VALUE);
                continue;
            }

            float[] distanceResult = new float[1];

            Location.distanceBetween(
                    userLatitude,
                    userLongitude,
                    clinic.getLatitude(),
                    clinic.getLongitude(),
                    distanceResult
            );

            clinic.setDistanceKm(distanceResult[0] / 1000.0);
        }

        // Sorts in place and stably, so equal distances keep server order. Later filtering keeps
        // this order unless another sort applies.
        Collections.sort(
                allClinics,
                Comparator.comparingDouble(Clinic::getDistanceKm)
        );

        applyClinicSearchAndFilter();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // Only the first result is checked, since exactly one permission is requested. Granting
        // repeats enableUserLocation, and denial shows a toast.
        if (requestCode == LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableUserLocation();
            } else {
                Toast.makeText(
                        requireContext(),
                        "Location permission denied",
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * MapView gets each lifecycle call here. The null checks cover calls made before onCreateView
     * has bound the view.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    /**
     * Resuming restarts polling with an immediate fetch and re-applies the page title, which
     * updateMainPageTitle skipped while the fragment was not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Polling runs only between onResume and onPause, so no requests are made in the
        // background.
        startHomeRefresh();
        updateMainPageTitle(homeAppointmentList.isEmpty()
                ? "Discover clinics"
                : "Appointment");
    }

    /**
     * Polling stops before the map pauses and before the superclass call, so no tick runs on a
     * paused screen.
     */
    @Override
    public void onPause() {
        stopHomeRefresh();
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    /**
     * Stops polling and destroys the map with the view. The map is bound to this view, while the
     * fragment instance can outlive it.
     */
    @Override
    public void onDestroyView() {
        stopHomeRefresh();
        // A request still in flight when the view dies would otherwise leave the flag set and
        // block the first poll of a recreated view.
        homeAppointmentRequestRunning = false;
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Lets MapView store its own state in the bundle. onCreateView hands that bundle back to
     * mapView.onCreate.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }
}
