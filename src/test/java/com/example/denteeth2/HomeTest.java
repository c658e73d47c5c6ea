/*
 * Robolectric tests that sign a new patient in against a test backend and check the Home screen's
 * clinic discovery: the tab bar, the clinic cards, search, the filter dialog, map markers, sorting
 * by distance, clinic details, the hand-off to booking, and request threads. Each test creates its
 * own patient through signIn and waits for the "4 clinics found" label before it asserts, because
 * clinic data arrives asynchronously. Helpers read state straight from the views. shownNames lays
 * the list out tall enough to bind every card, card maps a clinic name to its child view, and map
 * gets the GoogleMap through getMapAsync. idle and idleFor advance the paused main looper, so
 * posted work and fragment transactions run before the next check.
 */
package com.example.denteeth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Robolectric runner supplies the Android framework classes on the JVM, including the shadows
 * used here for the looper, dialogs, toasts, permissions and the location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The names as the cards and markers show them. BRIGHT, MAKATI, PASIG, CAVITE is the
     * unfiltered list order that homeListsClinicsWithCardsAndMarkers asserts.
     */
    private static final String BRIGHT = "Bright Smile Dental Clinic";
    private static final String MAKATI = "Makati Family Dentistry";
    private static final String PASIG = "Pasig Riverside Dental Care";
    private static final String CAVITE = "Cavite Smiles Dental Studio";

    /**
     * Runs once before any test. signIn calls TestBackend.start() again only to reach its store.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void mainScreenShowsDiscoveryAndTabsSwitchScreens() {
        Mainview activity = signIn();
        assertTrue(shown(activity) instanceof Homefrag);
        assertTab(activity, R.id.btnhome, "Discover clinics");
        waitForClinics(activity);

        Object[][] tabs = {
                {R.id.btnhistory, AppointmentHistoryFragment.class, "Appointment History"},
                {R.id.btncard, cardfrag.class, "Health cards"},
                {R.id.btnbilling, billingfrag.class, "Billing"},
                {R.id.btnchat, MessagesFragment.class, "Messages"},
                {R.id.btnprofile, profilefrag.class, "Account"}};
        for (Object[] tab : tabs) {
            activity.findViewById((int) tab[0]).performClick();
            // performClick only commits the fragment transaction onto the main looper. Without
            // idling here, shown() would still return the previous fragment.
            idle();
            assertEquals(tab[1], shown(activity).getClass());
            assertTab(activity, (int) tab[0], (String) tab[2]);
        }
        // Going back to Home last checks that Home can be shown again after every other tab.
        activity.findViewById(R.id.btnhome).performClick();
        idle();
        assertTrue(shown(activity) instanceof Homefrag);
        assertTab(activity, R.id.btnhome, "Discover clinics");
    }

    @Test
    public void homeListsClinicsWithCardsAndMarkers() {
        Mainview activity = signIn();
        waitForClinics(activity);
        assertEquals(Arrays.asList(BRIGHT, MAKATI, PASIG, CAVITE), shownNames(activity));

        View bright = card(activity, BRIGHT);
        assertEquals("12 Katipunan Ave, Quezon City", text(bright, R.id.txtClinicLocation));
        assertEquals("0287001234", text(bright, R.id.txtClinicContact));
        assertEquals("Mon-Sat", text(bright, R.id.txtClinicOpenDays));
        assertEquals("Mon-Fri: 9:00 AM - 5:00 PM\nSat: 9:00 AM - 12:00 PM", text(bright, R.id.txtClinicOpenHours));
        assertEquals("• Maxicare\n• Intellicare", text(bright, R.id.txtAcceptedHealthcards));
        assertEquals("Verification Status: verified", text(bright, R.id.txtVerificationStatus));
        assertEquals("★ 4.3  (3 reviews)", text(bright, R.id.txtClinicRating));
        // No location fix is given in this test, so the distance line stays GONE. Compare
        // myLocationSortsClinicsByDistance, where it is shown.
        assertEquals(View.GONE, bright.findViewById(R.id.txtClinicDistance).getVisibility());

        View pasig = card(activity, PASIG);
        assertEquals("Tue  •  Thu: 8:00 AM - 4:00 PM\nSat: 8:00 AM - 12:00 PM", text(pasig, R.id.txtClinicOpenHours));
        assertEquals("No provider listed", text(pasig, R.id.txtAcceptedHealthcards));
        assertEquals("☆ No reviews yet", text(pasig, R.id.txtClinicRating));
        // Cavite's hours are a single range with no day prefix, unlike the per-day lines of the
        // other cards.
        assertEquals("8:30 AM - 4:30 PM", text(card(activity, CAVITE), R.id.txtClinicOpenHours));

        // One marker per clinic with coordinates (Cavite has none).
        assertEquals(Arrays.asList(BRIGHT, MAKATI, PASIG), markerTitles(map(activity), false));

        // The clinic's own logo (blue) is fetched from the backend's URL, replacing the placeholder.
        ImageView logo = bright.findViewById(R.id.imgClinicLogo);
        // The logo loads asynchronously, so the check is deferred. It passes only when the
        // drawable is a BitmapDrawable and the pixel sampled at (3, 3) has the expected colour.
        TestBackend.waitFor("clinic logo", () -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(3, 3) == 0xFF1E88E5);
    }

    @Test
    public void searchNarrowsListAndMarkers() {
        Mainview activity = signIn();
        waitForClinics(activity);
        // The assertions below follow setText without idling, so the result label, the list and
        // the marker visibility must all update synchronously from the text change.
        EditText search = activity.findViewById(R.id.searchClinicInput);

        search.setText("makati");
        assertEquals("1 clinic found", text(activity, R.id.txtClinicResults));
        assertEquals(Arrays.asList(MAKATI), shownNames(activity));
        assertEquals(Arrays.asList(MAKATI), markerTitles(map(activity), true));

        // The query matches an accepted health card. It matches Bright and Cavite, but Cavite has
        // no coordinates and so no marker, which leaves only Bright on the map.
        search.setText("Maxicare");
        assertEquals(Arrays.asList(BRIGHT, CAVITE), shownNames(activity));
        assertEquals(Arrays.asList(BRIGHT), markerTitles(map(activity), true));

        // Services come from the filter options and are searchable too.
        search.setText("whitening");
        // Service names come from filter options loaded separately, so this match is awaited
        // instead of asserted at once.
        TestBackend.waitFor("service search", () -> shownNames(activity).equals(Arrays.asList(PASIG)));

        // An empty query restores all four cards and makes the three markers visible again.
        search.setText("");
        assertEquals("4 clinics found", text(activity, R.id.txtClinicResults));
        assertEquals(3, markerTitles(map(activity), true).size());
    }

    @Test
    public void filterDialogFiltersAndSorts() {
        Mainview activity = signIn();
        waitForClinics(activity);
        // Waits until the service options have loaded, so that the dialog's service container is
        // populated when it opens.
        waitForServiceOptions(activity);

        Dialog dialog = openFilter(activity);
        LinearLayout services = dialog.findViewById(R.id.serviceFilterContainer);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < services.getChildCount(); i++) {
            options.add(((TextView) services.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Braces Consultation", "Dental Cleaning", "Root Canal Treatment",
                "Tooth Extraction", "Tooth Filling", "Whitening"), options);
        ((MaterialCheckBox) dialog.findViewById(R.id.checkFilterVerified)).setChecked(true);
        ((MaterialCheckBox) services.getChildAt(1)).setChecked(true);
        // Verified plus one service (child 1, Dental Cleaning) are two active criteria, so the
        // label reads "Filter (2)". Pasig drops out of the list, and Cavite is listed but has no
        // marker.
        dialog.findViewById(R.id.btnApplyClinicFilters).performClick();
        assertEquals("Filter (2)", text(activity, R.id.txtClinicFilter));
        assertEquals(Arrays.asList(BRIGHT, MAKATI, CAVITE), shownNames(activity));
        assertEquals(Arrays.asList(BRIGHT, MAKATI), markerTitles(map(activity), true));

        // Back from a clinic's details keeps the filter and its label.
        card(activity, MAKATI).performClick();
        // Lets the details fragment commit before its back button is looked up.
        idle();
        activity.findViewById(R.id.btnClinicDetailsBack).performClick();
        // The list is rebuilt after returning from details, so the filtered result is awaited.
        TestBackend.waitFor("filtered list", () -> shownNames(activity).equals(Arrays.asList(BRIGHT, MAKATI, CAVITE)));
        assertEquals("Filter (2)", text(activity, R.id.txtClinicFilter));

        // Top rated keeps reviewed clinics, best average first.
        dialog = openFilter(activity);
        ((MaterialCheckBox) dialog.findViewById(R.id.checkFilterTopRated)).setChecked(true);
        // Top rated is a third criterion, giving "Filter (3)". In the expected order Makati now
        // comes before Bright.
        dialog.findViewById(R.id.btnApplyClinicFilters).performClick();
        assertEquals("Filter (3)", text(activity, R.id.txtClinicFilter));
        assertEquals(Arrays.asList(MAKATI, BRIGHT, CAVITE), shownNames(activity));

        dialog = openFilter(activity);
        // Reset clears the earlier checks, so the healthcard box alone counts as one criterion.
        // Pasig lists no provider, so it drops out.
        dialog.findViewById(R.id.btnResetClinicFilters).performClick();
        ((MaterialCheckBox) dialog.findViewById(R.id.checkFilterHealthcard)).setChecked(true);
        dialog.findViewById(R.id.btnApplyClinicFilters).performClick();
        assertEquals("Filter (1)", text(activity, R.id.txtClinicFilter));
        assertEquals(Arrays.asList(BRIGHT, MAKATI, CAVITE), shownNames(activity));
    }

    @Test
    public void mapModeShowsPinsAndOpensDetailsFromMarker() {
        Mainview activity = signIn();
        waitForClinics(activity);
        GoogleMap map = map(activity);

        activity.findViewById(R.id.btnInlineMapMode).performClick();
        // Advances the paused clock 400 ms, so delayed work posted by the mode switch runs before
        // the camera is read.
        idleFor(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapCard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerClinics).getVisibility());
        assertFitsPins(map);
        // Moves the camera far from the pins at zoom 16. The next assertFitsPins then proves that
        // Show all reframes the camera rather than keeping its old position.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10.0, 124.0), 16f));
        activity.findViewById(R.id.btnMapShowAll).performClick();
        idleFor(100);
        assertFitsPins(map);

        activity.findViewById(R.id.btnMapBackToList).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerClinics).getVisibility());
        // Cavite has no coordinates. Its map button only shows a toast and does not switch to the
        // map.
        card(activity, CAVITE).findViewById(R.id.btnClinicMap).performClick();
        assertEquals("Clinic location is not available on the map", ShadowToast.getTextOfLatestToast());

        // For a clinic with coordinates the map button opens the map, centres on that marker at
        // zoom 15.5 or more, and shows its info window. The 15.5 threshold is also the upper bound
        // checked in assertFitsPins, so the two camera states cannot be confused.
        card(activity, MAKATI).findViewById(R.id.btnClinicMap).performClick();
        idleFor(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapCard).getVisibility());
        Marker makati = marker(map, MAKATI);
        assertTrue(makati.isInfoWindowShown());
        assertEquals(makati.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(map.getCameraPosition().zoom >= 15.5f);

        Marker pasig = marker(map, PASIG);
        // Clicking another marker moves the single open info window to it.
        map.performMarkerClick(pasig);
        assertTrue(pasig.isInfoWindowShown() && !makati.isInfoWindowShown());
        // Clicking an info window opens that clinic's details.
        map.performInfoWindowClick(pasig);
        idle();
        assertTrue(shown(activity) instanceof ClinicDetailsFragment);
        assertEquals(PASIG, text(activity, R.id.txtClinicDetailsName));
    }

    @Test
    public void myLocationSortsClinicsByDistance() {
        Context app = RuntimeEnvironment.getApplication();
        // Grants the fine-location permission, so the app may read the fix below and enable the
        // my-location layer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(14.5800);
        here.setLongitude(121.0600);
        here.setTime(System.currentTimeMillis());
        // The shadow location manager returns this fix as the last known GPS location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Mainview activity = signIn();
        // Clinics sort nearest first from the fix. Cavite, which has no coordinates, is placed
        // last.
        TestBackend.waitFor("distance order", () -> shownNames(activity).equals(Arrays.asList(PASIG, MAKATI, BRIGHT, CAVITE)));
        assertTrue(map(activity).isMyLocationEnabled());
        assertEquals("0.8 km away", text(card(activity, PASIG), R.id.txtClinicDistance));
        // Only the format is fixed for Bright: one decimal place followed by " km away".
        assertTrue(text(card(activity, BRIGHT), R.id.txtClinicDistance).matches("\\d+\\.\\d km away"));
        assertEquals(View.GONE, card(activity, CAVITE).findViewById(R.id.txtClinicDistance).getVisibility());

        card(activity, PASIG).performClick();
        idle();
        // The details screen repeats the card's distance with an "Approximately" prefix.
        assertEquals("Approximately 0.8 km away", text(activity, R.id.txtClinicDetailsDistance));
    }

    @Test
    public void clinicDetailsShowServicesAndReviews() {
        Mainview activity = signIn();
        waitForClinics(activity);
        card(activity, BRIGHT).performClick();
        idle();
        assertTrue(shown(activity) instanceof ClinicDetailsFragment);
        assertEquals("Clinic details", text(activity, R.id.textView20));
        assertEquals("★ 4.3 from 3 reviews", text(activity, R.id.txtClinicDetailsRating));
        assertEquals("Verification: verified", text(activity, R.id.txtClinicDetailsVerification));
        assertEquals("• Maxicare\n• Intellicare", text(activity, R.id.txtClinicDetailsHealthcards));

        LinearLayout services = activity.findViewById(R.id.servicesContainer);
        // Service rows load after the details open, so the three rows are awaited.
        TestBackend.waitFor("services", () -> services.getChildCount() == 3);
        // allText joins the row's texts with "|", so a single contains check covers name, price,
        // description, duration, specialty and dentist count in that order.
        String cleaning = allText(services.getChildAt(0));
        assertTrue(cleaning, cleaning.contains("Dental Cleaning|₱800.00|Scaling and polishing of the teeth.|"
                + "Estimated time: 60 minutes|General Dentistry|2 dentists available"));
        assertTrue(allText(services.getChildAt(2)).contains("Braces Consultation|₱1000.00"));

        TestBackend.waitFor("reviews", () -> text(activity, R.id.txtClinicReviewsStatus)
                .equals("Showing the latest 2 of 3 reviews"));
        LinearLayout reviews = activity.findViewById(R.id.clinicReviewsContainer);
        assertEquals(2, reviews.getChildCount());
        assertTrue(allText(reviews.getChildAt(0)).startsWith("Carlos D.|Nov 6, 2026|★★★★☆|Clear explanation"));
        // The second review row also carries the clinic's reply, headed with the clinic name.
        assertTrue(allText(reviews.getChildAt(1)).contains("Response from " + BRIGHT + "|Thank you, Maria!"));
        activity.findViewById(R.id.btnViewAllClinicReviews).performClick();
        idle();
        // The dialog's decor view holds every review, including the one left out of the details.
        assertTrue(allText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Jul 20, 2026|★★★★☆|Quick and painless extraction.|Tooth Extraction  •  Dr. Ramon Villanueva"));
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.btnClinicDetailsBack).performClick();
        idle();
        assertTrue(shown(activity) instanceof Homefrag);
        waitForClinics(activity);

        // Book (on a card, and on the details) opens the booking screen for the clinic.
        card(activity, PASIG).findViewById(R.id.btnClinicBook).performClick();
        idle();
        // Booking from a card passes Pasig's id "3" and its name as fragment arguments.
        assertBooking(activity, "3", PASIG);
        // Popping returns to Home, which rebuilds its list, so the clinics are awaited again.
        activity.getSupportFragmentManager().popBackStack();
        idle();
        waitForClinics(activity);
        card(activity, MAKATI).performClick();
        idle();
        activity.findViewById(R.id.btnClinicDetailsBook).performClick();
        idle();
        // Booking from the details screen passes Makati's id "2".
        assertBooking(activity, "2", MAKATI);
    }

    /**
     * Checks that booking is the fragment shown and that it received the clinic's id and name as
     * string arguments.
     */
    private static void assertBooking(Mainview activity, String clinicId, String clinicName) {
        assertTrue(shown(activity) instanceof bookingfrag);
        assertEquals(clinicId, shown(activity).getArguments().getString("clinic_id"));
        assertEquals(clinicName, shown(activity).getArguments().getString("clinic_name"));
    }

    /**
     * Pasig offers two services. The Endodontics one has a matching dentist; the Cosmetic
     * Dentistry one has none and shows an unavailable line.
     */
    @Test
    public void serviceWithoutMatchingDentistIsUnavailable() {
        Mainview activity = signIn();
        waitForClinics(activity);
        card(activity, PASIG).performClick();
        idle();
        LinearLayout services = activity.findViewById(R.id.servicesContainer);
        TestBackend.waitFor("services", () -> services.getChildCount() == 2);
        assertTrue(allText(services.getChildAt(0)).endsWith("Endodontics|Dentist available"));
        assertTrue(allText(services.getChildAt(1)).endsWith("Cosmetic Dentistry|No available dentist right now"));
        TestBackend.waitFor("reviews", () -> text(activity, R.id.txtClinicReviewsStatus).equals("No patient reviews yet."));
        assertEquals("☆ No reviews yet", text(activity, R.id.txtClinicDetailsRating));
    }

    @Test
    public void leavingHomeBeforeTheClinicsArriveIsQuiet() {
        Mainview activity = signIn();
        waitForClinics(activity);
        BooleanSupplier replied = TestBackend.repliesArrived();
        // Clicking Home while already on Home commits another Home transaction. It runs at once so
        // that its loads start; the pop then navigates away before they reply.
        activity.findViewById(R.id.btnhome).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStack();
        // The test passes only if replies landing after navigation throw nothing and Home is still
        // shown.
        TestBackend.waitFor("the replies after leaving", replied);
        assertTrue(shown(activity) instanceof Homefrag);
    }

    @Test
    public void pollingAndReopeningDetailsStartNoMoreRequestThreads() {
        Mainview activity = signIn();
        waitForClinics(activity);
        BooleanSupplier replied = TestBackend.repliesArrived();
        // Baseline thread count, taken after round 0 so that threads created on first use are not
        // counted against later rounds.
        long threads = 0;
        for (int round = 0; round < 3; round++) {
            // Advances the clock 5 s on each round, so any periodic work on the main looper fires
            // between openings of the details.
            idleFor(5000);
            card(activity, BRIGHT).performClick();
            idle();
            TestBackend.waitFor("services and reviews", replied);
            activity.findViewById(R.id.btnClinicDetailsBack).performClick();
            idle();
            waitForClinics(activity);
            if (round == 0) threads = TestBackend.requestThreads();
        }
        // Rounds 1 and 2 must leave the request-thread count equal to the round-0 baseline.
        assertEquals(threads, TestBackend.requestThreads());
    }

    // A new patient with no appointments, so Home stays in discovery mode.
    private static Mainview signIn() {
        JsonObject patient = new JsonObject();
        patient.addProperty("firstname", "Lena");
        patient.addProperty("lastname", "Ramos");
        // The nanoTime suffix makes each email unique, so repeated sign-ins never collide on an
        // existing patient.
        patient.addProperty("email", "lena.ramos" + System.nanoTime() + "@example.com");
        patient.addProperty("phone", "09170000000");
        patient.addProperty("password", "Lena1234");
        // Marks the email as verified on the inserted patient record.
        patient.addProperty("email_verified", 1);
        String id;
        try {
            // Inserts the patient straight into the backend's store and reads back the generated
            // patient_id as a string.
            id = TestBackend.start().store.insert("patients", "patient_id", patient).get("patient_id").getAsString();
        } catch (Exception e) {
            // Checked exceptions are wrapped so that the test fails and keeps the cause.
            throw new AssertionError(e);
        }
        // Returns the main activity signed in as that patient.
        return TestBackend.signedIn(id);
    }

    /**
     * The unfiltered "4 clinics found" label is the signal that the list has fully loaded.
     */
    private static void waitForClinics(Mainview activity) {
        TestBackend.waitFor("clinics", () -> "4 clinics found".equals(text(activity, R.id.txtClinicResults)));
    }

    /**
     * "tooth filling" matches Makati only through a service name. Seeing Makati alone therefore
     * proves the service options have arrived, and clearing the query restores the full list.
     */
    private static void waitForServiceOptions(Mainview activity) {
        EditText search = activity.findViewById(R.id.searchClinicInput);
        search.setText("tooth filling");
        TestBackend.waitFor("service options", () -> shownNames(activity).equals(Arrays.asList(MAKATI)));
        search.setText("");
    }

    /**
     * The filter label opens the dialog. idle lets it show, and the latest dialog is taken as the
     * filter dialog.
     */
    private static Dialog openFilter(Mainview activity) {
        activity.findViewById(R.id.txtClinicFilter).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Returns whatever fragment currently sits in the fragconts container, or null if there is
     * none.
     */
    private static Fragment shown(Mainview activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragconts);
    }

    /**
     * Checks the header title, then every tab: the selected one must have the primary_blue_dark
     * SRC_ATOP tint and the selected background, and all others the text_secondary tint and the
     * unselected background.
     */
    private static void assertTab(Mainview activity, int selected, String title) {
        assertEquals(title, text(activity, R.id.textView20));
        for (int tab : new int[]{R.id.btnhome, R.id.btnhistory, R.id.btncard, R.id.btnbilling, R.id.btnchat, R.id.btnprofile}) {
            int color = ContextCompat.getColor(activity, tab == selected ? R.color.primary_blue_dark : R.color.text_secondary);
            ImageView view = activity.findViewById(tab);
            assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), view.getColorFilter());
            assertEquals(tab == selected ? R.drawable.bg_nav_selected : R.drawable.bg_nav_unselected,
                    shadowOf(view.getBackground()).getCreatedFromResId());
        }
    }

    /**
     * The one-element array lets the lambda store the map. idle runs the ready callback, and the
     * null check fails the test if it never ran.
     */
    private static GoogleMap map(Mainview activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView2)).getMapAsync(ready -> map[0] = ready);
        idle();
        assertNotNull(map[0]);
        return map[0];
    }

    /** The camera frames the three pins (between their extremes, zoomed out from a single pin). */
    private static void assertFitsPins(GoogleMap map) {
        CameraPosition camera = map.getCameraPosition();
        // A zoom below 15.5 separates a framed view of all pins from the single-marker focus
        // checked in mapModeShowsPinsAndOpensDetailsFromMarker.
        assertTrue(camera.zoom < 15.5f);
        assertTrue(camera.target.latitude > 14.5547 && camera.target.latitude < 14.6392);
        assertTrue(camera.target.longitude > 121.0244 && camera.target.longitude < 121.0741);
    }

    /**
     * Finds a marker by its title. It fails the test instead of returning null when none matches.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * With visibleOnly false, markers hidden by search or filter are counted too. Titles follow
     * the order of getMarkers.
     */
    private static List<String> markerTitles(GoogleMap map, boolean visibleOnly) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (!visibleOnly || marker.isVisible()) titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The clinic names on the cards, in list order (the list is laid out tall enough for all). */
    private static List<String> shownNames(Mainview activity) {
        // Measuring 1080 by 20000 exactly and laying out makes the RecyclerView bind a child for
        // every item. With a normal height only the on-screen cards would be children, and the
        // names would be cut short.
        RecyclerView list = activity.findViewById(R.id.recyclerClinics);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.txtClinicName));
        }
        return names;
    }

    private static View card(Mainview activity, String name) {
        // The index matches the child index because shownNames has just laid the list out. The
        // assertion message names the missing clinic.
        int index = shownNames(activity).indexOf(name);
        assertTrue(name + " is listed", index >= 0);
        return ((RecyclerView) activity.findViewById(R.id.recyclerClinics)).getChildAt(index);
    }

    /**
     * Casts to TextView. An id that names some other kind of view throws ClassCastException.
     */
    private static String text(Mainview activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of every TextView under the view, joined with "|". */
    private static String allText(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join("|", texts);
    }

    /**
     * Pre-order walk, so texts appear in view-tree order, which the "|" contains checks rely on.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Runs every task due now on the paused main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward and runs delayed tasks that fall due within that span.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
