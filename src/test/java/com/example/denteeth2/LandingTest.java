/*
 * Robolectric tests of the launch activity. The first test clicks the two landing buttons and
 * checks which activity each one starts. The second seeds the "user_session" preferences to check
 * when a stored session skips the landing screen and goes straight to Mainview.
 */
package com.example.denteeth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    @Test
    public void landingButtonsOpenLoginAndRegister() {
        // setup() drives the activity through create, start and resume, so the buttons are laid
        // out and can take clicks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnLandingSignIn).performClick();
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btnLandingRegister).performClick();
        assertEquals(Register.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedSessionSkipsLandingOnlyWithFlagAndId() {
        Context context = RuntimeEnvironment.getApplication();
        // The login flag is set but the id is only blanks, so the landing screen must stay and no
        // activity may start.
        context.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putBoolean("is_logged_in", true).putString("patient_id", "  ").commit();
        MainActivity kept = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(kept).getNextStartedActivity());

        // Only patient_id changes here, and is_logged_in stays true from the first commit, so both
        // conditions now hold.
        context.getSharedPreferences("user_session", Context.MODE_PRIVATE).edit()
                .putString("patient_id", "7").putString("firstname", "Ana").commit();
        // create() alone is enough because the redirect and finish() are expected during creation.
        MainActivity skipped = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(skipped).getNextStartedActivity();
        assertEquals(Mainview.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("patient_id"));
        assertTrue(skipped.isFinishing());
    }
}
