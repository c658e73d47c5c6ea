/*
 * Shows and edits the signed-in patient's profile, photo and password by posting form fields to
 * server endpoints with Volley. Each action first reads the patient id from the "user_session"
 * preferences and gives up with a toast if it is empty, then calls setLoading(true) and queues a
 * POST. Every response handler returns early if the fragment has detached, clears the loading
 * state, trims and parses the reply as JSON, and treats success as the string "1". Profile values
 * and the picture URL are cached in the same preferences, and a successful personal-info save
 * triggers a fresh profile load. Logout clears the preferences and restarts at the Login activity
 * in a new task.
 */
package com.example.denteeth2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class profilefrag extends Fragment {

    /**
     * Cap on the raw image size, 3 * 1024 * 1024 = 3,145,728 bytes, enforced in readImageBytes
     * while reading. Base64 then grows the upload by 4/3, so the largest accepted file becomes
     * 4,194,304 characters in the image_base64 parameter.
     */
    private static final int MAX_PROFILE_IMAGE_BYTES = 3 * 1024 * 1024;

    /**
     * Shown and hidden only through setLoading, together with the enabled state of the request
     * buttons.
     */
    private ProgressBar progressProfile;

    private ImageView imgProfilePicture;
    private TextView txtProfileName;

    private EditText editFirstName;
    private EditText editLastName;
    private EditText editEmail;
    private EditText editPhone;
    /**
     * Password typed to confirm a personal-information save; it is separate from
     * editCurrentPassword, which belongs to the password-change form.
     */
    private EditText editProfileCurrentPassword;

    /**
     * The three fields below belong to the password-change form and are cleared only after the
     * server reports success.
     */
    private EditText editCurrentPassword;
    private EditText editNewPassword;
    private EditText editConfirmPassword;

    private MaterialButton btnChangePhoto;
    private MaterialButton btnRemovePhoto;
    private MaterialButton btnSaveProfile;
    private MaterialButton btnChangePassword;
    private MaterialButton btnLogout;

    /**
     * Assigned in onCreateView and shared by every profile, update, upload, remove and image
     * request in this fragment.
     */
    private RequestQueue requestQueue;
    /**
     * The "user_session" store holds patient_id and the cached profile values; it is read before
     * any request and wiped entirely on logout.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Used by both savePersonalInformation and changePassword; the two requests differ only in the
     * parameters they send.
     */
    private final String URL_UPDATE_CREDENTIALS =
            ApiConfig.BASE_URL + "update_credentials.php";

    private final String URL_GET_PROFILE =
            ApiConfig.BASE_URL + "get_patient_profile.php";

    /**
     * Also used by removeProfilePicture, which sends action=remove instead of image data.
     */
    private final String URL_UPLOAD_PROFILE_PICTURE =
            ApiConfig.BASE_URL + "upload_patient_profile_picture.php";

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment reaches the CREATED state. The picker passes a null Uri when the user backs
     * out, and then nothing is uploaded.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null) {
                    uploadProfilePicture(uri);
                }
            });

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(
                R.layout.fragment_profilefragment,
                container,
                false
        );

        // Set before loadPatientProfile, because getPatientId reads from this object and would
        // throw on a null field.
        sharedPreferences = requireActivity().getSharedPreferences(
                "user_session",
                Context.MODE_PRIVATE
        );

        requestQueue = ApiConfig.requestQueue(requireContext());

        // The order matters: the listeners and setLoading both dereference the button and progress
        // fields, so bindViews must run before setupActions and before the profile request.
        bindViews(view);
        setupActions();
        loadPatientProfile();

        return view;
    }

    private void bindViews(View view) {
        imgProfilePicture = view.findViewById(R.id.imgProfilePicture);
        txtProfileName = view.findViewById(R.id.txtProfileName);

        editFirstName = view.findViewById(R.id.editFirstName);
        editLastName = view.findViewById(R.id.editLastName);
        editEmail = view.findViewById(R.id.editEmail);
        editPhone = view.findViewById(R.id.editPhone);
        editProfileCurrentPassword =
                view.findViewById(R.id.editProfileCurrentPassword);

        editCurrentPassword = view.findViewById(R.id.editCurrentPassword);
        editNewPassword = view.findViewById(R.id.editNewPassword);
        editConfirmPassword = view.findViewById(R.id.editConfirmPassword);

        btnChangePhoto = view.findViewById(R.id.btnChangePhoto);
        btnRemovePhoto = view.findViewById(R.id.btnRemovePhoto);
        btnSaveProfile = view.findViewById(R.id.btnSaveProfile);
        btnChangePassword = view.findViewById(R.id.btnChangePassword);
        btnLogout = view.findViewById(R.id.btnLogout);

        progressProfile = view.findViewById(R.id.progressProfile);
    }

    private void setupActions() {
        btnChangePhoto.setOnClickListener(v ->
                imagePickerLauncher.launch("image/*")
        );

        btnRemovePhoto.setOnClickListener(v -> confirmRemoveProfilePicture());

        btnSaveProfile.setOnClickListener(v -> savePersonalInformation());

        btnChangePassword.setOnClickListener(v -> changePassword());

        btnLogout.setOnClickListener(v -> showLogoutDialog());
    }

    /**
     * Returns "" when no id is stored, and trimming makes a whitespace-only id count as missing
     * too. Every caller treats the empty string as "no session".
     */
    private String getPatientId() {
        return sharedPreferences.getString("patient_id", "").trim();
    }

    /**
     * The logout button is left enabled, and only the four buttons that start requests are
     * disabled. This keeps a second update or upload from being started while one is pending.
     */
    private void setLoading(boolean loading) {
        progressProfile.setVisibility(loading ? View.VISIBLE : View.GONE);

        btnChangePhoto.setEnabled(!loading);
        btnRemovePhoto.setEnabled(!loading);
        btnSaveProfile.setEnabled(!loading);
        btnChangePassword.setEnabled(!loading);
    }

    /**
     * Fetches the profile for the stored id, fills the edit fields and header name, refreshes the
     * cached values and then loads the picture. It runs on view creation and again after each
     * successful personal-info save.
     */
    private void loadPatientProfile() {
        String patientId = getPatientId();

        if (patientId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Patient session not found. Please login again.",
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        setLoading(true);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_GET_PROFILE,
                response -> {
                    // A null context means the fragment detached while the request was in flight;
                    // returning skips all view and toast work on a gone view.
                    if (getContext() == null) return;
                    setLoading(false);

                    try {
                        // Trimming lets a reply with stray whitespace or newlines around the JSON
                        // still parse.
                        JSONObject json = new JSONObject(response.trim());

                        // optString turns a numeric 1 into "1", so both 1 and "1" count as
                        // success, while true or any other value falls into the message branch.
                        if (!"1".equals(json.optString("success"))) {
                            Toast.makeText(
                                    getContext(),
                                    json.optString("message", "Could not load profile."),
                                    Toast.LENGTH_SHORT
                            ).show();
                            return;
                        }

                        String firstName = json.optString("firstname", "");
                        String lastName = json.optString("lastname", "");
                        String email = json.optString("email", "");
                        String phone = json.optString("phone", "");
                        String profilePictureUrl =
                                json.optString("profile_picture_url", "");

                        editFirstName.setText(firstName);
                        editLastName.setText(lastName);
                        editEmail.setText(email);
                        editPhone.setText(phone);

                        // Trimming drops the joining space when one part is missing: an empty
                        // first name and "Lee" give "Lee", and two empty parts give "" and show
                        // "Patient".
                        String fullName = (firstName + " " + lastName).trim();
                        txtProfileName.setText(
                                fullName.isEmpty() ? "Patient" : fullName
                        );

                        // apply writes the values in the background; an empty picture URL is
                        // stored as "" rather than removed.
                        sharedPreferences.edit()
                                .putString("firstname", firstName)
                                .putString("lastname", lastName)
                                .putString("email", email)
                                .putString("phone", phone)
                                .putString(
                                        "profile_picture_url",
                                        profilePictureUrl
                                )
                                .apply();

                        // An empty URL makes showProfilePicture fall back to the default icon
                        // without making a request.
                        showProfilePicture(profilePictureUrl);

                    } catch (JSONException exception) {
                        Toast.makeText(
                                getContext(),
                                "Invalid profile response.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    if (getContext() == null) return;
                    setLoading(false);
                    Toast.makeText(
                            getContext(),
                            "Could not connect to the profile server.",
                            Toast.LENGTH_LONG
                    ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Loads the picture at the given URL into the avatar, or shows the default icon when the URL
     * is null or blank.
     */
    private void showProfilePicture(String profilePictureUrl) {
        if (profilePictureUrl == null || profilePictureUrl.trim().isEmpty()) {
            showDefaultProfilePicture();
            return;
        }

        // The decoded bitmap is limited to 500 by 500 and uses RGB_565 at 2 bytes per pixel, so at
        // most 500 * 500 * 2 = 500,000 bytes are held.
        ImageRequest request = new ImageRequest(
                profilePictureUrl,
                bitmap -> {
                    // Clears the 22dp inset that showDefaultProfilePicture applies; otherwise a
                    // real photo would be drawn shrunken inside that padding.
                    imgProfilePicture.setPadding(0, 0, 0, 0);
                    imgProfilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgProfilePicture.setImageBitmap(bitmap);
                },
                500,
                500,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.RGB_565,
                error -> {
                    // The attach check matters because showDefaultProfilePicture calls
                    // getResources, which throws once the fragment is detached.
                    if (getContext() != null) showDefaultProfilePicture();
                }
        );

        requestQueue.add(request);
    }

    private void showDefaultProfilePicture() {
        // Converts 22dp to pixels: at density 3.0 this is 66px, and at 2.625 it is 57.75, which
        // rounds to 58px.
        int paddingPx = Math.round(
                getResources().getDisplayMetrics().density * 22f
        );

        // CENTER_INSIDE keeps the person icon inside the padded area without cropping it.
        imgProfilePicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgProfilePicture.setPadding(
                paddingPx,
                paddingPx,
                paddingPx,
                paddingPx
        );
        imgProfilePicture.setImageResource(R.drawable.ic_person);
    }

    /**
     * Checks the form fields in a fixed order and stops at the first failure with a toast. If all
     * pass, it posts them with the current password, and on success it caches the result and
     * reloads the profile.
     */
    private void savePersonalInformation() {
        String patientId = getPatientId();

        // Names, email and phone are trimmed; the password is not, so any spaces in it are sent as
        // typed.
        String firstName = editFirstName.getText().toString().trim();
        String lastName = editLastName.getText().toString().trim();
        String email = editEmail.getText().toString().trim();
        String phone = editPhone.getText().toString().trim();
        String currentPassword =
                editProfileCurrentPassword.getText().toString();

        if (patientId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Patient session not found.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (firstName.isEmpty() || lastName.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "First name and last name are required.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // The pattern must match the whole trimmed text, so an address with other words around it
        // is rejected.
        if (email.isEmpty()
                || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(
                    getContext(),
                    "Enter a valid email address.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Only 10 to 15 ASCII digits pass, and the empty string fails as well. For example,
        // "0123456789" passes, while "+12345678901" fails because of the plus sign.
        if (!phone.matches("^[0-9]{10,15}$")) {
            Toast.makeText(
                    getContext(),
                    "Phone must contain 10 to 15 digits.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Checked last, so errors in the visible fields are reported before a missing password.
        if (currentPassword.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Enter your current password to save changes.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        setLoading(true);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_UPDATE_CREDENTIALS,
                response -> {
                    if (getContext() == null) return;
                    setLoading(false);

                    try {
                        JSONObject json = new JSONObject(response.trim());
                        String message = json.optString(
                                "message",
                                "Profile update finished."
                        );

                        Toast.makeText(
                                getContext(),
                                message,
                                Toast.LENGTH_SHORT
                        ).show();

                        // On success the confirmation password is cleared. The cache then takes
                        // the server's echoed values, falling back to what was submitted for any
                        // key the reply lacks.
                        if ("1".equals(json.optString("success"))) {
                            editProfileCurrentPassword.setText("");

                            sharedPreferences.edit()
                                    .putString(
                                            "firstname",
                                            json.optString(
                                                    "firstname",
                                                    firstName
                                            )
                                    )
                                    .putString(
                                            "lastname",
                                            json.optString(
                                                    "lastname",
                                                    lastName
                                            )
                                    )
                                    .putString(
                                            "email",
                                            json.optString(
                                                    "email",
                                                    email
                                            )
                                    )
                                    .putString(
                                            "phone",
                                            json.optString(
                                                    "phone",
                                                    phone
                                            )
                                    )
                                    .apply();

                            // Keep all fields synchronized with the server value.
                            loadPatientProfile();
                        }

                    } catch (JSONException exception) {
                        // When the reply cannot be parsed, nothing is cached and the fields keep
                        // what the user typed.
                        Toast.makeText(
                                getContext(),
                                "Invalid update response.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    if (getContext() == null) return;
                    setLoading(false);
                    Toast.makeText(
                            getContext(),
                            "Could not update profile.",
                            Toast.LENGTH_LONG
                    ).show();
                }
        ) {
            // Volley calls getParams when building the request body; the captured locals are the
            // validated values from the moment the button was pressed.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("patient_id", patientId);
                params.put("current_password", currentPassword);
                params.put("firstname", firstName);
                params.put("lastname", lastName);
                params.put("email", email);
                params.put("phone", phone);

                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Validates the password-change form and posts the current and new password for the stored id.
     * The form is reset only when the server reports success.
     */
    private void changePassword() {
        String patientId = getPatientId();

        // Passwords are read untrimmed, so leading or trailing spaces count toward length and
        // matching.
        String currentPassword = editCurrentPassword.getText().toString();
        String newPassword = editNewPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();

        if (patientId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Patient session not found.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (currentPassword.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Enter your current password.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Length is counted in chars: "abc12" (5) is rejected and "abc123" (6) passes.
        if (newPassword.length() < 6) {
            Toast.makeText(
                    getContext(),
                    "New password must be at least 6 characters.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // The comparison is exact and case-sensitive, so "Secret1" and "secret1" do not match.
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(
                    getContext(),
                    "New passwords do not match.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        setLoading(true);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_UPDATE_CREDENTIALS,
                response -> {
                    if (getContext() == null) return;
                    setLoading(false);

                    try {
                        JSONObject json = new JSONObject(response.trim());
                        String message = json.optString(
                                "message",
                                "Password update finished."
                        );

                        Toast.makeText(
                                getContext(),
                                message,
                                Toast.LENGTH_SHORT
                        ).show();

                        // On failure the inputs stay filled so the user can correct them after
                        // reading the server's message.
                        if ("1".equals(json.optString("success"))) {
                            editCurrentPassword.setText("");
                            editNewPassword.setText("");
                            editConfirmPassword.setText("");
                        }

                    } catch (JSONException exception) {
                        Toast.makeText(
                                getContext(),
                                "Invalid password response.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    if (getContext() == null) return;
                    setLoading(false);
                    Toast.makeText(
                            getContext(),
                            "Could not update password.",
                            Toast.LENGTH_LONG
                    ).show();
                }
        ) {
            // Sends only the id and the two passwords, with no name, email or phone fields.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("patient_id", patientId);
                params.put("current_password", currentPassword);
                params.put("new_password", newPassword);

                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Reads the chosen image fully into memory, applying the size cap, before any request is
     * queued. It then posts the bytes as Base64 with their MIME type, and on success caches and
     * shows the returned picture URL.
     */
    private void uploadProfilePicture(Uri imageUri) {
        String patientId = getPatientId();

        if (patientId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Patient session not found.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        byte[] imageBytes;

        try {
            // The size-cap message from readImageBytes reaches the user through this catch; a
            // message-less IOException gets the generic text.
            imageBytes = readImageBytes(imageUri);
        } catch (IOException exception) {
            Toast.makeText(
                    getContext(),
                    exception.getMessage() == null
                            ? "Could not read selected image."
                            : exception.getMessage(),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        // The resolver can report no type for some Uris, and "image/jpeg" is sent in that case.
        String mimeType = requireContext().getContentResolver().getType(imageUri);
        if (mimeType == null) {
            mimeType = "image/jpeg";
        }

        setLoading(true);

        // Copied into a final local because the anonymous request subclass below can only capture
        // effectively final variables.
        String finalMimeType = mimeType;

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_UPLOAD_PROFILE_PICTURE,
                response -> {
                    if (getContext() == null) return;
                    setLoading(false);

                    try {
                        JSONObject json = new JSONObject(response.trim());
                        Toast.makeText(
                                getContext(),
                                json.optString(
                                        "message",
                                        "Photo upload finished."
                                ),
                                Toast.LENGTH_SHORT
                        ).show();

                        // The new URL is cached and displayed only on success; an empty URL in the
                        // reply shows the default icon.
                        if ("1".equals(json.optString("success"))) {
                            String pictureUrl = json.optString(
                                    "profile_picture_url",
                                    ""
                            );

                            sharedPreferences.edit()
                                    .putString(
                                            "profile_picture_url",
                                            pictureUrl
                                    )
                                    .apply();

                            showProfilePicture(pictureUrl);
                        }

                    } catch (JSONException exception) {
                        Toast.makeText(
                                getContext(),
                                "Invalid photo upload response.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    if (getContext() == null) return;
                    setLoading(false);
                    Toast.makeText(
                            getContext(),
                            "Could not upload profile picture.",
                            Toast.LENGTH_LONG
                    ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("patient_id", patientId);
                // NO_WRAP keeps the Base64 text on one line with no inserted newlines. Encoding
                // runs inside getParams, when Volley builds the body.
                params.put(
                        "image_base64",
                        Base64.encodeToString(imageBytes, Base64.NO_WRAP)
                );
                params.put("mime_type", finalMimeType);

                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Copies the Uri's content into a byte array in 8192-byte chunks and fails once the running
     * total passes MAX_PROFILE_IMAGE_BYTES. Both streams are closed by try-with-resources on every
     * path.
     */
    private byte[] readImageBytes(Uri imageUri) throws IOException {
        try (InputStream inputStream = requireContext()
                .getContentResolver()
                .openInputStream(imageUri)) {

            // ContentResolver.openInputStream can return null, so that case is turned into an
            // IOException the caller already handles.
            if (inputStream == null) {
                throw new IOException("Could not open selected image.");
            }

            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int totalBytes = 0;
                int readCount;

                while ((readCount = inputStream.read(buffer)) != -1) {
                    // The total is checked before the chunk is written. A file of exactly
                    // 3,145,728 bytes is accepted, one more byte throws, and no oversized array is
                    // ever returned.
                    totalBytes += readCount;

                    if (totalBytes > MAX_PROFILE_IMAGE_BYTES) {
                        throw new IOException(
                                "Profile picture must be 3 MB or smaller."
                        );
                    }

                    output.write(buffer, 0, readCount);
                }

                return output.toByteArray();
            }
        }
    }

    /**
     * Asks before deleting; the negative button has no listener and only dismisses the dialog.
     */
    private void confirmRemoveProfilePicture() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Remove profile picture")
                .setMessage("Remove your current profile picture?")
                .setPositiveButton(
                        "Remove",
                        (dialog, which) -> removeProfilePicture()
                )
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Posts the id with action=remove to the upload endpoint. On success it drops the cached URL
     * and shows the default icon.
     */
    private void removeProfilePicture() {
        String patientId = getPatientId();

        if (patientId.isEmpty()) {
            Toast.makeText(
                    getContext(),
                    "Patient session not found.",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        setLoading(true);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                URL_UPLOAD_PROFILE_PICTURE,
                response -> {
                    if (getContext() == null) return;
                    setLoading(false);

                    try {
                        JSONObject json = new JSONObject(response.trim());
                        Toast.makeText(
                                getContext(),
                                json.optString(
                                        "message",
                                        "Profile picture removed."
                                ),
                                Toast.LENGTH_SHORT
                        ).show();

                        // The key is removed rather than set to "", so later reads fall back to
                        // whatever default the reader supplies.
                        if ("1".equals(json.optString("success"))) {
                            sharedPreferences.edit()
                                    .remove("profile_picture_url")
                                    .apply();

                            showDefaultProfilePicture();
                        }

                    } catch (JSONException exception) {
                        Toast.makeText(
                                getContext(),
                                "Invalid remove-photo response.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    if (getContext() == null) return;
                    setLoading(false);

                    String message = "Could not remove profile picture.";

                    // networkResponse is null when no HTTP reply arrived, such as a timeout or no
                    // connection. The status code is appended only when the server answered, for
                    // example "Could not remove profile picture. HTTP 500".
                    if (error.networkResponse != null) {
                        message += " HTTP "
                                + error.networkResponse.statusCode;
                    }

                    Toast.makeText(
                            getContext(),
                            message,
                            Toast.LENGTH_LONG
                    ).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("patient_id", patientId);
                params.put("action", "remove");

                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Logging out clears every key in the session store, including patient_id, before leaving.
     */
    private void showLogoutDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Log out")
                .setMessage("Are you sure you want to log out of DeNTeeth?")
                .setPositiveButton("Log out", (dialog, which) -> {
                    sharedPreferences.edit().clear().apply();

                    Intent intent = new Intent(
                            requireActivity(),
                            Login.class
                    );

                    // NEW_TASK together with CLEAR_TASK finishes the existing activities, so Back
                    // from Login cannot return to this screen.
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    );

                    startActivity(intent);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
