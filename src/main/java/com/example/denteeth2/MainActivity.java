/*
 * A landing screen that skips straight to Mainview when the "user_session" preferences show a
 * logged-in patient, and otherwise offers sign-in and registration. The same redirect runs in
 * onCreate, before any layout is inflated, and again in onResume. That means returning to this
 * screen after Login has saved a session also moves on.
 */
package com.example.denteeth2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainActivity extends AppCompatActivity {

    private static final String SESSION_NAME = "user_session";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning early skips inflating the layout for a screen that is already being finished.
        if (redirectLoggedInPatient()) return;

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only the system bars are padded here, unlike the form screens, which also account
            // for the keyboard.
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        Button btnSignIn = findViewById(R.id.btnLandingSignIn);
        Button btnRegister = findViewById(R.id.btnLandingRegister);

        btnSignIn.setOnClickListener(v -> openLogin());
        btnRegister.setOnClickListener(v -> startActivity(new Intent(MainActivity.this, Register.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        redirectLoggedInPatient();
    }

    private void openLogin() {
        startActivity(new Intent(this, Login.class));
    }

    private boolean redirectLoggedInPatient() {
        SharedPreferences prefs = getSharedPreferences(SESSION_NAME, MODE_PRIVATE);
        boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);
        String patientId = prefs.getString("patient_id", "");

        // Both parts are required, so a true flag paired with a blank id such as "  " keeps the
        // user on the landing screen.
        if (isLoggedIn && patientId != null && !patientId.trim().isEmpty()) {
            Intent intent = new Intent(this, Mainview.class);
            intent.putExtra("patient_id", patientId.trim());
            intent.putExtra("firstname", prefs.getString("firstname", ""));
            intent.putExtra("lastname", prefs.getString("lastname", ""));
            startActivity(intent);
            // Finishing takes the landing screen off the back stack, so Back from Mainview does
            // not return here.
            finish();
            return true;
        }
        return false;
    }
}
