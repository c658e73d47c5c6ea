/*
 * Collects an email, checks its format, and POSTs it as the single "email" form field to the
 * password-reset endpoint through the shared Volley queue. The send button is disabled while the
 * request is in flight, and both the response callback and the error callback restore it. A JSON
 * reply whose "success" reads as the string "1" opens ResetPasswordActivity carrying the same
 * email. Any other value only shows the server's message.
 */
package com.example.denteeth2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText txtResetEmail;
    private Button btnSendResetCode;
    /**
     * The endpoint is built from ApiConfig.BASE_URL, so changing the base URL also redirects this
     * request.
     */
    private final String URL_REQUEST_RESET =
            ApiConfig.BASE_URL + "request_password_reset.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_forgot_password);
        KeyboardInsetsHelper.installForScrollableActivity(this, findViewById(R.id.main));

        txtResetEmail = findViewById(R.id.txtResetEmail);
        btnSendResetCode = findViewById(R.id.btnSendResetCode);

        // The caller can prefill the field through this extra. Login passes it only when its own
        // field already holds a valid address. A missing or blank extra leaves the field empty.
        String email = getIntent().getStringExtra("email");
        if (email != null && !email.trim().isEmpty()) txtResetEmail.setText(email);

        btnSendResetCode.setOnClickListener(v -> requestResetCode());
    }

    private void requestResetCode() {
        String email = txtResetEmail.getText().toString().trim();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            txtResetEmail.setError("Enter a valid email address");
            txtResetEmail.requestFocus();
            return;
        }

        // Disabling the button before sending keeps a second tap from queuing a duplicate request
        // before the reply arrives.
        btnSendResetCode.setEnabled(false);
        btnSendResetCode.setText("Sending...");

        StringRequest request = new StringRequest(Request.Method.POST, URL_REQUEST_RESET,
                response -> {
                    btnSendResetCode.setEnabled(true);
                    btnSendResetCode.setText("Send reset code");
                    try {
                        JSONObject json = new JSONObject(response);
                        // Values are compared as strings, so a JSON number 1 also reads as "1"
                        // through optString and counts as success. A boolean true reads as "true"
                        // and does not.
                        String success = json.optString("success", "0");
                        String message = json.optString("message", "Could not send reset code");
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        if ("1".equals(success)) {
                            Intent intent = new Intent(this, ResetPasswordActivity.class);
                            intent.putExtra("email", email);
                            startActivity(intent);
                        }
                    } catch (Exception exception) {
                        Toast.makeText(this, "Invalid server response", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    btnSendResetCode.setEnabled(true);
                    btnSendResetCode.setText("Send reset code");
                    Toast.makeText(this, "Network error. Try again.", Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The trimmed email captured at tap time is sent, which is the same value later
                // handed to the reset screen.
                params.put("email", email);
                return params;
            }
        };

        ApiConfig.requestQueue(this).add(request);
    }
}
