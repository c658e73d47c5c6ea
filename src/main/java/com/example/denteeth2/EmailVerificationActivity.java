/*
 * Screen where a patient enters a 6-digit email verification code. It reads the patient ID, email
 * and masked email from the launching intent, and closes at once if the ID or email is blank.
 * Verify and resend each POST form fields to a PHP endpoint and treat a "success" value of "1" as
 * success. A successful verification returns to Login with the email prefilled. A 60-second
 * countdown keeps the resend button disabled, starting when the screen opens and again after each
 * successful resend.
 */
package com.example.denteeth2;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailVerificationActivity extends AppCompatActivity {

    private String patientId;
    private String email;
    private String maskedEmail;

    private EditText txtOtpCode;
    private MaterialButton btnVerifyEmail;
    private MaterialButton btnResendCode;
    private TextView txtVerificationEmail;
    private TextView txtBackToLogin;

    private CountDownTimer resendTimer;

    /**
     * Both endpoints are built from ApiConfig.BASE_URL when the activity instance is created.
     */
    private final String verifyUrl = ApiConfig.BASE_URL + "verify_email_otp.php";
    private final String resendUrl = ApiConfig.BASE_URL + "resend_email_otp.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_email_verification);
        KeyboardInsetsHelper.installForScrollableActivity(this, findViewById(R.id.main));

        patientId = getIntent().getStringExtra("patient_id");
        email = getIntent().getStringExtra("email");
        maskedEmail = getIntent().getStringExtra("masked_email");

        if (patientId == null) patientId = "";
        if (email == null) email = "";
        // When no masked email is given, the full email is shown in the instructions.
        if (maskedEmail == null || maskedEmail.trim().isEmpty()) maskedEmail = email;

        // Finishing and returning here skips the view lookups and listeners, so nothing else in
        // onCreate runs without the required IDs.
        if (patientId.trim().isEmpty() || email.trim().isEmpty()) {
            Toast.makeText(this, "Verification details are missing.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        txtOtpCode = findViewById(R.id.txtOtpCode);
        btnVerifyEmail = findViewById(R.id.btnVerifyEmail);
        btnResendCode = findViewById(R.id.btnResendCode);
        txtVerificationEmail = findViewById(R.id.txtVerificationEmail);
        txtBackToLogin = findViewById(R.id.txtBackToLogin);

        // The filter caps typing at 6 characters. verifyCode still checks for exactly six digits.
        txtOtpCode.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(6)
        });

        txtVerificationEmail.setText("We sent a 6-digit code to " + maskedEmail + ". The code expires in 10 minutes.");

        btnVerifyEmail.setOnClickListener(v -> verifyCode());
        btnResendCode.setOnClickListener(v -> resendCode());
        txtBackToLogin.setOnClickListener(v -> openLogin());

        startResendCooldown();
    }

    private void verifyCode() {
        String code = txtOtpCode.getText().toString().trim();
        // The trimmed input must be exactly six ASCII digits. For example, "12345" or "12a456" is
        // rejected before any request is sent.
        if (!code.matches("^[0-9]{6}$")) {
            Toast.makeText(this, "Enter the 6-digit verification code.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disables the button and input until a reply or error arrives, so the same code cannot be
        // submitted twice.
        setBusy(true);

        StringRequest request = new StringRequest(Request.Method.POST, verifyUrl,
                response -> {
                    setBusy(false);
                    try {
                        JSONObject json = new JSONObject(response);
                        // optString turns a numeric 1 into "1", so numeric and string forms both
                        // count as success. The server message is shown whether or not the result
                        // succeeded.
                        String status = json.optString("success", "0");
                        String message = json.optString("message", "Unable to verify email.");

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        if ("1".equals(status)) {
                            openLogin();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Invalid server response.", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    setBusy(false);
                    Toast.makeText(this, "Network error while verifying email.", Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                params.put("email", email);
                params.put("code", code);
                return params;
            }
        };

        ApiConfig.requestQueue(this).add(request);
    }

    private void resendCode() {
        // The button is disabled while the request runs. Success restarts the cooldown, which
        // keeps it disabled. Every failure path re-enables it and restores its label.
        btnResendCode.setEnabled(false);

        StringRequest request = new StringRequest(Request.Method.POST, resendUrl,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        String status = json.optString("success", "0");
                        String message = json.optString("message", "Unable to resend code.");

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        if ("1".equals(status)) {
                            startResendCooldown();
                        } else {
                            btnResendCode.setEnabled(true);
                            btnResendCode.setText("Resend code");
                        }
                    } catch (JSONException e) {
                        btnResendCode.setEnabled(true);
                        btnResendCode.setText("Resend code");
                        Toast.makeText(this, "Invalid server response.", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    btnResendCode.setEnabled(true);
                    btnResendCode.setText("Resend code");
                    Toast.makeText(this, "Network error while resending code.", Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("patient_id", patientId);
                params.put("email", email);
                return params;
            }
        };

        ApiConfig.requestQueue(this).add(request);
    }

    private void setBusy(boolean busy) {
        btnVerifyEmail.setEnabled(!busy);
        txtOtpCode.setEnabled(!busy);
        btnVerifyEmail.setText(busy ? "Verifying..." : "Verify email");
    }

    /**
     * Any running timer is cancelled first, so two countdowns never update the button at once.
     */
    private void startResendCooldown() {
        if (resendTimer != null) resendTimer.cancel();

        btnResendCode.setEnabled(false);
        resendTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down and the value is clamped to at least 1, so the
                // label never reads "0s". For example, 59500 ms left shows "Resend in 59s".
                long seconds = Math.max(1, millisUntilFinished / 1000);
                btnResendCode.setText("Resend in " + seconds + "s");
            }

            @Override
            public void onFinish() {
                btnResendCode.setText("Resend code");
                btnResendCode.setEnabled(true);
            }
        }.start();
    }

    /**
     * CLEAR_TOP brings an existing Login instance forward and clears the activities above it.
     * finish removes this screen in either case.
     */
    private void openLogin() {
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("prefill_login", email);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so it no longer changes the button after the activity is destroyed.
        // After the early finish in onCreate the timer is still null.
        if (resendTimer != null) resendTimer.cancel();
        super.onDestroy();
    }
}
