// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps), for running the app under Robolectric: builds the camera moves the GoogleMap stand-in applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /**
     * The zoom a newLatLngBounds move ends at. The box's corners are not part of the LatLngBounds
     * members the app uses, and this map has no real viewport, so the fit is a fixed city-scale zoom.
     */
    static final float BOUNDS_ZOOM = 12f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom, "newLatLngZoom(" + latLng + ", " + zoom + ")");
    }

    /** Centres the camera on the bounds' centre at BOUNDS_ZOOM; padding (pixels) is ignored. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter(), BOUNDS_ZOOM,
                "newLatLngBounds(" + bounds + ", " + padding + ")");
    }
}
