/*
 * Hosts one fragment container (fragconts) under a six-button bottom bar and a page title. Each
 * button click first restyles the bar through selectTab, then replaces the container's fragment
 * and records the swap on the back stack. The public show methods let other screens drive the same
 * container and title. Of these, only showRescheduleBookingScreen records a back-stack entry, and
 * showHomeAfterBooking empties the stack first. onCreate highlights the home tab but commits no
 * fragment itself.
 */
package com.example.denteeth2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

public class Mainview extends AppCompatActivity {
    /**
     * Package-private and null until onCreate assigns them, so selectTab must not run before that
     * point.
     */
    ImageView btnhome, btnhistory, btncard, btnbilling, btnchat, btnprofile;
    TextView pageTitle;
    FragmentManager fragmentmanager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the inflated layout is laid out edge to edge from the
        // start.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_mainview);
        // Comes after setContentView, because findViewById returns null until the layout is
        // inflated.
        KeyboardInsetsHelper.installForMainScreen(findViewById(R.id.main), findViewById(R.id.bottomNavigation));

        fragmentmanager = getSupportFragmentManager();

        btnhome = findViewById(R.id.btnhome);
        btnhistory = findViewById(R.id.btnhistory);
        btncard = findViewById(R.id.btncard);
        btnbilling = findViewById(R.id.btnbilling);
        btnchat = findViewById(R.id.btnchat);
        btnprofile = findViewById(R.id.btnprofile);

        pageTitle = findViewById(R.id.textView20);

        // Must follow every findViewById above, since selectTab touches all six buttons and
        // pageTitle.
        selectTab(btnhome, "Discover clinics");

        btnhome.setOnClickListener(v -> {
            selectTab(btnhome, "Discover clinics");
            // replace removes whatever fragment is in fragconts and adds a fresh instance, so each
            // tap rebuilds the screen rather than reusing the old fragment.
            fragmentmanager.beginTransaction()
                    .replace(R.id.fragconts, new Homefrag())
                    .setReorderingAllowed(true)
                    .addToBackStack("")
                    .commit();
        });

        btnhistory.setOnClickListener(v -> {
            selectTab(btnhistory, "Appointment History");
            fragmentmanager.beginTransaction()
                    .replace(R.id.fragconts, new AppointmentHistoryFragment())
                    .setReorderingAllowed(true)
                    .addToBackStack("")
                    .commit();
        });

        btncard.setOnClickListener(v -> {
            selectTab(btncard, "Health cards");
            fragmentmanager.beginTransaction()
                    .replace(R.id.fragconts, new cardfrag())
                    .setReorderingAllowed(true)
                    .addToBackStack("")
                    .commit();
        });

        btnbilling.setOnClickListener(v -> {
            selectTab(btnbilling, "Billing");
            fragmentmanager.beginTransaction()
                    .replace(R.id.fragconts, new billingfrag())
                    .setReorderingAllowed(true)
                    .addToBackStack(null)
                    .commit();
        });

        btnchat.setOnClickListener(v -> {
            selectTab(btnchat, "Messages");
            fragmentmanager.beginTransaction()
                    .replace(R.id.fragconts, new MessagesFragment())
                    .setReorderingAllowed(true)
                    .addToBackStack("")
                    .commit();
        });


        btnprofile.setOnClickListener(v -> {
            selectTab(btnprofile, "Account");
            fragmentmanager.beginTransaction()
                    .replace(R.id.fragconts, new profilefrag())
                    .setReorderingAllowed(true)
                    .addToBackStack("")
                    .commit();
        });
    }
    /**
     * Shows a fragment the caller has already built, under the home tab. It commits without a
     * back-stack entry, so Back cannot undo this swap.
     */
    public void showAppointmentStatus(AppointmentStatusFragment fragment) {
        selectTab(btnhome, "Appointment Update");
        fragmentmanager.beginTransaction()
                .replace(R.id.fragconts, fragment)
                .setReorderingAllowed(true)
                .commit();
    }
    /**
     * Same fragment as the history tab, but the swap is not recorded on the back stack.
     */
    public void showAppointmentHistoryScreen() {
        selectTab(btnhistory, "Appointment History");
        fragmentmanager.beginTransaction()
                .replace(R.id.fragconts, new AppointmentHistoryFragment())
                .setReorderingAllowed(true)
                .commit();
    }

    public void showHomeDiscoveryScreen() {
        selectTab(btnhome, "Discover clinics");
        fragmentmanager.beginTransaction()
                .replace(R.id.fragconts, new Homefrag())
                .setReorderingAllowed(true)
                .commit();
    }

    /**
     * The only show method that records a back-stack entry, so Back returns to the screen that was
     * showing before the reschedule screen.
     */
    public void showRescheduleBookingScreen(bookingfrag fragment) {
        selectTab(btnhome, "Reschedule appointment");
        fragmentmanager.beginTransaction()
                .replace(R.id.fragconts, fragment)
                .setReorderingAllowed(true)
                .addToBackStack(null)
                .commit();
    }

    public void showHomeAfterBooking(Bundle args) {
        // Clears the whole back stack and shows the home screen with the given arguments.
        selectTab(btnhome, "Appointment");
        Homefrag homeFragment = new Homefrag();
        // The caller's Bundle reaches Homefrag unchanged as its arguments.
        homeFragment.setArguments(args);

        // null with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is queued, not run at once,
        // and runs before the replace committed just after it, so home ends up on an empty stack.
        fragmentmanager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentmanager.beginTransaction()
                .replace(R.id.fragconts, homeFragment)
                .setReorderingAllowed(true)
                .commit();
    }

    /**
     * Resets all six tabs to the plain background, grey tint and normal scale, then styles only
     * the chosen one. For example, selectTab(btncard, "Health cards") leaves five tabs unselected.
     * btncard gets the selected background and the dark-blue tint and grows to 106% over 120 ms,
     * and the title shows "Health cards".
     */
    private void selectTab(ImageView selected, String title) {
        ImageView[] tabs = new ImageView[]{
                btnhome, btnhistory, btncard, btnbilling, btnchat, btnprofile
        };

        int normalColor = ContextCompat.getColor(this, R.color.text_secondary);
        int activeColor = ContextCompat.getColor(this, R.color.primary_blue_dark);

        for (ImageView tab : tabs) {
            tab.setBackgroundResource(R.drawable.bg_nav_unselected);
            tab.setColorFilter(normalColor);
            // The scale is reset instantly, so a tab that was enlarged earlier snaps back while
            // the new tab animates up.
            tab.setScaleX(1f);
            tab.setScaleY(1f);
        }

        selected.setBackgroundResource(R.drawable.bg_nav_selected);
        selected.setColorFilter(activeColor);
        selected.animate().scaleX(1.06f).scaleY(1.06f).setDuration(120).start();

        pageTitle.setText(title);
    }
}
