/*
 * Robolectric tests of the patient account screen against the shared test backend. They cover
 * loading details, saving edits, changing the password, uploading and removing the profile
 * picture, and logging out. Each test creates its own patient with newPatient and keeps that
 * JsonObject. After the screen's requests it asserts on that object, so the checks read what the
 * backend wrote. openProfile signs in, opens the screen and waits for the details before any
 * interaction. click idles the main looper so local validation toasts can be checked at once,
 * while backend replies are awaited with waitFor.
 */
package com.example.denteeth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static BackendServer backend;
    private Mainview activity;
    /**
     * Root view of the profile fragment, set by openProfile and read by every helper.
     */
    private View view;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.start();
    }

    /** A patient of this test alone, so that tests don't see each other's changes. */
    private static JsonObject newPatient(String pictureUrl) {
        JsonObject patient = new JsonObject();
        patient.addProperty("firstname", "Lea");
        patient.addProperty("lastname", "Reyes");
        patient.addProperty("password", "Secret12");
        patient.addProperty("email_verified", 1);
        patient.addProperty("profile_picture_url", pictureUrl);
        backend.store.insert("patients", "patient_id", patient);
        String id = patient.get("patient_id").getAsString();
        patient.addProperty("email", "lea" + id + "@example.com");
        patient.addProperty("phone", "0917000000" + id);
        return patient;
    }

    private static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_session", Context.MODE_PRIVATE);
    }

    private void openProfile(JsonObject patient) {
        activity = TestBackend.signedIn(patient.get("patient_id").getAsString());
        activity.findViewById(R.id.btnprofile).performClick();
        TestBackend.waitFor("account screen", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragconts) instanceof profilefrag);
        view = activity.getSupportFragmentManager().findFragmentById(R.id.fragconts).getView();
        // A filled first name together with a hidden progress bar marks the profile as loaded.
        TestBackend.waitFor("profile", () -> !text(R.id.editFirstName).isEmpty()
                && view.findViewById(R.id.progressProfile).getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) view.findViewById(id)).setText(value);
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        // Idling runs the click's main-thread work, so a toast from local validation can be
        // checked straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean showsDefaultIcon() {
        ImageView image = view.findViewById(R.id.imgProfilePicture);
        // Compares the drawable's source resource with ic_person.
        return image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.ic_person;
    }

    private boolean showsPhoto() {
        ImageView image = view.findViewById(R.id.imgProfilePicture);
        // A stored photo is a BitmapDrawable scaled CENTER_CROP, which tells it apart from the
        // default icon.
        return image.getDrawable() instanceof BitmapDrawable && !showsDefaultIcon()
                && image.getScaleType() == ImageView.ScaleType.CENTER_CROP;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void profileShowsStoredDetailsAndDefaultIcon() {
        JsonObject patient = newPatient("");
        openProfile(patient);
        assertEquals("Lea", text(R.id.editFirstName));
        assertEquals("Reyes", text(R.id.editLastName));
        assertEquals(patient.get("email").getAsString(), text(R.id.editEmail));
        assertEquals(patient.get("phone").getAsString(), text(R.id.editPhone));
        assertEquals("Lea Reyes", text(R.id.txtProfileName));
        assertTrue(showsDefaultIcon());
    }

    @Test
    public void leavingBeforeTheProfileArrivesIsQuiet() {
        JsonObject patient = newPatient("");
        activity = TestBackend.signedIn(patient.get("patient_id").getAsString());
        BooleanSupplier replied = TestBackend.repliesArrived();
        // The backend answers once its store is free again, so the screen is left before the reply.
        synchronized (backend.store) {
            activity.findViewById(R.id.btnprofile).performClick();
            // This creates the fragment and starts its request while the store is locked, so the
            // reply can only come after the pop.
            activity.getSupportFragmentManager().executePendingTransactions();
            activity.getSupportFragmentManager().popBackStack();
        }
        TestBackend.waitFor("the profile reply", replied);
        // The late reply must leave the home screen in place.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragconts) instanceof Homefrag);
    }

    @Test
    public void editPersonalInformationSavesAndReloads() {
        JsonObject patient = newPatient("");
        openProfile(patient);
        type(R.id.editFirstName, "Leah");
        type(R.id.editEmail, "leah.new@example.com");
        type(R.id.editPhone, "09998887777");
        // Editing personal details takes the current password.
        type(R.id.editProfileCurrentPassword, "Secret12");
        click(R.id.btnSaveProfile);
        TestBackend.waitFor("reloaded profile", () -> text(R.id.txtProfileName).equals("Leah Reyes"));
        assertEquals("Profile updated successfully.", toast());
        assertEquals("leah.new@example.com", patient.get("email").getAsString());
        assertEquals("09998887777", patient.get("phone").getAsString());
        assertEquals("Leah", patient.get("firstname").getAsString());
        // A profile edit must leave the stored password unchanged.
        assertEquals("Secret12", patient.get("password").getAsString());
        assertEquals("leah.new@example.com", text(R.id.editEmail));
        assertEquals("", text(R.id.editProfileCurrentPassword));
        // The saved email is also copied into the session preferences.
        assertEquals("leah.new@example.com", session().getString("email", ""));
    }

    @Test
    public void editWithWrongPasswordOrBadPhoneChangesNothing() {
        JsonObject patient = newPatient("");
        String phone = patient.get("phone").getAsString();
        openProfile(patient);
        type(R.id.editFirstName, "Leah");
        type(R.id.editPhone, "12345");
        type(R.id.editProfileCurrentPassword, "Secret12");
        click(R.id.btnSaveProfile);
        // "12345" has 5 digits, below the 10 to 15 range. It is refused on the device, and the
        // progress bar never shows.
        assertEquals("Phone must contain 10 to 15 digits.", toast());
        assertEquals(View.GONE, view.findViewById(R.id.progressProfile).getVisibility());

        type(R.id.editPhone, "09998887777");
        type(R.id.editProfileCurrentPassword, "wrong-one");
        click(R.id.btnSaveProfile);
        // This time local checks pass, so the wrong password can only be refused by the backend,
        // which changes nothing.
        TestBackend.waitFor("refusal", () -> "Current password is incorrect.".equals(toast()));
        assertEquals("Lea", patient.get("firstname").getAsString());
        assertEquals(phone, patient.get("phone").getAsString());
    }

    @Test
    public void changePasswordStoresTheNewOne() {
        JsonObject patient = newPatient("");
        openProfile(patient);
        type(R.id.editCurrentPassword, "Secret12");
        type(R.id.editNewPassword, "NewPass9");
        type(R.id.editConfirmPassword, "NewPass9");
        click(R.id.btnChangePassword);
        TestBackend.waitFor("password stored", () -> "Password updated successfully.".equals(toast()));
        assertEquals("NewPass9", patient.get("password").getAsString());
        assertEquals("", text(R.id.editCurrentPassword));
        assertEquals("", text(R.id.editNewPassword));
        assertEquals("Lea", patient.get("firstname").getAsString());
    }

    @Test
    public void shortUnmatchedOrWrongPasswordIsRefused() {
        JsonObject patient = newPatient("");
        openProfile(patient);
        type(R.id.editCurrentPassword, "Secret12");
        type(R.id.editNewPassword, "abc");
        type(R.id.editConfirmPassword, "abc");
        click(R.id.btnChangePassword);
        // "abc" has 3 characters, below the minimum of 6.
        assertEquals("New password must be at least 6 characters.", toast());

        type(R.id.editNewPassword, "NewPass9");
        type(R.id.editConfirmPassword, "NewPass8");
        click(R.id.btnChangePassword);
        assertEquals("New passwords do not match.", toast());

        // The confirmation is matched again so only the wrong current password is left, which the
        // backend refuses.
        type(R.id.editCurrentPassword, "Secret99");
        type(R.id.editConfirmPassword, "NewPass9");
        click(R.id.btnChangePassword);
        TestBackend.waitFor("refusal", () -> "Current password is incorrect.".equals(toast()));
        assertEquals("Secret12", patient.get("password").getAsString());
    }

    @Test
    public void pickedPhotoIsUploadedServedAndShown() throws Exception {
        JsonObject patient = newPatient("");
        openProfile(patient);
        byte[] photo = jpeg();
        File file = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(file.toPath(), photo);
        Uri picked = Uri.fromFile(file);

        click(R.id.btnChangePhoto);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker is ACTION_GET_CONTENT limited to images.
        assertEquals("image/*", pick.intent.getType());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        TestBackend.waitFor("photo shown", this::showsPhoto);
        String url = patient.get("profile_picture_url").getAsString();
        assertTrue(url.startsWith(backend.baseUrl() + "uploads/"));
        // backend.upload returns the bytes saved for that URL, so the upload must be unaltered.
        assertArrayEquals(photo, backend.upload(url));
        // The new URL is also copied into the session preferences.
        assertEquals(url, session().getString("profile_picture_url", ""));
        assertEquals("Profile picture updated.", toast());
    }

    @Test
    public void photoOver3MbIsRefusedBeforeSending() {
        JsonObject patient = newPatient("");
        openProfile(patient);
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(new byte[3 * 1024 * 1024 + 1]));
        click(R.id.btnChangePhoto);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Profile picture must be 3 MB or smaller.", toast());
        assertEquals(View.GONE, view.findViewById(R.id.progressProfile).getVisibility());
    }

    @Test
    public void removePhotoAfterConfirmationShowsDefaultIcon() throws Exception {
        JsonObject patient = newPatient(backend.saveUpload("old.jpg", "image/jpeg", jpeg()));
        openProfile(patient);
        TestBackend.waitFor("stored photo shown", this::showsPhoto);

        click(R.id.btnRemovePhoto);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove profile picture", shadowOf(dialog).getTitle().toString());
        // The positive button confirms. Removal then clears the stored URL and shows the default
        // icon.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("default icon", this::showsDefaultIcon);
        assertEquals("", patient.get("profile_picture_url").getAsString());
        assertEquals("Profile picture removed.", toast());
    }

    @Test
    public void logOutAfterConfirmationClearsSessionAndOpensLoginAlone() {
        openProfile(newPatient(""));
        // Clearing first makes the next started activity the one from logout.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(R.id.btnLogout);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log out", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(session().getAll().isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask keeps only these two flags, so both must be set while any other flag is
        // ignored.
        assertEquals(flags, next.getFlags() & flags);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // With the session cleared, a new launch activity stays on the landing screen.
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(start).getNextStartedActivity());
        assertTrue(start.findViewById(R.id.btnLandingSignIn).isShown());
    }
}
