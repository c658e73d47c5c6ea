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

    /** At zoom 0 the whole Web Mercator world is this many dp wide and high. */
    private static final double WORLD_SIZE_DP = 256.0;
    /** Web Mercator stops at this latitude. */
    private static final double MAX_MERCATOR_LATITUDE = 85.05112878;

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
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double lngSpan = east >= west ? east - west : east + 360.0 - west;
        double southY = mercatorY(bounds.southwest.latitude);
        double northY = mercatorY(bounds.northeast.latitude);

        double worldSize = WORLD_SIZE_DP * density;
        double usableWidth = Math.max(1, width - 2 * padding);
        double usableHeight = Math.max(1, height - 2 * padding);
        double zoomX = zoomToFit(usableWidth, lngSpan / 360.0 * worldSize);
        double zoomY = zoomToFit(usableHeight, (southY - northY) * worldSize);

        LatLng center = new LatLng(latitudeOfMercatorY((southY + northY) / 2.0), west + lngSpan / 2.0);
        return CameraPosition.fromLatLngZoom(center, GoogleMap.clampZoom((float) Math.min(zoomX, zoomY)));
    }

    /** The zoom at which a span of spanAtZoom0 pixels (at zoom 0) fills the given pixels. */
    private static double zoomToFit(double pixels, double spanAtZoom0) {
        if (spanAtZoom0 <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        return Math.log(pixels / spanAtZoom0) / Math.log(2.0);
    }

    /** Web Mercator y of a latitude: 0 at the top of the world, 1 at the bottom. */
    private static double mercatorY(double latitude) {
        double clamped = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOfMercatorY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - y) * 2 * Math.PI)));
    }
}
