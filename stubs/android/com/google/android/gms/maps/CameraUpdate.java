// Stand-in for Google Maps' CameraUpdate (play-services-maps), for running the app under Robolectric: an opaque camera move, applied by the GoogleMap stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    /** NaN keeps the current zoom. */
    final float zoom;
    private final String description;

    CameraUpdate(LatLng target, float zoom, String description) {
        this.target = target;
        this.zoom = zoom;
        this.description = description;
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + "}";
    }
}
