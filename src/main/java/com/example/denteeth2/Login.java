/*
 * Signs a patient in by POSTing the entered login and password to the login endpoint through the
 * shared Volley queue. The JSON reply is first checked for a required email verification, which
 * opens EmailVerificationActivity. It is then checked for success, which stores the patient in the
 * "user_session" preferences and opens Mainview. MainActivity reads the same preference file and
 * keys, so the names written here must match it. The screen also links to registration and to the
 * reset-code flow, passing the typed value along only when it is a valid email.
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
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    EditText txtlemailorphone, txtlpass;
    TextView txtlsignup, txtForgotPassword;
    Button btnlsignin;

    /**
     * The endpoint is built from ApiConfig.BASE_URL, the same base the other screens use.
     */
    String URL_LOGIN = ApiConfig.BASE_URL + "login.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);

        KeyboardInsetsHelper.installForScrollableActivity(this, findViewById(R.id.main));
        txtlemailorphone = findViewById(R.id.txtlemailorphone);

        txtlpass = findViewById(R.id.txtlpass);
        txtlsignup = findViewById(R.id.txtlsignup);
        txtForgotPassword = findViewById(R.id.txtForgotPassword);
        btnlsignin = findViewById(R.id.btnlsignin);

        // A caller can supply "prefill_login" to fill the login field. A missing or blank value
        // leaves the field empty.
        String prefillLogin = getIntent().getStringExtra("prefill_login");
        if (prefillLogin != null && !prefillLogin.trim().isEmpty()) {
            txtlemailorphone.setText(prefillLogin);
        }

        txtlsignup.setOnClickListener(v -> {
            startActivity(new Intent(Login.this, Register.class));
        });

        txtForgotPassword.setOnClickListener(v -> {
            Intent intent = new Intent(Login.this, ForgotPasswordActivity.class);
            String enteredLogin = txtlemailorphone.getText().toString().trim();
            // Only text matching the email pattern is forwarded. A phone number or partial text
            // opens the reset screen with an empty field.
            if (Patterns.EMAIL_ADDRESS.matcher(enteredLogin).matches()) {
                intent.putExtra("email", enteredLogin);
            }
            startActivity(intent);
        });

        btnlsignin.setOnClickListener(v -> loginUser());
    }

    private void loginUser() {
        final String login = txtlemailorphone.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent exactly as typed.
        final String password = txtlpass.getText().toString();

        // Only emptiness is checked on the device. Any format check is left to the server.
        if (login.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Login and password are required", Toast.LENGTH_SHORT).show();
            return;
        }

        btnlsignin.setEnabled(false);
        btnlsignin.setText("Signing in...");

        StringRequest request = new StringRequest(Request.Method.POST, URL_LOGIN,
                response -> {
                    btnlsignin.setEnabled(true);
                    btnlsignin.setText("Sign in");
                    try {
                        JSONObject json = new JSONObject(response);
                        String success = json.optString("success", "0");
                        String message = json.optString("message", "Sign in failed");
                        String requiresVerification = json.optString("verification_required", "0");

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        // Verification is checked before success, so a reply carrying both flags
                        // opens verification and never creates a session.
                        if ("1".equals(requiresVerification)) {
                            Intent intent = new Intent(this, EmailVerificationActivity.class);
                            intent.putExtra("patient_id", json.optString("patient_id", ""));
                            intent.putExtra("email", json.optString("email", ""));
                            intent.putExtra("masked_email", json.optString("masked_email", ""));
                            startActivity(intent);
                            return;
                        }

                        if ("1".equals(success)) {
                            // getString throws JSONException when patient_id, firstname or
                            // lastname is missing. The catch below then shows "Invalid server
                            // response" and nothing is saved.
                            String patientId = json.getString("patient_id");
                            String firstname = json.getString("firstname");
                            String lastname = json.getString("lastname");
                            String email = json.optString("email", "");
                            String phone = json.optString("phone", "");

                            // These keys are written with apply, which saves asynchronously.
                            // MainActivity's redirect later needs is_logged_in to be true and
                            // patient_id to be non-blank in this same store.
                            getSharedPreferences("user_session", MODE_PRIVATE)
                                    .edit()
                                    .putString("patient_id", patientId)
                                    .putString("firstname", firstname)
                                    .putString("lastname", lastname)
                                    .putString("email", email)
                                    .putString("phone", phone)
                                    .putBoolean("is_logged_in", true)
                                    .apply();

                            Toast.makeText(this, "Welcome " + firstname, Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(Login.this, Mainview.class);
                            intent.putExtra("patient_id", patientId);
                            intent.putExtra("firstname", firstname);
                            intent.putExtra("lastname", lastname);
                            startActivity(intent);
                            // Finishing removes the login screen from the back stack, so Back from
                            // Mainview does not return to it.
                            finish();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Invalid server response", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    btnlsignin.setEnabled(true);
                    btnlsignin.setText("Sign in");
                    Toast.makeText(this, "Network error while signing in", Toast.LENGTH_LONG).show();
                }) {
            // The fields are sent form-encoded as "login" and "password", using the values
            // captured when the button was tapped.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("login", login);
                params.put("password", password);
                return params;
            }
        };

        ApiConfig.requestQueue(this).add(request);
    }
}
