// Stand-in for the Google Play services location API, written for this project so that the
// app's location code runs under Robolectric.
package com.google.android.gms.location;

import android.app.Activity;

/** Entry point to the location clients. */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
