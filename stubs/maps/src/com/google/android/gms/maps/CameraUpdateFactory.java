// Stand-in for the Google Play services maps API, written for this project so that the
// app's map code runs under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes the {@link CameraUpdate}s that {@link GoogleMap#moveCamera} and animateCamera apply. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /**
     * Fits the bounds inside the map, leaving padding pixels free on each side. Applying it
     * throws IllegalStateException while the map has not been laid out.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
