/*
 * Runs patient sign-up, keeping the Create account button disabled until both the terms and the
 * privacy document have been opened in LegalDocumentActivity and reported back as accepted.
 * Acceptance lives in two flags that are set from the activity result, restored from the
 * saved-state bundle and reflected on screen by updateAgreementUi. On submit the form is validated
 * locally and posted to register.php. The JSON reply decides whether the user goes on to email
 * verification, goes to Login with the email prefilled, or stays here to retry.
 */
package com.example.denteeth2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    private static final String URL_REGISTER = ApiConfig.BASE_URL + "register.php";
    /**
     * Bundle keys that carry the two acceptance flags across configuration changes and activity
     * recreation.
     */
    private static final String STATE_TERMS = "state_terms_accepted";
    private static final String STATE_PRIVACY = "state_privacy_accepted";

    EditText txtrfirstname, txtrlastname, txtremail, txtrphone, txtrpassword, txtrconpassword;
    Button btnrcreate;
    TextView txtrsign;
    MaterialCheckBox cbTerms, cbPrivacy;
    MaterialCardView cardTerms, cardPrivacy;
    TextView txtTermsStatus, txtPrivacyStatus, txtAgreementHint;

    /**
     * No code path in this instance sets these back to false once a document has been accepted.
     */
    private boolean termsAccepted = false;
    private boolean privacyAccepted = false;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. A RESULT_OK reply with the extra terms or privacy marks
     * that document as accepted. Any other value leaves both flags unchanged but still refreshes
     * the UI.
     */
    private final ActivityResultLauncher<Intent> legalDocumentLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String accepted = result.getData().getStringExtra(LegalDocumentActivity.EXTRA_ACCEPTED_DOCUMENT);
                    if ("terms".equals(accepted)) {
                        termsAccepted = true;
                    } else if ("privacy".equals(accepted)) {
                        privacyAccepted = true;
                    }
                    updateAgreementUi();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_register);

        KeyboardInsetsHelper.installForScrollableActivity(
                this,
                findViewById(R.id.main)
        );

        // Initialize views
        txtrfirstname = findViewById(R.id.txtrfirstname);
        txtrlastname = findViewById(R.id.txtrlastname);
        txtremail = findViewById(R.id.txtremail);
        txtrphone = findViewById(R.id.txtrphone);
        txtrpassword = findViewById(R.id.txtrpassword);
        txtrconpassword = findViewById(R.id.txtrconpassword);
        btnrcreate = findViewById(R.id.btnrcreate);
        txtrsign = findViewById(R.id.txtrsign);
        cbTerms = findViewById(R.id.cbTerms);
        cbPrivacy = findViewById(R.id.cbPrivacy);
        cardTerms = findViewById(R.id.cardTerms);
        cardPrivacy = findViewById(R.id.cardPrivacy);
        txtTermsStatus = findViewById(R.id.txtTermsStatus);
        txtPrivacyStatus = findViewById(R.id.txtPrivacyStatus);
        txtAgreementHint = findViewById(R.id.txtAgreementHint);

        // Restored before the first updateAgreementUi call, so a rotated screen shows the accepted
        // state instead of a locked button.
        if (savedInstanceState != null) {
            termsAccepted = savedInstanceState.getBoolean(STATE_TERMS, false);
            privacyAccepted = savedInstanceState.getBoolean(STATE_PRIVACY, false);
        }
        updateAgreementUi();

        // Each card opens the matching document. Acceptance is recorded only from the returned
        // result, not from tapping the card or its checkbox.
        cardTerms.setOnClickListener(v -> openLegalDocument("terms"));
        cardPrivacy.setOnClickListener(v -> openLegalDocument("privacy"));

        // Register button click
        btnrcreate.setOnClickListener(v -> registerUser());

        // Go to login page
        txtrsign.setOnClickListener(v -> {
            // finish removes the registration screen, so pressing back from Login does not return
            // to a half-filled form.
            startActivity(new Intent(Register.this, Login.class));
            finish();
        });
    }

    private void openLegalDocument(String type) {
        Intent intent = new Intent(this, LegalDocumentActivity.class);
        intent.putExtra(LegalDocumentActivity.EXTRA_DOCUMENT, type);
        legalDocumentLauncher.launch(intent);
    }

    /**
     * Derives every agreement widget and the Create account button from the two flags. Both
     * network callbacks also call it to undo the Creating account... state, restoring the enabled
     * flag and label that match current acceptance.
     */
    private void updateAgreementUi() {
        // The checkboxes only mirror the acceptance reported back by the legal document screen.
        if (cbTerms == null || cbPrivacy == null) return;
        cbTerms.setChecked(termsAccepted);
        cbPrivacy.setChecked(privacyAccepted);

        int green = ContextCompat.getColor(this, R.color.success_green_dark);
        int secondary = ContextCompat.getColor(this, R.color.text_secondary);
        txtTermsStatus.setText(termsAccepted ? "Accepted • Version 1.0" : "Required • Tap to read");
        txtTermsStatus.setTextColor(termsAccepted ? green : secondary);
        txtPrivacyStatus.setText(privacyAccepted ? "Accepted • Version 1.0" : "Required • Tap to read");
        txtPrivacyStatus.setTextColor(privacyAccepted ? green : secondary);

        boolean readyToRegister = termsAccepted && privacyAccepted;
        btnrcreate.setEnabled(readyToRegister);
        btnrcreate.setText(readyToRegister ? "Create account" : "Review agreements to continue");
        txtAgreementHint.setText(readyToRegister
                ? "Terms and Privacy have been reviewed and accepted."
                : "Review both documents to unlock Create account.");
        txtAgreementHint.setTextColor(ContextCompat.getColor(this, readyToRegister
                ? R.color.success_green_dark
                : R.color.warning_amber_dark));
    }

    /**
     * Checks run in order and stop at the first failure: agreements, empty fields, email format,
     * password match, then length. Names, email and phone are trimmed but passwords are not, so
     * spaces count toward the six-character minimum and must match exactly. For example, "abc12"
     * fails the length check while "abc12 " passes.
     */
    private void registerUser() {
        String firstname = txtrfirstname.getText().toString().trim();
        String lastname = txtrlastname.getText().toString().trim();
        String email = txtremail.getText().toString().trim();
        String phone = txtrphone.getText().toString().trim();
        String password = txtrpassword.getText().toString();
        String confirmPassword = txtrconpassword.getText().toString();

        // This guards against a disabled button being bypassed: a request is never built without
        // both acceptances.
        if (!termsAccepted || !privacyAccepted) {
            Toast.makeText(this, "Please read and accept both Terms and Privacy before registering.", Toast.LENGTH_LONG).show();
            return;
        }

        if (firstname.isEmpty() || lastname.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, "All fields are required", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "Enter a valid email address", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
            return;
        }

        if (password.length() < 6) {
            Toast.makeText(this, "Password must be at least 6 characters", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled for the duration of the request so it cannot be submitted twice; the callbacks
        // re-enable it through updateAgreementUi.
        btnrcreate.setEnabled(false);
        btnrcreate.setText("Creating account...");

        StringRequest request = new StringRequest(Request.Method.POST, URL_REGISTER,
                response -> {
                    updateAgreementUi();
                    try {
                        JSONObject json = new JSONObject(response);
                        // The flags are read as strings, so a JSON number 1 and the string "1"
                        // both count. Missing keys default to failure.
                        String success = json.optString("success", "0");
                        String message = json.optString("message", "Registration failed");
                        String verificationRequired = json.optString("verification_required", "0");

                        // The server message is shown for every reply that parses, whether or not
                        // it succeeded.
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        // This is checked before success, so a reply requiring verification goes
                        // to EmailVerificationActivity even when success is also 1. The typed
                        // email fills in email and masked_email when the reply omits them.
                        if ("1".equals(verificationRequired)) {
                            Intent intent = new Intent(this, EmailVerificationActivity.class);
                            intent.putExtra("patient_id", json.optString("patient_id", ""));
                            intent.putExtra("email", json.optString("email", email));
                            intent.putExtra("masked_email", json.optString("masked_email", email));
                            startActivity(intent);
                            finish();
                            return;
                        }

                        // Any other parsed reply leaves the user on this screen with the button
                        // restored for another attempt.
                        if ("1".equals(success)) {
                            Intent intent = new Intent(this, Login.class);
                            intent.putExtra("prefill_login", email);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Invalid server response", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    // Volley sends any request failure here, including a response status outside
                    // the 2xx range, and the user sees only a generic toast.
                    updateAgreementUi();
                    Toast.makeText(this, "Network error while creating account", Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("firstname", firstname);
                params.put("lastname", lastname);
                params.put("email", email);
                params.put("phone", phone);
                params.put("password", password);
                params.put("terms_accepted", "1");
                params.put("terms_version", "1.0");
                params.put("privacy_accepted", "1");
                params.put("privacy_version", "1.0");
                return params;
            }
        };

        ApiConfig.requestQueue(this).add(request);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Written before super, so both flags are in the bundle that onCreate restores.
        outState.putBoolean(STATE_TERMS, termsAccepted);
        outState.putBoolean(STATE_PRIVACY, privacyAccepted);
        super.onSaveInstanceState(outState);
    }
}
