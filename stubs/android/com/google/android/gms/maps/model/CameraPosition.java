// Stand-in for Google Maps' CameraPosition (play-services-maps), for running the app under Robolectric: where the camera looks and at what zoom.
package com.google.android.gms.maps.model;

public class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /** Camera positions come only from GoogleMap.getCameraPosition (through a subclass there). */
    protected CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
