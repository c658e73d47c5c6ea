/*
 * Completes a password reset for the email passed in the launching intent's email extra. The user
 * enters a six-digit code and a new password twice. After local checks, the three values are
 * posted to reset_password.php. A success reply sends the user to Login with the email prefilled
 * and clears the screens behind it.
 */
package com.example.denteeth2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    private final String URL_RESET_PASSWORD = ApiConfig.BASE_URL + "reset_password.php";

    private TextView txtResetForEmail;
    private EditText txtResetCode, txtNewPassword, txtConfirmNewPassword;
    private Button btnResetPassword;

    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_reset_password);

        KeyboardInsetsHelper.installForScrollableActivity(
                this,
                findViewById(R.id.main)
        );

        txtResetForEmail = findViewById(R.id.txtResetForEmail);
        txtResetCode = findViewById(R.id.txtResetCode);
        txtNewPassword = findViewById(R.id.txtNewPassword);
        txtConfirmNewPassword = findViewById(R.id.txtConfirmNewPassword);
        btnResetPassword = findViewById(R.id.btnResetPassword);

        // A missing extra becomes an empty string, so neither the label nor the posted email
        // parameter is null.
        email = getIntent().getStringExtra("email");
        if (email == null) email = "";

        txtResetForEmail.setText(email);

        btnResetPassword.setOnClickListener(v -> resetPassword());
    }

    /**
     * Validates in order and stops at the first failing field, marking it with setError and
     * focusing it. The code must be exactly six ASCII digits after trimming, so 12345, 12a456 and
     * 1234567 are all rejected. The password is not trimmed and needs at least six characters.
     */
    private void resetPassword() {
        String code = txtResetCode.getText().toString().trim();
        String newPassword = txtNewPassword.getText().toString();
        String confirmPassword = txtConfirmNewPassword.getText().toString();

        if (!code.matches("[0-9]{6}")) {
            txtResetCode.setError("Enter the 6-digit code");
            txtResetCode.requestFocus();
            return;
        }

        if (newPassword.length() < 6) {
            txtNewPassword.setError("Password must be at least 6 characters");
            txtNewPassword.requestFocus();
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            txtConfirmNewPassword.setError("Passwords do not match");
            txtConfirmNewPassword.requestFocus();
            return;
        }

        // The button is locked while the request is in flight. Both callbacks restore it before
        // doing anything else, so a malformed reply or a network error still allows a retry.
        btnResetPassword.setEnabled(false);
        btnResetPassword.setText("Resetting...");

        StringRequest request = new StringRequest(Request.Method.POST, URL_RESET_PASSWORD,
                response -> {
                    btnResetPassword.setEnabled(true);
                    btnResetPassword.setText("Reset password");

                    try {
                        // success is read as a string, so a JSON number 1 and the string "1" both
                        // count. The server message is shown either way.
                        JSONObject json = new JSONObject(response);
                        String success = json.optString("success", "0");
                        String message = json.optString("message", "Could not reset password");

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        if ("1".equals(success)) {
                            Intent intent = new Intent(this, Login.class);
                            intent.putExtra("prefill_login", email);
                            // NEW_TASK with CLEAR_TOP, together with finishAffinity, removes the
                            // reset flow and the same-affinity activities beneath it in this task.
                            // Pressing back from Login therefore does not return here.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finishAffinity();
                        }
                    } catch (Exception e) {
                        // Catching Exception also covers a reply that is not valid JSON, leaving
                        // the user here with the button already re-enabled.
                        Toast.makeText(this, "Invalid server response", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    btnResetPassword.setEnabled(true);
                    btnResetPassword.setText("Reset password");
                    Toast.makeText(this, "Network error. Try again.", Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posts the email from the intent, not a typed field, along with the validated
                // code and new password.
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("code", code);
                params.put("new_password", newPassword);
                return params;
            }
        };

        ApiConfig.requestQueue(this).add(request);
    }
}
