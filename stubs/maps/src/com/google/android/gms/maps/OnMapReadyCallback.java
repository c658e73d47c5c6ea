// Stand-in for the Google Play services maps API, written for this project so that the
// app's map code runs under Robolectric.
package com.google.android.gms.maps;

/** Receives the map once a {@link MapView} has one ready. */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
