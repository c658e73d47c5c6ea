// Stand-in for the Google Play services maps API, written for this project so that the
// app's map code runs under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by {@link CameraUpdateFactory}: either a target with a zoom (a NaN zoom
 * keeps the current one), or bounds to fit inside the map with some padding.
 */
public final class CameraUpdate {

    /** At zoom 0 the whole world, 360 degrees, is this many dp wide. */
    private static final double WORLD_SIZE_DP = 256.0;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = null;
        this.padding = 0;
    }

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.target = null;
        this.zoom = Float.NaN;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, for a map of the given size in pixels.
     *
     * @throws IllegalStateException for bounds while the map has no size yet (not laid out)
     */
    CameraPosition applyTo(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
            return CameraPosition.fromLatLngZoom(target, GoogleMap.clampZoom(newZoom));
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException(
                    "The map has no size yet: bounds can only be fitted after layout.");
        }
        // Degrees taken as flat: the middle of the bounds, at the zoom where both spans fit.
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double fit = Math.min((width - 2 * padding) / lngSpan, (height - 2 * padding) / latSpan)
                * 360.0 / (WORLD_SIZE_DP * density);
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2.0,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2.0);
        float zoom = (float) (Math.log(fit) / Math.log(2.0));
        return CameraPosition.fromLatLngZoom(center, GoogleMap.clampZoom(zoom));
    }
}
